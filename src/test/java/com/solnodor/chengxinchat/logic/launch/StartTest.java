/*
 * Tests app start and session end. It covers the launcher entry, logging in to the five-tab portal
 * and loading the roster, refused logins, a portal restored without the login screen, data that
 * arrived while the user was offline, and logging out by the back key or from settings. Tests use
 * AppTestSupport's login, Peer connections and test server. refused() fills the login form itself
 * and checks that nothing opened and no local user was set.
 */
package com.solnodor.chengxinchat.logic.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.alarm.AlarmMessageType;
import com.solnodor.chengxinchat.logic.alarm.AlarmsActivity;
import com.solnodor.chengxinchat.logic.alarm.AlarmsProvider.AlarmMessageDto;
import com.solnodor.chengxinchat.logic.chat_friend.FriendsListActivity;
import com.solnodor.chengxinchat.logic.destination.DestinationActivity;
import com.solnodor.chengxinchat.logic.more.MoreActivity;
import com.solnodor.chengxinchat.logic.more.SettingActivity;
import com.solnodor.chengxinchat.logic.yaoyue.YaoyueActivity;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {
    @Test
    public void rightPasswordOpensThePortalWithFiveTabsAndLoadsTheRoster() {
        // The package's launcher intent resolves to LoginActivity.
        assertEquals(LoginActivity.class.getName(), app().getPackageManager()
                .getLaunchIntentForPackage(app().getPackageName()).getComponent().getClassName());
        // login returns the intent the portal is built from.
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, login(U1, P1)).setup().get();
        // tags[i] is both the tab's tag and its shown label. It is paired by index with
        // screens[i], the activity that tab's content intent names.
        String[] tags = {"邀约", "好友", "聊天", "目的地", "我"};
        Class<?>[] screens = {YaoyueActivity.class, FriendsListActivity.class, AlarmsActivity.class,
                DestinationActivity.class, MoreActivity.class};
        for (int i = 0; i < tags.length; i++) {
            TabHost.TabSpec spec = shadowOf(portal.getTabHost()).getSpecByTag(tags[i]);
            TextView text = shadowOf(spec).getIndicatorAsView().findViewById(R.id.main_portal_tab_item_textView);
            assertEquals(tags[i], text.getText().toString());
            assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }
        assertEquals(U1, MyApplication.ID);
        // The roster loads after the portal is set up, so the test polls until the friends list is
        // not empty.
        waitFor(() -> im().getFriendsListProvider().size() > 0);
        assertTrue(im().getFriendsListProvider().isUserInRoster(U2));
        assertEquals("娜娜", MyApplication.REMARKS.get(U2));
    }

    private static void refused(String password, String toast) {
        // Clearing toasts makes the wait below see only this attempt's toast. Without it, a toast
        // left by an earlier call would end the wait at once.
        ShadowToast.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_form_uidEdit)).setText(U1);
        ((EditText) login.findViewById(R.id.login_form_passwordEdit)).setText(password);
        login.findViewById(R.id.login_form_loginBtn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refused login starts no activity and leaves no local user info.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(im().getLocalUserInfo());
    }

    @Test
    public void loginIsRefusedForAWrongPasswordAnEmptyOneOrNoServer() {
        refused("wrong", "登录失败：密码错误");
        // An empty password gets a prompt toast instead of a server error.
        refused("", "请输入密码");
        // The server is stopped for the last case only, since nothing after it in this test needs
        // it.
        server.stop();
        refused(P1, "登录失败：无法连接服务器，请稍后再试");
    }

    @Test
    public void aPortalRestoredWithoutTheLoginScreenRestartsAtIt() {
        // With appHealthCheckFlag set to -1, a portal created without an intent finishes itself
        // and starts LoginActivity.
        MyApplication.appHealthCheckFlag = -1;
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).create().get();
        assertTrue(portal.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginLoadsGroupsOfflineMessagesAndOfflineFriendRequests() throws Exception {
        // All three peers send while U1 is not logged in. The try block closes them before U1 logs
        // in.
        try (Peer u2 = new Peer(U2, P2); Peer u3 = new Peer(U3, P3); Peer u4 = new Peer("13800000004", "456789")) {
            u2.send(U1, "{\"ty\":0,\"m\":\"离线时发的\"}", 3);
            u3.send("0", "{\"t\":\"" + U1 + "\",\"say\":\"加我\"}", 5);
            // Waits until the server holds U3's request before U4 sends, so the two requests
            // arrive in a known order.
            waitFor(() -> ((String) HttpRestHelper.submitGetOfflineAddFriendsReqToServer(U1).getReturnValue()).contains(U3));
            u4.send("0", "{\"t\":\"" + U1 + "\",\"say\":\"加我\"}", 5);
        }
        login(U1, P1);
        waitFor(() -> im().getMessagesProvider().getMessages(app(), U2).getDataList().size() == 1);
        assertEquals("离线时发的", im().getMessagesProvider().getMessages(app(), U2).get(0).getText());
        waitFor(() -> im().getGroupsProvider().getGroupInfoByGid("100001") != null);
        AlarmMessageDto request = null;
        for (AlarmMessageDto dto : im().getAlarmsProvider().getAlarmsData().getDataList())
            if (dto.getMessageType() == AlarmMessageType.addFriendRequest)
                request = dto;
        assertEquals("赵敏", request.getTitle()); // the merged row names the latest requester
        // The flag number counts both requests merged into the one row.
        assertEquals("2", request.getFlagNum());
    }

    @Test
    public void backOnThePortalAsksThenLogsOutToTheLoginScreen() throws Exception {
        login(U1, P1);
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, new Intent(app(), PortalActivity.class)).setup().get();
        try (Peer u2 = new Peer(U2, P2)) {
            portal.onBackPressed();
            // The negative button cancels the first back press, and U1 stays logged in.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling runs work posted by the dialog's dismissal before the id is checked.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(U1, MyApplication.ID);
            portal.onBackPressed();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("确定要退出登录吗？", shadowOf(confirm).getMessage().toString());
            // Still connected before the positive button, and disconnected after it.
            assertTrue(ClientCoreSDK.getInstance().isConnectedToServer());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> MyApplication.ID == null);
            assertEquals(LoginActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
            // On logout, peer U2 receives a data message of typeu 2 whose body is U1's id.
            assertEquals(U1, u2.next(Protocal.TYPE_DATA, 2).dataContent);
            assertFalse(ClientCoreSDK.getInstance().isConnectedToServer());
            assertNull(im().getLocalUserInfo());
        }
    }

    @Test
    public void settingsExitLogsOutWithoutAsking() {
        login(U1, P1);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Cleared so the null check below proves the exit tap showed no dialog.
        ShadowAlertDialog.reset();
        settings.findViewById(R.id.exitbn).performClick();
        waitFor(() -> MyApplication.ID == null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(im().getLocalUserInfo());
        // Exiting from settings leaves an empty saved password.
        assertEquals("", app().getSharedPreferences("USERINFO", 0).getString("password", ""));
    }

    @Test
    public void theDestinationTabOpensTheUsersDestinationPage() {
        login(U1, P1);
        DestinationActivity destination = Robolectric.buildActivity(DestinationActivity.class).setup().get();
        WebView page = destination.findViewById(R.id.main_destination_webView);
        // The page URL is built from HTTP_ROOT and the logged-in user's id.
        assertEquals(MyApplication.HTTP_ROOT + "/chengxinService/h5/destination.html?uid=" + U1, shadowOf(page).getLastLoadedUrl());
        assertNotNull(destination.getCustomeTitleBar());
    }
}
