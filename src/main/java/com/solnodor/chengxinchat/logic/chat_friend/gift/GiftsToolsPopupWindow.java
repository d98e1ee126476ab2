/*
 * Bottom popup that hosts the gift panel. It inflates the popup layout, sets full width, focus, a
 * slide animation, a translucent background and keyboard resizing, then builds a
 * GiftsToolsUIWraper whose view lookups and close action go to this popup. Data loads only when
 * loadGiftsData is called, and the parent activity must forward its resume, pause and result
 * events, the last of which reloads the score. Lifting a finger above the content area dismisses
 * the popup.
 */
package com.solnodor.chengxinchat.logic.chat_friend.gift;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.solnodor.chengxinchat.R;

/**
 * 礼物工具面板弹窗。
 *
 */
public class GiftsToolsPopupWindow extends PopupWindow
{
	// 此popupwindow内容view引用
	private View mMenuView;
	
	// 面板的业务逻辑包装器
	private GiftsToolsUIWraper giftsToolsWrapper = null;
	
	// 父对象（是哪个朋友）的UID
	private String parentFriendUID = null;
	
	// 标识本面板是否只用于显示礼物包的标志位
	private boolean packageOnly = false;

	/**
	 * packageOnly and the friend's UID are only handed on to the wrapper built at the end of the
	 * constructor.
	 */
	public GiftsToolsPopupWindow(boolean _packageOnly, Activity activity, String _parentFriendUID)
	{
		super(activity);
		
		this.packageOnly = _packageOnly;
		this.parentFriendUID = _parentFriendUID;

		// 本弹窗要显示的view是由一XML文件中定义的界面内容，此处即是把这个XML中定义的view内容，实例为View对象
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.chatting_gift_main_popup, null);
		// Runs before setContentView and before the wrapper exists, so an override must not use
		// giftsToolsWrapper.
		this.initContentViewComponents(mMenuView);
		// 设置本弹窗的View
		this.setContentView(mMenuView);
		// 设置本弹窗的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置本弹窗的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置本弹窗可点击
		this.setFocusable(true);
		// 指定本弹窗的弹入弹出动画
		this.setAnimationStyle(R.style.widget_choice_item_popup_AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置本弹窗的背景
		this.setBackgroundDrawable(dw);
		// 点击内容区域以上的空白区域时关闭本弹窗
		mMenuView.setOnTouchListener(createCancelOnTouchOutOfMenuListener());
		// The keyboard may show with the popup, and the window resizes to make room for it.
		this.setInputMethodMode(INPUT_METHOD_NEEDED);
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// 实例化一个本面板的业务逻辑包装器
		giftsToolsWrapper = new GiftsToolsUIWraper(this.packageOnly, activity, this.parentFriendUID)
		{
			// The wrapper finds its views in this popup's content, so its ids must exist in
			// chatting_gift_main_popup.
			@Override
			protected View findViewById(int resId)
			{
				// 从本弹窗的内容view中拿id为参数resId标识的界面元素
				return mMenuView.findViewById(resId);
			}

			@Override
			protected void closeUI()
			{
				// Closing the panel from the wrapper dismisses this popup.
				GiftsToolsPopupWindow.this.dismiss();
			}
		};
	}

	/**
	 * 初始化本弹窗内的界面内容，由子类按需实现。
	 *
	 * @param mMenuView
	 */
	protected void initContentViewComponents(View mMenuView)
	{
	}

	/**
	 * 加载面板内的全部数据。
	 */
	public void loadGiftsData()
	{
		// 加载礼物发送界面要显示的内容
		giftsToolsWrapper.loadAllDataAsync(GiftsProvider.getInstance().getGiftsMeta(false), GiftsProvider.getInstance().getGiftInPackageMeta(false, this.getContentView().getContext()));
	}

	/**
	 * 创建触摸监听器：在弹窗内容区域以上的空白区域抬起手指时关闭弹窗，
	 * 并消费掉全部触摸事件。
	 *
	 * @return
	 */
	protected View.OnTouchListener createCancelOnTouchOutOfMenuListener()
	{
		return new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// 当点击到弹出层中的最上边以上范围（即是背景范围内）取消本弹窗
				int height = mMenuView.findViewById(R.id.chatting_gift_main_popup_popupContentLL).getTop();
				int y = (int) event.getY();
				// Only the finger-up event counts, so a drag that ends above the content still
				// dismisses.
				if (event.getAction() == MotionEvent.ACTION_UP)
			    {
					if (y < height)
					{
						GiftsToolsPopupWindow.this.dismiss();
					}
				}
				// Returning true claims the gesture, which the root view needs in order to receive
				// the later ACTION_UP.
				return true;
			}
		};
	}
	
	/**
	 * 创建点击后关闭本弹窗的监听器。
	 * 
	 * @return
	 */
	protected View.OnClickListener createCancelClickListener()
	{
		return new View.OnClickListener()
		{
			public void onClick(View v)
			{
				GiftsToolsPopupWindow.this.dismiss();
			}
		};
	}

	/**
	 * 关联本弹窗的Activity生命周期onResume()调用时的回调方法。
	 */
	public void forParentResume()
	{
		// Forwards the activity's resume to the wrapper; the owning activity must call this
		// itself.
		giftsToolsWrapper.onParentResume();
	}
	
	/**
	 * 关联本弹窗的Activity生命周期onPause()调用时的回调方法。
	 */
	public void forParentPause()
	{
		giftsToolsWrapper.onParentPause();
	}

	/**
	 * 关联本弹窗的Activity生命周期onActivityResult()调用时的回调方法。
	 */
	public void forParentActivityResult()
	{
		// 重新加载积分
		giftsToolsWrapper.loadScoreDataAsync();
	}
}
