/*
 * Settings screen: four rows open other screens and the exit button logs out. initViews registers
 * the activity as the click listener for all five views, so onClick picks the action by view id.
 * Logout passes an observer to LoginActivity.doLogoutNoConfirm, and only when that observer is
 * notified are the stored login details wiped and the login screen started.
 */
package com.solnodor.chengxinchat.logic.more;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.launch.LoginActivity;
import com.solnodor.chengxinchat.logic.yaoyue.FeedbackActivity;
import com.solnodor.chengxinchat.logic.yaoyue.Help;
import com.solnodor.chengxinchat.logic.yaoyue.Safe;
import com.solnodor.chengxinchat.utils.IntentFactory;

import java.util.Observable;
import java.util.Observer;

public class SettingActivity extends ActivityRoot implements View.OnClickListener {
	private RelativeLayout safeCenter;
	private RelativeLayout safeMsg;
	private RelativeLayout feedback;
	private RelativeLayout help;
	private Button btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initListeners();
	}

	private void initViews() {
		this.customeTitleBarResId = R.id.main_more_titleBar;
		setContentView(R.layout.more_setting);
		setTitle("设置");
		safeCenter = (RelativeLayout) findViewById(R.id.Lfv0_00);
		safeCenter.setOnClickListener(this);
		safeMsg = (RelativeLayout) findViewById(R.id.Lfv0_01);
		safeMsg.setOnClickListener(this);
		help = (RelativeLayout) findViewById(R.id.Lfv0_02);
		help.setOnClickListener(this);
		feedback = (RelativeLayout) findViewById(R.id.Lfv0_03);
		feedback.setOnClickListener(this);
		btn = (Button) findViewById(R.id.exitbn);
		btn.setOnClickListener(this);
	}

	private void initListeners() {
	}

	@Override
	public void onClick(View v) {
		// Each case matches an id registered in initViews; any other id reaches default and does
		// nothing.
		switch (v.getId()) {
		case R.id.Lfv0_00:
			startActivity(new Intent(SettingActivity.this, SafeCenterActivity.class));
			break;
		case R.id.Lfv0_01:
			startActivity(new Intent(SettingActivity.this, Safe.class));
			break;
		case R.id.Lfv0_02:
			startActivity(new Intent(SettingActivity.this, Help.class));
			break;
		case R.id.Lfv0_03:
			startActivity(new Intent(SettingActivity.this, FeedbackActivity.class));
			break;
		case R.id.exitbn:
			// Nothing below runs at click time; the cleanup waits until doLogoutNoConfirm calls
			// this observer's update.
			LoginActivity.doLogoutNoConfirm(MyApplication.getInstance(), false, new Observer() {

				@Override
				public void update(Observable observable, Object data) {
					//清楚登陆信息
					SharedPreferences sp = getSharedPreferences("USERINFO",
							MODE_PRIVATE);
					// Clearing with apply removes every key in the private USERINFO preferences;
					// apply writes asynchronously, so the login screen can start before the change
					// reaches disk.
					SharedPreferences.Editor editor = sp.edit();
					editor.clear();
					editor.apply();
					// Starting an activity from the application context rather than an activity
					// requires FLAG_ACTIVITY_NEW_TASK.
					Context ctx=MyApplication.getInstance();
					Intent iLogin = IntentFactory.createLoginIntent(ctx);
					iLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(iLogin);
				}
			});
			break;
		default:
			break;
		}

	}
}
