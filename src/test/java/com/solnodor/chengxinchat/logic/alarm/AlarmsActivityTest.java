/*
 * Robolectric tests for AlarmsActivity, the conversation and notice list, running against a stub
 * chat server. open() logs in as U1 and waits until the IM link is up, U2 is in the roster and
 * group GID is known. Only then does it build the activity, so every test calls it first. fillRows
 * drives several Peer clients so that rows of five message types land in the alarms provider.
 * rows(), index() and row() then find a row by its message type and render its adapter view. The
 * tests cover row rendering, what a tap starts, long-press menu actions, the add menu, the
 * network-failure bar and the world channel block.
 */
package com.solnodor.chengxinchat.logic.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.AESUtils;
import com.solnodor.chengxinchat.logic.CommonWebActivity;
import com.solnodor.chengxinchat.logic.alarm.AlarmsProvider.AlarmMessageDto;
import com.solnodor.chengxinchat.logic.chat_friend.FriendChattingActivity;
import com.solnodor.chengxinchat.logic.chat_group.GroupChattingActivity;
import com.solnodor.chengxinchat.logic.chat_guest.TempChattingActivity;
import com.solnodor.chengxinchat.logic.newfriend.NewFriendActivity;
import com.solnodor.chengxinchat.logic.sns_friend.FriendInfoActivity;
import com.solnodor.chengxinchat.logic.sns_friend.VerificationRemindersActivity;
import com.solnodor.chengxinchat.logic.yaoyue.Help;
import com.solnodor.chengxinchat.utils.PreferencesToolkits;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.ChatServer;
import wechat.WeChatShare;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmsActivityTest extends AppTestSupport {
    /**
     * U4 and P4 build the third Peer in fillRows; GID is the group that open() waits for and that
     * fillRows posts to and mutes.
     */
    private static final String U4 = "13800000004", P4 = "456789", GID = "100001";
    /**
     * These three fields are null until open() sets them, so every helper that touches the list
     * needs open() to have run.
     */
    private ActivityController<AlarmsActivity> controller;
    private AlarmsActivity tab;
    private ListView list;

    private void open() {
        login(U1, P1);
        // Waiting for the connection, U2's roster entry and the GID group info keeps the first
        // list build and later lookups from racing the login.
        waitFor(() -> ClientCoreSDK.getInstance().isConnectedToServer()
                && im().getFriendsListProvider().isUserInRoster(U2) && im().getGroupsProvider().getGroupInfoByGid(GID) != null);
        controller = Robolectric.buildActivity(AlarmsActivity.class).setup();
        tab = controller.get();
        list = tab.findViewById(R.id.main_alarms_list_listView);
    }

    /**
     * This is the provider's live list. The adapter is expected to show it in the same order, and
     * row(), click() and longPress() rely on that to turn a type into a list position.
     */
    private static List<AlarmMessageDto> rows() {
        return im().getAlarmsProvider().getAlarmsData().getDataList();
    }

    /**
     * Scans from the top and returns the first row with that message type, or -1 when there is
     * none. For example, with rows [systemDevTeam, reviceMessage], index(reviceMessage) gives 1.
     * rows() is fetched again on each pass, so the scan sees the list as it is at that moment.
     */
    private static int index(int type) {
        for (int i = 0; i < rows().size(); i++)
            if (rows().get(i).getMessageType() == type)
                return i;
        return -1;
    }

    private View row(int type) {
        // Passing a null convertView builds a fresh row view, so the result does not depend on
        // which rows are laid out on screen.
        return list.getAdapter().getView(index(type), null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String guestMsg(String from, String nick, String m) {
        // Puts from, U1, m and nick into the JSON fields f, t, m and nickName, with ty fixed at 0;
        // the arguments are inserted without escaping.
        return "{\"f\":\"" + from + "\",\"t\":\"" + U1 + "\",\"m\":\"" + m + "\",\"ty\":0,\"nickName\":\"" + nick + "\"}";
    }

    /** One row of each kind: friend (U2), temp (U3), muted group, request (U4), rejected request (U3). */
    private void fillRows(Peer u2, Peer u3, Peer u4) throws Exception {
        // Muting the group before its message arrives is what makes the group row show the silent
        // icon checked later.
        PreferencesToolkits.setGroupMsgToneOpen(app(), false, GID);
        u2.send(U1, "{\"ty\":0,\"m\":\"你好\"}", 3);
        u3.send("0", guestMsg(U3, "王强", "在吗"), 42);
        u2.send("0", "{\"f\":\"" + U2 + "\",\"t\":\"" + GID + "\",\"m\":\"大家好\",\"ty\":0,\"nickName\":\"李娜\"}", 44);
        u4.send("0", "{\"t\":\"" + U1 + "\",\"say\":\"加我\"}", 5);
        // U1 itself sends a request to U3 under fingerprint "fp-req". U3 waits for that data
        // packet, and its reply that follows produces the rejected-request row.
        ClientCoreSDK.getInstance().send("{\"t\":\"" + U3 + "\",\"say\":\"hi\"}", "0", 5, "fp-req");
        u3.next(Protocal.TYPE_DATA, 7);
        u3.send("0", "{\"t\":\"" + U1 + "\"}", 9);
        // Returns only once a row of each of the five types the later assertions read is present.
        waitFor(() -> index(1) >= 0 && index(2) >= 0 && index(4) >= 0 && index(8) >= 0 && index(9) >= 0);
    }

    private void longPress(int position, String item) {
        // The listener is called directly with a null view, so the menu is built from the position
        // alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        clickMenu(item);
        // Idling the main looper runs the list updates the menu action posted, so callers can
        // assert right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickMenu(String item) {
        // The menu is taken from the most recent popup window, so this must follow the click that
        // opened it. Every child is expected to be a TextView; a missing label fails with an
        // AssertionError.
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) menu.getContentView();
        for (int i = 0; i < items.getChildCount(); i++)
            if (item.equals(((TextView) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError("no menu item " + item);
    }

    private Intent click(int type) {
        int i = index(type);
        list.performItemClick(null, i, i);
        // Each call takes one intent off the shadow's queue of started activities, and gives null
        // when the tap started nothing.
        return shadowOf(tab).getNextStartedActivity();
    }

    private static void screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so the activity must already be laid
        // out. The PNG is written to /tmp under the given name.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // NATIVE cannot decode files on this host (java.io not opened)
    public void listShowsARowPerConversationAndNoticeAndTheEmptyView() throws Exception {
        // An 8 by 8 red PNG is uploaded as U2's avatar; the 8-pixel width is later the sign that
        // this exact bitmap reached the friend row.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The upload response is closed without its status being checked; the later wait on the
        // icon width is what shows it arrived.
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + server.httpPort() + "/rest/upload")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("kind", "avatar")
                        .addFormDataPart("uid", U2).addFormDataPart("file", "lina.png",
                                RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build())
                .build()).execute().close();
        open();
        // The peers close after fillRows returns; the rows they created stay in the provider.
        try (Peer u2 = new Peer(U2, P2); Peer u3 = new Peer(U3, P3); Peer u4 = new Peer(U4, P4)) {
            fillRows(u2, u3, u4);
        }

        waitFor(() -> {
            Drawable icon = ((ImageView) row(AlarmMessageType.reviceMessage).findViewById(R.id.main_alarms_list_item_iconView)).getDrawable();
            return ((BitmapDrawable) icon).getBitmap().getWidth() == 8;
        });
        View friend = row(AlarmMessageType.reviceMessage);
        // The title expected here is U2's remark, not the nickname that messages carry.
        assertEquals("娜娜", text(friend, R.id.main_alarms_list_item_titleView));
        assertEquals("你好", text(friend, R.id.main_alarms_list_item_msgView));
        // One unread message from U2 gives a badge of "1".
        assertEquals("1", text(friend, R.id.main_alarms_list_item_flagNumView));
        assertFalse(text(friend, R.id.main_alarms_list_item_dateView).isEmpty());
        View temp = row(AlarmMessageType.tempChatMessage);
        assertEquals("王强", text(temp, R.id.main_alarms_list_item_titleView));
        assertEquals("陌生人", text(temp, R.id.main_alarms_list_item_titleLeftFlagView));
        assertTrue(shown(temp, R.id.main_alarms_list_item_titleLeftFlagView));
        View group = row(AlarmMessageType.groupChatMessage);
        assertEquals("乘信车友群", text(group, R.id.main_alarms_list_item_titleView));
        // The group row prefixes the sender's nickname and a full-width colon to the message text.
        assertEquals("李娜：大家好", text(group, R.id.main_alarms_list_item_msgView));
        assertTrue(shown(group, R.id.main_alarms_list_item_silentIconView));
        assertEquals("赵敏", text(row(AlarmMessageType.addFriendRequest), R.id.main_alarms_list_item_titleView));
        View rejected = row(AlarmMessageType.addFriendBeReject);
        assertEquals("王强", text(rejected, R.id.main_alarms_list_item_titleView));
        assertEquals("拒绝了您的好友请求", text(rejected, R.id.main_alarms_list_item_msgView));
        // The two system rows are present without any message having been sent; the Q&A row shows
        // no unread badge.
        assertEquals("乘信团队", text(row(AlarmMessageType.systemDevTeam), R.id.main_alarms_list_item_titleView));
        assertEquals("常见问题", text(row(AlarmMessageType.systemQNA), R.id.main_alarms_list_item_titleView));
        assertFalse(shown(row(AlarmMessageType.systemQNA), R.id.main_alarms_list_item_flagNumView));
        assertFalse(shown(tab, R.id.main_alarms_list_noAlarmsLL));

        // Removes position 0 until the provider list is empty, system rows included. The empty
        // view then replaces the list.
        while (!rows().isEmpty())
            im().getAlarmsProvider().removeAlarm(tab, 0, true);
        assertTrue(shown(tab, R.id.main_alarms_list_noAlarmsLL));
        assertFalse(shown(tab, R.id.main_alarms_list_listView));
    }

    @Test
    public void tappingARowOpensWhatItsTypeSays() throws Exception {
        open();
        try (Peer u2 = new Peer(U2, P2); Peer u3 = new Peer(U3, P3); Peer u4 = new Peer(U4, P4)) {
            fillRows(u2, u3, u4);
            // Idling lets the list lay out before the screenshot and the taps.
            shadowOf(Looper.getMainLooper()).idle();
            screenshot(tab, "alarms");
            Intent i = click(AlarmMessageType.reviceMessage);
            assertEquals(FriendChattingActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(U2, i.getStringExtra("friendUid"));
            i = click(AlarmMessageType.tempChatMessage);
            assertEquals(TempChattingActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(U3, i.getStringExtra("uid"));
            assertEquals("王强", i.getStringExtra("nickName"));
            i = click(AlarmMessageType.addFriendBeReject);
            assertEquals(FriendInfoActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(U3, ((RosterElementEntity) i.getSerializableExtra("friendInfo")).getUser_uid());
            // The provider's group name is made stale just before the tap. The intent still
            // carries the original name, and the provider's copy then returns to that name.
            im().getGroupsProvider().getGroupInfoByGid(GID).setG_name("旧群名");
            i = click(AlarmMessageType.groupChatMessage);
            assertEquals(GroupChattingActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(GID, i.getStringExtra("gid"));
            assertEquals("乘信车友群", i.getStringExtra("gname"));
            waitFor(() -> "乘信车友群".equals(im().getGroupsProvider().getGroupInfoByGid(GID).getG_name()));
            i = click(AlarmMessageType.addFriendRequest);
            assertEquals(VerificationRemindersActivity.class.getName(), i.getComponent().getClassName());

            i = click(AlarmMessageType.systemDevTeam);
            // Building Help from the captured intent checks that the intent alone is enough for it
            // to show the help text.
            Help help = Robolectric.buildActivity(Help.class, i).setup().get();
            assertEquals(tab.getString(R.string.yaoyue_help_text), text(help.getWindow().getDecorView(), R.id.text_content));
            screenshot(help, "alarms_help");
            i = click(AlarmMessageType.systemQNA);
            CommonWebActivity web = Robolectric.buildActivity(CommonWebActivity.class, i).setup().get();
            // The first child of the content view is expected to be the WebView, whose last loaded
            // URL is the Q&A page under HTTP_ROOT.
            View page = ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(MyApplication.HTTP_ROOT + "/rainbowchat_pro/clause/qna.html",
                    shadowOf((WebView) page).getLastLoadedUrl());

            // the stranger asks again and is accepted: the temp row now opens the friend chat
            u3.send("0", "{\"t\":\"" + U1 + "\",\"say\":\"hi\"}", 5);
            // U4's request from fillRows set the request row's flag to 1, so U3's new request
            // raises it to "2".
            waitFor(() -> "2".equals(rows().get(index(AlarmMessageType.addFriendRequest)).getFlagNum()));
            // U1 accepts U3 under fingerprint "fp-ok"; once U3 is in the roster, the same temp row
            // routes to the friend chat.
            ClientCoreSDK.getInstance().send("{\"t\":\"" + U3 + "\"}", "0", 8, "fp-ok");
            waitFor(() -> im().getFriendsListProvider().isUserInRoster(U3));
            i = click(AlarmMessageType.tempChatMessage);
            assertEquals(FriendChattingActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(U3, i.getStringExtra("friendUid"));
        }
    }

    @Test
    public void longPressPinsMarksAndDeletesRowsButNotSystemRows() throws Exception {
        open();
        try (Peer u2 = new Peer(U2, P2); Peer u3 = new Peer(U3, P3)) {
            u2.send(U1, "{\"ty\":0,\"m\":\"你好\"}", 3);
            // A new conversation row goes to position 0, the newest on top.
            waitFor(() -> index(AlarmMessageType.reviceMessage) == 0);
            u3.send("0", guestMsg(U3, "王强", "在吗"), 42);
            waitFor(() -> index(AlarmMessageType.tempChatMessage) == 0);

            // After the temp message the friend row sits at 1; pinning it lifts it to 0 and shows
            // the pinned icon.
            longPress(1, "置顶聊天");
            assertEquals(0, index(AlarmMessageType.reviceMessage));
            assertTrue(shown(list.getChildAt(0), R.id.main_alarms_list_item_alwayTopIconView));
            // A newer temp message would normally move its row to the top, but the pinned friend
            // row keeps position 0.
            u3.send("0", guestMsg(U3, "王强", "还在吗"), 42);
            waitFor(() -> "还在吗".equals(rows().get(1).getMsgContent()));
            assertEquals(0, index(AlarmMessageType.reviceMessage));
            longPress(0, "取消置顶");
            assertFalse(rows().get(index(AlarmMessageType.reviceMessage)).isAlwaysTop());
            assertEquals(1, index(AlarmMessageType.reviceMessage)); // back below the newer temp row

            // list.getChildAt(friend) is used as that row's view, which holds while the list shows
            // from its first position.
            int friend = index(AlarmMessageType.reviceMessage);
            longPress(friend, "设为已读");
            assertEquals(0, im().getAlarmsProvider().getChatMessageFlagNum(U2));
            assertFalse(shown(list.getChildAt(friend), R.id.main_alarms_list_item_flagNumView));
            longPress(friend, "设为未读");
            assertEquals(1, im().getAlarmsProvider().getChatMessageFlagNum(U2));
            assertEquals("1", text(list.getChildAt(friend), R.id.main_alarms_list_item_flagNumView));

            int system = index(AlarmMessageType.systemQNA);
            // System rows refuse deletion with a toast and keep their position.
            longPress(system, "删除");
            assertEquals("系统消息不能删除！", ShadowToast.getTextOfLatestToast());
            assertEquals(system, index(AlarmMessageType.systemQNA));
            // The last popup is the menu opened for the system row, and it has a single item.
            assertEquals(1, ((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildCount());
            longPress(index(AlarmMessageType.tempChatMessage), "删除");
            assertEquals(-1, index(AlarmMessageType.tempChatMessage));
            // After the deletion, the adapter count still matches the provider list.
            assertEquals(rows().size(), list.getAdapter().getCount());
        }
    }

    @Test
    public void addMenuOpensAddFriendScanEmergencyAndShare() throws Exception {
        open();
        // The title bar's right button opens the add menu; each menu choice below needs a fresh
        // click on it.
        View add = tab.getCustomeTitleBar().getRightGeneralButton();
        add.performClick();
        clickMenu("添加朋友");
        assertEquals(NewFriendActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

        // With camera permission granted, the scanner is started for a result with request code 1.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        add.performClick();
        clickMenu("扫一扫");
        ShadowActivity.IntentForResult scan = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(1, scan.requestCode);
        shadowOf(tab).getNextStartedActivity(); // the scanner stands in both lists of started activities
        // The scan result carries U2's uid encrypted with AESUtils; the activity resolves it and
        // then opens FriendInfoActivity, which the wait below collects.
        shadowOf(tab).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", AESUtils.Encrypt(U2)));
        Intent[] info = {null};
        waitFor(() -> (info[0] = shadowOf(tab).getNextStartedActivity()) != null);
        assertEquals(FriendInfoActivity.class.getName(), info[0].getComponent().getClassName());
        // a card holding a mail address is looked up by mail
        add.performClick();
        clickMenu("扫一扫");
        shadowOf(tab).getNextStartedActivity();
        shadowOf(tab).receiveResult(shadowOf(tab).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("codedContent", AESUtils.Encrypt("zhangwei@example.com")));
        waitFor(() -> (info[0] = shadowOf(tab).getNextStartedActivity()) != null);
        assertEquals(U1, ((RosterElementEntity) info[0].getSerializableExtra("friendInfo")).getUser_uid());

        add.performClick();
        clickMenu("紧急情况");
        shadowOf(Looper.getMainLooper()).idle();
        // The emergency choice shows a dialog fragment tagged "safe"; tapping layout2 starts an
        // intent with a tel: URI.
        View safe = ((DialogFragment) tab.getSupportFragmentManager().findFragmentByTag("safe")).getView();
        safe.findViewById(R.id.layout2).performClick();
        assertEquals("tel:13900000001", shadowOf(tab).getNextStartedActivity().getData().toString());

        add.performClick();
        clickMenu("分享");
        shadowOf(Looper.getMainLooper()).idle();
        // The share dialog is tagged "share"; tapping iv0_2 records a share in WeChatShare with
        // scene 1.
        View share = ((DialogFragment) tab.getSupportFragmentManager().findFragmentByTag("share")).getView();
        share.findViewById(R.id.iv0_2).performClick();
        assertEquals("http://www.share.example/", WeChatShare.getLastShared().url);
        assertEquals(1, WeChatShare.getLastShared().scene);
    }

    @Test
    public void netFailBarShowsWhileTheImLinkIsDown() throws Exception {
        open();
        assertFalse(shown(tab, R.id.main_alarms_list_netFaildRL));
        // The ports are kept so that the server can be restarted on the same addresses the client
        // keeps using.
        int http = server.httpPort(), imPort = server.imPort();
        server.stop();
        waitFor(() -> shown(tab, R.id.main_alarms_list_netFaildRL));
        screenshot(tab, "alarms_netfail");
        tab.findViewById(R.id.main_alarms_list_netFaildRL).performClick();
        // While it is shown, a tap on the failure bar opens the system settings.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(tab).getNextStartedActivity().getAction());
        // Once the restarted server is reachable the client reconnects, and the bar hides again.
        server = ChatServer.start(http, imPort, ChatServer.DEFAULT_SEED);
        waitFor(() -> !shown(tab, R.id.main_alarms_list_netFaildRL));
    }

    @Test
    public void newMessageUpdatesItsRowAtOnce() throws Exception {
        open();
        try (Peer u2 = new Peer(U2, P2)) {
            u2.send(U1, "{\"ty\":0,\"m\":\"你好\"}", 3);
            // The row is read from the laid-out list child, so the wait also covers the view
            // having been bound.
            waitFor(() -> list.getChildAt(0) != null && "你好".equals(text(list.getChildAt(0), R.id.main_alarms_list_item_msgView)));
            u2.send(U1, "{\"ty\":0,\"m\":\"在吗\"}", 3);
            waitFor(() -> "在吗".equals(text(list.getChildAt(0), R.id.main_alarms_list_item_msgView)));
            // The second message replaces the row text in place and raises the badge to "2"
            // without reopening the screen.
            assertEquals("2", text(list.getChildAt(0), R.id.main_alarms_list_item_flagNumView));
        }
    }

    @Test
    public void worldChannelBlockShowsTheLatestMessageAndOpensTheChannel() throws Exception {
        open();
        // Before any world message arrives, the block shows its click hint and hides the message
        // area.
        assertTrue(shown(tab, R.id.main_alarms_list_bbs_clickHintLL));
        assertFalse(shown(tab, R.id.main_alarms_list_bbs_messageLL));
        int count = rows().size();
        try (Peer u2 = new Peer(U2, P2)) {
            for (String m : new String[]{"大家好", "在吗"})
                u2.send("0", "{\"f\":\"" + U2 + "\",\"t\":\"-1\",\"m\":\"" + m + "\",\"ty\":0,\"nickName\":\"李娜\"}", 44);
            waitFor(() -> "2".equals(text(tab.getWindow().getDecorView(), R.id.main_alarms_list_bbs_flagNumView)));
        }
        View block = tab.getWindow().getDecorView();
        assertEquals("李娜", text(block, R.id.main_alarms_list_bbs_titleView));
        assertTrue(text(block, R.id.main_alarms_list_bbs_msgView).endsWith("在吗"));
        assertFalse(text(block, R.id.main_alarms_list_bbs_dateView).isEmpty());
        assertFalse(shown(tab, R.id.main_alarms_list_bbs_clickHintLL));
        assertEquals(count, list.getAdapter().getCount());

        PreferencesToolkits.setGroupMsgToneOpen(app(), false, "-1");
        // Pausing and resuming makes the activity read the mute setting for "-1" again, after
        // which the silence icon appears.
        controller.pause().resume();
        ImageView silence = tab.findViewById(R.id.main_alarms_list_bbs_silenceView);
        assertEquals(R.drawable.bbs_chatting_layout_silence_icon, shadowOf(silence.getDrawable()).getCreatedFromResId());
        screenshot(tab, "alarms_world");

        tab.findViewById(R.id.main_alarms_list_bbsLL).performClick();
        Intent i = shadowOf(tab).getNextStartedActivity();
        assertEquals(GroupChattingActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("-1", i.getStringExtra("gid"));
        assertEquals("世界频道", i.getStringExtra("gname"));
        // The alarms screen is paused while the channel chat is opened and destroyed. On resume,
        // the world block's unread badge is gone.
        controller.pause();
        Robolectric.buildActivity(GroupChattingActivity.class, i).setup().pause().stop().destroy();
        controller.resume();
        assertFalse(shown(tab, R.id.main_alarms_list_bbs_flagNumView));
    }
}
