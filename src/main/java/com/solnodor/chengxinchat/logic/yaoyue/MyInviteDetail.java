/*
 * Shows the user's own invitation in a WebView and wires the page's buttons back into the app. It
 * uses the same layout, error-panel handling and image-blocking settings as the invitation detail
 * screen, but without the acceptance flow. The page URL carries only the user id and the
 * invitation id. The title bar's right button opens a share dialog. The "AndroidNative" bridge
 * lets the page return to the main portal, open a chat with a user, or view an image.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.dialog.ShareDialog;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;
import com.solnodor.chengxinchat.utils.IntentFactory;

import java.util.Map;

public class MyInviteDetail extends ActivityRoot {

    private WebView webView;

    private Button btnAdd;

    private LinearLayout layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
        initWebView();
    }
    /** 本Activity中用到的各UI界面元素对象声明 */
    private void initViews(){
        customeTitleBarResId = R.id.main_yue_titleBar;
        setContentView(R.layout.main_yue_webview);
        setTitle("我的邀约");
        // The right button of the custom title bar; initListeners attaches the share action, so
        // initViews must run first.
        btnAdd = getCustomeTitleBar().getRightGeneralButton();

    }
    /** 本Activity中事件的监听器请放在这里 */
    private void initListeners(){
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDialog shareDialog = new ShareDialog();
                shareDialog.show(getSupportFragmentManager(),"share");
            }
        });
    }

    /**
     * Finds the views before initSetting, which reads webView. The launching intent must carry a
     * "yuedanid" extra, because the bundle is read without a null check.
     */
    private void initWebView() {
        webView = (WebView) findViewById(R.id.webView);
        layout = (LinearLayout) findViewById(R.id.error);
        initSetting();
        WebViewClient webViewClient = new WebViewClient() {
            // 重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Images are blocked for the whole load and unblocked in onPageFinished, so page
                // text renders before pictures.
                webView.getSettings().setBlockNetworkImage(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.getSettings().setBlockNetworkImage(false);
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setBlockNetworkImage(false);
                    webView.getSettings().setLoadsImagesAutomatically(true);


                }
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only a failed main-frame load shows the error panel; failures of
                    // sub-resources leave the page showing.
                    if (request.isForMainFrame()) {
                        webView.setVisibility(View.GONE);
                        layout.setVisibility(View.VISIBLE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                webView.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
            }
        };

        WebChromeClient webChromeClient = new WebChromeClient() {//帮助webView处理各种通知、请求事件
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Below API 23, errors are detected from the title. For example, a title
                // containing "500" shows the error panel, and any other title restores the
                // WebView.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (title.contains("404")||title.contains("500")||title.contains("Error")||title.contains("找不到网页")
                            ||title.contains("网页无法打开")) {
                        webView.setVisibility(View.GONE);
                        layout.setVisibility(View.VISIBLE);
                    }else {
                        webView.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.GONE);
                    }
                }

            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.addJavascriptInterface(new NativeInterface(this), "AndroidNative");
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Unlike the invitation detail page, no sex or age is passed; only uid and id are in the
        // query.
        webView.loadUrl(MyApplication.HTTP_ROOT + "/appService/h5/myinvitedetail.html?uid=" + MyApplication.ID + "&id=" + bundle.getString("yuedanid"));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initSetting() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setBlockNetworkImage(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    /**
     * Bridge methods the page calls as AndroidNative.gotoMain(), gotoChatting(uid) and
     * ShowImage(path).
     */
    public class NativeInterface {
        private Context mContext;
        public NativeInterface(Context context){
            mContext = context;
        }
        @JavascriptInterface
        public void gotoMain(){
            // Opens the main portal and closes this screen, so Back will not return to it.
            startActivity(IntentFactory.createPortalIntent(MyInviteDetail.this));
            finish();
        }
        @JavascriptInterface
        public void gotoChatting(String uid){
            //发起网络请求，获取另外一个用户的信息
            TheAsyncTask theAsyncTask = new TheAsyncTask<>("GET",MyApplication.HTTP_ROOT + "/appService"
                    +"/user/getUserInfo?id="+uid);
            // The "msg" field of the response is itself JSON and is parsed again into an entity. A
            // roster member gets the regular chat, anyone else the temporary chat with their
            // nickname, and a null response map opens nothing.
            theAsyncTask.setGetResponseListener(new TheAsyncTask.GetResponse() {
                @Override
                public void Success(String result) {
                    Map<String, Object> map = DataTransfer.getMapForJson(result);
                    if (map != null){
                        Map<String, Object> msg = DataTransfer.getMapForJson(String.valueOf(map.get("msg")));
                        RosterElementEntityT rosterElementEntityT = new RosterElementEntityT();
                        DataTransfer.getEntityForMap(rosterElementEntityT,msg);
                        if(MyApplication.getInstance(mContext).getIMClientManager().getFriendsListProvider() != null
                                &&MyApplication.getInstance(mContext).getIMClientManager().getFriendsListProvider().isUserInRoster(rosterElementEntityT.getUid())){
                            startActivity(IntentFactory.createChatIntent(mContext,rosterElementEntityT.getUid()));
                        }else {
                            //跳转去陌生人聊天界面
                            startActivity(IntentFactory.createTempChatIntent(mContext,rosterElementEntityT.getUid(),rosterElementEntityT.getNick()));

                        }
                    }
                }
            });
        }
        @JavascriptInterface
        public void ShowImage(String path){
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // A path such as "img/b.png" becomes HTTP_ROOT + "/appService/img/b.png" before the
            // Image activity opens.
            bundle.putString("path",MyApplication.HTTP_ROOT + "/appService/"+path);
            intent.putExtras(bundle);
            startActivity(intent.setClass(MyInviteDetail.this,Image.class));
        }
    }

}
