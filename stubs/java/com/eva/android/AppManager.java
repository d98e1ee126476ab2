// Stand-in for the UI helper library the app uses: keeps the app's open activities.
package com.eva.android;

import android.app.Activity;

import java.util.Stack;

public class AppManager
{
	private static final AppManager instance = new AppManager();
	private final Stack<Activity> activities = new Stack<Activity>();

	public static AppManager getAppManager()
	{
		return instance;
	}

	public void addActivity(Activity activity)
	{
		activities.add(activity);
	}

	public void removeActivity(Activity activity)
	{
		activities.remove(activity);
	}
}
