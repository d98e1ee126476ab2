/*
 * Runs with native graphics so the PNG and the decoded avatar keep their real 40x30 size. The
 * first test uploads a 40x30 avatar to the test server as a multipart POST. It then checks the
 * me-tab's name, chat ID and loaded avatar, that three buttons open profile, coins and settings,
 * and that tapping the avatar opens MediaViewerActivity on a local path. The second test checks
 * that four settings rows open their screens and that feedback shows a success toast. It also
 * checks that exit clears the USERINFO preferences, the user id and local user info, and starts
 * LoginActivity with no dialog.
 */
package com.solnodor.chengxinchat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.MediaViewerActivity;
import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.launch.LoginActivity;
import com.solnodor.chengxinchat.logic.yaoyue.FeedbackActivity;
import com.solnodor.chengxinchat.logic.yaoyue.Help;
import com.solnodor.chengxinchat.logic.yaoyue.Safe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreActivityTest extends AppTestSupport {
    @Test
    public void meTabShowsTheUserAndOpensProfileCoinsSettingsAndTheFullAvatar() throws Exception {
        login(U1, P1);
        // the user's avatar on the server, 40x30
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes the bitmap into memory at quality 100, to be sent as the file part.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Form fields kind=avatar and uid=U1 tie the picture to the user. The response is closed
        // at once, since only the upload matters.
        new OkHttpClient().newCall(new Request.Builder().url(MyApplication.HTTP_ROOT + "/rest/upload").post(new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("kind", "avatar").addFormDataPart("uid", U1)
                .addFormDataPart("file", "a.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build())
                .build()).execute().close();

        MoreActivity me = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertEquals("张伟", ((TextView) me.findViewById(R.id.main_more_settings_currentUserInfoView)).getText().toString());
        assertEquals("Chat ID: " + U1, ((TextView) me.findViewById(R.id.main_more_settings_kchatIdView)).getText().toString());
        ImageView avatar = me.findViewById(R.id.main_more_settings_avatarView);
        // Checking for width 40 tells the uploaded picture apart from any other bitmap the view
        // might show first.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 40);

        int[] buttons = {R.id.main_more_settings_userInfoBtn, R.id.main_more_settings_CXBBtn, R.id.main_more_settings_settingBtn};
        Class<?>[] screens = {UserInfoActivity.class, CXBActivity.class, SettingActivity.class};
        // Each click is checked right away, so the next started activity is the one that button
        // opened.
        for (int i = 0; i < buttons.length; i++) {
            me.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        }
        avatar.performClick();
        Intent full = shadowOf(me).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), full.getComponent().getClassName());
        // The path ends in /avatar/<uid>.jpg, even though the upload was named a.png.
        assertTrue(full.getStringExtra("path").endsWith("/avatar/" + U1 + ".jpg"));
    }

    @Test
    public void settingsOpenItsPagesSendFeedbackAndExitWithoutAsking() {
        login(U1, P1);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        int[] rows = {R.id.Lfv0_00, R.id.Lfv0_01, R.id.Lfv0_02, R.id.Lfv0_03};
        Class<?>[] screens = {SafeCenterActivity.class, Safe.class, Help.class, FeedbackActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.form_content)).setText("希望增加夜间模式");
        feedback.findViewById(R.id.form_submit).performClick();
        UserInfoActivityTest.waitForToast("提交成功");

        // Checked first, so the emptiness check after exit shows the preferences were cleared.
        assertTrue(app().getSharedPreferences("USERINFO", Context.MODE_PRIVATE).getAll().size() > 0);
        settings.findViewById(R.id.exitbn).performClick();
        // A one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes each intent it returns, so it cannot be asked for again.
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(app().getSharedPreferences("USERINFO", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(MyApplication.ID);
        assertNull(im().getLocalUserInfo());
    }
}
