/*
 * Shows a fixed help text, taken from a string resource, in the shared single-text layout under
 * the 帮助 title, with no data loaded from the server.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import android.os.Bundle;
import android.widget.TextView;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.R;

/**
 * 帮助: how the app's main functions are used.
 */
public class Help extends ActivityRoot {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customeTitleBarResId = R.id.main_more_titleBar;
        setContentView(R.layout.yaoyue_text);
        setTitle("帮助");
        ((TextView) findViewById(R.id.text_content)).setText(R.string.yaoyue_help_text);
    }
}
