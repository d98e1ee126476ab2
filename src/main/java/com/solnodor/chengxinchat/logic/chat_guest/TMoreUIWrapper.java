/*
 * Builds the grid of extra chat actions (photo, take photo, voice) shown under the chat input, and
 * places it inside a FrameLayout that the caller supplies. It also shows or hides that area. Each
 * grid item carries an action id, and tapping it calls the subclass's fireChatFunctionsAction with
 * that id, so the subclass decides what each action does. show, hide and auto change the
 * visibility of the parent layout, not of the grid itself.
 */
package com.solnodor.chengxinchat.logic.chat_guest;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.eva.android.widget.SimpleGridView;
import com.solnodor.chengxinchat.R;

import java.util.ArrayList;

/**
 * 发消息时的更多UI封装实体类（替换发送更多按钮单击时的原始界面上的更多功能区等）.
 *
 */
public abstract class TMoreUIWrapper
{
	/**
	 * Subclasses tell items apart only by these ids, so each id must stay distinct.
	 */
	public final static int MORE_ACTION_ID_IMAGE = 1;
	public final static int MORE_ACTION_ID_PHOTO = 2;
	public final static int MORE_ACTION_ID_FILE = 3;
	public final static int MORE_ACTION_ID_SHORTVIDEO = 4;
	/** 实时语音聊天 */
	public final static int MORE_ACTION_ID_REALTIME_VOICE_CHAT = 5;

	/**
	 * It must be assigned before the grid is built, because createChatFunctionsData reads its
	 * resources.
	 */
	protected Activity parentActivity = null;
	/** 功能区所在的父布局 */
	protected FrameLayout layoutbottomContentOfParent = null;

	protected SimpleGridView thisGridView = null;

	public TMoreUIWrapper(Activity context, FrameLayout layoutbottomContent)
	{
		this.parentActivity = context;
		this.layoutbottomContentOfParent = layoutbottomContent;

		// The grid is built from createChatFunctionsData here in the constructor, so the item list
		// is fixed once the wrapper exists.
		thisGridView = new SimpleGridView(context, R.layout.chatting_plus_functions_gridview
				, R.id.chatting_plus_functions_gridview_id
				, R.layout.chatting_plus_functions_gridview_item
				, R.id.chatting_plus_functions_gridview_item_nameView
				, R.id.chatting_plus_functions_gridview_item_imageView
				, createChatFunctionsData());
		// 使GridView被单击时不产生有颜色区域出现。
		thisGridView.getGridview().setSelector(new ColorDrawable(Color.TRANSPARENT));

		// MATCH_PARENT in both directions makes the grid fill the whole bottom area of the parent.
		layoutbottomContentOfParent.addView(thisGridView
				, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT
				, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 构建聊天添加-更多区中的功能列表数据（"照片"、"拍照"等图标的标题、图标和单击事件等）.
	 */
	private ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData()
	{
		ArrayList<SimpleGridView.DefaultElementDTO> chatFuntionsData = new ArrayList<SimpleGridView.DefaultElementDTO>();

		// The order of the adds sets the order of the grid items: photo, take photo, then voice.
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_IMAGE)
				, "照片"
				, parentActivity.getResources().getDrawable(R.drawable.cxzp)));

		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_PHOTO)
				, "拍照"
				, parentActivity.getResources().getDrawable(R.drawable.cxpz)));

		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_REALTIME_VOICE_CHAT)
				, "语音"
				, parentActivity.getResources().getDrawable(R.drawable.cxyy)));
		return chatFuntionsData;
	}

	/**
	 * 构建带功能ID的分功能列表项的ItemAction动作定义对象.
	 */
	private SimpleGridView.DefaultItemAction createChatFunctionsAction(Activity context, int actionId)
	{
		// The anonymous action keeps the actionId it was given, so each item reports its own id
		// and ignores `caller`.
		return new SimpleGridView.DefaultItemAction(actionId)
		{
			@Override
			public void actionPerformed(Object caller)
			{
				fireChatFunctionsAction(actionId);
			}
		};
	}

	/**
	 * 聊天界面中“+”按钮单击弹出界面上点击各个功能按钮时会被触发的方法.
	 *
	 * @param actionId 动作ID
	 */
	protected abstract void fireChatFunctionsAction(int actionId);

	/**
	 * 更多/功能区的显示或隐藏处理.
	 */
	public void auto()
	{
		// Any state other than VISIBLE, including INVISIBLE, counts as hidden, so auto then calls
		// show.
		if(isShowing())
			hide();
		else
			show();
	}

	public void show()
	{
		layoutbottomContentOfParent.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		// GONE rather than INVISIBLE, so the hidden area takes no layout space.
		layoutbottomContentOfParent.setVisibility(View.GONE);
	}
	public boolean isShowing()
	{
		return layoutbottomContentOfParent.getVisibility() == View.VISIBLE;
	}
}
