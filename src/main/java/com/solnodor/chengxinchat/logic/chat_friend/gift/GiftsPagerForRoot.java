/*
 * Inflates a layout holding a ViewPager and a page-number area. setGifts splits the gifts into
 * pages of eight and has the subclass build a grid view for each page. A tap on any gift is passed
 * to the subclass's fireAction. Each call installs a new adapter over the prebuilt page views and
 * a new "current/total" label, replacing the previous ones.
 */
package com.solnodor.chengxinchat.logic.chat_friend.gift;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eva.android.widget.SimpleGridView;
import com.eva.android.widget.WidgetUtils;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.Gift;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 礼物的分页表格（ViewPager中每页一个礼物表格）：表格对象由子类创建，礼物被点击时交给子类处理。
 */
public abstract class GiftsPagerForRoot
{
	/** 每页显示的礼物数 */
	private static final int GIFTS_PER_PAGE = 8;

	protected Activity parentActivity = null;
	/** 父对象（是哪个朋友）的UID */
	protected String parentFriendUID = null;

	private View rootView = null;
	/** 页码显示区 */
	private ViewGroup layoutBottom = null;
	private ViewPager viewPager = null;

	public GiftsPagerForRoot(Activity context, String parentFriendUID, int layoutResId, int bottomLayoutId, int viewPagerId)
	{
		this.parentActivity = context;
		this.parentFriendUID = parentFriendUID;
		// Inflated without a parent, so the caller must add getRootView to its own layout.
		rootView = LayoutInflater.from(context).inflate(layoutResId, null);
		layoutBottom = (ViewGroup) rootView.findViewById(bottomLayoutId);
		viewPager = (ViewPager) rootView.findViewById(viewPagerId);
	}

	public View getRootView()
	{
		return rootView;
	}

	/** 用这些礼物重建各页表格 */
	public void setGifts(Collection<? extends Gift> gifts)
	{
		// Copied into a list so the gifts can be cut into pages with subList.
		ArrayList<Gift> all = new ArrayList<Gift>(gifts);
		final ArrayList<View> pages = new ArrayList<View>();
		// Example: 19 gifts give i = 0, 8 and 16, so the pages hold 8, 8 and 3 gifts and the label
		// starts at "1/3".
		for(int i = 0; i < all.size(); i += GIFTS_PER_PAGE)
		{
			ArrayList<SimpleGridView.DefaultElementDTO> pageData = new ArrayList<SimpleGridView.DefaultElementDTO>();
			for(final Gift g : all.subList(i, Math.min(i + GIFTS_PER_PAGE, all.size())))
			{
				pageData.add(new SimpleGridView.DefaultElementDTO(new SimpleGridView.DefaultItemAction(g)
				{
					@Override
					public void actionPerformed(Object caller)
					{
						// g is a fresh final variable on each pass, so each item's action reports
						// its own gift.
						fireAction(g);
					}
				}, g.getGift_name(), null));
			}
			pages.add(createGridViewObj(parentActivity, pageData));
		}

		viewPager.setAdapter(new PagerAdapter()
		{
			@Override
			public int getCount()
			{
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				// Each page's view is also its key, which is why instantiateItem returns the view
				// itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				// The views live in pages for the life of this adapter and are added again
				// whenever the pager brings a page back.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View) object);
			}
		});

		final TextView viewPageNo = new TextView(parentActivity);
		// Clearing the area first stops repeated calls from stacking old labels.
		layoutBottom.removeAllViews();
		layoutBottom.addView(viewPageNo);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				viewPageNo.setText((position + 1) + "/" + pages.size());
			}
		});
		// With no gifts there are no pages and the label is empty. Otherwise it shows the first
		// page, since onPageSelected has not fired yet.
		viewPageNo.setText(pages.isEmpty() ? "" : "1/" + pages.size());
	}

	/** 创建一页礼物的表格 */
	protected abstract SimpleGridView createGridViewObj(Activity context, ArrayList<SimpleGridView.DefaultElementDTO> childListDatas);

	/** 礼物被点击时 */
	protected abstract void fireAction(Gift gift);

	/** 礼物送出后的提示 */
	protected void showGiftSentHint(Gift gift)
	{
		// The string resource is used as a MessageFormat pattern, filled with the gift's name.
		WidgetUtils.showToast(parentActivity, MessageFormat.format(parentActivity.getString(R.string.chatting_gift_send_sucess)
				, gift.getGift_name()), WidgetUtils.ToastType.OK);
	}
}
