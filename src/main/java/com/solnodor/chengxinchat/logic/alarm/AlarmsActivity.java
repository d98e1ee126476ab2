/*
 * Shows the home chat list: a ListView of alarm rows backed by the alarms provider's shared
 * observable list, plus a network-failure banner and a world-channel summary strip above it.
 * initViews builds the list, loads stored alarms, creates the two UI wrappers, builds the
 * add-button float menu and registers a group-avatar broadcast receiver; initListeners then
 * attaches row tap, row long-press and add-button handlers. Observers registered on the provider
 * and on the base event listener push data changes into the adapter and wrappers, and onDestroy
 * detaches each of them. Row taps route by AlarmMessageType to the matching screen, and long-press
 * menu actions call back into the provider using the row index saved at press time.
 */
package com.solnodor.chengxinchat.logic.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.AESUtils;
import com.solnodor.chengxinchat.apputils.AndroidUtils;
import com.solnodor.chengxinchat.apputils.Validator;
import com.solnodor.chengxinchat.apputils.WxShareUtils;
import com.solnodor.chengxinchat.dialog.SafeDialog;
import com.solnodor.chengxinchat.dialog.ShareDialog;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;
import com.solnodor.chengxinchat.logic.chat_group.RefreshGroupInfo;
import com.solnodor.chengxinchat.logic.chat_group.impl.GroupsProvider;
import com.solnodor.chengxinchat.logic.more.avatar.AvatarHelper;
import com.solnodor.chengxinchat.logic.newfriend.NewFriendActivity;
import com.solnodor.chengxinchat.logic.sns_group.GroupsActivity;
import com.solnodor.chengxinchat.network.http.async.QueryFriendInfo;
import com.solnodor.chengxinchat.permission.PermissionManager;
import com.solnodor.chengxinchat.utils.BroadcastToolKits;
import com.solnodor.chengxinchat.utils.IntentFactory;
import com.solnodor.chengxinchat.utils.LanguageHelper;
import com.solnodor.chengxinchat.utils.PreferencesToolkits;
import com.solnodor.chengxinchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

/**
 * Extends DataLoadableActivity but leaves queryData and refreshToView empty; rows come from the
 * alarms provider through observers, not from a server query.
 */
public class AlarmsActivity
		extends DataLoadableActivity 
{
	private final static String TAG = AlarmsActivity.class.getSimpleName();

	/**
	 * Filled only when the emergency item (action id 3) of the add menu is picked; its key number
	 * is handed to SafeDialog.
	 */
	private RosterElementEntityT userInfoT;

	private LinearLayout layout;
	/**
	 * The title bar's right button, assigned in _initListView; it anchors floatMenu_forAddButton,
	 * so it must be set before _initFLoatMenu_forAddButton runs.
	 */
	private Button btnAdd;

	private AlarmsListAdapter listAdapter = null;

	private ListView listView;

	/**
	 * Action ids for the long-press menu; fireContextMenuItemSelected_forListView switches on
	 * these values, so they must stay distinct from each other.
	 */
	private final int CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW = 1;
	private final int CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW = 2;
	private final int CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW = 3;
	private final int CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW = 4;
	private final int CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW = 5;

	/**
	 * Action ids for the add-button menu; that menu also uses the literal ids 3 and 4, so new ids
	 * in this group must not reuse those values.
	 */
	private final int FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON = 1;
	private final int FLOAT_MENU_ID_SCAN$QRCODE_FOR_ADD_BUTTON = 2;

	private FloatMenu floatMenu_forAddButton = null;

	/**
	 * Kept in a field so onDestroy can remove the very same instance from the provider's
	 * observable list.
	 */
	private Observer listDatasObserver = null;

	private LinearLayout llNoAlarms = null; // 没有消息时显示的

	/**
	 * Wrappers own the banner and world-channel strip views; both are created in _initOtherUI and
	 * fed by observers.
	 */
	private NetConnectionFaildHintWrapper netConnectionFaildHintWrapper = null;
	private BBSAlarmUIWrapper bbsAlarmUIWrapper = null;

	/**
	 * Row index saved on long-press and read later when a menu item is chosen; it stays -1 until
	 * the first long-press.
	 */
	private int current_position_index = -1;

	/**
	 * Kept so onDestroy can unregister the same receiver that _initBroadCastReciever registered.
	 */
	private BroadcastReceiver resetGroupAvatarCacheBR = null;
	
	@Override
	protected void initViews() {
		// The title-bar resource id is assigned first, ahead of every getCustomeTitleBar() call
		// below.
		customeTitleBarResId = R.id.main_alarms_list_titleBar;
		setContentView(R.layout.main_alarms_list_view);
		setTitle("聊天");
		getCustomeTitleBar().setLeftBackButtonVisible(false);
		getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
		getCustomeTitleBar().getRightGeneralButton().setBackgroundResource(R.drawable.cxtjqj);
		
		llNoAlarms = (LinearLayout) findViewById(R.id.main_alarms_list_noAlarmsLL);

		// Order matters: _initListView creates listAdapter and btnAdd, which the observers, the
		// float menu and the broadcast receiver all use, and the data load follows so that any
		// list notification it causes finds the adapter ready.
		this._initListView();
		this._initExtraDatas();

		this._initOtherUI();
		this._initFLoatMenu_forAddButton();
		this._initBroadCastReciever();
	}

	/** ListView及相关初始化 */
	private void _initListView() {
		/** 创建列表数据的观察者对象（在DataSet改变后由系统通知观察者） */
		this.listDatasObserver = new Observer() {
			// Called when a row is added to or removed from the provider's list; the adapter reads
			// that same list, so a redraw is enough.
			@Override
			public void update(Observable observable, Object data) {
				// 添加或删除了一条消息后刷新UI
				listAdapter.notifyDataSetChanged();
			}
		};

		// 向DataSet增加观察者，它将在消息有更新时通知观察者
		MyApplication.getInstance(AlarmsActivity.this).getIMClientManager()
				.getAlarmsProvider().getAlarmsData()
				.addObserver(this.listDatasObserver);

		// The title bar's own right button doubles as the add button; the layout reference is
		// taken from the same title bar.
		btnAdd = getCustomeTitleBar().getRightGeneralButton();
		layout = getCustomeTitleBar().getLayout();

		// 最近联系人（离线消息）列表数据相关初始化
		listView = (ListView) findViewById(R.id.main_alarms_list_listView);
		// The adapter's createListData returns the provider's list, so adapter and provider share
		// one list; the immediate notifyDataSetChanged also sets the empty-state view for the
		// initial data.
		listAdapter = new AlarmsListAdapter(AlarmsActivity.this);
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Creates the network banner and world-channel wrappers and registers the observers that keep
	 * them current; onDestroy clears both registrations.
	 */
	private void _initOtherUI() {
		// 网络连接状态UI封装对象初始化
		this.netConnectionFaildHintWrapper = new NetConnectionFaildHintWrapper(
				this);

		// 设置观察者来观察网络连接事件
		Observer netConnectedChangeForAlarmActivityObserver = new Observer() {
			// Fired on both disconnect and reconnect; refreshUI re-reads the live connection state
			// instead of trusting the event payload.
			@Override
			public void update(Observable observable, Object data) {
				if (netConnectionFaildHintWrapper != null)
					netConnectionFaildHintWrapper.refreshUI();
			}
		};

		// 在IMClientManger中注册网络连接状态（断开和重连复用同一个通知）观察者
		MyApplication.getInstance(this).getIMClientManager()
				.getBaseEventListener()
				.setNetworkStatusObserver(netConnectedChangeForAlarmActivityObserver);

		this.bbsAlarmUIWrapper = new BBSAlarmUIWrapper(this);
		Observer bbsMsgObs = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// Null payloads are skipped here, so the strip keeps its last content; only
				// non-null summaries reach refreshData.
				if (data != null) {
					AlarmsProvider.AlarmMessageDto alarmMessage = (AlarmsProvider.AlarmMessageDto) data;
					bbsAlarmUIWrapper.refreshData(alarmMessage);
				}
			}
		};
		// Registered through setObserver and cleared by passing null in onDestroy.
		MyApplication.getInstance(this).getIMClientManager()
				.getAlarmsProvider().getBBSAlarmData().setObserver(bbsMsgObs);
	}

	@Override
	protected void initListeners() {
		// 长按ListView中某个item时将启动设计好的快捷悬浮菜单
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(
					AdapterView<?> parent,
					View view,
					int position, long id) {
				// Invalid positions open no menu, but the event is still consumed so no click
				// follows.
				if (listAdapter.checkIndexValid(position)) {
					// Saved because the menu callback runs later and needs to know which row it
					// acts on.
					current_position_index = position;
					// 右键点击同时也表示选中，此处设置选中listview的index
					listAdapter.setSelectedListViewIndex(position);

					// The row is read only to decide which items the menu offers, such as pin
					// versus unpin.
					AlarmsProvider.AlarmMessageDto d = listAdapter
							.getListData().get(current_position_index);

					final ArrayList<MenuItem> menuItemList = new ArrayList<MenuItem>();
					addContextMenuItems_forListView(menuItemList, d);
					FloatMenu floatMenu = new FloatMenu(AlarmsActivity.this);
					floatMenu.items(menuItemList);
					floatMenu.setOnItemClickListener(new FloatMenu.OnItemClickListener() {
						@Override
						public void onClick(View v, int position) {
							// The click position indexes menuItemList directly, which works
							// because that same list was passed to items().
							MenuItem mi = menuItemList.get(position);
							if (mi != null)
								fireContextMenuItemSelected_forListView(mi);
						}
					});
					// Shown at the raw screen point recorded by dispatchTouchEvent on the
					// ACTION_DOWN of this same gesture.
					floatMenu.show(floatMenuShowPoint_forListView);
				}

				// 返回true表示消费掉此事件，否则还将执行点击事件
				return true;
			}
		});

		// 点击最近聊天中的某一个Item后，启动相应的消息聊天界面
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Routes a tap by message type; the index is stored in the adapter and read back so
			// getItem and the selection agree.
			public void onItemClick(
					AdapterView<?> parent,
					View view,
					int position, long id) {
				listAdapter.setSelectedListViewIndex(position);

				AlarmsProvider.AlarmMessageDto amd = listAdapter
						.getItem(listAdapter.getSelectedListViewIndex());
				// A null row stops the routing without any feedback.
				if (amd == null)
					return;

				// Friend requests open the verification screen rather than a chat with the
				// requester.
				if (amd.getMessageType() == AlarmMessageType.addFriendRequest) {
					// 跳转到好友验证提醒界面
					startActivity(IntentFactory
							.createVerificationRemindersActivityIntent(AlarmsActivity.this));
				} else if (amd.getMessageType() == AlarmMessageType.tempChatMessage) {
					// getF() supplies the sender uid; a sender already in the roster gets a normal
					// chat, anyone else a temporary chat titled with the nickname carried in the
					// message.
					MsgBody4Guest tcmd = amd.getExtraObj_for_tempChatMessage();
					if (tcmd != null) {
						String fromUid = tcmd.getF();

						if (MyApplication.getInstance(AlarmsActivity.this)
								.getIMClientManager().getFriendsListProvider()
								.isUserInRoster(fromUid)) {
							// 跳转到聊天主界面（好友之间）
							startActivity(IntentFactory.createChatIntent(
									AlarmsActivity.this, fromUid));
						} else {
							startActivity(IntentFactory.createTempChatIntent(
									AlarmsActivity.this,
									fromUid,
									tcmd.getNickName()));
						}
					}
				} else if (amd.getMessageType() == AlarmMessageType.reviceMessage) {
					// Same roster check as the temp-chat case, but the uid and nickname come from
					// the attached roster entity.
					RosterElementEntity roster = amd
							.getExtraObj_for_reviceMessage();
					if (roster != null) {
						if (MyApplication.getInstance(AlarmsActivity.this)
								.getIMClientManager()
								.getFriendsListProvider()
								.isUserInRoster(roster.getUser_uid())) {
							// 跳转到聊天主界面（好友之间）
							startActivity(IntentFactory.createChatIntent(
									AlarmsActivity.this,
									roster.getUser_uid()));
						} else {
							startActivity(IntentFactory.createTempChatIntent(
									AlarmsActivity.this,
									roster.getUser_uid(),
									roster.getNickname()));
						}
					}
				} else if (amd.getMessageType() == AlarmMessageType.addFriendBeReject) {
					// A rejection opens the rejecting user's info screen built from the attached
					// entity.
					RosterElementEntity ree = amd
							.getExtraObj_for_addFriendBeReject();
					if (ree != null) {
						// 跳转到用户信息界面
						startActivity(IntentFactory.createFriendInfoIntent(
								AlarmsActivity.this,
								ree));
					}
				} else if (amd.getMessageType() == AlarmMessageType.groupChatMessage) {
					// For group rows the extra object is the group id and the title is the group
					// name; both must be non-null to continue.
					String gid = amd
							.getExtraObj_for_groupChatMessage();
					String gname = amd.getTitle();

					Log.i(TAG, "从首页点击进入群聊：gid=" + gid + ", gname=" + gname);
					if (gid != null && gname != null) {
						RosterElementEntity rosterElementEntity = MyApplication.getInstance(AlarmsActivity.this).getIMClientManager().getLocalUserInfo();
				    	// Group info refresh is started with the gid and the local user's uid
				    	// right before the group chat screen opens.
				    	new RefreshGroupInfo(AlarmsActivity.this).execute(gid,rosterElementEntity.getUser_uid());
						startActivity(IntentFactory.createGroupChatIntent(
								AlarmsActivity.this, gid, gname));
					}
				} else if (amd.getMessageType() == AlarmMessageType.systemDevTeam) {
					// Developer-team rows open the help screen with arguments 0 and true.
					startActivity(IntentFactory.createHelpActivityIntent(
							AlarmsActivity.this,
							0,
							true));
				} else if (amd.getMessageType() == AlarmMessageType.systemQNA) {
					// The Q&A page is picked by locale: simplified Chinese gets the Chinese page,
					// every other locale the default page, both under MyApplication.HTTP_ROOT.
					startActivity(IntentFactory
							.createCommonWebActivityIntent(
									AlarmsActivity.this,
									(LanguageHelper
											.isChinese_SimplifiedChinese() ? MyApplication.HTTP_ROOT + "/rainbowchat_pro/clause/qna_cn.html"
											: MyApplication.HTTP_ROOT + "/rainbowchat_pro/clause/qna.html")));
				} else {
					// Any type not matched above only shows a toast.
					WidgetUtils.showToast(AlarmsActivity.this, "Temporarily do not have this function.");
                }
			}
		});

		this.btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The menu is built once in _initFLoatMenu_forAddButton and only shown here.
				floatMenu_forAddButton.show();
			}
		});
	}

	/**
	 * Builds the add-button menu once; each item's action id, not its position, picks the branch
	 * in the click switch.
	 */
	private void _initFLoatMenu_forAddButton() {
		ArrayList<MenuItem> menuItemList = new ArrayList<>();
		menuItemList.add(new MenuItem().setItem("添加朋友").setItemResId(R.drawable.cxtjpy2).setItemActionId(FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON));
		menuItemList.add(new MenuItem().setItem("扫一扫").setItemResId(R.drawable.cxsys2).setItemActionId(FLOAT_MENU_ID_SCAN$QRCODE_FOR_ADD_BUTTON));
		menuItemList.add(new MenuItem().setItem("紧急情况").setItemResId(R.drawable.cxjjqk).setItemActionId(3));
		menuItemList.add(new MenuItem().setItem("分享").setItemResId(R.drawable.cxfx2).setItemActionId(4));

		floatMenu_forAddButton = new FloatMenu(this, btnAdd);
		floatMenu_forAddButton.items(menuItemList);
		floatMenu_forAddButton.setOnItemClickListener(new FloatMenu.OnItemClickListener() {
			public void onClick(View view, int menuItemPosition) {
				// The position indexes the local menuItemList captured by this listener, the same
				// list given to items().
				MenuItem mi = menuItemList.get(menuItemPosition);
				if (mi != null) {
					int menuID = mi.getItemActionId();
					switch (menuID) {
						case FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON:
							startActivity(new Intent(AlarmsActivity.this, NewFriendActivity.class));
							break;
						case FLOAT_MENU_ID_SCAN$QRCODE_FOR_ADD_BUTTON:
							// The camera permission is requested first and scanning starts only in
							// the callback; the scan result is handled in onActivityResult.
							PermissionManager.requestPermission_CAMERA(AlarmsActivity.this, new Observer() {
								@Override
								public void update(Observable o, Object arg) {
									AndroidUtils.scanQRCode(AlarmsActivity.this);
								}
							}, null);
							break;
						case 3:
							// Local user info is read at click time, so the dialog gets the
							// current key number.
							userInfoT = MyApplication.getInstance(AlarmsActivity.this).getIMClientManager().getLocalUserInfoT();
							SafeDialog safeDialog = new SafeDialog();
							safeDialog.setNum(userInfoT.getKeynum());
							safeDialog.show(getSupportFragmentManager(), "safe");
							break;
						case 4:
							//分享好友
							ShareDialog dialog = new ShareDialog();
							dialog.show(getSupportFragmentManager(), "share");
							dialog.getData(new ShareDialog.GetData() {
								@Override
								public void data(int type) {
									Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
									WxShareUtils.shareWeb(AlarmsActivity.this, MyApplication.wxAppID, type, "http://www.share.example/", "乘信相约","",bmp);
								}
							});
							break;
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with RESULT_OK is handled; other results fall through after the
		// super call.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				// If the bundle or the codedContent extra is missing, code stays empty or becomes
				// null; a null makes trim throw, and that exception is caught with any decryption
				// failure, leaving idOrMail unchanged.
				String code = "";
				if (bundle != null) {
					code = bundle.getString("codedContent");
				}
				String idOrMail = "";
				try {
					idOrMail = AESUtils.Decrypt(code.trim());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The decrypted text must be a mobile number or an email; useMail picks which of
				// the two query slots carries it, so an email gives (true, email, "") and a mobile
				// gives (false, "", mobile).
				if (Validator.isMobile(idOrMail) || ToolKits.isEmail(idOrMail)) {
					boolean useMail = ToolKits.isEmail(idOrMail);
					new QueryFriendInfo(this).execute(Boolean.valueOf(useMail), useMail ? idOrMail : "", useMail ? "" : idOrMail);
				} else {
					// Anything else, including a failed decryption, ends in a toast asking for a
					// correct QR code.
					Toast.makeText(getApplicationContext(), "请扫描正确的二维码！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}


	/**
	 * Left empty because rows are pushed by the provider's observers rather than by the
	 * DataLoadableActivity query cycle.
	 */
	@Override
	protected void refreshToView(Object dataToView) {
	}

	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}

	/**
	 * Runs after _initListView, so the observer and adapter already exist when stored alarms are
	 * loaded.
	 */
	protected void _initExtraDatas() {
		// 加载离线聊天记录
		MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().loadDatasOnce();
	}

	/**
	 * The receiver drops one group's avatar from the adapter's loader cache; no redraw is
	 * triggered, so the new image appears on the row's next getView.
	 */
	protected void _initBroadCastReciever() {
		// 监听重置群头像缓存的广播
		this.resetGroupAvatarCacheBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String gid = intent.getStringExtra("gid");
				Log.i(TAG, "【首页\"消息\"-收到重置群聊" + gid + "头像缓存的广播！】");
				// 立即清除此群的头像缓存
				listAdapter.clearGroupAvatarCache(gid);
			}
		};

		BroadcastToolKits.resetGroupAvatarCache_REGISTER(this,
				this.resetGroupAvatarCacheBR);
	}

	/**
	 * Renders each alarm row; its listData is the provider's list, and it owns the avatar loader
	 * shared by user and group rows.
	 */
	private class AlarmsListAdapter
			extends AListAdapter2<AlarmsProvider.AlarmMessageDto> {
		/**
		 * Index of the last tapped or long-pressed row; -1 until one is chosen.
		 */
		protected int selectedListViewIndex = -1;

		/**
		 * Loader backed by the user-avatar save directory; the same cache serves group avatars,
		 * keyed by their download URL.
		 */
		private AsyncBitmapLoader asyncLoader = null;

		public AlarmsListAdapter(Activity context) {
			super(context, R.layout.main_alarms_list_item2);
			this.asyncLoader = new AsyncBitmapLoader(AvatarHelper
					.getUserAvatarSavedDirHasSlash(context));
		}

		@Override
		protected ArrayList<AlarmsProvider.AlarmMessageDto> createListData() {
			ArrayListObservable<AlarmsProvider.AlarmMessageDto> alarmDatas = MyApplication
					.getInstance(context).getIMClientManager()
					.getAlarmsProvider().getAlarmsData();


			return alarmDatas.getDataList();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled, so the icon and visibility of each child view are set again below
			// instead of only when a row is inflated.
			boolean needCreateItem = convertView == null;

			// 要显示的当前行的Bean对象
			AlarmsProvider.AlarmMessageDto rowData = this.listData
					.get(position);

			if (needCreateItem) {
				// Inflated without a parent, as the adapter returns the view to the ListView
				// itself.
				convertView = layoutInflater.inflate(this.itemResId, null);
			}

			TextView viewTitle = (TextView) convertView
					.findViewById(R.id.main_alarms_list_item_titleView);
			TextView viewMsgContent = (TextView) convertView
					.findViewById(R.id.main_alarms_list_item_msgView);
			TextView viewDate = (TextView) convertView
					.findViewById(R.id.main_alarms_list_item_dateView);
			TextView viewFlagNum = (TextView) convertView
					.findViewById(R.id.main_alarms_list_item_flagNumView);
			ImageView viewIcon = (ImageView) convertView
					.findViewById(R.id.main_alarms_list_item_iconView);
			ImageView viewSilentIcon = (ImageView) convertView
					.findViewById(R.id.main_alarms_list_item_silentIconView);
			ImageView viewIsAlwaysTop = (ImageView) convertView
					.findViewById(R.id.main_alarms_list_item_alwayTopIconView);
			TextView viewTitleLeftFlag = (TextView) convertView
					.findViewById(R.id.main_alarms_list_item_titleLeftFlagView);

			// 好友screen name显示优先策略
			if (rowData.getMessageType() == AlarmMessageType.groupChatMessage) {
				// Group rows skip the remark lookup and always show the group name.
				viewTitle.setText(rowData.getTitle()); // 群名
			} else {
				// Title priority for non-group rows: a non-empty custom name in MyApplication.REMARKS,
				// keyed by the sender uid, wins over the alarm's own title. An empty custom name
				// falls back to the title.
				if (MyApplication.REMARKS != null) {
					// 优先显示MAP中的自定义名字，为空时显示原标题
					if (rowData.getExtraObj_for_reviceMessage() != null) {
						if (MyApplication.REMARKS.get(rowData.getExtraObj_for_reviceMessage().getUser_uid()) != null) {
							if (!String.valueOf(MyApplication.REMARKS.get(rowData.getExtraObj_for_reviceMessage().getUser_uid())).equals("")) {
								viewTitle.setText(String.valueOf(MyApplication.REMARKS.get(rowData.getExtraObj_for_reviceMessage().getUser_uid())));
							} else {
								viewTitle.setText(rowData.getTitle());
							}
						} else {
							viewTitle.setText(rowData.getTitle());
						}
					}
				}
			}

			viewMsgContent.setText(rowData.getMsgContent());
			viewDate.setText(rowData.getDateHuman());

			// The badge shows only for a non-empty count that parses above 0: "3" shows 3, while
			// "0" or "" hides it.
			if (rowData.getFlagNum() != null
					&& rowData.getFlagNum().length() > 0
					&& Integer.parseInt(rowData.getFlagNum()) > 0) {
				viewFlagNum.setVisibility(View.VISIBLE);
				viewFlagNum.setText(rowData.getFlagNum());
			} else {
				viewFlagNum.setVisibility(View.GONE);
			}

			viewIsAlwaysTop.setVisibility(rowData.isAlwaysTop() ? View.VISIBLE
					: View.GONE);
			// 默认不显示，需要时由新功能进行功能显示即可
			viewTitleLeftFlag.setVisibility(View.GONE);
			viewSilentIcon.setVisibility(View.GONE);

			// 头像加载
			boolean needUserAvatar = false;
			String uidForUserAvatar = null;
			String fileNameForUserAvatar = null;

			Observer fileNameCallBack = null;

			// A default icon is set first and is replaced only if the sender entity has a stored
			// avatar file name.
			if (rowData.getMessageType() == AlarmMessageType.addFriendBeReject) {
				// 添加好友被对方拒绝，该错误提示当然是针对单聊事件
				viewIcon.setImageResource(R.drawable.main_alarms_sns_addfriendreject2r_message_icon);

				RosterElementEntity srcUserInfo = rowData
						.getExtraObj_for_reviceMessage();
				if (srcUserInfo != null) {
					fileNameForUserAvatar = srcUserInfo.getUserAvatarFileName();

					if (!CommonUtils.isStringEmpty(fileNameForUserAvatar, true)) {
						needUserAvatar = true;
						uidForUserAvatar = srcUserInfo.getUser_uid();
					}
				}
			} else if (rowData.getMessageType() == AlarmMessageType.reviceMessage) {
				// Same avatar rule as the rejection branch: the default chat icon stays unless a
				// file name is present.
				viewIcon.setImageResource(R.drawable.main_alarms_chat_message_icon);

				RosterElementEntity srcUserInfo = rowData
						.getExtraObj_for_reviceMessage();
				if (srcUserInfo != null) {
					fileNameForUserAvatar = srcUserInfo.getUserAvatarFileName();

					if (!CommonUtils.isStringEmpty(fileNameForUserAvatar, true)) {
						needUserAvatar = true;
						uidForUserAvatar = srcUserInfo.getUser_uid();
					}
				}
			} else if (rowData.getMessageType() == AlarmMessageType.tempChatMessage) {
				// 允许临时聊天！
				viewTitleLeftFlag.setVisibility(View.VISIBLE);
				viewTitleLeftFlag.setText(AlarmsActivity.this.$$(R.string.main_alarms_list_view_item_title_flag_guest));
				viewTitleLeftFlag
						.setBackgroundResource(R.drawable.main_alarms_item_flag_guest_bg_ico);

				viewIcon.setImageResource(R.drawable.main_alarms_tenpchat_message_icon);

				final MsgBody4Guest tcmd = rowData
						.getExtraObj_for_tempChatMessage();
				// Temp-chat rows request an avatar even without a stored file name; the callback
				// then writes the downloaded file name back into the message body for later rows.
				if (tcmd != null) {
					needUserAvatar = true;
					uidForUserAvatar = tcmd.getF();
					fileNameForUserAvatar = tcmd.getUserAvatarFileName();

					// 当头像下载数据后将触发此回调，以便个性化作保存操作
					fileNameCallBack = new Observer() {
						public void update(Observable o, Object arg) {
							String dowloadFileName = (String) arg;
							if (dowloadFileName != null)
								// 保存头像文件名一边后绪判断之用（比如：将不需要每次都去重新下载头像了）
								tcmd.setUserAvatarFileName(dowloadFileName);
						}
					};
				}
			} else if (rowData.getMessageType() == AlarmMessageType.groupChatMessage) {
				// The extra object of a group row is its gid; the silent icon shows when the
				// group's message tone is off.
				String gid = rowData
						.getExtraObj_for_groupChatMessage();

				viewIcon.setImageResource(R.drawable.groupchat_groups_icon_default);

				if (gid != null) {
					if (PreferencesToolkits.isGroupMsgToneOpen(
							AlarmsActivity.this,
							gid)) {
						viewSilentIcon.setVisibility(View.GONE);
					} else {
						viewSilentIcon.setVisibility(View.VISIBLE);
					}

					// 头像获取并缓存
					Bitmap bitmap = asyncLoader.loadBitmap(viewIcon,
							GroupsActivity.getGroupAvatarDownloadURL(
									AlarmsActivity.this,
									gid),
							null, new AsyncBitmapLoader.ImageCallBack() {
								public void imageLoad(ImageView imageView,
													  Bitmap bitmap) {
									imageView.setImageBitmap(bitmap);
									AlarmsListAdapter.this.notifyDataSetChanged();
								}
							}, null, 100, 100, true);

					if (bitmap != null) {
						viewIcon.setImageBitmap(bitmap);
					}
				}
			} else if (rowData.getMessageType() == AlarmMessageType.addFriendRequest) {
				viewIcon.setImageResource(R.drawable.main_alarms_sns_addfriendrequest_message_icon);
			} else if (rowData.getMessageType() == AlarmMessageType.systemDevTeam) {
				// 设置未定义的icon图标为：扶我起来
				viewIcon.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
			} else if (rowData.getMessageType() == AlarmMessageType.systemQNA) {
				// 设置未定义的icon图标为：扶我起来
				viewIcon.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
			} else {
				viewIcon.setImageResource(R.drawable.main_alarms_system_message_icon);
			}

			// viewIcon显示优先策略
			if (needUserAvatar && uidForUserAvatar != null) {
				Bitmap bitmap = asyncLoader.loadBitmap(viewIcon,
						AvatarHelper.getUserAvatarDownloadURL(context,
								uidForUserAvatar),
						fileNameForUserAvatar,
						new AsyncBitmapLoader.ImageCallBack() {
							public void imageLoad(ImageView imageView, Bitmap bitmap) {
								imageView.setImageBitmap(bitmap);
								AlarmsListAdapter.this.notifyDataSetChanged();
							}
						},
						fileNameCallBack,
						100, 100, false);

				if (bitmap != null) {
					viewIcon.setImageBitmap(bitmap);
				}
			}

			return convertView;
		}

		public int getSelectedListViewIndex() {
			return selectedListViewIndex;
		}

		public void setSelectedListViewIndex(int selectedListViewIndex) {
			this.selectedListViewIndex = selectedListViewIndex;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			// 有数据显示则隐藏“暂无聊天”的字样，否则显示
			if (this.getCount() <= 0) {
				llNoAlarms.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				llNoAlarms.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * 清除指定群头像的缓存。
		 *
		 * @param gid 要删除缓存的群的群id
		 */
		public void clearGroupAvatarCache(String gid) {
			// 立即清除此群的头像缓存
			String cacheKey = GroupsActivity.getGroupAvatarDownloadURL(
					AlarmsActivity.this, gid);
			// The key is the group avatar download URL, built exactly as getView builds it, so the
			// right cache entry is removed.
			this.asyncLoader.clearCache(cacheKey);
		}
	}

	protected void onResume() {
		super.onResume();

		// Redraws the list on return, since read counts or pins may have changed elsewhere, and
		// refreshes the world-channel silence icon.
		this.listAdapter.notifyDataSetChanged();
		this.bbsAlarmUIWrapper.onParentResume();
	}

	/**
	 * Detaches every registration made in initViews before super.onDestroy, so the long-lived
	 * provider and listener stop calling into this activity.
	 */
	protected void onDestroy() {
		// 取消网络连接状态改变的观察者
		MyApplication.getInstance(this).getIMClientManager()
				.getBaseEventListener().setNetworkStatusObserver(null);

		// 移除观察者
		ArrayListObservable<AlarmsProvider.AlarmMessageDto> alarmDatas = MyApplication
				.getInstance(this).getIMClientManager().getAlarmsProvider()
				.getAlarmsData();
		if (alarmDatas != null && this.listDatasObserver != null)
			alarmDatas.removeObserver(this.listDatasObserver);

		// 移除观察者
		MyApplication.getInstance(this).getIMClientManager()
				.getAlarmsProvider().getBBSAlarmData().setObserver(null);

		// 取消重置群头像缓存的广播监听
		BroadcastToolKits.resetGroupAvatarCache_UNREGISTER(this,
				this.resetGroupAvatarCacheBR);

		super.onDestroy();
	}

	/** 菜单事件等区 */

	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu.
		return false;
	}

	/** 右键菜单和ListView相关区 */

	private final Point floatMenuShowPoint_forListView = new Point();

	/**
	 * dispatchTouchEvent()收集按下点的屏幕坐标，供ListView长按时显示悬浮菜单定位之用。
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN updates the point; the event is always passed on to super, so normal
		// touch handling continues.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			floatMenuShowPoint_forListView.x = (int) ev.getRawX();
			floatMenuShowPoint_forListView.y = (int) ev.getRawY();
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 添加右键菜单项。
	 *
	 * @param menuItemsList 要添加到的菜单项列表
	 * @param d 当前选中的消息
	 */
	protected void addContextMenuItems_forListView(
			ArrayList<MenuItem> menuItemsList,
			AlarmsProvider.AlarmMessageDto d) {
		// A null list adds nothing; d itself is dereferenced below and must not be null.
		if (menuItemsList == null)
            return;

		// Pin and read/unread items are offered only for group, received and temp-chat rows; every
		// row gets the delete item.
		if (d.getMessageType() == AlarmMessageType.groupChatMessage
				|| d.getMessageType() == AlarmMessageType.reviceMessage
				|| d.getMessageType() == AlarmMessageType.tempChatMessage) {
			// 置顶与取消置顶
			if (d.isAlwaysTop())
				menuItemsList.add(new MenuItem().setItem("取消置顶")
								.setItemResId(R.drawable.cxqxzd2)
								.setItemActionId(CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW));
			else
				menuItemsList.add(new MenuItem().setItem("置顶聊天")
								.setItemResId(R.drawable.cxzd2)
								.setItemActionId(CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW));

			// 设置已读与未读
			if (CommonUtils.getIntValue(d.getFlagNum(), 0) > 0)
				menuItemsList.add(new MenuItem().setItem("设为已读")
								.setItemResId(R.drawable.cxxx3)
								.setItemActionId(CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW));
			else
				menuItemsList.add(new MenuItem().setItem("设为未读")
								.setItemResId(R.drawable.cxxx4)
								.setItemActionId(CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW));
		}

		menuItemsList.add(new MenuItem()
				.setItem(this.$$(R.string.general_delete))
				.setItemResId(R.drawable.cxsclt2).setItemActionId(CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW));
	}

	/**
	 * 点击右键菜单项时要执行的操作。
	 *
	 * @param item MenuItem
	 */
	protected void fireContextMenuItemSelected_forListView(MenuItem item) {
		// The row is read from the provider's list with the index saved at long-press, the same
		// list the adapter shows.
		ArrayListObservable<AlarmsProvider.AlarmMessageDto> alarmDatas = MyApplication
				.getInstance(this).getIMClientManager().getAlarmsProvider()
				.getAlarmsData();

		AlarmsProvider.AlarmMessageDto currentItemDto = alarmDatas
				.getDataList().get(current_position_index);

		switch (item.getItemActionId()) {
			case CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW:
				// System-defined alarm types cannot be deleted and only get an info toast; other
				// rows are removed by index with true passed to removeAlarm.
				if (currentItemDto != null
						&& AlarmsProvider
						.isSystemDefineAlarm(currentItemDto
								.getMessageType())) {
					WidgetUtils
							.showToast(
									this,
									getString(R.string.main_alarms_list_view_cant_delete_systemdefine),
									WidgetUtils.ToastType.INFO);
				} else {
					MyApplication
							.getInstance(this)
							.getIMClientManager()
							.getAlarmsProvider()
							.removeAlarm(
									this,
									current_position_index,
									true);
				}
				break;
			// 置顶
			case CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW:
				// After the provider updates the pin flag, the adapter is redrawn so the pin icon
				// and row order are shown.
				MyApplication.getInstance(this)
						.getIMClientManager().getAlarmsProvider()
						.setAlwaysTop(this, true, currentItemDto);
				listAdapter.notifyDataSetChanged();
				break;
			// 取消置顶
			case CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW:
				MyApplication
						.getInstance(this)
						.getIMClientManager()
						.getAlarmsProvider()
						.setAlwaysTop(this, false, currentItemDto);
				listAdapter.notifyDataSetChanged();
				break;
			// 设为已读
			case CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW:
				// Marks the row read or unread through the provider, then redraws so the badge
				// matches.
				MyApplication
						.getInstance(this)
						.getIMClientManager()
						.getAlarmsProvider()
						.setupReadOrUnread(this,
								currentItemDto, true);
				listAdapter.notifyDataSetChanged();
				break;
			// 设为未读
			case CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW:
				MyApplication
						.getInstance(this)
						.getIMClientManager()
						.getAlarmsProvider()
						.setupReadOrUnread(this,
								currentItemDto,false);
				listAdapter.notifyDataSetChanged();
				break;
		}
	}

	/**
	 * 网络连接状态radio及下线等信息UI操作包装类.
	 * <p>
	 * 使用这个包装有目的是把与本包装类有关的代码放在一处，提高了代码的可读性 .同时减少主界面Activity的代码量
	 * 和复杂度。
	 *
	 */
	private static class NetConnectionFaildHintWrapper {
		private Activity parentActivity = null;

		private ViewGroup layoutOfNetFaild = null;

		public NetConnectionFaildHintWrapper(Activity parentActivity) {
			this.parentActivity = parentActivity;

			// Views are found and the click listener set before refreshUI, so the banner shows the
			// current state as soon as it is built.
			this.initViews();
			this.initListeners();

			// 开始显示
			this.refreshUI();
		}

		private void initViews() {
			this.layoutOfNetFaild = (ViewGroup) parentActivity
					.findViewById(R.id.main_alarms_list_netFaildRL);
		}

		private void initListeners() {
			layoutOfNetFaild.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the banner opens the system settings screen.
					parentActivity
							.startActivity(new Intent(
									android.provider.Settings.ACTION_SETTINGS));
				}
			});
		}

		/**
		 * 根据当前与服务器的连接状态显示或隐藏网络连接失败提示。
		 */
		public void refreshUI() {
			// Reads the live connection state from ClientCoreSDK on each call; visible only while
			// disconnected.
			if (!ClientCoreSDK.getInstance().isConnectedToServer()) {
				this.layoutOfNetFaild.setVisibility(View.VISIBLE);
			} else {
				this.layoutOfNetFaild.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * "群公告"相关UI封装类。
	 * <p>
	 * 使用这个包装有目的是把与本包装类有关的代码放在一处，提高了代码的可读性 .同时减少主界面Activity的代码量
	 * 和复杂度。
	 *
	 */
	private static class BBSAlarmUIWrapper {
		/**
		 * Static wrapper for the world-channel strip; its loader takes 1024 as its second
		 * constructor argument.
		 */
		private Activity parentActivity = null;

		private ViewGroup layoutOfBBSAlarm = null;

		private ViewGroup layoutOfMessage = null;
		private ViewGroup layoutOfClickHint = null;

		private ImageView viewMessageAlarmHeadIcon = null;
		private TextView viewMessageAlarmDate = null;
		private TextView viewMessageAlarmFlagNum = null;
		private TextView viewMessageAlarmTitle = null;
		private TextView viewMessageAlarmMsg = null;
		private ImageView viewSilence = null;

		protected AsyncBitmapLoader asyncLoader = null;

		public BBSAlarmUIWrapper(Activity parentActivity) {
			this.parentActivity = parentActivity;

			this.asyncLoader = new AsyncBitmapLoader(AvatarHelper
					.getUserAvatarSavedDirHasSlash(this.parentActivity),
					1024);

			this.initViews();
			this.initListeners();
		}

		private void initViews() {
			layoutOfBBSAlarm = (ViewGroup) parentActivity.findViewById(R.id.main_alarms_list_bbsLL);
			layoutOfMessage = (ViewGroup) parentActivity.findViewById(R.id.main_alarms_list_bbs_messageLL);
			layoutOfClickHint = (ViewGroup) parentActivity.findViewById(R.id.main_alarms_list_bbs_clickHintLL);
			viewMessageAlarmHeadIcon = (ImageView) parentActivity.findViewById(R.id.main_alarms_list_bbs_headIconView);
			viewMessageAlarmDate = (TextView) parentActivity.findViewById(R.id.main_alarms_list_bbs_dateView);
			viewMessageAlarmFlagNum = (TextView) parentActivity.findViewById(R.id.main_alarms_list_bbs_flagNumView);
			viewMessageAlarmTitle = (TextView) parentActivity.findViewById(R.id.main_alarms_list_bbs_titleView);
			viewMessageAlarmMsg = (TextView) parentActivity.findViewById(R.id.main_alarms_list_bbs_msgView);
			viewSilence = (ImageView) parentActivity.findViewById(R.id.main_alarms_list_bbs_silenceView);
		}

		private void initListeners() {
			// 点击进入世界频道
			layoutOfBBSAlarm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the strip opens group chat for GroupEntity.WORLD_CHAT_GID, titled
					// with the default world-chat entity's name.
					parentActivity.startActivity(IntentFactory.createGroupChatIntent(parentActivity,
							GroupEntity.WORLD_CHAT_GID, GroupsProvider.getDefaultWorldChatEntity().getG_name()));
				}
			});
		}

		/**
		 * 刷新静音按钮状态。
		 */
		private void refreshSilenceUI() {
			// The silence icon shows when the world channel's message tone is off, otherwise the
			// member icon.
			if (!PreferencesToolkits
					.isGroupMsgToneOpen(parentActivity, GroupEntity.WORLD_CHAT_GID)) {
				viewSilence.setImageResource(R.drawable.bbs_chatting_layout_silence_icon);
			} else {
				viewSilence.setImageResource(R.drawable.bbs_chatting_layout_member_icon);
			}
		}

		/**
		 * 界面onResume时本方法需要被调用必要的逻辑操作。
		 */
		private void onParentResume() {
			// Called from the activity's onResume so a tone change made in another screen appears
			// here.
			this.refreshSilenceUI();
		}

		/**
		 * 设置群公告消息是否可见。
		 *
		 * @param visible true表示可见，否则不可见
		 */
		private void setMessageAlarmVisible(boolean visible) {
			// The message area and the click hint replace each other; exactly one is visible after
			// each call.
			if (visible) {
				this.layoutOfMessage.setVisibility(View.VISIBLE);
				this.layoutOfClickHint.setVisibility(View.GONE);
			} else {
				this.layoutOfMessage.setVisibility(View.GONE);
				this.layoutOfClickHint.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * 刷新UI以显示最新的数据。
		 *
		 * @param data 新的要展示的数据
		 */
		public void refreshData(AlarmsProvider.AlarmMessageDto data) {
			// The extra object is cast to String and used as the uid for the avatar URL; a null
			// summary switches the strip to its click hint instead.
			if (data != null) {
				this.viewMessageAlarmDate.setText(data.getDateHuman());
				this.viewMessageAlarmFlagNum.setText(data.getFlagNum());
				this.viewMessageAlarmTitle.setText(data.getTitle());

				this.viewMessageAlarmMsg.setText(data.getMsgContent());

				// Counts of 0 or less hide the badge, though the text is still set above.
				if (CommonUtils.getIntValue(data.getFlagNum()) <= 0) {
					this.viewMessageAlarmFlagNum.setVisibility(View.GONE);
				} else {
					this.viewMessageAlarmFlagNum.setVisibility(View.VISIBLE);
				}

				// 头像加载
				Bitmap bitmap = asyncLoader
						.loadBitmap(this.viewMessageAlarmHeadIcon,
								AvatarHelper
										.getUserAvatarDownloadURL(this.parentActivity,
												(String) data
														.getExtraObj()),
								null,
								new AsyncBitmapLoader.ImageCallBack() {
									public void imageLoad(ImageView imageView,
														  Bitmap bitmap) {
										// Late-arriving avatars are rounded before display,
										// matching the immediate path below.
										imageView.setImageBitmap(ToolKits.toRound(parentActivity, bitmap));
									}
								},
								100, 100);
				Bitmap bitmap1=ToolKits.toRound(parentActivity,bitmap);
				// When rounding gives no bitmap the default round avatar is shown until the
				// callback supplies the real one.
				if (bitmap1==null) {
					this.viewMessageAlarmHeadIcon.setImageResource(R.drawable.default_avatar_yuan_50_3x);
				}else{
					this.viewMessageAlarmHeadIcon.setImageBitmap(bitmap1);
				}

				this.setMessageAlarmVisible(true);
			} else {
				this.setMessageAlarmVisible(false);
			}
		}
	}
}
