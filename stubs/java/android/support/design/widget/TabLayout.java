// Stand-in for the support design library's TabLayout the app uses: a row of tabs made from a
// ViewPager's page titles; tapping a tab shows its page and the current page's tab is marked.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabLayout extends LinearLayout
{
	private static final int SELECTED_COLOR = Color.rgb(0x2B, 0x6C, 0xB0);

	public TabLayout(Context context)
	{
		this(context, null);
	}

	public TabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setupWithViewPager(final ViewPager viewPager)
	{
		removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
		{
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, pad, 0, pad);
			tab.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					viewPager.setCurrentItem(position);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// Unlike the support library's TabLayout, which adds its page listener, this stub calls
		// setOnPageChangeListener, so a listener set earlier through that setter is replaced.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				select(position);
			}
		});
		select(viewPager.getCurrentItem());
	}

	private void select(int position)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == position);
			tab.setTextColor(i == position ? SELECTED_COLOR : Color.DKGRAY);
		}
	}
}
