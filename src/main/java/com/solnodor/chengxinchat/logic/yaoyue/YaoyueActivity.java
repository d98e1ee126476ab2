/*
 * Main invite screen: a two-tab pager holding MyInviteFragment and InviteListFragment, plus a
 * title-bar button that opens a floating menu with add-friend, QR scan, emergency and share
 * actions. onCreate fills the fragment list before init hands it to the pager adapter, so that
 * order must stay. If the local user has no sex set, a dialog asks for one and posts it, and the
 * local record is updated on success. A scanned code is decrypted and, if it reads as a mobile
 * number or an email, is used to look up that user.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eva.android.widget.ActivityRoot;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.AESUtils;
import com.solnodor.chengxinchat.apputils.AndroidUtils;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.apputils.Validator;
import com.solnodor.chengxinchat.apputils.WxShareUtils;
import com.solnodor.chengxinchat.dialog.ChangeSexDialog;
import com.solnodor.chengxinchat.dialog.SafeDialog;
import com.solnodor.chengxinchat.dialog.ShareDialog;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;
import com.solnodor.chengxinchat.logic.newfriend.NewFriendActivity;
import com.solnodor.chengxinchat.network.http.async.QueryFriendInfo;
import com.solnodor.chengxinchat.permission.PermissionManager;
import com.solnodor.chengxinchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class YaoyueActivity extends ActivityRoot {
    private Button btnAdd;
    private FloatMenu floatMenu_forAddButton = null;
    public WebView webView;
    private LinearLayout layout;
    /**
     * Tab labels, paired with fragments by index; both must keep the same length and order.
     */
    private String[] tabTitle = {"我的邀约", "去约单"};
    /**
     * Filled by setFrag before init builds the pager adapter from it.
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Local user record; its sex field is updated in place after a successful change.
     */
    private RosterElementEntity userInfo;
    /**
     * Fetched again each time the emergency item is chosen.
     */
    private RosterElementEntityT userInfoT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setFrag must come before init. The listener set in initListeners reads
        // floatMenu_forAddButton only when tapped, so creating the menu afterwards still works.
        setFrag();
        initViews();
        init();
        initListeners();
        initFloatMenu();
    }

    /**
     * 初始化显示组件。
     */
    protected void initViews() {
        // 启用按返回键退到Portal
        goHomeOnBackPressed = true;
        customeTitleBarResId= R.id.main_yue_titleBar;
        setContentView(R.layout.main_yue);
        getCustomeTitleBar().setLeftBackButtonVisible(false);
        setTitle("邀约");

        getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
        getCustomeTitleBar().getRightGeneralButton().setBackgroundResource(R.drawable.cxtjqj);
        layout=getCustomeTitleBar().getLayout();
        // The floating menu is anchored to this right-hand title-bar button.
        btnAdd=getCustomeTitleBar().getRightGeneralButton();

        userInfo = MyApplication.getInstance(YaoyueActivity.this).getIMClientManager().getLocalUserInfo();
        // Only an empty user_sex counts as unset and opens the picker.
        if (userInfo.getUser_sex().equals("")){
            ChangeSexDialog sexDialog=new ChangeSexDialog();
            sexDialog.setSex(0);
            sexDialog.show(getSupportFragmentManager(),"sex");
            sexDialog.getSexData(new ChangeSexDialog.GetData() {
                @Override
                public void data(final String sex) {
                    Map<String,String> map=new HashMap<>();
                    map.put("id",MyApplication.ID);
                    map.put("sex",sex);
                    TheAsyncTask theAsyncTask = new TheAsyncTask("POST", MyApplication.HTTP_ROOT + "/chengxinService/user/modifySex", map);
                    theAsyncTask.setGetResponseListener(new TheAsyncTask.GetResponse() {
                        @Override
                        public void Success(String content) {
                            // An empty response shows nothing. A code other than "200" shows a
                            // failure toast and leaves the local record unchanged.
                            if (!content.equals("")){
                                Map<String,Object> map=DataTransfer.getMapForJson(content);
                                if (map.get("code").equals("200")){
                                    if (sex.equals("男")){
                                        userInfo.setUser_sex("1");
                                    }else {
                                        userInfo.setUser_sex("0");
                                    }
                                    Toast.makeText(getApplicationContext(),"选择成功",Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(getApplicationContext(),"选择失败",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 设置各个Listener实现。
     */
    protected void initListeners() {
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示添加按下列表
                floatMenu_forAddButton.show();
            }
        });
    }


    /**
     * Action ids 1 to 4 are what the click handler switches on. List order only sets the display
     * order, so a new item needs its own id and a matching case.
     */
    private void initFloatMenu() {
        final ArrayList<MenuItem> menuItemList;
        menuItemList = new ArrayList<>();
        menuItemList.add(new MenuItem().setItem("添加朋友").setItemResId(R.drawable.cxtjpy2).setItemActionId(1));
        menuItemList.add(new MenuItem().setItem("扫一扫").setItemResId(R.drawable.cxsys2).setItemActionId(2));
        menuItemList.add(new MenuItem().setItem("紧急情况").setItemResId(R.drawable.cxjjqk).setItemActionId(3));
        menuItemList.add(new MenuItem().setItem("分享").setItemResId(R.drawable.cxfx2).setItemActionId(4));

        floatMenu_forAddButton = new FloatMenu(this, btnAdd);
        floatMenu_forAddButton.items(menuItemList);
        floatMenu_forAddButton.setOnItemClickListener(new FloatMenu.OnItemClickListener() {
            @Override
            public void onClick(View v, int menuItemPosition) {
                // The position picks the item from menuItemList, but its action id, not the
                // position, selects the case.
                MenuItem mi = menuItemList.get(menuItemPosition);
                if (mi != null) {
                    switch (mi.getItemActionId()) {
                        case 1:
                            startActivity(new Intent(YaoyueActivity.this, NewFriendActivity.class));
                            break;
                        case 2:
                            // The scanner is launched from the Observer callback passed to
                            // PermissionManager, not directly here.
                            PermissionManager.requestPermission_CAMERA(YaoyueActivity.this
                                    , new Observer() {
                                        @Override
                                        public void update(Observable o, Object data) {
                                            AndroidUtils.scanQRCode(YaoyueActivity.this);
                                        }
                                    }, null);
                            break;
                        case 3:
                            // Read again on every tap, so the dialog gets the current keynum.
                            userInfoT=MyApplication.getInstance(YaoyueActivity.this).getIMClientManager().getLocalUserInfoT();
                            SafeDialog safeDialog=new SafeDialog();
                            safeDialog.setNum(userInfoT.getKeynum());
                            safeDialog.show(getSupportFragmentManager(),"safe");
                            break;
                        case 4:
                            ShareDialog dialog = new ShareDialog();
                            dialog.show(getSupportFragmentManager(),"share");
                            dialog.getData(new ShareDialog.GetData() {
                                @Override
                                public void data(int flag) {
                                    Bitmap thumb_bmp= BitmapFactory.decodeResource(getResources(),R.drawable.icon);
                                    // The flag chosen in ShareDialog is passed straight through,
                                    // with the app id, a fixed link and title, and the launcher
                                    // icon as thumbnail.
                                    WxShareUtils.shareWeb(YaoyueActivity.this,MyApplication.wxAppID,flag,"http://www.share-site.example/","乘信相约","",thumb_bmp);
                                }
                            });
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode==RESULT_OK) {
            if (data!=null){
                Bundle bundle = data.getExtras();
                // With no extras this stays empty.
                String codedString="";
                if (bundle!=null){
                    codedString = bundle.getString("codedContent");
                }
                String phone_email="";
                // Any failure, including a null codedContent throwing on trim, is only logged and
                // leaves phone_email empty. An empty value fails both checks below and shows the
                // wrong-QR toast.
                try {
                    phone_email=AESUtils.Decrypt(codedString.trim());
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (Validator.isMobile(phone_email) || ToolKits.isEmail(phone_email)){
                    boolean isEmail= ToolKits.isEmail(phone_email);
                    // QueryFriendInfo gets (isEmail, email or "", mobile or ""). For example, a
                    // decoded mobile number gives (false, "", number).
                    new QueryFriendInfo(this).execute(isEmail,isEmail?phone_email:"",isEmail?"":phone_email);
                }else {
                    Toast.makeText(getApplicationContext(),"请扫描正确的二维码！",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    protected void init(){
        // Tabs take their labels from tabTitle and their pages from fragments, paired by index.
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);

        List<String> list_title = new ArrayList<String>();
        list_title.addAll(Arrays.asList(tabTitle));

        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments, list_title));
        // A limit of 2 covers both pages, so neither fragment is dropped when switching tabs.
        viewPager.setOffscreenPageLimit(2);
        // Tabs are built from the adapter's page titles, so the adapter must be set first.
        tabLayout.setupWithViewPager(viewPager);
    }


    /**
     * The order here defines the tab order: index 0 pairs with 我的邀约 and index 1 with 去约单.
     */
    private void setFrag(){
        MyInviteFragment frag1=new MyInviteFragment();
        InviteListFragment frag2=new InviteListFragment();
        fragments.add(frag1);
        fragments.add(frag2);
    }
}
