/*
 * Hosts the server's myinvite page in a WebView tab. Its URL carries the user id and
 * MyApplication.page, which is reset to btnfb right after each load from onViewCreated or
 * onResume, so a value set elsewhere applies only to the next load. The page reaches native code
 * through AndroidNative. That bridge opens AddTimelist, opens PublishInvite when the local user
 * holds at least 100 乘信币, or opens MyInviteDetail. A progress dialog comes up with each load and
 * is dismissed when the page finishes, on pause, or on some error paths. A failed load shows the
 * error layout, and a tap on it reloads.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eva.android.widget.AProgressDialog;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;

/**
 * The view setup order matters: the dialog must exist before initWebView, which shows it after its
 * first load.
 */
public class MyInviteFragment extends Fragment{
    public WebView webView;

    private LinearLayout layout;
    private AProgressDialog progressDialog;
    /**
     * Read once when the view is created; gotoPublishInvite reads the local user info again at
     * call time instead of using this copy.
     */
    private RosterElementEntityT userInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_yue_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userInfo = MyApplication.getInstance(getActivity()).getIMClientManager().getLocalUserInfoT();

        layout = (LinearLayout) view.findViewById(R.id.error);

        // Must run before initWebView, which calls progressDialog.show at its end.
        initProgress();
        initWebView(view);
        initListener();
    }

    private void initProgress() {
        progressDialog = new AProgressDialog(getActivity(),"数据加载中...");
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloads on every resume, e.g. after returning from AddTimelist or PublishInvite, then
        // resets page to btnfb.
        webView.loadUrl(MyApplication.HTTP_ROOT + "/chengxinService/h5/myinvite.html?uid="+MyApplication.ID+"&page="+MyApplication.page);
        MyApplication.page="btnfb";
        progressDialog.show();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Dismissed on pause so the dialog does not linger while another screen is in front.
        progressDialog.dismiss();
    }

    private void initListener() {
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry from the error layout; unlike onResume it leaves MyApplication.page
                // unchanged.
                webView.setVisibility(View.VISIBLE);
                layout.setVisibility(View.GONE);
                webView.loadUrl(MyApplication.HTTP_ROOT + "/chengxinService/h5/myinvite.html?uid="+MyApplication.ID+"&page="+MyApplication.page);
                progressDialog.show();
            }
        });
    }

    private void initWebView(View view) {
        //获取控件
        webView = (WebView) view.findViewById(R.id.webView);
        //初始化设置
        initSetting();
        //设置监听
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns the default, so links open inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 在开始加载网页时会回调

                //控制网页中的图片加载
                webView.getSettings().setBlockNetworkImage(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressDialog.dismiss();
                //控制网页中的图片加载
                webView.getSettings().setBlockNetworkImage(false);
                if(!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setBlockNetworkImage(false);
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            //6.0以上执行
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload is delivered only on Android 6.0 (API 23) and up, where the
                // LOLLIPOP check always holds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //断网或者网络连接超时
                    if (request.isForMainFrame()) {
                        webView.setVisibility(View.GONE);
                        layout.setVisibility(View.VISIBLE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.GONE);
                        progressDialog.dismiss();
                    }
                }
            }

            //低于6.0执行
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older callback, used on devices below 6.0: any error shows the error layout.
                super.onReceivedError(view, errorCode, description, failingUrl);
                webView.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
            }
        };

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                //6.0以下执行
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Below 6.0, error pages are recognised by their title: e.g. a title 404 Not
                    // Found hides the WebView, while any other title shows the page and dismisses
                    // the dialog.
                    if (title.contains("404") || title.contains("500") || title.contains("Error") || title.contains("找不到网页") || title.contains("网页无法打开")) {
                        webView.setVisibility(View.GONE);
                        layout.setVisibility(View.VISIBLE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.GONE);
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The alert, confirm and prompt overrides all fall back to the default
                // WebChromeClient handling.
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // The bridge keeps the activity as its context for toasts and starting activities.
        webView.addJavascriptInterface(new NativeInterface(getActivity()), "AndroidNative");

        // First load at view creation; it uses the current page value and then resets it.
        webView.loadUrl(MyApplication.HTTP_ROOT + "/chengxinService/h5/myinvite.html?uid="+MyApplication.ID+"&page="+MyApplication.page);
        MyApplication.page="btnfb";
        progressDialog.show();

    }

    //初始化设置
    @SuppressLint("SetJavaScriptEnabled")
    public void initSetting() {
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//如果访问的页面中有Javascript，则webview必须设置支持Javascript
        //缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存
        webSettings.setAppCacheEnabled(true);
        //文件访问设置
        webSettings.setAllowFileAccess(false);
        //控制网页中的图片加载
        webSettings.setBlockNetworkImage(true);
        // 将图片调整到合适的webView的大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 设置此属性，可任意比例缩放
        webSettings.setUseWideViewPort(true);
        //缩放至屏幕大小
        webSettings.setLoadWithOverviewMode(true);
    }

    /**
     * Its methods run when the page's scripts call them through AndroidNative.
     */
    public class NativeInterface{
        private Context mContext;

        public NativeInterface(Context context) {
            this.mContext = context;
        }

        @JavascriptInterface
        public void gotoAddTimeList(){
            // AddTimelist closes itself when its page calls gotoMain; onResume then reloads this
            // list.
            startActivity(new Intent(getActivity(), AddTimelist.class));
        }

        @JavascriptInterface
        public void gotoPublishInvite(String msg){
            RosterElementEntityT userInfo = MyApplication.getInstance(mContext).getIMClientManager().getLocalUserInfoT();
            // The 100 coin limit: a balance of 99 only shows a toast, while 100 opens
            // PublishInvite with the page's value as timelistid.
            if (userInfo.getChengxinbi() < 100){
                Toast.makeText(mContext,"乘信币不足，无法发布邀约！",Toast.LENGTH_SHORT).show();
            }else {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("timelistid",msg);
                intent.putExtras(bundle);
                startActivity(intent.setClass(mContext,PublishInvite.class));
            }
        }

        @JavascriptInterface
        public void gotoMyPublish(String id){
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The id goes under yuedanid, the same key the invitation list tab uses for its detail
            // screen.
            bundle.putString("yuedanid",id);
            intent.putExtras(bundle);
            startActivity(intent.setClass(mContext,MyInviteDetail.class));
        }
    }
}
