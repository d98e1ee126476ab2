/*
 * Hosts the server's invitation list page in a WebView inside a tab fragment. onViewCreated builds
 * the progress dialog, the WebView settings and client, and the AndroidNative bridge. loadPage is
 * called from onResume and from taps on the error layout. It shows the WebView, loads the page and
 * shows the dialog, which the client dismisses when the page finishes or the main frame fails. The
 * bridge opens InviteDetail with the invitation id the page passes.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.eva.android.widget.AProgressDialog;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;

/**
 * Tab "去约单": the server's page listing the invitations of others. Its bridge opens the
 * invitation the user taps (InviteDetail), where it can be accepted.
 */
public class InviteListFragment extends Fragment {
    /**
     * Assigned in initWebView, so it is null until onViewCreated has run.
     */
    public WebView webView;

    private LinearLayout layout;
    /**
     * Shown by each loadPage and dismissed by onPageFinished or a main-frame error; touches
     * outside it do not cancel it.
     */
    private AProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_yue_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layout = (LinearLayout) view.findViewById(R.id.error);
        progressDialog = new AProgressDialog(getActivity(), "数据加载中...");
        progressDialog.setCanceledOnTouchOutside(false);
        // initWebView must assign webView before any loadPage; onResume, which does the first
        // load, comes after onViewCreated.
        initWebView(view);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
            }
        });
    }

    /** Reloaded each time the tab comes back, so an invitation accepted meanwhile is gone. */
    @Override
    public void onResume() {
        super.onResume();
        loadPage();
    }

    private void loadPage() {
        webView.setVisibility(View.VISIBLE);
        layout.setVisibility(View.GONE);
        webView.loadUrl(MyApplication.HTTP_ROOT + "/chengxinService/h5/invitelist.html?uid=" + MyApplication.ID);
        progressDialog.show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(View view) {
        webView = (WebView) view.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // No cache, so every reload fetches the current list from the server.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(false);
        // Network images are held back until onPageFinished so the page text appears first.
        webSettings.setBlockNetworkImage(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Re-blocks images for each new page, since onPageFinished turned the block off
                // for the previous one.
                webView.getSettings().setBlockNetworkImage(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressDialog.dismiss();
                webView.getSettings().setBlockNetworkImage(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the page itself shows the error layout; a failed image or
                // script is ignored.
                if (request.isForMainFrame()) {
                    webView.setVisibility(View.GONE);
                    layout.setVisibility(View.VISIBLE);
                    progressDialog.dismiss();
                }
            }
        });
        webView.addJavascriptInterface(new NativeInterface(), "AndroidNative");
    }

    public class NativeInterface {
        /** The page calls this with the id of the invitation the user tapped. */
        @JavascriptInterface
        public void gotoInviteDetail(String id) {
            Intent intent = new Intent(getActivity(), InviteDetail.class);
            // The tapped invitation's id travels under the key yuedanid, the same key the 我的邀约 tab
            // uses for its own detail screen.
            intent.putExtra("yuedanid", id);
            startActivity(intent);
        }
    }
}
