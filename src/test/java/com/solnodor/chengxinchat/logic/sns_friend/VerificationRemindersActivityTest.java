package com.solnodor.chengxinchat.logic.sns_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class VerificationRemindersActivityTest extends AppTestSupport {
    @Test
    public void acceptMakesBothFriendsAndRejectTellsTheRequester() throws Exception {
        login(U1, P1);
        waitFor(() -> im().getFriendsListProvider().size() == 1);
        try (Peer wang = new Peer(U3, P3); Peer zhao = new Peer("13800000004", "456789")) {
            wang.send("0", "{\"t\":\"" + U1 + "\"}", 5);
            zhao.send("0", "{\"t\":\"" + U1 + "\"}", 5);
            waitFor(() -> {
                String pending = (String) HttpRestHelper.submitGetOfflineAddFriendsReqToServer(U1).getReturnValue();
                return pending.contains(U3) && pending.contains(zhao.uid);
            });
            VerificationRemindersActivity screen = Robolectric.buildActivity(VerificationRemindersActivity.class).setup().get();
            ListView list = screen.findViewById(R.id.list);
            waitFor(() -> list.getChildCount() == 2);
            View first = list.getChildAt(0);
            boolean wangFirst = ((TextView) first.findViewById(R.id.nick)).getText().toString().startsWith("王强");
            (wangFirst ? first : list.getChildAt(1)).findViewById(R.id.btn_agree).performClick();
            assertTrue(wang.next(Protocal.TYPE_DATA, 10).dataContent.contains(U1));
            waitFor(() -> im().getFriendsListProvider().isUserInRoster(U3));
            assertTrue(((String) HttpRestHelper.submitGetRosterToServer(U3).getReturnValue()).contains(U1));
            waitFor(() -> list.getChildCount() == 1);
            list.getChildAt(0).findViewById(R.id.btn_reject).performClick();
            assertTrue(zhao.next(Protocal.TYPE_DATA, 12).dataContent.contains(U1));
            waitFor(() -> list.getChildCount() == 0);
            assertEquals("[]", HttpRestHelper.submitGetOfflineAddFriendsReqToServer(U1).getReturnValue());
        }
    }
}
