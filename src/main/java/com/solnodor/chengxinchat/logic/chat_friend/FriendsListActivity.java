package com.solnodor.chengxinchat.logic.chat_friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eva.android.ArrayListObservable;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.AESUtils;
import com.solnodor.chengxinchat.apputils.AndroidUtils;
import com.solnodor.chengxinchat.apputils.Validator;
import com.solnodor.chengxinchat.apputils.WxShareUtils;
import com.solnodor.chengxinchat.dialog.SafeDialog;
import com.solnodor.chengxinchat.dialog.ShareDialog;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;
import com.solnodor.chengxinchat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.solnodor.chengxinchat.logic.chat_friend.impl.FriendsListProvider;
import com.solnodor.chengxinchat.logic.chat_friend.impl.ObserverProvider;
import com.solnodor.chengxinchat.logic.more.avatar.AvatarHelper;
import com.solnodor.chengxinchat.logic.more.avatar.ShowUserAvatar;
import com.solnodor.chengxinchat.logic.newfriend.NewFriendActivity;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;
import com.solnodor.chengxinchat.network.http.async.QueryFriendInfo;
import com.solnodor.chengxinchat.permission.PermissionManager;
import com.solnodor.chengxinchat.utils.IntentFactory;
import com.solnodor.chengxinchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FriendsListActivity
        extends DataLoadableActivity
{
	private static final String TAG = FriendsListActivity.class.getSimpleName();

	// 界面元素
	private ListView rosterListView = null;
	private LinearLayout		layout;
	private RosterListAdapter rosterListAdapter = null;
	private RosterElementEntityT userInfoT;
	private final int FLOAT_MENU_ID_ADD_FRIEND = 1;
	private final int FLOAT_MENU_ID_SCAN = 2;

	private FloatMenu floatMenu = null;
	private ViewGroup contentMainFL = null;
	private ViewGroup addFriendLL = null;
	private TextView viewLoversCount = null;
	private Button btnMore;
	private Button btnPackage;
	private Button btnNewFriend;
	private ImageView headIcon;
	private Button search;

	private GiftsToolsPopupWindow giftsToolsPopupWindow = null;
	private Observer receivedGiftObserverForCommonUI = new ObserverProvider.ReceivedGiftObserverForCommonUI(this);


	/** 列表页面（用户界面）的数据 */
	private ArrayListObservable<RosterElementEntity> staticListData = null;

	private Observer addMessagesObserver = new Observer()
	{
		@Override
		public void update(Observable o, Object arg)
		{
			rosterListAdapter.notifyDataSetChanged();
		}
	};

	private Observer friendsLiveStatusChangeObs = new ObserverProvider.FriendLiveStatusChangeObs()
	{
		// 某好友上线时要执行的
		@Override
		protected void fireOnline(String nickName, String friendUid)
		{
			updateForLiveStatusChanged();
		}

		// 某好友下线时要执行的
		@Override
		protected void fireOffline(String nickName, String friendUid)
		{
			updateForLiveStatusChanged();
		}

		private void updateForLiveStatusChanged()
		{
			rosterListAdapter.notifyDataSetChanged();
		}
	};

	/* 临时的listData数据观察者，它只被使用于addObservable()后在本activity完成时的removeObserver()
	   的动作 */
	private Observer listDatasObserver = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(giftsToolsPopupWindow != null)
			giftsToolsPopupWindow.forParentResume();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// 刷新数据
		rosterListAdapter.notifyDataSetChanged();
		// 监听收到礼物的通知
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setReceivedGiftObserverForCommonUI(receivedGiftObserverForCommonUI);

		btnMore.setBackgroundResource(R.drawable.cxtjqj);

		// 设置消息event观察者
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setAddMessagesObserver(this.addMessagesObserver);
		// 设置好友在线状态变化时的观察者
		RosterElementEntity.setLiveStatusChangeObs(this.friendsLiveStatusChangeObs);
		initMyInfoToUI();
		RosterElementEntity u = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		if(u != null) {
			// Shows the local user's cached avatar, rounded, in the title-bar icon. It is skipped
			// when there is no local user.
			new ShowUserAvatar(this, u.getUser_uid(), headIcon, true, 120, 120) {
				@Override
				protected void avatarUpdate(Bitmap cachedAvatar) {
					if (viewAvatar != null) {
						viewAvatar.setImageBitmap(ToolKits.toRound(FriendsListActivity.this, cachedAvatar));
					}
				}
			}.showCachedAvatar();
		}
	}

	@Override
	protected void onPause()
	{
		// Detaching the observer stops new-message events from driving this adapter while the
		// screen is not in front. onResume attaches it again.
		super.onPause();

		// 取消消息event观察者
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setAddMessagesObserver(null);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// 释放"列表页面（用户界面）数据对象"的缓存数据的观察者
		if(this.listDatasObserver != null)
			this.staticListData.removeObserver(this.listDatasObserver);

		// 释放已注册的观察者
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setReceivedGiftObserverForCommonUI(null);
		if(giftsToolsPopupWindow != null)
			giftsToolsPopupWindow.forParentPause();
	}

	@Override
	protected void initViews()
	{
		super.customeTitleBarResId = R.id.roster_list_view_titleBar;
		this.setContentView(R.layout.friends_list_view);

		this.getCustomeTitleBar().setLeftBackButtonVisible(false);

		this.getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
		this.getCustomeTitleBar().getRightGeneralButton().setBackgroundResource(R.drawable.cxtjqj);

		layout = getCustomeTitleBar().getLayout();
		 btnMore = getCustomeTitleBar().getRightGeneralButton();
		btnPackage = getCustomeTitleBar().getLeftGeneralButton();

		this.addFriendLL = (ViewGroup)this.findViewById(R.id.roster_list_view_addFriendLL);
		
		this.btnNewFriend  = (Button)this.findViewById(R.id.main_more_settings_currentVersionBtn);

		search = (Button)this.findViewById(R.id.btn);

		// 加载列表视图组件及处理逻辑
		this.contentMainFL = (ViewGroup)this.findViewById(R.id.roster_list_listView_contentMainFL);
		this.rosterListView = (ListView)this.findViewById(R.id.roster_list_listView);

		// 此时才创建/初始化 staticListData 对象！
		if(this.staticListData == null)
			this.staticListData = new ArrayListObservable<RosterElementEntity>();
		this.rosterListAdapter = new RosterListAdapter(this);
		this.rosterListView.setAdapter(rosterListAdapter);

		initFloatMenu();

		this.setTitle(R.string.portal_activity_partner);
	}

	private void initMyInfoToUI(){
		MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
	}

	private void initFloatMenu() {
		ArrayList<MenuItem> menuItemList = new ArrayList<>();

		MenuItem item = new MenuItem()
				.setItem("添加朋友")
				.setItemResId(R.drawable.cxtjpy2)
				.setItemActionId(FLOAT_MENU_ID_ADD_FRIEND);

		menuItemList.add(item);

		item = new MenuItem()
				.setItem("扫一扫")
				.setItemResId(R.drawable.cxsys2)
				.setItemActionId(FLOAT_MENU_ID_SCAN);

		menuItemList.add(item);

		item = new MenuItem()
				.setItem("紧急情况")
				.setItemResId(R.drawable.cxjjqk)
				.setItemActionId(3);

		menuItemList.add(item);

		item = new MenuItem()
				.setItem("分享")
				.setItemResId(R.drawable.cxfx2)
				.setItemActionId(4);

		menuItemList.add(item);

		// The menu is anchored to btnMore, which is the title bar's right button. It is shown from
		// that button's click listener.
		floatMenu = new FloatMenu(this, btnMore);
		floatMenu.items(menuItemList);

		floatMenu.setOnItemClickListener(new FloatMenu.OnItemClickListener() {
			@Override
			public void onClick(View v, int menuItemPosition) {
				final MenuItem menuItem = menuItemList.get(menuItemPosition);

				if (menuItem != null) {
					// The switch is on the item's action id, not its position. Ids 1 and 2 come
					// from the constants, and 3 and 4 are literals set in initFloatMenu.
					switch (menuItem.getItemActionId()) {
						case FLOAT_MENU_ID_ADD_FRIEND:
							Intent intent = new Intent(FriendsListActivity.this, NewFriendActivity.class);
							startActivity(intent);
							break;
						case FLOAT_MENU_ID_SCAN:
							PermissionManager.requestPermission_CAMERA(FriendsListActivity.this, new Observer() {
								@Override
								public void update(Observable o, Object arg) {
									AndroidUtils.scanQRCode(FriendsListActivity.this);
								}
							}, null);
							break;
						case 3:
							userInfoT= MyApplication.getInstance(FriendsListActivity.this).getIMClientManager().getLocalUserInfoT();
							SafeDialog safeDialog =new SafeDialog();
							// Reads the key number from the current local user each time the item
							// is picked, so it always reflects the latest user info.
							safeDialog.setNum(userInfoT.getKeynum());
							safeDialog.show(getSupportFragmentManager(),"safe");
							break;
						case 4:
							ShareDialog dialog=new ShareDialog();
							dialog.show(getSupportFragmentManager(),"share");
							// The callback is registered after show(). The share type chosen in
							// the dialog is passed unchanged to shareWeb, along with the app icon
							// as the bitmap.
							dialog.getData(new ShareDialog.GetData() {
								@Override
								public void data(int type) {

									Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
									WxShareUtils.shareWeb(FriendsListActivity.this, MyApplication.wxAppID,type, "http://www.app-share.example/", "乘信相约", "", bmp);

								}
							});
							break;
					}

				}
			}
		});
	}



	@Override
	protected void initListeners()
	{
		this.search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(FriendsListActivity.this,FriendSearchActivity.class));
			}
		});
		this.btnNewFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(FriendsListActivity.this,NewFriendActivity.class);
				startActivity(intent);
			}
		});


		this.btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				floatMenu.show();
			}
		});

		View.OnClickListener packageBtnsClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// 显示礼物工具窗口
				showGiftsToolsPopupWindow();
			}
		};
		this.btnPackage.setOnClickListener(packageBtnsClick);


		this.findViewById(R.id.roster_list_view_addFriendLL).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(FriendsListActivity.this,NewFriendActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Always reports success. The roster comes from the provider with false as its second
	 * argument.
	 */
	@Override
	protected DataFromServer queryData(String... params)
	{
		DataFromServer dfs = new DataFromServer();
		dfs.setSuccess(true);
		dfs.setReturnValue(MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().getRosterData(this, false));
		return dfs;
	}

	/**
	 * Swaps in the provider's list and observes it, so later changes to that list refresh the
	 * adapter. onDestroy removes only the observer stored last, from whichever list staticListData
	 * holds at that point.
	 */
	@Override
	protected void refreshToView(Object dataToView)
	{
		staticListData = (ArrayListObservable<RosterElementEntity>)dataToView;

		/** 此Observer是只用来监听 staticListObservable 的 values valuse更改的 */
		this.listDatasObserver = new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				rosterListAdapter.notifyDataSetChanged();
			}
		};
		this.staticListData.addObserver(this.listDatasObserver);

		// 提交数据给列表显示
		rosterListAdapter.setListData(staticListData.getDataList());
		rosterListAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false keeps the system options menu from being shown. The title-bar button
		// opens floatMenu instead.
		return false;
	}


	private class DeleteFriendAsync
			extends AsyncTask<RosterElementEntity, Integer, DataFromServer>
	{
		private Context context = null;
		private RosterElementEntity selectedFriend = null;

		public DeleteFriendAsync(Context context)
		{
			this.context = context;
		}

		/**
		 * selectedFriend is kept in a field so onPostExecute can use it on the UI thread. With no
		 * parameters, or a null friend, the result is null.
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

		@Override
		protected void onPostExecute(DataFromServer dfs)
		{
			// On success the friend's chat alarm is removed first, then the friend is removed from
			// the provider's list. The success toast appears only if that removal reports true. An
			// index of -1 skips the removal and only logs a warning.
			if(dfs != null && dfs.isSuccess())
			{
				// 同步删除 alarms 数据容器中对应的聊天信息记录
				int alarmIndex = MyApplication.getInstance(FriendsListActivity.this).getIMClientManager().getAlarmsProvider().getChatMessageIndex(selectedFriend.getUser_uid());
				MyApplication.getInstance(FriendsListActivity.this).getIMClientManager().getAlarmsProvider().removeAlarm(FriendsListActivity.this, alarmIndex, true, true, true);

				// 同步从已显示的列表中删除它
				FriendsListProvider rp = MyApplication.getInstance(FriendsListActivity.this).getIMClientManager().getFriendsListProvider();
				if(rp != null)
				{
					int friendIndex = rp.getIndex(selectedFriend.getUser_uid());
					if(friendIndex != -1)
					{
						boolean removeSucess = rp.remove(friendIndex);
						if(removeSucess)
							WidgetUtils.showToast(FriendsListActivity.this ,MessageFormat.format($$(R.string.roster_list_delete_return_success), selectedFriend.getNickname()),WidgetUtils.ToastType.OK);
					}
					else
						Log.w(TAG, "删除好友没有继续，原因是要删除的好友在列表的index=-1!");
				}
			}
			else
			{
				WidgetUtils.showToast(FriendsListActivity.this ,MessageFormat.format($$(R.string.roster_list_delete_return_failure), selectedFriend.getNickname(), dfs.getReturnValue()), WidgetUtils.ToastType.WARN);
			}
		}

		private DataFromServer deleteSelectedFriend(RosterElementEntity selectedFriend)
		{
			if(selectedFriend != null)
			{
				return HttpRestHelper.submitDeleteFriendToServer(MyApplication.getInstance(FriendsListActivity.this).getIMClientManager().getLocalUserInfo().getUser_uid(), selectedFriend.getUser_uid());

			}
			return null;
		}
	}

	/**
	 * 显示礼物小包裹窗口。
	 */
	public void showGiftsToolsPopupWindow(){
		if(this.giftsToolsPopupWindow == null) {
			this.giftsToolsPopupWindow = new GiftsToolsPopupWindow(true, FriendsListActivity.this, null);
			this.giftsToolsPopupWindow.forParentResume();
		}
		this.giftsToolsPopupWindow.loadGiftsData();
		this.giftsToolsPopupWindow.showAtLocation(this.contentMainFL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 处理二维码扫描结果
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {

				// 处理扫描结果
				if (null != data) {
					Bundle bundle = data.getExtras();
					String scanResult = "";
					if(bundle != null)
						scanResult = bundle.getString("codedContent");

					// 先解密
					String decodeData = "";
					// If decryption throws, the exception is printed and decodeData keeps its
					// initial value. That value then goes through the mobile-number check below.
					try {
						decodeData = AESUtils.Decrypt(scanResult.trim());
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 判断是否为手机号
					if (Validator.isMobile(decodeData)) {
						boolean isEmail = ToolKits.isEmail(decodeData);
						// 查询好友
						QueryFriendInfo qf = new QueryFriendInfo(this);
						// isEmail decides which of the two string arguments carries decodeData;
						// the other one is passed as "".
						qf.execute(isEmail, isEmail ? decodeData : "", !isEmail ? decodeData : "");
					} else {
						Toast.makeText(getApplicationContext(), "请扫描正确的二维码！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		// 礼物工具包窗口（GiftsToolsPopupWindow）的返回结果处理
		if(requestCode == 998
				&& this.giftsToolsPopupWindow != null)// 如果礼物工具包窗口确实存在的话
			giftsToolsPopupWindow.forParentActivityResult();
	}

	private class RosterListAdapter
			extends AListAdapter2<RosterElementEntity>
	{
		/** 异步加载头像图片实用类 */
		private AsyncBitmapLoader asyncLoader = null;

		public RosterListAdapter(Activity context)
		{
			super(context, R.layout.friends_list_item);

			// Avatar files are cached under the user avatar directory. The trailing "/" is
			// appended to the directory path.
			asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context)+"/");

		}

		@Override
		protected ArrayList<RosterElementEntity> createListData()
		{
			return FriendsListActivity.this.staticListData.getDataList();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			boolean needCreateItem = (convertView == null);
			final RosterElementEntity rowData = listData.get(position);

			if(needCreateItem) {
				convertView = layoutInflater.inflate(this.itemResId, null);
			}

			ViewGroup layoutOfGotochat = (ViewGroup)convertView.findViewById(R.id.roster_list_gotochatFL);
			ViewGroup layoutOfDeleteLover = (ViewGroup)convertView.findViewById(R.id.roster_list_deleteLL);
			TextView viewNickname = (TextView)convertView.findViewById(R.id.roster_list_nicknameView);
			ImageView viewAvadar = (ImageView)convertView.findViewById(R.id.roster_list_avatarView);
			TextView viewFlagNum = (TextView)convertView.findViewById(R.id.roster_list_flagNumView);

			// The tags must be set here, on first inflation, because the rebinding below reads
			// them back and casts them on every call, including for recycled rows.
			if(needCreateItem)
			{
				// 绑定点击action到相应的控件上去
				ContentOnClickListener playLIstener = new ContentOnClickListener();
				layoutOfGotochat.setOnClickListener(playLIstener);
				layoutOfGotochat.setTag(playLIstener);

				DeleteOnClickListener deleteLIstener = new DeleteOnClickListener();
				layoutOfDeleteLover.setOnClickListener(deleteLIstener);
				layoutOfDeleteLover.setTag(deleteLIstener);

				HeadIconOnClickListener headLIstener = new HeadIconOnClickListener();
				viewAvadar.setOnClickListener(headLIstener);
				viewAvadar.setTag(headLIstener);

			}
			// A non-null value in MyApplication.REMARKS whose string form is non-empty takes
			// precedence over the friend's own nickname. Otherwise the nickname is shown.
			if (MyApplication.REMARKS.get(rowData.getUser_uid())!=null ){
				if (!String.valueOf(MyApplication.REMARKS.get(rowData.getUser_uid())).equals("")){
					viewNickname.setText(String.valueOf(MyApplication.REMARKS.get(rowData.getUser_uid())));
				}else{
					viewNickname.setText(rowData.getNickname());
				}
			}else{
				viewNickname.setText(rowData.getNickname());
			}

			if(rowData.getLiveStatus() != 0)
			{
				rowData.getLiveStatus();
			}

			// 显示未读的聊天消息数
			int messageCount = MyApplication.getInstance(FriendsListActivity.this).getIMClientManager().getAlarmsProvider().getChatMessageFlagNum(rowData.getUser_uid());
			// The badge is shown only for a positive count. Zero or less hides it and frees its
			// space (GONE).
			if(messageCount > 0)
			{
				viewFlagNum.setVisibility(View.VISIBLE);
				viewFlagNum.setText(messageCount+"");
			}
			else
				viewFlagNum.setVisibility(View.GONE);

			// 	下载头像资源并显示
			if(!CommonUtils.isStringEmpty(rowData.getUserAvatarFileName(), true))
			{
				// loadBitmap may return a cached bitmap at once, shown below, or return null and
				// deliver it later through the callback. The callback also refreshes the list so
				// the row redraws. The loader is asked for a 197 by 197 image.
				Bitmap b = this.asyncLoader.loadBitmap(viewAvadar,
						AvatarHelper.getUserAvatarDownloadURL(this.context, rowData.getUser_uid()), rowData.getUserAvatarFileName(),
						new AsyncBitmapLoader.ImageCallBack(){
							@Override
							public void imageLoad(ImageView imageView,
												  Bitmap bitmap) {
								imageView.setImageBitmap(bitmap);
								RosterListAdapter.this.notifyDataSetChanged();
							}}, 197, 197);
				if(b != null) {
					viewAvadar.setImageBitmap(b);
				}
			}
			else
				viewAvadar.setImageResource(R.drawable.icon);

			// 重新设置view的事件监听所用的数据
			ContentOnClickListener playListener = (ContentOnClickListener)layoutOfGotochat.getTag();
			playListener.setContentData(rowData);
			DeleteOnClickListener deleteListener = (DeleteOnClickListener)layoutOfDeleteLover.getTag();
			deleteListener.setContentData(rowData);
			HeadIconOnClickListener headListener = (HeadIconOnClickListener)viewAvadar.getTag();
			headListener.setContentData(rowData);

			return convertView;
		}


		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			if(getListData().size() > 0) {
				FriendsListActivity.this.addFriendLL.setVisibility(View.GONE);
				FriendsListActivity.this.rosterListView.setVisibility(View.VISIBLE);
			}
			else {
				FriendsListActivity.this.addFriendLL.setVisibility(View.VISIBLE);
				FriendsListActivity.this.rosterListView.setVisibility(View.GONE);
			}
		}

		/**
		 * 聊天内容控件的点击处理listener.
		 */
		private class ContentOnClickListener implements View.OnClickListener
		{
			private RosterElementEntity contentData = null;

			public void setContentData(RosterElementEntity contentData) {
				this.contentData = contentData;
			}

			@Override
			public void onClick(View v)
			{
				// Until setContentData has bound a friend, a click does nothing.
				if(this.contentData != null)
				{
					startActivity(IntentFactory.createChatIntent(FriendsListActivity.this, this.contentData.getUser_uid()));
				}
			}
		}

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
				if(this.contentData != null)
				{
					new AlertDialog.Builder(FriendsListActivity.this)
						.setTitle(R.string.general_delete)
						.setMessage(MessageFormat.format($$(R.string.roster_list_delete_confirm_message), this.contentData.getNickname()))
						.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								new DeleteFriendAsync(FriendsListActivity.this).execute(DeleteOnClickListener.this.contentData);
							}
						}).setNegativeButton(R.string.general_no, null).show();
				}
			}
		}
		/**
		 * 头像图片控件的点击处理listener.
		 */
		private class HeadIconOnClickListener implements View.OnClickListener
		{
			private RosterElementEntity contentData = null;

			public void setContentData(RosterElementEntity contentData) {
				this.contentData = contentData;
			}

			@Override
			public void onClick(View v)
			{
				// Queries by uid only: the flag is false and no email is passed.
				if(this.contentData != null && this.contentData.getUser_uid() != null)
				{
					new QueryFriendInfo((Activity) context).execute(false, null, this.contentData.getUser_uid());
				}
			}
		}




	}


}
