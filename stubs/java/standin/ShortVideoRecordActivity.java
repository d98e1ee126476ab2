/*
 * Stand-in for the short-video recorder (a camera this machine lacks), started for requestCode 997
 * through IntentFactory.createShortVideoRecordActivityIntent. Instead of recording, the user picks
 * a video file already on external storage (as in FileChooserActivity); it is copied into the short
 * video folder as the new recording, and the answer is what a recorder gives: "path" (the copy),
 * "duration" (milliseconds, read from the file, at most the 10 s recording limit) and
 * "reachedMaxRecordTime" (whether the limit was reached).
 */
package standin;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.solnodor.chengxinchat.logic.chat_root.sendfile.SendFileHelper;
import com.solnodor.chengxinchat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ShortVideoRecordActivity extends FileChooserActivity
{
	private static final String TAG = ShortVideoRecordActivity.class.getSimpleName();

	/** 最长录制时长（毫秒） */
	private static final long MAX_RECORD_TIME = 10000L;

	@Override
	protected void onFileChosen(File file)
	{
		File recorded = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + "record_" + System.currentTimeMillis() + ".mp4");
		try
		{
			if(!SendFileHelper.saveToFile(new FileInputStream(file), recorded, -1, null))
				return;
		}
		catch(IOException e)
		{
			Log.w(TAG, "视频" + file + "读取失败", e);
			return;
		}

		long duration = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(recorded.getAbsolutePath());
			duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			retriever.release();
		}
		catch(Exception e)
		{
			Log.w(TAG, "视频" + file + "的时长读取失败", e);
		}
		setResult(RESULT_OK, new Intent().putExtra("path", recorded.getAbsolutePath())
				.putExtra("duration", Math.min(duration, MAX_RECORD_TIME))
				.putExtra("reachedMaxRecordTime", duration >= MAX_RECORD_TIME));
		finish();
	}
}
