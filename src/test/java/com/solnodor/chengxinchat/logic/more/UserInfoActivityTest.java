/*
 * Checks the profile screen of a logged-in user. It shows the stored details, and nickname, birth
 * date, region, industry and avatar edits are saved both on screen and on the server. A refused
 * edit shows a failure toast, age counts only full years, and the QR card shows the current
 * nickname and encodes the encrypted mobile. The package-level helpers get, confirm and
 * waitForToast are also used by SafeCenterActivityTest, so changes to them affect both classes.
 * NATIVE graphics mode gives bitmaps real pixels, which the PNG avatar and the QR decoding both
 * need.
 */
package com.solnodor.chengxinchat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.AESUtils;
import com.solnodor.chengxinchat.dialog.PickerView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoActivityTest extends AppTestSupport {
    /** What the server answers over HTTP for path (GET). */
    static String get(String path) throws Exception {
        // Opens a plain URL connection and reads the whole body: the "\\A" delimiter makes the
        // Scanner return all of the stream as one token, and an empty body makes next() throw
        // NoSuchElementException.
        try (InputStream in = new URL(com.solnodor.chengxinchat.MyApplication.HTTP_ROOT + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The dialog shown under tag: types the texts into its fields and confirms. */
    static View confirm(FragmentActivity activity, String tag, String... texts) {
        // The click that opened the dialog only queued its fragment, so pending transactions must
        // run before the lookup by tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        // Texts fill the fields in order, so a third text would throw
        // ArrayIndexOutOfBoundsException, and with no texts the dialog is only confirmed, as the
        // birth-date picker needs.
        int[] fields = {R.id.dialog_edit1, R.id.dialog_edit2};
        for (int i = 0; i < texts.length; i++)
            ((EditText) view.findViewById(fields[i])).setText(texts[i]);
        // The dialog view is returned so a caller can still inspect it after confirming.
        view.findViewById(R.id.btn_confirm).performClick();
        return view;
    }

    static void waitForToast(String text) {
        // The reset after the match stops a later waitForToast with the same text from passing on
        // this old toast.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheUserAndSavesNicknameBirthDateRegionIndustryAndAvatar() throws Exception {
        login(U1, P1);
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // Whole years between the fixed birth date and today, so the expected age follows the
        // current date: one day before the birthday it is one less than on the birthday.
        int age = Period.between(LocalDate.of(1990, 5, 12), LocalDate.now()).getYears();
        // The expected order is nickname, mobile, gender, age, region and industry, each joined by
        // one space.
        assertEquals("张伟 " + U1 + " 男 " + age + " 北京 软件", text(page, R.id.tv0_1_1_1) + " " + text(page, R.id.tv0_1_1_3)
                + " " + text(page, R.id.tv0_1_1_5) + " " + text(page, R.id.tv0_1_1_7) + " " + text(page, R.id.region)
                + " " + text(page, R.id.industry));

        page.findViewById(R.id.Lfv0_10).performClick();
        confirm(page, "name", "张大伟");
        waitForToast("修改成功");
        assertEquals("张大伟", text(page, R.id.tv0_1_1_1));

        // the birth date 30 years ago today: drag the year column 30 years back
        page.findViewById(R.id.Lfv0_13).performClick();
        page.getSupportFragmentManager().executePendingTransactions();
        View dialog = ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("age")).getView();
        // The first column inside the picker's linear layout is taken as the year column.
        PickerView years = ((ViewGroup) dialog.findViewById(R.id.v_compv_linear)).getChildAt(0).findViewById(R.id.v_compv_pv);
        // Measuring with an UNSPECIFIED spec gives the column a height without a layout pass,
        // which the drag distance below depends on.
        years.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // One row is taken as a fifth of the column's height, so for a 500 px column one row is
        // 100 px and 30 rows are an upward drag of 3000 px.
        float up = years.getMeasuredHeight() / 5f * 30;
        long now = SystemClock.uptimeMillis();
        // Down, move and up all share one timestamp; only the vertical difference of 300 minus up
        // matters for the picker.
        years.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        years.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 300 - up, 0));
        years.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 300 - up, 0));
        // No texts are given because the picker already holds the chosen year; confirm only
        // presses the button.
        confirm(page, "age");
        waitForToast("修改成功");
        // The birth date is exactly today 30 years back, so the full-year age is 30, not 29.
        assertEquals("30", text(page, R.id.tv0_1_1_7));

        page.findViewById(R.id.Lfv0_15).performClick();
        // The region and industry editors reuse the dialog tagged "name", so confirm finds them
        // under that tag.
        confirm(page, "name", "杭州");
        waitForToast("修改成功");
        page.findViewById(R.id.Lfv0_16).performClick();
        confirm(page, "name", "医疗");
        waitForToast("修改成功");
        assertEquals("杭州 医疗", text(page, R.id.region) + " " + text(page, R.id.industry));
        String saved = get("/chengxinService/user/getUserInfo?id=" + U1);
        // LocalDate.toString gives the yyyy-MM-dd form, which the server's birthday field must
        // match exactly.
        assertTrue(saved, saved.contains("\"nickname\":\"张大伟\"") && saved.contains("\"birthday\":\""
                + LocalDate.now().minusYears(30) + "\"") && saved.contains("\"region\":\"杭州\"") && saved.contains("\"industry\":\"医疗\""));

        // the avatar from the album: uploaded, then shown
        page.findViewById(R.id.userinfo_avatarRow).performClick();
        // Item 1 of the avatar chooser is the album entry, which the ACTION_PICK check below
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(page.getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 48 by 32 bitmap makes the width 48 a clear sign that the shown avatar is this
            // image.
            Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked file is returned as a file Uri in the result data, just as the album would
        // return it.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitForToast("头像更新成功");
        assertEquals(48, ((BitmapDrawable) ((ImageView) page.findViewById(R.id.main_more_settings_avatarView)).getDrawable()).getBitmap().getWidth());
        // The server records the avatar under the uid plus "_upload.jpg", even though a PNG was
        // picked.
        assertTrue(get("/rest/friendInfo?uid=" + U1).contains("\"user_avatar_file_name\":\"" + U1 + "_upload.jpg\""));
    }

    @Test
    public void unknownFieldsShowUnsetAndARefusedChangeToastsFailure() {
        // This account has a gender but no birth date, region or industry, so those three show the
        // unset text.
        login("13800000004", "456789");
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("女 未设置 未设置 未设置", text(page, R.id.tv0_1_1_5) + " " + text(page, R.id.tv0_1_1_7)
                + " " + text(page, R.id.region) + " " + text(page, R.id.industry));
        page.findViewById(R.id.Lfv0_10).performClick();
        // A nickname made of one space gets the failure toast, and the shown name stays the old
        // one.
        confirm(page, "name", " ");
        waitForToast("修改失败");
        assertEquals("赵敏", text(page, R.id.tv0_1_1_1));
    }

    @Test
    public void ageCountsOnlyFullYears() {
        // A null birth time gives age 0 instead of an exception.
        assertEquals(0, UserInfoActivity.getAgeFromBirthTime(null));
        // Born 30 years ago tomorrow is one day short of 30 full years, so the age must be 29.
        LocalDate thirtyYearsAgoTomorrow = LocalDate.now().minusYears(30).plusDays(1);
        assertEquals(29, UserInfoActivity.getAgeFromBirthTime(Date.from(thirtyYearsAgoTomorrow.atStartOfDay(ZoneId.systemDefault()).toInstant())));
    }

    @Test
    public void qrCardShowsTheChangedNicknameAndEncodesTheMobile() throws Exception {
        login(U1, P1);
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        page.findViewById(R.id.Lfv0_10).performClick();
        confirm(page, "name", "张大伟");
        waitForToast("修改成功");
        page.findViewById(R.id.Lfv0_14).performClick();
        // The card is built from the intent the profile started, so it gets exactly the extras the
        // profile put there.
        QRCodeActivity card = Robolectric.buildActivity(QRCodeActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("张大伟", text(card, R.id.tv0_0_0_4));
        assertEquals("北京 软件", text(card, R.id.tv0_0_0_5));
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.iv0_0_0_1)).getDrawable()).getBitmap();
        // getPixels yields packed ARGB ints in row order, which is the form RGBLuminanceSource
        // takes.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The QR text is ciphertext from AESUtils, and decrypting it must give the account's
        // mobile.
        assertEquals(U1, AESUtils.Decrypt(content));
    }
}
