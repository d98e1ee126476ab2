/*
 * Exercises accepting someone else's invitation under Robolectric against the test server from
 * AppTestSupport. Each test calls the WebView bridge object directly rather than going through a
 * page. A second logged-in Peer plays the inviter and shows which IM messages arrive, and
 * server-side results are read reflectively through YaoyueTest.state. The accept path is: bridge
 * call, confirm dialog, "photo" source dialog, picker or camera result, the preview's send, then a
 * pause and resume of the activity. The acceptance, the coin movement and the new chat are only
 * seen after that resume, and each result is fed back on an intent captured from the step before
 * it.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.HttpUtils;
import com.solnodor.chengxinchat.logic.chat_friend.FriendChattingActivity;
import com.solnodor.chengxinchat.logic.chat_guest.TempChattingActivity;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.SendImageWrapper;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Accepting an invitation (InviteDetail) and the details of both sides. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteDetailTest extends AppTestSupport {
    /**
     * Expected greeting text; tests only check that a message contains it, so the message may
     * carry more around it.
     */
    private static final String GREETING = "我已应邀您的约单，非常高兴认识您！";

    /**
     * Runs the activity through create, start and resume with the invitation id in the "yuedanid"
     * extra. The controller is returned rather than the activity so that tests can pause, resume
     * or recreate it later.
     */
    private static ActivityController<InviteDetail> open(String yuedanid) {
        return Robolectric.buildActivity(InviteDetail.class,
                new Intent(app(), InviteDetail.class).putExtra("yuedanid", yuedanid)).setup();
    }

    /**
     * Reads the server's "users" map by uid, then that user object's "coins" field. A uid missing
     * from the map makes the reflective read throw.
     */
    private static int coins(Object server, String uid) throws Exception {
        return (Integer) YaoyueTest.state(((Map<?, ?>) YaoyueTest.state(server, "users")).get(uid), "coins");
    }

    /**
     * Polls until the activity has started something. The one-slot array is how the lambda hands
     * the intent out. getNextStartedActivity consumes what it returns, so consecutive calls yield
     * consecutive starts.
     */
    private static Intent started(Activity a) {
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void acceptSendsTheTicketPhotoPaysAndGreetsTheInviterInTheirChat() throws Exception {
        // U1 accepts; the Peer logged in as U2 is the inviter, closed by try-with-resources when
        // the test ends.
        login(U1, P1);
        try (Peer inviter = new Peer(U2, P2)) {
            ActivityController<InviteDetail> c = open("1");
            InviteDetail a = c.get();
            // The page URL carries uid, invitation id, sex and the local user's age, and U1 is
            // expected to load as male.
            assertEquals(MyApplication.HTTP_ROOT + "/appService/h5/invitedetail.html?uid=" + U1 + "&id=1&sex=男&age="
                    + im().getLocalUserInfoT().getAge(), shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
            // Invokes the bridge with the inviter's uid, nickname and invitation id 1. Because U1
            // has enough coins, this opens the upload-confirm dialog checked next.
            a.new NativeInterface(a).gotoMain(U2, "李娜", U2, "1");
            AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("应邀需要上传火车票信息，请上传！", shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The "photo" dialog fragment is committed asynchronously, so the main looper must run
            // before the fragment can be found by tag.
            shadowOf(Looper.getMainLooper()).idle();
            YaoyueTest.snap(a.getWindow().getDecorView(), "invitedetail");
            DialogFragment from = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("photo");
            YaoyueTest.snap(from.getDialog().getWindow().getDecorView(), "invitedetail_photo");
            // The second button starts a GET_CONTENT picker for result, answered below with the
            // URI of a freshly written JPEG.
            from.getView().findViewById(R.id.btn2).performClick();
            // the album answers a photo, the preview sends it
            ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(PublishInviteTest.photo("ticket.jpg"))));
            // The picked image is handed to PreviewAndSendActivity for result. That activity is
            // run for real, its send button tapped, and its actual result code and intent relayed
            // back to InviteDetail.
            ShadowActivity.IntentForResult preview = shadowOf(a).getNextStartedActivityForResult();
            PreviewAndSendActivity p = Robolectric.buildActivity(PreviewAndSendActivity.class, preview.intent).setup().get();
            p.findViewById(R.id.chatting_send_pic_preview_sendBtn).performClick();
            shadowOf(a).receiveResult(preview.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());

            // Only after this pause and resume are the greeting, the server's uid2 and status
            // change, and the coin change observed.
            c.pause().resume();
            Protocal greeting = inviter.next(Protocal.TYPE_DATA, 3);
            assertTrue(greeting.dataContent.contains(GREETING));
            Map<?, ?> yuedan = (Map<?, ?>) ((Map<?, ?>) YaoyueTest.state(server, "yuedans")).get("1");
            assertEquals(U1, yuedan.get("uid2"));
            assertEquals("1", yuedan.get("status"));
            // Coins settle asynchronously, so this waits until U1 reads 400 both on the server and
            // in the local user info, and U2 reads 200. The lambda wraps checked exceptions
            // because the predicate cannot throw them.
            waitFor(() -> {
                try {
                    return coins(server, U1) == 400 && coins(server, U2) == 200 && im().getLocalUserInfoT().getChengxinbi() == 400;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Accepting ends by opening the friend chat with the inviter as "friendUid" and
            // finishing InviteDetail.
            Intent chat = started(a);
            assertEquals(FriendChattingActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals(U2, chat.getStringExtra("friendUid"));
            assertTrue(a.isFinishing());
            // the chat with the inviter sends the ticket photo
            Robolectric.buildActivity(FriendChattingActivity.class, chat).setup();
            Map<String, Object> image = DataTransfer.getMapForJson(inviter.next(Protocal.TYPE_DATA, 3).dataContent);
            assertEquals("1", String.valueOf(image.get("ty")).replace(".0", ""));
            assertTrue(((Map<?, ?>) YaoyueTest.state(server, "stored")).containsKey("image/" + image.get("m")));
        }
    }

    @Test
    public void aPhotoSentFromAChatAcceptsNothing() throws Exception {
        // A preview send that InviteDetail did not start must accept nothing.
        login(U1, P1);
        ActivityController<InviteDetail> c = open("1");
        PreviewAndSendActivity p = Robolectric.buildActivity(PreviewAndSendActivity.class, new Intent().putExtra(
                PreviewAndSendActivity.EXTRA_IMAGE_PATH, PublishInviteTest.photo("any.jpg").getPath())).setup().get();
        p.findViewById(R.id.chatting_send_pic_preview_sendBtn).performClick();
        c.pause().resume();
        // The sleep and looper idle give any background accept time to run, so the empty uid2 and
        // the absence of a started activity are meaningful.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((Map<?, ?>) ((Map<?, ?>) YaoyueTest.state(server, "yuedans")).get("1")).get("uid2"));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void strangerGreetsTheInviterInATempChat() throws Exception {
        // U4 is not a friend of the inviter, so the greeting is expected in a temporary chat
        // instead.
        login(YaoyueTest.U4, YaoyueTest.P4);
        try (Peer inviter = new Peer(U2, P2)) {
            ActivityController<InviteDetail> c = open("1");
            InviteDetail a = c.get();
            a.new NativeInterface(a).gotoMain(U2, "李娜", U2, "1");
            // recreated while the camera is open: the preview's answer still accepts
            c.recreate();
            c.get().onActivityResult(SendImageWrapper.REQUEST_CODE_TAKE_PHOTO, Activity.RESULT_OK,
                    new Intent().putExtra(PreviewAndSendActivity.EXTRA_IMAGE_FILE_NAME, "ticket.jpg"));
            c.pause().resume();
            assertTrue(inviter.next(Protocal.TYPE_DATA, 43).dataContent.contains(GREETING));
            Intent chat = started(c.get());
            assertEquals(TempChattingActivity.class.getName(), chat.getComponent().getClassName());
            // The temporary chat takes the peer under "uid", not "friendUid".
            assertEquals(U2, chat.getStringExtra("uid"));
        }
    }

    @Test
    public void acceptIsRefusedBelowHundredCoinsOrByTheServer() {
        login(U2, P2);
        ActivityController<InviteDetail> c = open("1");
        InviteDetail a = c.get();
        // 99 is below the 100 coins needed, so the bridge only shows the shortage toast and opens
        // no dialog.
        im().getLocalUserInfoT().setChengxinbi(99);
        a.new NativeInterface(a).gotoMain(U2, "李娜", U2, "1");
        assertEquals("乘信币不足，无法应邀！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // one's own invitation: the server refuses
        im().getLocalUserInfoT().setChengxinbi(300);
        a.new NativeInterface(a).gotoMain(U2, "李娜", U2, "1");
        MyApplication.back = 1;
        c.pause().resume();
        waitFor(() -> "应邀失败".equals(ShadowToast.getTextOfLatestToast()));
        // A refused accept shows the failure toast and leaves the activity open.
        assertTrue(!a.isFinishing());
    }

    @Test
    public void detailsOpenTheChatWithTheOtherUserAndShowImagesFullSize() throws Exception {
        login(U2, P2);
        // The owner's detail page URL carries only uid and invitation id, with no sex or age.
        MyInviteDetail mine = Robolectric.buildActivity(MyInviteDetail.class,
                new Intent(app(), MyInviteDetail.class).putExtra("yuedanid", "1")).setup().get();
        assertEquals(MyApplication.HTTP_ROOT + "/appService/h5/myinvitedetail.html?uid=" + U2 + "&id=1",
                shadowOf((WebView) mine.findViewById(R.id.webView)).getLastLoadedUrl());
        YaoyueTest.snap(mine.getWindow().getDecorView(), "myinvitedetail");
        MyInviteDetail.NativeInterface page = mine.new NativeInterface(mine);
        // For a friend (U1) gotoChatting opens the friend chat. For U4 it opens a temporary chat
        // whose nickname comes from that user's server record.
        page.gotoChatting(U1);
        assertEquals(U1, started(mine).getStringExtra("friendUid"));
        page.gotoChatting(YaoyueTest.U4);
        Intent temp = started(mine);
        assertEquals(TempChattingActivity.class.getName(), temp.getComponent().getClassName());
        assertEquals("赵敏", temp.getStringExtra("nickName"));

        // an itinerary photo on the server, shown full size from the other side's detail
        Map<String, String> photo = new HashMap<>();
        photo.put("id", "2");
        photo.put("img1", PublishInviteTest.photo("seat.jpg").getPath());
        // Uploads through the same endpoint the app uses for itinerary 2. The reply's "msg"
        // carries the stored image URL, with commas stripped here.
        String url = String.valueOf(DataTransfer.getMapForJson(HttpUtils.upload(
                MyApplication.HTTP_ROOT + "/chengxinService/timelist/uploadVerifyInfo", "", photo)).get("msg")).replace(",", "");
        InviteDetail other = open("1").get();
        // ShowImage receives only the part from "upload/" on, and the started intent must carry
        // the full URL again, so the activity rebuilds it from HTTP_ROOT.
        other.new NativeInterface(other).ShowImage(url.substring(url.indexOf("upload/")));
        Intent show = started(other);
        assertEquals(url, show.getStringExtra("path"));
        Image image = Robolectric.buildActivity(Image.class, show).setup().get();
        // Waits until Glide has put a drawable in the content view's first child before snapping
        // it.
        YaoyueTest.waitForImage((ViewGroup) image.findViewById(android.R.id.content), 0);
        YaoyueTest.snap(image.getWindow().getDecorView(), "yaoyue_image");
    }
}
