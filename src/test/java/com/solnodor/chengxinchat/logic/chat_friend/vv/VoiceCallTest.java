/*
 * Robolectric tests for the real-time voice call flow inside a friend chat, where the parent of
 * the accept button is a call bar holding the hint, accept, reject and hang-up controls. The
 * peer's typeu 31 shows the bar, 32 hides it with an aborted toast, and 35 ends a running talk.
 * The app answers with 34 on reject, and with 35 on hang-up or on leaving through the back-press
 * dialog. Further tests start from the portal's prompt, from a notification, or from a chat intent
 * whose request time lies in the past.
 */
package com.solnodor.chengxinchat.logic.chat_friend.vv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.FriendChattingActivity;
import com.solnodor.chengxinchat.logic.launch.PortalActivity;
import com.solnodor.chengxinchat.utils.IntentFactory;

import net.openmob.mobileimsdk.server.protocal.Protocal;
import net.x52im.rainbowav.sdk.AVClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest extends AppTestSupport {
    /**
     * Logs in, starts the peer and waits for U2 in the roster before returning the peer; the
     * caller closes it.
     */
    private Peer loginWithFriendOnline() throws Exception {
        login(U1, P1);
        Peer peer = new Peer(U2, P2);
        waitFor(() -> im().getFriendsListProvider().isUserInRoster(U2));
        return peer;
    }

    private static FriendChattingActivity openChat(Intent intent) {
        return Robolectric.buildActivity(FriendChattingActivity.class, intent).setup().get();
    }

    /** The chat's call bar once the caller's request (31) has shown it. */
    private static View requestBar(FriendChattingActivity chat, Peer caller) throws Exception {
        // The bar is found through the accept button's parent, and the wait covers the
        // asynchronous arrival of typeu 31. Tests keep the first returned reference and wait on it
        // again after later requests.
        caller.send(U1, U2, 31);
        View bar = (View) chat.findViewById(R.id.vv_realtime_voice_acceptBtn).getParent();
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        return bar;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void voiceRequestInTheChatAcceptedStartsTheTalkAndLeavingAsksFirstThenSends35() throws Exception {
        List<long[]> callerEvents = new CopyOnWriteArrayList<>();
        // AVClient.login records each event as a pair of eventId and sender in a
        // CopyOnWriteArrayList, which accepts adds from any thread while the test reads it. The
        // finally block logs out even when an assertion fails.
        AVClient.login(Long.parseLong(U2), (eventId, from, detail) -> callerEvents.add(new long[]{eventId, from}));
        try (Peer caller = loginWithFriendOnline()) {
            FriendChattingActivity chat = openChat(IntentFactory.createChatIntent(app(), U2));
            View bar = requestBar(chat, caller);
            assertEquals("娜娜请求与您语音通话", text(bar, R.id.vv_realtime_voice_hintView));
            // Idling the main looper lets pending work such as layout run, so the window positions
            // read below reflect a finished layout.
            shadowOf(Looper.getMainLooper()).idle();
            View title = (View) chat.findViewById(R.id.chatting_list_view_nickNameView).getParent();
            int[] barAt = new int[2], titleAt = new int[2];
            bar.getLocationInWindow(barAt);
            title.getLocationInWindow(titleAt);
            // The bar's top must be at or below the title bar's bottom. For example, with the
            // title at y 0 and height 48, the bar must start at y 48 or lower.
            assertTrue(barAt[1] >= titleAt[1] + title.getHeight()); // the title bar stays in sight

            bar.findViewById(R.id.vv_realtime_voice_acceptBtn).performClick();
            // Accepting must produce exactly one AVClient event for U2's login, with id 2 and from
            // U1. It must also put the bar into its talking state: hint changed, hang-up shown,
            // accept gone.
            assertEquals(1, callerEvents.size());
            assertEquals(2, callerEvents.get(0)[0]);
            assertEquals(Long.parseLong(U1), callerEvents.get(0)[1]);
            assertEquals("与娜娜语音通话中", text(bar, R.id.vv_realtime_voice_hintView));
            assertEquals(View.VISIBLE, bar.findViewById(R.id.vv_realtime_voice_hangupBtn).getVisibility());
            assertEquals(View.GONE, bar.findViewById(R.id.vv_realtime_voice_acceptBtn).getVisibility());

            // During a talk, back press must not finish the chat but ask first; only the positive
            // button sends 35 and then finishes the chat.
            chat.onBackPressed();
            assertFalse(chat.isFinishing());
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app().getString(R.string.real_time_chat_end_chatting), shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(U1, caller.next(Protocal.TYPE_DATA, 35).dataContent);
            assertTrue(chat.isFinishing());
        } finally {
            AVClient.logout(Long.parseLong(U2));
        }
    }

    @Test
    public void rejectSends34AbortHidesTheBarHangUpSends35AndTheCallersEnd35EndsTheTalk() throws Exception {
        try (Peer caller = loginWithFriendOnline()) {
            FriendChattingActivity chat = openChat(IntentFactory.createChatIntent(app(), U2));
            View bar = requestBar(chat, caller);
            // One chat goes through four requests in turn, each started by requestBar: rejected
            // locally, aborted by the caller with 32, hung up locally, and ended by the caller's
            // 35.
            bar.findViewById(R.id.vv_realtime_voice_rejectBtn).performClick();
            assertEquals(U1, caller.next(Protocal.TYPE_DATA, 34).dataContent);
            assertEquals(View.GONE, bar.getVisibility());

            requestBar(chat, caller);
            caller.send(U1, U2, 32);
            waitFor(() -> bar.getVisibility() == View.GONE);
            assertEquals(app().getString(R.string.vv_voice_request_aborted), ShadowToast.getTextOfLatestToast());

            requestBar(chat, caller).findViewById(R.id.vv_realtime_voice_acceptBtn).performClick();
            bar.findViewById(R.id.vv_realtime_voice_hangupBtn).performClick();
            assertEquals(U1, caller.next(Protocal.TYPE_DATA, 35).dataContent);
            assertEquals(View.GONE, bar.getVisibility());

            requestBar(chat, caller).findViewById(R.id.vv_realtime_voice_acceptBtn).performClick();
            caller.send(U1, U2, 35);
            waitFor(() -> bar.getVisibility() == View.GONE);
            assertTrue(ShadowToast.showedToast(app().getString(R.string.partnet_exit_talk)));
            // Two toasts follow the caller's end: the exit notice, found with showedToast, and
            // then, as the latest, the call summary starting with the duration text.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("通话结束，时长"));
            chat.finish();
            assertTrue(chat.isFinishing());
        }
    }

    @Test
    public void voiceRequestOnThePortalLeadsToTheChatsCallBar() throws Exception {
        try (Peer caller = loginWithFriendOnline()) {
            PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
            // On the portal the request appears as an alert instead of the bar. Accepting starts a
            // chat, and once that chat is set up from the started intent its bar must already show
            // with accept visible.
            caller.send(U1, U2, 31);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("娜娜请求与您语音通话", shadowOf(prompt).getMessage().toString());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            shadowOf(Looper.getMainLooper()).idle();
            FriendChattingActivity chat = openChat(shadowOf(portal).getNextStartedActivity());
            View bar = (View) chat.findViewById(R.id.vv_realtime_voice_acceptBtn).getParent();
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(View.VISIBLE, bar.findViewById(R.id.vv_realtime_voice_acceptBtn).getVisibility());
        }
    }

    @Test
    public void voiceRequestOutsideThePortalAndChatShowsANotificationThatOpensTheCallBar() throws Exception {
        try (Peer caller = loginWithFriendOnline()) {
            caller.send(U1, U2, 31);
            NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("李娜请求与你实时语音聊天", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // The notification's saved intent, set up as a chat, must open with the accept button
            // visible.
            FriendChattingActivity chat = openChat(shadowOf(n.contentIntent).getSavedIntent());
            assertEquals(View.VISIBLE, chat.findViewById(R.id.vv_realtime_voice_acceptBtn).getVisibility());
        }
    }

    @Test
    public void chatOpenedFromAStaleVoiceRequestOffersToTellTheCaller() throws Exception {
        try (Peer caller = loginWithFriendOnline()) {
            // The request time is 30000 ms before now, so the chat must keep the bar hidden and
            // show the timeout dialog instead. Its positive button sends the caller a typeu 3
            // message whose content holds the timeout hint message.
            FriendChattingActivity chat = openChat(IntentFactory.createChatIntent(app(), U2, true, System.currentTimeMillis() - 30000));
            assertEquals(View.GONE, ((View) chat.findViewById(R.id.vv_realtime_voice_acceptBtn).getParent()).getVisibility());
            AlertDialog stale = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app().getString(R.string.real_time_chat_be_request_from_notification_timeout_hint), shadowOf(stale).getMessage().toString());
            stale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(caller.next(Protocal.TYPE_DATA, 3).dataContent.contains(
                    app().getString(R.string.real_time_chat_be_request_from_notification_timeout_hint_message)));
        }
    }
}
