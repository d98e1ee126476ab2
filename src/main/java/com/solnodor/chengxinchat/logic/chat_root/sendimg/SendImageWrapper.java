/*
 * Drives the image-sending flow for a parent Activity. A gallery pick is copied into a fixed temp
 * file, while the camera is asked to write into that same file. Either way the wrapper then
 * launches PreviewAndSendActivity with the same request code. When the preview returns an image
 * file name, the wrapper hands it to PreviewAndSendActivity.doSendLogic.
 */
package com.solnodor.chengxinchat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.eva.android.OpenFileUtil;
import com.solnodor.chengxinchat.logic.chat_root.sendfile.SendFileHelper;
import com.solnodor.chengxinchat.permission.PermissionManager;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * 发送图片：从相册选图（requestCode 991）或拍照（996），预览（PreviewAndSendActivity，沿用同一requestCode），
 * 然后作为图片消息发出。父界面须把991和996的onActivityResult转给onParantActivityResult。
 */
public class SendImageWrapper
{
	private static final String TAG = SendImageWrapper.class.getSimpleName();

	public static final int REQUEST_CODE_CHOOSE_PHOTO = 991;
	public static final int REQUEST_CODE_TAKE_PHOTO = 996;

	private Activity parentActivity = null;
	/** 接收人user uid(或群id) */
	private String toId = null;
	/** 0-正常聊天消息；1-临时聊天消息；2-群聊天消息 */
	private String usedFor = null;

	public SendImageWrapper(Activity parentActivity, View parentView, String toId, String usedFor)
	{
		this.parentActivity = parentActivity;
		this.toId = toId;
		this.usedFor = usedFor;
	}

	/** 选中或拍下、尚待预览的图片的临时文件 */
	private File getTempImageFile()
	{
		// One fixed path is reused, so each new pick or photo overwrites the previous unsent one.
		return new File(SendImageHelper.getSendPicSavedDirHasSlash(parentActivity) + "sendpic_temp.jpg");
	}

	public void doChoosePhoto()
	{
		parentActivity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE_CHOOSE_PHOTO);
	}

	public void doTakePhoto()
	{
		PermissionManager.requestPermission_CAMERA(parentActivity, new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				// The camera app gets the temp file's URI as its output target and is granted
				// write access to it.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
						.putExtra(MediaStore.EXTRA_OUTPUT, OpenFileUtil.getUri(parentActivity, getTempImageFile()))
						.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				parentActivity.startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
			}
		}, null);
	}

	public void onParantActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode != Activity.RESULT_OK)
			return;

		// This check must come first. The preview is started with the same request code as the
		// pick or photo, so without it a confirmed preview would be treated as a new image and
		// reopen the preview.
		String sendFileName = data == null ? null : data.getStringExtra(PreviewAndSendActivity.EXTRA_IMAGE_FILE_NAME);
		// 预览界面已确认发送
		if(sendFileName != null)
		{
			PreviewAndSendActivity.doSendLogic(parentActivity, toId, usedFor, sendFileName);
			return;
		}

		if(requestCode == REQUEST_CODE_CHOOSE_PHOTO)
		{
			Uri uri = data == null ? null : data.getData();
			try
			{
				// The picked content URI is copied into the temp file with unknown length and no
				// progress observer; a null URI or a failed copy ends the flow silently.
				if(uri == null || !SendFileHelper.saveToFile(parentActivity.getContentResolver().openInputStream(uri), getTempImageFile(), -1, null))
					return;
			}
			catch(Exception e)
			{
				Log.w(TAG, "选中的图片" + uri + "读取失败", e);
				return;
			}
		}
		// For a photo the camera has already targeted the temp file, so this step is reached
		// directly.
		parentActivity.startActivityForResult(new Intent(parentActivity, PreviewAndSendActivity.class)
				.putExtra(PreviewAndSendActivity.EXTRA_IMAGE_PATH, getTempImageFile().getAbsolutePath()), requestCode);
	}
}
