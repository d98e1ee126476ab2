/*
 * Robolectric tests for the friend chat screen, FriendChattingActivity, against a stub server and
 * a Peer logged in as U2. open() logs in as U1 only on its first call, grants audio and camera
 * permissions, and builds the activity from the same intent IntentFactory gives the friends list.
 * rows() and last() read U1's stored history with U2. row() scrolls to a position and idles the
 * main looper so the returned child is laid out. received() decodes the peer's next data packet as
 * "ty:m", and upload() and httpCode() check files on the server. The tests cover sending and
 * receiving text, emoji, photos and voice, the long-press menu, resend and the unread balloon.
 */
package com.solnodor.chengxinchat.logic.chat_friend;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eva.android.MediaViewerActivity;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.SendImageHelper;
import com.solnodor.chengxinchat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.solnodor.chengxinchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.solnodor.chengxinchat.logic.chat_root.utils.ReSendHelper;
import com.solnodor.chengxinchat.utils.IntentFactory;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FriendChattingActivityTest extends AppTestSupport {
    private ActivityController<FriendChattingActivity> controller;
    private FriendChattingActivity chat;
    private ListView list;

    /** Logs in as U1 and opens the chat with that uid as the friends list does. */
    private void open(String friend) {
        // A second open() in the same test reuses the login and only builds a new activity.
        if (chat == null) {
            login(U1, P1);
            waitFor(() -> im().getFriendsListProvider().size() > 0);
            shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger is on the screen
        }
        controller = Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(app(), friend)).setup();
        chat = controller.get();
        list = chat.findViewById(R.id.chatting_list_view_listView);
    }

    private static List<ChatMsgEntity> rows() {
        // This always reads the conversation with U2, whichever uid open() was given.
        return im().getMessagesProvider().getMessages(app(), U2).getDataList();
    }

    private static ChatMsgEntity last() {
        return rows().get(rows().size() - 1);
    }

    /** Lets the list lay out its rows (a frame passes). */
    private static void settle() {
        // Advancing the main looper by 100 ms runs the layout and the posted tasks due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The shown row view at that position. */
    private View row(int position) {
        settle();
        list.setSelection(position);
        settle();
        // The adapter position is turned into a child index, because only visible rows exist as
        // children.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(int position) {
        return ((TextView) row(position).findViewById(R.id.tv_chatcontent)).getText().toString();
    }

    /** The next friend message the peer gets, as "ty:m". */
    private static String received(Peer peer) throws Exception {
        MsgBodyRoot m = MsgBodyRoot.parseFromSender(peer.next(Protocal.TYPE_DATA, 3).dataContent);
        return m.getTy() + ":" + m.getM();
    }

    private static String body(int ty, String m) {
        // Builds a friend message body of type ty carrying m, with U2 and U1 as its parties.
        return MsgBodyRoot.constructFriendChatMsgBody(ty, U2, U1, m).toString();
    }

    private static int httpCode(String url) throws Exception {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    /** The items of the long-press menu of that row; taps the item named tap. */
    private List<String> longPress(int position, String tap) {
        // Each item's label is recorded, and the one equal to tap is clicked during the loop. A
        // null tap clicks nothing and only lists the menu.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
        LinearLayout menu = (LinearLayout) shadowOf(app()).getLatestPopupWindow().getContentView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            items.add(((TextView) menu.getChildAt(i)).getText().toString());
            if (items.get(i).equals(tap))
                menu.getChildAt(i).performClick();
        }
        return items;
    }

    /** A small picture file, as the gallery or the camera leaves one. */
    private static File picture(File f) throws Exception {
        // The parent folders are created first, because a camera output path can point into a
        // folder that does not exist yet.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Opens the bottom panel of that button and taps its item at that position. */
    private void tap(int button, int panel, int position) {
        chat.findViewById(button).performClick();
        ((GridView) chat.findViewById(panel).findViewById(R.id.chatting_plus_functions_gridview_id)).performItemClick(null, position, position);
    }

    /** The friend's client puts a file on the server, as the app's upload does. */
    private static void upload(String kind, String name, byte[] data) throws Exception {
        // A multipart body is written by hand with boundary b0 and three parts: kind, uid (always
        // U2) and the file. The server must answer 200.
        HttpURLConnection c = (HttpURLConnection) new URL(MyApplication.HTTP_ROOT + "/rest/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        String part = "--b0\r\nContent-Disposition: form-data; name=";
        try (OutputStream out = c.getOutputStream()) {
            out.write((part + "\"kind\"\r\n\r\n" + kind + "\r\n" + part + "\"uid\"\r\n\r\n" + U2 + "\r\n" + part + "\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            out.write("\r\n--b0--\r\n".getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void openShowsTheRemarkOrNicknameAndTheHistoryAtTheEndAndRefusesANonFriend() throws Exception {
        try (Peer lina = new Peer(U2, P2)) {
            for (int i = 0; i < 20; i++)
                lina.send(U1, body(0, "历史" + i), 3);
            // The pause comes before the peer closes, after the 20 history messages are sent.
            Thread.sleep(300);
        }
        open(U2);
        waitFor(() -> rows().size() == 20);
        settle();
        TextView title = chat.findViewById(R.id.chatting_list_view_nickNameView);
        assertEquals("娜娜", title.getText().toString());
        assertEquals(20, list.getCount());
        // All 20 messages are in the list, and the last visible position of 19 shows the screen
        // opens scrolled to the end.
        assertEquals(19, list.getLastVisiblePosition());
        // With an empty remark, the title falls back to the nickname once pause and resume refresh
        // it.
        MyApplication.REMARKS.put(U2, "");
        controller.pause().resume();
        assertEquals("李娜", title.getText().toString());

        open(U3);
        // U3 is not U1's friend, so opening the chat shows an alert with the uid, and its positive
        // button finishes the screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(U3 + "已不是您的好友，无法继续聊天。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void textIsSentToTheFriendAndShownOnBothSides() throws Exception {
        open(U2);
        try (Peer lina = new Peer(U2, P2)) {
            TextView input = chat.findViewById(R.id.chatting_list_view_msgEdit);
            View send = chat.findViewById(R.id.chatting_list_view_sendBtn), plus = chat.findViewById(R.id.chatting_list_view_plusBtn);
            // The send button is hidden while the input is empty; typing swaps it in for the plus
            // button.
            assertEquals(View.GONE, send.getVisibility());
            input.setText("你好");
            assertEquals(View.VISIBLE, send.getVisibility());
            assertEquals(View.GONE, plus.getVisibility());
            send.performClick();

            assertEquals("0:你好", received(lina));
            waitFor(() -> rows().size() == 1);
            assertEquals("你好", text(0));
            // A sent message clears the input, which hides the send button again.
            assertEquals("", input.getText().toString());
            assertEquals(View.GONE, send.getVisibility());

            lina.send(U1, body(0, "收到"), 3);
            waitFor(() -> rows().size() == 2);
            assertEquals("收到", text(1));
        }
    }

    @Test
    public void aTappedEmojiIsSentAsAnImage() throws Exception {
        open(U2);
        try (Peer lina = new Peer(U2, P2)) {
            // Grid item 2 of the emoji panel is sent as the image "emoji3.png" (ty 1), stored
            // locally as msgType 4, with its thumbnail "th_emoji3.png" available on the server.
            tap(R.id.chatting_list_view_sendImgBtn, R.id.chatting_list_view_bottomContentFL1, 2);
            waitFor(() -> rows().size() == 1);
            assertEquals(4, last().getMsgType());
            row(0);
            assertEquals("1:emoji3.png", received(lina));
            assertEquals(200, httpCode(SendImageHelper.getImageDownloadURL(app(), "th_emoji3.png", true)));
        }
    }

    @Test
    public void aChosenOrTakenPhotoIsPreviewedAndSent() throws Exception {
        open(U2);
        try (Peer lina = new Peer(U2, P2)) {
            tap(R.id.chatting_list_view_plusBtn, R.id.chatting_list_view_bottomContentFL, 0);
            IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
            // The gallery is started with request code 991, and the preview reuses that code for
            // its result.
            assertEquals(991, gallery.requestCode);
            File chosen = picture(new File(app().getCacheDir(), "chosen.png"));
            shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));

            IntentForResult preview = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(991, preview.requestCode);
            PreviewAndSendActivity previewer = Robolectric.buildActivity(PreviewAndSendActivity.class, preview.intent).setup().get();
            previewer.findViewById(R.id.chatting_send_pic_preview_sendBtn).performClick();
            // The previewer's own result code and intent are handed back to the chat as the
            // preview's result.
            shadowOf(chat).receiveResult(preview.intent, shadowOf(previewer).getResultCode(), shadowOf(previewer).getResultIntent());

            waitFor(() -> rows().size() == 1);
            row(0);
            // The sent file name is generated, so it is read back from the stored row; both it and
            // its "th_" thumbnail must be downloadable.
            String name = last().getText();
            assertEquals("1:" + name, received(lina));
            assertEquals(200, httpCode(SendImageHelper.getImageDownloadURL(app(), name, true)));
            assertEquals(200, httpCode(SendImageHelper.getImageDownloadURL(app(), "th_" + name, true)));

            tap(R.id.chatting_list_view_plusBtn, R.id.chatting_list_view_bottomContentFL, 1);
            IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            assertEquals(996, camera.requestCode);
            // The camera writes to the EXTRA_OUTPUT path; the file is created there before the
            // camera result (code 996) comes back with no data.
            File taken = picture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
            shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
            preview = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(996, preview.requestCode);
            // A taken photo goes to the same preview, which gets the file path in its "path"
            // extra.
            assertEquals(taken.getAbsolutePath(), preview.intent.getStringExtra("path"));
        }
    }

    @Test
    public void aReceivedImageShowsItsThumbnailAndOpensTheFullImage() throws Exception {
        open(U2);
        try (Peer lina = new Peer(U2, P2)) {
            byte[] png = Files.readAllBytes(picture(new File(app().getCacheDir(), "lina.png")).toPath());
            // The thumbnail and the full image are both uploaded before the message naming them
            // arrives.
            upload("image", "th_lina.png", png);
            upload("image", "lina.png", png);
            lina.send(U1, body(1, "lina.png"), 3);
            waitFor(() -> rows().size() == 1);
            row(0);
            // Rendering the row starts the thumbnail download into the local send-picture folder;
            // once the file exists, the image view holds a BitmapDrawable.
            waitFor(() -> new File(SendImageHelper.getSendPicSavedDirHasSlash(app()) + "th_lina.png").exists());
            settle();
            assertTrue(((ImageView) row(0).findViewById(R.id.tv_chatcontent)).getDrawable() instanceof BitmapDrawable);

            row(0).findViewById(R.id.tv_chatcontent_main_layout).performClick();
            Intent viewer = shadowOf(chat).getNextStartedActivity();
            assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
            // Tapping the image opens MediaViewerActivity with the full-size image URL, not the
            // thumbnail.
            assertEquals(SendImageHelper.getImageDownloadURL(app(), "lina.png", true), viewer.getStringExtra("url"));
        }
    }

    @Test
    public void aRecordedVoiceIsSentWithItsLength() throws Exception {
        open(U2);
        try (Peer lina = new Peer(U2, P2)) {
            chat.findViewById(R.id.chatting_list_view_voiceRecordBtn).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof SendVoiceDialog && dialog.isShowing());
            View record = dialog.findViewById(R.id.chatting_send_voice_dialog_recordBtn);
            record.performClick();
            // the microphone fills the recorder's output file while the seconds pass
            MediaRecorder recorder = ReflectionHelpers.getField(dialog, "recorder");
            // The recorder is taken from the dialog, and a short AMR header is written to its
            // output file as the recorded audio.
            Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), "#!AMR\n".getBytes("UTF-8"));
            // Advancing 3500 ms shows 3 whole seconds in the timer, and the 3-second length is
            // what the stored row shows after the second click stops and sends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            assertEquals("正在录音：3秒", ((TextView) dialog.findViewById(R.id.chatting_send_voice_dialog_timeView)).getText().toString());
            record.performClick();

            assertFalse(dialog.isShowing());
            waitFor(() -> rows().size() == 1);
            assertEquals(6, last().getMsgType());
            assertEquals("3''", text(0));
            // The voice goes to the peer as ty 2 with the file name and is stored as msgType 6;
            // the file is downloadable from the server.
            assertEquals("2:" + last().getText(), received(lina));
            assertEquals(200, httpCode(SendVoiceHelper.getVoiceDownloadURL(last().getText())));
        }
    }

    @Test
    public void aReceivedVoiceShowsItsLengthAndPlaysOnceTappedClearingTheUnheardMark() throws Exception {
        open(U2);
        try (Peer lina = new Peer(U2, P2)) {
            String name = U2 + "_1700000000000_4.amr", local = SendVoiceHelper.getVoiceMessageSavedDirHasSlash(app()) + name;
            upload("voice", name, "#!AMR\n".getBytes("UTF-8"));
            // The player is told that the local file lasts 4000 ms, so playback can run to its end
            // under the shadow looper.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(4000, 0));
            lina.send(U1, body(2, name), 3);
            waitFor(() -> rows().size() == 1);
            assertEquals("4''", text(0));
            assertEquals(View.VISIBLE, row(0).findViewById(R.id.comVoiceStatus).getVisibility());

            row(0).findViewById(R.id.tv_chatcontent_main_layout).performClick();
            // The tap first downloads the file to the local voice folder, and the wait ends when
            // the download status reaches 2. Playback then starts.
            waitFor(() -> last().getDownloadStatus().getStatus() == 2);
            assertTrue(new File(local).exists());
            ImageView speaker = row(0).findViewById(R.id.tv_chatcontent_playStatus_for_voice);
            assertEquals(R.drawable.chatting_voice_playing_anim_l, shadowOf(speaker.getDrawable()).getCreatedFromResId());
            // Once the voice plays, its unheard mark turns INVISIBLE.
            assertEquals(View.INVISIBLE, row(0).findViewById(R.id.comVoiceStatus).getVisibility());
            // Five seconds pass the 4000 ms length, so playback ends and the speaker icon returns
            // to normal.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(R.drawable.chatting_voice_normal_l, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void longPressCopiesForwardsDeletesAndRecallsWithinTwoMinutes() throws Exception {
        open(U2);
        try (Peer lina = new Peer(U2, P2)) {
            lina.send(U1, body(0, "对方的话"), 3);
            waitFor(() -> rows().size() == 1);
            chat.sendPlainTextMessageImpl("我的话", null);
            received(lina);
            waitFor(() -> rows().size() == 2);

            // The friend's message offers copy, forward and delete; the recall item appears only
            // on the user's own recent message at 819.
            assertEquals(asList("复制", "转发", "删除"), longPress(0, "复制"));
            ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("对方的话", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            longPress(1, "转发");
            assertEquals(ForwardFriendActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

            assertEquals(asList("复制", "撤回", "转发", "删除"), longPress(1, "撤回"));
            Protocal recall = lina.next(Protocal.TYPE_DATA, 3);
            // The recall packet reuses the recalled message's fingerprint and has ty 90.
            assertEquals(last().getFingerPrintOfProtocal(), recall.fp);
            assertEquals(90, MsgBodyRoot.parseFromSender(recall.dataContent).getTy());

            longPress(0, "删除");
            assertEquals("我的话", rows().get(0).getText());
            // Dated 121000 ms ago, just past two minutes, so its menu below has no recall item.
            ChatMsgEntity old = ChatMsgEntity.createChatMsgEntity_COME_TEXT("我", "旧话", System.currentTimeMillis() - 121000);
            old.setMsgType(0);
            im().getMessagesProvider().putMessage(app(), U2, old);
            assertEquals(asList("复制", "转发", "删除"), longPress(1, null));

            // the friend recalls: its message leaves this side for a notice
            lina.send(U1, body(0, "说错了"), 3);
            waitFor(() -> rows().size() == 3);
            // The friend's recall reaches U1 through the stub's withdraw endpoint, keyed by the
            // message fingerprint.
            httpCode(MyApplication.HTTP_ROOT + "/chengxinService/withdraw/message?fingerprint=" + last().getFingerPrintOfProtocal()
                    + "&dest_id=" + U1 + "&name=&src_uid=" + U2);
            // The recalled message turns into a notice of msgType 14, and the earlier rows are
            // unchanged.
            waitFor(() -> last().getMsgType() == 14);
            assertEquals("旧话", rows().get(1).getText());
        }
    }

    @Test
    public void aMessageThatFailedShowsTheFailedIconAndATapResendsIt() throws Exception {
        open(U2);
        try (Peer lina = new Peer(U2, P2)) {
            String root = MyApplication.HTTP_ROOT;
            // With HTTP_ROOT on an unreachable port, the emoji upload fails and the row gets the
            // failed status.
            MyApplication.HTTP_ROOT = "http://127.0.0.1:1"; // the network is gone
            tap(R.id.chatting_list_view_sendImgBtn, R.id.chatting_list_view_bottomContentFL1, 2);
            waitFor(() -> rows().size() == 1);
            row(0);
            waitFor(() -> last().getSendStatus() == ChatMsgEntity.SEND_STATUS_FAILD);
            // HTTP_ROOT is restored before the resend tap so that the second attempt can reach the
            // server.
            MyApplication.HTTP_ROOT = root;
            ImageView failed = row(0).findViewById(R.id.tv_chat_send_faild);
            assertEquals(View.VISIBLE, failed.getVisibility());
            assertEquals(R.drawable.chatting_list_view_item_msg_send_error, shadowOf(failed.getDrawable()).getCreatedFromResId());

            failed.performClick();
            // Confirming the resend dialog adds a second row and delivers the emoji to the peer.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            waitFor(() -> rows().size() == 2);
            row(1);
            assertEquals("1:emoji3.png", received(lina));
        }
    }

    @Test
    public void resendGoesByTheMessageType() throws Exception {
        open(U2);
        try (Peer lina = new Peer(U2, P2)) {
            // reSend picks the send path from the message type. A text goes out at once as ty 0.
            ReSendHelper.reSend(chat, ChatMsgEntity.createChatMsgEntity_TO_TEXT("再说一遍", "fp0"), U2);
            assertEquals("0:再说一遍", received(lina));
            waitFor(() -> rows().size() == 1);
            // A voice adds a row of msgType 6 with the same file name.
            ReSendHelper.reSend(chat, ChatMsgEntity.createChatMsgEntity_TO_VOICE("v_2.amr", "fp6"), U2);
            assertEquals(6, last().getMsgType());
            assertEquals("v_2.amr", last().getText());
            ReSendHelper.reSend(chat, ChatMsgEntity.createChatMsgEntity_TO_GIFT$FOR$SEND("1", "fp8"), U2);
            // Type 8 is refused with an alert, and no row is added, so the count stays at 2.
            assertEquals("暂时不支持重发类型为8的消息！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(2, rows().size());
        }
    }

    @Test
    public void newMessagesWhileScrolledUpCountInTheBalloonThatScrollsToTheEnd() throws Exception {
        open(U2);
        try (Peer lina = new Peer(U2, P2)) {
            for (int i = 0; i < 17; i++) {
                // After 15 rows the list sits at the end, with last visible position 14. It is
                // then scrolled to the top, so the last two messages arrive while the user is
                // scrolled up.
                if (i == 15) {
                    waitFor(() -> rows().size() == 15);
                    settle();
                    assertEquals(14, list.getLastVisiblePosition());
                    list.setSelection(0);
                    settle();
                }
                lina.send(U1, body(0, "消息" + i), 3);
            }
            waitFor(() -> rows().size() == 17);
            TextView ballon = chat.findViewById(R.id.chatting_list_view_unreadBallonBtn);
            assertEquals(View.VISIBLE, ballon.getVisibility());
            // Those two messages are counted in the balloon. Tapping it scrolls to position 16 and
            // hides it.
            assertEquals("2条新消息", ballon.getText().toString());
            ballon.performClick();
            settle();
            assertEquals(16, list.getLastVisiblePosition());
            assertEquals(View.GONE, ballon.getVisibility());
        }
    }
}
