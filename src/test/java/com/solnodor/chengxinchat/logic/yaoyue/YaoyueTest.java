/*
 * Tests the invitation tab activity: its two WebView pages, the error view, the one-time sex
 * dialog, the "+" menu with its scan, emergency and share dialogs, and the page bridge's
 * navigation with its coin check. It also holds static helpers used by the other two test files:
 * reflective reads of server state, PNG snapshots of views, and a wait for Glide-loaded images.
 * Each test logs in first, and open() idles the main looper so fragments and their dialogs exist
 * before lookups by tag.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.AESUtils;
import com.solnodor.chengxinchat.logic.newfriend.NewFriendActivity;
import com.solnodor.chengxinchat.logic.sns_friend.FriendInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import scanner.QRScannerActivity;
import wechat.WeChatShare;

/** The 邀约 tab: its pages, the sex question, the "+" menu and the bridge of 我的邀约. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YaoyueTest extends AppTestSupport {
    /**
     * A user whose sex is not yet on the server, so the sex dialog appears for U4 but not for U1.
     */
    static final String U4 = "13800000004", P4 = "456789";

    /** A field of the server stand-in's state. */
    static Object state(Object server, String field) throws Exception {
        java.lang.reflect.Field f = server.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(server);
    }

    static String sexOnServer(Object server, String uid) throws Exception {
        Object user = ((Map<?, ?>) state(server, "users")).get(uid);
        return (String) state(user, "sex");
    }

    /**
     * A view never laid out is measured to its natural size and laid out at the origin first. A
     * view still 0 wide or high would make createBitmap throw.
     */
    static void snap(View v, String name) throws Exception {
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Waits until the image view (child of parent) shows what Glide loaded: frames must pass. */
    static void waitForImage(ViewGroup parent, int child) {
        // Each poll advances the main looper 20 ms so Glide's posted work runs. It stops when the
        // child exists and has a drawable.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return parent.getChildCount() > child && ((android.widget.ImageView) parent.getChildAt(child)).getDrawable() != null;
        });
    }

    private YaoyueActivity open() {
        YaoyueActivity a = Robolectric.buildActivity(YaoyueActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Index 0 is taken as MyInviteFragment and any other index as InviteListFragment. This relies
     * on getItem returning the attached fragments, whose WebViews hold the loaded URLs.
     */
    private static String page(YaoyueActivity a, int i) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        android.support.v4.app.Fragment f = ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(i);
        return shadowOf(f instanceof MyInviteFragment ? ((MyInviteFragment) f).webView : ((InviteListFragment) f).webView).getLastLoadedUrl();
    }

    @Test
    public void tabShowsBothPagesAndAsksTheSexOnceSavingIt() throws Exception {
        login(U4, P4);
        YaoyueActivity a = open();
        ViewGroup tabs = a.findViewById(R.id.tablayout);
        assertEquals("我的邀约", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("去约单", ((TextView) tabs.getChildAt(1)).getText().toString());
        // The page parameter's value is not pinned, hence startsWith.
        assertTrue(page(a, 0).startsWith(MyApplication.HTTP_ROOT + "/chengxinService/h5/myinvite.html?uid=" + U4 + "&page="));
        assertEquals(MyApplication.HTTP_ROOT + "/chengxinService/h5/invitelist.html?uid=" + U4, page(a, 1));
        // 我的邀约 fails to load: the error view shows; a tap on it loads the page again and shows it
        MyInviteFragment mine = (MyInviteFragment) ((MyFragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter()).getItem(0);
        View error = mine.getView().findViewById(R.id.error);
        WebViewClient client = shadowOf(mine.webView).getWebViewClient();
        // A dynamic proxy stands in for the request. getUrl returns page 0's URL and every other
        // method answers true, so boolean queries such as isForMainFrame are true.
        client.onReceivedError(mine.webView, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(page(a, 0)) : true),
                new WebResourceError() {
                    public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                    public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
                });
        assertEquals(View.GONE, mine.webView.getVisibility());
        error.performClick();
        // Robolectric's WebView fires no page callbacks, so after the tap reloads, page-finished
        // is delivered by hand to bring the WebView back.
        client.onPageFinished(mine.webView, page(a, 0));
        assertEquals(View.VISIBLE, mine.webView.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        snap(a.getWindow().getDecorView(), "yaoyue_tab");

        DialogFragment sex = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("sex");
        snap(sex.getDialog().getWindow().getDecorView(), "yaoyue_sex");
        // Choosing this button and confirming stores "1" on the server and makes the local user
        // male.
        sex.getView().findViewById(R.id.rb0_0_0_2).performClick();
        sex.getView().findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> "选择成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", sexOnServer(server, U4));
        assertTrue(im().getLocalUserInfo().isMan());
        // Opening the tab again shows no sex dialog because the choice was saved.
        assertNull(open().getSupportFragmentManager().findFragmentByTag("sex"));
    }

    @Test
    public void plusMenuAddsFriendScansCallsForHelpAndShares() throws Exception {
        login(U1, P1);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        YaoyueActivity a = open();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("sex"));
        // The menu is reopened for each of its four items. Only the first two start activities;
        // the other two leave the "safe" and "share" dialogs checked below.
        Class<?>[] opened = {NewFriendActivity.class, QRScannerActivity.class};
        for (int i = 0; i < 4; i++) {
            a.getCustomeTitleBar().getRightGeneralButton().performClick();
            PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
            if (i == 0)
                snap(menu.getContentView(), "yaoyue_menu");
            ((ViewGroup) menu.getContentView()).getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (i < 2)
                assertEquals(opened[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // 扫一扫: the card of a user (its mobile or mail) opens its profile; anything else is refused
        Intent scan = new Intent(a, QRScannerActivity.class);
        // The scan result is an AES-encrypted mobile number of an existing user, which after a
        // server lookup opens FriendInfoActivity.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", AESUtils.Encrypt(U2)));
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(FriendInfoActivity.class.getName(), next[0].getComponent().getClassName());
        // receiveResult needs a matching pending startActivityForResult, so each further scan
        // result is preceded by one.
        a.startActivityForResult(scan, 1);
        // Content that is not an encrypted user identifier is refused at once with a toast.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", "x"));
        assertEquals("请扫描正确的二维码！", ShadowToast.getTextOfLatestToast());
        a.startActivityForResult(scan, 1);
        // An encrypted email with no matching user produces the invite-to-join dialog after the
        // lookup.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", AESUtils.Encrypt("nobody@example.com")));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("没有使用该邮箱的用户，您可以邀请对方加入乘信。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // 紧急情况 calls the user's emergency contact
        DialogFragment safe = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("safe");
        safe.getView().findViewById(R.id.layout2).performClick();
        // The emergency option dials the contact number stored for U1.
        assertEquals("tel:13900000001", shadowOf(a).getNextStartedActivity().getData().toString());
        // 分享 to a WeChat chat
        DialogFragment share = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("share");
        share.getView().findViewById(R.id.iv0_1).performClick();
        WeChatShare.WebPage shared = WeChatShare.getLastShared();
        assertEquals("http://www.share-site.example/", shared.url);
        // Scene 0 is what the share dialog's iv0_1 button passes.
        assertEquals(0, shared.scene);
        assertEquals("乘信相约", shared.title);
    }

    @Test
    public void pageBridgesAddItineraryPublishAndOpenDetails() throws Exception {
        login(U1, P1);
        YaoyueActivity a = open();
        ViewPager pager = a.findViewById(R.id.viewpager);
        MyInviteFragment.NativeInterface page = ((MyInviteFragment) ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(0)).new NativeInterface(a);
        // Each bridge method only starts an activity; the extras carry the itinerary id as
        // "timelistid" or the invitation id as "yuedanid".
        page.gotoAddTimeList();
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(AddTimelist.class.getName(), add.getComponent().getClassName());
        AddTimelist adding = Robolectric.buildActivity(AddTimelist.class, add).setup().get();
        snap(adding.getWindow().getDecorView(), "addtimelist");
        assertEquals(MyApplication.HTTP_ROOT + "/chengxinService/h5/addtimelist.html?uid=" + U1,
                shadowOf((WebView) adding.findViewById(R.id.webView)).getLastLoadedUrl());
        page.gotoPublishInvite("1");
        Intent publish = shadowOf(a).getNextStartedActivity();
        assertEquals(PublishInvite.class.getName(), publish.getComponent().getClassName());
        assertEquals("1", publish.getStringExtra("timelistid"));
        page.gotoMyPublish("7");
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(MyInviteDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("7", detail.getStringExtra("yuedanid"));
        // 去约单: an invitation of another user opens its detail, where it is accepted
        ((InviteListFragment) ((MyFragmentPagerAdapter) pager.getAdapter()).getItem(1)).new NativeInterface().gotoInviteDetail("1");
        detail = shadowOf(a).getNextStartedActivity();
        assertEquals(InviteDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("yuedanid"));

        // Below 100 coins, gotoPublishInvite starts nothing and shows the shortage toast instead.
        im().getLocalUserInfoT().setChengxinbi(99);
        page.gotoPublishInvite("1");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("乘信币不足，无法发布邀约！", ShadowToast.getTextOfLatestToast());
    }
}
