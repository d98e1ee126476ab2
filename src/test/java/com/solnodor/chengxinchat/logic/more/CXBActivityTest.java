/*
 * A test of the coins screen. After login it spends 100 coins through a server endpoint. It
 * expects the screen to show 400 and two purchase rows, the newest spend first. Next it enters an
 * amount: 0 is refused, and 200 starts WXPayEntryActivity. A payment that is not finished leaves
 * the balance at 400 on the screen after resume and on the server.
 */
package com.solnodor.chengxinchat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class CXBActivityTest extends AppTestSupport {
    @Test
    public void coinsShowBalanceAndPurchasesAndAnUnpaidPurchaseKeepsTheBalance() throws Exception {
        login(U1, P1);
        // 100 coins spent after login: the screen shows the server's balance, not the one from login
        UserInfoActivityTest.get("/appService/user/loadCoins?id=" + U1 + "&chengxinbi=100&type=1&des=" + URLEncoder.encode("应邀", "UTF-8"));
        // The controller is kept so the screen can be paused and resumed around the payment
        // screen.
        ActivityController<CXBActivity> controller = Robolectric.buildActivity(CXBActivity.class).setup();
        CXBActivity coins = controller.get();
        TextView balance = coins.findViewById(R.id.tv0_0);
        ListView purchases = coins.findViewById(R.id.list);
        // Both the list and the balance fill in after setup. Polling waits until there are two
        // rows and the balance reads 400.
        waitFor(() -> purchases.getAdapter().getCount() == 2 && balance.getText().toString().equals("400"));
        // Measuring and laying the list out at 480x800 makes it create child views. Without this,
        // getChildAt(0) returns null.
        purchases.measure(0, 0);
        purchases.layout(0, 0, 480, 800);
        TextView latest = purchases.getChildAt(0).findViewById(R.id.des), coinsOfLatest = purchases.getChildAt(0).findViewById(R.id.coins);
        assertEquals("应邀 -100", latest.getText() + " " + coinsOfLatest.getText());

        coins.findViewById(R.id.btn0_2).performClick();
        // With "0" entered, the screen shows a toast asking for an amount and starts nothing.
        UserInfoActivityTest.confirm(coins, "cxb", "0");
        assertEquals("请输入购买数量！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(coins).getNextStartedActivity());
        UserInfoActivityTest.confirm(coins, "cxb", "200");
        Intent pay = shadowOf(coins).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
        // The amount reaches the payment screen as a string in the "pay" extra.
        assertEquals("200", pay.getStringExtra("pay"));

        // Pausing first lets resume below act as the return from the payment screen.
        controller.pause();
        WXPayEntryActivity wechat = Robolectric.buildActivity(WXPayEntryActivity.class, pay).setup().get();
        // Built from the pay intent with no payment made, the payment screen shows a toast that
        // payment is not finished and finishes itself.
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertTrue(wechat.isFinishing());
        controller.resume();
        assertEquals("400", balance.getText().toString());
        // The server's balance is also still 400.
        assertTrue(UserInfoActivityTest.get("/chengxinService/user/getCoins?uid=" + U1).contains("\"msg\":400"));
    }
}
