/*
 * Robolectric tests of GiftsToolsPopupWindow, run against the test server's HTTP services and a
 * peer connection. tapFirstGift opens the chat with U2, opens the gift popup from the "+" panel,
 * waits for the coin balance and three gifts, then taps the first gift to raise a confirm dialog.
 * The tests then check coin transfers and chat rows on a confirmed gift, refusal when the balance
 * is short, and the received-gift counts shown from the friends tab. The GiftsProvider singleton
 * is reset before each test so no test sees gifts loaded by another.
 */
package com.solnodor.chengxinchat.logic.chat_friend.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eva.android.widget.SimpleGridView;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.logic.chat_friend.FriendChattingActivity;
import com.solnodor.chengxinchat.logic.chat_friend.FriendsListActivity;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.utils.IntentFactory;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class GiftsToolsPopupWindowTest extends AppTestSupport {
    /**
     * Set by tapFirstGift and used afterwards to find the chat list view.
     */
    private FriendChattingActivity chat;

    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(GiftsProvider.class, "instance", null); // no gifts cached from an earlier test
    }

    private static String get(String path) throws Exception {
        // The "\\A" delimiter makes Scanner return the whole response as one token. next() throws
        // NoSuchElementException if the body is empty.
        return new Scanner(new URL(MyApplication.HTTP_ROOT + path).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private static String coins(String uid) throws Exception {
        // Returns the "msg" field of the JSON reply as text; String.valueOf gives "null" if the
        // field is missing.
        return String.valueOf(DataTransfer.getMapForJson(get("/chengxinService/user/getCoins?uid=" + uid)).get("msg"));
    }

    private static List<ChatMsgEntity> rows() {
        // Messages stored for the conversation with U2, read each time so waits see new rows.
        return im().getMessagesProvider().getMessages(app(), U2).getDataList();
    }

    /** Logs in as U1, opens the chat with U2 and its "+" panel's gift item; taps the first gift once the coins show. */
    private View tapFirstGift(String coins) {
        login(U1, P1);
        waitFor(() -> im().getFriendsListProvider().size() > 0);
        chat = Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(app(), U2)).setup().get();
        chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
        ((GridView) chat.findViewById(R.id.chatting_list_view_bottomContentFL).findViewById(R.id.chatting_plus_functions_gridview_id))
                .performItemClick(null, 2, 2);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup instanceof GiftsToolsPopupWindow && popup.isShowing());
        View view = popup.getContentView();
        waitFor(() -> view.findViewById(R.id.chatting_gift_forsend_gridview_id) != null);
        TextView score = view.findViewById(R.id.chatting_gift_main_popup_scoreView);
        // The balance line is filled in later, so the wait also proves the coins were fetched.
        waitFor(() -> score.getText().toString().equals("乘信币：" + coins));
        GridView grid = view.findViewById(R.id.chatting_gift_forsend_gridview_id);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return view;
    }

    @Test
    public void aGiftSentAfterTheConfirmMovesTheCoinsAndShowsOnBothSides() throws Exception {
        tapFirstGift("500");
        try (Peer lina = new Peer(U2, P2)) {
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            // The confirm text states a cost of 10 coins. After confirming, U1 goes from 500 to
            // 490 and U2 from 300 to 310, the same 300 the refusal test leaves untouched.
            assertEquals("赠送这个礼物需要10乘信币，确定赠送吗？", shadowOf(confirm).getMessage().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            MsgBodyRoot got = MsgBodyRoot.parseFromSender(lina.next(Protocal.TYPE_DATA, 3).dataContent);
            // The peer must receive a body whose ty is 3 and whose m is "1", checked together as
            // the string "31".
            assertEquals(3 + "1", got.getTy() + got.getM());
            waitFor(() -> rows().size() == 1);
            assertEquals(8, rows().get(0).getMsgType());
            assertEquals("490", coins(U1));
            assertEquals("310", coins(U2));
            assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());

            // The peer now sends gift "2" back. Its row must carry the price 20 once the list has
            // laid it out.
            lina.send(U1, MsgBodyRoot.constructFriendChatMsgBody(3, U2, U1, "2").toString(), 3);
            // the sent-gift toast is up already: wait for the received-gift one
            waitFor(() -> rows().size() == 2 && "收到礼物：咖啡".equals(ShadowToast.getTextOfLatestToast()));
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            // Advancing the main looper by 100 ms lets the list add a view for the newest row.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View row = list.getChildAt(list.getChildCount() - 1);
            assertEquals("20", ((TextView) row.findViewById(R.id.tv_chatcontent_price_4sendgift)).getText().toString());
        }
    }

    @Test
    public void tooFewCoinsRefuseTheGift() throws Exception {
        get("/appService/user/loadCoins?id=" + U1 + "&chengxinbi=495&type=1&des=spent");
        tapFirstGift("5");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the refusal toast be posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("乘信币不足！", ShadowToast.getTextOfLatestToast());
        assertEquals("5", coins(U1));
        assertEquals("300", coins(U2));
        assertTrue(rows().isEmpty());
    }

    /**
     * Logs in as U2, receives gift "3" from a peer, then opens the gift popup from the friends
     * tab's left title button. The package panel must list each received gift with its count, in
     * grid order.
     */
    @Test
    public void thePackageButtonOfTheFriendsTabShowsTheReceivedGifts() throws Exception {
        login(U2, P2);
        waitFor(() -> im().getFriendsListProvider().size() > 0);
        FriendsListActivity friends = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
        try (Peer zhang = new Peer(U1, P1)) {
            zhang.send(U2, MsgBodyRoot.constructFriendChatMsgBody(3, U1, U2, "3").toString(), 3);
            waitFor(() -> "收到礼物：蛋糕".equals(ShadowToast.getTextOfLatestToast()));
        }
        friends.getCustomeTitleBar().getLeftGeneralButton().performClick();
        View pack = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.chatting_gift_main_popup_packageFL);
        assertEquals(View.VISIBLE, pack.getVisibility());
        waitFor(() -> pack.findViewById(R.id.chatting_gift_forsend_gridview_id) != null);
        GridView grid = pack.findViewById(R.id.chatting_gift_forsend_gridview_id);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            shown.append(((SimpleGridView.DefaultElementDTO) grid.getAdapter().getItem(i)).getText()).append(' ');
        assertEquals("玫瑰×3 咖啡×1 蛋糕×1 ", shown.toString());
    }
}
