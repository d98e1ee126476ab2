/*
 * Shows one group's chat screen, which also serves the world channel, and handles sending text,
 * emoji, images, files, short video and voice into that group. initViews finds the views and
 * builds the list adapter, the bottom panels and the wake lock. It then calls initToGroup, which
 * fetches the group's observable message list from the shared provider and attaches an observer
 * that redraws the list, scrolls it or counts unread messages. onResume and onPause register and
 * clear this group as the front chat, set the file-upload observer and take or release the wake
 * lock; onDestroy removes the list observer and frees views. Long-press menus, activity results
 * and the inner adapter all act on the same chattingDatas and gidFromIntent.
 */
package com.solnodor.chengxinchat.logic.chat_group;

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
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eva.android.ArrayListObservable;
import com.eva.android.DataLoadableActivity;
import com.eva.android.ToolKits;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.WidgetUtils.ToastType;
import com.eva.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.logic.chat_friend.ForwardFriendActivity;
import com.solnodor.chengxinchat.logic.chat_friend.impl.EmojiUIWrapper;
import com.solnodor.chengxinchat.logic.chat_group.impl.GroupChattingMoreUIWrapper;
import com.solnodor.chengxinchat.logic.chat_group.impl.ProhibitSpeechCheckerProvider;
import com.solnodor.chengxinchat.logic.chat_group.utils.GChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_group.utils.GMessageHelper;
import com.solnodor.chengxinchat.logic.chat_group.utils.GReSendHelper;
import com.solnodor.chengxinchat.logic.chat_root.AbstractChattingListAdapter;
import com.solnodor.chengxinchat.logic.chat_root.impl.UnreadMessageBallonWrapper;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.chat_root.sendfile.SendFileHelper;
import com.solnodor.chengxinchat.logic.chat_root.sendfile.SendFileProcessor;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.SendImageWrapper;
import com.solnodor.chengxinchat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.solnodor.chengxinchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.solnodor.chengxinchat.logic.chat_root.utils.AvatarGetWrapperJustLocal;
import com.solnodor.chengxinchat.logic.more.avatar.AvatarHelper;
import com.solnodor.chengxinchat.network.http.async.QueryGroupInfo;
import com.solnodor.chengxinchat.permission.PermissionManager;
import com.solnodor.chengxinchat.utils.IntentFactory;
import com.solnodor.chengxinchat.utils.PreferencesToolkits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 群聊界面（含世界频道）。
 */
public class GroupChattingActivity extends DataLoadableActivity {
	private static final String TAG = GroupChattingActivity.class.getSimpleName();

	/**
	 * Checked in onActivityResult: when the group-info screen comes back with a quit or dismiss
	 * result, this chat screen closes itself.
	 */
	public static final int REQUEST_CODE_FOR_VIEW_GROUP_INFO = 1;

	// 标题栏
	private Button btnBack = null;
	private TextView viewTitle = null;
	/**
	 * Shows the remaining speech-restriction seconds set by the prohibit observer; tapping it
	 * shows the restriction hint toast.
	 */
	private TextView viewProhibit;

	/** 群成员数 */
	private TextView groupMember;

	/** 用户提示区域（仅世界频道时显示） */
	private ViewGroup layoutUserHint = null;

	// 标题栏，此区域只有世界频道群时才显示
	// start --
	/** 静音模式（仅世界频道） */
	private ViewGroup layoutSilence = null;
	/**
	 * Checked means the world channel's message tone is off; the stored preference is the inverse
	 * of this state.
	 */
	private CheckBox btnSilence = null;
	/** 查看群资料Button（非世界频道时展示） */
	private ViewGroup layoutViewGroupInfo = null;
	private Button btnViewGroupInfo = null;
	// end -------------------------------------------------------- end --

	private ListView listView = null;

	// 未读消息提示的UI控件
	private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;

	// 以下是 ： 底部输入框区域控件显示和事件处理 ( start ) -----------------------------------------------------
	/** 底部“+”按钮（输入了文本内容时会隐藏） */
	private Button btnOpenPlusFunctions = null;
	/** 根布局 */
	private LinearLayout layoutChattingRoot = null;
	/** 发送图片信息菜单 */
	private SendImageWrapper menuWindowForSendPic = null;
	// 消息输入框
	private EditText txtMsg = null;
	// 底部表情按钮
	private Button btnSendImage = null;
	// 底部语音按钮
	private Button btnSendVoice = null;
	/** 底部输入语音面板 */
	private SendVoiceDialog sendVoiceDialog = null;
	/** 底部更多功能布局容器 */
	private FrameLayout layoutbottomContent = null;
	/** 底部表情布局容器 */
	private FrameLayout layoutbottomContent1 = null;
	/** 底部“更多”功能面板：选图、拍照、文件、短视频、语音 */
	private GroupChattingMoreUIWrapper bbsMoreUIWrapper = null;
	/** 表情输入面板 */
	private EmojiUIWrapper emojiUIWrapper = null;
	// 发送按钮，内容为空时显示功能按钮，内容不为空时切换为发送按钮
	private Button btnSend = null;
	// 以上是 ： 底部输入框区域控件显示和事件处理 ( end ) --------------------------------------------------------

	private Point floatMenuShowPoint = new Point();
	/**
	 * Action id 1 of the long-press menu; the forward, delete and withdraw items use the literal
	 * ids 2, 3 and 4. As a final field with a constant initializer it counts as a constant, so it
	 * can be a case label.
	 */
	private final int CONTEXT_MENU_ID_COPY = 1;

	/** 本Activity上个界面传进来的群id（gid），当显示的是世界频道聊天时本id为"-1" */
	private String gidFromIntent = null;
	/** 本Activity上个界面传进来的群名称（gname） */
	private String gnameFromIntent = null;

	/** 消息列表数据的显示适配器 */
	private GroupChattingListAdapter listAdapter;

	/**
	 * The group's shared message list from the messages provider; the adapter reads it through
	 * getChattingDatas and redraws when chattingDatasObserver is notified.
	 */
	private ArrayListObservable<ChatMsgEntity> chattingDatas;

	/** 消息列表数据观察者 */
	private Observer chattingDatasObserver = null;

	/**
	 * Holds the local user's own avatar bitmap for outgoing rows; onDestroy releases it.
	 */
	private AvatarGetWrapperJustLocal avatarGetWrapper = null;

	@Override
	protected void initDataFromIntent(){
		// The parsed list carries the group id at index 0 and the group name at index 1; both are
		// read unconditionally.
		java.util.ArrayList<String> datas = IntentFactory.parseBBSChatIntent(getIntent());
		this.gidFromIntent = datas.get(0);
		this.gnameFromIntent = datas.get(1);
	}

	/**
	 * Marks this group as the front chat, presumably so incoming messages for it are handled as
	 * read, clears its unread badge and refreshes the title from the locally known group. The wake
	 * lock must already exist, so initViews has to have run before the first resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 告诉 IMClientManager：“我” 已进入该群聊界面
		MyApplication.getInstance(this).getIMClientManager().setCurrentFrontGroupChattingGroupID(gidFromIntent);
		// 设置文件状态改变观察者
		MyApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);
		// 加锁
		wakeLock.acquire();
		// 根据gid清掉相应的提示数字
		if(GroupEntity.isWorldChat(gidFromIntent)) {
			// 清掉世界频道的消息提示数字
			MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getBBSAlarmData().resetFlagNum();
		}
		else {
			// 清掉消息列表中相应群的提示数字
			MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().resetGroupChatMessageFlagNum(gidFromIntent);

			// 更新群名称
			GroupEntity ge = MyApplication.getInstance(this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidFromIntent);
			// Only a group found in the local provider supplies a newer name; otherwise the name
			// from the intent stays in the title.
			if(ge != null) {
				this.gnameFromIntent = ge.getG_name();
				refreshTitle();


			}
		}
	}


	/**
	 * Undoes onResume: clears the front group, releases the wake lock taken there and hides any
	 * open voice-recording dialog, whose object is kept for reuse.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// 告诉 IMClientManager：“我” 已退出群聊界面
		MyApplication.getInstance(this).getIMClientManager().setCurrentFrontGroupChattingGroupID(null);
		// 不用时移除文件状态改变观察者
		if(!GroupEntity.isWorldChat(gidFromIntent)){
			// Only non-world chats clear the upload observer here; for the world channel the
			// observer set in onResume stays registered after pause.
			MyApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(null);
		}
		// 解锁、释放
		wakeLock.release();

		// 隐藏语音录制的Dialog
		if(sendVoiceDialog != null)
			sendVoiceDialog.hide();
	}

	/**
	 * Frees the avatar bitmap, the voice dialog and adapter resources, then detaches the list
	 * observer before the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		avatarGetWrapper.releaseAvatarBitmap();

		// 关闭语音录制的Dialog
		if(sendVoiceDialog != null)
			sendVoiceDialog.dismiss();

		if(listAdapter != null){
			listAdapter.forParentDestroy();
		}

		// 移除消息列表数据观察者
		deInitToGroup(gidFromIntent);
		super.onDestroy();
	}

	/**
	 * Left empty, like queryData below: setLoadDataOnCreate(false) in initViews turns off the base
	 * class's load step, and messages come from the provider instead.
	 */
	@Override
	protected void refreshToView(Object dataToView) {
	}


	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void initViews() {
		// The order below matters: the title, list and bottom containers must be found before the
		// adapter and panels that use them, and initListViewAndAdapter must run before
		// initToGroup, which calls listAdapter.
		setContentView(R.layout.groupchat_chatting_list_view);
		// 标题栏
		viewTitle = (TextView) this.findViewById(R.id.multi_chatting_list_view_titileView);
		txtMsg = (EditText)this.findViewById(R.id.multi_chatting_list_view_msgEdit);
		btnSendImage = (Button)this.findViewById(R.id.multi_chatting_list_view_sendImgBtn);
		btnSendVoice = (Button)this.findViewById(R.id.multi_chatting_list_view_sendVoiceBtn);
		btnSend = (Button)this.findViewById(R.id.multi_chatting_list_view_sendBtn);
		btnOpenPlusFunctions = (Button)this.findViewById(R.id.multi_chatting_list_view_plusBtn);

		btnBack = (Button) this.findViewById(R.id.multi_chatting_list_view_backBtn);
		viewProhibit = (TextView) findViewById(R.id.multi_chatting_list_view_prohibitText);
		layoutUserHint = (ViewGroup)this.findViewById(R.id.multi_chatting_list_view_userHintForBBS);

		// 标题栏的静音区域（只有世界频道时才会显示）
		layoutSilence = (ViewGroup)this.findViewById(R.id.multi_chatting_list_view_silenceLayout);
		btnSilence = (CheckBox)this.findViewById(R.id.multi_chatting_list_view_silenceBtn);
		// 查看群资料按钮（除世界频道外会显示）
		layoutViewGroupInfo = (ViewGroup)this.findViewById(R.id.widget_title_viewGroupInfoLayout);
		btnViewGroupInfo = (Button)this.findViewById(R.id.widget_title_right_viewGroupInfoBtn);
		groupMember = (TextView) findViewById(R.id.group_member);
		// 根据群ID来判断本群是否是世界频道
		boolean isWorldChat = GroupEntity.isWorldChat(gidFromIntent);
		// The world channel gets the silence switch and user hint and keeps the layout's own
		// title; ordinary groups get the group-info button and their name as the title.
		if(isWorldChat){
			layoutSilence.setVisibility(View.VISIBLE);
			layoutViewGroupInfo.setVisibility(View.GONE);
			layoutUserHint.setVisibility(View.VISIBLE);
		}
		else{
			{
				layoutSilence.setVisibility(View.GONE);
				layoutViewGroupInfo.setVisibility(View.VISIBLE);
				layoutUserHint.setVisibility(View.GONE);

				// 显示标题（群名称）
				refreshTitle();
			}
		}

		// 初始化头像
		avatarGetWrapper = new AvatarGetWrapperJustLocal(this);
		// Loads the local user's avatar so the adapter can draw it on outgoing messages.
		avatarGetWrapper.refreshAvatar(true);

		// 消息列表
		listView = (ListView) this.findViewById(R.id.multi_chatting_list_view_listView);
		initListViewAndAdapter();

		/*聊天内容相关（底部）的弹出面板*/
		layoutChattingRoot = (LinearLayout)this.findViewById(R.id.multi_chatting_list_view_rootLL);
		layoutbottomContent = (FrameLayout)this.findViewById(R.id.multi_chatting_list_view_bottomContentFL);
		layoutbottomContent1 = (FrameLayout) this.findViewById(R.id.multi_chatting_list_view_bottomContentFL1);
		// The "2" passed here and to the other senders in this file is the same chat-kind argument
		// used for every group send.
		menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, gidFromIntent, "2");
		// 初始化输入面板
		initChatFunctionsUI();

		initToGroup();

		// 唤醒锁（在onResume中加锁、onPause中释放）
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on at full brightness while the chat is in front;
		// onResume acquires it and onPause releases it, so the two calls must stay paired.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "RainbowChat:My Lock GroupChattingAc");

		// 不在创建时自动加载数据
		this.setLoadDataOnCreate(false);

		groupMember();
	}


	/**
	 * 查询群成员数并显示在标题栏。
	 */
	public void groupMember(){
		// Asks the server for the member count of this group and puts it in the title.
		Map<String, String> map = new HashMap<>();
		map.put("gid", gidFromIntent);
		TheAsyncTask task = new TheAsyncTask("POST", MyApplication.HTTP_ROOT + "/service/group/getGroupMemberCount", map);
		task.setGetResponseListener(new TheAsyncTask.GetResponse() {
			@Override
			public void Success(String json) {
				// An empty response leaves the member label unchanged; otherwise the JSON's
				// "count" value is wrapped in brackets, so a count of 12 is shown as "(12)".
				if (!json.equals("")) {
					Map<String, Object> res = DataTransfer.getMapForJson(json);
					groupMember.setText("("+res.get("count").toString()+")");
				}

			}
		});
	}

	@Override
	protected void initListeners() {
		// 表情按钮的事件处理
		btnSendImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 隐藏软键盘
				ToolKits.hideInputMethod(GroupChattingActivity.this, txtMsg);
				// The more panel is hidden before the emoji panel is toggled, so at most one
				// bottom panel is open; the list then scrolls to the newest message.
				bbsMoreUIWrapper.hide();
				emojiUIWrapper.auto();
				listAdapter.showLastItem();
			}
		});

		// 语音按钮的事件处理
		btnSendVoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 已不在该群中时无法发送消息
				GroupEntity currentChattingGe = MyApplication.getInstance(GroupChattingActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidFromIntent);
				// Membership is checked against the local group provider at tap time; a group the
				// user has left or that was dismissed no longer resolves, so only a toast is
				// shown.
				if(currentChattingGe != null) {
					PermissionManager.requestPermission_RECORD_AUDIO(GroupChattingActivity.this, new Observer() {

						@Override
						public void update(Observable o, Object arg) {
							// 显示消息列表最后一行
							listAdapter.showLastItem();
							// The voice dialog is created once, on the first permitted tap, and
							// reused afterwards; the same lazy creation appears in the more
							// panel's voice action.
							if (sendVoiceDialog == null)
							    sendVoiceDialog = new SendVoiceDialog(GroupChattingActivity.this, gidFromIntent, "2");
							sendVoiceDialog.show();
						}
					}, null);
				}
				else {
					Toast.makeText(GroupChattingActivity.this, "您已不在该群组中，无法发送消息!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 发送按钮的事件处理
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The input is cleared only from the callback handed to GMessageHelper, not right
				// after the tap, so the typed text stays if that callback is not invoked.
				sendPlainTextMessage(new Observer() {
					@Override
					public void update(Observable o, Object arg) {
						txtMsg.setText("");
					}
				});
			}
		});

		// 点击禁言文字时弹出提示
		viewProhibit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hintForProhibit();
			}
		});

		/** 返回键的事件处理 */
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View menu) {
				finish();
			}
		});
		// Only the world channel wires the silence switch; other groups wire the group-info button
		// instead.
		if(GroupEntity.isWorldChat(gidFromIntent)) {
			btnSilence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked stores tone-open false, unchecked stores true, and each state swaps
					// the background and gravity to match.
					if (isChecked) {
						// 设置保存值：false
						PreferencesToolkits.setGroupMsgToneOpen(GroupChattingActivity.this, false, GroupEntity.WORLD_CHAT_GID);
						// 为此两处设置不同的按钮并显示不同的提示内容
						btnSilence.setBackgroundDrawable(getResources().getDrawable(R.drawable.multi_chatting_list_view_silence_on));
						btnSilence.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
						WidgetUtils.showToast(GroupChattingActivity.this, "世界频道静音模式已开启！", ToastType.OK);
					} else {
						// 设置保存值：true
						PreferencesToolkits.setGroupMsgToneOpen(GroupChattingActivity.this, true, GroupEntity.WORLD_CHAT_GID);
						// 为此两处设置不同的按钮并显示不同的提示内容
						btnSilence.setBackgroundDrawable(getResources().getDrawable(R.drawable.multi_chatting_list_view_silence_off));
						btnSilence.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						WidgetUtils.showToast(GroupChattingActivity.this, "世界频道静音模式已关闭！", ToastType.OK);
					}
				}
			});

			// 设置最初始时的按钮状态
			boolean canNotifyMsgBeep = PreferencesToolkits.isGroupMsgToneOpen(this, GroupEntity.WORLD_CHAT_GID);
			// The listener is attached first, so this call runs it whenever it actually changes
			// the box's state, which also writes the same preference back and shows its toast.
			btnSilence.setChecked(!canNotifyMsgBeep);
		}
		else{
			btnViewGroupInfo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	RosterElementEntity localUserInfo = MyApplication.getInstance(GroupChattingActivity.this).getIMClientManager().getLocalUserInfo();
					// Without local user info the tap does nothing; otherwise the group info is
					// queried with the gid and the user's uid.
					if(localUserInfo != null) {
						// 查询群信息
						new QueryGroupInfo(GroupChattingActivity.this).execute(gidFromIntent, localUserInfo.getUser_uid());
					}
                }
            });
		}

		// 启用表情、图片等更多功能事件
		initChatFunctionsLisnter();

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int listItemPosition, long id) {
				// Positions outside the adapter's data are ignored, and the long click is still
				// consumed.
				if(listAdapter.checkIndexValid(listItemPosition)) {
					final ChatMsgEntity d = listAdapter.getListData().get(listItemPosition);
					// Type 14 items and null items get no menu.
					if(d == null || d.getMsgType() == 14) return true;

					final ArrayList<MenuItem> menuItemList = new ArrayList<>();

					// 仅文本类消息可复制
					if((d.getMsgType() == 2)
							|| d.getMsgType() == 0) {
						menuItemList.add(new MenuItem().setItem("复制").setItemActionId(CONTEXT_MENU_ID_COPY));
					}
					long time = System.currentTimeMillis();
					// 自己发出的两分钟内的消息可撤回
					if (d.getName().equals(ChatMsgEntity.NAME_MYSELF) && time - d.getDate() <= 2 * 60 * 1000) {
						menuItemList.add(new MenuItem().setItem("撤回").setItemActionId(4));
					}
					// Forward and delete are offered for every other item; forward hands the whole
					// message entity to the forward screen as a serializable extra.
					menuItemList.add(new MenuItem().setItem("转发").setItemActionId(2));
					menuItemList.add(new MenuItem().setItem("删除").setItemActionId(3));

					FloatMenu floatMenu = new FloatMenu(GroupChattingActivity.this);
					floatMenu.items(menuItemList);
					floatMenu.setOnItemClickListener(new FloatMenu.OnItemClickListener() {
						@Override
						public void onClick(View v, int position) {
							MenuItem mi = menuItemList.get(position);
							if (mi != null) {
								switch (mi.getItemActionId()) {
									case CONTEXT_MENU_ID_COPY: {
										// 复制文字内容到系统剪切板
										ToolKits.copyTextToClipborad(GroupChattingActivity.this, d.getText());
										WidgetUtils.showToast(GroupChattingActivity.this, "复制成功", ToastType.OK);
									}
									break;
									case 2:
										Intent intent = new Intent();
										Bundle bundle = new Bundle();
										bundle.putSerializable("msg", d);
										intent.putExtras(bundle);
										startActivity(intent.setClass(GroupChattingActivity.this, ForwardFriendActivity.class));
										break;
									case 3:
										// Deletes by the position captured when the menu opened,
										// then redraws the list.
										listAdapter.removeItem(listItemPosition);
										listAdapter.notifyDataSetChanged();
										break;
									case 4:
										new TheAsyncTask("GET", MyApplication.HTTP_ROOT + "/service/withdraw/message?fingerprint=" + d.getFingerPrintOfProtocal() + "&dest_id=" + gidFromIntent + "&name=&src_uid=" + MyApplication.phoneNum);
										break;

								}
							}
						}

					});
					// Opens the menu at the screen point that dispatchTouchEvent recorded for the
					// finger's last press.
					floatMenu.show(floatMenuShowPoint);
				}
				// Returning true consumes the long click, so no ordinary item click follows it.
				return true;
			}

		});
	}


	/**
	 * Records raw screen coordinates on every press before any child view handles the event, so
	 * the long-press menu appears where the finger went down.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 记录按下的位置，用于弹出长按菜单
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			floatMenuShowPoint.x = (int)ev.getRawX();
			floatMenuShowPoint.y = (int)ev.getRawY();

		}
		return super.dispatchTouchEvent(ev);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 拍照或相册选图的结果交给图片发送菜单处理
		if(requestCode == SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO
				|| requestCode == SendImageWrapper.REQUEST_CODE_TAKE_PHOTO) {
			// Photo pick and camera results belong to the image sender, which owns those request
			// codes.
			menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
		}
		else if(requestCode == 999) {
			if(data != null) {
				{
					// Only the first selected path is sent as a file; a non-null result with no
					// paths sends nothing and logs nothing.
					List<String> paths = data.getStringArrayListExtra("paths");
					if(paths != null && paths.size() > 0) {
						Log.i(TAG, "【文件选择】选中了发送的文件" + paths.get(0));

						new SendFileProcessor(this, "2", this.gidFromIntent,
								null, paths.get(0)).doSend();
					}
				}
			}
			else {
				Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
			}
		}
		else if(requestCode == REQUEST_CODE_FOR_VIEW_GROUP_INFO) {
			// 从群资料界面返回时按结果关闭本界面
			if(resultCode == GroupInfoActivity.RESULT_QUIT_GROUP || resultCode == GroupInfoActivity.RESULT_DISMISS_GROUP) {
				finish();
			}
		}
		else if(requestCode == 997) {
			// Code 997 is the request code used when the short-video recorder is started from the
			// more panel; a missing duration reads as 0.
			if(data != null) {
				String shortVideoPath = data.getStringExtra("path");
				long shortVideoRecordDuration = data.getLongExtra("duration", 0);
				boolean reachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);

				Log.i(TAG, "【短视频录制完成回调】录制完成(时长："+shortVideoRecordDuration+"ms)，存放路径为："+shortVideoPath);

				new SendShortVideoProcessor(this, "2", this.gidFromIntent,
						null, shortVideoPath, shortVideoRecordDuration, reachedMaxRecordTime).doSend();
			}
			else {
				Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
			}
		}
	}

	/**
	 * Builds the upload observer here; field initializers run before the constructor body, so the
	 * later "= null" declaration does not undo this.
	 */
	public GroupChattingActivity() {
		fileStatusChangedObserver = createFileStatusChangedObserver();
	}

	// 唤醒锁
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock =  null;

	/** 图片、语音等文件发送进度观察者对象 */
	private Observer fileStatusChangedObserver = null;

	private void initListViewAndAdapter() {
		// A placeholder list is made only when none exists yet; initToGroup later replaces it with
		// the provider's list for this group.
		if(this.chattingDatas == null)
			this.chattingDatas = new ArrayListObservable<ChatMsgEntity>();

		// 未读消息数目显示UI的封装类的初始化
		unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this, R.id.multi_chatting_list_view_unreadBallonBtn) {
			// Tapping the unread balloon jumps to the newest message; the adapter's
			// onScrollToBottom then resets the count.
			@Override
			protected void fireOnClickBallon() {
				if (listAdapter != null) {
					listAdapter.showLastItem();
				}
			}
		};

		listAdapter = new GroupChattingListAdapter(GroupChattingActivity.this, listView);
		listView.setAdapter(listAdapter);
	}

	/**
	 * Builds the two bottom panels: the more panel, whose action ids are handled below, and the
	 * emoji panel.
	 */
	private void initChatFunctionsUI() {
		// 选图、拍照、发送文件、短视频、语音等更多功能入口的UI和逻辑
		bbsMoreUIWrapper = new GroupChattingMoreUIWrapper(this, layoutbottomContent, GroupEntity.isWorldChat(gidFromIntent)) {
			@Override
			protected void fireChatFunctionsAction(int actionId) {
				// Membership is resolved once per action; every action except the file chooser
				// needs the group to still be known locally.
				GroupEntity currentChattingGe = MyApplication.getInstance(GroupChattingActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidFromIntent);
				switch (actionId) {
					case 1:
						if (currentChattingGe != null)
							menuWindowForSendPic.doChoosePhoto();
						else {
							Toast.makeText(GroupChattingActivity.this, "您已不在该群组中，无法发送消息!", Toast.LENGTH_SHORT).show();
						}
						hide();
						break;
					case 2:
						if (currentChattingGe != null)
							menuWindowForSendPic.doTakePhoto();
						else {
							Toast.makeText(GroupChattingActivity.this, "您已不在该群组中，无法发送消息!", Toast.LENGTH_SHORT).show();
						}
						hide();
						break;
					// The file chooser opens without a membership check; its result arrives in
					// onActivityResult.
					case 3:
						// 调用文件选择器
						SendFileHelper.openFileChooser(GroupChattingActivity.this);
						hide();
						break;
					case 4:
						if (currentChattingGe != null) {
							// Camera and microphone permission are both requested before recording
							// starts; the result returns with code 997.
							PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(GroupChattingActivity.this, new Observer() {

								@Override
								public void update(Observable o, Object arg) {
									// 启动短视频录制
									startActivityForResult(IntentFactory.createShortVideoRecordActivityIntent(GroupChattingActivity.this), 997);
								}
							}, null);
						} else {
							Toast.makeText(GroupChattingActivity.this, "您已不在该群组中，无法发送消息!", Toast.LENGTH_SHORT).show();
						}
						hide();
						break;
					case 5:
						if (currentChattingGe != null) {
							PermissionManager.requestPermission_RECORD_AUDIO(GroupChattingActivity.this, new Observer() {

								@Override
								public void update(Observable o, Object arg) {
									// 显示消息列表最后一行
									listAdapter.showLastItem();
									if (sendVoiceDialog == null)
									    sendVoiceDialog = new SendVoiceDialog(GroupChattingActivity.this, gidFromIntent, "2");
									sendVoiceDialog.show();
								}
							}, null);
						} else {
							Toast.makeText(GroupChattingActivity.this, "您已不在该群组中，无法发送消息!", Toast.LENGTH_SHORT).show();
						}
						hide();
						break;
					default:
						break;
				}
			}
		};
		emojiUIWrapper = new EmojiUIWrapper(this, layoutbottomContent1){
			@Override
			protected void fireChatFunctionsAction(int actionId) {
				// An emoji is sent as an image: the drawable named "emoji" plus the action id is
				// written to a PNG file and added to the chat as an outgoing image with a fresh
				// fingerprint.
				GroupEntity currentChattingGe = MyApplication.getInstance(GroupChattingActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidFromIntent);
				if (currentChattingGe != null) {
					String newName = saveBitmapFile("emoji" + actionId);
					// 消息的指纹码
					final String fingerPrint = Protocal.genFingerPrint();
					// 本地UI立即显示该条图片消息
					GChatDataHelper.addMsgItemToChat_TO_IMAGE(GroupChattingActivity.this, gidFromIntent, newName, fingerPrint);
				} else {
					Toast.makeText(GroupChattingActivity.this, "您已不在该群组中，无法发送消息!", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * 把名为fileName的drawable资源另存为应用私有目录下的png文件，返回文件名。
	 */
	public String saveBitmapFile(String fileName) {
		// Looks the drawable up by name, so "emoji3" resolves to the drawable resource emoji3 and
		// is saved as emoji3.png in the app's files directory.
		Resources res = getResources();
		BitmapDrawable d = (BitmapDrawable) res.getDrawable(getResources().getIdentifier(fileName, "drawable", getPackageName()));

		Bitmap img = d.getBitmap();
		String fn = fileName + ".png";
		String path = getFilesDir() + File.separator + fn;
		OutputStream os;
		try {
			os = new FileOutputStream(path);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			img.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		} catch (Exception e) {
			Log.e("TAG", "", e);
		}
		// Only the bare file name is returned, not the full path; it is returned even when writing
		// failed and the error was only logged.
		return fn;
	}

	private void initChatFunctionsLisnter() {
		btnOpenPlusFunctions.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 隐藏软键盘
				ToolKits.hideInputMethod(GroupChattingActivity.this, txtMsg);
				// Mirrors the emoji button: the emoji panel closes and the more panel toggles.
				emojiUIWrapper.hide();
				bbsMoreUIWrapper.auto();
				listAdapter.showLastItem();
			}
		});

		// 消息输入框点击事件处理
		txtMsg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the input scrolls to the newest message and closes both panels so the
				// soft keyboard is not covered.
				listAdapter.showLastItem();
				bbsMoreUIWrapper.hide();
				emojiUIWrapper.hide();
			}
		});
		// 消息输入框获得焦点事件处理
		txtMsg.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Gaining focus closes both panels for the same reason; losing focus leaves them
				// alone.
				if(hasFocus)
				{
					bbsMoreUIWrapper.hide();
					emojiUIWrapper.hide();
				}
			}
		});
		// 让“发送”和“+”按钮间能根据消息输入框中输入的内容自动切换显示
		txtMsg.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// All three text callbacks run the same check, so the buttons follow the text
				// after every edit; in beforeTextChanged it still sees the old text.
				autoSwitchSendAndPlusBtn();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				autoSwitchSendAndPlusBtn();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				autoSwitchSendAndPlusBtn();
			}

			private void autoSwitchSendAndPlusBtn()
			{
				String txt = txtMsg.getText().toString();
				// Non-empty text shows the send button and hides "+"; empty text reverses this, so
				// the two never show at once.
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

		// 触摸消息列表时隐藏键盘和底部面板
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE:
						// Any down, move or up on the list closes the keyboard and both panels.
						ToolKits.hideInputMethod(GroupChattingActivity.this, txtMsg);
						bbsMoreUIWrapper.hide();
						emojiUIWrapper.hide();
						break;
				}

				// Returning false lets the ListView still scroll and receive clicks.
				return false;
			}
		});
	}

	/**
	 * 初始化禁言检测器的观察者，用于显示禁言倒计时或提示禁言已解除。
	 */
	private void initProhibitSpeechChecker(){
		// The checker for this group reports int pairs; any array that is not exactly two long is
		// ignored.
		ProhibitSpeechCheckerProvider.getInstance().getChecker(gidFromIntent).setProhibitObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                int[] values = (int[])data;
                if(values != null && values.length == 2){
                    // values[0]是类型：0=开始禁言，1=禁言解除，2=禁言中（此时values[1]是剩余秒数）
                    int type = values[0];
                    // 开始禁言
                    if(type == 0){
                        viewProhibit.setVisibility(View.VISIBLE);
                        viewProhibit.setText(String.valueOf(30));
                    }
                    // 禁言已解除
                    else if(type == 1) {
                        viewProhibit.setVisibility(View.GONE);
                        // 提示用户
                        WidgetUtils.showToast(GroupChattingActivity.this, "发言限制已经解除，请勿继续刷屏哦！", ToastType.OK);
                    }
                    // 显示禁言的剩余秒数
                    else if(type == 2) {
                        if(viewProhibit.getVisibility() != View.VISIBLE)
                            viewProhibit.setVisibility(View.VISIBLE);

                        // Type 2 shows values[1] as the remaining seconds, making the label
                        // visible first if it was hidden.
                        viewProhibit.setText(String.valueOf(values[1]));
                    }
                }
            }
        });
	}

	////////////////////////////////////////// 以下是关于群聊消息的显示业务代码 ( start ) ///////////////////////

	private void initToGroup()
	{
		// 消息列表数据观察者
		chattingDatasObserver = new Observer()
		{
			// Runs on every change to this group's message list; it redraws first, then decides
			// whether to scroll or count.
			@Override
			public void update(Observable observable, Object data)
			{
				// 刷新列表项显示
				listAdapter.notifyDataSetChanged();

				// A null argument only redraws; otherwise it is read as the list's update record.
				if(data != null){
					// 新消息是自已发出的：总是滚到底部
					ArrayListObservable.UpdateDataToObserver<ChatMsgEntity> udto =
							(ArrayListObservable.UpdateDataToObserver<ChatMsgEntity>) data;
					// A message the user sent scrolls the list to the bottom even when the user
					// has scrolled up.
					if (udto != null && udto.getExtraData() != null && udto.getExtraData().isOutgoing()) {
						// 滚到列表最底
						if (listAdapter != null) {
							listAdapter.showLastItem();
						}
					}
					// 其它情况
					else {
						// 若当前列表已滚到底部，则自动滚到底部
						if (listAdapter.isLastItemVisible()) {
							// 滚到列表最底
							if (listAdapter != null) {
								listAdapter.showLastItem();
							}
						}
						// 若列表并未处于底部，则用气泡提示未读消息数
						else {
							// 仅对新增消息计数
							if (udto != null && udto.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
								if (unreadMessageBallonWrapper != null) {
									unreadMessageBallonWrapper.addUnreadCount(1);
								}
							}
						}
					}
				}
			}

		}; // end Observer

		// 取得该群的消息列表对象
		chattingDatas = MyApplication.getInstance(this).getIMClientManager().getGroupsMessagesProvider().getMessages(this, gidFromIntent);
		// The observer is attached before the adapter is bound, so no change between binding and
		// drawing is missed; deInitToGroup must remove it, since the provider's list can outlive
		// this screen.
		chattingDatas.addObserver(chattingDatasObserver);

		// 将界面上的消息列表跟数据model连接起来并刷新
		listAdapter.setListData(chattingDatas.getDataList());
		listAdapter.notifyDataSetChanged();
		listAdapter.showLastItem();
	}

	/**
	 * Looks the list up again by gid rather than trusting the field, then detaches the observer;
	 * this also reassigns chattingDatas.
	 */
	private void deInitToGroup(String gidForInit)
	{
		// 从该群的消息列表对象上移除观察者
		chattingDatas = MyApplication.getInstance(this).getIMClientManager().getGroupsMessagesProvider().getMessages(this, gidForInit);
		if(chattingDatas != null && chattingDatasObserver != null){
			chattingDatas.removeObserver(chattingDatasObserver);
		}
	}

	// 创建文件状态改变时的通知观察者
	private Observer createFileStatusChangedObserver()
	{
		return new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				// Any upload status change simply redraws the list so progress and state on file
				// rows update.
				listAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * 发送文本消息（异步）.
	 *
	 * @param sucessObs 消息发送成功后的回调
	 */
	protected void sendPlainTextMessage(Observer sucessObs){
		// Sends whatever is currently in the input box; the overload below takes the text
		// explicitly.
		sendPlainTextMessage(this.txtMsg.getText().toString(), sucessObs);
	}

	public void sendPlainTextMessage(String message, Observer sucessObs){
		GMessageHelper.sendPlainTextMessageAsync(this, gidFromIntent, message, sucessObs);
	}

	private boolean isWorldChat() {
		return GroupEntity.isWorldChat(gidFromIntent);
	}

	private void refreshTitle() {
		// A null name leaves the current title text as it is.
		if(gnameFromIntent != null) {
			viewTitle.setText(gnameFromIntent);
		}
	}

	private void hintForProhibit() {
		WidgetUtils.showToast(this, $$(R.string.bbs_send_message_prohibit_hint), ToastType.INFO);
	}


	private class GroupChattingListAdapter extends AbstractChattingListAdapter
	{
		public GroupChattingListAdapter(Activity context, ListView theListView)
		{
			// The adapter reads its data through getChattingDatas, so it always sees the
			// activity's current list.
			super(context, theListView, null, false);
		}

		@Override
		public int getItemViewType(int position) {
			// The valid range is 0 to size minus 1: with 5 messages, positions 0 to 4 are valid,
			// position 5 gets view type -1 and no view, and with no list nothing is valid.
			if(positionValid(position))
				return super.getItemViewType(position);
			else
				return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(positionValid(position))
				return super.getView(position, convertView, parent);
			else
				return null;
		}

		private boolean positionValid(int position)
		{
			return getChattingDatas() != null && (position >= 0 && position <= getChattingDatas().getDataList().size() - 1);
		}

		protected void setupUserNickNameVisible(int msgType, TextView tvUserName) {
			// Sender nicknames are shown only on incoming messages, since a group has many
			// senders.
			if(!ChatMsgEntity.isOutgoing(msgType)) {
				tvUserName.setVisibility(View.VISIBLE);
			} else{
				tvUserName.setVisibility(View.GONE);
			}
		}

		@Override
		protected void sendImageOrVoiceMessageAsyncImpl(int msgType, String imageOrVoiceFileName,
														String fingerPring){
			// Type 4 goes to the image sender and type 6 to the voice sender, both with this group
			// id and no completion observer; other types are not sent.
			if(msgType == 4)
				GMessageHelper.sendImageMessageAsync(context, gidFromIntent, imageOrVoiceFileName, fingerPring, null);
			else if(msgType == 6)
                GMessageHelper.sendVoiceMessageAsync(context, gidFromIntent, imageOrVoiceFileName, fingerPring, null);
		}


		@Override
		protected ArrayListObservable<ChatMsgEntity> getChattingDatas() {
			return GroupChattingActivity.this.chattingDatas;
		}

		@Override
		protected Bitmap getLocalAvatarBitmap(){
			return GroupChattingActivity.this.avatarGetWrapper.getLocalAvatarBitmap();
		}

		// 设置头像显示
		@Override
		protected void setupHeadIconForGetView(final ChatMsgEntity entity, ImageView viewHead) {
			// After the default setup, incoming rows load the sender's avatar asynchronously at
			// 140 by 140 from the avatar URL for the sender's uid.
			super.setupHeadIconForGetView(entity, viewHead);

			// 来自其它人的消息需异步加载其头像
			if(!entity.isOutgoing()) {
				String fileNameForAvatar = entity.getUserAvatarFileNameForBBSCome();
				// When a download finishes under a new file name, the name is stored on the entity
				// so later redraws look up that cached file.
				Observer fileNameCallBack = new Observer()
				{
					@Override
					public void update(Observable observable, Object data) {
						String dowloadFileName = (String)data;
						if(dowloadFileName != null) {
							entity.setUserAvatarFileNameForBBSCome(dowloadFileName);
						}
					}
				};
				Bitmap bitmap = asyncLoader.loadBitmap(viewHead
						, AvatarHelper.getUserAvatarDownloadURL(context, entity.getUidForBBSCome())
						, fileNameForAvatar
						, new AsyncBitmapLoader.ImageCallBack()
				{
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap)
					{
						imageView.setImageBitmap(bitmap);
						// Redraws the whole list once the bitmap arrives so the row shows it.
						GroupChattingListAdapter.this.notifyDataSetChanged();
					}
				}
						, fileNameCallBack
						, 140
						, 140, false);

				// A cached bitmap is shown at once; otherwise the image is cleared so a recycled
				// row does not keep a previous sender's avatar while loading.
				if(bitmap == null) {
					viewHead.setImageDrawable(null);
				} else {
					viewHead.setImageBitmap(bitmap);
				}
			}
		}

		@Override
		protected void onScrollToBottom() {
			// Reaching the bottom counts every message as seen and clears the balloon.
			if (unreadMessageBallonWrapper != null) {
				unreadMessageBallonWrapper.resetUnreadCount();
			}
		}

		@Override
		protected void reSendImpl(ChatMsgEntity entity){
			// Resending goes through the group resend helper with this screen's group id.
			GReSendHelper.reSend(context, entity, gidFromIntent);
		}
	}
}
