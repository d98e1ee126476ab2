/*
 * Sends a recorded short video. doSend checks that the recording exists and asks the user to
 * confirm; cancel deletes the recording, and OK runs doSendImpl. doSendImpl runs the beforeSend
 * checks, then computes the file's MD5 in an async task. When the task finishes, it renames the
 * file after its duration and MD5, skips the send if the same MD5 is already uploading, saves a
 * scaled first-frame thumbnail, and hands off to doSendLogic. doSendLogic adds a local chat entry
 * for the conversation type in usedFor, then starts the upload with an observer that sends the IM
 * message when notified.
 */
package com.solnodor.chengxinchat.logic.chat_root.sendshortvideo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

import com.eva.android.BitmapHelper;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.WidgetUtils.ToastType;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.file.FileHelper;
import com.eva.epc.common.util.CommonUtils;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;
import com.solnodor.chengxinchat.logic.chat_group.utils.GChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_group.utils.GMessageHelper;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_guest.utils.TMessageHelper;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.chat_root.meta.FileMeta;
import com.solnodor.chengxinchat.network.http.bigfile.BigFileUploadManager;
import com.solnodor.chengxinchat.utils.ToolKits;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * Each instance carries one recording for one recipient; the constructor sets every field and
 * nothing reassigns them.
 */
public class SendShortVideoProcessor 
{
	private final static String TAG = SendShortVideoProcessor.class.getSimpleName();
	
	/**
	 * Shows dialogs and toasts. The upload observer casts it to Activity, so it must be an
	 * Activity for the message to be sent.
	 */
	private Context context = null;
	/** 接收人user uid(或群id) */
	private String toId = null;
	/** 接收人的昵称（用于临时聊天）*/
	private String toName = null;
	/** 
	 * 该消息附加参数：
	 *  0-正常聊天消息；
	 *  1-临时聊天消息；
	 *  2-群聊天消息
	 */
	private String usedFor = "";
	/** 原始视频文件的位置（录制完成后返回的结果） */
	private String originalPath = null;
	/** 录制视频的文件时长（单位：毫秒）（录制完成后返回的结果） */
	private long originalDuration = 0;
	/** 判断是否是因为达到了最大允许录制时长而停止的录制 */
	private boolean reachedMaxRecordTime = false;

	/**
	 * Only stores the values; no validation happens here. doSend and beforeSend check the path,
	 * size and duration later.
	 */
	public SendShortVideoProcessor(Context context, String usedFor, String toId, String toName
			, String originalPath, long originalDuration, boolean reachedMaxRecordTime)
	{
		this.context = context;
		this.usedFor = usedFor;
		this.toId = toId;
		this.toName = toName;
		this.originalPath = originalPath;
		this.originalDuration = originalDuration;
		this.reachedMaxRecordTime = reachedMaxRecordTime;
	}
	
	/**
	 * 检查视频文件并弹出发送确认框
	 */
	public void doSend()
	{
		// The null check must come first, because new File(null) would throw.
		if(this.originalPath != null)
		{
			File f = new File(this.originalPath);
			if(f.exists() && !f.isDirectory())
			{
				// Formats the size with two decimals for the confirmation text.
				String fsizeHuman = CommonUtils.getConvenientFileSize(f.length(), 2);
				String hint = "";
				// Only the wording changes here; the 10-second figure is fixed text in the string,
				// not read from the recording.
				if(this.reachedMaxRecordTime)
					hint = "当前录制已达最大允许的10秒时长"
							+"（视频文件大小为："+fsizeHuman+"），是否发送该短视频消息？";
				else
					hint = "视频文件大小为："+fsizeHuman+"，是否发送该短视频消息？";
				
				// OK continues to doSendImpl. Cancel deletes the file at originalPath so a
				// discarded recording does not stay on storage.
				new AlertDialog.Builder(context)
					.setTitle(context.getResources().getString(R.string.short_video_recording_complete_alert_title))
					.setMessage(hint)
					.setPositiveButton(context.getResources().getString(R.string.general_ok)
							, new DialogInterface.OnClickListener() {	public void onClick(
										DialogInterface dialog, int which) {doSendImpl();}	})
					.setNeutralButton(context.getResources().getString(R.string.general_cancel)
							, new DialogInterface.OnClickListener(){	public void onClick(
										DialogInterface dialog, int which){
											// 删除录制的文件
											FileHelper.deleteFile(originalPath);
										   }	})
					.show();
			}
			else
			{
				WidgetUtils.showWithDialog(context, "友情提示", "要发送的短视频不存在，请稍后再试！");
			}
		}
		else
		{
			WidgetUtils.showWithDialog(context, "友情提示", "无效的参数，短视频发送没有继续！");
		}
	}
	
	/**
	 * 通过检查后计算MD5码、重命名文件、生成首帧预览图并发起发送
	 */
	private void doSendImpl()
	{
		// beforeSend already shows its own message on failure, so nothing else is done here when
		// it returns false.
		if(beforeSend())
		{
			// The MD5 is computed in doInBackground, and the rest of the flow continues in
			// onPostExecuteImpl with that result.
			new DataLoadingAsyncTask<String, Integer, String>(context, "视频准备中，请稍候..")
			{
				@Override
				protected String doInBackground(String... params)
				{
					try
					{
						// 计算短视频源文件的MD5码
						return ToolKits.getFileMD5(originalPath);
					}
					catch(Exception e)
					{
						// Any failure becomes null, which the post-execute step reports as an MD5
						// failure.
						Log.w(TAG, e);
						return null;
					}
				}
				
				@Override
				protected void onPostExecuteImpl(Object result)
				{
					// 返回的result是短视频源文件的MD5码
					if(result != null && result instanceof String)
					{
						String fileMD5 = (String)result;
						// 创建用于上传的文件对象（使用MD5码和时长重命名）
		        		File fileAfterRename = renameUseMD5(new File(originalPath), fileMD5, originalDuration);
		        		if(fileAfterRename == null)
		        		{
		        			Log.e(TAG, "【SendShortVideo】要发送的短视频重命名失败！");
		        			WidgetUtils.showToast(context, "短视频文件重命名失败，请检查SD卡，发送已被取消！", ToastType.INFO);
		        			//注：必须返回
		        			return;
		        		}
		        		Log.d(TAG, "【SendShortVideo】要发送的短视频文件重命名完成.");
		        		
		        		
		             	// 生成文件相关的关键信息
		        		String fileName = fileAfterRename.getName();
		        		// From here on, the renamed name and path are used for the duplicate
		        		// check, the thumbnail and the message.
		        		String filePath = fileAfterRename.getAbsolutePath();
		        		
		        		// 根据文件的MD5码判断是否有相同的文件在正在上传
						BigFileUploadManager um = MyApplication.getInstance(context).getBigFileUploadManager(); 
						// Uploads are keyed by content MD5, so re-sending identical content stops
						// here, before any thumbnail or chat entry is made. A null manager skips
						// the check.
						if(um!=null && um.isUploading(fileMD5))
						{
							Log.d(TAG, "【短视频上传】要上传的短视频："+filePath+"， 已存在相同的上传任务，本次任务没有继续！");
							WidgetUtils.showToast(context, "文件"+fileName+"已经在发送中，无需重复发送！", ToastType.INFO);
							// 注：必须返回
							return;
						}
						
						
						// Thumbnail problems, including OutOfMemoryError, are only logged. The
						// send goes on either way.
						try
						{
							/* 短视频首帧预览图的生成：首帧预览图缓存文件的名字由视频文件名构造而来。
							 */
							Bitmap firstFrame = com.eva.android.ToolKits.getFirstFrameForVideo(filePath);
							if(firstFrame != null)
							{
								// 对视频首帧图片进行按比例压缩
								firstFrame = BitmapHelper.decreaseBitmapSize(firstFrame, 0.6f, true);
								// The scaling step can itself return null; that case ends
								// thumbnail handling without saving anything.
								if(firstFrame != null)
								{
						        	// 首帧图保存到文件
					        		String imgtLocalSavedName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
					        		// The thumbnail name is built from the renamed video name and
					        		// stored in the received-short-video directory, so it follows
					        		// the MD5-and-duration name.
					        		File imgFile = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash()+imgtLocalSavedName);
					        		// Creates the directory first so saving does not fail on a
					        		// missing folder.
					        		if(!imgFile.getParentFile().exists())
					        			imgFile.getParentFile().mkdirs();
					        		// Saves at quality 75; only success is logged.
					        		boolean imgSaveSucess = BitmapHelper.saveBitmapToFile(firstFrame, 75, imgFile);
					        		if(imgSaveSucess)
					        		{	
					        			Log.i(TAG, "【短视频上传-首帧预览图生成】首帧保存文件成功【OK】（位置："+imgFile.getAbsolutePath()+"）");
					        		}
								}
								else
								{
									Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+filePath+"的首帧图片尺寸压缩失败了，结果为null，本次首帧处理提前结束！");
								}
							}
							else
							{
								Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+filePath+"的首帧预览图保存失败！");
							}
						}
						catch(OutOfMemoryError oom)
						{
							Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+filePath+"的首帧图片尺寸压缩时OOM了", oom);
						}
						catch(Exception e)
						{
							Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+filePath+"的首帧生成过程中出错了，原因："+e.getMessage(), e);
						}
						
						
						// Reached whether or not a thumbnail was saved.
						doSendLogic(context, toId, toName, usedFor, filePath, fileMD5);
					}
					else
					{
						WidgetUtils.showToast(context, "短视频的MD5码计算失败，发送已被取消！", ToastType.WARN);
					}
				}
	        }.execute(new String[0]);
		}
	}
	
	
	/**
	 * Size and name come from the file on disk at filePath. usedFor "0", "1" or "2" picks the
	 * friend, temporary or group helpers. Any other value leaves cme null, and the observer then
	 * sends nothing, although the upload is still started with that null entry.
	 */
	public static void doSendLogic(final Context context, String toId, final String toName, String usedFor, final String filePath, final String fileMD5)
	{
		File f = new File(filePath);
		
		// 文件名
		final String fileName = f.getName();
		// 文件大小（单位：字节）
		final long fileLength = f.length();

		ChatMsgEntity cme = null;
		// One fingerprint is shared by the local chat entry and the message the observer later
		// sends.
		final String fingerPring = Protocal.genFingerPrint();
		if ("0".equals(usedFor))
		{
			cme = ChatDataHelper.addMsgItemToChat_TO_SHORTVIDEO(context, toId, fileName, fileMD5, fileLength, filePath, fingerPring);
		}
		else if ("1".equals(usedFor))
		{
			cme = TChatDataHelper.addMsgItemToChat_TO_SHORTVIDEO(context, toId, fileName, fileMD5, fileLength, filePath, fingerPring);
		}
		else if ("2".equals(usedFor))
		{
			cme = GChatDataHelper.addMsgItemToChat_TO_SHORTVIDEO(context, toId, fileName, fileMD5, fileLength, filePath, fingerPring);
		}
		
		// The upload helper receives this observer. When it is notified, it sends the video
		// message described by name, MD5 and length for the same conversation type.
		Observer observerForFileUploadProcessOK = new Observer(){
				@Override
				public void update(Observable observable, Object data) {
					FileMeta fm = new FileMeta(fileName, fileMD5, fileLength, null);
					if ("0".equals(usedFor))
					{
						MessageHelper.sendShortVideoMessageAsync((Activity) context, toId
								, fm, fingerPring, null);
					}
					else if ("1".equals(usedFor))
					{
						// Only temporary chat passes toName along.
						TMessageHelper.sendShortVideoMessageAsync((Activity) context, toId
								, toName, fm, fingerPring, null);
					}
					else if ("2".equals(usedFor))
					{
						GMessageHelper.sendShortVideoMessageAsync((Activity) context, toId
								, fm, fingerPring, null);
					}
				}
			};
			
		// ** 启动文件上传操作
		SendShortVideoHelper.processShortVideoUpload(context, fileName, filePath, fileMD5, cme, observerForFileUploadProcessOK);
	}
	
	/**
	 * 执行视频发送之前的数据检查（质量校验）
	 * @return 如果通过返回true
	 */
	public boolean beforeSend()
	{
		// Stays false unless every check passes. Each failing branch shows its own toast or
		// dialog.
		boolean sucess = false;
		
		try
		{
			File f = new File(this.originalPath);
			// 文件存在性检查
			if(originalPath == null || !f.exists())
			{
				Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+this.originalPath+"不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, "短视频文件不存在，发送已被取消！", ToastType.WARN);
			}
			// 如果是目录
			else if(f.isDirectory())
			{
				Log.w(TAG, "【SendShortVideo】要发送的"+this.originalPath+"不是文件，本地发送没有继续！");
				WidgetUtils.showToast(context, "不是文件，发送已被取消！", ToastType.WARN);
			}
			// 文件大小限制检查（必须是0 < size <= MAX的文件）
			else if(f.length() > 52428800L || f.length() <= 0)
			{
				// The limit 52428800 bytes equals 50 × 1024 × 1024, and the dialog formats it with
				// zero decimals. Empty files are rejected too.
				Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+this.originalPath
						+"大小非法，(MAX=52428800字节)，本地发送没有继续！");
				WidgetUtils.showWithDialog(context, "文件超限提示", "文件过大，当前允许最大发送"
						+ CommonUtils.getConvenientFileSize(52428800.0, 0)
						+"的短视频，本次发送已取消！");
			}
			// 短视频时长合法性检查（时长不能短于1秒）
			else if(this.originalDuration/1000 < 1)
			{
				// This is integer division. 999 ms gives 0 and is rejected, while 1000 ms gives 1
				// and passes, so the minimum is 1000 ms.
				Log.w(TAG, "【SendShortVideo】要发送的短视频文件"+this.originalPath
						+"时长太短duration="+this.originalDuration+"毫秒(MIN=1秒)，本地发送没有继续！");
				WidgetUtils.showToast(context, "视频时间太短，发送已被取消！", ToastType.INFO);
			}
			else
			{
				sucess = true;
			}
		}
		catch(Exception e)
		{
			// Any unexpected error counts as a failed check.
			Log.e(TAG, "【SendShortVideo】短视频文件发送前的检查过程中出错了！", e);
			WidgetUtils.showToast(context, "短视频文件发送失败，请重试！", ToastType.INFO);
		}
		
		return sucess;
	}
	
	/**
	 * 重命名要上传的短视频文件，新文件名由视频时长和md5码构成。
	 * 
	 * @param tempFileSavedPath 短视频临时文件
	 * @param fileMd5 短视频文件md5,如果为null则失败
	 * @param durationOfVideo 短视频时长
	 * @return 重命名后的文件File对象，失败时通常返回null
	 */
	public static File renameUseMD5(File tempFileSavedPath, String fileMd5, long durationOfVideo)
	{
		File fileAfterRename = null;

		// A null MD5 skips everything and returns null.
		if(fileMd5 != null)
		{
			try
			{
				// 生成由时长和MD5码构成的文件名
				String fileNameUsedMd5 = ReceivedShortVideoHelper.constructShortVideoFileName(durationOfVideo, fileMd5);

				try
				{
					// The new file stays in the same directory as the recording.
					fileAfterRename = new File(tempFileSavedPath.getParent()+"/"+fileNameUsedMd5);
					tempFileSavedPath.renameTo(fileAfterRename);
					return fileAfterRename;
				}
				catch(Exception e)
				{
					Log.e(TAG, "【SendShortVideo】将临时文件"+tempFileSavedPath+"重命名失败了，上传将不能继续！", e);
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "【SendShortVideo】重命名短视频文临时文件的逻辑中出错了，"+e.getMessage()+"，上传将不能继续！", e);
				// If the name cannot be built, this returns null, and the caller cancels the send.
				return fileAfterRename;
			}

			// 重命名出错时删除残留的文件
			try
			{
				// Only reached after the rename threw; it removes both the target and the original
				// file.
				fileAfterRename.delete();
				tempFileSavedPath.delete();
			}
			catch(Exception e){}
		}

		// Reached with null when fileMd5 is null.
		return fileAfterRename;
	}
}
