// Stand-in for the UI helper library the app uses: a dialog with a spinner and a message.
package com.eva.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AProgressDialog extends Dialog
{
	public AProgressDialog(Context context, String message)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout ll = new LinearLayout(context);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setPadding(pad, pad, pad, pad);
		ll.addView(new ProgressBar(context));
		TextView tv = new TextView(context);
		tv.setText(message);
		tv.setPadding(pad, 0, 0, 0);
		ll.addView(tv);
		setContentView(ll);
	}
}
