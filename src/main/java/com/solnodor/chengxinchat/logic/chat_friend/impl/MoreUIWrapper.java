/*
 * Builds the grid of actions behind the chat screen's "+" button and places it inside a parent
 * FrameLayout. The visibility of that parent layout is the panel's shown or hidden state. Each
 * cell carries an action id, and tapping a cell calls fireChatFunctionsAction with that id, which
 * a subclass implements. The public constructor supplies the four default actions; the protected
 * one accepts any parallel arrays of ids, titles and icons.
 */
package com.solnodor.chengxinchat.logic.chat_friend.impl;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.eva.android.widget.SimpleGridView;
import com.solnodor.chengxinchat.R;

import java.util.ArrayList;

/**
 * 好友聊天界面"+"按钮的更多功能区（同临时聊天的TMoreUIWrapper）："照片"、"拍照"、"礼物"和"语音"。
 * 其它聊天界面可经受保护的构造方法给出自己的功能项。
 */
public abstract class MoreUIWrapper
{
	public final static int MORE_ACTION_ID_IMAGE = 1;
	public final static int MORE_ACTION_ID_PHOTO = 2;
	public final static int MORE_ACTION_ID_GIFT = 3;
	public final static int MORE_ACTION_ID_VOICE = 5;

	protected Activity parentActivity = null;
	/** 功能区所在的父布局 */
	protected FrameLayout layoutbottomContentOfParent = null;

	protected SimpleGridView thisGridView = null;

	public MoreUIWrapper(Activity context, FrameLayout layoutbottomContent)
	{
		// The three arrays are parallel by index: index 0 pairs MORE_ACTION_ID_IMAGE with "照片" and
		// R.drawable.cxzp, index 3 pairs MORE_ACTION_ID_VOICE with "语音" and R.drawable.cxyy.
		this(context, layoutbottomContent
				, new int[]{MORE_ACTION_ID_IMAGE, MORE_ACTION_ID_PHOTO, MORE_ACTION_ID_GIFT, MORE_ACTION_ID_VOICE}
				, new String[]{"照片", "拍照", "礼物", "语音"}
				, new int[]{R.drawable.cxzp, R.drawable.cxpz, R.drawable.cxlw, R.drawable.cxyy});
	}

	/**
	 * 按给出的功能项（动作ID、标题、图标一一对应）建功能表格，加到layoutbottomContent中并占满它。
	 */
	protected MoreUIWrapper(Activity context, FrameLayout layoutbottomContent, int[] actionIds, String[] titles, int[] iconResIds)
	{
		this.parentActivity = context;
		this.layoutbottomContentOfParent = layoutbottomContent;

		ArrayList<SimpleGridView.DefaultElementDTO> chatFuntionsData = new ArrayList<SimpleGridView.DefaultElementDTO>();
		// The loop is bounded by actionIds, so titles and iconResIds must be at least as long, or
		// indexing throws ArrayIndexOutOfBoundsException.
		for(int i = 0; i < actionIds.length; i++)
		{
			// Copied into a final local so each anonymous action captures its own id rather than
			// the loop counter.
			final int actionId = actionIds[i];
			chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(new SimpleGridView.DefaultItemAction(actionId)
			{
				@Override
				public void actionPerformed(Object caller)
				{
					fireChatFunctionsAction(actionId);
				}
			}, titles[i], context.getResources().getDrawable(iconResIds[i])));
		}

		thisGridView = new SimpleGridView(context, R.layout.chatting_plus_functions_gridview
				, R.id.chatting_plus_functions_gridview_id
				, R.layout.chatting_plus_functions_gridview_item
				, R.id.chatting_plus_functions_gridview_item_nameView
				, R.id.chatting_plus_functions_gridview_item_imageView
				, chatFuntionsData);
		// 使GridView被单击时不产生有颜色区域出现。
		thisGridView.getGridview().setSelector(new ColorDrawable(Color.TRANSPARENT));

		// MATCH_PARENT in both directions makes the grid fill the whole bottom content area.
		layoutbottomContentOfParent.addView(thisGridView
				, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 聊天界面中"+"按钮单击弹出界面上点击各个功能按钮时会被触发的方法.
	 */
	protected abstract void fireChatFunctionsAction(int actionId);

	/** 显示与隐藏间切换 */
	public void auto()
	{
		// The shown state is read from the parent layout's visibility, so hiding that layout
		// elsewhere also counts as hidden here.
		if(isShowing())
			hide();
		else
			show();
	}

	public void show()
	{
		// show and hide change the parent layout, not the grid, which stays attached inside it.
		layoutbottomContentOfParent.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		layoutbottomContentOfParent.setVisibility(View.GONE);
	}

	public boolean isShowing()
	{
		return layoutbottomContentOfParent.getVisibility() == View.VISIBLE;
	}
}
