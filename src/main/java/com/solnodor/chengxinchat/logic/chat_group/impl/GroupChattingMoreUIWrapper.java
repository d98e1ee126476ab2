/*
 * Passes MoreUIWrapper three parallel arrays: item ids, labels and icons. isWorldChat picks either
 * the set of three or the set of five. Entries at the same index belong together, so the three
 * arrays must keep the same length and order.
 */
package com.solnodor.chengxinchat.logic.chat_group.impl;

import android.app.Activity;
import android.widget.FrameLayout;

import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.impl.MoreUIWrapper;

/**
 * 群聊界面"+"按钮的更多功能区："照片"(1)、"拍照"(2)、"文件"(3)、"短视频"(4)和"语音"(5)；
 * 面向全体在线用户的世界频道不提供文件和短视频。
 */
public abstract class GroupChattingMoreUIWrapper extends MoreUIWrapper
{
	public GroupChattingMoreUIWrapper(Activity context, FrameLayout layoutbottomContent, boolean isWorldChat)
	{
		super(context, layoutbottomContent
				, isWorldChat ? new int[]{1, 2, 5} : new int[]{1, 2, 3, 4, 5}
				, isWorldChat ? new String[]{"照片", "拍照", "语音"} : new String[]{"照片", "拍照", "文件", "短视频", "语音"}
				, isWorldChat ? new int[]{R.drawable.cxzp, R.drawable.cxpz, R.drawable.cxyy}
						: new int[]{R.drawable.cxzp, R.drawable.cxpz, R.drawable.cxwj, R.drawable.cxdsp, R.drawable.cxyy});
	}
}
