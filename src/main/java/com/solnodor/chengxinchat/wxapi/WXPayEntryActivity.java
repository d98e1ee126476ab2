package com.solnodor.chengxinchat.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.solnodor.chengxinchat.MyApplication;

import wechat.WeChatPay;

/**
 * Pays for coins through WeChat: the number of coins chosen in CXBDialog comes as extra "pay".
 * The server credits the coins once WeChat tells it of the payment; this screen only tells how the
 * payment ended, and the coin screen reloads the balance when it is in front again.
 */
public class WXPayEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int errCode = WeChatPay.pay(MyApplication.wxAppID, getIntent().getStringExtra("pay"));
        Toast.makeText(this, errCode == WeChatPay.ERR_OK ? "支付成功" : "支付未完成", Toast.LENGTH_SHORT).show();
        finish();
    }
}
