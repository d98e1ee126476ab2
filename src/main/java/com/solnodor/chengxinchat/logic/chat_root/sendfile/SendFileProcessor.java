/*
 * Sends a local file as a file message in a one-to-one, temporary or group chat, chosen by usedFor
 * "0", "1" or "2". doSend checks existence and size on the calling thread, then computes the MD5
 * in a DataLoadingAsyncTask. Back on the UI thread it drops the request if that MD5 is already
 * uploading and otherwise calls doSendLogic. doSendLogic adds the outgoing chat entry and starts
 * the upload keyed by the MD5. The completion observer then sends the file message through the
 * helper for the same chat type.
 */
package com.solnodor.chengxinchat.logic.chat_root.sendfile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.WidgetUtils.ToastType;
import com.eva.epc.common.util.CommonUtils;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;
import com.solnodor.chengxinchat.logic.chat_group.utils.GChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_group.utils.GMessageHelper;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TMessageHelper;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.chat_root.meta.FileMeta;
import com.solnodor.chengxinchat.utils.ToolKits;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * Sends a chosen file as a big-file message: it checks the file, hashes it, adds the local chat
 * entry and uploads it. The chat message goes out only after the upload completes (as
 * SendShortVideoProcessor does for short videos).
 */
public class SendFileProcessor
{
	private static final String TAG = SendFileProcessor.class.getSimpleName();

	/** 允许发送的最大文件（字节） */
	private static final long MAX_FILE_LENGTH = 52428800L;

	private Context context = null;
	/** 0-正常聊天消息；1-临时聊天消息；2-群聊天消息 */
	private String usedFor = null;
	/** 接收人user uid(或群id) */
	private String toId = null;
	/** 接收人的昵称（用于临时聊天）*/
	private String toName = null;
	private String filePath = null;

	public SendFileProcessor(Context context, String usedFor, String toId, String toName, String filePath)
	{
		this.context = context;
		this.usedFor = usedFor;
		this.toId = toId;
		this.toName = toName;
		this.filePath = filePath;
	}

	public void doSend()
	{
		final File f = new File(filePath);
		// Rejects missing paths and directories before any background work starts.
		if(!f.exists() || f.isDirectory())
		{
			WidgetUtils.showWithDialog(context, "友情提示", "要发送的文件不存在，请重新选择！");
			return;
		}
		// Empty files are rejected along with oversized ones; a file of exactly MAX_FILE_LENGTH
		// bytes is still allowed.
		if(f.length() <= 0 || f.length() > MAX_FILE_LENGTH)
		{
			WidgetUtils.showWithDialog(context, "文件超限提示", "只能发送大于0且不超过"
					+ CommonUtils.getConvenientFileSize(MAX_FILE_LENGTH, 0) + "的文件，本次发送已取消！");
			return;
		}

		new DataLoadingAsyncTask<String, Integer, String>(context, "文件准备中，请稍候..")
		{
			@Override
			protected String doInBackground(String... params)
			{
				try
				{
					// Hashing runs in the background because reading a file of up to 50 MiB can
					// take time. Any exception becomes a null result, which onPostExecuteImpl
					// reports as an MD5 failure.
					return ToolKits.getFileMD5(filePath);
				}
				catch(Exception e)
				{
					Log.w(TAG, e);
					return null;
				}
			}

			@Override
			protected void onPostExecuteImpl(Object result)
			{
				if(result == null)
					WidgetUtils.showToast(context, "文件的MD5码计算失败，发送已被取消！", ToastType.WARN);
				else if(MyApplication.getInstance(context).getBigFileUploadManager().isUploading((String) result))
					WidgetUtils.showToast(context, "文件" + f.getName() + "已经在发送中，无需重复发送！", ToastType.INFO);
				else
					doSendLogic(context, toId, toName, usedFor, filePath, (String) result);
			}
		}.execute(new String[0]);
	}

	/**
	 * Adds the local entry and starts the upload; the file message is sent when the upload is done.
	 * Precondition: context is an Activity.
	 */
	public static void doSendLogic(final Context context, final String toId, final String toName, final String usedFor
			, String filePath, final String fileMD5)
	{
		File f = new File(filePath);
		final String fileName = f.getName();
		final long fileLength = f.length();
		// One fingerprint is passed both to the local chat entry and to the file message sent
		// after upload.
		final String fingerPring = Protocal.genFingerPrint();

		ChatMsgEntity cme = null;
		if("0".equals(usedFor))
			cme = ChatDataHelper.addMsgItemToChat_TO_FILE(context, toId, fileName, fileMD5, fileLength, filePath, fingerPring);
		else if("1".equals(usedFor))
			cme = TChatDataHelper.addMsgItemToChat_TO_FILE(context, toId, fileName, fileMD5, fileLength, filePath, fingerPring);
		else if("2".equals(usedFor))
			cme = GChatDataHelper.addMsgItemToChat_TO_FILE(context, toId, fileName, fileMD5, fileLength, filePath, fingerPring);

		// Handed to the upload manager as the completion observer. It rebuilds the file metadata
		// from the name, MD5 and length captured above and sends the message for the matching chat
		// type.
		Observer observerForFileUploadProcessOK = new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				FileMeta fm = new FileMeta(fileName, fileMD5, fileLength, null);
				if("0".equals(usedFor))
					MessageHelper.sendFileMessageAsync((Activity) context, toId, fm, fingerPring, null);
				else if("1".equals(usedFor))
					TMessageHelper.sendFileMessageAsync((Activity) context, toId, toName, fm, fingerPring, null);
				else if("2".equals(usedFor))
					GMessageHelper.sendFileMessageAsync((Activity) context, toId, fm, fingerPring, null);
			}
		};

		// 服务端以MD5码存放大文件，接收方据此下载
		MyApplication.getInstance(context).getBigFileUploadManager().upload(fileMD5, "file"
				, new File[]{f}, new String[]{fileMD5}, cme, observerForFileUploadProcessOK);
	}
}
