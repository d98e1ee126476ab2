/*
 * Supports the chat list adapter through static getView helpers and VoicePlayerWrapper. The
 * getView helpers start and show uploads of one's own sent media, while VoicePlayerWrapper plays
 * one voice message at a time. For images and voice, the first suitable getView starts a
 * BigFileUploadManager upload keyed by the message fingerprint. Its uploadOk observer is what lets
 * the caller send the actual message. Files and short videos are only polled, keyed by their MD5,
 * and every getView redraws the upload percentage.
 */
package com.solnodor.chengxinchat.logic.chat_root;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eva.android.BitmapHelper;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.logic.chat_friend.utils.ChatDataHelper;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.logic.chat_root.meta.FileMeta;
import com.solnodor.chengxinchat.logic.chat_root.sendfile.SendFileHelper;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.solnodor.chengxinchat.logic.chat_root.sendimg.SendImageHelper;
import com.solnodor.chengxinchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.solnodor.chengxinchat.network.http.bigfile.BigFileUploadManager;

import java.io.File;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * AbstractChattingListAdapter的辅助部分：语音消息的播放，发出的图片或语音在其消息发出前的上传，
 * 以及发出的大文件和短视频的上传进度显示。
 */
public class AbstractChattingListAdapterExt
{
	private static final String TAG = AbstractChattingListAdapterExt.class.getSimpleName();

	/** 图片缩略图最长边的像素数上限 */
	private static final int THUMB_SIZE = 200;

	/** 已开始上传的图片和语音消息的指纹（每条消息只上传一次） */
	private static final Set<String> uploadsStarted = new HashSet<String>();

	/**
	 * 列表显示自己发出的图片（4）或语音（6）消息时调用：消息尚在发送中且其文件还没上传过时开始上传
	 * （图片连同"th_"缩略图），上传完成后通知uploadOk（参数为Object[]{文件名, 消息指纹}）以发出消息；
	 * 上传进行中在layoutSecondary中显示进度。
	 */
	public static void processImageOrVoiceMessageOfSentForGetView(Context context, final ChatMsgEntity entity
			, View layoutSecondary, TextView viewSecondaryHint, final Observer uploadOk, int msgType)
	{
		final String fingerPrint = entity.getFingerPrintOfProtocal();
		final String fileName = entity.getText();
		BigFileUploadManager um = MyApplication.getInstance(context).getBigFileUploadManager();
		// An upload starts only if there is a fingerprint and a file name, the status is sending,
		// and no earlier start was recorded. A missing local file leaves the fingerprint
		// unrecorded, so a later getView may try again.
		if(fingerPrint != null && fileName != null && entity.getSendStatus() == ChatMsgEntity.SEND_STATUS_SENDING && !uploadsStarted.contains(fingerPrint))
		{
			File file = getLocalFileOfSent(context, fileName, msgType);
			if(file.exists())
			{
				uploadsStarted.add(fingerPrint);
				Observer observerForUploadOK = new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						// The upload manager's observable and data are replaced with the file name
						// and fingerprint that the caller needs to send the message.
						uploadOk.update(null, new Object[]{fileName, fingerPrint});
					}
				};
				if(msgType == 4)
				{
					File thumb = createImageThumb(context, file, fileName);
					// The thumbnail goes first in both arrays so files and names stay aligned. If
					// it cannot be made, the image is uploaded alone.
					File[] files = thumb != null ? new File[]{thumb, file} : new File[]{file};
					String[] names = thumb != null ? new String[]{thumb.getName(), fileName} : new String[]{fileName};
					um.upload(fingerPrint, "image", files, names, entity, observerForUploadOK);
				}
				else
					um.upload(fingerPrint, "voice", new File[]{file}, new String[]{fileName}, entity, observerForUploadOK);
			}
		}
		showUploadStatus(um, fingerPrint, layoutSecondary, viewSecondaryHint);
	}

	/** 列表显示自己发出的大文件消息时调用：上传进行中显示进度 */
	public static void processBigFileMessageOfSentForGetView(ChatMsgEntity entity, ChatDataHelper.ViewHolder holder)
	{
		processUploadStatusOfFileMeta(entity, holder);
	}

	/** 列表显示自己发出的短视频消息时调用：上传进行中显示进度 */
	public static void processShortVideoMessageOfSentForGetView(ChatMsgEntity entity, ChatDataHelper.ViewHolder holder)
	{
		processUploadStatusOfFileMeta(entity, holder);
	}

	private static void processUploadStatusOfFileMeta(ChatMsgEntity entity, ChatDataHelper.ViewHolder holder)
	{
		// Files and short videos use the FileMeta's MD5 as the upload key, unlike images and
		// voice, which use the fingerprint. Without a FileMeta nothing is shown or hidden.
		FileMeta fm = (FileMeta) entity.getTextObject();
		if(fm != null)
			showUploadStatus(MyApplication.getInstance(holder.tvContent.getContext()).getBigFileUploadManager()
					, fm.getFileMd5(), holder.tvSendstatusSencondaryLayout, holder.tvSendstatusSencondaryHintView);
	}

	private static void showUploadStatus(BigFileUploadManager um, String key, View layoutSecondary, TextView viewSecondaryHint)
	{
		// A null key counts as -1. Any percent below 0 hides the row, while 37, for example, shows
		// it with the text "37%".
		int percent = key == null ? -1 : um.getUploadPercent(key);
		if(layoutSecondary != null)
			layoutSecondary.setVisibility(percent >= 0 ? View.VISIBLE : View.GONE);
		if(viewSecondaryHint != null && percent >= 0)
			viewSecondaryHint.setText(percent + "%");
	}

	/** 自己发出的图片（表情图片在应用的files目录下）或语音的本地文件 */
	private static File getLocalFileOfSent(Context context, String fileName, int msgType)
	{
		// Type 6 is voice and lives in the voice directory. Every other type is treated as an
		// image, and names containing "emoji" are looked up in the app files directory.
		if(msgType == 6)
			return new File(SendVoiceHelper.getVoiceMessageSavedDirHasSlash(context) + fileName);
		if(fileName.contains("emoji"))
			return new File(context.getFilesDir(), fileName);
		return new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + fileName);
	}

	/**
	 * 在图片目录中生成图片的缩略图"th_"+文件名（已有则直接用）。
	 *
	 * @return 生成失败时返回null
	 */
	private static File createImageThumb(Context context, File image, String fileName)
	{
		File thumb = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + "th_" + fileName);
		if(thumb.exists())
			return thumb;
		// A failed decode or save returns null, so the caller uploads only the original image.
		Bitmap b = PreviewAndSendActivity.decodeImage(image.getAbsolutePath(), THUMB_SIZE);
		return b != null && BitmapHelper.saveBitmapToFile(b, 75, thumb) ? thumb : null;
	}

	/**
	 * 语音消息的播放器：同一时刻只播放一条，正在播放的消息实体由子类保存（getCurrentVoicePlayingCME）。
	 */
	public static abstract class VoicePlayerWrapper
	{
		private Context context = null;
		private BaseAdapter adapter = null;
		private MediaPlayer player = null;

		public VoicePlayerWrapper(Context context, BaseAdapter adapter)
		{
			this.context = context;
			this.adapter = adapter;
		}

		protected abstract ChatMsgEntity getCurrentVoicePlayingCME();

		protected abstract void setCurrentVoicePlayingCME(ChatMsgEntity currentVoicePlayingCME);

		/**
		 * Compares by identity, not equals, so only the exact entity object marked as playing
		 * counts.
		 */
		public boolean isEntityVoicePlaying(ChatMsgEntity entity)
		{
			return entity != null && entity == getCurrentVoicePlayingCME();
		}

		public void setPlayingStatus(ChatMsgEntity entity, boolean playing)
		{
			// Stopping clears the mark only if this entity holds it, so a late call for an old
			// message cannot clear a newer one.
			if(playing)
				setCurrentVoicePlayingCME(entity);
			else if(isEntityVoicePlaying(entity))
				setCurrentVoicePlayingCME(null);
		}

		public void clearPlayingStatus(boolean notifyAdapter)
		{
			setCurrentVoicePlayingCME(null);
			if(notifyAdapter)
				adapter.notifyDataSetChanged();
		}

		public void stopVoice()
		{
			releasePlayer();
			clearPlayingStatus(true);
		}

		/** 父界面销毁时调用：停止播放 */
		public void release()
		{
			releasePlayer();
			setCurrentVoicePlayingCME(null);
		}

		/**
		 * 播放语音消息：本地语音目录中有其文件时直接播放；收到的语音（7）本地没有时，needDump为true则先下载到
		 * 语音目录（下载进度记在消息的DownloadStatus中）再播放，否则直接播放服务端的文件。
		 *
		 * @return false表示无法播放
		 */
		public boolean playVoice(final ChatMsgEntity entity, boolean needDump)
		{
			// Any earlier player is released first, which keeps at most one MediaPlayer alive per
			// wrapper.
			releasePlayer();
			String fileName = entity.getText();
			if(fileName == null)
				return false;
			final File file = new File(SendVoiceHelper.getVoiceMessageSavedDirHasSlash(context) + fileName);
			if(file.exists())
				return play(entity, file.getAbsolutePath());
			// Only received voice (7) can be fetched from the server. A sent voice (6) without its
			// local file cannot be played.
			if(entity.getMsgType() != 7)
				return false;
			final String url = SendVoiceHelper.getVoiceDownloadURL(fileName);
			if(!needDump)
				return play(entity, url);

			// Setting status 1 with progress 0 lets the list draw the download state at once,
			// before the first progress callback.
			entity.getDownloadStatus().setStatus(1);
			entity.getDownloadStatus().setProgress(0);
			new AsyncTask<Object, Integer, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Object... params)
				{
					return SendFileHelper.download(url, file, new Observer()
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
					entity.getDownloadStatus().setProgress(values[0]);
					adapter.notifyDataSetChanged();
				}

				@Override
				protected void onPostExecute(Boolean sucess)
				{
					entity.getDownloadStatus().setStatus(sucess ? 2 : 3);
					// Playback after the download happens only if this entity is still marked as
					// playing, so a tap on another message in the meantime is not overridden. If
					// the download or the play fails, the mark is cleared.
					if(isEntityVoicePlaying(entity) && !(sucess && play(entity, file.getAbsolutePath())))
						setCurrentVoicePlayingCME(null);
					adapter.notifyDataSetChanged();
				}
			}.execute();
			// True here means the download was started, not that playback began.
			return true;
		}

		private boolean play(final ChatMsgEntity entity, String dataSource)
		{
			try
			{
				player = new MediaPlayer();
				player.setDataSource(dataSource);
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						mp.start();
					}
				});
				// 播放出错时（没有OnErrorListener）MediaPlayer也会回调onCompletion
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						// The player comparison ignores completions from a player already replaced
						// by a newer play call.
						if(mp == player && isEntityVoicePlaying(entity))
							stopVoice();
					}
				});
				// Preparation is asynchronous and onPrepared starts playback, so a true result
				// only means setup did not throw.
				player.prepareAsync();
				return true;
			}
			catch(Exception e)
			{
				Log.w(TAG, "语音" + dataSource + "无法播放", e);
				releasePlayer();
				return false;
			}
		}

		private void releasePlayer()
		{
			if(player != null)
			{
				player.release();
				player = null;
			}
		}
	}
}
