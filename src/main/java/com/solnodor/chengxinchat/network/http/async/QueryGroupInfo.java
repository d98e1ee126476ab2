/*
 * Fetches a group's info from the server for a group id and the current user, then opens the group
 * screen or shows a notice. If the reply says the user is no longer a member, the group is removed
 * from the local groups provider. If the user is a member, the local copy is replaced with the
 * server data before the screen starts. needAlert starts true and is cleared only on that member
 * path, so a null result, an unparsable reply and a non-member reply all end in the same notice.
 */
package com.solnodor.chengxinchat.network.http.async;

import android.app.Activity;
import android.util.Log;

import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;
import com.solnodor.chengxinchat.utils.IntentFactory;

public class QueryGroupInfo extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
{
	private static final String TAG = QueryGroupInfo.class.getSimpleName();

	/**
	 * Kept only so the result logs can name the group id and the user that were queried.
	 */
	private String gid = null;
	private String myUserId = null;
	
	public QueryGroupInfo(Activity context)
	{
		super(context, context.getString(R.string.general_loading));
	}
	
	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		gid = (String)params[0];
		myUserId = (String)params[1];

		return HttpRestHelper.submitGetGroupInfoToServer(gid, myUserId);
	}

	@Override
	protected void onPostExecuteImpl(Object jsonOfResult)
	{
		boolean needAlert = true;

		if(jsonOfResult != null)
		{
			GroupEntity groupInfo = HttpRestHelper.parseGetGroupInfoFromServer((String)jsonOfResult);
			if(groupInfo != null)
			{
				// 此处检查一下服务端返回的群信息中的“我是否已在此群中”这个字段。这是考虑到当前用户在
                // 群列表界面时，看到的还是本地SQLite保存的群列表，这些列表有可能已经是过期数据（例如
                // 在与此同时该用户被管理员从该群中踢出等情况），所以每当用户打开群列表中的任何一个群时，
                // 都要以服务端数据为准，一但发现“我”已不在此群中了，那么应该拒绝用户进入此群界面，
                // 并将本地SQLite中的群列表信息也一并清理掉。
				if(!groupInfo.myselfIsInGroup())
				{
					Log.i(TAG, "【查询群信息】gid="+gid+", myUserId="+myUserId+" 【结果：NO-我已不在此群内！】(尝试清除群列表缓存中的记录）");

					// ** 本地群信息表记录清除
					MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().remove(groupInfo.getG_id());
				}
				else
				{
					Log.i(TAG, "【查询群信息】gid="+gid+", myUserId="+myUserId+" 【结果：YES-我在此群内】(尝试更新群列表缓存中的信息为最新）");
					
					// 标识成功查到数据了
					needAlert = false;
					
					// ** 更新群信息
					MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().updateGroup(groupInfo);

					// 启动界面
					((Activity)context).startActivityForResult(IntentFactory.createGroupInfoIntent((Activity)context, groupInfo), 1);
				}
			}
		}
		
		// 有需要时则弹出提示
		if(needAlert)
		{
			// 展示“没有查到该群信息，该群已解散或您已不在群内”文字提示
			new AlertDialog.Builder(context)
			.setTitle(R.string.general_tip)
			.setMessage("没有查到该群信息，该群已解散或您已不在群内！")
			.setNegativeButton(R.string.general_ok, null)
			.show();
		}
	}
}
