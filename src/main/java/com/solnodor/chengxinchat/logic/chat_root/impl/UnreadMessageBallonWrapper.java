/*
 * Keeps an unread counter for a floating chat-list balloon and redraws the view after every
 * change. Clicking the balloon zeroes the count before handing off to the subclass's
 * fireOnClickBallon.
 */
package com.solnodor.chengxinchat.logic.chat_root.impl;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.solnodor.chengxinchat.R;

import java.text.MessageFormat;

/**
 * 聊天列表上的"未读消息"浮动提示：列表没有停在最底部时新到的消息计数显示于此，点它时由子类处理
 * （通常是滚动到最后一行）并清零；计数为0时隐藏。
 */
public abstract class UnreadMessageBallonWrapper
{
	private TextView viewBallon = null;
	private int unreadCount = 0;

	public UnreadMessageBallonWrapper(Activity activity, int ballonViewId)
	{
		viewBallon = (TextView) activity.findViewById(ballonViewId);
		viewBallon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resetUnreadCount();
				fireOnClickBallon();
			}
		});
		refreshUI();
	}

	protected abstract void fireOnClickBallon();

	public void addUnreadCount(int count)
	{
		unreadCount += count;
		refreshUI();
	}

	public void resetUnreadCount()
	{
		unreadCount = 0;
		refreshUI();
	}

	private void refreshUI()
	{
		// The count is formatted into the chatting_unread_ballon string with MessageFormat. The
		// balloon is visible only for counts above 0.
		viewBallon.setText(MessageFormat.format(viewBallon.getContext().getString(R.string.chatting_unread_ballon), unreadCount));
		viewBallon.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
	}
}
