package com.solnodor.chengxinchat.logic.yaoyue;

import android.os.Bundle;

import com.solnodor.chengxinchat.MyApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * 举报: reports the user handed in as extra "uid2", with the reason typed in, to the server.
 */
public class ReportActivity extends FeedbackActivity {
    private String uid2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("举报");
        uid2 = getIntent().getStringExtra("uid2");
        content.setHint("请填写举报原因");
    }

    @Override
    protected void submit() {
        Map<String, String> map = new HashMap<>();
        map.put("uid1", MyApplication.ID);
        map.put("uid2", uid2);
        post("/chengxinService/user/report", map, "举报");
    }
}
