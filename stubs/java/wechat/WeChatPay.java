/*
 * Stand-in for WeChat pay (the WeChat app that takes a payment), which this machine lacks. It takes
 * the request and answers it unpaid: nothing is charged and no coins are credited.
 */
package wechat;

import android.util.Log;

public class WeChatPay {
    /** Paid. */
    public static final int ERR_OK = 0;
    /** The payment was not made. */
    public static final int ERR_USER_CANCEL = -2;

    /** Asks WeChat to pay for amount; answers how the payment ended (here always unpaid). */
    public static int pay(String appId, String amount) {
        Log.i("WeChatPay", "支付请求 appId=" + appId + " amount=" + amount + "：未支付（替身）");
        return ERR_USER_CANCEL;
    }
}
