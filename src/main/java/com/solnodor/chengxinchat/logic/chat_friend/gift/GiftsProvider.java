/*
 * Holds the gift data and the background tasks that exchange gifts and points with the server. One
 * lazily created instance owns two metadata objects, all gifts and the user's gift package, each
 * loaded on request only while not yet loaded, plus a cached score that callers set and read. Each
 * nested task looks up the local user, calls an HttpRestHelper endpoint in doInBackground, and
 * reports on the main thread through an Observer or empty hook methods that subclasses override.
 * In the send and convert tasks the server's result code picks the hook. The two load tasks
 * receive their metadata object and observer as execute parameters.
 */
package com.solnodor.chengxinchat.logic.chat_friend.gift;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.GiftProcessResult;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.GiftInPackageMeta;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.GiftsMeta;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;

import java.util.Observer;

/**
 * 礼物功能的提供者。
 * <p>
 * 本类被创建时即构造了礼物的两个元数据对象（{@link GiftsMeta}和{@link GiftInPackageMeta}），
 * 并提供对它们的访问接口，以及礼物相关的各个异步任务类。
 */
public class GiftsProvider
{
	private static final String TAG = GiftsProvider.class.getSimpleName();
	
	// 唯一静态实例（本类的单例）
	private static GiftsProvider instance = null;

	// 全部礼物的基本信息数据
	private GiftsMeta giftsMeta = null;

	// 用户礼物包中的礼物数据
	private GiftInPackageMeta giftInPackageMeta = null;
	
	// 当前积分数
	private int currentScore = 0;
	
	// 构造函数
	public GiftsProvider()
	{
		// Both objects start empty; their data comes later through the getters below or the load
		// tasks.
		giftsMeta = new GiftsMeta();
		giftInPackageMeta = new GiftInPackageMeta();
	}
	
	// 得到本类的唯一实例
	public static GiftsProvider getInstance()
	{
		// Created on the first call and returned unchanged afterwards.
		if(instance == null)
			instance = new GiftsProvider();
		return instance;
	}

	/**
	 * 得到礼物元数据（全部礼物信息数据）的缓存对象。
	 * 
	 * @param loadDataIfNo 如传true，则当通过本方法拿到的对象尚未有过数据加载时则进行加载
	 */
	public GiftsMeta getGiftsMeta(boolean loadDataIfNo)
	{
		if(loadDataIfNo)
		{
			// loadDatas runs on the caller's thread and only while isHasLoaded is false; with
			// loadDataIfNo false the object is returned as is, loaded or not.
			if(giftsMeta != null && !giftsMeta.isHasLoaded())
				giftsMeta.loadDatas();
		}
		
		return giftsMeta;
	}
	
	/**
	 * 得到礼物包中的礼物元数据的缓存对象。
	 * 
	 * @param context 上下文参数对象
	 * @param loadDataIfNo 如传true，则当通过本方法拿到的对象尚未有过数据加载时则进行加载
	 */
	public GiftInPackageMeta getGiftInPackageMeta(boolean loadDataIfNo, Context context)
	{
		if(loadDataIfNo)
		{
			// Same rule as getGiftsMeta, except loading needs a Context.
			if(giftInPackageMeta != null && !giftInPackageMeta.isHasLoaded())
				giftInPackageMeta.loadDatas(context);
		}
		
		return giftInPackageMeta;
	}

	/**
	 * 设置当前积分数值
	 * @param currentScore
	 */
	public void setCurrentScore(int currentScore) {
		this.currentScore = currentScore;
	}

	/**
	 * 拿到当前积分数值
	 * @return
	 */
	public int getCurrentScore() {
		return currentScore;
	}

	/**
	 * 查询用户当前积分数值的异步任务类，完成后通过obsAfterLoadSucess回调积分值。
	 */
	public static class QueryScoreAsyncTask extends DataLoadingAsyncTask<Object,Integer,DataFromServer>
	{
		private Context parentActivity = null;
		private Observer obsAfterLoadSucess = null;

		public QueryScoreAsyncTask(Context parentActivity, Observer obsAfterLoadSucess)
		{
			super(parentActivity, false);
			this.parentActivity = parentActivity;
			this.obsAfterLoadSucess = obsAfterLoadSucess;
		}
		
		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// 先获取本地用户的user_uid
			RosterElementEntity localRee = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo();
			// 如果本地用户信息已存在，则进一步提交服务器流程
			if(localRee != null)
			{
				// The query uses the local user's user_uid; with no local user a failed
				// DataFromServer is returned instead.
				return HttpRestHelper.queryUserScoreFromServer(localRee.getUser_uid());
			}
			else
				return new DataFromServer().setSuccess(false);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The result arrives as a String and CommonUtils.getIntValue turns it into the int
			// given to the observer as data, with a null Observable.
			String scoreStr = (String)result;
			int score = CommonUtils.getIntValue(scoreStr);
			if(obsAfterLoadSucess != null)
				obsAfterLoadSucess.update(null, score);
		}
	}

	/**
	 * 向好友赠送礼物的后台任务类。
	 */
	public static class SubmitSendGiftAsyncTask extends AsyncTask<Object, Integer, DataFromServer>
	{

		private Context parentActivity = null;
		private String srcUid = null;
		private String destUid = null;
		private String giftIdent = null;
		
		/**
		 * The uids are used as given; the local-user lookup below only checks that someone is
		 * logged in.
		 */
		public SubmitSendGiftAsyncTask(Context parentActivity, String srcUid, String destUid, String giftIdent)
		{
			this.parentActivity = parentActivity;
			this.srcUid = srcUid;
			this.destUid = destUid;
			this.giftIdent = giftIdent;
		}
		
		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// 先获取本地用户的user_uid
			RosterElementEntity localRee = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo();
			// 如果本地用户信息已存在，则进一步提交服务器流程
			if(localRee != null)
			{
				// Posts the sender, receiver and gift ident; the parsed reply decides which hook
				// runs in onPostExecute.
				return HttpRestHelper.submitSendGiftToFriendFromServer(this.srcUid, this.destUid, this.giftIdent);
			}
			else
				return new DataFromServer().setSuccess(false);
		}

		@Override
		protected void onPostExecute(DataFromServer result)
		{
			// A null or failed result ends here with no hook and no log.
			if(result != null && result.isSuccess())
			{
				if(result.getReturnValue() == null)
				{
					Log.w(TAG, "result.getReturnValue()是空的，不是合法的返回数据！");
					return;
				}
				
				// The reply string is parsed into a result code and a value; the value is turned
				// into an int and passed to the hooks as _currentScore.
				GiftProcessResult gpr = HttpRestHelper.parseSendGiftToFriendFromServer((String)result.getReturnValue());
				// 服务端处理正确
				if(gpr.getResultCode() == 0)
				{
					// Code 0 means the server handled the gift.
					onPostExecute_sucess(CommonUtils.getIntValue(gpr.getResultValue()));
				}
				// 服务端更新数据出错
				else if(gpr.getResultCode() == 1)
				{
					// Code 1 is only logged; no hook runs, so the UI gets no notice.
					Log.e(TAG, "收到用户"+ this.srcUid +"发过来的礼物"+ this.giftIdent +", 但服务端在更新相关数据时出错了，gpr.getResultCode()="+gpr.getResultCode());
				}
				// 服务端返回错误码积分不足
				else if(gpr.getResultCode() == 2)
				{
					// Code 2 means not enough points and passes the current score.
					onPostExecute_scoreNotEnough(CommonUtils.getIntValue(gpr.getResultValue()));
				}
				// 服务端返回错误码其它错误
				else if(gpr.getResultCode() == 3)
				{
					onPostExecute_otherError(CommonUtils.getIntValue(gpr.getResultValue()));
				}
				// 未知错误
				else
				{
					// Any code other than 0 to 3 is logged with the same message as code 1.
					Log.e(TAG, "收到用户"+ this.srcUid +"发过来的礼物"+ this.giftIdent +", 但服务端在更新相关数据时出错了，gpr.getResultCode()="+gpr.getResultCode());
				}
			}
		}

		/**
		 * The three hooks do nothing here and run on the main thread; subclasses override them to
		 * update the UI.
		 */
		protected void onPostExecute_sucess(int _currentScore){};
		
		protected void onPostExecute_scoreNotEnough(int _currentScore){};
		
		protected void onPostExecute_otherError(int _currentScore){};
	}
	
	/**
	 * 礼品转换为积分的异步任务类。
	 *
	 */
	public static class GiftToJifenAsyncTask extends DataLoadingAsyncTask<Object,Integer,DataFromServer>
	{
		public GiftToJifenAsyncTask(Context parentActivity)
		{
			// Unlike the other tasks, this one is built with the exchanging message text.
			super(parentActivity,parentActivity.getString(R.string.chatting_gift_score_exchanging));
		}
		
		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// 先获取本地用户的user_uid
			RosterElementEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			// 如果本地用户信息已存在，则进一步提交服务器流程
			if(localRee != null)
			{
				// context comes from DataLoadingAsyncTask; the conversion is asked for the local
				// user's user_uid.
				return HttpRestHelper.submitGiftToJifenFromServer(localRee.getUser_uid());
			}
			else
				return new DataFromServer().setSuccess(false);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// A null return value is logged and the task stops with no hook.
			if(result == null)
			{
				Log.w(TAG, "result.getReturnValue()是空的，不是合法的返回数据！");
				return;
			}
			
			// The reply is parsed with the same parser as the send result.
			GiftProcessResult gpr = HttpRestHelper.parseSendGiftToFriendFromServer((String)result);
			// Any exception from reading the result or from an overridden hook is caught and
			// logged here, so it never leaves the task.
			try
			{
				// 服务端处理正确
				if(gpr.getResultCode() == 0)
					onPostExecute_sucess(CommonUtils.getIntValue(gpr.getResultValue()));
				// 服务端返回错误码其它错误
				else if(gpr.getResultCode() == 3)
					onPostExecute_error(CommonUtils.getIntValue(gpr.getResultValue()));
				// 未知错误：只打印，不提示
				else
					Log.e(TAG, "服务端在礼品转积分时出错了，gpr.getResultCode()="+gpr.getResultCode());
			}
			catch(Exception e)
			{
				Log.e(GiftsProvider.class.getSimpleName(), e.getMessage(), e);
			}
		}

		protected void onPostExecute_sucess(int _currentScore){};
		protected void onPostExecute_error(int _currentScore){};
	}
	
	/**
	 * 加载礼物元数据的后台任务类（obsAfterLoadSucess中可以改变UI界面）。
	 *
	 */
	public static class LoadGiftsMetaAsyncTask extends DataLoadingAsyncTask<Object,Integer,GiftsMeta>
	{
		private Context parentActivity = null;
		private Observer obsAfterLoadSucess = null;
		
		public LoadGiftsMetaAsyncTask(Context parentActivity)
		{
			super(parentActivity, false);
			this.parentActivity = parentActivity;
		}
		
		@Override
		protected GiftsMeta doInBackground(Object... params)
		{
			// Exactly two params are expected, the metadata and then the observer; any other count
			// returns null and leaves the observer unset, so nothing is notified.
			if(params != null && params.length == 2)
			{
				GiftsMeta giftsMeta = (GiftsMeta) params[0];
				// The observer is stored during the background step and read later in
				// onPostExecuteImpl.
				this.obsAfterLoadSucess = (Observer) params[1];
				
				// 尚未加载过时才加载礼物元数据
				if(!giftsMeta.isHasLoaded())
					giftsMeta.loadDatas();
				
				return giftsMeta;
			}

			return null;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			GiftsMeta giftsMeta = (GiftsMeta)result;
			// The observer gets the same metadata object it was given, with a null Observable.
			if(obsAfterLoadSucess != null)
				obsAfterLoadSucess.update(null, giftsMeta);
		}
	}

	/**
	 * 加载礼物包中礼物元数据的后台任务类（obsAfterLoadSucess中可以改变UI界面）。
	 *
	 */
	public static class LoadGiftInPackageMetaAsyncTask extends DataLoadingAsyncTask<Object,Integer,GiftInPackageMeta>
	{
		private Context parentActivity = null;
		private Observer obsAfterLoadSucess = null;
		
		public LoadGiftInPackageMetaAsyncTask(Context parentActivity)
		{
			super(parentActivity, false);
			this.parentActivity = parentActivity;
		}
		
		@Override
		protected GiftInPackageMeta doInBackground(Object... params)
		{
			// Same two-param contract as LoadGiftsMetaAsyncTask, except the package data loads
			// with the task's Context.
			if(params != null && params.length == 2)
			{
				GiftInPackageMeta packageMeta = (GiftInPackageMeta) params[0];
				this.obsAfterLoadSucess = (Observer) params[1];
				
				// 尚未加载过时才加载礼物包元数据
				if(!packageMeta.isHasLoaded())
					packageMeta.loadDatas(parentActivity);
				
				return packageMeta;
			}
			
			return null;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			GiftInPackageMeta packageMeta = (GiftInPackageMeta)result;
			if(obsAfterLoadSucess != null)
				obsAfterLoadSucess.update(null, packageMeta);
		}
	}
}
