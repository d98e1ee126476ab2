/*
 * Collects text in a form and posts it to the server. submit builds the parameter map, and post
 * adds the trimmed text as content, sends it with TheAsyncTask and reacts to the JSON code in the
 * reply. A subclass overrides submit to change the path and parameters while reusing post and the
 * content field.
 */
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
 * 意见反馈: sends the text typed in to the server. ReportActivity is the same form.
 */
public class FeedbackActivity extends ActivityRoot {
    /**
     * Protected so a subclass can change its hint after onCreate.
     */
    protected EditText content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customeTitleBarResId = R.id.main_more_titleBar;
        setContentView(R.layout.yaoyue_form);
        setTitle("意见反馈");

        content = (EditText) findViewById(R.id.form_content);
        content.setHint("请输入您的意见或建议");
        findViewById(R.id.form_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    protected void submit() {
        Map<String, String> map = new HashMap<>();
        map.put("uid", MyApplication.ID);
        post("/chengxinService/user/feedback", map, "提交");
    }

    /**
     * Posts map, with the text typed in as "content", to the server path; code 200 toasts
     * action+"成功" and closes the form, any other code toasts action+"失败".
     */
    protected void post(String path, Map<String, String> map, final String action) {
        // Content is put last, so it replaces any content key the caller already placed in the
        // map; surrounding spaces are trimmed.
        map.put("content", content.getText().toString().trim());
        TheAsyncTask task = new TheAsyncTask("POST", MyApplication.HTTP_ROOT + path, map);
        task.setGetResponseListener(new TheAsyncTask.GetResponse() {
            @Override
            public void Success(String s) {
                // An empty response shows no toast and leaves the form open.
                if (!s.equals("")) {
                    Map<String, Object> ret = DataTransfer.getMapForJson(s);
                    // The code value is compared with the string 200 through equals, so only a
                    // reply such as {"code":"200"} closes the form.
                    if (ret.get("code").equals("200")) {
                        Toast.makeText(getApplicationContext(), action + "成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), action + "失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
