/*
 * Shows a fixed safety-advice screen. The activity loads the shared yaoyue_text layout, sets its
 * own title, and fills the layout's text view from a string resource.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import android.os.Bundle;
import android.widget.TextView;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.R;

/**
 * 安全: safety advice for meeting people met through the app.
 */
public class Safe extends ActivityRoot {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customeTitleBarResId = R.id.main_more_titleBar;
        setContentView(R.layout.yaoyue_text);
        setTitle("安全");
        ((TextView) findViewById(R.id.text_content)).setText(R.string.yaoyue_safe_text);
    }
}
