// Stand-in for the UI helper library the app uses: an AsyncTask with an optional progress dialog
// that hands the result of a successful server call to onPostExecuteImpl.
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.eva.framework.dto.DataFromServer;

public abstract class DataLoadingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	protected Context context;
	private String progressMessage;
	private boolean showProgress;
	private AProgressDialog progressDialog = null;

	public DataLoadingAsyncTask(Context context, String progressMessage)
	{
		this.context = context;
		this.progressMessage = progressMessage;
		this.showProgress = true;
	}

	public DataLoadingAsyncTask(Context context, boolean showProgress)
	{
		this(context, "加载中，请稍候...");
		this.showProgress = showProgress;
	}

	public DataLoadingAsyncTask<Params, Progress, Result> setShowProgress(boolean showProgress)
	{
		this.showProgress = showProgress;
		return this;
	}

	@Override
	protected void onPreExecute()
	{
		// A dialog needs a live activity window.
		if (showProgress && context instanceof Activity && !((Activity) context).isFinishing())
		{
			progressDialog = new AProgressDialog(context, progressMessage);
			progressDialog.show();
		}
	}

	/**
	 * A DataFromServer result gives its return value when it succeeded and an error toast when
	 * it failed; any other result is passed as it is.
	 */
	@Override
	protected void onPostExecute(Result result)
	{
		dismissProgress();
		if (result instanceof DataFromServer)
		{
			DataFromServer dfs = (DataFromServer) result;
			if (dfs.isSuccess())
				onPostExecuteImpl(dfs.getReturnValue());
			else
				WidgetUtils.showToast(context, "数据加载失败" + (dfs.getReturnValue() == null ? "！" : "：" + dfs.getReturnValue())
						, WidgetUtils.ToastType.ERROR);
		}
		else
			onPostExecuteImpl(result);
	}

	@Override
	protected void onCancelled()
	{
		dismissProgress();
	}

	private void dismissProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}

	protected abstract void onPostExecuteImpl(Object result);
}
