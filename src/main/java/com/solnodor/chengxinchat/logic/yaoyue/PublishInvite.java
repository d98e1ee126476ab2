/*
 * Hosts the invite-publishing web page in a WebView and links it to native code. initWebView
 * configures the view, swaps it for an error layout when a load fails, exposes NativeInterface to
 * the page as AndroidNative, and loads the page with the user id, the timelistid extra and a sex
 * label in the query. The page calls back through the bridge to confirm and POST the invite, to
 * show toasts, or to open a photo dialog. Images that arrive in onActivityResult are uploaded
 * against the same timelistid, and the returned address is pushed back into the page through its
 * aaa function.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.dialog.PhotoDialog;
import com.solnodor.chengxinchat.utils.IntentFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PublishInvite extends ActivityRoot {
    /**
     * Extras of the launching intent, filled in initWebView. onActivityResult reads its
     * timelistid, so this must be set before any result arrives.
     */
    private Bundle bundle;
    private Intent intent;
    private WebView webView;
    /**
     * Error panel shown in place of webView. The error callbacks always set the two views to
     * opposite visibility.
     */
    private LinearLayout layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initWebView looks up views, so the content view set in initViews must
        // exist first.
        initViews();
        initListeners();
        initWebView();
    }

    private void initViews() {
        customeTitleBarResId= R.id.main_yue_titleBar;
        setContentView(R.layout.main_yue_webview);
        setTitle("发布邀约");
    }

    private void initListeners() {

    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.webView);
        layout = (LinearLayout) findViewById(R.id.error);
        // Settings are applied before the clients are attached and before loadUrl, so the first
        // load already runs with JavaScript on and network images blocked.
        initSetting();

        WebViewClient webViewClient=new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Network images are held back while a page loads and released in onPageFinished,
                // so they are fetched only after the page has finished loading.
                webView.getSettings().setBlockNetworkImage(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.getSettings().setBlockNetworkImage(false);
                // If automatic image loading was off, unblocking alone would not fetch the images,
                // so it is switched back on here.
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setBlockNetworkImage(false);
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failed subresource, such as an image or script, leaves or restores the WebView
                // as visible, so one broken asset does not hide a working page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (request.isForMainFrame()) {//只拦截主页面的跳转,子页面的js跳转不拦截
                        webView.setVisibility(View.GONE);
                        layout.setVisibility(View.VISIBLE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.GONE);
                    }
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // This older callback carries no frame information, so any reported error hides
                // the page.
                webView.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
            }
        };


        WebChromeClient webChromeClient=new WebChromeClient(){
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

            //网页加载出404或者500等情况下回调
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//低于6.0的版本
                    // Titles are matched by substring. For example, "404 Not Found", or any title
                    // containing "Error", shows the error layout, while any other title shows the
                    // page again, so a later good load recovers. On 6.0 and above this check is
                    // skipped and only onReceivedError decides.
                    if (title.contains("404") || title.contains("500") || title.contains("Error") ||
                            title.contains("找不到网页") || title.contains("网页无法打开")) {//发生以上情况，显示错误页面
                        webView.setVisibility(View.GONE);
                        layout.setVisibility(View.VISIBLE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.GONE);
                    }
                }
            }
        };


        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // Page scripts reach NativeInterface as window.AndroidNative, and only its
        // @JavascriptInterface methods can be called.
        webView.addJavascriptInterface(new NativeInterface(this), "AndroidNative");
        intent=getIntent();
        bundle=intent.getExtras();
        String sex="";
        // The label is 女 whenever isMan returns false; no third value is sent.
        if (MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo().isMan()){
            sex="男";
        }else {
            sex="女";
        }
        // Example: with timelistid "42" and a male user, the query becomes
        // ?uid=<MyApplication.ID>&timelistid=42&sex=男, with the values concatenated as they are.
        // This needs launch extras that hold timelistid.
        webView.loadUrl(MyApplication.HTTP_ROOT + "/chengxinService/h5/publishinvite.html?uid="+MyApplication.ID+"&timelistid="+bundle.getString("timelistid")+"&sex="+sex);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void  initSetting(){
        WebSettings websetting=webView.getSettings();
        websetting.setJavaScriptEnabled(true);
        websetting.setCacheMode(WebSettings.LOAD_DEFAULT);// 设置缓冲的模式    加载缓存否则网络
        websetting.setAppCacheEnabled(true);
        websetting.setAllowFileAccess(false);
        websetting.setBlockNetworkImage(true);

        // 当前WebView加载的页面的模式
        websetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        //自适应屏幕与屏幕的匹配
        websetting.setUseWideViewPort(true);
        websetting.setLoadWithOverviewMode(true);
    }

    /**
     * As an inner class it calls the activity's startActivity, finish, runOnUiThread and fragment
     * manager directly; mContext is used only to build the confirm dialog.
     */
    public class NativeInterface {
        private Context mContext;

        /**
         * 构造方法
         *
         * @param context 上下文
         */
        public NativeInterface(Context context) {
            this.mContext = context;
        }


        @JavascriptInterface
        public void gotoMain(final String strJson, final String uid, final String timelistid) {
            final AlertDialog.Builder dialog=new AlertDialog.Builder(mContext);
            dialog.setTitle("提示");
            dialog.setMessage("应邀成功会消费100乘信币(1元),确定要发布?");
            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Form fields come from strJson, then uid1 and timelistid are put in,
                    // overwriting any keys of the same name from the JSON.
                    Map<String,Object> map= DataTransfer.getMapForJson(strJson);
                    map.put("uid1",uid);
                    map.put("timelistid",timelistid);
                    TheAsyncTask asyncTask=new TheAsyncTask("POST",MyApplication.HTTP_ROOT + "/chengxinService/yaoyue/publishYaoyue",map);
                    asyncTask.setGetResponseListener(new TheAsyncTask.GetResponse() {
                        @Override
                        public void Success(String content) {
                            // An empty body counts as failure. Otherwise the code field must equal
                            // the string "200"; on success the portal screen opens and this
                            // activity finishes.
                            if (!content.equals("")){
                                Map<String,Object> map=DataTransfer.getMapForJson(content);
                                if (map.get("code").equals("200")){
                                    Toast.makeText(getApplicationContext(),"发布成功！",Toast.LENGTH_SHORT).show();
                                    startActivity(IntentFactory.createPortalIntent(PublishInvite.this));
                                    finish();
                                }else {
                                    Toast.makeText(getApplicationContext(),"发布失败！",Toast.LENGTH_SHORT).show();
                                }
                            }else {
                                Toast.makeText(getApplicationContext(),"发布失败！",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            // 本方法在网页的JS桥线程上被调用：对话框须在UI线程上创建和显示
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.create().show();
                }
            });
        }

        /**
         * 构造Toast并显示
         */
        @JavascriptInterface
        public void ToastMsg(final String msg) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void trainImg(){
            PhotoDialog photoDialog=new PhotoDialog();
            photoDialog.show(getSupportFragmentManager(),"photo");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This branch is chosen by resultCode alone, matching ShowImage's setResult(1, ...).
        if(resultCode==1){
            if(data != null){
                Bundle picked=data.getExtras();
                Map<String,String> parms=new HashMap<>();
                parms.put("id",bundle.getString("timelistid"));
                parms.put("img1",picked.getString("img"));
                parms.put("img2","");
                parms.put("img3","");
                TheAsyncTask theAsyncTask = new TheAsyncTask("POST", MyApplication.HTTP_ROOT + "/chengxinService/timelist/uploadVerifyInfo", parms,picked.getString("img"));
                theAsyncTask.setGetResponseListener(new TheAsyncTask.GetResponse() {
                    @Override
                    public void Success(String content) {
                        if (!content.equals("")){
                            Map<String,Object> map=DataTransfer.getMapForJson(content);
                            if (map.get("code").equals("200")){
                                // Commas are removed before the value is embedded. For example,
                                // msg "a,b.jpg" becomes the call aaa('ab.jpg').
                                String url=map.get("msg").toString().replace(",","");
                                webView.loadUrl("javascript:aaa('"+url+"')");
                                Toast.makeText(getApplicationContext(),"上传成功！",Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(getApplicationContext(),"上传失败！",Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            Toast.makeText(getApplicationContext(),"上传失败！",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }else if (requestCode==2){
            if(data != null){
                try {
                    // A null bitmap ends this branch without a toast or an upload.
                    Bitmap bitmap=data.getParcelableExtra("data");
                    if (bitmap!=null){
                        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                        Date date=new Date(System.currentTimeMillis());
                        // The name uses the yyyyMMdd_HHmmss stamp, so two captures in the same
                        // second map to one file and the later one overwrites it.
                        File file=new File(Environment.getExternalStorageDirectory().getPath()+"/Camera/IMG_"+dateFormat.format(date)+".jpg");
                        // The result of mkdirs is not checked; if the folder cannot be made, the
                        // stream below throws FileNotFoundException, which the catch handles.
                        if(!file.getParentFile().exists())
                            file.getParentFile().mkdirs();
                        FileOutputStream fileOutputStream=new FileOutputStream(file);
                        try {
                            // JPEG at quality 50. The finally block closes the stream even if
                            // compress or flush throws, and that IOException then reaches the
                            // catch below.
                            bitmap.compress(Bitmap.CompressFormat.JPEG,50,fileOutputStream);
                            fileOutputStream.flush();
                        } finally {
                            fileOutputStream.close();
                        }
                        Uri uri=Uri.fromFile(file);
                        // Asks the media scanner to index the new file so gallery apps list it.
                        Intent scanIntent=new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",uri);
                        sendBroadcast(scanIntent);
                        Map<String,String> parms=new HashMap<>();
                        parms.put("id",bundle.getString("timelistid"));
                        parms.put("img1",file.getPath());
                        parms.put("img2","");
                        parms.put("img3","");
                        TheAsyncTask theAsyncTask = new TheAsyncTask("POST", MyApplication.HTTP_ROOT + "/chengxinService/timelist/uploadVerifyInfo", parms,file.getPath());
                        theAsyncTask.setGetResponseListener(new TheAsyncTask.GetResponse() {
                            @Override
                            public void Success(String content) {
                                if (!content.equals("")){
                                    Map<String,Object> map=DataTransfer.getMapForJson(content);
                                    if (map.get("code").equals("200")){
                                        String url=map.get("msg").toString().replace(",","");
                                        webView.loadUrl("javascript:aaa('"+url+"')");
                                        Toast.makeText(getApplicationContext(),"上传成功！",Toast.LENGTH_SHORT).show();
                                    }else {
                                        Toast.makeText(getApplicationContext(),"上传失败！",Toast.LENGTH_SHORT).show();
                                    }
                                }else {
                                    Toast.makeText(getApplicationContext(),"上传失败！",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }catch (FileNotFoundException e){
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),"上传失败！",Toast.LENGTH_SHORT).show();
                }
                catch (IOException e){
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),"上传失败！",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
