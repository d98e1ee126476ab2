/*
 * A single end-to-end test of a group file message. It writes a text file to external storage,
 * logs U1 in, picks that file through the chooser the chat screen starts, and checks the sent
 * row's progress hint before and after the held background jobs run. It then reads the body peer
 * U2 receives and sends it back with the user ids swapped, so it shows as an incoming second row.
 * Last, it opens that row in BigFileViewerActivity and downloads the file. From holdBackgroundWork
 * on, AsyncTask work waits in the inherited jobs list, so the test sets when uploads and downloads
 * move forward.
 */
package com.solnodor.chengxinchat.logic.chat_root.sendfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_group.GroupChattingActivity;
import com.solnodor.chengxinchat.logic.chat_root.ChatTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.FileChooserActivity;

@RunWith(RobolectricTestRunner.class)
public class SendFileProcessorTest extends ChatTestSupport {
    @Test
    public void pickedFileUploadsWithProgressArrivesAndTheReceiverDownloadsItInTheViewer() throws Exception {
        byte[] content = "会议纪要".getBytes(StandardCharsets.UTF_8);
        // The file sits at the root of external storage, where the chooser lists it by name. The
        // same bytes are kept to compare with the downloaded copy at the end.
        Files.write(new File(Environment.getExternalStorageDirectory(), "纪要.txt").toPath(), content);
        login(U1, P1);
        // The group's info must be loaded before the group screen opens. waitLong repeats waitFor
        // up to three times.
        waitLong(() -> im().getGroupsProvider().getGroupInfoByGid(GID) != null);
        try (Peer u2 = new Peer(U2, P2)) {
            GroupChattingActivity a = openGroup(GID);
            // Held only from here, after the screen is open, so only work started by the pick
            // below is queued in jobs.
            holdBackgroundWork();
            tapGrid(a, R.id.multi_chatting_list_view_bottomContentFL, 2);
            Intent pick = shadowOf(a).getNextStartedActivity();
            FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, pick).setup().get();
            // The chooser's file list is the first child of its content root. Every row whose item
            // equals the file name is clicked.
            ListView files = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < files.getCount(); i++)
                if (files.getItemAtPosition(i).equals("纪要.txt"))
                    files.performItemClick(null, i, 0);
            // Handing the chooser's result code and intent to the chat screen starts the send.
            shadowOf(a).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            // Runs only the first queued job. The rest stay held, so the new row can be caught at
            // 0% before the upload goes on.
            jobs.remove(0).run();
            ListView lv = a.findViewById(R.id.multi_chatting_list_view_listView);
            View sent = row(lv, 0);
            assertEquals(View.VISIBLE, sent.findViewById(R.id.tv_sendstatus_sencondary_ll).getVisibility());
            assertEquals("0%", ((TextView) sent.findViewById(R.id.tv_sendstatus_sencondary_viewHint)).getText().toString());
            // runJobs keeps going until jobs is empty and idles the main looper after each job, so
            // jobs queued by earlier jobs run too.
            runJobs();
            assertEquals(View.GONE, row(lv, 0).findViewById(R.id.tv_sendstatus_sencondary_ll).getVisibility());
            // body retries Peer.next up to three times, because the upload comes before the
            // message goes out.
            String file = body(u2, 45);
            assertTrue(file, file.contains("\"ty\":5") && file.contains("纪要.txt"));

            // The same body, with U1's id replaced by U2's, arrives back from U2 as the list's
            // second row.
            u2.send("0", file.replace(U1, U2), 44);
            waitLong(() -> lv.getAdapter().getCount() == 2);
            row(lv, 1).findViewById(R.id.tv_chatcontent_main_layout).performClick();
            Intent view = shadowOf(a).getNextStartedActivity();
            BigFileViewerActivity viewer = Robolectric.buildActivity(BigFileViewerActivity.class, view).setup().get();
            viewer.findViewById(R.id.chatting_bigfile_viewer_actionBtn).performClick();
            // The viewer's download waits in jobs. Running them finishes it before the file is
            // read from the directory in the viewer intent's fileDir extra.
            runJobs();
            assertArrayEquals(content, Files.readAllBytes(new File(view.getStringExtra("fileDir"), "纪要.txt").toPath()));
            assertEquals("打开", ((TextView) viewer.findViewById(R.id.chatting_bigfile_viewer_actionBtn)).getText().toString());
        }
    }
}
