// Stand-in for the UI helper library the app uses: the title bar ActivityRoot puts into the
// app's layout (back button, left and right general buttons, title text), built in code.
package com.eva.android.widget;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lays out in a row a back button that finishes the activity, a hidden left general button, a
 * title taking the remaining width and a hidden right general button; sizes convert from dp with
 * rounding.
 */
public class CustomeTitleBar extends LinearLayout
{
	private final Button leftBackButton;
	private final Button leftGeneralButton;
	private final TextView titleView;
	private final Button rightGeneralButton;

	public CustomeTitleBar(final Activity activity)
	{
		super(activity);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.rgb(0x2B, 0x6C, 0xB0));
		setMinimumHeight(dp(48));

		leftBackButton = button("返回");
		leftBackButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.finish();
			}
		});
		leftGeneralButton = button(null);
		leftGeneralButton.setVisibility(GONE);
		titleView = new TextView(activity);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		rightGeneralButton = button(null);
		rightGeneralButton.setVisibility(GONE);

		addView(leftBackButton, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(40)));
		addView(leftGeneralButton, new LayoutParams(dp(40), dp(40)));
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(rightGeneralButton, new LayoutParams(dp(40), dp(40)));
		setTitle(activity.getTitle());
	}

	private Button button(String text)
	{
		Button b = new Button(getContext());
		b.setText(text);
		b.setTextColor(Color.WHITE);
		b.setBackgroundColor(Color.TRANSPARENT);
		return b;
	}

	private int dp(int v)
	{
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setTitle(CharSequence title)
	{
		titleView.setText(title);
	}

	public void setLeftBackButtonVisible(boolean visible)
	{
		leftBackButton.setVisibility(visible ? VISIBLE : GONE);
	}

	public Button getLeftGeneralButton()
	{
		return leftGeneralButton;
	}

	public Button getRightGeneralButton()
	{
		return rightGeneralButton;
	}

	/** The bar itself, the layout that holds its buttons and title. */
	public LinearLayout getLayout()
	{
		return this;
	}
}
