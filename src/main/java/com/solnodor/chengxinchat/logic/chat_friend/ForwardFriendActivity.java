/*
 * Lets the user pick a friend to forward one chat message to, either text or image. onCreate reads
 * the message from the serialized "msg" extra. queryData wraps the friends-list roster in a
 * successful DataFromServer, and refreshToView binds that observable list to the adapter so the
 * rows redraw on each change. Each row shows the friend's remark or nickname and avatar; tapping
 * it opens a ForwardDialog, and confirming sends the message to that friend's uid and closes the
 * screen. Arriving messages also trigger a redraw, but only while the screen is resumed.
 */
package com.solnodor.chengxinchat.logic.chat_friend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.android.ArrayListObservable;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.dialog.ForwardDialog;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.more.avatar.AvatarHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

public class ForwardFriendActivity extends DataLoadableActivity{
	private ViewGroup contentMainFL = null;
	private ListView rosterListView;
	private RosterListAdapter rosterListAdapter;

	/**
	 * Roster shown in the list; refreshToView replaces it with the loaded data.
	 */
	private ArrayListObservable<RosterElementEntity> staticListData = null;

	/**
	 * The message being forwarded; it stays null when the intent has no extras, and the send code
	 * in the click listener reads it.
	 */
	private ChatMsgEntity msgEntity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取intent
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle!=null){
			msgEntity = (ChatMsgEntity) bundle.getSerializable("msg");
		}

	}


	@Override
	protected void onResume() {
		super.onResume();

		// rosterListAdapter is created in initViews, so this depends on initViews having run
		// before the first resume.
		rosterListAdapter.notifyDataSetChanged();

		// 开始监听消息的到来
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener()
				.setAddMessagesObserver(addMessagesObserver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// 停止监听消息的到来
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener()
				.setAddMessagesObserver(null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// listDatasObserver is set only once refreshToView has run, so the check covers a screen
		// that closes before any data arrived.
		if(listDatasObserver != null) {
			staticListData.removeObserver(listDatasObserver);
		}
	}

	/**
	 * Registered on resume and cleared on pause, so incoming messages redraw the list only while
	 * this screen is in front.
	 */
	private Observer addMessagesObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// 通知列表刷新
			rosterListAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void initViews() {
		customeTitleBarResId = R.id.main_forward_titleBar;
		setContentView(R.layout.friends_list_view_forward);

		contentMainFL = (ViewGroup) this.findViewById(R.id.roster_list_listView_contentMainFL);
		rosterListView = (ListView) this.findViewById(R.id.roster_list_listView);

		// The adapter's createListData reads staticListData, so an empty list is put here first;
		// without it the adapter would be handed null.
		if(staticListData == null)
			staticListData = new ArrayListObservable<RosterElementEntity>();

		rosterListAdapter = new RosterListAdapter(this);
		rosterListView.setAdapter(rosterListAdapter);
		setTitle("选择");
	}

	@Override
	protected void initListeners() {}

	@Override
	protected DataFromServer queryData(String... params) {
		DataFromServer dfs = new DataFromServer();
		dfs.setSuccess(true);
		dfs.setReturnValue(MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider()
					.getRosterData(this, false));
		return dfs;
	}

	private Observer listDatasObserver = null;
	@Override
	protected void refreshToView(Object dataToView) {
		// The cast assumes the value that queryData returned. The adapter is then pointed at this
		// list's underlying data list.
		staticListData = (ArrayListObservable<RosterElementEntity>)dataToView;

		// A new observer is created on each call, and any later change to the roster list redraws
		// the rows.
		listDatasObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				rosterListAdapter.notifyDataSetChanged();
			}
		};
		staticListData.addObserver(listDatasObserver);
		rosterListAdapter.setListData(staticListData.getDataList());

		rosterListAdapter.notifyDataSetChanged();
	}

	@Override

	public boolean onCreateOptionsMenu(Menu menu) {

		return false;
	}

	/**
	 * Binds roster rows to the forward item layout. Each row carries its own click listener, which
	 * knows which friend the row stands for.
	 */
	private class RosterListAdapter extends AListAdapter2<RosterElementEntity>{

		private AsyncBitmapLoader asyncLoader = null;

		public RosterListAdapter(Activity context) {
			super(context, R.layout.friends_list_item_forward);
			asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context) + "/");
		}

		@Override
		protected ArrayList<RosterElementEntity> createListData() {
			return staticListData.getDataList();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean needCreateItem;
			if (convertView == null)
				needCreateItem = true;
			else
				needCreateItem = false;

			RosterElementEntity rowData = listData.get(position);

			// convertView==null, inflate it
			if (needCreateItem)	{
				convertView = layoutInflater.inflate(itemResId, null);
			}

			// get all item view componments
			ViewGroup layoutOfGotochat = (ViewGroup) convertView.findViewById(R.id.roster_list_gotochatFL);
			ViewGroup layoutDelete = (ViewGroup) convertView.findViewById(R.id.roster_list_deleteLL);
			TextView viewNickname = (TextView)convertView.findViewById(R.id.roster_list_nicknameView);

			ImageView viewAvadar = (ImageView)convertView.findViewById(R.id.roster_list_avatarView);

			// 初始化listeners
			if (needCreateItem){

				// A listener is created only for a freshly inflated view and kept in the view's
				// tag, so recycled views reuse it and only receive new row data below.
				ContentOnClickListener playLIstener = new ContentOnClickListener();
				layoutOfGotochat.setOnClickListener(playLIstener);
				layoutOfGotochat.setTag(playLIstener);


			}
			// Display name is the remark for the uid when present and non-empty, otherwise the
			// roster nickname.
			if (MyApplication.REMARKS.get(rowData.getUser_uid())!=null){
				if (!String.valueOf(MyApplication.REMARKS.get(rowData.getUser_uid())).equals("")){
					viewNickname.setText(String.valueOf(MyApplication.REMARKS.get(rowData.getUser_uid())));
				}
				else
					viewNickname.setText(rowData.getNickname());

			} else{
				viewNickname.setText(rowData.getNickname());
			}

			// 尝试去更新头像
			if(!CommonUtils.isStringEmpty(rowData.getUserAvatarFileName(), true)) {
				// When loadBitmap returns a bitmap at once, it is set below; otherwise the
				// callback sets it when loading ends and redraws the list. A row with a blank
				// avatar file name gets the default icon instead.
				Bitmap bitmap = asyncLoader.loadBitmap(viewAvadar
						, AvatarHelper.getUserAvatarDownloadURL(context, rowData.getUser_uid())
						, rowData.getUserAvatarFileName()
						, new AsyncBitmapLoader.ImageCallBack(){
							@Override
							public void imageLoad(ImageView imageView, Bitmap bitmap) {
								imageView.setImageBitmap(bitmap);
								notifyDataSetChanged();
							}
						}, 197, 197);
				if (bitmap != null) {
					viewAvadar.setImageBitmap(bitmap);
				}
			} else
				viewAvadar.setImageResource(R.drawable.icon);
			// get data
			final ContentOnClickListener playListener = (ContentOnClickListener) layoutOfGotochat.getTag();
			// Rebinding here keeps a recycled row's listener pointing at the friend shown now, not
			// at the friend the row was first built for.
			playListener.setContentData(rowData);


			return convertView;
		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}


		private class ContentOnClickListener implements View.OnClickListener{

			private RosterElementEntity contentData = null;

			public void setContentData(RosterElementEntity contentData) {
				this.contentData = contentData;
			}

			@Override
			public void onClick(View v) {
				if(contentData != null) {
					// The dialog shows the friend's nickname, and nothing is sent until its
					// GetData callback runs.
					ForwardDialog forwardDialog = new ForwardDialog();
					forwardDialog.setData(contentData.getNickname());
					forwardDialog.show(getSupportFragmentManager(),"forward");
					forwardDialog.getData(new ForwardDialog.GetData() {
						@Override
						public void data() {
							// 文本消息类型为0和2，图片消息类型为4和5
							if (msgEntity.getMsgType()==2||msgEntity.getMsgType()==0) {
								// A text forward closes the screen from the success observer it
								// passes to MessageHelper, not right away.
								doSendTextMessage();
							}
							if (msgEntity.getMsgType()==4||msgEntity.getMsgType()==5) {
								// An image forward gets a fresh fingerprint and is relabelled as
								// the user's own message with type 4, so types 4 and 5 are stored
								// the same way. It is put into the messages provider under the
								// friend's uid before the async send, and the screen closes
								// without waiting for the send.
								String FingerPrintOfProtocal = Protocal.genFingerPrint();
								msgEntity.setFingerPrintOfProtocal(FingerPrintOfProtocal);
								msgEntity.setName(ChatMsgEntity.NAME_MYSELF);
								msgEntity.setMsgType(4);
								MyApplication.getInstance(context).getIMClientManager()
										.getMessagesProvider().putMessage(context, contentData.getUser_uid(), msgEntity);

								MessageHelper.sendImageMessageAsync((Activity) context
										, contentData.getUser_uid(), msgEntity.getText(), FingerPrintOfProtocal, null);
								finish();
							}
						}
					});

				}
			}
			/**
			 * Sends msgEntity's text to this row's friend and finishes the activity once the
			 * success observer is notified.
			 */
			private void doSendTextMessage() {
				// 发送消息，成功后关闭本界面
				sendPlainTextMessageImpl(new Observer(){
					@Override
					public void update(Observable o, Object arg) {
						finish();
					}
				});
			}

			protected void sendPlainTextMessageImpl(Observer sucessObs) {
				sendPlainTextMessageImpl(msgEntity.getText(), sucessObs);
			}

			/**
			 * Both overloads end here; the recipient is always the contentData bound to this
			 * listener.
			 */
			public void sendPlainTextMessageImpl(String text, Observer sucessObs) {
				// 直接发送消息
				MessageHelper.sendPlainTextMessageAsync(ForwardFriendActivity.this, contentData.getUser_uid(), text
						, sucessObs);
			}



		}

	}


}
