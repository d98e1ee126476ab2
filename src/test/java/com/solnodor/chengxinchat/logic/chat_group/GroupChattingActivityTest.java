/*
 * Robolectric tests for the group chat screen, for the group with id GID and for the channel
 * opened with id -1, built on ChatTestSupport's helpers. Peers send group messages with typeu 44
 * and receive them as typeu 45 bodies, and a recall reaches a member as typeu 47. Other tests
 * check that quitting the group from its info screen closes the chat and blocks sending. They also
 * check that the -1 channel's mute box is saved and decides whether a notification appears.
 */
package com.solnodor.chengxinchat.logic.chat_group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_root.ChatTestSupport;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GroupChattingActivityTest extends ChatTestSupport {
    /**
     * NOT_IN is the toast expected when sending after leaving the group; PLUS and EMOJI are the
     * two bottom panels whose grids tapGrid works on.
     */
    private static final String U4 = "13800000004", P4 = "456789", NOT_IN = "您已不在该群组中，无法发送消息!";
    private static final int PLUS = R.id.multi_chatting_list_view_bottomContentFL, EMOJI = R.id.multi_chatting_list_view_bottomContentFL1;

    private static void waitForCount(GroupChattingActivity a, String count) {
        // Polls the member count label until its text equals count, such as (3).
        waitLong(() -> ((TextView) a.findViewById(R.id.group_member)).getText().toString().equals(count));
    }

    /** Text, emoji, photo and voice from the chat screen; each peer gets all four. */
    private static void sendEveryKind(GroupChattingActivity a, Peer... peers) throws Exception {
        // The four kinds go out in order, and each peer's next typeu 45 body is checked after each
        // send, so every peer must have one body per kind before the next kind goes out. The emoji
        // panel is opened with the image button before its first cell is tapped, and the photo
        // comes from the first cell of the plus panel.
        sendText(a, R.id.multi_chatting_list_view_msgEdit, "大家好", R.id.multi_chatting_list_view_sendBtn);
        for (Peer p : peers)
            assertTrue(body(p, 45).contains("\"m\":\"大家好\",\"ty\":0"));
        a.findViewById(R.id.multi_chatting_list_view_sendImgBtn).performClick();
        tapGrid(a, EMOJI, 0);
        for (Peer p : peers)
            assertTrue(body(p, 45).contains("\"m\":\"emoji1.png\",\"ty\":1"));
        tapGrid(a, PLUS, 0);
        answerGalleryAndPreview(a);
        for (Peer p : peers)
            assertTrue(body(p, 45).contains(".jpg\",\"ty\":1"));
        a.findViewById(R.id.multi_chatting_list_view_sendVoiceBtn).performClick();
        recordVoice(a);
        for (Peer p : peers)
            assertTrue(body(p, 45).contains("\"ty\":2"));
    }

    @Test
    public void alertRowOpensTheGroupWithNameAndCountAndEveryKindReachesEveryOtherMember() throws Exception {
        login(U1, P1);
        waitLong(() -> im().getGroupsProvider().getGroupInfoByGid(GID) != null);
        try (Peer u2 = new Peer(U2, P2); Peer u3 = new Peer(U3, P3)) {
            u2.send("0", "{f:'" + U2 + "',t:'" + GID + "',m:'hi',ty:0,nickName:'李娜'}", 44);
            // u3's copy of u2's opening message is read off here, so the first typeu 45 body that
            // sendEveryKind checks is the text sent from the screen.
            body(u3, 45);
            waitLong(() -> im().getGroupsMessagesProvider().getMessages(app(), GID).getDataList().size() == 1);
            GroupChattingActivity a = Robolectric.buildActivity(GroupChattingActivity.class, openAlarmRow(9)).setup().get();
            assertEquals("乘信车友群", ((TextView) a.findViewById(R.id.multi_chatting_list_view_titileView)).getText().toString());
            waitForCount(a, "(3)");
            sendEveryKind(a, u2, u3);
            ListView lv = a.findViewById(R.id.multi_chatting_list_view_listView);
            int mine = 0;
            // Scans from row 0 to the row holding the text sent from the screen, because the
            // incoming message and the other kinds share the list.
            while (!((ChatMsgEntity) lv.getItemAtPosition(mine)).getText().equals("大家好"))
                mine++;
            assertEquals(Arrays.asList("复制", "撤回", "转发", "删除"), longPress(lv, mine));
            tapMenu("撤回");
            assertTrue(body(u2, 47).contains("\"fingerprint\":\"" + ((ChatMsgEntity) lv.getItemAtPosition(mine)).getFingerPrintOfProtocal()));
        }
    }

    @Test
    public void quittingFromGroupInfoClosesTheChatAndLeavesTheUserRefused() throws Exception {
        login(U3, P3);
        waitLong(() -> im().getGroupsProvider().getGroupInfoByGid(GID) != null);
        GroupChattingActivity a = openGroup(GID);
        a.findViewById(R.id.widget_title_right_viewGroupInfoBtn).performClick();
        Intent[] info = {null};
        // getNextStartedActivity is polled and its result kept in a one-element array, because a
        // lambda can only assign through an effectively final reference.
        waitLong(() -> (info[0] = shadowOf(a).getNextStartedActivity()) != null);
        GroupInfoActivity g = Robolectric.buildActivity(GroupInfoActivity.class, info[0]).setup().get();
        g.findViewById(R.id.group_info_quitBtn).performClick();
        confirm();
        waitLong(g::isFinishing);
        // The info screen's result code is handed back to the chat by hand, and that result must
        // make the chat finish.
        shadowOf(a).receiveResult(info[0], shadowOf(g).getResultCode(), null);
        assertTrue(a.isFinishing());

        GroupChattingActivity again = openGroup(GID);
        again.findViewById(R.id.multi_chatting_list_view_sendImgBtn).performClick();
        tapGrid(again, EMOJI, 0);
        assertEquals(NOT_IN, ShadowToast.getTextOfLatestToast());
        // Resetting the toasts makes the voice-button check see a new toast rather than the one
        // left by the emoji attempt.
        ShadowToast.reset();
        again.findViewById(R.id.multi_chatting_list_view_sendVoiceBtn).performClick();
        assertEquals(NOT_IN, ShadowToast.getTextOfLatestToast());
        assertTrue(im().getGroupsMessagesProvider().getMessages(app(), GID).getDataList().isEmpty());
    }

    @Test
    public void worldChannelReachesEveryOnlineUser() throws Exception {
        login(U1, P1);
        try (Peer u2 = new Peer(U2, P2); Peer u4 = new Peer(U4, P4)) {
            GroupChattingActivity a = openGroup("-1");
            waitForCount(a, "(3)");
            sendEveryKind(a, u2, u4);
        }
    }

    @Test
    public void muteSwitchTurnsTheWorldChannelToneOffAndOnAndIsSaved() throws Exception {
        login(U1, P1);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        try (Peer u4 = new Peer(U4, P4)) {
            for (int muted = 0; muted < 2; muted++) {
                // Two rounds test the saved mute state, and each pauses the screen before the
                // message arrives. In round 0 the box starts unchecked, the click turns mute on,
                // U4's message becomes the first stored one, and no notification may show. In
                // round 1 the box starts checked, the click turns mute off, two messages are
                // stored, and exactly one notification exists.
                ActivityController<GroupChattingActivity> c = Robolectric.buildActivity(GroupChattingActivity.class,
                        IntentFactory.createGroupChatIntent(app(), "-1", "世界频道")).setup();
                CheckBox mute = c.get().findViewById(R.id.multi_chatting_list_view_silenceBtn);
                assertEquals(muted == 1, mute.isChecked());
                mute.performClick();
                assertEquals(muted == 0 ? "世界频道静音模式已开启！" : "世界频道静音模式已关闭！", ShadowToast.getTextOfLatestToast());
                c.pause();
                u4.send("0", "{f:'" + U4 + "',t:'-1',m:'" + muted + "',ty:0,nickName:'赵敏'}", 44);
                // A separate final copy of muted + 1, because the lambda below cannot capture the
                // loop variable.
                int messages = muted + 1;
                waitLong(() -> im().getGroupsMessagesProvider().getMessages(app(), "-1").getDataList().size() == messages);
                assertEquals(muted, shadowOf(nm).getAllNotifications().size());
            }
        }
    }
}
