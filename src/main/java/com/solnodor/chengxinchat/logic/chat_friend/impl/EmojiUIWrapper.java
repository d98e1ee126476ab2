/*
 * Builds a sixteen-cell emoji grid inside a chat screen's bottom container and shows, hides or
 * toggles that container. The constructor creates a SimpleGridView from createChatFunctionsData
 * and attaches it to the container. Each cell carries an action built by
 * createChatFunctionsAction, so a tap calls the subclass's fireChatFunctionsAction with that
 * cell's MORE_ACTION_EMOJI_ id. Visibility is read and set on the container itself, so anything
 * else placed in it is shown or hidden along with the grid.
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
 * Subclasses supply only fireChatFunctionsAction; this class builds, places and toggles the grid.
 */
public abstract class EmojiUIWrapper
{
	/**
	 * Ids 1 to 16 match drawables emoji1 to emoji16 one to one, in grid order.
	 * fireChatFunctionsAction receives one of these values, which tells which emoji was tapped.
	 */
	public static final int MORE_ACTION_EMOJI_1 = 1;
	public static final int MORE_ACTION_EMOJI_2 = 2;
	public static final int MORE_ACTION_EMOJI_3 = 3;
	public static final int MORE_ACTION_EMOJI_4 = 4;
	public static final int MORE_ACTION_EMOJI_5 = 5;
	public static final int MORE_ACTION_EMOJI_6 = 6;
	public static final int MORE_ACTION_EMOJI_7 = 7;
	public static final int MORE_ACTION_EMOJI_8 = 8;
	public static final int MORE_ACTION_EMOJI_9 = 9;
	public static final int MORE_ACTION_EMOJI_10 = 10;
	public static final int MORE_ACTION_EMOJI_11 = 11;
	public static final int MORE_ACTION_EMOJI_12 = 12;
	public static final int MORE_ACTION_EMOJI_13 = 13;
	public static final int MORE_ACTION_EMOJI_14 = 14;
	public static final int MORE_ACTION_EMOJI_15 = 15;
	public static final int MORE_ACTION_EMOJI_16 = 16;
	
	/**
	 * Assigned first in the constructor because createChatFunctionsData reads it to load each
	 * emoji drawable.
	 */
	protected Activity parentActivity = null;
	/** 聊天界面底部用于显示emoji表格的容器view */
	protected FrameLayout layoutbottomContentOfParent = null;
	/**
	 * Created once per wrapper and added to the container in the constructor; it is never removed
	 * here.
	 */
	protected SimpleGridView thisGridView = null;

	public EmojiUIWrapper(Activity context,FrameLayout layoutbottomContent)
	{
		parentActivity = context;
		layoutbottomContentOfParent = layoutbottomContent;
		
		// The grid reuses the chat plus-functions layouts. The last argument fixes which cells
		// appear and in what order.
		thisGridView = new SimpleGridView(context
			, R.layout.chatting_plus_functions_gridview
			, R.id.chatting_plus_functions_gridview_id
			, R.layout.chatting_plus_functions_gridview_item
			, R.id.chatting_plus_functions_gridview_item_nameView
			, R.id.chatting_plus_functions_gridview_item_imageView
			, createChatFunctionsData());
			
		// A transparent selector keeps a tapped cell from showing the default highlight.
		thisGridView.getGridview().setSelector(new ColorDrawable(Color.TRANSPARENT));  
		// The grid fills the container, so the container's visibility decides whether the emoji
		// panel is seen.
		layoutbottomContentOfParent.addView(thisGridView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
    /**
     * 创建emoji表格所需要显示的数据集合.
     *  
     * @return
     */
    private ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData() 
    {  
    	// Each cell has an empty label and only an image. The add order sets the positions, with
    	// emoji1 first and emoji16 last.
    	ArrayList<SimpleGridView.DefaultElementDTO> chatFuntionsData = new ArrayList<SimpleGridView.DefaultElementDTO>();  
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_1)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji1)));
        
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_2)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji2)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_3)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji3)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_4)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji4)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_5)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji5)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_6)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji6)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_7)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji7)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_8)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji8)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_9)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji9)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_10)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji10)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_11)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji11)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_12)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji12)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_13)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji13)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_14)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji14)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_15)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji15)));
    	
    	chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(
    			createChatFunctionsAction(parentActivity, MORE_ACTION_EMOJI_16)
    			, ""
    			, parentActivity.getResources().getDrawable(R.drawable.emoji16)));
    	
        return chatFuntionsData;  
    } 

    /**
     * actionId is captured in the anonymous class, so each cell reports its own id even though
     * this one method builds all sixteen actions.
     */
    private SimpleGridView.DefaultItemAction createChatFunctionsAction(final Activity context, final int actionId)
    {
        return new SimpleGridView.DefaultItemAction(actionId){
    		@Override
    		public void actionPerformed(Object obj)
    		{
    			// Calls the enclosing wrapper's abstract hook, so the subclass instance that built
    			// the grid handles the tap.
    			EmojiUIWrapper.this.fireChatFunctionsAction(actionId);
    		}
        };
    }
	
	/**
	 * 底部emoji布局工作状态下，其“具体项的点击”的消息回调.
	 * @param actionId
	 */
	protected abstract void fireChatFunctionsAction(int actionId);
	
	/**
	 * 根据当前显示状态，自动切换emoji显示与否
	 */
	public void auto()
	{
		// Only VISIBLE counts as showing. A container left INVISIBLE by other code is therefore
		// made visible here rather than hidden.
		if(isShowing())
			hide();
		else 
			show();
	}
	
	/**
	 * 显示emoji布局.
	 */
	public void show()
	{
		layoutbottomContentOfParent.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏emoji布局.
	 */
	public void hide()
	{
		// GONE rather than INVISIBLE frees the space the panel took in the chat layout.
		layoutbottomContentOfParent.setVisibility(View.GONE);
	}
	
	/**
	 * 判断emoji布局是否显示状态.
	 */
	public boolean isShowing()
	{
		return (layoutbottomContentOfParent.getVisibility() == View.VISIBLE);
	}
}
