/*
 * Tests short-video sending in a group chat. record() writes the fixed CLIP bytes under a new name
 * in the received-short-video folder. send() runs SendShortVideoProcessor directly and then taps
 * the positive button of the latest alert dialog. The first test goes through the "+" panel
 * result, the size confirmation, the upload, an echoed message received with the local clip and
 * thumbnail deleted, and playback. The second test checks refusals: a short duration, an oversized
 * file, and a second send of the same bytes while the first is still held in jobs.
 */
package com.solnodor.chengxinchat.logic.chat_root.sendshortvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.eva.android.MediaViewerActivity;
import com.eva.epc.common.util.CommonUtils;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_group.GroupChattingActivity;
import com.solnodor.chengxinchat.logic.chat_root.ChatTestSupport;
import com.solnodor.chengxinchat.utils.ToolKits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SendShortVideoProcessorTest extends ChatTestSupport {
    /**
     * Every recorded clip holds these bytes. The player's file is compared against them to prove
     * the clip was downloaded whole.
     */
    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
    /**
     * Counter for clip names. JUnit makes a new instance for each test method, so numbering
     * restarts at 1 in each test.
     */
    private int recordings;

    /** A clip as the recorder leaves it in the short-video folder. */
    private File record() throws Exception {
        // The pre-increment runs before concatenation, so the first call writes rec1.mp4, the
        // second rec2.mp4, and so on.
        File f = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + "rec" + ++recordings + ".mp4");
        // The folder may not exist yet. Without mkdirs, Files.write throws NoSuchFileException.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), CLIP);
        return f;
    }

    private void send(Activity a, File clip, long duration) {
        // Bypasses the chat screen and calls doSend at once with the given path and duration.
        // confirm() then answers whatever alert dialog is latest.
        new SendShortVideoProcessor(a, "2", GID, null, clip.getPath(), duration, false).doSend();
        confirm();
    }

    @Test
    public void recordedClipIsConfirmedWithItsSizeUploadsWithItsThumbnailArrivesAndPlays() throws Exception {
        login(U1, P1);
        waitLong(() -> im().getGroupsProvider().getGroupInfoByGid(GID) != null);
        try (Peer u2 = new Peer(U2, P2)) {
            GroupChattingActivity a = openGroup(GID);
            // Item 3 of the bottom panel starts an activity. Its result, answered below, carries
            // the clip's path, duration and reachedMaxRecordTime flag.
            tapGrid(a, R.id.multi_chatting_list_view_bottomContentFL, 3);
            File clip = record();
            String dir = clip.getParent() + "/";
            // The test expects the sent clip to appear in the same folder as the clip's MD5
            // followed by "_3.mp4", and the thumbnail as "th_" + that name + ".jpg".
            String name = ToolKits.getFileMD5(clip.getPath()) + "_3.mp4", thumb = dir + "th_" + name + ".jpg";
            // Registers a 64x48 frame at time 1 for the renamed path. This lets the shadowed
            // MediaMetadataRetriever return a picture when the thumbnail is made from it.
            ShadowMediaMetadataRetriever.addFrame(dir + name, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                    .putExtra("path", clip.getPath()).putExtra("duration", 3400L).putExtra("reachedMaxRecordTime", false));
            // The confirmation text embeds CLIP.length formatted by getConvenientFileSize with 2
            // decimals.
            assertEquals("视频文件大小为：" + CommonUtils.getConvenientFileSize(CLIP.length, 2) + "，是否发送该短视频消息？",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            confirm();
            String video = body(u2, 45);
            assertTrue(video, video.contains("\"ty\":6") && video.contains(name));

            // as on the receiver's phone: nothing of the clip is there
            new File(dir + name).delete();
            // With both the clip and the thumbnail gone, the incoming row can only show them after
            // downloading.
            new File(thumb).delete();
            u2.send("0", video.replace(U1, U2), 44);
            ListView lv = a.findViewById(R.id.multi_chatting_list_view_listView);
            // Waits both for the second row and for the thumbnail file to be written back to disk.
            waitLong(() -> lv.getAdapter().getCount() == 2 && new File(thumb).exists());
            // row() idles the looper before each read, so every poll sees the row as laid out
            // then.
            waitLong(() -> ((ImageView) row(lv, 1).findViewById(R.id.tv_chatcontent_previewimg_forShortVideo)).getDrawable() instanceof BitmapDrawable);
            row(lv, 1).findViewById(R.id.tv_chatcontent_main_layout).performClick();
            MediaViewerActivity player = Robolectric.buildActivity(MediaViewerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
            VideoView view = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
            // The video path is set later, so it is polled for before its bytes are compared with
            // CLIP.
            waitLong(() -> shadowOf(view).getVideoPath() != null);
            assertArrayEquals(CLIP, Files.readAllBytes(new File(shadowOf(view).getVideoPath()).toPath()));
        }
    }

    @Test
    public void tooShortTooBigAndAlreadySendingAreRefused() throws Exception {
        login(U1, P1);
        GroupChattingActivity a = openGroup(GID);
        send(a, record(), 900);
        assertEquals("视频时间太短，发送已被取消！", ShadowToast.getTextOfLatestToast());
        File big = record();
        // Grows the file to 52428801 bytes without writing content.
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(52428801);
        }
        send(a, big, 3000);
        assertEquals("文件超限提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // From here each send's background work stays queued, so the first send is still in
        // progress when the second starts.
        holdBackgroundWork();
        for (int i = 0; i < 2; i++) {
            send(a, record(), 3000);
            // Runs the most recently queued job, then idles so its results reach the main thread.
            jobs.remove(jobs.size() - 1).run();
            idle();
        }
        // The two loop clips are different files with identical bytes, so they share an MD5. The
        // second is refused with a toast whose text ends as asserted.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("已经在发送中，无需重复发送！"));
        // Only one message is stored for the group, so the refused send added nothing.
        assertEquals(1, im().getGroupsMessagesProvider().getMessages(app(), GID).getDataList().size());
    }
}
