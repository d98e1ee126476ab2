/*
 * Dialog that records one voice message at a time. A null recorder field means idle: the record
 * button starts recording in that state and otherwise stops and sends. While recording, a
 * Handler-driven runnable refreshes the elapsed seconds. Both stopping and discarding go through
 * releaseRecorder, which cancels the refresh and frees the MediaRecorder. hide and dismiss also
 * delete an unfinished temp file.
 */
package com.solnodor.chengxinchat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eva.android.widget.WidgetUtils;
import com.solnodor.chengxinchat.R;

import java.io.File;
import java.text.MessageFormat;

/**
 * 语音消息的录制对话框：点"开始录音"用MediaRecorder录到语音目录的临时文件，点"停止并发送"后把它按时长
 * 命名（SendVoiceHelper）并作为语音消息发出；短于1秒的录音不发送。对话框被隐藏或关闭时正在进行的录音作废。
 */
public class SendVoiceDialog extends Dialog
{
	private static final String TAG = SendVoiceDialog.class.getSimpleName();

	private Activity parentActivity = null;
	private String toId = null;
	/** 0-正常聊天消息；1-临时聊天消息；2-群聊天消息 */
	private String usedFor = null;

	private TextView viewTime = null;
	private Button btnRecord = null;

	private MediaRecorder recorder = null;
	private long recordStartTime = 0;
	/**
	 * Created with the dialog, so timeRefresher runs on the looper of the thread that built it.
	 */
	private final Handler handler = new Handler();
	/** 录音中每秒刷新一次已录时长 */
	private final Runnable timeRefresher = new Runnable()
	{
		@Override
		public void run()
		{
			viewTime.setText(MessageFormat.format(parentActivity.getString(R.string.chatting_voice_dialog_recording), getRecordedSeconds()));
			// Reposts itself every second until releaseRecorder removes the callback.
			handler.postDelayed(this, 1000);
		}
	};

	public SendVoiceDialog(Activity parentActivity, String toId, String usedFor)
	{
		super(parentActivity);
		this.parentActivity = parentActivity;
		this.toId = toId;
		this.usedFor = usedFor;

		setContentView(R.layout.chatting_send_voice_dialog);
		setTitle(R.string.chatting_voice_dialog_title);
		viewTime = (TextView) findViewById(R.id.chatting_send_voice_dialog_timeView);
		btnRecord = (Button) findViewById(R.id.chatting_send_voice_dialog_recordBtn);
		btnRecord.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(recorder == null)
					startRecord();
				else
					stopRecordAndSend();
			}
		});
		findViewById(R.id.chatting_send_voice_dialog_cancelBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hide();
			}
		});
		resetUI();
	}

	/** 录音进行中写入的临时文件 */
	private File getTempVoiceFile()
	{
		return new File(SendVoiceHelper.getVoiceMessageSavedDirHasSlash(parentActivity) + "voice_recording.amr");
	}

	private int getRecordedSeconds()
	{
		// elapsedRealtime is monotonic, so changing the wall clock does not affect the measured
		// length.
		return (int) ((SystemClock.elapsedRealtime() - recordStartTime) / 1000);
	}

	private void resetUI()
	{
		viewTime.setText(R.string.chatting_voice_dialog_hint);
		btnRecord.setText(R.string.chatting_voice_dialog_start);
	}

	private void startRecord()
	{
		try
		{
			// Removes any file left from an earlier attempt before the recorder writes to the same
			// name.
			getTempVoiceFile().delete();
			recorder = new MediaRecorder();
			// MediaRecorder requires this order: source, output format, encoder, output file,
			// prepare, start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(getTempVoiceFile().getAbsolutePath());
			recorder.prepare();
			recorder.start();
		}
		catch(Exception e)
		{
			Log.w(TAG, "录音启动失败", e);
			// Releasing on failure sets recorder back to null, so the next click tries to start
			// again instead of stopping.
			releaseRecorder();
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chatting_voice_dialog_faild), WidgetUtils.ToastType.WARN);
			return;
		}
		recordStartTime = SystemClock.elapsedRealtime();
		btnRecord.setText(R.string.chatting_voice_dialog_stop_send);
		// Called directly once to show 0 seconds immediately; it then schedules itself.
		timeRefresher.run();
	}

	private void stopRecordAndSend()
	{
		// Read before releasing the recorder. Seconds are truncated, so a 0.8-second recording
		// counts as 0 and is rejected as too short.
		int seconds = getRecordedSeconds();
		boolean stopped = releaseRecorder();
		File temp = getTempVoiceFile();
		if(seconds < 1)
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chatting_voice_dialog_too_short), WidgetUtils.ToastType.INFO);
		else if(!stopped || !temp.exists())
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chatting_voice_dialog_faild), WidgetUtils.ToastType.WARN);
		else
		{
			String fileName = SendVoiceHelper.constructVoiceFileName(seconds);
			// The recording is renamed within the voice directory to a name that encodes its
			// duration, and that name is what SendVoiceProcessor receives.
			if(temp.renameTo(new File(temp.getParentFile(), fileName)))
			{
				SendVoiceProcessor.doSendLogic(parentActivity, toId, usedFor, fileName);
				// super.hide skips this class's hide override; the recorder is already released at
				// this point, so there is nothing to discard.
				super.hide();
			}
		}
		// After a successful rename nothing remains at the temp path; in every other case this
		// removes the leftover recording.
		temp.delete();
		resetUI();
	}

	/**
	 * @return true表示录音正常结束
	 */
	private boolean releaseRecorder()
	{
		handler.removeCallbacks(timeRefresher);
		boolean stopped = false;
		if(recorder != null)
		{
			try
			{
				// stop() throws when no valid audio was captured; stopped then stays false, but
				// release still runs.
				recorder.stop();
				stopped = true;
			}
			catch(Exception e)
			{
				Log.w(TAG, "录音停止失败", e);
			}
			recorder.release();
			recorder = null;
		}
		return stopped;
	}

	/** 作废正在进行的录音 */
	private void discardRecord()
	{
		// Does nothing when idle, so closing the dialog after a send leaves the renamed file in
		// place.
		if(recorder != null)
		{
			releaseRecorder();
			getTempVoiceFile().delete();
			resetUI();
		}
	}

	@Override
	public void hide()
	{
		discardRecord();
		super.hide();
	}

	@Override
	public void dismiss()
	{
		discardRecord();
		super.dismiss();
	}
}
