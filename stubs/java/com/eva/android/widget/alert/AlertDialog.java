// Stand-in for the UI helper library the app uses: its alert dialog, over the platform one.
package com.eva.android.widget.alert;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog
{
	public static class Builder
	{
		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context)
		{
			builder = new android.app.AlertDialog.Builder(context);
		}

		public Builder setTitle(int titleId)
		{
			builder.setTitle(titleId);
			return this;
		}

		public Builder setTitle(CharSequence title)
		{
			builder.setTitle(title);
			return this;
		}

		public Builder setMessage(int messageId)
		{
			builder.setMessage(messageId);
			return this;
		}

		public Builder setMessage(CharSequence message)
		{
			builder.setMessage(message);
			return this;
		}

		public Builder setView(android.view.View view)
		{
			builder.setView(view);
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(textId, listener);
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(text, listener);
			return this;
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			builder.setNeutralButton(text, listener);
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(textId, listener);
			return this;
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(text, listener);
			return this;
		}

		public android.app.AlertDialog show()
		{
			return builder.show();
		}
	}
}
