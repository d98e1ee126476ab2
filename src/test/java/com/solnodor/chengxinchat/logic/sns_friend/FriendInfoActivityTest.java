/*
 * Tests the friend profile screen for a friend and for a stranger: details and gender icon,
 * setting a remark, reporting, opening a chat, deleting, the add-friend request with a greeting
 * and its three refusals, and the photo and voice counts. The open helper loads a user's details
 * from the server through HttpRestHelper and builds FriendInfoActivity from the same friend-info
 * intent IntentFactory makes. It then waits until the screen has also shown the region it loads by
 * itself. Tests that need a friend first wait for the friend list provider to fill, so the screen
 * can tell friends from strangers.
 */
package com.solnodor.chengxinchat.logic.sns_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.view.View;
import android.widget.TextView;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.yaoyue.ReportActivity;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;
import com.solnodor.chengxinchat.utils.IntentFactory;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.Period;

@RunWith(RobolectricTestRunner.class)
public class FriendInfoActivityTest extends AppTestSupport {
    /** Opens the profile of uid as QueryFriendInfo does, once the server's details are shown. */
    private static FriendInfoActivity open(String uid) {
        // The raw JSON from the friend-info request is parsed into the RosterElementEntity that
        // the intent carries.
        RosterElementEntity user = HttpRestHelper.parseGetFriendInfoFromServer(
                (String) HttpRestHelper.submitGetFriendInfoToServer(false, "", uid).getReturnValue());
        FriendInfoActivity info = Robolectric.buildActivity(FriendInfoActivity.class,
                IntentFactory.createFriendInfoIntent(app(), user)).setup().get();
        // text3 starts with a three-character region label, so a length above 3 means a value has
        // been filled in after it.
        waitFor(() -> text(info, R.id.text3).length() > 3);
        return info;
    }

    private static String text(FriendInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    private static String started(FriendInfoActivity info) {
        return shadowOf(info).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void friendProfileRemarkReportChatAndDelete() throws Exception {
        login(U1, P1);
        // The roster must be loaded first, or the screen would treat the friend as a stranger.
        waitFor(() -> im().getFriendsListProvider().size() > 0);
        FriendInfoActivity info = open(U2);
        // The title shows the roster's remark name, while text1 shows the user's own nickname.
        assertEquals("娜娜", text(info, R.id.sns_friend_info_form_nickNameView));
        assertEquals("昵称：李娜", text(info, R.id.text1));
        assertEquals("年龄：" + Period.between(LocalDate.of(1995, 11, 3), LocalDate.now()).getYears(), text(info, R.id.text2));
        assertEquals("地区：上海", text(info, R.id.text3));
        assertEquals("行业：教育", text(info, R.id.text4));
        // Drawables are separate instances, so the female icon is compared by ConstantState; index
        // 2 of the compound drawables is the right-hand one.
        assertEquals(info.getResources().getDrawable(R.drawable.sns_friend_list_form_item_female_img).getConstantState(),
                ((TextView) info.findViewById(R.id.sns_friend_list_form_item_status)).getCompoundDrawables()[2].getConstantState());

        info.findViewById(R.id.btn4).performClick();
        info.getSupportFragmentManager().executePendingTransactions();
        DialogFragment remark = (DialogFragment) info.getSupportFragmentManager().findFragmentByTag("remark");
        ((EditText) remark.getView().findViewById(R.id.dialog_edit1)).setText("小娜");
        remark.getView().findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("小娜", text(info, R.id.sns_friend_info_form_nickNameView));
        // The server's roster for the user must now hold the remark.
        assertTrue(((String) HttpRestHelper.submitGetRosterToServer(U1).getReturnValue()).contains("\"remark\":\"小娜\""));

        info.findViewById(R.id.report).performClick();
        // The intent is kept so its uid2 extra can be checked after the report screen has
        // finished.
        Intent toReport = shadowOf(info).getNextStartedActivity();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, toReport).setup().get();
        ((EditText) report.findViewById(R.id.form_content)).setText("骚扰");
        report.findViewById(R.id.form_submit).performClick();
        // The report screen finishes itself after a successful submit, and its success toast is
        // the latest one at that point.
        waitFor(report::isFinishing);
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        assertEquals(U2, toReport.getStringExtra("uid2"));

        info.findViewById(R.id.btn1).performClick();
        assertTrue(started(info).endsWith("FriendChattingActivity"));

        // On a friend's profile btn3 deletes, and the positive button of the confirmation dialog
        // carries it out.
        info.findViewById(R.id.btn3).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !im().getFriendsListProvider().isUserInRoster(U2));
        // After the delete the server roster is the empty JSON array, since this user had only the
        // one friend.
        assertEquals("[]", HttpRestHelper.submitGetRosterToServer(U1).getReturnValue());
        // The delete ends with a return to the portal screen.
        assertTrue(started(info).endsWith("PortalActivity"));
    }

    @Test
    public void strangerProfileOpensTempChatAndSendsTheRequestWithGreeting() throws Exception {
        login(U1, P1);
        FriendInfoActivity info = open(U3);
        assertEquals("王强", text(info, R.id.sns_friend_info_form_nickNameView));
        // For a stranger btn3 is the add-friend button, and btn1 opens a temporary chat instead of
        // a friend chat.
        assertEquals("添加好友", text(info, R.id.btn3));
        info.findViewById(R.id.btn1).performClick();
        assertTrue(started(info).endsWith("TempChattingActivity"));
        // try-with-resources closes the peer even when an assertion fails.
        try (Peer wang = new Peer(U3, P3)) {
            info.findViewById(R.id.btn3).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ask.findViewById(R.id.sns_friend_request_send_form_editSaySomthing)).setText("我是张伟");
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The request must reach the second user as their next matching data message, carrying
            // the requester's uid and the greeting.
            String request = wang.next(Protocal.TYPE_DATA, 7).dataContent;
            assertTrue(request.contains("\"uid\":\"" + U1 + "\"") && request.contains("\"say\":\"我是张伟\""));
            waitFor(() -> "发送成功！".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void addFriendIsRefusedForOneselfAFriendOrAFullRoster() {
        login(U1, P1);
        // Exactly one friend is loaded, so a limit of 1 already counts as full in the last call
        // below.
        waitFor(() -> im().getFriendsListProvider().size() == 1);
        FriendInfoActivity info = open(U3);
        // With a limit of 200 only the self check can refuse, and it comes first.
        FriendInfoActivity.sendAddFriendRequest(info, U1, "张伟", 200, "");
        assertEquals("不能添加自己为好友！", ShadowToast.getTextOfLatestToast());
        // The friend check uses the loaded roster and names the user in its toast.
        FriendInfoActivity.sendAddFriendRequest(info, U2, "李娜", 200, "");
        assertEquals("“李娜”已经是您的好友了！", ShadowToast.getTextOfLatestToast());
        // A stranger with a limit of 1 is refused because the one existing friend fills the
        // roster, and this refusal comes as an alert dialog, not a toast.
        FriendInfoActivity.sendAddFriendRequest(info, U3, "王强", 1, "");
        assertEquals("您的好友数已达上限（1人），请删除部分好友后再添加。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void photoAndVoiceCountsShowAndReportNeedsNoServerDetails() throws Exception {
        login(U1, P1);
        // Each upload posts a one-byte file straight to the test server; the part before the slash
        // is the kind and the part after it is the file name, giving two photos and one voice.
        for (String file : new String[]{"photo/a.jpg", "photo/b.jpg", "pvoice/v.amr"}) {
            new OkHttpClient().newCall(new Request.Builder().url(MyApplication.HTTP_ROOT + "/rest/upload").post(new MultipartBody.Builder()
                    .setType(MultipartBody.FORM).addFormDataPart("kind", file.split("/")[0]).addFormDataPart("uid", U2)
                    .addFormDataPart("file", file.split("/")[1], RequestBody.create(MediaType.parse("application/octet-stream"), new byte[]{1})).build())
                    .build()).execute().close();
        }
        FriendInfoActivity info = open(U2);
        // The counts arrive after the screen opens, so the test waits for the voice count to
        // become visible.
        waitFor(() -> info.findViewById(R.id.sns_friend_info_form_pvoicesCountView).getVisibility() == View.VISIBLE);
        assertEquals("2", text(info, R.id.sns_friend_info_form_photosCountView));
        assertEquals("1", text(info, R.id.sns_friend_info_form_pvoicesCountView));
        assertEquals(View.VISIBLE, info.findViewById(R.id.sns_friend_info_form_photosLL).getVisibility());

        // a user the server has no details of (getUserInfo answers {}): report still opens for them
        RosterElementEntity gone = new RosterElementEntity();
        gone.setUser_uid("13800000009");
        gone.setNickname("小刘");
        // Built directly instead of through open, because open would wait for a region that never
        // comes for this user.
        FriendInfoActivity other = Robolectric.buildActivity(FriendInfoActivity.class,
                IntentFactory.createFriendInfoIntent(app(), gone)).setup().get();
        other.findViewById(R.id.report).performClick();
        // The report intent takes uid2 from the entity in the launch intent, so it works without
        // server details.
        assertEquals("13800000009", shadowOf(other).getNextStartedActivity().getStringExtra("uid2"));
    }
}
