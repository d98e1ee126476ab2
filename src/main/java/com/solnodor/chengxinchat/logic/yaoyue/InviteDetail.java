/*
 * Shows the details of one invitation (约单) in a WebView and lets the local user accept it. The
 * page calls back into the activity through the "AndroidNative" bridge. Accepting runs in steps:
 * gotoMain checks the coin balance and records the inviter. A dialog then sends the user to take
 * or choose a ticket photo through SendImageWrapper. onActivityResult sets MyApplication.back once
 * the preview screen has sent the image. onResume then sees that flag, posts the acceptance,
 * charges both users, sends a greeting message and opens the chat. The friend fields and the
 * wrapper are saved and restored across recreation so the photo result can still be handled.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.dialog.PhotoChoiceDialog;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TMessageHelper;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.SendImageWrapper;
import com.solnodor.chengxinchat.utils.IntentFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class InviteDetail extends ActivityRoot {

    private WebView webView;
    private LinearLayout layoutChattingRoot = null;
    /**
     * Created in gotoMain or rebuilt in onCreate; onActivityResult passes photo results to it, so
     * it must exist before a photo request returns.
     */
    private SendImageWrapper menuWindowForSendPic = null;

    /**
     * The inviter's uid, name and phone, filled by gotoMain from the page. friendPhone is the key
     * used for friend-list lookups and for sending messages.
     */
    private String friendUid;
    private String friendName;
    private String friendPhone;

    private LinearLayout layout;
    /**
     * The invitation id taken from the launching intent; onResume sends it as "id" when accepting.
     */
    private String yueID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
        initWebView();
        // 拍照或选图时本界面被重建：恢复应邀的对方和图片发送组件，以接收其返回结果
        if (savedInstanceState != null && savedInstanceState.getString("friendPhone") != null) {
            friendUid = savedInstanceState.getString("friendUid");
            friendName = savedInstanceState.getString("friendName");
            friendPhone = savedInstanceState.getString("friendPhone");
            // The last argument is "1" when the phone number is not in the friends list and "0"
            // when it is, matching the choice made in gotoMain.
            menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, friendPhone, MyApplication.getInstance(this)
                    .getIMClientManager().getFriendsListProvider().getFriendInfoByUid(friendPhone) == null ? "1" : "0");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these three strings are saved; onCreate restores them only when friendPhone was
        // non-null, that is, after gotoMain has run.
        outState.putString("friendUid", friendUid);
        outState.putString("friendName", friendName);
        outState.putString("friendPhone", friendPhone);
    }
    /** 本Activity中用到的各UI界面元素对象声明 */
    private void initViews(){
        customeTitleBarResId = R.id.main_yue_titleBar;
        setContentView(R.layout.main_yue_webview);
        // Clears the accept flag for a fresh screen, so a value left over from another flow cannot
        // trigger an acceptance in onResume.
        MyApplication.back = 0;
        setTitle("邀约");
        this.layoutChattingRoot = (LinearLayout)this.findViewById(R.id.chatting_list_view_rootLL);
        webView = (WebView) findViewById(R.id.webView);
        // The error panel that replaces the WebView when the page fails to load.
        layout = (LinearLayout) findViewById(R.id.error);
    }
    /** 本Activity中事件的监听器请放在这里 */
    private void initListeners(){

    }

    /**
     * Wires both clients and the JS bridge, then builds the page URL from the invitation id and
     * the local user's sex and age. The intent must carry a "yuedanid" extra, because the bundle
     * is read without a null check.
     */
    private void initWebView() {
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
                // Network images stay blocked while the page loads, so text appears first;
                // onPageFinished lifts the block.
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
                // On API 21 and above, only a main-frame failure swaps in the error panel; a
                // failed sub-resource such as one image keeps the page visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
                // The older callback has no request object, so any error it reports shows the
                // error panel.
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
                // Below API 23, error pages are detected by title text. For example, a title of
                // "404 Not Found" hides the WebView; any other title shows it again.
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
        // Page scripts reach the NativeInterface methods as AndroidNative.xxx(...).
        webView.addJavascriptInterface(new NativeInterface(this), "AndroidNative");
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        RosterElementEntity userInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
        RosterElementEntityT userInfoT = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfoT();
        String sex;
        // The sex is sent as the Chinese word for male or female, chosen by isMan().
        if (userInfo.isMan()){
            sex = "男";
        }else {
            sex = "女";
        }
        yueID = bundle.getString("yuedanid");
        // Example: with id 12, order 34, a female user and age 25, the query string is
        // uid=12&id=34&sex=女&age=25.
        webView.loadUrl(MyApplication.HTTP_ROOT + "/appService/h5/invitedetail.html?uid=" + MyApplication.ID + "&id=" + bundle.getString("yuedanid")
                + "&sex=" + sex + "&age=" + userInfoT.getAge());
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initSetting() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        // JavaScript is enabled but file access is turned off, and network images start blocked
        // until the first page finishes.
        webSettings.setAllowFileAccess(false);
        webSettings.setBlockNetworkImage(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }
    public class NativeInterface {
        private Context mContext;
        public NativeInterface(Context context){
            mContext = context;
        }
        //JS调用这个Toast
        @JavascriptInterface
        public void ToastMsg(String msg){
            Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
        }
        @JavascriptInterface
        public void ShowImage(String path){
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The page passes a path relative to the service root. For example, "img/a.jpg"
            // becomes HTTP_ROOT + "/appService/img/a.jpg" for the Image activity.
            bundle.putString("path",MyApplication.HTTP_ROOT + "/appService/"+path);
            intent.putExtras(bundle);
            startActivity(intent.setClass(InviteDetail.this,Image.class));
        }
        //JS调用这个方法应邀
        @JavascriptInterface
        public void gotoMain(String uid,String name,String phone,String yueID){
            // Accepting needs at least 100 coins (乘信币), the amount onResume later charges. With 99
            // the user sees a toast and nothing else happens.
            RosterElementEntityT userInfo = MyApplication.getInstance(mContext).getIMClientManager().getLocalUserInfoT();
            if (userInfo.getChengxinbi() < 100){
                Toast.makeText(mContext,"乘信币不足，无法应邀！",Toast.LENGTH_SHORT).show();
                return;
            }
            // These are stored before any dialog opens, because onResume and
            // sendPlainTextMessageImpl read them after the photo round trip.
            friendUid = uid;
            friendName = name;
            friendPhone = phone;
            RosterElementEntity currentChattingUser = MyApplication.getInstance(InviteDetail.this)
                    .getIMClientManager().getFriendsListProvider().getFriendInfoByUid(friendPhone);
            // The flag sent to the wrapper depends on whether the inviter is already a friend: "1"
            // for a stranger, "0" for a friend.
            if(currentChattingUser == null) {
                menuWindowForSendPic = new SendImageWrapper(InviteDetail.this, layoutChattingRoot
                        , friendPhone, "1");
            } else {
                menuWindowForSendPic = new SendImageWrapper(InviteDetail.this, layoutChattingRoot
                        , friendPhone, "0");
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("提示");
            builder.setMessage("应邀需要上传火车票信息，请上传！");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.setPositiveButton("上传", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PhotoChoiceDialog photoChoiceDialog = new PhotoChoiceDialog();
                    photoChoiceDialog.show(getSupportFragmentManager(),"photo");
                    photoChoiceDialog.getData(new PhotoChoiceDialog.GetData() {
                        @Override
                        public void data(int which) {
                            // Index 0 in the photo choice dialog takes a photo and index 1 picks
                            // from the gallery; any other index does nothing.
                            if (which == 0){
                                menuWindowForSendPic.doTakePhoto();
                            }else if (which == 1){
                                menuWindowForSendPic.doChoosePhoto();
                            }
                        }
                    });
                }
            });
            // 本方法在网页的JS桥线程上被调用：对话框须在UI线程上创建和显示
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }
        @JavascriptInterface
        public void gotoChatting(String uid){
            //发起网络请求，获取另外一个用户的信息
            TheAsyncTask theAsyncTask = new TheAsyncTask<>("GET",MyApplication.HTTP_ROOT + "/appService"
                    +"/user/getUserInfo?id="+uid);
            // When the user-info response arrives, the "msg" field is parsed a second time as JSON
            // into an entity. The chat screen that opens depends on whether that uid is in the
            // roster; a null map means no screen opens.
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
    }

    /**
     * Acceptance runs here rather than in onActivityResult, so it happens once the activity is
     * back in front after the image was sent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MyApplication.back != 0){
            // The flag is cleared before the request, so later resumes do not post the acceptance
            // again.
            MyApplication.back = 0;
            Map<String,String> map = new HashMap<>();
            map.put("id",yueID);
            // uid2 is the local user, the person accepting the invitation.
            map.put("uid2",MyApplication.ID);
            final TheAsyncTask theAsyncTask = new TheAsyncTask<>("POST", MyApplication.HTTP_ROOT + "/appService/yaoyue/acceptYaoyue", map);
            theAsyncTask.setGetResponseListener(new TheAsyncTask.GetResponse() {
                @Override
                public void Success(String result) {
                    // An empty response is ignored silently, while a non-200 code shows the
                    // failure toast.
                    if (!result.equals("")) {
                        Map<String, Object> map = DataTransfer.getMapForJson(result);
                        // Only a parsed "code" value equal to the string "200" counts as success.
                        if (map != null && "200".equals(map.get("code"))){
                            Map<String,String> myCharge = new HashMap<>();
                            myCharge.put("id",MyApplication.ID);
                            // Both the accepter and the inviter get a 100-coin entry of type 1
                            // described as 应邀.
                            myCharge.put("chengxinbi","100");
                            myCharge.put("type","1");
                            myCharge.put("des","应邀");
                            TheAsyncTask myChargeTask = new TheAsyncTask<>("POST", MyApplication.HTTP_ROOT + "/appService/user/loadCoins",myCharge);
                            myChargeTask.setGetResponseListener(new TheAsyncTask.GetResponse() {
                                @Override
                                public void Success(String result) {
                                    RosterElementEntityT localUserInfo = MyApplication.getInstance(InviteDetail.this)
                                            .getIMClientManager().getLocalUserInfoT();
                                    // The local balance drops by 100 only after the accepter's
                                    // charge request succeeds. For example, 250 becomes 150.
                                    localUserInfo.setChengxinbi(localUserInfo.getChengxinbi() - 100);
                                }
                            });
                            Map<String,String> friendCharge = new HashMap<>();
                            friendCharge.put("id",friendUid);
                            friendCharge.put("chengxinbi","100");
                            friendCharge.put("type","1");
                            friendCharge.put("des","应邀");
                            new TheAsyncTask<>("POST", MyApplication.HTTP_ROOT + "/appService/user/loadCoins",friendCharge);

                            // Both branches send the greeting first and then open the chat and
                            // close this screen. The only difference is a regular chat for a
                            // roster friend versus a temporary chat that also needs the name.
                            if (MyApplication.getInstance(InviteDetail.this).getIMClientManager().getFriendsListProvider() != null
                                    && MyApplication.getInstance(InviteDetail.this).getIMClientManager().getFriendsListProvider().isUserInRoster(friendPhone)) {
                                doSendTextMessage();
                                //已经是好友
                                startActivity(IntentFactory.createChatIntent(InviteDetail.this, friendPhone));
                                finish();
                            } else {
                                //还不是好友
                                doSendTextMessage();
                                startActivity(IntentFactory.createTempChatIntent(InviteDetail.this, friendPhone, friendName));
                                finish();
                            }
                        }else {
                            Toast.makeText(getApplicationContext(), "应邀失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Both photo request codes go to the wrapper first; the extra check then decides whether the
     * acceptance is complete.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 拍照或选图的返回结果交给图片发送组件处理
        if(requestCode == SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO
                || requestCode == SendImageWrapper.REQUEST_CODE_TAKE_PHOTO) {
            // If the activity was recreated without gotoMain ever having run, this wrapper was
            // never created.
            menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
            // 应邀的车票图片已由预览界面发出：回到本界面时应邀
            if (data != null && data.hasExtra(PreviewAndSendActivity.EXTRA_IMAGE_FILE_NAME))
                MyApplication.back = 1;
        }
    }

    /**
     * Sends the default greeting with an observer that ignores the result, so the flow continues
     * whether or not sending succeeds.
     */
    private void doSendTextMessage(){
        sendPlainTextMessageImpl(new Observer()
        {
            @Override
            public void update(Observable o, Object seccessObj)
            {

            }
        });
    }
    protected void sendPlainTextMessageImpl(Observer sucessObs)
    {
        String msg = "我已应邀您的约单，非常高兴认识您！";
        sendPlainTextMessageImpl(msg, sucessObs);
    }
    /**
     * A null friendPhone, a missing friends provider or a non-friend all go to the guest helper,
     * which also takes friendName; only a roster friend goes to the regular helper.
     */
    public void sendPlainTextMessageImpl(String msg, Observer sucessObs)
    {
        if (friendPhone == null || MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider() == null
                || !MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().isUserInRoster(friendPhone)) {
            //还不是好友
            TMessageHelper.sendPlainTextMessageAsync(this, friendPhone, friendName, msg, sucessObs);
        } else {
            MessageHelper.sendPlainTextMessageAsync(this, friendPhone, msg, sucessObs);
        }
    }
}
