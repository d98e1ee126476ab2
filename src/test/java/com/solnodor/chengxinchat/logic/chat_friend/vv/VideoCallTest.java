/*
 * Robolectric tests for video call signalling between the logged-in account and a peer IM
 * connection. The peer sends typeu values that must raise a prompt, a notification, a toast or a
 * change on the video screen. The app's replies are read back from the peer with
 * next(Protocal.TYPE_DATA, typeu), and each reply's dataContent must equal U1. The tests use 17
 * for the invitation and 18 for the caller giving up; 19 and 20 are the replies on accept and
 * reject, 15 and 16 switch to voice only and back, and 14 hangs up. Every test starts from
 * loginWithFriendOnline and closes the peer through try-with-resources.
 */
package com.solnodor.chengxinchat.logic.chat_friend.vv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.FriendChattingActivity;
import com.solnodor.chengxinchat.logic.launch.PortalActivity;
import com.solnodor.chengxinchat.utils.IntentFactory;
import com.vc.opengl.GLView;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest extends AppTestSupport {
    /** U1 logged in, U2 (U1's friend, remark 娜娜) on its own IM link, U1's roster loaded. */
    private Peer loginWithFriendOnline() throws Exception {
        // The wait for U2 in the roster finishes before any call signal is sent; the caller owns
        // the returned peer and must close it.
        login(U1, P1);
        Peer peer = new Peer(U2, P2);
        waitFor(() -> im().getFriendsListProvider().isUserInRoster(U2));
        return peer;
    }

    private static AlertDialog promptAfter(Peer caller, int typeu) throws Exception {
        // Sends typeu to U1 with U2 as content, polls until Robolectric records an alert dialog,
        // and returns the latest one.
        caller.send(U1, U2, typeu);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static VideoActivityNew openVideoScreen() {
        // Opens the video screen directly with U2 as EXTRA_FRIEND_UID, skipping the invitation
        // flow, so tests can drive the call controls at once.
        return Robolectric.buildActivity(VideoActivityNew.class,
                new Intent(app(), VideoActivityNew.class).putExtra(VideoActivityNew.EXTRA_FRIEND_UID, U2)).setup().get();
    }

    @Test
    public void videoRequestOnThePortalAcceptedSends19AndOpensTheVideoScreen() throws Exception {
        try (Peer caller = loginWithFriendOnline()) {
            PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
            AlertDialog prompt = promptAfter(caller, 17);
            assertEquals("娜娜邀请您视频聊天", shadowOf(prompt).getMessage().toString());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Accepting is checked two ways: typeu 19 reaches the peer with U1 as content, and the
            // portal asks to start VideoActivityNew.
            assertEquals(U1, caller.next(Protocal.TYPE_DATA, 19).dataContent);
            Intent next = shadowOf(portal).getNextStartedActivity();
            assertEquals(VideoActivityNew.class.getName(), next.getComponent().getClassName());

            // The screen is built from the very intent the portal started, so that intent's extras
            // must produce the render, the hint with the friend's remark and the visible switch
            // button.
            VideoActivityNew screen = Robolectric.buildActivity(VideoActivityNew.class, next).setup().get();
            GLView glView = screen.findViewById(R.id.vv_video_chat_glView);
            assertNotNull(glView.getRender());
            assertEquals("与娜娜视频聊天中", ((TextView) screen.findViewById(R.id.vv_video_chat_hintView)).getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.vv_video_chat_switchBtn).getVisibility());
        }
    }

    @Test
    public void videoRequestInTheChatRejectedSends20AndOpensNothing() throws Exception {
        try (Peer caller = loginWithFriendOnline()) {
            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.createChatIntent(app(), U2)).setup().get();
            promptAfter(caller, 17).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(U1, caller.next(Protocal.TYPE_DATA, 20).dataContent);
            // Rejecting must start nothing from the chat, which getNextStartedActivity returning
            // null confirms.
            assertNull(shadowOf(chat).getNextStartedActivity());
        }
    }

    @Test
    public void videoRequestOutsideThePortalAndChatShowsANotificationThatOpensTheChat() throws Exception {
        try (Peer caller = loginWithFriendOnline()) {
            // With neither the portal nor a chat set up, the invitation goes to the notification
            // manager. The notification's content intent must open FriendChattingActivity, and the
            // chat intent parsed from it must start with U2.
            caller.send(U1, U2, 17);
            NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("李娜请求与你视频聊天", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(FriendChattingActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(U2, IntentFactory.parseChatIntent(open).get(0));
        }
    }

    @Test
    public void callerGivingUpClosesTheRequest() throws Exception {
        try (Peer caller = loginWithFriendOnline()) {
            Robolectric.buildActivity(PortalActivity.class).setup();
            AlertDialog prompt = promptAfter(caller, 17);
            caller.send(U1, U2, 18);
            // Typeu 18 sent while the prompt is up must dismiss that same dialog and toast the
            // aborted string.
            waitFor(() -> !prompt.isShowing());
            assertEquals(app().getString(R.string.vv_video_request_aborted), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void onTheVideoScreenEitherSideSwitchesToVoiceOnlyAndBack() throws Exception {
        try (Peer peer = loginWithFriendOnline()) {
            VideoActivityNew screen = openVideoScreen();
            View glView = screen.findViewById(R.id.vv_video_chat_glView);
            View voiceOnly = screen.findViewById(R.id.vv_video_chat_voiceOnlyView);
            TextView switchBtn = screen.findViewById(R.id.vv_video_chat_switchBtn);

            // Switching is tested from both sides. A local click sends the typeu and flips the
            // views at once: the first click sends 15, hides glView and shows voiceOnly, and the
            // second sends 16 and reverses that. A change from the peer arrives asynchronously, so
            // it needs waitFor.
            switchBtn.performClick();
            assertEquals(U1, peer.next(Protocal.TYPE_DATA, 15).dataContent);
            assertEquals(View.GONE, glView.getVisibility());
            assertEquals(View.VISIBLE, voiceOnly.getVisibility());
            switchBtn.performClick();
            assertEquals(U1, peer.next(Protocal.TYPE_DATA, 16).dataContent);
            assertEquals(View.VISIBLE, glView.getVisibility());
            assertEquals(View.GONE, voiceOnly.getVisibility());

            peer.send(U1, U2, 15);
            waitFor(() -> voiceOnly.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, glView.getVisibility());
            // After a remote 15, the button's label must also change to the switch-to-video
            // string, not only the views.
            assertEquals(app().getString(R.string.vv_switch_to_video), switchBtn.getText().toString());
            peer.send(U1, U2, 16);
            waitFor(() -> glView.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, voiceOnly.getVisibility());
        }
    }

    @Test
    public void hangingUpSends14AndThePeerEnding14ClosesTheScreen() throws Exception {
        try (Peer peer = loginWithFriendOnline()) {
            VideoActivityNew mine = openVideoScreen();
            mine.findViewById(R.id.vv_video_chat_hangupBtn).performClick();
            assertEquals(U1, peer.next(Protocal.TYPE_DATA, 14).dataContent);
            assertTrue(mine.isFinishing());

            // A second screen is opened because the first is already finishing. It must not finish
            // on its own before the peer's 14 arrives.
            VideoActivityNew theirs = openVideoScreen();
            assertFalse(theirs.isFinishing());
            peer.send(U1, U2, 14);
            waitFor(theirs::isFinishing);
            assertEquals(app().getString(R.string.partnet_exit_talk), ShadowToast.getTextOfLatestToast());
        }
    }
}
