/*
 * Robolectric tests for a temporary chat with a user outside the roster, driven through
 * ChatTestSupport's helpers. They cover sending each message kind, opening the chat from a profile
 * or an alert row, the long-press menu, and resending failed file and short video rows. Messages
 * to the stranger reach the peer as typeu 43 bodies, and the stranger sends with typeu 42. Adding
 * the stranger as a friend uses typeu 7 and 8.
 */
package com.solnodor.chengxinchat.logic.chat_guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.ForwardFriendActivity;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_root.ChatTestSupport;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.sns_friend.FriendInfoActivity;
import com.solnodor.chengxinchat.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TempChattingActivityTest extends ChatTestSupport {
    private static final int EDIT = R.id.temp_chatting_list_view_msgEdit, SEND = R.id.temp_chatting_list_view_sendBtn;

    private static TempChattingActivity open(Intent intent) {
        return Robolectric.buildActivity(TempChattingActivity.class, intent).setup().get();
    }

    private static String fromU3(String m) {
        // Builds an incoming body from U3 to U1 with the given text as m and ty 0. The text sits
        // between single quotes without escaping, so it must contain no single quote.
        return "{f:'" + U3 + "',t:'" + U1 + "',m:'" + m + "',ty:0,nickName:'王强'}";
    }

    @Test
    public void strangerGetsTextEmojiPhotoAndVoiceAsTempMessages() throws Exception {
        login(U1, P1);
        try (Peer u3 = new Peer(U3, P3)) {
            // The stranger is a roster entry built from JSON with only a uid and a nickname; the
            // profile's btn1 starts the temp chat.
            RosterElementEntity stranger = new Gson().fromJson("{user_uid:'" + U3 + "',nickname:'王强'}", RosterElementEntity.class);
            FriendInfoActivity info = Robolectric.buildActivity(FriendInfoActivity.class, IntentFactory.createFriendInfoIntent(app(), stranger)).setup().get();
            info.findViewById(R.id.btn1).performClick();
            TempChattingActivity a = open(shadowOf(info).getNextStartedActivity());

            sendText(a, EDIT, "你好", SEND);
            String text = body(u3, 43);
            // The body is passed as the failure message, so a failed check shows what was actually
            // sent.
            assertTrue(text, text.contains("\"m\":\"你好\"") && text.contains("\"ty\":0") && text.contains(U1));
            a.findViewById(R.id.temp_chatting_list_view_sendImgBtn).performClick();
            // Cell 2 of the emoji grid must yield emoji3.png, so grid index and file number differ
            // by one.
            tapGrid(a, R.id.temp_chatting_list_view_bottomContentFL1, 2);
            assertTrue(body(u3, 43).contains("\"m\":\"emoji3.png\",\"ty\":1"));
            tapGrid(a, R.id.temp_chatting_list_view_bottomContentFL, 0);
            answerGalleryAndPreview(a);
            assertTrue(body(u3, 43).contains(".jpg\",\"ty\":1"));
            a.findViewById(R.id.temp_chatting_list_view_sendVoiceBtn).performClick();
            recordVoice(a);
            assertTrue(body(u3, 43).contains("\"ty\":2"));
        }
    }

    @Test
    public void alertRowOpensTheChatWhoseTitleShowsTheProfileAndAddFriendEndsTempChat() throws Exception {
        login(U1, P1);
        waitLong(() -> im().getFriendsListProvider().size() > 0);
        try (Peer u3 = new Peer(U3, P3)) {
            u3.send("0", fromU3("在吗"), 42);
            // U3's message is stored under U3 before the alert row is opened, and the chat must
            // show it as its first item.
            waitLong(() -> im().getMessagesProvider().getMessages(app(), U3).getDataList().size() == 1);
            TempChattingActivity a = open(openAlarmRow(8));
            TextView title = a.findViewById(R.id.temp_chatting_list_view_nickNameView);
            assertEquals("王强", title.getText().toString());
            ListView lv = a.findViewById(R.id.temp_chatting_list_view_listView);
            assertEquals("在吗", ((ChatMsgEntity) lv.getAdapter().getItem(0)).getText());

            title.performClick();
            Intent[] profile = {null};
            waitLong(() -> (profile[0] = shadowOf(a).getNextStartedActivity()) != null);
            assertEquals(FriendInfoActivity.class.getName(), profile[0].getComponent().getClassName());

            a.findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn).performClick();
            confirm();
            // After confirming the add, U3's peer gets a typeu 7 body naming U1, and the peer's
            // typeu 8 reply must put U3 into the roster.
            assertTrue(body(u3, 7).contains(U1));
            u3.send("0", "{t:'" + U1 + "'}", 8);
            waitLong(() -> im().getFriendsListProvider().isUserInRoster(U3));
            ((EditText) a.findViewById(EDIT)).setText("还在吗");
            // Once U3 is a friend, sending from this temp chat must only show the toast pointing
            // to the friend chat, which leaves the list at its single row.
            a.findViewById(SEND).performClick();
            assertEquals("王强已是您的好友，请在好友聊天中与其聊天", ShadowToast.getTextOfLatestToast());
            assertEquals(1, lv.getAdapter().getCount());
        }
    }

    @Test
    public void longPressCopiesRecallsOwnMessagesForwardsAndDeletes() throws Exception {
        login(U1, P1);
        try (Peer u3 = new Peer(U3, P3)) {
            TempChattingActivity a = open(IntentFactory.createTempChatIntent(app(), U3, "王强"));
            sendText(a, EDIT, "你好", SEND);
            body(u3, 43);
            u3.send("0", fromU3("收到"), 42);
            ListView lv = a.findViewById(R.id.temp_chatting_list_view_listView);
            waitLong(() -> lv.getAdapter().getCount() == 2);
            // Row 0 is the sent message and row 1 the reply, because the reply is sent only after
            // the peer has read the first body.
            ChatMsgEntity mine = (ChatMsgEntity) lv.getAdapter().getItem(0);

            // The incoming row's menu has no recall entry, unlike the four-entry menu of the own
            // row.
            assertEquals(Arrays.asList("复制", "转发", "删除"), longPress(lv, 1));
            assertEquals(Arrays.asList("复制", "撤回", "转发", "删除"), longPress(lv, 0));
            tapMenu("复制");
            assertEquals("你好", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
            assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
            longPress(lv, 0);
            tapMenu("撤回");
            // Recalling an own message goes out as a typeu 43 body carrying that message's
            // fingerprint.
            assertTrue(body(u3, 43).contains("\"fingerprint\":\"" + mine.getFingerPrintOfProtocal()));
            longPress(lv, 0);
            tapMenu("转发");
            Intent forward = shadowOf(a).getNextStartedActivity();
            assertEquals(ForwardFriendActivity.class.getName(), forward.getComponent().getClassName());
            assertEquals(mine.getText(), ((ChatMsgEntity) forward.getSerializableExtra("msg")).getText());
            longPress(lv, 0);
            tapMenu("删除");
            // After the delete, the reply moves to row 0, which the remote recall below relies on.
            assertEquals(1, lv.getAdapter().getCount());
            ChatMsgEntity theirs = (ChatMsgEntity) lv.getAdapter().getItem(0);
            assertEquals("收到", theirs.getText());
            // The stranger's recall is started by a request to the server's withdraw endpoint,
            // with the reply's fingerprint, U1 as destination and U3 as source. The row must be
            // replaced in place by the recall notice, which keeps the count at 1.
            new URL(MyApplication.HTTP_ROOT + "/chengxinService/withdraw/message?fingerprint=" + theirs.getFingerPrintOfProtocal()
                    + "&dest_id=" + U1 + "&name=&src_uid=" + U3).openStream().close();
            waitLong(() -> ((ChatMsgEntity) lv.getAdapter().getItem(0)).getText().equals("\"王强\"撤回了一条消息"));
            assertEquals(1, lv.getAdapter().getCount());
        }
    }

    @Test
    public void failedFileAndShortVideoResendAsTempMessages() throws Exception {
        login(U1, P1);
        try (Peer u3 = new Peer(U3, P3)) {
            File file = new File(app().getCacheDir(), "a.txt");
            Files.write(file.toPath(), new byte[]{1});
            // Two outgoing rows, a file and a short video, both point at the one-byte cache file
            // and are set to send status 2 before the chat opens. Each row is tapped on its
            // failed-send view and the resend is confirmed.
            TChatDataHelper.addMsgItemToChat_TO_FILE(app(), U3, "a.txt", "md5a", 1, file.getPath(), "fp1").setSendStatus(2);
            TChatDataHelper.addMsgItemToChat_TO_SHORTVIDEO(app(), U3, "a.txt", "md5b", 1, file.getPath(), "fp2").setSendStatus(2);
            ListView lv = open(IntentFactory.createTempChatIntent(app(), U3, "王强")).findViewById(R.id.temp_chatting_list_view_listView);
            for (int i = 0; i < 2; i++) {
                row(lv, i).findViewById(R.id.tv_chat_send_faild).performClick();
                confirm();
                // The expected ty is 5 + i: row 0, the file, resends with ty 5, and row 1, the
                // short video, with ty 6.
                assertTrue(body(u3, 43).contains("\"ty\":" + (5 + i)));
            }
        }
    }
}
