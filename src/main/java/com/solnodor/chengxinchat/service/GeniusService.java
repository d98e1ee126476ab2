/*
 * A bound service whose onBind always returns one LocalBinder, through which a client in the same
 * process reaches this service instance.
 */
package com.solnodor.chengxinchat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 登录后在主界面绑定的服务：使APP在后台时进程保持为有服务的进程，IM连接得以保持。
 */
public class GeniusService extends Service
{
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder
	{
		public GeniusService getService()
		{
			return GeniusService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
