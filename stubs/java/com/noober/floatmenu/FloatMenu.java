// Stand-in for the popup-menu library the app uses: a popup list of MenuItems, shown at a screen
// point or below an anchor view; a tap closes it and reports the item's position.
package com.noober.floatmenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class FloatMenu extends PopupWindow
{
	public interface OnItemClickListener
	{
		void onClick(View v, int position);
	}

	private final Activity activity;
	private final View anchor;
	private final LinearLayout menuLayout;
	private OnItemClickListener onItemClickListener;

	public FloatMenu(Activity activity)
	{
		this(activity, null);
	}

	public FloatMenu(Activity activity, View anchor)
	{
		super(activity);
		this.activity = activity;
		this.anchor = anchor;
		menuLayout = new LinearLayout(activity);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		menuLayout.setBackgroundColor(Color.WHITE);
		setContentView(menuLayout);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void items(List<MenuItem> items)
	{
		menuLayout.removeAllViews();
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
		for (int i = 0; i < items.size(); i++)
		{
			final int position = i;
			MenuItem mi = items.get(i);
			TextView row = new TextView(activity);
			row.setText(mi.getItem());
			row.setTextColor(Color.BLACK);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad * 2, pad);
			row.setCompoundDrawablePadding(pad);
			if (mi.getItemResId() != 0)
				row.setCompoundDrawablesWithIntrinsicBounds(mi.getItemResId(), 0, 0, 0);
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
					if (onItemClickListener != null)
						onItemClickListener.onClick(v, position);
				}
			});
			menuLayout.addView(row);
		}
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener)
	{
		this.onItemClickListener = onItemClickListener;
	}

	/** Shows the menu with its top-left corner at that screen point. */
	public void show(Point point)
	{
		showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, point.x, point.y);
	}

	/** Shows the menu below the anchor view. */
	public void show()
	{
		showAsDropDown(anchor);
	}
}
