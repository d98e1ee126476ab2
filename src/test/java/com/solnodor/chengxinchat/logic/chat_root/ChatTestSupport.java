package com.solnodor.chengxinchat.logic.chat_root;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.android.widget.SimpleGridView;
import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.alarm.AlarmsActivity;
import com.solnodor.chengxinchat.logic.alarm.AlarmsProvider;
import com.solnodor.chengxinchat.logic.chat_group.GroupChattingActivity;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.solnodor.chengxinchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.solnodor.chengxinchat.utils.IntentFactory;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the chat screens' tests share: the user's hands on the screens, the photo picker and the mic. */
public abstract class ChatTestSupport extends AppTestSupport {
    protected static final String GID = "100001";
    protected final List<Runnable> jobs = new CopyOnWriteArrayList<>();

    @Before
    public void grantDevices() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    protected static GroupChattingActivity openGroup(String gid) {
        return Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.createGroupChatIntent(app(), gid, "x")).setup().get();
    }

    /** From now on background work (AsyncTask) waits in jobs until runJobs(). */
    protected void holdBackgroundWork() {
        ShadowPausedAsyncTask.overrideExecutor(jobs::add);
    }

    protected void runJobs() {
        while (!jobs.isEmpty()) {
            jobs.remove(0).run();
            idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types and sends a text; returns once it went out (the input is cleared and the text is in the list). */
    protected static void sendText(Activity a, int editId, String text, int sendId) {
        EditText edit = a.findViewById(editId);
        edit.setText(text);
        a.findViewById(sendId).performClick();
        waitLong(() -> edit.length() == 0);
    }

    /** Taps item pos of the grid (emoji or "+" panel) in that bottom container. */
    protected static void tapGrid(Activity a, int containerId, int pos) {
        ((SimpleGridView) ((FrameLayout) a.findViewById(containerId)).getChildAt(0)).getGridview().performItemClick(null, pos, 0);
    }

    /** Answers the gallery the screen opened with a picture and confirms it on the preview screen. */
    protected static void answerGalleryAndPreview(Activity a) throws Exception {
        File f = new File(a.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Intent preview = shadowOf(a).getNextStartedActivity();
        PreviewAndSendActivity p = Robolectric.buildActivity(PreviewAndSendActivity.class, preview).setup().get();
        p.findViewById(R.id.chatting_send_pic_preview_sendBtn).performClick();
        shadowOf(a).receiveResult(preview, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    /** Records two seconds in the voice dialog the screen showed (the mic writes the file) and sends it. */
    protected static void recordVoice(Activity a) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.chatting_send_voice_dialog_recordBtn).performClick();
        Files.write(new File(SendVoiceHelper.getVoiceMessageSavedDirHasSlash(a) + "voice_recording.amr").toPath(), new byte[]{1, 2, 3});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        d.findViewById(R.id.chatting_send_voice_dialog_recordBtn).performClick();
    }

    /** The next message body of that typeu the peer gets (30 s at most: uploads come first). */
    protected static String body(Peer p, int typeu) throws Exception {
        for (int tries = 1; ; tries++)
            try {
                return p.next(Protocal.TYPE_DATA, typeu).dataContent;
            } catch (AssertionError slowHost) {
                if (tries == 3)
                    throw slowHost;
            }
    }

    /** waitFor with room for uploads and downloads on a slow host (30 s). */
    protected static void waitLong(BooleanSupplier condition) {
        for (int tries = 1; ; tries++)
            try {
                waitFor(condition);
                return;
            } catch (AssertionError slowHost) {
                if (tries == 3)
                    throw slowHost;
            }
    }

    /** Taps the first row of that message type on the recent-chats tab; returns the intent it starts. */
    protected static Intent openAlarmRow(int messageType) {
        AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        ListView lv = alarms.findViewById(R.id.main_alarms_list_listView);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((AlarmsProvider.AlarmMessageDto) lv.getAdapter().getItem(i)).getMessageType() == messageType)
                lv.performItemClick(null, i, 0);
        return shadowOf(alarms).getNextStartedActivity();
    }

    /** Long-presses row pos of the chat list; returns the labels of the menu that pops up. */
    protected static List<String> longPress(ListView lv, int pos) {
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, 0);
        List<String> labels = new ArrayList<>();
        for (TextView item : menu())
            labels.add(item.getText().toString());
        return labels;
    }

    protected static void tapMenu(String label) {
        for (TextView item : menu())
            if (item.getText().toString().equals(label))
                item.performClick();
    }

    private static List<TextView> menu() {
        ViewGroup menu = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
        List<TextView> items = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++)
            items.add((TextView) menu.getChildAt(i));
        return items;
    }

    /** The view of row pos of the chat list as laid out now. */
    protected static View row(ListView lv, int pos) {
        idle();
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    /** Taps the positive button of the dialog shown last. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
