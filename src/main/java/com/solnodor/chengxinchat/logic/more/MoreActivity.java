/*
 * Shows the "me" screen: the local user's avatar, nickname and chat ID, plus buttons that open the
 * user-info, CXB and settings screens. onCreate builds the views and listeners, then wraps the
 * avatar ImageView in a ShowUserAvatar whose download callback sets tryGetAvatarFromServer.
 * onResume calls refreshDatas, which reads that flag to decide whether the wrapper should still
 * ask the server before showing the cached avatar. onActivityResult redraws the avatar from cache
 * when a screen started with request code 1 returns RESULT_OK. VersionCheckAsyncTask sends the APK
 * version code to the server, then shows either an update dialog that starts AutoUpdateDaemon or a
 * notice that the version is current.
 */
package com.solnodor.chengxinchat.logic.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.AutoUpdateDaemon;
import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.common.dto.AutoUpdateInfoFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.launch.LoginActivity;
import com.solnodor.chengxinchat.logic.more.avatar.AvatarHelper;
import com.solnodor.chengxinchat.logic.more.avatar.ShowUserAvatar;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;

/**
 * “我”的界面
 *
 */
public class MoreActivity extends ActivityRoot
{
	// debug调式时的Tag
	private static final String TAG = MoreActivity.class.getSimpleName();
	
	/**
	 * 返回本界面时用于更新头像的请求码.
	 */
	public final int REQUEST_CODE_FOR_GO_TO_USER$ACTIVITY = 1;
	
	private ViewGroup currentUserBtn; // 当前用户信息view容器
	private Button msgToneBtn;
	private CheckBox msgToneChkBox;
	private Button userInfoBtn=null;
	private Button CXBBtn=null;
	private Button settingBtn=null;

	private ImageView viewlocalUserAvatar = null;
	/**
	 * Becomes true once the wrapper has received a downloaded avatar; refreshDatas reads it so
	 * that later resumes stop asking the server again.
	 */
	private boolean tryGetAvatarFromServer = false;
	/**
	 * Stays null when no local user existed in onCreate, and refreshDatas then skips all avatar
	 * drawing.
	 */
	private ShowUserAvatar showUserAvatarWrapper = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
      super.onCreate(savedInstanceState);

      initViews();
      initListeners();

      // With no local user, no avatar wrapper is created, so the avatar steps in refreshDatas are
      // skipped for this activity's lifetime.
      RosterElementEntity u = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
      if(u != null)
      {
         // The anonymous subclass hooks the download callback: it runs the parent handling first,
         // then records that a server copy has arrived.
         this.showUserAvatarWrapper = new ShowUserAvatar(this, u.getUser_uid(), viewlocalUserAvatar, true, 120, 120)
         {
            @Override
            protected void avatarUpdateForDownload(Bitmap b)
            {
                super.avatarUpdateForDownload(b);
                tryGetAvatarFromServer = true;   //用于判断下线用户的头像是否从服务端获得过，没有，就再获取一次比较好
            }
         };
      }
  }

  @Override
  protected void onResume()
  {
      super.onResume();
      // Refreshes on every resume rather than only on create, so changes made on the screens
      // opened from here show when the user comes back.
      refreshDatas();


  }

  private void initViews()
  {
      // goHomeOnBackPressed and customeTitleBarResId are fields inherited from ActivityRoot and
      // are set before setContentView; the title bar's back button is then hidden.
      this.goHomeOnBackPressed = true;
       this.customeTitleBarResId = R.id.main_more_titleBar;
      setContentView(R.layout.main_more);

       getCustomeTitleBar().setLeftBackButtonVisible(false);
      // 设置标题栏上的Title
     setTitle("我");

      currentUserBtn = (ViewGroup)findViewById(R.id.main_more_settings_currentUserBtn);
      viewlocalUserAvatar = (ImageView)findViewById(R.id.main_more_settings_avatarView);
      userInfoBtn = (Button) findViewById(R.id.main_more_settings_userInfoBtn);
      CXBBtn = (Button) findViewById(R.id.main_more_settings_CXBBtn);
      settingBtn = (Button) findViewById(R.id.main_more_settings_settingBtn);
  }

  private void initListeners()
  {
      // The avatar click reads the local user again at click time instead of capturing it, and
      // does nothing if none is set.
      this.viewlocalUserAvatar.setOnClickListener(
              new View.OnClickListener()
              {
                  @Override
                  public void onClick(View v)
                  {
                      RosterElementEntity u = MyApplication.getInstance(MoreActivity.this).getIMClientManager().getLocalUserInfo();
                      if(u != null)
                      {
                          AvatarHelper.showAvatarImage(MoreActivity.this, u.getUser_uid(), null);
                      }
                  }
              }
      );


      // The three buttons each use plain startActivity, so none of these screens comes back
      // through onActivityResult.
      this.userInfoBtn.setOnClickListener(
              new View.OnClickListener()
              {
                  @Override
                  public void onClick(View view)
                  {
                      MoreActivity.this.startActivity(new Intent(MoreActivity.this,UserInfoActivity.class));
                  }
              }
      );
      this.CXBBtn.setOnClickListener(
              new View.OnClickListener()
              {
                  @Override
                  public void onClick(View view)
                  {
                      MoreActivity.this.startActivity(new Intent(MoreActivity.this,CXBActivity.class));
                  }
              }
      );
      this.settingBtn.setOnClickListener(
              new View.OnClickListener()
              {
                  @Override
                  public void onClick(View view)
                  {
                      MoreActivity.this.startActivity(new Intent(MoreActivity.this,SettingActivity.class));
                  }
              }
      );

  }

  private void refreshDatas()
  {
      // Nickname and "Chat ID: <uid>" are rewritten from the current local user on each call; for
      // example, uid 10001 shows "Chat ID: 10001".
      RosterElementEntity u = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
      if(u != null)
      {
          ((TextView)findViewById(R.id.main_more_settings_currentUserInfoView)).setText(u.getNickname());
          ((TextView)findViewById(R.id.main_more_settings_kchatIdView)).setText("Chat ID: "+u.getUser_uid());
      }

      if(this.showUserAvatarWrapper != null)
      {
          // Until a download callback has fired, every refresh asks the server again; after one
          // has fired, refreshes show only the cached image.
          if(!tryGetAvatarFromServer)
              showUserAvatarWrapper.setNeedTryGetAvatarFromServer(true);//首次使用需要向服务端获取
          else
              showUserAvatarWrapper.setNeedTryGetAvatarFromServer(false); //如果之前尝试服务端更新获取到头像时，将不需要再从服务端获取了
          showUserAvatarWrapper.showCachedAvatar();
      }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
      // Cancelled or failed results return early and skip even the super call.
      if (resultCode != Activity.RESULT_OK)
      {
          return;
      }

      // A separate, short-lived ShowUserAvatar with false as its fourth argument redraws the same
      // view from cache; the long-lived wrapper and its flag are left untouched.
      if(requestCode== REQUEST_CODE_FOR_GO_TO_USER$ACTIVITY)
      {
  		RosterElementEntity u = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
  		if(u != null)
  		{
  			// 更新头像（因为可能上次头像是从服务器端下载的，现在却更换了）
  			ShowUserAvatar ls = new ShowUserAvatar(this, u.getUser_uid(), viewlocalUserAvatar, false, 120, 120);
  			ls.showCachedAvatar();
  		}
      }

      super.onActivityResult(requestCode, resultCode, data);
  }


  /**
   * Runs the version check through the base loading task with a loading message; onPostExecuteImpl
   * receives an Object and acts on it only when it is a String.
   */
  protected class VersionCheckAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
  {
      public VersionCheckAsyncTask()
      {
          super(MoreActivity.this, $$(R.string.main_more_version_check_loading));
      }

      /**
       * Sends the installed version code, turned into a decimal string by appending it to an empty
       * string, to the server's update check.
       */
      @Override
      protected DataFromServer doInBackground(Object... parems)
      {
          // 调用http接口
          return HttpRestHelper.submitCheckUpdateToServer(LoginActivity.getAPKVersionCode()+"");
      }

      @Override
      protected void onPostExecuteImpl(Object jsonOfResult)
      {
          if(jsonOfResult instanceof String)
          {
              // The JSON string is parsed into update info, and isNeedUpdate chooses between the
              // update prompt and the "already latest" notice.
              final AutoUpdateInfoFromServer aui = HttpRestHelper.parseCheckUpdateFromServer((String)jsonOfResult);

              // In the update prompt, choosing ignore closes the dialog with no listener, so
              // nothing is downloaded.
              if(aui.isNeedUpdate())
              {
                  Log.d(TAG, "isNeedUpdate?"+aui.isNeedUpdate()
                          +",getLatestClientAPKVercionCode="+aui.getLatestClientAPKVercionCode()
                          +",getLatestClientAPKFileSize="+aui.getLatestClientAPKFileSize()
                          +",getLatestClientAPKURL"+aui.getLatestClientAPKURL());

                  // 显示新版本提示给用户
                  AlertDialog.Builder builder = new AlertDialog.Builder(MoreActivity.this)
                          .setTitle($$(R.string.login_form_have_latest_version))
                          .setMessage($$(R.string.login_form_have_latest_version_descrption))
                          .setPositiveButton($$(R.string.login_form_have_latest_version_update_now), new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  // The daemon gets the server's latest version code, file size
                                  // and APK URL; any exception from doUpdate is shown as an error
                                  // toast and logged instead of leaving the click handler.
                                  AutoUpdateDaemon up = new AutoUpdateDaemon(MoreActivity.this,
                                          aui.getLatestClientAPKVercionCode(),
                                          aui.getLatestClientAPKFileSize(),
                                          aui.getLatestClientAPKURL());
                                  try
                                  {
                                      up.doUpdate();
                                  }
                                  catch(Exception e)
                                  {
                                      WidgetUtils.showToast(MoreActivity.this, $$(R.string.login_form_version_error), WidgetUtils.ToastType.ERROR);
                                      Log.d(TAG, "新版检查和下载时遇到错误，"+e.getMessage(), e);
                                  }
                              }
                          })
                          .setNegativeButton($$(R.string.login_form_have_latest_version_ignore), null);
                  builder.show();
              }
              // 否则本地版本就是最新的了
              else
              {
                  new AlertDialog.Builder(MoreActivity.this)
                          .setTitle(R.string.general_prompt)
                          .setMessage(R.string.main_more_version_check_is_latest)
                          .setPositiveButton(R.string.general_ok, null)
                          .show();
              }
          }
          else
          {
              // Any non-String result, null included, is only logged and the user sees no dialog.
              Log.e(TAG, "服务端返回了无效的登陆反馈信息，result="+jsonOfResult);
          }
      }
  }

}
