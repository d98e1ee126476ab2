/*
 * Previews an image before sending and produces the file that is actually sent. onCreate decodes
 * the image from the intent's path at most 1280 pixels on its longest side, and finishes at once
 * if decoding fails. The send button writes that decoded bitmap into the picture directory under a
 * new name and returns the name to the caller. SendImageWrapper then passes that name to the
 * static doSendLogic, which adds the outgoing image entry for the chosen chat type.
 */
package com.solnodor.chengxinchat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.eva.android.BitmapHelper;
import com.eva.android.widget.WidgetUtils;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_group.utils.GChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TChatDataHelper;

import java.io.File;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 图片发送前的预览界面：显示extra "path"指向的图片；点"发送"时把它（按需缩小后）存入图片目录，
 * 以extra "imageFileName"返回新文件名（RESULT_OK），由SendImageWrapper接着发送。
 */
public class PreviewAndSendActivity extends Activity
{
	public static final String EXTRA_IMAGE_PATH = "path";
	public static final String EXTRA_IMAGE_FILE_NAME = "imageFileName";

	/** 发送的图片最长边的像素数上限 */
	private static final int MAX_IMAGE_SIZE = 1280;

	/**
	 * The already downscaled bitmap; the send button saves this object, so the sent file has the
	 * preview's reduced size, not the original's.
	 */
	private Bitmap image = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting_send_pic_preview);

		image = decodeImage(getIntent().getStringExtra(EXTRA_IMAGE_PATH), MAX_IMAGE_SIZE);
		// A null bitmap covers a missing path extra as well as an unreadable file.
		if(image == null)
		{
			WidgetUtils.showToast(this, getString(R.string.chatting_send_pic_unreadable), WidgetUtils.ToastType.WARN);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.chatting_send_pic_preview_imageView)).setImageBitmap(image);

		findViewById(R.id.chatting_send_pic_preview_cancelBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		findViewById(R.id.chatting_send_pic_preview_sendBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Names combine the phone number and the current millisecond time, so sends made
				// at different milliseconds get distinct files.
				String fileName = MyApplication.phoneNum + "_" + System.currentTimeMillis() + ".jpg";
				// On save failure the activity still finishes without setting a result, so the
				// caller receives RESULT_CANCELED and sends nothing.
				if(BitmapHelper.saveBitmapToFile(image, 80, new File(SendImageHelper.getSendPicSavedDirHasSlash(PreviewAndSendActivity.this) + fileName)))
				{
					setResult(RESULT_OK, new Intent().putExtra(EXTRA_IMAGE_FILE_NAME, fileName));
				}
				else
					WidgetUtils.showToast(PreviewAndSendActivity.this, getString(R.string.chatting_send_pic_unreadable), WidgetUtils.ToastType.WARN);
				finish();
			}
		});
	}

	/**
	 * 读入图片文件，按2的幂缩小到最长边不超过maxSize。
	 *
	 * @return 读不出时返回null
	 */
	public static Bitmap decodeImage(String path, int maxSize)
	{
		if(path == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
		// no pixels.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// Doubles the sample size until the longest side divided by it fits. For example,
		// 4000×3000 with maxSize 1280 tests 4000, then 2000, then 1000, so inSampleSize ends at 4
		// and the result is about 1000×750.
		while(Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 把图片目录中的图片作为"我"的图片消息加入聊天记录。聊天列表显示这一行时上传该图片及其缩略图
	 * （AbstractChattingListAdapterExt），上传完成后图片消息才发出。
	 *
	 * @param usedFor 0-正常聊天消息；1-临时聊天消息；2-群聊天消息
	 */
	public static void doSendLogic(Context context, String toId, String usedFor, String imageFileName)
	{
		String fingerPring = Protocal.genFingerPrint();
		// A new fingerprint is made per call; a usedFor outside "0", "1" and "2" adds nothing.
		if("0".equals(usedFor))
			ChatDataHelper.addMsgItemToChat_TO_IMAGE(context, toId, imageFileName, fingerPring);
		else if("1".equals(usedFor))
			TChatDataHelper.addMsgItemToChat_TO_IMAGE(context, toId, imageFileName, fingerPring);
		else if("2".equals(usedFor))
			GChatDataHelper.addMsgItemToChat_TO_IMAGE(context, toId, imageFileName, fingerPring);
	}
}
