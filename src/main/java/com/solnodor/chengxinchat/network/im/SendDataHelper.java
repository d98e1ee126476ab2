/*
 * Sends one IM packet through ClientCoreSDK. When a fingerprint is given, it then marks that
 * message as sent or failed on the main thread.
 */
package com.solnodor.chengxinchat.network.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solnodor.chengxinchat.IMClientManager;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

/**
 * 通过IM通道发出数据的统一入口。toUid 为"0"时发给服务端（由服务端中转，如临时聊天、群聊、加好友）。
 */
public class SendDataHelper
{
	private static final String TAG = SendDataHelper.class.getSimpleName();

	/**
	 * 发出一条IM数据（须在非UI线程调用）。发出后，消息列表中该指纹的消息的发送状态随之变为
	 * 已发出或失败。
	 *
	 * @param toUid 接收者uid，"0"表示服务端
	 * @param data 数据内容
	 * @param QoS 是否要求送达保证（经服务端中转的TCP通道本身即保证送达）
	 * @param fingerPrint 消息指纹
	 * @param typeu 数据类型
	 * @return 0表示已发出，其它值为错误码
	 */
	public static int sendMessageImpl(final Context context, String toUid, String data, boolean QoS, final String fingerPrint, int typeu)
	{
		final int code = ClientCoreSDK.getInstance().send(data, toUid, typeu, fingerPrint);
		if(code != 0)
			Log.w(TAG, "IM数据发出失败，code=" + code + "，typeu=" + typeu + "，toUid=" + toUid);

		// The code is returned at once, before the posted status update runs; a null fingerprint
		// skips the update.
		if(fingerPrint != null)
		{
			// 消息列表只在UI线程上修改
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run()
				{
					int status = (code == 0 ? ChatMsgEntity.SEND_STATUS_OK : ChatMsgEntity.SEND_STATUS_FAILD);
					IMClientManager im = MyApplication.getInstance(context).getIMClientManager();
					// The friend message list is tried first, and the group list only if the
					// friend list reports no update. Code 0 thus marks SEND_STATUS_OK in whichever
					// list holds the fingerprint.
					if(!im.getMessagesProvider().updateSendStatus(fingerPrint, status))
						im.getGroupsMessagesProvider().updateSendStatus(fingerPrint, status);
				}
			});
		}
		return code;
	}
}
