/*
 * Runs a one-to-one chat screen for a single friend, whose uid, incoming-voice-call flag and call
 * timestamp are read from the launch intent before initViews builds the UI around that uid.
 * Messages live in a shared ArrayListObservable obtained from the messages provider. The list
 * adapter reads that collection, and an observer registered in initToFriend refreshes and scrolls
 * the list until deInitToFriend removes it on destroy. onResume and onPause form a strict pair:
 * one registers the video, voice and file-status observers, the front-chat uid and a wake lock,
 * and the other clears or releases every one of them. The input row switches between the soft
 * keyboard, an emoji panel and a more-functions panel. A long press opens a floating menu at the
 * last touch-down point, and activity results route photo, gift, file and short-video outcomes to
 * their senders.
 */
package com.solnodor.chengxinchat.logic.chat_friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.solnodor.chengxinchat.logic.chat_friend.impl.EmojiUIWrapper;
import com.solnodor.chengxinchat.logic.chat_friend.impl.MoreUIWrapper;
import com.solnodor.chengxinchat.logic.chat_friend.impl.ObserverProvider;
import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;
import com.solnodor.chengxinchat.logic.chat_friend.vv.IRealTimeVoiceWrapper;
import com.solnodor.chengxinchat.logic.chat_friend.vv.RealTimeVoiceWrapper;
import com.solnodor.chengxinchat.logic.chat_friend.vv.VoiceCallOutDialog;
import com.solnodor.chengxinchat.logic.chat_root.AbstractChattingListAdapter;
import com.solnodor.chengxinchat.logic.chat_root.impl.UnreadMessageBallonWrapper;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.chat_root.sendfile.SendFileProcessor;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.SendImageWrapper;
import com.solnodor.chengxinchat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.solnodor.chengxinchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.solnodor.chengxinchat.logic.chat_root.utils.AvatarGetWrapper;
import com.solnodor.chengxinchat.logic.chat_root.utils.ReSendHelper;
import com.solnodor.chengxinchat.network.http.async.QueryFriendInfo;
import com.solnodor.chengxinchat.permission.PermissionManager;
import com.solnodor.chengxinchat.utils.IntentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

public class FriendChattingActivity extends DataLoadableActivity
{
    /**
     * Log tag used by most of this class's log calls.
     */
    private static final String TAG = FriendChattingActivity.class.getSimpleName();

    /** 与复制文本菜单项对应的唯一ID */
    final private int CONTEXT_MENU_ID_COPY = 1;

    /** 点击消息时用于显示菜单 */
    private Point floatMenuShowPoint = new Point();

    /** 与聊天界面的列表视图的Id对应 */
    private ListView listView;
    /** 列表视图的适配器 */
    private FriendChattingListAdapter listAdapter;

    /**
     * 电源管理器
     */
    private PowerManager powerManager = null;
    /**
     * 唤醒锁
     */
    private PowerManager.WakeLock wakeLock = null;
    /** 与聊天界面的“发送消息按钮”业务控件的Id对应 */
    private Button btnSend;
    /** 与聊天界面的“+”按钮业务控件的Id对应 */
    private Button btnOpenPlusFunctions;
    /**
     * Pressing it goes through the finish() override, so an ongoing voice call still asks for
     * confirmation first.
     */
    private Button btnBackToFriends;
    /**
     * Opens the friend's profile by running the friend-info query for friendUIDForInit.
     */
    private Button btnSeeMore;
    /** 与聊天界面的“发送图片按钮”业务控件的Id对应 */
    private Button btnSendImage;
    /**
     * 语音录制按钮
     */
    private Button btnSendVoice;
    /** 与聊天界面的“消息编辑框”业务控件的Id对应 */
    private EditText txtMsg;

    /** 未读消息提示框包装器 */
    private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;
    /**
     * Title shows the friend's remark when one is stored and non-empty, otherwise the nickname.
     * Tapping it closes the screen.
     */
    private TextView viewNickName;
    private TextView viewLiveStatus;

    /** 由发送图片所需要用到的东西的包装工具 */
    private SendImageWrapper menuWindowForSendPic = null;
    /** 语音录制对话框（仿微信UI）*/
    private SendVoiceDialog sendVoiceDialog = null;

    /**
     * Root layout handed to SendImageWrapper as the parent view for its photo UI.
     */
    private LinearLayout layoutChattingRoot = null;

    /** 与此界面跳转关联的数据 */
    private String friendUIDForInit = null;
    /**
     * Taken from index 1 of the parsed chat intent. When true, initViews shows either an
     * expired-call dialog or the live incoming-call prompt.
     */
    private boolean startupRealTimeVoiceBeCallingForInit = false;
    /**
     * Millisecond timestamp of the incoming call, from index 2 of the parsed intent. initViews
     * compares it with the current time against a 26000 ms limit.
     */
    private long startupRealTimeVoiceBeCallingTimeForInit = 0;

    /** 与此聊天界面关联的聊天数据集 */
    private ArrayListObservable<ChatMsgEntity> chattingDatas = null;
    /** 此好友（聊友）数据的观察者 */
    private Observer chattingDatasObserver = null;

    /** 对方和自己的头像包装器 */
    private AvatarGetWrapper avatarGetWrapper = null;
    /** 好友的在线状态观察者 */
    private Observer friendsLiveStatusChangeObs = createFriendsLiveStatusChangeObs();

    /** 消息输入框功能区（“文字输入框”以下部份的UI） */
    private FrameLayout layoutbottomContent = null;
    /**
     * Hosts the emoji panel, separate from layoutbottomContent which hosts the more-functions
     * panel. Each open path hides the other panel so that only one shows at a time.
     */
    private FrameLayout layoutbottomContent1 = null;
    /** 点击消息输入框右边的“+”按钮时的UI */
    private MoreUIWrapper moreUIWrapper = null;
    /**
     * Emoji panel. Picking an entry stores the matching drawable as a PNG file and adds it to the
     * chat as an image message.
     */
    private EmojiUIWrapper emojiUIWrapper = null;

    /**
     * Created lazily by the first gift action and reused afterwards. It receives the parent's
     * resume, pause and activity-result events through its forParent methods.
     */
    private GiftsToolsPopupWindow giftsToolsPopupWindow = null;

    /** 收到礼物观察者（通用UI） */
    private Observer receivedGiftObserverForCommonUI = new ObserverProvider.ReceivedGiftObserverForCommonUI(this);

    /**
     * Created in initViews. onDestroy calls stopNoConfirm on it without a null check, so initViews
     * must have run before the screen is destroyed.
     */
    private IRealTimeVoiceWrapper realTimeVoiceWrapper = null;
    /** 实时语音聊天被邀请观察者 */
    private Observer realTimeVoiceChatRequestObserver = null;

    /** 点对点视频聊天被邀请观察者 */
    private Observer videoChatRequestObserver = new ObserverProvider.VideoChatRequestObserver(this);

    /** 文件上传状态变化事件观察者 */
    private Observer fileStatusChangedObserver = createFileStatusChangedObserver();


    /**
     * Registers the received-gift observer with the IM transfer listener for the whole lifetime of
     * the screen. onDestroy clears it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 收到礼物观察者（通用UI）
        MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setReceivedGiftObserverForCommonUI(receivedGiftObserverForCommonUI);
        // 【礼物菜单工具面板】窗口父界面恢复事件
        if(giftsToolsPopupWindow != null)
            giftsToolsPopupWindow.forParentResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is recomputed on every resume because the remark may have changed while
        // another screen was in front. It uses the same remark-or-nickname rule as initToFriend.
        RosterElementEntity friendRee = MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(friendUIDForInit);
        if(friendRee != null) {
            // A REMARKS entry wins only when it is non-null and its string form is non-empty. For
            // example, a remark of "" falls back to the nickname.
            if(MyApplication.REMARKS.get(friendRee.getUser_uid())!=null){
                if (String.valueOf(MyApplication.REMARKS.get(friendRee.getUser_uid())).equals("")) {
                    viewNickName.setText(friendRee.getNickname());
                }else{
                    viewNickName.setText(String.valueOf(MyApplication.REMARKS.get(friendRee.getUser_uid())));
                }
            }else {
                viewNickName.setText(friendRee.getNickname());
            }
        }
        // 设置当前前台聊天对象的UID
        MyApplication.getInstance(this).getIMClientManager().setCurrentFrontChattingUserUID(this.friendUIDForInit);
        // 设置“点对点视频聊天”请求观察者
        MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setVideoChatRequestObserver(this.videoChatRequestObserver);
        // 设置“实时语音”请求观察者
        MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setRealTimeVoiceChatRequestObserver(this.realTimeVoiceChatRequestObserver);
        // 设置好友在线状态的“观察者”
        RosterElementEntity.setLiveStatusChangeObs(this.friendsLiveStatusChangeObs);

        // Only the foreground chat gets upload-status callbacks. onPause sets this back to null.
        MyApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(this.fileStatusChangedObserver);
        // 防止锁屏
        wakeLock.acquire();

        /** 清除自己所有关于此好友消息的提示数 */
        MyApplication.getInstance(FriendChattingActivity.this).getIMClientManager().getAlarmsProvider()
                .resetChatMessageFlagNum(FriendChattingActivity.this.friendUIDForInit);

        // 刷新最新好友在线状态ui显示
        refreshLiveStatusUIAuto();
    }

    /**
     * Undoes everything onResume registered, in the same groups, and releases the wake lock. An
     * acquire without a matching release would keep the screen awake after the user leaves.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.getInstance(this).getIMClientManager().setCurrentFrontChattingUserUID(null); // 清空当前前台聊天对象的ID
        MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setVideoChatRequestObserver(null); // 清空“点对点视频聊天”请求观察者
        MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setRealTimeVoiceChatRequestObserver(null); // 清空“实时语音”请求观察者

        MyApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(null);
        // 取消防止锁屏
        wakeLock.release();

        // Hides the recording dialog but keeps the instance for reuse. onDestroy dismisses it for
        // good.
        if(sendVoiceDialog != null)
            sendVoiceDialog.hide();
    }

    /**
     * Releases the resources built in initViews. super.onDestroy runs last so the helpers are torn
     * down while the activity is still intact.
     */
    @Override
    protected void onDestroy()
    {
        // Frees the avatar bitmaps that the list adapter reads through getLocalAvatarBitmap and
        // getFriendAvatarBitmap.
        avatarGetWrapper.releaseAvatarBitmap();

        // 退出界面时强制终止语音聊天
        realTimeVoiceWrapper.stopNoConfirm(true);

        /** 释放语音对话框的资源 */
        if(sendVoiceDialog != null)
            sendVoiceDialog.dismiss();

        // 释放聊天列表适配器的资源
        if(listAdapter != null)
            listAdapter.forParentDestroy();

        // 注销聊天数据观察者
        deInitToFriend(friendUIDForInit);

        // 收到礼物观察者-通用UI变更逻辑
        MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setReceivedGiftObserverForCommonUI(null);
        // 【礼物菜单工具面板】窗口父界面暂停事件
        if(giftsToolsPopupWindow != null)
            giftsToolsPopupWindow.forParentPause();

        // Called after the observers are cleared, so no callback reaches a destroyed activity
        // through those registrations.
        super.onDestroy();
    }

    /**
     * While a voice call is in progress, closing the screen first asks the user. "Yes" ends the
     * call and closes, and "No" leaves the screen open.
     */
    @Override
    public void finish()
    {
        // 后台有实时聊天语音正在进行中时的友好提示
        if(realTimeVoiceWrapper != null && realTimeVoiceWrapper.isTalking()){
            new AlertDialog.Builder(FriendChattingActivity.this)
                    .setTitle(R.string.general_prompt)
                    .setMessage(getString(R.string.real_time_chat_end_chatting))
                    .setPositiveButton(R.string.general_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton)
                                {
                                    realTimeVoiceWrapper.stopNoConfirm(true);
                                    // Calls the superclass directly so this override's
                                    // confirmation check is not entered a second time.
                                    FriendChattingActivity.super.finish();
                                }
                            })
                    .setNegativeButton(getString(R.string.general_no), null).show();
        }
        else
        {
            super.finish();
        }
    }

    @Override
    protected void initDataFromIntent()
    {
        // parseChatIntent returns a list in a fixed order: uid, Boolean call flag, Long call time.
        // A null or differently typed entry makes the casts or unboxing below throw.
        ArrayList intentDatas = IntentFactory.parseChatIntent(getIntent());
        friendUIDForInit = (String)intentDatas.get(0);
        startupRealTimeVoiceBeCallingForInit = (Boolean)intentDatas.get(1);
        startupRealTimeVoiceBeCallingTimeForInit = (Long)intentDatas.get(2);
    }

    /**
     * Order matters here. The adapter must exist before initToFriend fills it, the voice wrapper
     * must exist before the request observer that wraps its layout, and the wake lock must be
     * created before onResume acquires it.
     */
    @Override
    protected void initViews()
    {
        setContentView(R.layout.chatting_list_view);

        txtMsg = (EditText) findViewById(R.id.chatting_list_view_msgEdit);
        btnSendImage = (Button) findViewById(R.id.chatting_list_view_sendImgBtn);
        btnSendVoice = (Button) findViewById(R.id.chatting_list_view_voiceRecordBtn);
        btnSend = (Button) findViewById(R.id.chatting_list_view_sendBtn);
        btnOpenPlusFunctions = (Button) findViewById(R.id.chatting_list_view_plusBtn);
        viewNickName = (TextView)findViewById(R.id.chatting_list_view_nickNameView);

        btnBackToFriends = (Button) findViewById(R.id.chatting_list_view_backToFriendsBtn);
        btnSeeMore = (Button) findViewById(R.id.chatting_list_view_seeMoreBtn);

        layoutChattingRoot = (LinearLayout) findViewById(R.id.chatting_list_view_rootLL);
        layoutbottomContent = (FrameLayout) findViewById(R.id.chatting_list_view_bottomContentFL);
        layoutbottomContent1 = (FrameLayout) findViewById(R.id.chatting_list_view_bottomContentFL1);

        listView = (ListView) findViewById(R.id.chatting_list_view_listView);
        // Creates a placeholder data set and the adapter. initToFriend later replaces the data
        // with the provider's collection.
        initListViewAndAdapter();

        // Loads both avatars for the adapter's message rows before any messages are shown.
        avatarGetWrapper = new AvatarGetWrapper(this, friendUIDForInit);
        avatarGetWrapper.refreshAvatar(true);

        // If the uid is not a friend, this shows a dialog that finishes on confirm. The remaining
        // setup still runs.
        initToFriend();

        // 初始化实时语音聊天管理器
        realTimeVoiceWrapper = new RealTimeVoiceWrapper(this);
        // 初始化实时语音聊天请求观察者
        realTimeVoiceChatRequestObserver = new ObserverProvider.RealTimeVoiceChatRequestObserver(this
                , realTimeVoiceWrapper.getLayoutOfRealTimeVoiceOpr(), realTimeVoiceWrapper);
        // Example: a call notification stamped 30 s before the screen opened gives 30000 > 26000,
        // so the expired-call dialog is shown instead of the ringing prompt.
        if(startupRealTimeVoiceBeCallingForInit){
            // * ！超时检查（超过26秒就不再弹出实时语音聊天提示框）
            if(System.currentTimeMillis() - startupRealTimeVoiceBeCallingTimeForInit > 26000L)
            {
                // The expired case offers to send a preset reply text. It passes a null observer,
                // so the input box is left untouched.
                new AlertDialog.Builder(FriendChattingActivity.this)
                        .setTitle($$(R.string.general_prompt))
                        .setMessage($$(R.string.real_time_chat_be_request_from_notification_timeout_hint))
                        .setPositiveButton($$(R.string.real_time_chat_be_request_from_notification_timeout_hint_btn)
                                , new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        sendPlainTextMessageImpl($$(R.string.real_time_chat_be_request_from_notification_timeout_hint_message)
                                                , null);
                                    }
                                }).setNegativeButton($$(R.string.general_cancel), null).show();
            }
            // OK，请求没有过期（是最近26秒内的）就给与提示弹框
            else
            {
                // Hands the friend uid to the same observer that onResume registers for live voice
                // requests, so the prompt goes through that observer's handling.
                if(realTimeVoiceChatRequestObserver != null)
                    realTimeVoiceChatRequestObserver.update(null, this.friendUIDForInit);
            }
        }

        // 初化发送“图片”功能时所需的东西
        menuWindowForSendPic = new SendImageWrapper(FriendChattingActivity.this, layoutChattingRoot
                , friendUIDForInit, "0");

        // 防止屏幕休眠
        this.powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on while chatting. It is acquired in onResume and
        // released in onPause.
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Rainbowchat:My Lock");

        // 初始化聊天附加功能区UI
        initChatFunctionsUI();

        // 数据加载任务立即执行标志（false时表示onCreate中不自动开始执行加载任务）
        setLoadDataOnCreate(false);
        // With automatic loading off, queryData and refreshToView do nothing. initData fetches the
        // coin balance instead.
        initData();
    }

    /**
     * Posts the local uid to the getCoins endpoint. An empty response is ignored. Only a code
     * equal to the string "200" updates the local user's Chengxinbi, with "msg" parsed as an
     * integer.
     */
    private void initData() {
        Map<String,String> map = new HashMap<String,String>();
        map.put("uid",MyApplication.ID);
        TheAsyncTask myAsyncTask = new TheAsyncTask<>("POST", MyApplication.HTTP_ROOT + "/chengxinService/user/getCoins", map);
        myAsyncTask.setGetResponseListener(new TheAsyncTask.GetResponse() {
            @Override
            public void Success(String res) {
                if (!res.equals("")) {
                    Map<String, Object> map = DataTransfer.getMapForJson(res);
                    if(map.get("code").equals("200")){
                        String str=map.get("msg").toString();
                        MyApplication.getInstance(FriendChattingActivity.this).getIMClientManager().getLocalUserInfoT().setChengxinbi(Integer.parseInt(str));
                    }
                }
            }
        });
    }
    /**
     * Wires the title, header buttons, input row and list gestures. It relies on the wrappers and
     * adapter that initViews created.
     */
    @Override
    protected void initListeners()
    {
        // Shared by the see-more button, and runs the friend-info query without any extra
        // arguments beyond the uid.
        View.OnClickListener lisToSeeFriendInfo = new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // 查看好友信息
                new QueryFriendInfo(FriendChattingActivity.this).execute(false, null, friendUIDForInit);
            }
        };

        // 点击昵称时返回
        viewNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the finish() override, so voice-call confirmation still applies.
                finish();
            }
        });

        // 点右上角按钮，可直接看好友信息
        btnSeeMore.setOnClickListener(lisToSeeFriendInfo);

        btnSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Sends the input box text and clears the box only when the send reports success.
                doSendTextMessage();
            }
        });

        btnBackToFriends.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                finish();
            }
        });

        // 表情面板
        btnSendImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 先把“软键盘”收起来并把“更多功能界面”隐藏起来
                ToolKits.hideInputMethod(FriendChattingActivity.this, txtMsg);
                // The emoji button hides the keyboard and the more panel, then toggles the emoji
                // panel, so at most one bottom panel is open.
                moreUIWrapper.hide();
                emojiUIWrapper.auto();

                // 列表滑动到最后一行
                listAdapter.showLastItem();
            }
        });

        // 发送语音
        btnSendVoice.setOnClickListener(new View.OnClickListener()
        {
            // Recording needs the audio permission. The observer runs once permission is
            // available, and the recording dialog is created once and then reused.
            @Override
            public void onClick(View v)
            {
                // 1：判断“录音”权限是否存在
                PermissionManager.requestPermission_RECORD_AUDIO(FriendChattingActivity.this, new Observer() {
                    @Override
                    public void update(final Observable o, final Object arg) {
                        // 列表滑动到最后一行
                        listAdapter.showLastItem();

                        // 语音录制对话框（仿微信UI）
                        if(sendVoiceDialog == null)
                        {
                            sendVoiceDialog = new SendVoiceDialog(FriendChattingActivity.this, friendUIDForInit, "0");
                        }

                        sendVoiceDialog.show();
                    }
                }, null);

            }
        });

        // Sets up the plus button, input box watchers and list touch handling.
        initChatFunctionsLisnter();

        // 设置长按列表项事件
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            // Returns true in every case so the long press is consumed. Positions that fail
            // checkIndexValid, null entries and msgType 14 show no menu.
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int listItemPosition, long id)
            {
                if(listAdapter.checkIndexValid(listItemPosition))
                {
                    final ChatMsgEntity d =((ChatMsgEntity)listAdapter.getListData().get(listItemPosition));
                    if(d != null && d.getMsgType() != 14)
                    {
                        // Menu ids: 1 copy (types 0 and 2 only), 4 recall (own recent messages
                        // only), 2 forward and 3 delete (always added).
                        ArrayList<MenuItem> menuItemList = new ArrayList<MenuItem>();
                        if(d.getMsgType() == 2
                                || d.getMsgType() == 0){
                            menuItemList.add(new MenuItem().setItem("复制").setItemActionId(CONTEXT_MENU_ID_COPY));
                        }
                        // Example: a message sent 90000 ms ago is within 2*60*1000 = 120000 ms and
                        // can be recalled; one sent 150000 ms ago cannot.
                        long time = System.currentTimeMillis();

                        // 自己发出的2分钟内的消息可撤回
                        if (d.getName().equals(ChatMsgEntity.NAME_MYSELF)&&(time - d.getDate()<=(2*60*1000))) {
                            menuItemList.add(new MenuItem().setItem("撤回").setItemActionId(4));
                        }
                        menuItemList.add(new MenuItem().setItem("转发").setItemActionId(2));
                        menuItemList.add(new MenuItem().setItem("删除").setItemActionId(3));

                        // Appears at the raw touch-down point stored in dispatchTouchEvent, so the
                        // menu opens where the finger pressed.
                        final FloatMenu floatMenu = new FloatMenu(FriendChattingActivity.this);
                        floatMenu.items(menuItemList);

                        floatMenu.setOnItemClickListener(new FloatMenu.OnItemClickListener()
                        {
                            @Override
                            public void onClick(View v,final int menuItemPosition)
                            {
                                // Resolves the tapped row back to its action id, so the menu order
                                // can change without breaking the switch.
                                MenuItem mi = menuItemList.get(menuItemPosition);
                                if(mi != null)
                                {
                                    switch (mi.getItemActionId())
                                    {
                                        // 复制菜单项的点击
                                        case CONTEXT_MENU_ID_COPY:
                                        {
                                            // Copies the entity's text, which is why copy is
                                            // offered only for the text-bearing types 0 and 2.
                                            ToolKits.copyTextToClipborad(FriendChattingActivity.this, d.getText());
                                            WidgetUtils.showToast(FriendChattingActivity.this, "复制成功", WidgetUtils.ToastType.OK);
                                            break;
                                        }
                                        // 转发到好友
                                        case 2:
                                        {
                                            Intent intent = new Intent();
                                            Bundle bundle = new Bundle();
                                            // Passes the whole entity as the serialized "msg"
                                            // extra, so ChatMsgEntity must stay Serializable for
                                            // forwarding to work.
                                            bundle.putSerializable("msg", d);
                                            intent.putExtras(bundle);
                                            startActivity(intent.setClass(FriendChattingActivity.this, ForwardFriendActivity.class));
                                            break;
                                        }
                                        // 删除消息
                                        case 3:
                                        {
                                            // Removes by the position captured at long-press time,
                                            // then repaints the list.
                                            listAdapter.removeItem(listItemPosition);
                                            // 刷新列表中的消息条目
                                            listAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                        // 撤回消息
                                        case 4:
                                        {
                                            // Recall identifies the message by its protocol
                                            // fingerprint. The query carries the friend uid as
                                            // dest_id and the local phone number as src_uid.
                                            new TheAsyncTask<>("GET", MyApplication.HTTP_ROOT + "/chengxinService/withdraw/message?fingerprint="+d.getFingerPrintOfProtocal()+"&dest_id="+friendUIDForInit+"&name=&src_uid="+ MyApplication.phoneNum);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        });
                        floatMenu.show(floatMenuShowPoint);
                    }
                }
                // Consuming the event stops a normal item click from firing after the long press.
                return true;
            }
        });
    }
    /**
     * Creates an empty data set when none exists yet, so the adapter's getChattingDatas is
     * non-null before initToFriend swaps in the provider's collection.
     */
    private void initListViewAndAdapter()
    {
        if(chattingDatas == null)
            chattingDatas = new ArrayListObservable<ChatMsgEntity>();

        // 初始化“未读消息”浮动按钮
        unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(FriendChattingActivity.this, R.id.chatting_list_view_unreadBallonBtn)
        {
            @Override
            protected void fireOnClickBallon()
            {
                if(listAdapter != null)
                    listAdapter.showLastItem();
            }
        };

        // Bound to the friend uid, which the adapter also uses for resending.
        listAdapter = new FriendChattingListAdapter(FriendChattingActivity.this, listView, friendUIDForInit);
        listView.setAdapter(listAdapter);
    }

    // 初始化底部功能区（区别于文本按钮）
    private void initChatFunctionsUI()
    {
        // Every handled action hides the panel after it runs. The voice action repeats the same
        // permission-then-dialog flow as the voice button.
        moreUIWrapper = new MoreUIWrapper(FriendChattingActivity.this, layoutbottomContent)
        {
            @Override
            protected void fireChatFunctionsAction(int actionId)
            {
                switch (actionId)
                {
                    // 从“照片”获取
                    case MORE_ACTION_ID_IMAGE:
                        // Picking from the gallery returns through onActivityResult with
                        // REQUEST_CODE_CHOOSE_PHOTO.
                        menuWindowForSendPic.doChoosePhoto();
                        hide();
                        break;
                    // “拍照”获取
                    case MORE_ACTION_ID_PHOTO:
                        // Taking a photo returns through onActivityResult with
                        // REQUEST_CODE_TAKE_PHOTO.
                        menuWindowForSendPic.doTakePhoto();
                        hide();
                        break;
                    // “礼物”
                    case MORE_ACTION_ID_GIFT:
                        // Opens the gift panel anchored to the plus button.
                        doShowGiftsToolsPopupWindow();
                        hide();
                        break;
                    // 语音
                    case MORE_ACTION_ID_VOICE:
                        // 1：判断“录音”权限是否存在
                        PermissionManager.requestPermission_RECORD_AUDIO(FriendChattingActivity.this, new Observer() {
                            @Override
                            public void update(final Observable o, final Object arg) {
                                // 列表滑动到最后一行
                                listAdapter.showLastItem();

                                // 语音录制对话框（仿微信UI）
                                if(sendVoiceDialog == null)
                                {
                                    sendVoiceDialog = new SendVoiceDialog(FriendChattingActivity.this, friendUIDForInit, "0");
                                }

                                sendVoiceDialog.show();
                            }
                        }, null);
                        break;
                    default:
                        break;
                }
            }
        };

        // The action id selects a drawable by name. For example, id 3 resolves drawable "emoji3"
        // and is written as "emoji3.png" in the app's files directory.
        emojiUIWrapper = new EmojiUIWrapper(FriendChattingActivity.this, layoutbottomContent1)
        {
            @Override
            protected void fireChatFunctionsAction(int actionId)
            {
                /**
                 * 保存Bitmap至本地
                 */
                String newName= saveBitmapFile("emoji"+actionId);
                // A fresh protocol fingerprint gives each emoji message its own identity, even
                // when the same emoji is sent twice.
                final String fingerPring = Protocal.genFingerPrint();
                ChatDataHelper.addMsgItemToChat_TO_IMAGE(FriendChattingActivity.this, friendUIDForInit, newName, fingerPring);
            }
        };
    }
    /**
     * Looks up the drawable by name, writes it as a PNG into getFilesDir(), and returns only the
     * bare file name, not the full path. A failed write is only logged and the name is still
     * returned. An unknown name gives resource id 0, which getDrawable rejects with an exception.
     */
    public String saveBitmapFile(String fileName){
        Resources res = getResources();
        BitmapDrawable d = (BitmapDrawable) res.getDrawable(getResources().getIdentifier(fileName,"drawable", getPackageName()));
        Bitmap img = d.getBitmap();
        String fn = fileName+ ".png";
        String path = getFilesDir() + File.separator + fn;
        try {
            OutputStream os = new FileOutputStream(path);
            img.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
        } catch (Exception e) {
            Log.e("TAG", "", e);
        }
        return fn;
    }
    // 处理底部功能区（区别于文本按钮）的点击事件
    private void initChatFunctionsLisnter()
    {
        // Mirrors the emoji button: it hides the keyboard and the emoji panel, then toggles the
        // more panel.
        btnOpenPlusFunctions.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 先把“软键盘”收起来
                ToolKits.hideInputMethod(FriendChattingActivity.this, txtMsg);
                emojiUIWrapper.hide();
                moreUIWrapper.auto();

                // 列表滑动到最后一行
                listAdapter.showLastItem();
            }
        });

        /**
         * 点击消息输入框，弹出软键盘
         */
        txtMsg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 列表滑动到最后一行
                listAdapter.showLastItem();
                // 隐藏更多功能区和表情区
                moreUIWrapper.hide();
                emojiUIWrapper.hide();
            }
        });
        // Focus arriving by any route, not just a tap, closes both bottom panels so they never sit
        // under the keyboard.
        txtMsg.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    // 隐藏更多功能区和表情区
                    moreUIWrapper.hide();
                    emojiUIWrapper.hide();
                }
            }
        });
        // 监听EditText的输入，从而更新发送按钮或加按钮的外观
        txtMsg.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // All three callbacks re-check the button state. beforeTextChanged still sees the
                // old text, so it is the other two that reflect the new content.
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
                // 当有输入内容时(就没有必要显示“加”按钮了)，显示“发送”按钮，反之亦然
                String txt = txtMsg.getText().toString();
                // Example: typing the first character shows Send and hides "+"; clearing the box
                // after a successful send brings "+" back.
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

        // Down, move and up on the list all hide the keyboard and both panels. Returning false
        // leaves scrolling, clicks and long presses working.
        listView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                    {
                        // 当点击聊天记录和触摸了滑动时，统一隐藏软键盘及底部功能面板
                        ToolKits.hideInputMethod(FriendChattingActivity.this, txtMsg);
                        moreUIWrapper.hide();
                        emojiUIWrapper.hide();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                        break;
                }
                // 返回false，以使touch事件还能继续向下传送
                return false;
            }
        });
    }

    /**
     * 与聊天界面列表视图适配器对应的类，只保留于此
     * 而其它大量的、可共用的代码均放到了父类：AbstractChattingListAdapter里
     *
     */
    private class FriendChattingListAdapter extends AbstractChattingListAdapter
    {
        /**
         * Binds the shared adapter logic to this screen's list and friend uid.
         */
        public FriendChattingListAdapter(Activity context, ListView theListViewBtContact, String tempChatUIDForInit)
        {
            super(context, theListViewBtContact, tempChatUIDForInit, true);
        }

        @Override
        protected ArrayListObservable<ChatMsgEntity> getChattingDatas()
        {
            // Returns the activity's current field, so once initToFriend replaces it, the adapter
            // reads the provider's collection.
            return chattingDatas;
        }

        @Override
        protected Bitmap getLocalAvatarBitmap()
        {
            // Reads from avatarGetWrapper, whose bitmaps onDestroy releases.
            return avatarGetWrapper.getLocalAvatarBitmap();
        }

        @Override
        protected Bitmap getFriendAvatarBitmap()
        {
            // Reads from avatarGetWrapper, whose bitmaps onDestroy releases.
            return avatarGetWrapper.getFriendAvatarBitmap();
        }

        /**
         * Only types 4 (image) and 6 (voice) are sent. Any other type is ignored.
         */
        @Override
        protected void sendImageOrVoiceMessageAsyncImpl(int msgType
                , String imageOrVoiceFileName, String fingerPring)
        {
            // 4：图片消息，6：语音消息
            if(msgType == 4)
            {
                MessageHelper.sendImageMessageAsync((Activity)context, friendUIDForInit, imageOrVoiceFileName, fingerPring, null);
            }
            else if(msgType == 6)
            {
                MessageHelper.sendVoiceMessageAsync((Activity)context, friendUIDForInit, imageOrVoiceFileName, fingerPring, null);
            }
        }

        @Override
        protected void onScrollToBottom()
        {
            // Reaching the bottom means every new message is visible, so the unread bubble count
            // goes back to zero.
            if (unreadMessageBallonWrapper != null)
                unreadMessageBallonWrapper.resetUnreadCount();
        }

        @Override
        protected void reSendImpl(ChatMsgEntity entity)
        {
            // Resends to the adapter's own friendUID, which comes from the uid given to its
            // constructor.
            ReSendHelper.reSend((Activity)context, entity, friendUID);
        }
    }

    /**
     * 创建好友在线状态改变时的观察者对像。
     *
     * @return Observer
     */
    private Observer createFriendsLiveStatusChangeObs()
    {
        // Built during field initialization, before onCreate. onResume registers it through the
        // static RosterElementEntity.setLiveStatusChangeObs.
        return new ObserverProvider.FriendLiveStatusChangeObs()
        {
            @Override
            protected void fireOnline(String nickName, String friendUid)
            {
                // * 刷下UI界面
                refreshLiveStatusUI(true);

                Log.i(TAG, MessageFormat.format($$(R.string.chat_friend_on_line), nickName));
            }

            @Override
            protected void fireOffline(String nickName, String friendUid)
            {
                // * 刷下UI界面
                refreshLiveStatusUI(false);

                Log.d(TAG, MessageFormat.format($$(R.string.chat_friend_off_line), nickName));
            }
        };
    }

    /**
     * 创建文件状态改变时的观察者对像。
     *
     * @return Observer
     */
    private Observer createFileStatusChangedObserver()
    {
        // Refreshes the rows so upload progress changes show. It needs listAdapter, which
        // initViews has created before onResume registers this observer.
        return new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                // 刷新UI
                listAdapter.notifyDataSetChanged();
            }
        };
    }

    // 实时语音聊天的主调方发起方法
    private void doRealtimeVoiceChat()
    {
        // Refuses while a call is in progress. Otherwise it calls only a friend listed as online,
        // after the confirm dialog reports acceptance. The offline toast uses the name currently
        // shown in the title.
        RosterElementEntity friendRee = MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(friendUIDForInit);

        if(realTimeVoiceWrapper != null && realTimeVoiceWrapper.isTalking())
        {
            new AlertDialog.Builder(this)
                    .setTitle($$(R.string.general_faild))
                    .setMessage($$(R.string.real_time_chat_request_at_real_time_voice_chating_for_source))
                    .setPositiveButton($$(R.string.general_got_it), null).show();
            return;
        }

        // * 如果对方在线
        if(friendRee != null && friendRee.isOnline())
        {
            // * 要问下，以防止无故消息打扰到对方
            new VoiceCallOutDialog(this, friendUIDForInit)
            {
                @Override
                protected void fireWhenFriendAccept()
                {
                    // Starts as the calling side for friendUIDForInit, passing -1 for the third
                    // argument.
                    realTimeVoiceWrapper.start(true, friendUIDForInit, -1);
                }

                // 结束时的扩展动作
                @Override
                protected void fireEndExtra()
                {}
            }.show();
        }
        else
        {
            WidgetUtils.showToast(this, MessageFormat.format($$(R.string.general_lover_offline)
                    , String.valueOf(viewNickName.getText())), WidgetUtils.ToastType.WARN);
        }
    }

    // 视频聊天的主调方发起方法
    private void doRealtimeVideoChat()
    {
        // 正在语音中，不允许发起视频聊天呼叫
        if(realTimeVoiceWrapper != null && realTimeVoiceWrapper.isTalking())
        {
            new AlertDialog.Builder(this)
                    .setTitle($$(R.string.general_faild))
                    .setMessage($$(R.string.real_time_chat_request_at_real_time_voice_chating_for_source))
                    .setPositiveButton($$(R.string.general_got_it), null).show();
            return;
        }

        // Looks up the friend's roster entry to check whether they are online before opening the
        // video call-out screen.
        RosterElementEntity friendRee = MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(friendUIDForInit);
        if(friendRee.isOnline())
        {
            // 提交点对点视频聊天请求
            startActivity(IntentFactory.createVideoCallOutIntent(this, friendUIDForInit));
        }
        else
        {
            WidgetUtils.showToast(this, MessageFormat.format($$(R.string.general_lover_offline)
                    , String.valueOf(viewNickName.getText())), WidgetUtils.ToastType.WARN);
        }
    }

    // 即时提交发送文本消息数据包（点击发送按钮时）
    private void doSendTextMessage()
    {
        /** 先提交数据包 */
        sendPlainTextMessageImpl(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // 仿QQ：发送成功后把输入框清空
                txtMsg.setText("");
            }
        });
    }

    /**
     * The first call creates the panel, forwards a resume and loads the gift data once. Later
     * calls only show it again at the bottom center, anchored to the plus button.
     */
    public void doShowGiftsToolsPopupWindow()
    {
        if(this.giftsToolsPopupWindow == null)
        {
            this.giftsToolsPopupWindow = new GiftsToolsPopupWindow(false, FriendChattingActivity.this, friendUIDForInit);
            // 【礼物菜单工具面板】窗口父界面恢复事件
            this.giftsToolsPopupWindow.forParentResume();

            this.giftsToolsPopupWindow.loadGiftsData();
        }
        this.giftsToolsPopupWindow.showAtLocation(btnOpenPlusFunctions, Gravity.BOTTOM | Gravity.CENTER, 0, 0);
    }

    // 发送输入框中的文本消息
    protected void sendPlainTextMessageImpl(Observer sucessObs)
    {
        // Reads the input box at call time, so the text sent is whatever is in the box when Send
        // is pressed.
        sendPlainTextMessageImpl(txtMsg.getText().toString(), sucessObs);
    }

    // 即时提交发送文本消息数据包
    public void sendPlainTextMessageImpl(String message, Observer sucessObs)
    {
        // Every text send goes through this method, including the preset reply offered for an
        // expired call.
        MessageHelper.sendPlainTextMessageAsync(this, friendUIDForInit, message, sucessObs);
    }

    /**
     * 初始化与好友的聊天：显示昵称、在线状态并装载聊天记录。
     */
    private void initToFriend()
    {
        // For a uid that is not a friend, only the dialog is shown. The observer is never created,
        // so deInitToFriend skips removal.
        RosterElementEntity friendRee = MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(friendUIDForInit);

        // 【有效性检查】：检查“好友”关系是否存在
        if(friendRee == null)
        {
            new AlertDialog.Builder(FriendChattingActivity.this)
                    .setTitle($$(R.string.general_prompt))
                    .setMessage(MessageFormat.format($$(R.string.chat_has_been_not_lover_hint), friendUIDForInit))
                    .setPositiveButton($$(R.string.general_got_it)
                            , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    finish();
                                }
                            }).show();
        }
        else
        {
            if(MyApplication.REMARKS.get(friendRee.getUser_uid())!=null){
                if (String.valueOf(MyApplication.REMARKS.get(friendRee.getUser_uid())).equals("")) {
                    viewNickName.setText(friendRee.getNickname());
                }else{
                    viewNickName.setText(String.valueOf(MyApplication.REMARKS.get(friendRee.getUser_uid())));
                }
            }else {
                viewNickName.setText(friendRee.getNickname());
            }
            refreshLiveStatusUI(friendRee.isOnline());

            // Every change refreshes the list. Own outgoing messages always scroll to the end.
            // Incoming ones scroll only when the bottom is already visible, and otherwise an add
            // bumps the unread bubble by 1. Other update types only refresh.
            chattingDatasObserver = new Observer()
            {
                @Override
                public void update(Observable observable, Object data)
                {
                    listAdapter.notifyDataSetChanged();

                    if (data != null)
                    {
                        ArrayListObservable.UpdateDataToObserver<ChatMsgEntity> udto = (ArrayListObservable.UpdateDataToObserver<ChatMsgEntity>)data;
                        // * 如果是自己发出去的消息，滚动到底
                        if(udto.getExtraData() != null && udto.getExtraData().isOutgoing())
                        {
                            if(listAdapter != null)
                                listAdapter.showLastItem();
                        }
                        else
                        {
                            // 列表已经滚动在最底部时，来自好友的新消息到达数据源后，自动滚动列表，显示最底部的最新数据
                            if(listAdapter.isLastItemVisible())
                            {if(listAdapter != null)
                                listAdapter.showLastItem();
                            }
                            else if(udto != null && udto.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add)
                            {
                                if(unreadMessageBallonWrapper != null)
                                    unreadMessageBallonWrapper.addUnreadCount(1);
                            }
                        }
                    }
                }
            };

            // 获取当前聊天消息实体并注册数据改变通知
            chattingDatas = MyApplication.getInstance(this).getIMClientManager().getMessagesProvider().getMessages(FriendChattingActivity.this, friendRee.getUser_uid());
            // This registration must be undone in deInitToFriend; otherwise the shared collection
            // keeps notifying this activity after it is gone.
            chattingDatas.addObserver(chattingDatasObserver);
            // 装载消息列表数据
            listAdapter.setListData(chattingDatas.getDataList());
            // Shows the loaded history and scrolls to the newest message.
            listAdapter.notifyDataSetChanged();
            // Starts the screen at the newest message, so the unread bubble begins from the
            // bottom.
            listAdapter.showLastItem();
        }
    }

    /**
     * 注销在initToFriend()中注册到消息数据集合上的观察者。
     */
    private void deInitToFriend(String friendUIDForInit)
    {
        // Fetches the collection from the provider again by uid and removes the observer from it.
        // Both null checks cover the case where initToFriend found no friend.
        chattingDatas = MyApplication.getInstance(this).getIMClientManager().getMessagesProvider().getMessages(FriendChattingActivity.this, friendUIDForInit);;
        if(chattingDatas != null && chattingDatasObserver != null)
            chattingDatas.removeObserver(chattingDatasObserver);
    }

    /**
     * 根据好友当前的在线状态刷新界面。
     */
    private void refreshLiveStatusUIAuto()
    {
        // An unknown uid is shown as offline.
        RosterElementEntity friendRee = MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(friendUIDForInit);
        if (friendRee != null)
            refreshLiveStatusUI(friendRee.isOnline());
        else
            refreshLiveStatusUI(false);
    }

    private void refreshLiveStatusUI(boolean isOnline){
    }

    /**
     * Loading is turned off in initViews, so this query is a no-op returning null and
     * refreshToView does nothing.
     */
    @Override
    protected DataFromServer queryData(String... oParams){return null;}
    @Override
    protected void refreshToView(Object dataFromServer){}

    // 这里不需要创建菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu){return false;}

    /**
     * Routes each request code to its handler: photo codes to SendImageWrapper, 998 to the gift
     * panel, 999 to the file picker result and 997 to the short-video result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO || requestCode == SendImageWrapper.REQUEST_CODE_TAKE_PHOTO)
        {
            menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
        }
        else if(requestCode == 998)
        {
            // The gift panel only exists if the user opened it, so nothing is forwarded otherwise.
            if(giftsToolsPopupWindow != null)
                giftsToolsPopupWindow.forParentActivityResult();
        }
        // 文件选择结果
        else if(requestCode == 999)
        {
            if(data != null)
            {
                // Only the first selected path is sent, even when the "paths" list holds several.
                List<String> list = data.getStringArrayListExtra("paths");
                if(list != null && list.size()>0)
                {
                    Log.i(TAG, "【文件选择】选中了发送的文件"+list.get(0));

                    // 提交文件发送
                    new SendFileProcessor(this, "0", friendUIDForInit, null, list.get(0)).doSend();
                }
            }
            else
            {
                Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
            }
        }
        // 短视频录制结果
        else if(requestCode == 997)
        {
            if(data != null)
            {
                String shortVideoPath = data.getStringExtra("path");
                // Duration is in milliseconds and falls back to 0 when the extra is missing.
                long duration = data.getLongExtra("duration", 0);
                boolean reachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);
                Log.i(TAG, "【短视频录制完成回调】录制完成(时长："+duration+"ms)，存放路径为："+shortVideoPath);

                // 提交短视频发送
                new SendShortVideoProcessor(this, "0", friendUIDForInit, null, shortVideoPath, duration, reachedMaxRecordTime).doSend();
            }
            else {
                Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
            }
        }
    }
    /**
     * Stores raw screen coordinates on each touch-down before dispatching, which the long-press
     * menu reuses. An exception thrown during dispatch is logged and the event is reported as
     * unhandled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            // 记录菜单显示的坐标
            floatMenuShowPoint.x = (int)ev.getRawX();
            floatMenuShowPoint.y = (int)ev.getRawY();
        }
        // 容错处理，分发中出现异常时不让界面崩溃
        try{

            return super.dispatchTouchEvent(ev);
        }
        catch(Exception e){
            Log.w(TAG, e);
            return false;
        }
    }
}
