/*
 * Shows one user's profile screen and lets the viewer edit a remark name, report the user, add or
 * delete them as a friend, open a chat and view their avatar. The user entity comes from the
 * launching intent into friendInfoForInit, and initViews, the listeners and every async task read
 * its uid, so initDataFromIntent has to run first. The screen is filled in stages: refreshToView
 * shows nickname, remark and gender right away, ShowUserAvatar shows the cached avatar, and
 * separate requests fill in age, region and industry and the photo and voice counts. Remarks are
 * kept in the shared MyApplication.REMARKS map, which the remark dialog updates and refreshToView
 * reads. The public static add-friend methods take any Activity, so other screens can send a
 * friend request without opening this one.
 */
package com.solnodor.chengxinchat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.dialog.SetRemarkDialog;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;
import com.solnodor.chengxinchat.logic.chat_friend.impl.FriendsListProvider;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;
import com.solnodor.chengxinchat.logic.more.avatar.AvatarHelper;
import com.solnodor.chengxinchat.logic.more.avatar.ShowUserAvatar;
import com.solnodor.chengxinchat.logic.profile.ProfileHelper;
import com.solnodor.chengxinchat.logic.profile.photo.UploadPhotoHelper;
import com.solnodor.chengxinchat.logic.yaoyue.ReportActivity;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;
import com.solnodor.chengxinchat.utils.IntentFactory;
import com.solnodor.chengxinchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class FriendInfoActivity extends DataLoadableActivity
{
	private static String TAG = FriendInfoActivity.class.getSimpleName();
	private ViewGroup layoutOfPhotos = null;
	private ViewGroup layoutOfPVoices = null;
	private TextView viewPhotosCount = null;
	private TextView viewPVoicesCount = null;
	private TextView viewNickname = null;
	private TextView viewRemark = null;
	private TextView viewUid = null;
	private TextView viewRegisterTime = null;
	private TextView viewStatus = null;
	private TextView viewLatestLoginTime = null;
	private TextView viewGuestFlag = null;
	private TextView viewWhatsup = null;
	private TextView viewOtherCaption = null;
	private ImageView viewAvadar = null;
	private Button btnAddFriend = null;
	private Button btnOpenChat = null;
	private ImageView img=null;
	private Button btnBlacklist = null;
	private TextView age=null;
	private TextView report=null;
	private TextView region = null;
	private TextView industry = null;
	private Button remark = null;
	/** 从外部intent传进来的好友基本信息。 */
	private RosterElementEntity friendInfoForInit = null;
	/**
	 * Filled by loadFriendDetails from the server reply and null until that reply arrives; only
	 * age, region and industry are read from it.
	 */
	private RosterElementEntityT friendInfoForInitT = null;
	/**
	 * Row that holds the remark button; it is hidden when the viewed user is not in the local
	 * roster.
	 */
	private LinearLayout layout;

	@Override
	protected void initDataFromIntent() 
	{
		// Only the first element of the parsed intent list is used; every later uid lookup on this
		// screen keys off this entity.
		friendInfoForInit = (RosterElementEntity)IntentFactory.parseFriendInfoIntent(getIntent()).get(0);
	}

	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.sns_friend_info_form_titleBar;
		setContentView(R.layout.sns_friend_info);
		viewNickname = (TextView)findViewById(R.id.text1);
		viewRemark = (TextView)findViewById(R.id.sns_friend_info_form_nickNameView);
		btnOpenChat = (Button)findViewById(R.id.btn1);
		btnBlacklist = (Button)findViewById(R.id.btn2);
		btnAddFriend = (Button)findViewById(R.id.btn3);
		remark=(Button)findViewById(R.id.btn4);
		img=(ImageView)findViewById(R.id.img);
		viewAvadar = (ImageView)findViewById(R.id.sns_friend_info_form_friendAdavarImageView);
		viewStatus = (TextView)findViewById(R.id.sns_friend_list_form_item_status);
		age=(TextView) findViewById(R.id.text2);
		region = (TextView)findViewById(R.id.text3);
		industry = (TextView)findViewById(R.id.text4);
		report = (TextView)findViewById(R.id.report);
		layout = (LinearLayout)findViewById(R.id.setremark);
		layoutOfPhotos = (ViewGroup)findViewById(R.id.sns_friend_info_form_photosLL);
		viewPhotosCount = (TextView)findViewById(R.id.sns_friend_info_form_photosCountView);
		layoutOfPVoices = (ViewGroup)findViewById(R.id.sns_friend_info_form_pvoicesLL);
		viewPVoicesCount = (TextView)findViewById(R.id.sns_friend_info_form_pvoicesCountView);
		// A user who is not in the roster (or no roster provider or entity) gets the non-friend
		// look: no remark row, a different image and the add-friend label. Friends keep the layout
		// defaults, and btnAddFriend then acts as delete.
		if(friendInfoForInit==null||MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider() == null
				|| !MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().isUserInRoster(friendInfoForInit.getUser_uid())
				){
			layout.setVisibility(View.GONE);
			img.setImageResource(R.drawable.cxtjpy2);
			btnAddFriend.setText("添加好友");
		}
		setTitle("");	
		// 把本页中的"加载数据"功能关闭
		this.setLoadDataOnCreate(false); 		
				
		// 先把确定目前必需显示的界面数据显示出来
		refreshToView(friendInfoForInit);
		// 头像单独加载显示
		new ShowUserAvatar(this,friendInfoForInit.getUser_uid(),viewAvadar, true, 197, 197) {
			@Override
			protected void avatarUpdate(Bitmap cachedAvatar)
			{
				// viewAvatar is the ShowUserAvatar field bound to viewAvadar through the
				// constructor; the guard skips updates when it is null.
				if(viewAvatar != null)
				{
					viewAvatar.setImageBitmap(ToolKits.toRound(FriendInfoActivity.this,cachedAvatar));
				}
			}
		}.showCachedAvatar();
		
		// 异步查询该用户的照片预览列表
		new PreviewPhotosAsyncTask(FriendInfoActivity.this).execute();
		loadFriendDetails();
	}

	// 从服务端查询好友的年龄、地区和行业资料并显示
	private void loadFriendDetails() {
		// The uid is appended raw as the id query parameter of a GET request.
		TheAsyncTask task = new TheAsyncTask("GET", MyApplication.HTTP_ROOT + "/chengxinService/user/getUserInfo?id="+friendInfoForInit.getUser_uid());
		task.setGetResponseListener(new TheAsyncTask.GetResponse() {
			@Override
			public void Success(String s) {
				// A reply of exactly "{}" means no details. Any other reply is parsed twice: the
				// outer JSON, then its "msg" value as a JSON string, and that inner map is copied
				// into a fresh RosterElementEntityT. For example, {"msg":{"age":30}} ends with age
				// showing 30 and region and industry falling back to "无".
				if (!s.equals("{}")) {
					Map<String,Object> map = DataTransfer.getMapForJson(s);
					if(map != null) {
						map = DataTransfer.getMapForJson(map.get("msg")+"");
						friendInfoForInitT = new RosterElementEntityT();
						DataTransfer.getEntityForMap(friendInfoForInitT, map);
						age.setText("年龄："+friendInfoForInitT.getAge());

						if (friendInfoForInitT.getRegion() == null){
							region.setText("地区："+"无");
						}else {
							region.setText("地区："+friendInfoForInitT.getRegion());
						}
						if (friendInfoForInitT.getIndustry() == null){
							industry.setText("行业："+"无");
						}else {
							industry.setText("行业："+friendInfoForInitT.getIndustry());
						}
					}

				}
			}
		});
	}

	@Override
	protected void initListeners()
	{
		// The dialog opens with the remark stored in REMARKS for this uid, or an empty string when
		// none is stored.
		remark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final SetRemarkDialog dialog=new SetRemarkDialog();
				dialog.setRemark(MyApplication.REMARKS.get(friendInfoForInit.getUser_uid()) == null ? "" : MyApplication.REMARKS.get(friendInfoForInit.getUser_uid()));
				dialog.show(getSupportFragmentManager(),"remark");
				dialog.getRemarkData(new SetRemarkDialog.GetData() {
					@Override
					public void data(final String nick) {
						// Request body: the local user's phoneNum as uid, the viewed user as
						// f_uid, and the new remark as name; an empty name is sent as is.
						Map<String,String> map=new HashMap<>();
						map.put("uid",MyApplication.phoneNum);
						map.put("f_uid",friendInfoForInit.getUser_uid());
						map.put("name",nick);
						TheAsyncTask task = new TheAsyncTask("POST", MyApplication.HTTP_ROOT + "/chengxinService/user/setFriendName", map);
						task.setGetResponseListener(new TheAsyncTask.GetResponse() {
							@Override
							public void Success(String s) {
								// An empty reply is ignored with no toast. Success needs the
								// "code" value to equal the string "200"; any other value,
								// including a non-string 200, shows the failure toast and leaves
								// REMARKS unchanged.
								if (!s.equals("")) {
									Map<String,Object> map2=DataTransfer.getMapForJson(s);
									if(map2 != null && "200".equals(map2.get("code"))){
										MyApplication.REMARKS.put(friendInfoForInit.getUser_uid(),nick);
										// An empty remark is stored as "" rather than removed, and
										// the label falls back to the nickname, the same rule
										// refreshToView applies.
										if (nick.equals("")){
											viewRemark.setText(friendInfoForInit.getNickname());
										}else {
											viewRemark.setText(MyApplication.REMARKS.get(friendInfoForInit.getUser_uid())+"");
										}
										Toast.makeText(getApplicationContext(),"设置成功",Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(getApplicationContext(),"设置失败",Toast.LENGTH_SHORT).show();
									}
								}

							}
						});
					}

				});

			}
		});

		// ReportActivity receives the viewed uid under the extra key "uid2".
		findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				Bundle data=new Bundle();
				data.putString("uid2",friendInfoForInit.getUser_uid());
				intent.putExtras(data);
				startActivity(intent.setClass(FriendInfoActivity.this, ReportActivity.class));
			}
		});

		// 添加或删除好友操作
		this.btnAddFriend.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Roster membership is checked again on every click, so after a change the same
				// button switches between the delete confirmation and the add-friend request.
				if(friendInfoForInit != null
						&& MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getFriendsListProvider() != null
						&& MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getFriendsListProvider().isUserInRoster(friendInfoForInit.getUser_uid()))
				{
					(new AlertDialog.Builder(FriendInfoActivity.this)).setTitle(R.string.general_delete)
					.setMessage(
							MessageFormat.format($$(R.string.roster_list_delete_confirm_message)
								, friendInfoForInit.getNickname()))
					.setPositiveButton(R.string.general_yes, 
							new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									(new DeleteFriendAsync(FriendInfoActivity.this)).execute(friendInfoForInit);
								}
							}
					).setNegativeButton(R.string.general_no, null).show();
				}
				else
				{
					RosterElementEntity local = MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getLocalUserInfo();
					// The friend limit comes from the local user's maxFriend string, or "1" when
					// there is no local user; sendAddFriendRequest skips the limit check when it
					// is 0 or less.
					int maxFriend = CommonUtils.getIntValue(local == null ? "1" : local.getMaxFriend());
					
					FriendInfoActivity.sendAddFriendRequestWithDialog(FriendInfoActivity.this, friendInfoForInit.getUser_uid(), friendInfoForInit.getNickname(), maxFriend);
				}
			}
		});
		
		// 打开聊天界面
		this.btnOpenChat.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				// Only the self-check runs here; the is-friend check is off because friends are
				// routed below to the normal chat instead of being refused.
				if(!checkValidForTempChat(true, false))
					return;
				
				if(MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getFriendsListProvider() != null
					&& MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getFriendsListProvider().isUserInRoster(friendInfoForInit.getUser_uid()))
				{
					startActivity(IntentFactory.createChatIntent(FriendInfoActivity.this, friendInfoForInit.getUser_uid()));
				}
				else
				{
					// 进入临时聊天界面
					startActivity(IntentFactory.createTempChatIntent(FriendInfoActivity.this, friendInfoForInit.getUser_uid(), friendInfoForInit.getNickname()));
				}
			}
		});
		
		findViewById(R.id.sns_friend_info_form_friendAdavarImageView).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Passes null as the third argument, keeping only the uid-based lookup.
				AvatarHelper.showAvatarImage(FriendInfoActivity.this, friendInfoForInit.getUser_uid(), null);
			}
		});
	}

	/**
	 * 判断是否允许向要查看的好友开启一次临时聊天。
	 * 有些情况下是不允许的哦！
	 * 
	 * @param checkIfMeself 是否需要做检查：不允许与自已开启临时会话
	 * @param checkIsFriend 是否需要做检查：不允许与已经是好友的用户开启临时会话
	 * @return true表示本地交互上允许用户执行临时会话请求，否则不允许哟！
	 */
	private boolean checkValidForTempChat(boolean checkIfMeself, boolean checkIsFriend)
	{
		// Opening a temporary chat with yourself is refused by comparing the viewed uid with the
		// logged-in user's uid.
		if(checkIfMeself)
		{
			// 判断是否向自已打开临时聊天
			if(friendInfoForInit.getUser_uid().equals(MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo().getUser_uid()))
			{
				WidgetUtils.showToastLong(FriendInfoActivity.this, getString(R.string.sns_friend_info_form_tempchat_self_tip)
						, WidgetUtils.ToastType.WARN);
				return false;
			}
		}
	
		// The is-friend check refuses a temporary chat with someone already in the roster and
		// names them in the warning toast.
		if(checkIsFriend)
		{
			// 判断是否向已添加为好友的用户打开临时聊天
			if(MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().isUserInRoster(friendInfoForInit.getUser_uid()))
			{
				WidgetUtils.showToastLong(FriendInfoActivity.this, MessageFormat.format($$(R.string.sns_friend_info_form_tempchat_hasadd_tip)
						, friendInfoForInit.getNickname())
						, WidgetUtils.ToastType.WARN);
				return false;
			}
		}
	
		return true;
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		// Never used to fill the screen, since setLoadDataOnCreate(false) is set in initViews.
		return null;
	}

	@Override
	protected void refreshToView(Object dateToView)
	{
		// The instanceof test also excludes null; any other value is logged and shown in a warning
		// toast, and the remark and gender views stay unset.
		if(dateToView != null && dateToView instanceof RosterElementEntity)
		{
			RosterElementEntity fi = (RosterElementEntity)dateToView;
			viewNickname.setText("昵称："+fi.getNickname());

			// Remark display: no entry or an empty string shows the nickname, any other remark
			// shows the remark. For example, REMARKS {uid -> ""} shows the nickname and {uid ->
			// "Bob"} shows Bob.
			if(MyApplication.REMARKS.get(fi.getUser_uid())!=null){
				if (MyApplication.REMARKS.get(fi.getUser_uid())!=null&&MyApplication.REMARKS.get(fi.getUser_uid()).equals("")){
					viewRemark.setText(fi.getNickname());
				}else {
					viewRemark.setText(MyApplication.REMARKS.get(fi.getUser_uid())+"");
				}

			}else {
				viewRemark.setText(fi.getNickname());
			}
			// isMan() true picks the male icon; false picks the female icon.
			int sexResId = 0;
			if(fi.isMan())
			{
				sexResId = R.drawable.sns_friend_list_form_item_male_img;
			}
			else
			{
				sexResId = R.drawable.sns_friend_list_form_item_female_img;
			}

			Drawable drawable= getResources().getDrawable(sexResId);
			// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
			// minimum size first or the icon would not appear.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			viewStatus.setCompoundDrawables(null, null, drawable, null);
		}
		else
		{
			Log.w(TAG, "dateToView="+dateToView);
			WidgetUtils.showToast(FriendInfoActivity.this, "dateToView="+dateToView, WidgetUtils.ToastType.WARN);
		}
		
		// 给界面添加数据
		if(friendInfoForInit != null)
		{
			// Each count section is shown only when its count is above zero; a zero count leaves
			// the section as the layout defines it.
			new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(FriendInfoActivity.this, friendInfoForInit.getUser_uid())
				{
					@Override
					protected void onPostExecute_findPhotoCount(int count)
					{
						if(count > 0)
						{
							layoutOfPhotos.setVisibility(View.VISIBLE);
							viewPhotosCount.setVisibility(View.VISIBLE);
							
							viewPhotosCount.setText(String.valueOf(count));
						}
					}

					@Override
					protected void onPostExecute_findPVoiceCount(int count) 
					{
						if(count > 0)
						{
							layoutOfPVoices.setVisibility(View.VISIBLE);
							viewPVoicesCount.setVisibility(View.VISIBLE);
							
							viewPVoicesCount.setText(String.valueOf(count));
						}
					}
				}.execute();
		}
		else
		{
			(new AlertDialog.Builder(this)).setTitle("提示")
			.setMessage("APP出现了未知异常，请退出后再重新启动应用！")
			.setPositiveButton($$(R.string.general_ok), null).show();
		}
	}
	
	/**
	 * 把GMT时间戳转换为本地默认时区的时间，并格式化。
	 * 
	 * @param timestampWithGMT
	 *            GMT时间戳
	 * @return 格式为“yyyy-MM-dd HH:mm”的时间字符串
	 */
	private static String getLatestLoginTimeStr(String timestampWithGMT)
	{
		// Delegates to OfflineMsgDTO with the fixed "yyyy-MM-dd HH:mm" pattern.
		return OfflineMsgDTO.convertTimestampToDefaultTimeZone(timestampWithGMT, "yyyy-MM-dd HH:mm");
	}
	
	/**
	 * Click handler that confirms and then deletes whichever friend was last passed to
	 * setContentData; until that is a non-null entity, clicks do nothing.
	 */
	private class DeleteOnClickListener implements View.OnClickListener
	{
		private RosterElementEntity contentData = null;
		
		public void setContentData(RosterElementEntity contentData)
		{
			this.contentData = contentData;
		}
		
		@Override
		public void onClick(View v) 
		{
			if(contentData != null)
			{
				(new AlertDialog.Builder(FriendInfoActivity.this)).setTitle(R.string.general_delete)
				.setMessage(
						MessageFormat.format($$(R.string.roster_list_delete_confirm_message)
							, contentData.getNickname()))
				.setPositiveButton(R.string.general_yes, 
						new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								(new DeleteFriendAsync(FriendInfoActivity.this)).execute(contentData);
							}
						}
				).setNegativeButton(R.string.general_no, null).show();
			}
		}
	}

	/**
	 * Shows the request dialog; only the submit button reaches sendAddFriendRequest, carrying the
	 * text typed in the dialog.
	 */
	public static void sendAddFriendRequestWithDialog(final Activity activity, final String friendUserUid, final String friendUserNickName, final int maxFriend)
	{
		new SendLoverRequestUIWrapper(activity, friendUserNickName){

			@Override
			protected void sendRequest(String saySomethingToHim)
			{
				FriendInfoActivity.sendAddFriendRequest(activity, friendUserUid, friendUserNickName, maxFriend, saySomethingToHim);
			}
		}.show();
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure: null uid returns silently; then
	 * the self, is-friend and friend-limit checks each warn and return; only then is the request
	 * sent.
	 */
	public static void sendAddFriendRequest(final Activity activity, final String friendUserUid, final String friendUserNickName, final int maxFriend
			, final String saySomethingToHim)
	{		
		if(friendUserUid == null)
			return ;
		
		// 检测是否向自己发请求
		if(friendUserUid.equals(MyApplication.getInstance(activity).getIMClientManager().getLocalUserInfo().getUser_uid()))
		{
			WidgetUtils.showToastLong(activity, activity.getString(R.string.sns_friend_info_form_add_self_tip)
					, WidgetUtils.ToastType.WARN);
			return;
		}
		
		// 检测是否向已经是好友的用户发请求
		if(MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider() != null
				&& MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider().isUserInRoster(friendUserUid))
		{
			WidgetUtils.showToastLong(activity, MessageFormat.format(activity.getString(R.string.sns_friend_info_form_has_friend_tip)
					, friendUserNickName), WidgetUtils.ToastType.WARN);
			return;
		}
		
		// 检测是否已经达到了最大的好友数
		if(maxFriend > 0 && MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider() != null
				&& MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider().size() >= maxFriend)
		{
			(new AlertDialog.Builder(activity)).setTitle(MessageFormat.format(activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_title)
							, maxFriend))
				.setMessage(MessageFormat.format(activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_msg)
						, maxFriend))
				.setPositiveButton(R.string.general_ok, null).show();
			return ;
		}
		
		// 向服务端发送请求包，请示加朋友
		// 此操作在异步线程中去执行
		new AsyncTask<Object, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Object... params) {
				int code = MessageHelper.sendAddFriendRequestToServerMessage(activity, friendUserUid, saySomethingToHim);
				return code;
			}	
			
			protected void onPostExecute(Integer code) {
				// MessageHelper returns 0 for success; any other code shows the failure toast.
				if(code == 0){
					Toast.makeText(activity, "发送成功！", Toast.LENGTH_SHORT).show();
				}else
				Toast.makeText(activity, "发送失败！", Toast.LENGTH_SHORT).show();
			}
		}.execute();		
	}
	
	/**
	 * 发送加好友请求的UI动作包装类。
	 */
	private abstract static class SendLoverRequestUIWrapper
	{
		/**
		 * The dialog content is inflated in the constructor, so show() can be called right after
		 * construction; each instance holds one view for one dialog.
		 */
		private Activity activity = null;
		private View layout = null;    
		private TextView editSaySomething = null;
		private String nickNameOfFriend = null;
		
		public SendLoverRequestUIWrapper(Activity activity, String nickNameOfFriend)
		{
			this.activity = activity;
			this.nickNameOfFriend = nickNameOfFriend;
			initViews();
		}
		
		private void initViews()
		{	
			LayoutInflater inflater = activity.getLayoutInflater();   
			// The hint text names the friend being asked, filled in through MessageFormat.
			layout = inflater.inflate(R.layout.sns_friend_request_send_form, (LinearLayout)activity.findViewById(R.id.sns_friend_request_send_form_LL));   
			
			editSaySomething = ((TextView)layout.findViewById(R.id.sns_friend_request_send_form_editSaySomthing));
			editSaySomething.setHint(MessageFormat.format(activity.getString(R.string.sns_friend_request_send_form_request_saysomething_hint)
					, nickNameOfFriend));
		}
		
		public void show()
		{
			new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.sns_friend_request_send_form_title))
					.setView(layout)
					.setPositiveButton(activity.getString(R.string.sns_friend_request_send_form_submit_btn_txt), 
							new DialogInterface.OnClickListener() 
							{
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{
										// String.valueOf turns the typed text into a String; an
										// empty field sends an empty message.
										String saySomeThing = String.valueOf(editSaySomething.getText());
										sendRequest(saySomeThing);
									}
							})
					.setNegativeButton(activity.getString(R.string.general_cancel), 
							new DialogInterface.OnClickListener() 
							{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										dialog.dismiss();
									}
							})
					.show();
		}
		
		/**
		 * 具体发送请求包。
		 * 
		 * @param saySomethingToHim 给对方的留言
		 */
		protected abstract void sendRequest(String saySomethingToHim);
	}
	
	/**
	 * 封装了从网络异步加载所要显示的相片列表的方法。
	 */
	public class PreviewPhotosAsyncTask extends AsyncTask<Object, Integer, DataFromServer>
	{
		/**
		 * Held for the task's lifetime; the loader is built in the constructor over the sent-photo
		 * directory with 1024 as its second argument.
		 */
		private Context parentActivity = null;
		private AsyncBitmapLoader asyncLoader = null;
		
		public PreviewPhotosAsyncTask(Context parentActivity)
		{
			this.parentActivity = parentActivity;
			this.asyncLoader = new AsyncBitmapLoader(UploadPhotoHelper.getSendPhotoSavedDirHasSlash(parentActivity), 1024);
		}

		/**
		 * Runs on a background thread and asks the server for the viewed user's photo preview list
		 * by uid.
		 */
		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// 向服务端查询该用户的照片预览列表
			return HttpRestHelper.queryPhotosPreviewListFromServer(friendInfoForInit.getUser_uid());
		}
			
		/**
		 * A null result, such as no reply, is ignored.
		 */
		@Override
		protected void onPostExecute(DataFromServer result)
		{
			if(result != null)
			{
				result.isSuccess();
			}
		}
	}

	/**
	 * Deletes one friend on the server, then updates local state on the UI thread; selectedFriend
	 * carries the entity from doInBackground to onPostExecute.
	 */
	private class DeleteFriendAsync extends AsyncTask<RosterElementEntity, Integer, DataFromServer>
	{
		private Context context = null;
		private RosterElementEntity selectedFriend = null;
		
		public DeleteFriendAsync(Context context)
		{
			this.context = context;
		}
		
		/**
		 * Only the first parameter is used; with none, the task returns null and onPostExecute
		 * takes the failure branch.
		 */
		@Override
		protected DataFromServer doInBackground(RosterElementEntity... parems) 
		{
			if(parems != null && parems.length > 0)
			{
				selectedFriend = parems[0];
				return deleteSelectedFriend(selectedFriend);
			}
			
			return null;
		}
		
		/**
		 * Success needs a non-null result whose isSuccess() is true; local cleanup happens only
		 * after that server confirmation.
		 */
		@Override
		protected void onPostExecute(DataFromServer dfs) 
		{
			if(dfs != null && dfs.isSuccess())
			{
				// 要从通知栏中删除删除该好友的通知消息（如果有的话）
				int alarmIndex =  MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getAlarmsProvider().getChatMessageIndex(selectedFriend.getUser_uid());
				
				// The friend's chat notification, looked up by uid, is removed before the roster
				// entry.
				MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getAlarmsProvider().removeAlarm(FriendInfoActivity.this, alarmIndex, true, true, true);
				
				FriendsListProvider rp = MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getFriendsListProvider();
				if(rp != null)
				{
					// An index of -1 means the friend is not in the local list; only a warning is
					// logged, and the portal is still reopened.
					int friendIndex = rp.getIndex(selectedFriend.getUser_uid());
					if(friendIndex != -1)
					{
						if (rp.remove(friendIndex))
						{
							WidgetUtils.showToast(FriendInfoActivity.this
									, MessageFormat.format($$(R.string.roster_list_delete_return_success)
											, selectedFriend.getNickname())
											, WidgetUtils.ToastType.OK);							
						}
					}
					else
					{
						Log.w(TAG, "删除好友没有继续，原因是要删除的好友在列表的index=-1!");
					}
				}
				// 重新打开主界面
				Intent i = IntentFactory.createPortalIntent(FriendInfoActivity.this);
				// FLAG_ACTIVITY_NEW_TASK is set on the portal intent before it is started.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				startActivity(i);
			}
			else
			{
				// The failure toast shows the nickname and the server's return value, or null when
				// there was no result at all.
				WidgetUtils.showToast(FriendInfoActivity.this
						, MessageFormat.format($$(R.string.roster_list_delete_return_failure)
								, selectedFriend.getNickname(), dfs == null ? null : dfs.getReturnValue())
								, WidgetUtils.ToastType.WARN);
			}
		}
		
		/**
		 * Sends the logged-in user's uid together with the friend's uid; a null entity returns
		 * null with no request.
		 */
		private DataFromServer deleteSelectedFriend(RosterElementEntity selectedFriend)
		{
			if(selectedFriend != null)
			{
				return HttpRestHelper.submitDeleteFriendToServer(
						MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getLocalUserInfo().getUser_uid()
						, selectedFriend.getUser_uid());
			}
			return null;
		}
	}
}
