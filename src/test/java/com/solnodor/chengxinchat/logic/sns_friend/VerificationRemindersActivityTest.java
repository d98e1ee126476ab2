/*
 * Tests the screen of incoming friend requests. Two peers send requests to the logged-in user: one
 * is accepted, which makes both users friends locally and on the server. The other is rejected,
 * which tells that requester and empties the server's pending list. A second copy of the screen,
 * built before either action, then accepts the already rejected request. The server refuses it, a
 * failure notification is shown, and the roster stays unchanged.
 */
package com.solnodor.chengxinchat.logic.sns_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerificationRemindersActivityTest extends AppTestSupport {
    @Test
    public void acceptMakesBothFriendsAndRejectTellsTheRequester() throws Exception {
        login(U1, P1);
        // Waiting for the single existing friend lets the later roster checks see only the changes
        // made here.
        waitFor(() -> im().getFriendsListProvider().size() == 1);
        try (Peer wang = new Peer(U3, P3); Peer zhao = new Peer("13800000004", "456789")) {
            // Both peers send the same type-5 message with the logged-in uid in its JSON.
            wang.send("0", "{\"t\":\"" + U1 + "\"}", 5);
            zhao.send("0", "{\"t\":\"" + U1 + "\"}", 5);
            // Both screens are built only once the server lists both pending requests, so each
            // starts with two rows.
            waitFor(() -> {
                String pending = (String) HttpRestHelper.submitGetOfflineAddFriendsReqToServer(U1).getReturnValue();
                return pending.contains(U3) && pending.contains(zhao.uid);
            });
            VerificationRemindersActivity screen = Robolectric.buildActivity(VerificationRemindersActivity.class).setup().get();
            ListView list = screen.findViewById(R.id.list);
            // This second copy keeps its two rows after the first screen handles them, so it can
            // act on data that is out of date.
            ListView stale = Robolectric.buildActivity(VerificationRemindersActivity.class).setup().get().findViewById(R.id.list);
            waitFor(() -> list.getChildCount() == 2 && stale.getChildCount() == 2);
            View first = list.getChildAt(0);
            // Row order is not fixed, so the requester's row is picked by its nickname.
            boolean wangFirst = ((TextView) first.findViewById(R.id.nick)).getText().toString().startsWith("王强");
            (wangFirst ? first : list.getChildAt(1)).findViewById(R.id.btn_agree).performClick();
            // The accepted requester gets a data message that names the accepting user.
            assertTrue(wang.next(Protocal.TYPE_DATA, 10).dataContent.contains(U1));
            waitFor(() -> im().getFriendsListProvider().isUserInRoster(U3));
            // The friendship is stored for both sides: the requester's server roster holds the
            // accepting user too.
            assertTrue(((String) HttpRestHelper.submitGetRosterToServer(U3).getReturnValue()).contains(U1));
            // The accepted row leaves the list, leaving only the other request.
            waitFor(() -> list.getChildCount() == 1);
            list.getChildAt(0).findViewById(R.id.btn_reject).performClick();
            assertTrue(zhao.next(Protocal.TYPE_DATA, 12).dataContent.contains(U1));
            waitFor(() -> list.getChildCount() == 0);
            // Accept and reject both clear their requests, so the server's pending list ends as
            // the empty JSON array.
            assertEquals("[]", HttpRestHelper.submitGetOfflineAddFriendsReqToServer(U1).getReturnValue());

            // accepting the already rejected request on a stale list: the server refuses (6), nobody is added
            NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            for (int i = 0; i < 2; i++)
                if (((TextView) stale.getChildAt(i).findViewById(R.id.nick)).getText().toString().startsWith("赵敏"))
                    stale.getChildAt(i).findViewById(R.id.btn_agree).performClick();
            // The refusal shows up as a notification with a failure title, so the test polls all
            // notifications for it.
            waitFor(() -> shadowOf(nm).getAllNotifications().stream()
                    .anyMatch(n -> "加好友请求未成功".equals(n.extras.getString(Notification.EXTRA_TITLE))));
            assertFalse(im().getFriendsListProvider().isUserInRoster(zhao.uid));
            // The refused accept must not show the success toast.
            assertFalse("已添加为好友".equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
