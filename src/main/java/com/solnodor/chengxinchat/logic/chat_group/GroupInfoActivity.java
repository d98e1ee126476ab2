/*
 * Shows the group passed in the intent and lets the user leave it or dissolve it. Both buttons go
 * to confirmAndSubmit with a server action name and a result code. Only a reply whose code reads
 * "200" removes the group from the local GroupsProvider and finishes the screen with that code.
 */
package com.solnodor.chengxinchat.logic.chat_group;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.utils.IntentFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 群资料界面：显示群名称和群号，可退出该群（结果码901）或由群主解散该群（结果码902）；
 * 群聊界面收到这两个结果码时随之关闭。
 */
public class GroupInfoActivity extends Activity
{
	public static final int RESULT_QUIT_GROUP = 901;
	public static final int RESULT_DISMISS_GROUP = 902;

	private GroupEntity groupInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_info);

		// The first object parsed from the intent is cast to GroupEntity, and its name and id fill
		// the two views at once.
		groupInfo = (GroupEntity) IntentFactory.parseGroupInfoIntent(getIntent()).get(0);
		((TextView) findViewById(R.id.group_info_nameView)).setText(groupInfo.getG_name());
		((TextView) findViewById(R.id.group_info_idView)).setText(groupInfo.getG_id());

		findViewById(R.id.group_info_backBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Back finishes without setResult, so the caller gets the default result rather
				// than 901 or 902.
				finish();
			}
		});
		findViewById(R.id.group_info_quitBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmAndSubmit(R.string.group_info_quit_confirm, "quitGroup", RESULT_QUIT_GROUP);
			}
		});
		findViewById(R.id.group_info_dismissBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmAndSubmit(R.string.group_info_dismiss_confirm, "dismissGroup", RESULT_DISMISS_GROUP);
			}
		});
	}

	/**
	 * 确认后向服务端提交退群或解散（POST /service/group/{action}，参数gid和uid）；成功时把该群从本地
	 * 群列表中移除，以resultCode结束本界面，否则提示服务端给出的原因。
	 */
	private void confirmAndSubmit(int confirmMessageResId, final String action, final int resultCode)
	{
		new AlertDialog.Builder(this)
				.setTitle(R.string.general_prompt)
				.setMessage(confirmMessageResId)
				.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Map<String, String> map = new HashMap<String, String>();
						map.put("gid", groupInfo.getG_id());
						// The uid sent is MyApplication.phoneNum, the same for both actions.
						map.put("uid", MyApplication.phoneNum);
						// The action name becomes the last path segment: quitGroup posts to
						// HTTP_ROOT + "/service/group/quitGroup".
						TheAsyncTask task = new TheAsyncTask<>("POST", MyApplication.HTTP_ROOT + "/service/group/" + action, map);
						task.setGetResponseListener(new TheAsyncTask.GetResponse()
						{
							@Override
							public void Success(String json)
							{
								// A null or empty body leaves res null, which falls through to the
								// failure toast with the generic message.
								Map<String, Object> res = json == null || json.equals("") ? null : DataTransfer.getMapForJson(json);
								// res.get("code") is turned into text and compared with "200". A
								// missing code becomes "null", so it fails like any other value.
								if(res != null && "200".equals(String.valueOf(res.get("code"))))
								{
									// The group is removed from the local list before the screen
									// finishes, so the list no longer shows it when the user goes
									// back.
									MyApplication.getInstance(GroupInfoActivity.this).getIMClientManager().getGroupsProvider().remove(groupInfo.getG_id());
									setResult(resultCode);
									finish();
								}
								else
									WidgetUtils.showToast(GroupInfoActivity.this, res != null && res.get("msg") != null
											? String.valueOf(res.get("msg")) : getString(R.string.group_info_submit_faild), WidgetUtils.ToastType.WARN);
							}
						});
					}
				})
				.setNegativeButton(R.string.general_no, null)
				.show();
	}
}
