// Stand-in for the UI helper library the app uses: an activity that loads its data in the
// background on create and shows it.
package com.eva.android;

import android.os.Bundle;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.framework.dto.DataFromServer;

public abstract class DataLoadableActivity extends ActivityRoot
{
	private boolean loadDataOnCreate = true;

	/** Runs initDataFromIntent, initViews, initListeners, then loadData when loadDataOnCreate. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initDataFromIntent();
		initViews();
		initListeners();
		if (loadDataOnCreate)
			loadData();
	}

	protected void initDataFromIntent()
	{
	}

	protected abstract void initViews();

	protected abstract void initListeners();

	/** Runs in the background; null means nothing to show. */
	protected abstract DataFromServer queryData(String... params);

	/** Gets the return value of a successful queryData on the main thread. */
	protected abstract void refreshToView(Object dataToView);

	public void setLoadDataOnCreate(boolean loadDataOnCreate)
	{
		this.loadDataOnCreate = loadDataOnCreate;
	}

	/** (Re)loads: queryData(params) in the background, then refreshToView. */
	protected void loadData(String... params)
	{
		new DataLoadingAsyncTask<String, Integer, DataFromServer>(this, false)
		{
			private boolean noData = false;

			@Override
			protected DataFromServer doInBackground(String... p)
			{
				DataFromServer dfs = queryData(p);
				noData = dfs == null;
				return dfs;
			}

			@Override
			protected void onPostExecuteImpl(Object returnValue)
			{
				if (!noData)
					refreshToView(returnValue);
			}
		}.execute(params);
	}
}
