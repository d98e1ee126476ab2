/*
 * A main-screen tab that shows the server's destination web page for the logged-in user in a
 * WebView with JavaScript turned on.
 */
package com.solnodor.chengxinchat.logic.destination;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;

/**
 * 主界面的“目的地”页：服务端的目的地网页（按登录用户）。
 */
public class DestinationActivity extends ActivityRoot
{
	private WebView webView = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		customeTitleBarResId = R.id.main_destination_titleBar;
		setContentView(R.layout.main_destination);
		setTitle("目的地");
		// It is a page of the main screen, so the title bar's back button is hidden.
		getCustomeTitleBar().setLeftBackButtonVisible(false);

		webView = (WebView) findViewById(R.id.main_destination_webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// 页内的链接仍在本页打开
		webView.setWebViewClient(new WebViewClient());
		// The user is identified only by the uid query parameter, taken from the id stored at
		// login.
		webView.loadUrl(MyApplication.HTTP_ROOT + "/chengxinService/h5/destination.html?uid=" + MyApplication.ID);
	}
}
