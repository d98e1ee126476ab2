/*
 * Application subclass that the rest of the app reaches statically: onCreate builds the single
 * IMClientManager on the main thread, and getInstance exposes it along with a lazily made upload
 * manager. Server settings and the logged-in user's basic data live in public static fields, so
 * they return to their initial values whenever the process restarts, which is how
 * appHealthCheckFlag is back at -1 after a restore.
 */
package com.solnodor.chengxinchat;

import android.app.Application;
import android.content.Context;

import com.solnodor.chengxinchat.network.http.bigfile.BigFileUploadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 乘信的Application：持有服务器地址的设置、登录用户的基本信息，以及IM客户端的管理者。
 */
public class MyApplication extends Application
{
	/** HTTP服务的根地址（其后接接口路径） */
	public static String HTTP_ROOT = "http://127.0.0.1:8081";
	/** IM服务器的地址和端口 */
	public static String IM_SERVER_HOST = "127.0.0.1";
	public static int IM_SERVER_PORT = 8082;

	/** 登录用户的id（即其手机号，同 phoneNum） */
	public static String ID = null;
	/** 登录用户的手机号 */
	public static String phoneNum = null;
	/** 登录用户给好友的备注：好友uid → 备注（""为没有备注），登录时从服务端取得 */
	public static Map<String, String> REMARKS = new HashMap<String, String>();
	/** 微信开放平台的AppID（分享用） */
	public static String wxAppID = "wx_chengxinchat";
	/** “我的邀约”页要打开的分页 */
	public static String page = "";
	/** 非0表示应邀时的车票照片已发出 */
	public static int back = 0;
	/**
	 * APP现场检查标识：-1 表示APP是被系统直接恢复到主界面的（没经过登录入口），须重新启动；
	 * 经过登录入口后为0。
	 */
	public static int appHealthCheckFlag = -1;

	/**
	 * Set in onCreate; getInstance() returns null if called before that.
	 */
	private static MyApplication instance = null;

	private IMClientManager imClientManager = null;
	private BigFileUploadManager bigFileUploadManager = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		// 在主线程上创建，IM事件的处理也就在主线程上
		imClientManager = new IMClientManager(this);
	}

	/**
	 * The cast only succeeds while the manifest names this class as the application.
	 */
	public static MyApplication getInstance(Context context)
	{
		return (MyApplication) context.getApplicationContext();
	}

	/** 不便取得Context的地方用它取得Application */
	public static MyApplication getInstance()
	{
		return instance;
	}

	public IMClientManager getIMClientManager()
	{
		return imClientManager;
	}

	/**
	 * Created on the first request and then kept for the life of the process.
	 */
	public BigFileUploadManager getBigFileUploadManager()
	{
		if(bigFileUploadManager == null)
			bigFileUploadManager = new BigFileUploadManager();
		return bigFileUploadManager;
	}
}
