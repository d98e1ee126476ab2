package com.solnodor.chengxinchat.logic.yaoyue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * 举报: reports the user handed in as extra "uid2", with the reason typed in, to the server.
 */
public class ReportActivity extends ActivityRoot {
    private String uid2;
    private EditText content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customeTitleBarResId = R.id.main_more_titleBar;
        setContentView(R.layout.yaoyue_form);
        setTitle("举报");

        uid2 = getIntent().getStringExtra("uid2");
        content = (EditText) findViewById(R.id.form_content);
        content.setHint("请填写举报原因");
        findViewById(R.id.form_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report();
            }
        });
    }

    private void report() {
        Map<String, String> map = new HashMap<>();
        map.put("uid1", MyApplication.ID);
        map.put("uid2", uid2);
        map.put("content", content.getText().toString().trim());
        TheAsyncTask task = new TheAsyncTask("POST", MyApplication.HTTP_ROOT + "/chengxinService/user/report", map);
        task.setGetResponseListener(new TheAsyncTask.GetResponse() {
            @Override
            public void Success(String s) {
                if (!s.equals("")) {
                    Map<String, Object> ret = DataTransfer.getMapForJson(s);
                    if (ret.get("code").equals("200")) {
                        Toast.makeText(getApplicationContext(), "举报成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "举报失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
