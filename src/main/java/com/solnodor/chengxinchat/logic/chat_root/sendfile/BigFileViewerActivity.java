/*
 * Shows one big-file message and lets the user open it or fetch it. onCreate reads the file's
 * name, directory, MD5, expected length and a download flag from the intent, fills the header
 * views and calls refreshUI. refreshUI picks between the open, download and unavailable states.
 * The action button opens the file when isLocalFileReady holds and otherwise calls download.
 * download streams the server copy, named by the MD5, into the local file, shows percentages in
 * the status view and calls refreshUI again when it finishes.
 */
package com.solnodor.chengxinchat.logic.chat_root.sendfile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.OpenFileUtil;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.solnodor.chengxinchat.R;

import java.io.File;
import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * 大文件消息的查看界面：显示文件名和大小；本地已有完整文件时可打开它，否则（收到的文件）可从服务端下载。
 */
public class BigFileViewerActivity extends Activity
{
	/**
	 * Target path built from the "fileDir" and "fileName" extras; download writes here and
	 * openFile reads it.
	 */
	private File file = null;
	/**
	 * Used as the server-side name in the download URL, matching the MD5 under which
	 * SendFileProcessor uploads the file.
	 */
	private String fileMd5 = null;
	/**
	 * Expected byte count; a local file counts as complete only when its length equals this.
	 */
	private long fileLength = 0;
	private boolean canDownload = false;

	private TextView viewStatus = null;
	private Button btnAction = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting_bigfile_viewer);

		// extra由IntentFactory.createBigFileViewerIntent放入
		Intent intent = getIntent();
		String fileName = intent.getStringExtra("fileName");
		file = new File(intent.getStringExtra("fileDir"), fileName);
		fileMd5 = intent.getStringExtra("fileMd5");
		fileLength = intent.getLongExtra("fileLength", 0);
		canDownload = intent.getBooleanExtra("canDownload", false);

		((ImageView) findViewById(R.id.chatting_bigfile_viewer_iconView)).setImageResource(SendFileHelper.getFileIconDrawableId(fileName));
		((TextView) findViewById(R.id.chatting_bigfile_viewer_nameView)).setText(fileName);
		((TextView) findViewById(R.id.chatting_bigfile_viewer_sizeView)).setText(CommonUtils.getConvenientFileSize(fileLength, 2));
		viewStatus = (TextView) findViewById(R.id.chatting_bigfile_viewer_statusView);
		btnAction = (Button) findViewById(R.id.chatting_bigfile_viewer_actionBtn);

		findViewById(R.id.chatting_bigfile_viewer_backBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		btnAction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The check is repeated on each click rather than trusting the button label, so a
				// file completed since the last refresh is opened instead of fetched again.
				if(isLocalFileReady())
					openFile();
				else
					download();
			}
		});
		refreshUI();
	}

	private boolean isLocalFileReady()
	{
		// A partial or different file at the same path fails the length test, so it is offered for
		// download again.
		return file.exists() && file.length() == fileLength;
	}

	private void refreshUI()
	{
		// Re-enabled here because download disables the button while the transfer runs and calls
		// refreshUI when it ends.
		btnAction.setEnabled(true);
		if(isLocalFileReady())
		{
			viewStatus.setText(R.string.chatting_bigfile_viewer_ready);
			btnAction.setText(R.string.chatting_bigfile_viewer_open);
		}
		else if(canDownload)
		{
			viewStatus.setText("");
			btnAction.setText(R.string.chatting_bigfile_viewer_download);
		}
		else
		{
			viewStatus.setText(R.string.chatting_bigfile_viewer_not_exist);
			// The button is hidden in this state, so its click handler cannot reach download.
			btnAction.setVisibility(View.GONE);
		}
	}

	private void download()
	{
		btnAction.setEnabled(false);
		new AsyncTask<Object, Integer, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Object... params)
			{
				// Runs off the UI thread. The observer receives the Integer percentages from
				// SendFileHelper.saveToFile and forwards them through publishProgress, because
				// views may only be touched in onProgressUpdate.
				return SendFileHelper.download(SendFileHelper.getDownloadURL("file", fileMd5), file, new Observer()
				{
					@Override
					public void update(Observable observable, Object percent)
					{
						publishProgress((Integer) percent);
					}
				});
			}

			@Override
			protected void onProgressUpdate(Integer... values)
			{
				viewStatus.setText(MessageFormat.format(getString(R.string.chatting_bigfile_viewer_downloading), values[0]));
			}

			@Override
			protected void onPostExecute(Boolean sucess)
			{
				// refreshUI resets the status text first, so the failure text must be set after it
				// or it would be overwritten.
				refreshUI();
				if(!sucess)
					viewStatus.setText(R.string.chatting_bigfile_viewer_download_faild);
			}
		}.execute();
	}

	private void openFile()
	{
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(OpenFileUtil.getUri(this, file), mime != null ? mime : "*/*")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try
		{
			// ActivityNotFoundException is thrown when no installed app handles the intent; it
			// becomes a warning toast.
			startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			WidgetUtils.showToast(this, getString(R.string.chatting_bigfile_viewer_no_app), WidgetUtils.ToastType.WARN);
		}
	}
}
