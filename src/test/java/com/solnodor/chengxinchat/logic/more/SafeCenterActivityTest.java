/*
 * Drives the safety-center screen and the recorder it opens under Robolectric. The first test logs
 * in and reads the emergency-contact dialog, which is filled in from the stored profile. It then
 * saves a new contact through the dialog helpers of UserInfoActivityTest and checks the result
 * both in the local user record and in the server's getUserInfo answer. The second test toggles
 * recording with the image button and shows that play only starts a media player once a file
 * exists at the path whose name the play button shows.
 */
package com.solnodor.chengxinchat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SafeCenterActivityTest extends AppTestSupport {
    @Test
    public void emergencyContactIsSavedOnTheServer() throws Exception {
        login(U1, P1);
        SafeCenterActivity safety = Robolectric.buildActivity(SafeCenterActivity.class).setup().get();
        safety.findViewById(R.id.layout2).performClick();
        // The click only schedules the dialog fragment's transaction, so without running it here
        // findFragmentByTag would still return null.
        safety.getSupportFragmentManager().executePendingTransactions();
        View dialog = ((android.support.v4.app.DialogFragment) safety.getSupportFragmentManager().findFragmentByTag("contact")).getView();
        // Both fields come prefilled with the contact already stored for the user, name first and
        // number second, and are joined with one space for a single comparison.
        assertEquals("张母 13900000001", ((EditText) dialog.findViewById(R.id.dialog_edit1)).getText() + " "
                + ((EditText) dialog.findViewById(R.id.dialog_edit2)).getText());
        UserInfoActivityTest.confirm(safety, "contact", "王五", "13911112222");
        UserInfoActivityTest.waitForToast("添加成功！");
        // The local user object must hold the new number straight after the success toast, without
        // another profile load.
        assertEquals("13911112222", im().getLocalUserInfoT().getKeynum());
        String saved = UserInfoActivityTest.get("/chengxinService/user/getUserInfo?id=" + U1);
        // A single substring is matched, so the check also requires keycontact to come directly
        // before keynum in the server's JSON.
        assertTrue(saved, saved.contains("\"keycontact\":\"王五\",\"keynum\":\"13911112222\""));

        safety.findViewById(R.id.layout1).performClick();
        // Only the class name of the started intent is compared; the recorder is not actually
        // launched here.
        assertEquals(RecorderActivity.class.getName(), shadowOf(safety).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recorderStartsStopsAndPlaysTheRecordingOnlyWhenItsFileExists() throws Exception {
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        Button play = recorder.findViewById(R.id.play);
        TextView status = recorder.findViewById(R.id.status);
        play.performClick();
        // Before anything has been recorded, play shows the file-not-found toast instead of
        // starting a player.
        assertEquals("未找到录音文件！", ShadowToast.getTextOfLatestToast());

        // The record-audio permission is granted only after the first play attempt, because play
        // must work without it while recording needs it.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.findViewById(R.id.img).performClick();
        assertEquals("录音中", status.getText().toString());
        // While recording, the play button's text is the file name, which must end in .amr and
        // live in a Recorder directory that now exists on external storage.
        String fileName = play.getText().toString();
        File file = new File(Environment.getExternalStorageDirectory(), "Recorder/" + fileName);
        assertTrue(fileName, fileName.endsWith(".amr") && file.getParentFile().isDirectory());
        recorder.findViewById(R.id.img).performClick();
        // A second click on the same image stops recording and sets the status back to not
        // started.
        assertEquals("未开始", status.getText().toString());

        // the host's recorder writes no file: with none there is nothing to play
        ShadowToast.reset();
        // The file name is known but nothing was written, so the existence check still fails.
        play.performClick();
        assertEquals("未找到录音文件！", ShadowToast.getTextOfLatestToast());
        // the file a device's microphone would have written
        new FileOutputStream(file).close();
        // MediaInfo(1000, 0) registers a 1000 ms duration and no preparation delay for this exact
        // path, so the shadow player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A one-element array lets the lambda hand out the shadow, because captured locals must be
        // effectively final.
        ShadowMediaPlayer[] player = {null};
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        ShadowToast.reset();
        play.performClick();
        // Zero toasts proves that the file-not-found branch was skipped this time.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), player[0].getDataSource());
        // The player is already prepared, but isReallyPlaying is only checked after the prepared
        // listener below has run.
        assertTrue(player[0].isPrepared());
        // as a device reports the player prepared
        player[0].invokePreparedListener();
        assertTrue(player[0].isReallyPlaying());
        // The button text changes to the playing state only in the prepared callback, so this
        // holds only after invokePreparedListener.
        assertEquals("播放中", play.getText().toString());
    }
}
