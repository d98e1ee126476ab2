/*
 * Builds the post-login home screen, a TabActivity whose five tabs each host a separate feature
 * activity, and ties its lifecycle to the IM layer and to GeniusService. onCreate runs a health
 * check on MyApplication.appHealthCheckFlag first; when it is -1 the app relaunches its launcher
 * entry, exits and skips all further setup. Otherwise the activity registers with AppManager,
 * builds the tabs, triggers a one-time alarm data load, and binds GeniusService through the
 * application context. onResume sets two chat-request observers on the transfer-data listener and
 * onPause clears them, so they are installed only while this screen is in the foreground.
 */
package com.solnodor.chengxinchat.logic.launch;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.eva.android.AppManager;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.alarm.AlarmsActivity;
import com.solnodor.chengxinchat.logic.chat_friend.FriendsListActivity;
import com.solnodor.chengxinchat.logic.chat_friend.impl.ObserverProvider;
import com.solnodor.chengxinchat.logic.destination.DestinationActivity;
import com.solnodor.chengxinchat.logic.more.MoreActivity;
import com.solnodor.chengxinchat.logic.yaoyue.YaoyueActivity;
import com.solnodor.chengxinchat.service.GeniusService;

import java.util.Observer;

/**
 * App登陆后的主入口界面（它是一个Tab导航界面，将原来的各个功能模块导航展示出来）。
 * 
 * @see MoreActivity
 * @see FriendsListActivity
 */
public class PortalActivity extends TabActivity
{

	private final String TAG = PortalActivity.class.getSimpleName();
	
	/** 本Activity显示时，用于监听视频聊天请求的观察者 */
	private Observer videoChatRequestObserver = new ObserverProvider.VideoChatRequestObserver(this);
	/** 本Activity显示时，用于监听(即时)语音聊天请求的观察者 */
	private Observer realTimeVoiceChatRequestForNotInChatUIObserver = 
			new ObserverProvider.RealTimeVoiceChatRequestForNotInChatUIObserver(this);
	
	/** 本界面的导航栏对象 */
	private TabHost tabNavigator;

	/**
	 * Set by serviceConnection once the asynchronous bind completes and reset to null on
	 * disconnect, so it can be null at any time.
	 */
	private GeniusService boundService;

	// 按返回键时退出登录
	@Override
	public void onBackPressed() {
		// The default back behaviour is never invoked, so pressing back logs the user out instead
		// of just closing this screen.
		LoginActivity.doLogout(this, true, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate has to run before the early return below, because Android requires it
		// even for an activity that finishes at once.
		super.onCreate(savedInstanceState);
		
		//app「现场检查」（因为是首界面所以得加在这里）
		if(appHealthCheckInvalid())
			return;
		
		// Registration happens only after the health check passes, so an instance finished by the
		// check is never added, although onDestroy still calls removeActivity for it.
		AppManager.getAppManager().addActivity(this);
		
		// 初始化本Activity
		init();
		
		doBindService();
	}

	
	@Override
	protected void onResume()
	{
		// 本Activity显示时，设置消息接收的「视频聊天请求」观察者
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setVideoChatRequestObserver(videoChatRequestObserver);
		// 本Activity显示时，设置消息接收的「语音聊天请求」观察者
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setRealTimeVoiceChatRequestForNotInChatUIObserver(
				realTimeVoiceChatRequestForNotInChatUIObserver);
		
		super.onResume();
	}
	
	/**
	 * Passing null here undoes what onResume installed, so while another screen covers this one
	 * these observers, which hold a reference to this activity, get no requests.
	 */
	@Override
	protected void onPause()
	{
		// 本Activity隐藏时，参数null表示将消息接收界面的「视频聊天请求」观察者通知停止
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setVideoChatRequestObserver(null);
		// 本Activity隐藏时，参数null表示将消息接收界面的「语音聊天请求」观察者通知停止
		MyApplication.getInstance(this).getIMClientManager().getTransDataListener().setRealTimeVoiceChatRequestForNotInChatUIObserver(null);
		
		super.onPause();
	}
	
	/**
	 * 初始化(Tab导航、事件监听等) 。
	 */
	private void init(){
		// getTabHost() below relies on this layout providing the TabHost that TabActivity looks
		// up.
		setContentView(R.layout.main_portal);
		
		// 初始化各Tab
		String TAB_TAG_YUE = "邀约";
		String TAB_TAG_FRIEND = "好友";
		String TAB_TAG_CHAT = "聊天";		
		String TAB_TAG_DESTINATION = "目的地";
		String TAB_TAG_MINE = "我";
		// The field has to be set before the addTab calls, because getTabSpec reads tabNavigator.
		tabNavigator = getTabHost();
		// Tabs are indexed in the order they are added; this first one is shown initially, which
		// is why the title is set to TAB_TAG_YUE further down.
		tabNavigator.addTab(getTabSpec(TAB_TAG_YUE, R.drawable.main_portal_tab_bg_yue, new Intent(this, YaoyueActivity.class)));
		tabNavigator.addTab(getTabSpec(TAB_TAG_FRIEND, R.drawable.main_portal_tab_bg_friend, new Intent(this, FriendsListActivity.class)));
		tabNavigator.addTab(getTabSpec(TAB_TAG_CHAT, R.drawable.main_portal_tab_bg_chat, new Intent(this, AlarmsActivity.class)));
		tabNavigator.addTab(getTabSpec(TAB_TAG_DESTINATION, R.drawable.main_portal_tab_bg_destination, new Intent(this, DestinationActivity.class)));
		tabNavigator.addTab(getTabSpec(TAB_TAG_MINE, R.drawable.main_portal_tab_bg_mine, new Intent(this, MoreActivity.class)));
		
		initListeners();
		initDatasForSystem();
		
		// 标题设为首个tab的名称
		setTitle(TAB_TAG_YUE);
		
		// 打开本界面时，加载一次提醒数据
		MyApplication.getInstance(PortalActivity.this).getIMClientManager().getAlarmsProvider().loadDatasOnce();
	}
	
	private void initListeners(){
		
	}
	
	private void initDatasForSystem(){
		
	}
	
	/**
	 * 将参数定义的图标、文字内容转成TabSpec对象，以便加到TabHost中去。
	 * 
	 * @param tag tab tag
	 * @param imgResId icon 的id
	 * @param intent 每一个tab页面所需要定义的Intent类型
	 * @return {@link TabHost.TabSpec}
	 */
	private TabHost.TabSpec getTabSpec(String tag, int imgResId, Intent intent) {
		// The same string serves as the tab's lookup tag and as its visible label, so renaming a
		// tab changes both.
		TabHost.TabSpec tabSpec = tabNavigator.newTabSpec(tag)
				.setIndicator(getTabItemView(imgResId, tag)).setContent(intent);
		return tabSpec;
	}

	/**
	 * 将参数定义的图标、文字转成TabSpec对象的View。
	 * 
	 * @param imgResId icon 的id
	 * @param text tab 文字
	 * @return {@link View}
	 */
	private View getTabItemView(int imgResId, String text) {
		// With a null parent, the layout params of the item's root view are not applied.
		View view = LayoutInflater.from(this).inflate(
				R.layout.main_portal_tab_item,
				null);

		ImageView imageView = (ImageView) view
				.findViewById(R.id.main_portal_tab_item_iconView);
		// The null checks let the item layout omit the icon or the text view without crashing.
		if (imageView != null) {
			imageView.setImageResource(imgResId);
		}

		TextView textView = (TextView) view
				.findViewById(R.id.main_portal_tab_item_textView);
		if (textView != null)
			textView.setText(text);

		return view;
	}
	

	/**
	 * app「现场检查」：若检测到APP异常现场，则重新启动入口界面并退出当前应用。
	 * 
	 * @return true表示APP异常须重启
	 */
	private boolean appHealthCheckInvalid()
	{
		// Stays false when the flag is not -1 and also when anything below throws, so a failing
		// check lets onCreate continue with normal setup.
		boolean quitApp = false;
		
		try{
			String myClassName = getClass().getSimpleName();
			// -1 表示检测到APP异常现场
			if(MyApplication.appHealthCheckFlag == -1){
				Log.w(TAG, "【APP异常现场检查-主】已在"+myClassName+"中检测到APP异常现场，马上进入异常重启逻辑（即接力跳转到闪屏入口界面【第2/2步】）。。。");
				
				Context ctx = MyApplication.getInstance();

				// The restart target is the package's launcher activity; NEW_TASK is needed
				// because it is started from the application context rather than an activity.
				Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(
						ctx.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);

				LoginActivity.systemExit(ctx, false);
				
				// Finishing keeps this instance off the back stack; onCreate then returns without
				// building any UI.
				finish();
				
				quitApp = true;
			}
			else
			{
				Log.d(TAG, "【APP异常现场检查-主】在"+myClassName+"中未检测到APP异常现场，什么也不需要做！（MyApplication.appHealthCheckFlag="
						+MyApplication.appHealthCheckFlag+"）");
			}
		}
		catch(Exception e){
			Log.w(TAG, e);
		}
		
		return quitApp;
	}
	
	// GeniusService相关绑定代码
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast only works when the service returns its LocalBinder, i.e. when it runs in
			// the same process.
			boundService = ((GeniusService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			boundService = null;
		}
	};
	
	protected void doBindService() {
		// The binding is made on the application context, so doUnbindService has to unbind through
		// the application context with this same connection object.
		getApplicationContext().bindService(
				new Intent(getApplicationContext(), GeniusService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}

	protected void doUnbindService() {

		try {
			// unbindService throws IllegalArgumentException when the connection is not registered,
			// for example after the health check skipped doBindService; the catch ignores that.
			getApplicationContext().unbindService(serviceConnection);

		} catch (Exception e) {
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();// 结束时，取消服务绑定

		AppManager.getAppManager().removeActivity(this);

	}

}
