/*
 * Checks runtime permissions for the calling process. If all are held it runs the granted observer
 * at once; otherwise it asks the system for the missing ones. The public methods differ only in
 * which permissions they pass.
 */
package com.solnodor.chengxinchat.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.Observer;

/**
 * 运行时权限：权限都已拥有时运行granted观察者；否则向用户申请这些权限，并运行denied观察者
 * （可为null），用户授权后再次操作即可。
 */
public class PermissionManager
{
	/**
	 * Handed to requestPermissions, so the activity's onRequestPermissionsResult receives the
	 * answer under this code.
	 */
	private final static int REQUEST_CODE = 1001;

	public static void requestPermission_CAMERA(Activity activity, Observer granted, Observer denied)
	{
		requestPermissions(activity, granted, denied, Manifest.permission.CAMERA);
	}

	public static void requestPermission_RECORD_AUDIO(Activity activity, Observer granted, Observer denied)
	{
		requestPermissions(activity, granted, denied, Manifest.permission.RECORD_AUDIO);
	}

	public static void requestPermission_CAMERA_$_RECORD_AUDIO(Activity activity, Observer granted, Observer denied)
	{
		requestPermissions(activity, granted, denied, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	public static void requestPermission_READ_CONTACTS(Activity activity, Observer granted, Observer denied)
	{
		requestPermissions(activity, granted, denied, Manifest.permission.READ_CONTACTS);
	}

	private static void requestPermissions(Activity activity, Observer granted, Observer denied, String... permissions)
	{
		ArrayList<String> missing = new ArrayList<String>();
		for(String p : permissions)
		{
			// Each permission not granted to this process's pid and uid is added to missing.
			if(activity.checkPermission(p, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
				missing.add(p);
		}

		if(missing.isEmpty())
		{
			if(granted != null)
				granted.update(null, null);
			return;
		}

		// Below API level 23, Activity.requestPermissions does not exist and permissions are
		// granted at install. In that case only the denied observer runs, receiving the list of
		// missing permissions.
		if(Build.VERSION.SDK_INT >= 23)
			activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
		if(denied != null)
			denied.update(null, missing);
	}
}
