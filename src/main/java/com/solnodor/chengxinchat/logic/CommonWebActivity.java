/*
 * Shows a full-screen WebView with JavaScript enabled and loads the page named by the "url" string
 * extra of the intent that started this activity.
 */
package com.solnodor.chengxinchat.logic;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 通用网页界面：显示IntentFactory.createCommonWebActivityIntent给出的url。
 */
public class CommonWebActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接仍在本界面中打开
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
