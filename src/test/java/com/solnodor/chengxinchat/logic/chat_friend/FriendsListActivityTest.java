/*
 * Robolectric tests of FriendsListActivity, the friends tab, driven against a running ChatServer
 * with helpers from AppTestSupport. They cover each row's contents and taps, reuse of rows,
 * deleting after a confirm dialog, and following the roster when it is loaded again after the
 * server restarts. They also cover the title bar's "+" popup menu. The static helpers menu and
 * scan let tests pick a menu item and feed a QR picture through QRScannerActivity back into the
 * tab as an activity result. Server, IM connection and providers are shared state reached through
 * the support class, so each test logs in first.
 */
package com.solnodor.chengxinchat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.AESUtils;
import com.solnodor.chengxinchat.apputils.AndroidUtils;
import com.solnodor.chengxinchat.dialog.SafeDialog;
import com.solnodor.chengxinchat.logic.more.QRCodeActivity;
import com.solnodor.chengxinchat.logic.newfriend.NewFriendActivity;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;
import com.solnodor.chengxinchat.utils.IntentFactory;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import scanner.QRScannerActivity;
import stubserver.ChatServer;
import wechat.WeChatShare;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsListActivityTest extends AppTestSupport {
    /**
     * Logs in as U1 and has a peer logged in as U2 send one message until U2's unread count is 1.
     * It then checks the single row's avatar, display name and badge, and that the chat frame and
     * the avatar start a chat intent and a friend-info intent for U2.
     */
    @Test
    public void rosterShowsRemarkUnreadCountAndAvatarAndOpensChatOrInfo() throws Exception {
        avatar(U2, Color.BLUE);
        login(U1, P1);
        waitFor(() -> im().getFriendsListProvider().size() > 0);
        try (Peer lina = new Peer(U2, P2)) {
            lina.send(U1, "{\"ty\":0,\"m\":\"你好\"}", 3);
            waitFor(() -> im().getAlarmsProvider().getChatMessageFlagNum(U2) == 1);
        }
        FriendsListActivity tab = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
        ListView list = tab.findViewById(R.id.roster_list_listView);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        ImageView avatar = row.findViewById(R.id.roster_list_avatarView);
        // The avatar can arrive after the row exists, so the check polls for a BitmapDrawable and
        // samples pixel (5, 5) for the blue set up for U2.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(5, 5) == Color.BLUE);
        assertEquals("娜娜", ((TextView) row.findViewById(R.id.roster_list_nicknameView)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.roster_list_flagNumView)).getText().toString());
        row.findViewById(R.id.roster_list_gotochatFL).performClick();
        Intent chat = shadowOf(tab).getNextStartedActivity();
        assertEquals(FriendChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(U2, IntentFactory.parseChatIntent(chat).get(0));
        avatar.performClick();
        // A one-element array lets the lambda keep the intent it found, since a lambda may only
        // capture effectively final locals.
        Intent[] info = {null};
        waitFor(() -> (info[0] = shadowOf(tab).getNextStartedActivity()) != null);
        assertEquals(U2, ((RosterElementEntity) IntentFactory.parseFriendInfoIntent(info[0]).get(0)).getUser_uid());
    }

    /**
     * With both friends of U2 on screen, the shared recycledRowKeepsTheAvatar helper must return
     * false for the blue avatar given to U1.
     */
    @Test
    public void aRecycledRowShowsNoOtherFriendsAvatar() throws Exception {
        avatar(U1, Color.BLUE);
        login(U2, P2);
        waitFor(() -> im().getFriendsListProvider().size() == 2);
        ListView list = Robolectric.buildActivity(FriendsListActivity.class).setup().get().findViewById(R.id.roster_list_listView);
        waitFor(() -> list.getChildCount() == 2);
        assertFalse(recycledRowKeepsTheAvatar(list, Color.BLUE));
    }

    /**
     * Deletes the only friend after a message has put an alarm entry for U2 in place. It then
     * checks the server roster, the alarms list and the switch from the list to the add-friend
     * hint.
     */
    @Test
    public void deleteAfterConfirmDropsFriendOnServerListAndAlarmsThenShowsAddHint() throws Exception {
        login(U1, P1);
        waitFor(() -> im().getFriendsListProvider().size() > 0);
        try (Peer lina = new Peer(U2, P2)) {
            lina.send(U1, "{\"ty\":0,\"m\":\"你好\"}", 3);
            waitFor(() -> im().getAlarmsProvider().getChatMessageIndex(U2) != -1);
        }
        FriendsListActivity tab = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
        ListView list = tab.findViewById(R.id.roster_list_listView);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.roster_list_deleteLL).performClick();
        // The delete tap opens a confirm dialog, and only its positive button goes on with the
        // deletion.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !im().getFriendsListProvider().isUserInRoster(U2));
        // The server's roster for U1 must now be an empty JSON array.
        assertEquals("[]", HttpRestHelper.submitGetRosterToServer(U1).getReturnValue());
        assertEquals(-1, im().getAlarmsProvider().getChatMessageIndex(U2));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.roster_list_view_addFriendLL).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    /**
     * Stops and restarts the server on the same ports, so the IM link drops and comes back. It
     * then checks that the tab's adapter grows when a new friend of U1 is added after the roster
     * was loaded again.
     */
    @Test
    public void theTabFollowsTheRosterLoadedAgainAfterTheLinkDrops() throws Exception {
        login(U1, P1);
        waitFor(() -> ClientCoreSDK.getInstance().isConnectedToServer() && im().getFriendsListProvider().size() > 0);
        FriendsListActivity tab = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
        ListView list = tab.findViewById(R.id.roster_list_listView);
        int[] loads = {0};
        // The observer counts each notification of the roster data object, so a count above zero
        // shows a reload has happened.
        im().getFriendsListProvider().getRosterData(app(), false).addObserver((o, d) -> loads[0]++);
        // The ports are kept before stopping because ChatServer.start reuses them, letting the
        // client reach the restarted server at the same address.
        int http = server.httpPort(), imPort = server.imPort();
        server.stop();
        waitFor(() -> !ClientCoreSDK.getInstance().isConnectedToServer());
        server = ChatServer.start(http, imPort, ChatServer.DEFAULT_SEED);
        waitFor(() -> loads[0] > 0);
        try (Peer wang = new Peer(U3, P3)) {
            // The peer sends a body naming U1 to user id "0", and the test then waits until the
            // server lists U3 among U1's offline add-friend requests.
            wang.send("0", "{\"t\":\"" + U1 + "\"}", 5);
            waitFor(() -> ((String) HttpRestHelper.submitGetOfflineAddFriendsReqToServer(U1).getReturnValue()).contains(U3));
            // U1 answers through the SDK with a body naming U3, after which the already open tab
            // must show two entries.
            ClientCoreSDK.getInstance().send("{\"t\":\"" + U3 + "\"}", "0", 8, "fp-ok");
            waitFor(() -> list.getAdapter().getCount() == 2);
        }
    }

    /** Picks item i of the title bar's "+" menu. */
    static void menu(FriendsListActivity tab, int i) {
        tab.getCustomeTitleBar().getRightGeneralButton().performClick();
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(i).performClick();
        // Runs pending fragment transactions so dialog fragments shown by the picked item can be
        // found by tag right after this returns.
        tab.getSupportFragmentManager().executePendingTransactions();
    }

    /** Scans with the scanner stand-in held over that picture; the tab gets the scanner's answer. */
    static void scan(FriendsListActivity tab, Bitmap picture) {
        menu(tab, 1);
        Intent start = shadowOf(tab).getNextStartedActivity();
        // Set before the scanner is built, so the picture is in place when setup runs.
        QRScannerActivity.cameraView = picture;
        // The scanner is built from the intent the tab started, so it gets the same extras the tab
        // sent.
        Activity scanner = Robolectric.buildActivity(QRScannerActivity.class, start).setup().get();
        // Hands the scanner's result code and data back to the tab, which is how the tab learns
        // what was scanned.
        shadowOf(tab).receiveResult(start, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void plusMenuAddsFriendScansCardShowsEmergencyAndShares() throws Exception {
        login(U1, P1);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeActivity card = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        // The QR picture is taken from U1's own card, so scanning it must open the friend-info
        // intent for U1.
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.iv0_0_0_1)).getDrawable()).getBitmap();
        FriendsListActivity tab = Robolectric.buildActivity(FriendsListActivity.class).setup().get();

        menu(tab, 0);
        assertEquals(NewFriendActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

        scan(tab, qr);
        Intent[] info = {null};
        waitFor(() -> (info[0] = shadowOf(tab).getNextStartedActivity()) != null);
        assertEquals(U1, ((RosterElementEntity) IntentFactory.parseFriendInfoIntent(info[0]).get(0)).getUser_uid());

        menu(tab, 2);
        // The emergency item shows a SafeDialog under the tag "safe"; tapping its second layout
        // must start an activity with a tel: URI.
        SafeDialog safe = (SafeDialog) tab.getSupportFragmentManager().findFragmentByTag("safe");
        safe.getView().findViewById(R.id.layout2).performClick();
        assertEquals("tel:13900000001", shadowOf(app()).getNextStartedActivity().getDataString());
        safe.dismiss();

        menu(tab, 3);
        ((DialogFragment) tab.getSupportFragmentManager().findFragmentByTag("share")).getView().findViewById(R.id.iv0_2).performClick();
        assertEquals(1, WeChatShare.getLastShared().scene);
        assertEquals("http://www.app-share.example/", WeChatShare.getLastShared().url);
    }

    @Test
    public void scanOfAnotherCodeIsRefused() throws Exception {
        login(U1, P1);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        FriendsListActivity tab = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
        // Neither a plain link nor an AES-encrypted plain name is accepted as a card code. Each
        // must give the refusal toast, and no activity may start.
        for (String content : new String[]{"http://www.app-share.example/", AESUtils.Encrypt("张伟")}) {
            // Clears toasts so the assertion reads the toast from this scan only.
            ShadowToast.reset();
            scan(tab, AndroidUtils.createQRCode(content, 300, 300, null));
            assertEquals("请扫描正确的二维码！", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(tab).getNextStartedActivity());
    }
}
