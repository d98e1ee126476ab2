/*
 * Shows the server's itinerary entry page in a WebView for the current user and gives the page a
 * bridge named AndroidNative with a toast call and gotoMain, which closes the activity. A
 * main-frame load error hides the WebView and shows the error layout. Tapping that layout calls
 * loadPage again, which swaps the two views back and reloads.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;

/**
 * 添加行程: the server's page where the user enters an itinerary (train, date, seat). The page
 * stores it itself and calls gotoMain() when done, back to 我的邀约 which then reloads.
 */
public class AddTimelist extends ActivityRoot {
    /**
     * Shown while a page loads or is displayed; swapped with layout on errors.
     */
    private WebView webView;
    /**
     * Error layout shown after a main-frame load failure; a tap on it retries the load.
     */
    private LinearLayout layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customeTitleBarResId = R.id.main_yue_titleBar;
        setContentView(R.layout.main_yue_webview);
        setTitle("添加行程");
        webView = (WebView) findViewById(R.id.webView);
        layout = (LinearLayout) findViewById(R.id.error);
        // The client and bridge are set up before the first loadPage so the page can use
        // AndroidNative and errors are caught from the start.
        initWebView();
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
            }
        });
        loadPage();
    }

    private void loadPage() {
        webView.setVisibility(View.VISIBLE);
        layout.setVisibility(View.GONE);
        // The user id from MyApplication.ID is appended unencoded as the uid query parameter.
        webView.loadUrl(MyApplication.HTTP_ROOT + "/chengxinService/h5/addtimelist.html?uid=" + MyApplication.ID);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_DEFAULT lets cached responses be used according to their HTTP headers, unlike the
        // invite tabs, which load with no cache.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the page itself switches to the error layout; a failed image
                // or script leaves the page showing.
                if (request.isForMainFrame()) {
                    webView.setVisibility(View.GONE);
                    layout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Page scripts reach this object as window.AndroidNative; only its @JavascriptInterface
        // methods are callable.
        webView.addJavascriptInterface(new NativeInterface(), "AndroidNative");
    }

    public class NativeInterface {
        @JavascriptInterface
        public void ToastMsg(String msg) {
            // Shows the text the page passes as a short toast.
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }

        /** The itinerary is stored: back to 我的邀约. */
        @JavascriptInterface
        public void gotoMain() {
            finish();
        }
    }
}
