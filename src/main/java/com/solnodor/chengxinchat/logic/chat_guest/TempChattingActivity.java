/*
 * Runs the chat screen for a temporary conversation with one peer whose UID, display name and an
 * integer come from the launching intent. initViews reads that UID, so initDataFromIntent has to
 * fill the fields first. initViews builds the list adapter and the "+" and emoji panels,
 * subscribes an observer to the message collection the messages provider returns for the UID, and
 * creates the wake lock. initListeners then wires the buttons, the long-press float menu and the
 * panel toggling. Outgoing messages go through TMessageHelper and the send helpers. onResume and
 * onPause register and clear the foreground-chat marker and the upload-progress observer, and
 * onDestroy unsubscribes from the collection.
 */
package com.solnodor.chengxinchat.logic.chat_guest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.android.ArrayListObservable;
import com.eva.android.DataLoadableActivity;
import com.eva.android.ToolKits;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.logic.chat_friend.ForwardFriendActivity;
import com.solnodor.chengxinchat.logic.chat_friend.impl.EmojiUIWrapper;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TMessageHelper;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TReSendHelper;
import com.solnodor.chengxinchat.logic.chat_root.AbstractChattingListAdapter;
import com.solnodor.chengxinchat.logic.chat_root.impl.UnreadMessageBallonWrapper;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.chat_root.sendfile.SendFileProcessor;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.SendImageWrapper;
import com.solnodor.chengxinchat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.solnodor.chengxinchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.solnodor.chengxinchat.logic.chat_root.utils.AvatarGetWrapper;
import com.solnodor.chengxinchat.logic.sns_friend.FriendInfoActivity;
import com.solnodor.chengxinchat.network.http.async.QueryFriendInfo;
import com.solnodor.chengxinchat.permission.PermissionManager;
import com.solnodor.chengxinchat.utils.IntentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 临时聊天界面。
 */
public class TempChattingActivity extends DataLoadableActivity {
	/**
	 * Tag for the log lines written in onActivityResult.
	 */
	private static final String TAG = TempChattingActivity.class.getSimpleName();
	/** 聊天消息列表的adapter */
	private TempChattingListAdapter listAdapter;
	/** 复制操作的菜单项编号 */
	private final int CONTEXT_MENU_ID_COPY = 1;
	
	// ui资源
	private EditText txtMsg;
	private Button btnSendImage;
	private Button btnSendVoice;
	private Button btnSend;
	private Button btnOpenPlusFunctions;
	
	private TextView viewNickName;
	private TextView viewTitleHint;

	/**
	 * Screen coordinates that dispatchTouchEvent overwrites on every ACTION_DOWN; the long-press
	 * menu reads them so it opens where the finger went down.
	 */
	private Point floatMenuShowPoint = new Point();
	
	private ListView listView;

	private PowerManager powerManager = null;
	/**
	 * Created in initViews, acquired in each onResume and released in each onPause, so the two
	 * calls stay paired across the activity's visible periods.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	private Button btnBack = null;
	/** 查看好友信息按钮 */
	private Button btnSeeGuestInfo = null;
	
	/** 未读消息数目显示球控件封装对象 */
	private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;
	
	private LinearLayout layoutChattingRoot = null;

	private SendImageWrapper menuWindowForSendPic = null;

	private SendVoiceDialog sendVoiceDialog = null;
	
	/**
	 * Hosts the "+" functions panel, while layoutbottomContent1 hosts the emoji panel; the
	 * listeners hide one panel before toggling the other, so at most one is open.
	 */
	private FrameLayout layoutbottomContent = null;
	private FrameLayout layoutbottomContent1 = null;
	/** 聊天功能界面操作封装对象 */
	private TMoreUIWrapper tempMoreUIWrapper = null;
	private EmojiUIWrapper emojiUIWrapper = null;
	/** 聊天消息集合 */
	private ArrayListObservable<ChatMsgEntity> chattingDatas = null;
	/** 消息集合变化时自动刷新UI的观察者实现对象 */
	private Observer chattingDatasObserver = null;

	/**
	 * Peer UID taken from the intent; it keys the message lookup, the avatars, every send and
	 * resend, and the foreground-chat marker.
	 */
	private String tempChatUIDForInit = null;
	private String tempChatFriendName = null;
	/**
	 * Third intent value, only passed on to the add-friend request.
	 */
	private int tempChatMaxFriendForInit = 0;
	
	private AvatarGetWrapper avatarGetWrapper= null;
	
	/**
	 * Built during field initialization so it already exists when onResume registers it; its
	 * callback touches listAdapter, which initViews creates.
	 */
	private Observer fileStatusChangedObserver = createFileStatusChangedObserver();

	@Override
	protected void onResume() {
		super.onResume();
		
		// Tells the IM manager which temporary chat is in front; onPause sets it back to null.
		MyApplication.getInstance(this).getIMClientManager().setCurrentFrontTempChattingUserUID(tempChatUIDForInit);
		MyApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);
		
		wakeLock.acquire();
		
		// Clears this peer's pending message flag count each time the screen returns to the front.
		MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().resetTempChatMessageFlagNum(tempChatUIDForInit);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MyApplication.getInstance(this).getIMClientManager().setCurrentFrontTempChattingUserUID(null);
		MyApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(null);
		
		wakeLock.release();
		
		// 说话界面关闭
		if(sendVoiceDialog != null)
			sendVoiceDialog.hide();
	}
	
	@Override
	protected void onDestroy() {
		// 回收头像位图
		avatarGetWrapper.releaseAvatarBitmap();
		
		if (sendVoiceDialog != null) {
			sendVoiceDialog.dismiss();
		}
		
		if (listAdapter != null) {
			listAdapter.forParentDestroy();
		}
		
		// 解除显示聊天消息的集合数据在发生变化时对UI的回调事件监听
		deInitToGuest(tempChatUIDForInit);
		super.onDestroy();
	}
	
	protected void initDataFromIntent() {
		// The parsed list has a fixed order: UID, name, then an Integer. Changing that order
		// breaks these casts with a ClassCastException, and a null third entry fails on unboxing.
		ArrayList<Object> datas = IntentFactory.parseTempChatIntent(this.getIntent());
		this.tempChatUIDForInit = (String)datas.get(0);
		this.tempChatFriendName = (String)datas.get(1);
		this.tempChatMaxFriendForInit = (Integer)datas.get(2);
		
	}
	
	protected void initViews() {
		this.setContentView(R.layout.temp_chatting_list_view);
		
		txtMsg = (EditText)this.findViewById(R.id.temp_chatting_list_view_msgEdit);
		
		btnSendImage = (Button)this.findViewById(R.id.temp_chatting_list_view_sendImgBtn);
		
		btnSendVoice = (Button)this.findViewById(R.id.temp_chatting_list_view_sendVoiceBtn);
		btnSend = (Button)this.findViewById(R.id.temp_chatting_list_view_sendBtn);
		btnOpenPlusFunctions = (Button)this.findViewById(R.id.temp_chatting_list_view_plusBtn);
		
		viewNickName = (TextView)this.findViewById(R.id.temp_chatting_list_view_nickNameView);
		
		btnBack = (Button) this.findViewById(R.id.temp_chatting_list_view_backBtn);
		btnSeeGuestInfo = (Button) this.findViewById(R.id.temp_chatting_list_view_seeMoreBtn);
		
		this.viewTitleHint = (TextView)this.findViewById(R.id.temp_chatting_list_view_titleHintView);

		
		// Created before initListViewAndAdapter because the adapter's avatar getters read
		// avatarGetWrapper.
		avatarGetWrapper = new AvatarGetWrapper(this, tempChatUIDForInit);
		// 为列表数据中的["我"]设置头像
		avatarGetWrapper.refreshAvatar(true);
		
		listView = (ListView) this.findViewById(R.id.temp_chatting_list_view_listView);
		// Has to follow the listView lookup, since the adapter is constructed with that ListView.
		initListViewAndAdapter();

		layoutChattingRoot = (LinearLayout)this.findViewById(R.id.chatting_list_view_rootLL);
		
		layoutbottomContent = (FrameLayout) this.findViewById(R.id.temp_chatting_list_view_bottomContentFL);
		layoutbottomContent1 = (FrameLayout) this.findViewById(R.id.temp_chatting_list_view_bottomContentFL1);
		// The same literal "1" is passed to every send helper on this screen (image, voice, file
		// and short video).
		menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, tempChatUIDForInit, "1");
		
		initChatFunctionsUI();
		// Depends on listAdapter, so it must run after initListViewAndAdapter.
		initToGuest();

		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// SCREEN_BRIGHT keeps the screen on and bright while the lock is held; ON_AFTER_RELEASE
		// restarts the user-activity timer on release, so the screen does not switch off right
		// after onPause.
		wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "RainbowChat:MyLockTempchat");
				
		// 本界面不在创建时自动加载数据
		this.setLoadDataOnCreate(false);
	}

	protected void initListeners() {
		///////////////////////////////////////////////////////////////
		// 查看对方好友信息的代码开始
		View.OnClickListener lisToSeeFriendInfo = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the peer's profile lookup by UID; the nickname, the title hint and the
				// info button all share this one listener.
				new QueryFriendInfo(TempChattingActivity.this).execute(false, null, tempChatUIDForInit);
			}
		};
		viewNickName.setOnClickListener(lisToSeeFriendInfo);
		viewTitleHint.setOnClickListener(lisToSeeFriendInfo);
		btnSeeGuestInfo.setOnClickListener(lisToSeeFriendInfo);
		// 查看对方好友信息的代码结束
		///////////////////////////////////////////////////////////////
		
		// 显示/隐藏表情面板
		btnSendImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 隐藏输入键盘
				ToolKits.hideInputMethod(TempChattingActivity.this, txtMsg);
				
				// Closing the "+" panel first keeps the emoji toggle from leaving both bottom
				// panels open.
				tempMoreUIWrapper.hide();
				emojiUIWrapper.auto();

				// 滚动到最底端
				listAdapter.showLastItem();
			}});

		// 语音发送
		btnSendVoice.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The same flow runs from the "+" panel's voice action. The dialog is created on
				// first use and then reused; onPause hides it and onDestroy dismisses it.
				PermissionManager.requestPermission_RECORD_AUDIO(TempChattingActivity.this, new Observer() {
					@Override
					public void update(Observable o, Object arg) {
						// 滚动到最底端
						listAdapter.showLastItem();
						// 显示说话界面
						if(sendVoiceDialog == null)
							sendVoiceDialog = new SendVoiceDialog(TempChattingActivity.this, tempChatUIDForInit, "1");
						sendVoiceDialog.show();
					}
				}, null);
			}
		});
		
		// 发送文字消息
		btnSend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The observer clears the input only when the send reports success, so text from a
				// failed send stays in the field.
				sendPlainTextMessage(new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						txtMsg.setText("");					
					}
				});
			}
		});

		// “返回”按钮
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TempChattingActivity.this.finish();
			}
		});
		
		// 发送好友请求
		View.OnClickListener addFriendLis = new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				FriendInfoActivity.sendAddFriendRequestWithDialog(TempChattingActivity.this
						, tempChatUIDForInit, tempChatFriendName, tempChatMaxFriendForInit);
			}
		};
		((Button)this.findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn)).setOnClickListener(addFriendLis);
		
		initChatFunctionsLisnter();

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int listItemPosition, long id) {
				// Checks the position before indexing into the adapter's data list.
				if(listAdapter.checkIndexValid(listItemPosition)) {
					ChatMsgEntity msgEntity = listAdapter.getListData().get(listItemPosition);
				
					if(msgEntity != null) {
						// 系统消息不能有任何操作
						if(msgEntity.getMsgType() == 14) {
						} else {
							final ArrayList<MenuItem> menuItemList = new ArrayList<MenuItem>();
							// Copy is offered only for these two types, because the action copies
							// getText().
							if (msgEntity.getMsgType() == 2
									|| msgEntity.getMsgType() == 0) {
								menuItemList.add(new MenuItem().setItem("复制").setItemActionId(CONTEXT_MENU_ID_COPY));
							}

							// 计算消息发出时刻与当前时间的差值：超过2分钟后不再具有撤回功能
							final long time = System.currentTimeMillis();
							// 本人发的消息可以撤回
							if (msgEntity.getName().equals(ChatMsgEntity.NAME_MYSELF) && (time - msgEntity.getDate()) <= 120000 ) {
								menuItemList.add(new MenuItem().setItem("撤回").setItemActionId(4));
							}
							menuItemList.add(new MenuItem().setItem("转发").setItemActionId(2));
							menuItemList.add(new MenuItem().setItem("删除").setItemActionId(3));
							
							FloatMenu floatMenu = new FloatMenu(TempChattingActivity.this);
							floatMenu.items(menuItemList);
							floatMenu.setOnItemClickListener(new FloatMenu.OnItemClickListener() {
								@Override
								public void onClick(View v, int pos) {
									// Items are added conditionally, so the same position can mean
									// different actions on different messages; that is why the
									// switch dispatches on the action id and not on pos.
									MenuItem mMenuItem = menuItemList.get(pos);
									if(mMenuItem != null){
										switch (mMenuItem.getItemActionId()){
											case CONTEXT_MENU_ID_COPY:
												ToolKits.copyTextToClipborad(TempChattingActivity.this, msgEntity.getText());
												WidgetUtils.showToast(TempChattingActivity.this, "复制成功", WidgetUtils.ToastType.OK);
												break;
											case 2:
												Intent intent = new Intent();
												Bundle bundle = new Bundle();
												bundle.putSerializable("msg",msgEntity);
												intent.putExtras(bundle);
												startActivity(intent.setClass(TempChattingActivity.this, ForwardFriendActivity.class));
												break;
											case 3:
												// Uses the position captured when the long press
												// started.
												listAdapter.removeItem(listItemPosition);
												listAdapter.notifyDataSetChanged();
												break;
											case 4:
												// 请求服务端接口撤回指定指纹的消息
												String getUrl=MyApplication.HTTP_ROOT + "/chengxinService/withdraw/message?"
														+"fingerprint="+msgEntity.getFingerPrintOfProtocal()+"&"
														+"dest_id="+tempChatUIDForInit+"&"
														+"name="+"&"
														+"src_uid="+MyApplication.phoneNum;
												// Fires the withdraw request; this code does not
												// read its result or change the local list.
												new TheAsyncTask<>("GET", getUrl);
												break;
										}
									}
								}
							});
							floatMenu.show(floatMenuShowPoint);
						}
					}
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
				}
		});
	}

	/** 整个聊天界面的列表ListView与其adapter初始化 */
	private void initListViewAndAdapter() {	
		// Creates only a placeholder when there is no collection yet; initToGuest replaces it with
		// the provider's collection for this UID.
		if(this.chattingDatas == null) {
			chattingDatas = new ArrayListObservable<ChatMsgEntity>();
		}
		
		// Tapping the unread balloon scrolls to the newest item; the adapter's onScrollToBottom
		// then resets the count.
		this.unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this, R.id.temp_chatting_list_view_unreadBallonBtn)
		{
			@Override
			protected void fireOnClickBallon()
			{
				if(listAdapter != null)
					listAdapter.showLastItem();
			}
		};
		
		listAdapter = new TempChattingListAdapter(this, listView, tempChatUIDForInit);
		listView.setAdapter(listAdapter);
	}
	
	/** 初始化“+”功能面板UI */
	private void initChatFunctionsUI() {
		// The image and photo actions hand off to SendImageWrapper and close the panel. The voice
		// action repeats the permission and dialog flow of the voice button.
		tempMoreUIWrapper = new TMoreUIWrapper(TempChattingActivity.this, layoutbottomContent) {
			@Override
			protected void fireChatFunctionsAction(int actionId) {
				switch(actionId)
				{
				// 从本地选择图片
				case MORE_ACTION_ID_IMAGE:
						menuWindowForSendPic.doChoosePhoto();
						this.hide();
					break;
				// 拍照
				case MORE_ACTION_ID_PHOTO:
						menuWindowForSendPic.doTakePhoto();
						this.hide();
					break;
				// 语音
				case MORE_ACTION_ID_REALTIME_VOICE_CHAT:
						PermissionManager.requestPermission_RECORD_AUDIO(TempChattingActivity.this, new Observer() {
							@Override
							public void update(Observable o, Object arg) {
								// 滚动到最底端
								listAdapter.showLastItem();
								// 显示说话界面
								if(sendVoiceDialog == null)
									sendVoiceDialog = new SendVoiceDialog(TempChattingActivity.this, tempChatUIDForInit, "1");
								sendVoiceDialog.show();
							}
						}, null);
					break;
				}
			}
		};
		emojiUIWrapper = new EmojiUIWrapper(this, layoutbottomContent1) {
			@Override
			protected void fireChatFunctionsAction(int actionId) {

				// The action id picks a drawable by name. For example, id 3 gives "emoji3", saved
				// as "emoji3.png"; that name and a fresh fingerprint are then added to the chat as
				// an outgoing image item.
				String newName = saveBitmapFile("emoji" + actionId);
				String fingerPrint = Protocal.genFingerPrint();
				TChatDataHelper.addMsgItemToChat_TO_IMAGE(TempChattingActivity.this, tempChatUIDForInit, newName, fingerPrint);
			}
		};
	}

	/**
	 * Finds the drawable through getIdentifier, writes it as a PNG into getFilesDir(), and returns
	 * only the bare file name with ".png", not the full path. Only the write sits inside the try,
	 * so write errors are just logged.
	 */
	public String saveBitmapFile(String fileName){
		// 获得Resources对象
		Resources res=getResources();
		// 得到Drawable图片资源
		BitmapDrawable  drawable= (BitmapDrawable)res.getDrawable(getResources().getIdentifier(fileName, "drawable", getPackageName()));
		// 得到图片
		Bitmap bm=drawable.getBitmap();

		fileName = fileName + ".png";
		String path = getFilesDir() + File.separator + fileName;
		try {
			OutputStream stream = new FileOutputStream(path);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bm.compress(Bitmap.CompressFormat.PNG,100,stream);
			stream.close();
		} catch (Exception e) {
			Log.e("TAG","",e);
		}
		return fileName;
	}
	/** 初始化“+”功能面板对应的ui监听器 */
	private void initChatFunctionsLisnter() {
		// “+”号按钮
		btnOpenPlusFunctions.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 隐藏输入键盘
				ToolKits.hideInputMethod(TempChattingActivity.this, txtMsg);
				// Closes the emoji panel before toggling "+", mirroring the emoji button.
				emojiUIWrapper.hide();
				// 显示/隐藏消息发送功能集合界面
				tempMoreUIWrapper.auto();
				// 滚动到最底端
				listAdapter.showLastItem();
			}});

		// 开始输入文字时
		txtMsg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 本界面上的view（listview）上的最后一个item始终是visible
				listAdapter.showLastItem();

				tempMoreUIWrapper.hide();
				emojiUIWrapper.hide();
			}});
		//判断用户是否正在输入
		txtMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					tempMoreUIWrapper.hide();
					emojiUIWrapper.hide();
				}
			}
		});
		//监听文本框内容变化
		txtMsg.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// All three callbacks run the same check, so the buttons follow the current text.
				// Typing "a" shows Send and hides "+"; deleting back to "" reverses that.
				autoSwitchSendAndPlusBtn();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				autoSwitchSendAndPlusBtn();
			}

			@Override
			public void afterTextChanged(Editable s) {
				autoSwitchSendAndPlusBtn();
			}

			private void autoSwitchSendAndPlusBtn()
			{
				String txt = txtMsg.getText().toString();
				if(txt != null && txt.length() > 0)
				{
					btnSend.setVisibility(View.VISIBLE);
					btnOpenPlusFunctions.setVisibility(View.GONE);
				}
				else
				{
					btnSend.setVisibility(View.GONE);
					btnOpenPlusFunctions.setVisibility(View.VISIBLE);
				}
			}
		});
		//触摸消息列表时收起输入法和功能面板
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					// 隐藏输入键盘
					ToolKits.hideInputMethod(TempChattingActivity.this, txtMsg);
					tempMoreUIWrapper.hide();
					emojiUIWrapper.hide();
					break;
				default:
					break;
				}
				// Returning false leaves scrolling and the long-press menu working after the
				// panels are closed.
				return false;
			}
		});
	}
	
	/**
	 * 设置观察者：让聊天集合数据能自动刷新列表数据。
	 */
	private void initToGuest() {
		this.viewNickName.setText(this.tempChatFriendName);
		
		chattingDatasObserver = new Observer() {
			@SuppressWarnings("unchecked")
			@Override
			public void update(Observable o, Object arg) {
				// Every change redraws the list, and the scroll decision comes next. An outgoing
				// message scrolls to the bottom. An incoming change scrolls too if the last item
				// is already visible; otherwise it may raise the unread count.
				listAdapter.notifyDataSetChanged();
				
				if (arg != null) {
					ArrayListObservable.UpdateDataToObserver<ChatMsgEntity> d = (ArrayListObservable.UpdateDataToObserver<ChatMsgEntity>)arg;
					if (d.getExtraData() != null && d.getExtraData().isOutgoing()) {
						// 是自己发出的消息：滚动到最底部
						if(listAdapter != null)
							listAdapter.showLastItem();
					} else {
						if(!listAdapter.isLastItemVisible()) {
							// Only additions are counted. Removals or updates while the user reads
							// older messages leave the balloon alone; two messages added in that
							// state make it show 2.
							if (d != null && d.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
								if(unreadMessageBallonWrapper != null)
									unreadMessageBallonWrapper.addUnreadCount(1);
							}
						} else {
							if(listAdapter != null)
								listAdapter.showLastItem();
						}
					}
				}
			}
		};
		
		// Replaces the placeholder from initListViewAndAdapter; the adapter's getChattingDatas
		// reads this field.
		this.chattingDatas = MyApplication.getInstance(this)
				.getIMClientManager()
				.getMessagesProvider()
					.getMessages(this, tempChatUIDForInit);
		chattingDatas.addObserver(chattingDatasObserver);
		// The adapter is given the collection's own data list, and it is refreshed through the
		// observer above.
		listAdapter.setListData(chattingDatas.getDataList());
		listAdapter.notifyDataSetChanged();
		listAdapter.showLastItem();
	}
	
	/**
	 * 用于上传文件消息时展示的进度百分比UI显示.
	 */
	private Observer createFileStatusChangedObserver() {
		// Upload progress only needs a redraw, because the adapter renders each file item's
		// status.
		return new Observer() {
			@Override
			public void update(Observable o, Object data) {
				listAdapter.notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * Looks the collection up again by UID and detaches the observer; the parameter shadows the
	 * field of the same name.
	 */
	private void deInitToGuest(String tempChatUIDForInit) {
		// 解除数据变化观察者监听
		this.chattingDatas = MyApplication.getInstance(this)
				.getIMClientManager()
				.getMessagesProvider()
					.getMessages(this, tempChatUIDForInit);
		if(this.chattingDatas!=null && this.chattingDatasObserver != null)
			this.chattingDatas.removeObserver(this.chattingDatasObserver);
	}
	
	/**
	 * 输入框中内容作为文本消息发送出去。
	 * @param sucessObs 发送成功后的回调观察者
	 */
	protected void sendPlainTextMessage(Observer sucessObs) {
		String txtMsgContent = txtMsg.getText().toString();
		sendPlainTextMessage(txtMsgContent, sucessObs);
	}
	
	/**
	 * 异步发送普通的文本消息给聊天对象。
	 * 
	 * @param msgContent 消息内容
	 * @param sucessObs 发送成功后的回调观察者
	 */
	public void sendPlainTextMessage(String msgContent, Observer sucessObs) {
		// Passes the peer's display name along with the UID and text.
		TMessageHelper.sendPlainTextMessageAsync(this, tempChatUIDForInit, tempChatFriendName, msgContent, sucessObs);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 选择或拍摄好图片后的回调事件
		if(requestCode == SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO || requestCode == SendImageWrapper.REQUEST_CODE_TAKE_PHOTO)
		{
			menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
		}
		// 选择要发送的文件后的回调事件
		else if(requestCode == 999)
		{
			if(data != null)
			{
				List<String> pathList = data.getStringArrayListExtra("paths");
				// Only the first returned path is sent. When data is present but the list is
				// empty, nothing is logged.
				if(pathList != null && pathList.size() > 0)
				{
					Log.i(TAG, "【文件选择】选中了发送的文件" + pathList.get(0));

					// 真正执行发送操作
					new SendFileProcessor(TempChattingActivity.this, "1", tempChatUIDForInit, tempChatFriendName, pathList.get(0))
						.doSend();
				}
			}
			// 此次选择文件的操作，没有任何有效的路径被返回
			else
			{
				Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
			}
		}
		// 短视频录制完成后的回调事件
		else if(requestCode == 997)
		{
			if(data != null)
			{
				String shortVideoPath = data.getStringExtra("path");
				// Without extras, the duration defaults to 0 and the max-time flag to false.
				long duration = data.getLongExtra("duration", 0);
				boolean reachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);
				
				Log.i(TAG, "【短视频录制完成回调】录制完成(时长："+duration+"ms)，存放路径为：" + shortVideoPath);
				
				// 真正执行发送操作
				new SendShortVideoProcessor(TempChattingActivity.this, "1", tempChatUIDForInit, tempChatFriendName, shortVideoPath, duration, reachedMaxRecordTime)
				.doSend();
			}
			else
			{
				Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
			}
		}
	}
	
	@Override
	protected DataFromServer queryData(String... params) {
		// Never used for loading, since setLoadDataOnCreate(false) disables the load on create.
		return null;
	}

	@Override
	protected void refreshToView(Object dataToView) {}

	/**
	 * 本界面不显示选项菜单.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Ties the shared chat list behaviour to this peer. Sends and resends go through
	 * TMessageHelper and TReSendHelper, and the data and avatars come from the activity's fields.
	 */
	private class TempChattingListAdapter extends AbstractChattingListAdapter {

		public TempChattingListAdapter(Activity context, ListView theListView, String tempChatUIDForInit) {
			super(context, theListView, tempChatUIDForInit, true);
		}

		@Override
		protected void sendImageOrVoiceMessageAsyncImpl(int msgType, String imageOrVoiceFileName, String fingerPringOfProtocal) {
			// 图片消息
			if(msgType == 4)
			{
				// 执行真正的发送动作
				TMessageHelper.sendImageMessageAsync(context
						, tempChatUIDForInit // 发送给谁
						, tempChatFriendName, imageOrVoiceFileName, fingerPringOfProtocal, null);
			}
			// 语音消息
			else if(msgType == 6)
			{
				// 执行真正的发送动作
				TMessageHelper.sendVoiceMessageAsync(context
						, tempChatUIDForInit // 发送给谁
						, tempChatFriendName, imageOrVoiceFileName, fingerPringOfProtocal, null);
			}
		}

		@Override
		protected ArrayListObservable<ChatMsgEntity> getChattingDatas() {
			return chattingDatas;
		}

		@Override
		protected Bitmap getLocalAvatarBitmap() {
			return avatarGetWrapper.getLocalAvatarBitmap();
		}

		@Override
		protected Bitmap getFriendAvatarBitmap() {
			return avatarGetWrapper.getFriendAvatarBitmap();
		}

		@Override
		protected void onScrollToBottom() {
			// 考虑当滚动条滚到了底部（即用户可能已主动阅读到本条目位置），就把未读的消息数重置了。
			if(unreadMessageBallonWrapper != null)
				unreadMessageBallonWrapper.resetUnreadCount();
		}

		@Override
		protected void reSendImpl(ChatMsgEntity entity) {
			TReSendHelper.reSend(context, entity, tempChatUIDForInit, tempChatFriendName);
		}
	}
	/**
	 * Runs before any child sees the event, so the touch point is stored before a long press can
	 * open the menu.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// 记录按下位置，用作长按菜单的弹出位置
		if(ev.getAction() == MotionEvent.ACTION_DOWN){

			floatMenuShowPoint.x = (int) ev.getRawX();
			floatMenuShowPoint.y = (int) ev.getRawY();
		}
		return super.dispatchTouchEvent(ev);
	}
}
