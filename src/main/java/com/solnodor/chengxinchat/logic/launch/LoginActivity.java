/*
 * Login screen plus the app's logout and exit routines. Login first posts the phone number and
 * password to the HTTP service on a background task; on success it stores the user globally, saves
 * the credentials, then logs into the IM server and moves to the portal screen only when the IM
 * layer reports success. Logout runs the IM logout in the background, then on the UI thread clears
 * the global user state and releases the IM manager before returning here, running a caller's
 * callback, or ending the process.
 */
package com.solnodor.chengxinchat.logic.launch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.solnodor.chengxinchat.IMClientManager;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 登录界面（APP的入口）：以手机号和密码先登录HTTP服务，再登录IM服务器，成功后进入主界面。
 * 登录过的手机号和密码保存在 SharedPreferences "USERINFO" 中，下次填好。
 */
public class LoginActivity extends Activity
{
	private static final String TAG = LoginActivity.class.getSimpleName();

	private static final String PREFS_USERINFO = "USERINFO";

	private EditText viewUid = null;
	private EditText viewPassword = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 经过了入口，主界面的「现场检查」由此通过
		MyApplication.appHealthCheckFlag = 0;

		setContentView(R.layout.login_form);
		viewUid = (EditText) findViewById(R.id.login_form_uidEdit);
		viewPassword = (EditText) findViewById(R.id.login_form_passwordEdit);

		// The fields are prefilled from the last successful login and stay empty on first run.
		SharedPreferences sp = getSharedPreferences(PREFS_USERINFO, MODE_PRIVATE);
		viewUid.setText(sp.getString("uid", ""));
		viewPassword.setText(sp.getString("password", ""));

		findViewById(R.id.login_form_loginBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doLogin();
			}
		});
	}

	private void doLogin()
	{
		// Only the uid is trimmed; the password is sent exactly as typed.
		final String uid = viewUid.getText().toString().trim();
		final String password = viewPassword.getText().toString();
		if(uid.length() == 0)
		{
			WidgetUtils.showToast(this, getString(R.string.login_form_uid_empty), WidgetUtils.ToastType.WARN);
			return;
		}
		if(password.length() == 0)
		{
			WidgetUtils.showToast(this, getString(R.string.login_form_password_empty), WidgetUtils.ToastType.WARN);
			return;
		}

		new AsyncTask<Object, Integer, DataFromServer>()
		{
			@Override
			protected DataFromServer doInBackground(Object... params)
			{
				return HttpRestHelper.submitLoginToServer(uid, password);
			}

			@Override
			protected void onPostExecute(DataFromServer dfs)
			{
				// Runs on the UI thread; a user exists only when the request succeeded and its
				// returned JSON parsed into a user.
				RosterElementEntityT localUser = dfs.isSuccess() ? HttpRestHelper.parseLoginFromServer((String) dfs.getReturnValue()) : null;
				if(localUser == null)
				{
					// A successful request that failed to parse, or a failure without a message,
					// shows the generic network error; a failure that carries a string shows that
					// string as the reason.
					String reason = (dfs.isSuccess() || dfs.getReturnValue() == null)
							? getString(R.string.login_form_network_error) : (String) dfs.getReturnValue();
					WidgetUtils.showToast(LoginActivity.this, MessageFormat.format(getString(R.string.login_form_failure), reason)
							, WidgetUtils.ToastType.ERROR);
					return;
				}
				afterHttpLogin(localUser, password, (String) dfs.getReturnValue());
			}
		}.execute();
	}

	/** HTTP登录成功：记下登录用户，再登录IM，IM登录成功后进入主界面 */
	private void afterHttpLogin(RosterElementEntityT localUser, String password, String loginJson)
	{
		MyApplication.ID = localUser.getUser_uid();
		MyApplication.phoneNum = localUser.getUser_uid();
		// The remarks map is parsed from the same login response JSON that produced the user.
		MyApplication.REMARKS = HttpRestHelper.parseFriendRemarksFromLogin(loginJson);

		getSharedPreferences(PREFS_USERINFO, MODE_PRIVATE).edit()
				.putString("uid", localUser.getUser_uid()).putString("password", password).apply();

		IMClientManager im = MyApplication.getInstance(this).getIMClientManager();
		// Registered before login starts; when the IM layer signals success it opens the portal
		// screen and finishes this one, so back does not return to the form.
		im.getBaseEventListener().setLoginOkForLaunchObserver(new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				startActivity(new Intent(LoginActivity.this, PortalActivity.class));
				finish();
			}
		});
		im.login(localUser, password);
	}

	/**
	 * 退出登录。
	 *
	 * @param confirm 是否先让用户确认
	 * @param afterLogout 退出后要做的事；为null时回到登录界面
	 */
	public static void doLogout(final Activity activity, boolean confirm, final Observer afterLogout)
	{
		// exitApp is false on both paths here, so doLogout never ends the process.
		if(!confirm)
		{
			doLogoutNoConfirm(activity, false, afterLogout);
			return;
		}

		new AlertDialog.Builder(activity)
				.setTitle(R.string.login_logout_confirm_title)
				.setMessage(R.string.login_logout_confirm_message)
				.setPositiveButton(R.string.login_logout_confirm_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						doLogoutNoConfirm(activity, false, afterLogout);
					}
				})
				.setNegativeButton(R.string.login_logout_confirm_cancel, null)
				.show();
	}

	/**
	 * 不经确认地退出登录：断开IM，清空登录用户和所有数据。
	 *
	 * @param exitApp 退出登录后是否结束APP进程
	 * @param afterLogout 退出后要做的事；为null（且不结束APP）时回到登录界面
	 */
	public static void doLogoutNoConfirm(final Context context, final boolean exitApp, final Observer afterLogout)
	{
		final IMClientManager im = MyApplication.getInstance(context).getIMClientManager();
		new AsyncTask<Object, Integer, Object>()
		{
			@Override
			protected Object doInBackground(Object... params)
			{
				im.logout();
				return null;
			}

			@Override
			protected void onPostExecute(Object result)
			{
				// Global state is cleared on the UI thread, only after the background IM logout
				// has returned.
				MyApplication.ID = null;
				MyApplication.phoneNum = null;
				MyApplication.REMARKS = new HashMap<String, String>();
				im.release();

				// A non-null callback replaces the return to the login screen and receives null
				// for both arguments; with exitApp set, the process is still ended afterwards.
				if(afterLogout != null)
					afterLogout.update(null, null);
				else if(!exitApp)
				{
					Intent intent = new Intent(context, LoginActivity.class);
					// NEW_TASK with CLEAR_TASK drops every activity of the old session so back
					// can't reach them, and lets a non-Activity context start the screen.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
				}

				if(exitApp)
					systemExit(context, true);
			}
		}.execute();
	}

	/**
	 * 退出APP：清空IM的登录用户和所有数据。
	 *
	 * @param killProcess 是否结束APP进程
	 */
	public static void systemExit(Context context, boolean killProcess)
	{
		Log.i(TAG, "APP退出（killProcess=" + killProcess + "）");
		MyApplication.getInstance(context).getIMClientManager().release();
		// Without killProcess only the IM manager is released; the process and its activities keep
		// running.
		if(killProcess)
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** @return 本APP的版本号，取不到时为0 */
	public static int getAPKVersionCode()
	{
		// Uses the application instance, so it needs no Activity.
		Context context = MyApplication.getInstance();
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			// Any failure, including an unknown package name, yields 0 instead of an exception.
			return 0;
		}
	}
}
