/*
 * Drives the app's handling of incoming IM data end to end under Robolectric. A user is logged in
 * against the test server, other users' connections (Peer) or direct HTTP calls produce traffic,
 * and the tests then check chat histories, alarm rows, notifications, roster and group state. The
 * static helpers read that state fresh from the providers behind im() on every call, so they can
 * sit inside waitFor conditions. Delivery over the network is asynchronous, so checks after a send
 * wait for their condition. Checks after a direct onTransBuffer call can assert at once.
 */
package com.solnodor.chengxinchat.network.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.logic.alarm.AlarmMessageType;
import com.solnodor.chengxinchat.logic.alarm.AlarmsProvider.AlarmMessageDto;
import com.solnodor.chengxinchat.logic.chat_friend.FriendChattingActivity;
import com.solnodor.chengxinchat.logic.chat_friend.gift.GiftsProvider;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;
import com.solnodor.chengxinchat.logic.chat_group.GroupChattingActivity;
import com.solnodor.chengxinchat.logic.chat_guest.TempChattingActivity;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.launch.LoginActivity;
import com.solnodor.chengxinchat.logic.sns_friend.VerificationRemindersActivity;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** What the app does with the IM data it receives (ChatTransDataEventListener.onTransBuffer). */
@RunWith(RobolectricTestRunner.class)
public class ChatTransDataEventListenerTest extends AppTestSupport {
    /**
     * Group that loggedIn waits for; its alarm rows carry the title 乘信车友群 in the assertions below.
     */
    private static final String GID = "100001";

    private static List<ChatMsgEntity> messages(String uid) {
        return im().getMessagesProvider().getMessages(app(), uid).getDataList();
    }

    private static List<ChatMsgEntity> groupMessages(String gid) {
        return im().getGroupsMessagesProvider().getMessages(app(), gid).getDataList();
    }

    /**
     * First alarm row matching both type and title, or null when there is none, so it also serves
     * as a waitFor condition (row != null).
     */
    private static AlarmMessageDto row(int type, String title) {
        for (AlarmMessageDto dto : im().getAlarmsProvider().getAlarmsData().getDataList())
            if (dto.getMessageType() == type && title.equals(dto.getTitle()))
                return dto;
        return null;
    }

    /** The intents the notifications shown open (and then none are shown). */
    private static List<Intent> notified() {
        // Each shown notification yields the Intent saved in its contentIntent; cancelAll then
        // empties the list so the next call sees only later notifications, which is why a bare
        // notified() call is used to clear them.
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Intent> intents = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications())
            intents.add(shadowOf(n.contentIntent).getSavedIntent());
        nm.cancelAll();
        return intents;
    }

    private void loggedIn(String uid, String password) {
        login(uid, password);
        // Waiting for a non-empty roster and for group GID means every test starts with friends
        // and groups already loaded.
        waitFor(() -> im().getFriendsListProvider().size() > 0 && im().getGroupsProvider().getGroupInfoByGid(GID) != null);
    }

    /** Calls the server as the other user's app would. */
    private String http(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + path).openConnection();
        // setDoOutput(true) turns the request into a POST carrying the form; with a null form it
        // stays a GET and the query string carries the arguments.
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void friendMessageLandsWithPromptAlarmAndNotificationUnlessItsChatIsInFront() throws Exception {
        // One-element array so the lambda can count; each MediaPlayer created is taken as one
        // sound prompt.
        int[] prompts = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> prompts[0]++);
        loggedIn(U1, P1);
        try (Peer u2 = new Peer(U2, P2)) {
            u2.send(U1, "{\"ty\":0,\"m\":\"你好\"}", 3);
            waitFor(() -> messages(U2).size() == 1);
            assertEquals("你好", messages(U2).get(0).getText());
            // The friend's row is titled by U2's nickname 李娜 and holds the unread count as a
            // string.
            assertEquals("1", row(AlarmMessageType.reviceMessage, "李娜").getFlagNum());
            assertEquals(1, prompts[0]);
            Intent open = notified().get(0);
            assertEquals(FriendChattingActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(U2, open.getStringExtra("friendUid"));

            // With the friend's chat in front, the next message leaves the unread count at "0" and
            // shows no notification.
            Robolectric.buildActivity(FriendChattingActivity.class, open).setup(); // the chat in front
            u2.send(U1, "{\"ty\":0,\"m\":\"在吗\"}", 3);
            waitFor(() -> messages(U2).size() == 2);
            assertEquals("0", row(AlarmMessageType.reviceMessage, "李娜").getFlagNum());
            assertTrue(notified().isEmpty());
        }
    }

    @Test
    public void strangerAndGroupMessagesLandInTheirOwnLists() throws Exception {
        loggedIn(U1, P1);
        try (Peer u2 = new Peer(U2, P2); Peer u3 = new Peer(U3, P3)) {
            // A stranger's message goes to server uid "0" with explicit f/t fields and type 42; it
            // lands in messages(U3) and in a tempChatMessage row, not in the friend list.
            u3.send("0", "{\"f\":\"" + U3 + "\",\"t\":\"" + U1 + "\",\"m\":\"我是王强\",\"ty\":0,\"nickName\":\"王强\"}", 42);
            waitFor(() -> messages(U3).size() == 1);
            assertEquals("1", row(AlarmMessageType.tempChatMessage, "王强").getFlagNum());
            Intent open = notified().get(0);
            assertEquals(TempChattingActivity.class.getName(), open.getComponent().getClassName());
            // Opening the temp chat from its notification clears that row's count to "0".
            Robolectric.buildActivity(TempChattingActivity.class, open).setup();
            assertEquals("0", row(AlarmMessageType.tempChatMessage, "王强").getFlagNum());

            u2.send("0", "{\"f\":\"" + U2 + "\",\"t\":\"" + GID + "\",\"m\":\"大家好\",\"ty\":0,\"nickName\":\"李娜\"}", 44);
            waitFor(() -> groupMessages(GID).size() == 1);
            assertEquals("大家好", groupMessages(GID).get(0).getText());
            // The group row's content is the sender's nickname, a full-width colon, then the text.
            assertEquals("李娜：大家好", row(AlarmMessageType.groupChatMessage, "乘信车友群").getMsgContent());
            open = notified().get(0);
            assertEquals(GroupChattingActivity.class.getName(), open.getComponent().getClassName());
            Robolectric.buildActivity(GroupChattingActivity.class, open).setup();
            assertEquals("0", row(AlarmMessageType.groupChatMessage, "乘信车友群").getFlagNum());

            // Group id "-1" goes to the BBS alarm observer instead of the alarm list; rows is
            // captured first to show that no row is added.
            AlarmMessageDto[] bbs = {null};
            im().getAlarmsProvider().getBBSAlarmData().setObserver((o, data) -> bbs[0] = (AlarmMessageDto) data);
            int rows = im().getAlarmsProvider().getAlarmsData().getDataList().size();
            u2.send("0", "{\"f\":\"" + U2 + "\",\"t\":\"-1\",\"m\":\"世界你好\",\"ty\":0,\"nickName\":\"李娜\"}", 44);
            waitFor(() -> groupMessages("-1").size() == 1);
            assertEquals("李娜：世界你好", bbs[0].getMsgContent());
            assertEquals(rows, im().getAlarmsProvider().getAlarmsData().getDataList().size());
        }
    }

    @Test
    public void groupEventsLandInTheGroupsList() throws Exception {
        loggedIn(U2, P2);
        // Calling the listener directly runs synchronously, so these checks need no waitFor; each
        // event appends a system message to the group's history at indexes 0, 1 and 2.
        ChatTransDataEventListener listener = im().getTransDataListener();
        listener.onTransBuffer("fp46", "0", "{\"g_id\":\"100002\",\"g_name\":\"新群\",\"g_owner_user_uid\":\"" + U3
                + "\",\"g_member_count\":2,\"initveBeNickName\":\"王强\"}", 46);
        assertEquals("新群", im().getGroupsProvider().getGroupInfoByGid("100002").getG_name());
        assertEquals("\"王强\"邀请您加入了群聊", groupMessages("100002").get(0).getText());
        assertEquals(GroupChattingActivity.class.getName(), notified().get(0).getComponent().getClassName());

        listener.onTransBuffer("fp51", "0", "{\"gid\":\"100002\",\"nnewGroupName\":\"改名群\",\"notificationContent\":\"群名已改为改名群\"}", 51);
        assertEquals("改名群", im().getGroupsProvider().getGroupInfoByGid("100002").getG_name());
        assertEquals("群名已改为改名群", groupMessages("100002").get(1).getText());

        // A ty 90 message from the owner removes the group itself while still recording the
        // notice.
        listener.onTransBuffer("fp49", U3, "{\"f\":\"" + U3 + "\",\"t\":\"100002\",\"ty\":90,\"m\":\"你已被移出群聊\",\"nickName\":\"王强\"}", 49);
        assertNull(im().getGroupsProvider().getGroupInfoByGid("100002"));
        assertEquals("你已被移出群聊", groupMessages("100002").get(2).getText());

        // U3 quitting adds one message to GID; U1 dismissing removes the group and adds a second,
        // leaving 2 unread on its row.
        http("/service/group/quitGroup", "gid=" + GID + "&uid=" + U3);
        waitFor(() -> groupMessages(GID).size() == 1);
        http("/service/group/dismissGroup", "gid=" + GID + "&uid=" + U1);
        waitFor(() -> im().getGroupsProvider().getGroupInfoByGid(GID) == null);
        assertEquals(2, groupMessages(GID).size());
        assertEquals("2", row(AlarmMessageType.groupChatMessage, "乘信车友群").getFlagNum());
    }

    @Test
    public void friendRequestsAndTheirAnswers() throws Exception {
        loggedIn(U1, P1);
        try (Peer u3 = new Peer(U3, P3); Peer u4 = new Peer("13800000004", "456789")) {
            // Type 5 is the friend request; its notification opens VerificationRemindersActivity.
            u3.send("0", "{\"t\":\"" + U1 + "\",\"say\":\"加我\"}", 5);
            waitFor(() -> row(AlarmMessageType.addFriendRequest, "王强") != null);
            assertEquals("1", row(AlarmMessageType.addFriendRequest, "王强").getFlagNum());
            assertEquals(VerificationRemindersActivity.class.getName(), notified().get(0).getComponent().getClassName());

            MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(app(), U3);
            waitFor(() -> im().getFriendsListProvider().isUserInRoster(U3));

            MessageHelper.sendAddFriendRequestToServerMessage(app(), u4.uid, "你好");
            // u4 waits for the type 7 packet (U1's request) before answering with type 9, which is
            // a rejection: the request row appears and u4 stays out of the roster.
            u4.next(Protocal.TYPE_DATA, 7);
            u4.send("0", "{\"t\":\"" + U1 + "\"}", 9);
            waitFor(() -> row(AlarmMessageType.addFriendBeReject, "赵敏") != null);
            assertFalse(im().getFriendsListProvider().isUserInRoster(u4.uid));

            notified();
            // Asking an existing friend (U2) is answered by a notification with that text instead
            // of a request.
            MessageHelper.sendAddFriendRequestToServerMessage(app(), U2, "你好");
            NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
            assertEquals("对方已经是您的好友", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
        }
    }

    @Test
    public void friendsComingOnlineAndGoingOfflineChangeTheirLiveStatus() throws Exception {
        loggedIn(U1, P1);
        assertFalse(im().getFriendsListProvider().getFriendInfoByUid(U2).isOnline());
        // U2 connecting makes it online in U1's roster; closing the connection makes it offline
        // again.
        Peer u2 = new Peer(U2, P2);
        waitFor(() -> im().getFriendsListProvider().getFriendInfoByUid(U2).isOnline());
        u2.close();
        waitFor(() -> !im().getFriendsListProvider().getFriendInfoByUid(U2).isOnline());

        // Logging U1 in elsewhere drops the app's own link; U2 then shows offline even though its
        // connection (again) is still open.
        try (Peer again = new Peer(U2, P2); Peer u1Elsewhere = new Peer(U1, P1)) { // the relay drops the app's link
            waitFor(() -> !ClientCoreSDK.getInstance().isConnectedToServer());
            waitFor(() -> !im().getFriendsListProvider().getFriendInfoByUid(U2).isOnline());
        }
    }

    @Test
    public void recallRemovesTheMessageForFriendTempAndGroupChats() throws Exception {
        loggedIn(U1, P1);
        try (Peer u2 = new Peer(U2, P2); Peer u3 = new Peer(U3, P3)) {
            u2.send(U1, "{\"ty\":0,\"m\":\"发错了\"}", 3);
            u3.send("0", "{\"f\":\"" + U3 + "\",\"t\":\"" + U1 + "\",\"m\":\"发错了\",\"ty\":0,\"nickName\":\"王强\"}", 42);
            u2.send("0", "{\"f\":\"" + U2 + "\",\"t\":\"" + GID + "\",\"m\":\"发错了\",\"ty\":0,\"nickName\":\"李娜\"}", 44);
            waitFor(() -> messages(U2).size() == 1 && messages(U3).size() == 1 && groupMessages(GID).size() == 1);

            // Friend and temp messages are withdrawn through the /chengxinService path, the group
            // message through /service, each identified by its protocol fingerprint.
            http("/chengxinService/withdraw/message?fingerprint=" + messages(U2).get(0).getFingerPrintOfProtocal()
                    + "&dest_id=" + U1 + "&name=&src_uid=" + U2, null);
            http("/chengxinService/withdraw/message?fingerprint=" + messages(U3).get(0).getFingerPrintOfProtocal()
                    + "&dest_id=" + U1 + "&name=&src_uid=" + U3, null);
            http("/service/withdraw/message?fingerprint=" + groupMessages(GID).get(0).getFingerPrintOfProtocal()
                    + "&dest_id=" + GID + "&name=&src_uid=" + U2, null);
            waitFor(() -> !"发错了".equals(messages(U2).get(0).getText()) && !"发错了".equals(messages(U3).get(0).getText())
                    && !"发错了".equals(groupMessages(GID).get(0).getText()));
            // A withdrawn message is replaced in place by a notice naming the sender, so each list
            // keeps one entry.
            assertEquals("\"李娜\"撤回了一条消息", messages(U2).get(0).getText());
            assertEquals(1, messages(U2).size());
            assertEquals(1, messages(U3).size());
            assertEquals(1, groupMessages(GID).size());
        }
    }

    @Test
    public void aReceivedGiftIsAddedToTheUsersGifts() throws Exception {
        loggedIn(U2, P2);
        // Loading with true fills the gift cache for U2; after logout and login as U1 the count of
        // gift 1 starts from 1, not from U2's 3.
        GiftsProvider.getInstance().getGiftInPackageMeta(true, app()); // the previous user's gifts (3 of gift 1)
        LoginActivity.doLogoutNoConfirm(app(), false, (o, data) -> { });
        waitFor(() -> im().getLocalUserInfo() == null);
        loggedIn(U1, P1);
        try (Peer u2 = new Peer(U2, P2)) {
            for (int quantity = 1; quantity <= 2; quantity++) {
                u2.send(U1, "{\"ty\":3,\"m\":\"1\"}", 3);
                // Copied into an effectively final local so the lambda can read it; each ty 3
                // message with m "1" adds one of gift 1.
                int expected = quantity;
                waitFor(() -> GiftsProvider.getInstance().getGiftInPackageMeta(false, app()).getGiftInPackage("1") != null
                        && GiftsProvider.getInstance().getGiftInPackageMeta(false, app()).getGiftInPackage("1").getQuantity() == expected);
            }
            // Each gift is also kept as a chat message.
            assertEquals(2, messages(U2).size());
        }
    }
}
