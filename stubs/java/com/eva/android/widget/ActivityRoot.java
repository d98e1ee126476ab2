// Stand-in for the UI helper library the app uses: the base activity with the custom title bar.
package com.eva.android.widget;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.FragmentActivity;

public class ActivityRoot extends FragmentActivity
{
	/** Id of the view in the app's layout that gets the title bar; set before setContentView. */
	protected int customeTitleBarResId = 0;
	/** When true the back key sends the user to the home screen instead of closing. */
	protected boolean goHomeOnBackPressed = false;

	private CustomeTitleBar customeTitleBar = null;

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		customeTitleBar = null;
		View holder = customeTitleBarResId == 0 ? null : findViewById(customeTitleBarResId);
		if (holder == null)
			return;
		customeTitleBar = new CustomeTitleBar(this);
		if (holder instanceof ViewGroup)
		{
			((ViewGroup) holder).addView(customeTitleBar
					, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		else
		{
			// A plain view is replaced by the bar, which keeps its place, size and id.
			ViewGroup parent = (ViewGroup) holder.getParent();
			int index = parent.indexOfChild(holder);
			parent.removeView(holder);
			customeTitleBar.setId(customeTitleBarResId);
			parent.addView(customeTitleBar, index, holder.getLayoutParams());
		}
	}

	public CustomeTitleBar getCustomeTitleBar()
	{
		return customeTitleBar;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		if (customeTitleBar != null)
			customeTitleBar.setTitle(title);
	}

	/** The string of that resource id. */
	public String $$(int resId)
	{
		return getString(resId);
	}

	@Override
	public void onBackPressed()
	{
		if (goHomeOnBackPressed)
			startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		else
			super.onBackPressed();
	}
}
