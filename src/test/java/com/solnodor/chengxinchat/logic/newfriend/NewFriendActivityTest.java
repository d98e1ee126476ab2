/*
 * Tests the add-friend screen and the screens it leads to: the list of two suggested users, search
 * by mobile with its format and unknown-user cases, a scanned QR card holding a mail, the
 * friends-of-friends list, and phone contacts matched to users. Profile openings are not run as
 * activities. The opened helper reads the intent the screen starts and parses it with
 * IntentFactory to get the uid that would be shown. Rows are read only after waiting for the list
 * to reach an exact child count.
 */
package com.solnodor.chengxinchat.logic.newfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.AESUtils;
import com.solnodor.chengxinchat.logic.sns_friend.VerificationRemindersActivity;
import com.solnodor.chengxinchat.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import scanner.QRScannerActivity;

@RunWith(RobolectricTestRunner.class)
public class NewFriendActivityTest extends AppTestSupport {
    /** The user whose profile the screen opened (through QueryFriendInfo). */
    private static String opened(Activity screen) {
        // The started intent appears only after a server answer, so it is polled through waitFor,
        // and the one-element array carries it out of the lambda.
        Intent[] info = {null};
        waitFor(() -> (info[0] = shadowOf(screen).getNextStartedActivity()) != null);
        // The first element of the parsed friend-info list is the RosterElementEntity whose uid
        // identifies the profile.
        return ((RosterElementEntity) IntentFactory.parseFriendInfoIntent(info[0]).get(0)).getUser_uid();
    }

    private static View row(ListView list, int count, int i) {
        // Waiting for the exact count avoids reading a list that is still filling; the count
        // covers the child views that exist, not adapter items.
        waitFor(() -> list.getChildCount() == count);
        return list.getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void sameTrainPeopleAndSearchByMobileOpenProfiles() throws Exception {
        login(U1, P1);
        NewFriendActivity screen = Robolectric.buildActivity(NewFriendActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list);
        // The two suggestions come back in a fixed order, so their positions can be asserted.
        assertEquals("李娜", text(row(list, 2, 0), R.id.nick));
        assertEquals("赵敏", text(row(list, 2, 1), R.id.nick));
        row(list, 2, 1).findViewById(R.id.btn).performClick();
        assertEquals("13800000004", opened(screen));

        EditText box = screen.findViewById(R.id.edittext);
        // Ten digits are rejected at once with a toast, before any lookup.
        box.setText("1380000000");
        screen.findViewById(R.id.addfriend).performClick();
        assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());
        box.setText(U3);
        screen.findViewById(R.id.addfriend).performClick();
        assertEquals(U3, opened(screen));
        // A well-formed number with no account leads to an alert dialog, not a toast.
        box.setText("13800000009");
        screen.findViewById(R.id.addfriend).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("该用户不存在！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // a scanned card with a mail is looked up by the mail
        Intent scan = new Intent(screen, QRScannerActivity.class);
        // startActivityForResult comes first because receiveResult must match an intent that was
        // actually started for a result.
        screen.startActivityForResult(scan, 1);
        // The scan result is the ciphertext of a mail address under the "codedContent" extra, so
        // the screen decrypts it and searches by mail.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", AESUtils.Encrypt("nobody@example.com")));
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("没有使用该邮箱的用户"));

        // btn1 opens the pending friend-request screen.
        screen.findViewById(R.id.btn1).performClick();
        assertEquals(VerificationRemindersActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void peopleYouMayKnowAreFriendsOfFriends() throws Exception {
        login(U1, P1);
        NewFriendActivity screen = Robolectric.buildActivity(NewFriendActivity.class).setup().get();
        screen.findViewById(R.id.btn2).performClick();
        // The may-know screen is built from the intent btn2 started, so it carries whatever extras
        // that intent holds.
        MayKnowActivity mayKnow = Robolectric.buildActivity(MayKnowActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView list = mayKnow.findViewById(R.id.list);
        assertEquals("王强", text(row(list, 1, 0), R.id.nick));
        // A click on row 0 opens that user's profile, which is checked through the started intent.
        list.performItemClick(row(list, 1, 0), 0, 0);
        assertEquals(U3, opened(mayKnow));
    }

    @Test
    public void phoneContactsWhoAreUsersWithAddedForFriends() throws Exception {
        // Three entries: a number with a +86 prefix and dashes, a plain number, and a short
        // service number; only the first two belong to users, so the list shows two rows.
        String[][] book = {{"娜娜", "+86 138-0000-0002"}, {"老王", "13800000003"}, {"客服", "10086"}};
        // The fake cursor answers getString by column index only, so it assumes the name is read
        // at column 0 and the number at column 1.
        shadowOf(app().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new BaseCursor() {
            int at = -1;

            @Override
            public boolean moveToNext() {
                // at starts at -1, so the first moveToNext lands on row 0 and the call after the
                // last row returns false.
                return ++at < book.length;
            }

            @Override
            public String getString(int column) {
                return book[at][column];
            }

            @Override
            public void close() {
            }
        });
        // The contacts permission is granted before the screens are built, so reading contacts is
        // allowed.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        login(U1, P1);
        NewFriendActivity screen = Robolectric.buildActivity(NewFriendActivity.class).setup().get();
        screen.findViewById(R.id.btn3).performClick();
        ContactFriendActivity contacts = Robolectric.buildActivity(ContactFriendActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView list = contacts.findViewById(R.id.list);
        // Row order is not fixed, so the two rows are swapped when the second one turns out to be
        // the one with the first contact's name.
        View lina = row(list, 2, 0), wang = row(list, 2, 1);
        if (text(wang, R.id.name).equals("娜娜")) {
            lina = wang;
            wang = row(list, 2, 0);
        }
        // The dashed +86 number still matched its user; an existing friend shows the added label
        // and a button that cannot be clicked.
        assertEquals("娜娜 乘信：李娜 已添加", text(lina, R.id.name) + " " + text(lina, R.id.nick) + " " + text(lina, R.id.btn));
        assertFalse(lina.findViewById(R.id.btn).isClickable());
        assertEquals("老王 乘信：王强 添加", text(wang, R.id.name) + " " + text(wang, R.id.nick) + " " + text(wang, R.id.btn));
        ((Button) wang.findViewById(R.id.btn)).performClick();
        assertEquals(U3, opened(contacts));

        MyApplication.HTTP_ROOT = "http://127.0.0.1:1"; // the network is gone
        // Built without an intent, this second contacts screen looks up the same contacts, and its
        // server call now fails with the network-error toast.
        Robolectric.buildActivity(ContactFriendActivity.class).setup();
        waitFor(() -> "网络连接错误！".equals(ShadowToast.getTextOfLatestToast()));
    }
}
