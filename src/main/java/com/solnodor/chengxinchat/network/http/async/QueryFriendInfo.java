/*
 * Looks up a friend on the server by mail or by uid on a background thread, then opens that
 * friend's info screen or explains why it could not. doInBackground keeps its three positional
 * parameters in fields, because onPostExecuteImpl later needs the lookup mode and the mail
 * address. A null reply, or one that does not parse into a roster entry, ends in a dialog whose
 * wording depends on the mode, and the mail mode also offers to invite that address.
 */
package com.solnodor.chengxinchat.network.http.async;

import android.app.Activity;
import android.content.DialogInterface;

import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;
import com.solnodor.chengxinchat.utils.IntentFactory;

/**
 * 查询好友信息的异步任务。
 * 查询好友信息包括uid和邮件两种模式的支持。
 */
public class QueryFriendInfo extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
{
	/**
	 * Set in doInBackground and read again in onPostExecuteImpl and in the invite button's
	 * handler, so the failure dialog knows which mode and which address were used.
	 */
	private boolean useMail = false;
    private String mailOfFriend = null;
    private String uidOfFriend = null;
	
	public QueryFriendInfo(Activity context)
	{
		super(context, context.getString(R.string.general_loading));
	}
	
	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		// Parameters are positional: a Boolean mode flag first, then the mail address, then the
		// uid, for example (true, mail, null) for a lookup by mail.
		useMail = (Boolean)params[0];
		mailOfFriend = (String)params[1];
		uidOfFriend = (String)params[2];

		return HttpRestHelper.submitGetFriendInfoToServer(useMail, mailOfFriend, uidOfFriend);
	}

	@Override
	protected void onPostExecuteImpl(Object jsonOfResult)
	{
		if(jsonOfResult != null)
		{
			RosterElementEntity rosterElementEntity = HttpRestHelper.parseGetFriendInfoFromServer((String)jsonOfResult);
			if(rosterElementEntity != null)
			{
				// Returning here means the dialogs below only appear when the reply is null or
				// does not parse into a roster entry.
				context.startActivity(IntentFactory.createFriendInfoIntent(context, rosterElementEntity));
				return;
			}
		}
		
		// 查用户出错走到这里了
		// 使用的是邮箱查询模式、且找不到该邮箱对应的用户信息
		if(useMail)
		{
            // 友好提示“用户不存在
            // 还友好增加“邀请用户”的提示语（方便用户直接进行相关操作）
			new AlertDialog.Builder(context)
			.setTitle(R.string.sns_find_firend_form_mail_not_exist)
			.setMessage(R.string.sns_find_firend_form_mail_not_exist_tip)
			.setPositiveButton(R.string.sns_find_firend_form_invite_uid
					, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							context.startActivity(IntentFactory.createInviteFriendIntent((Activity)context, mailOfFriend));
						}
					})
			.setNegativeButton(R.string.general_back, null)
			.show();
		}
		// 使用的是uid查询模式、且找不到该uid对应的用户信息
		else
		{
            // 友好提示“用户不存在
			new AlertDialog.Builder(context)
			.setTitle(R.string.general_tip)
			.setMessage(R.string.sns_find_firend_form_uid_not_exist_tip)
			.setNegativeButton(R.string.general_ok, null)
			.show();
		}
	}
}
