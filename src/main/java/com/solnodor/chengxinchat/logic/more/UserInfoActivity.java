/*
 * Shows the signed-in user's profile (nickname, uid, sex, age, region, industry and avatar) and
 * lets the user edit the nickname, birthday, region and industry. Each edit opens a dialog, posts
 * the entered value with the user's id to the chat service, and only on a "200" reply changes the
 * matching field on the cached user objects and calls refreshData to redraw every row. The two
 * user objects are read once in initViews, so initViews must run before initListeners and
 * loadAvatar, which use the bound views and userInfo. Avatar taps open the full avatar image, and
 * avatar changes go through ProfileAvatarChangeWrapper, which receives this activity's results.
 */
package com.solnodor.chengxinchat.logic.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.dialog.ChangeAgeDialog;
import com.solnodor.chengxinchat.dialog.ChangeNameDialog;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;
import com.solnodor.chengxinchat.logic.more.avatar.AvatarHelper;
import com.solnodor.chengxinchat.logic.more.avatar.ProfileAvatarChangeWrapper;
import com.solnodor.chengxinchat.logic.more.avatar.ShowUserAvatar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles clicks on the editable rows itself through onClick; the avatar image gets its own
 * listener.
 */
public class UserInfoActivity extends ActivityRoot implements View.OnClickListener{

    private ImageView img;
    private RelativeLayout cName;
    private RelativeLayout cSex;
    private RelativeLayout cAge;
    private RelativeLayout qrCode;
    private RelativeLayout cRegion;
    private RelativeLayout cIndustry;

    private TextView nick;
    private TextView phone;
    private TextView sex;
    private TextView age;
    private TextView region;
    private TextView industry;

    /**
     * Source of nickname, sex and uid for the avatar; nickname edits are written back to this
     * reference.
     */
    private RosterElementEntity userInfo;
    /**
     * Source of the uid, age, region and industry rows; age, region and industry edits are written
     * back to this reference.
     */
    private RosterElementEntityT userInfoT;
    /**
     * Built in initViews and used only to forward activity results.
     */
    private ProfileAvatarChangeWrapper profilePhotoWrapper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
        loadAvatar();
    }

    // 初始化界面
    private void initViews() {
        super.customeTitleBarResId = R.id.main_more_titleBar;
        super.setContentView(R.layout.more_userinfo);
        super.setTitle("个人信息");

        nick = findViewById(R.id.tv0_1_1_1);
        phone = findViewById(R.id.tv0_1_1_3);
        sex = findViewById(R.id.tv0_1_1_5);
        age = findViewById(R.id.tv0_1_1_7);
        region = findViewById(R.id.region);
        industry = findViewById(R.id.industry);

        cName = findViewById(R.id.Lfv0_10);
        cName.setOnClickListener(this);
        cSex = findViewById(R.id.Lfv0_12);
        cSex.setOnClickListener(this);
        cAge = findViewById(R.id.Lfv0_13);
        cAge.setOnClickListener(this);
        qrCode = findViewById(R.id.Lfv0_14);
        qrCode.setOnClickListener(this);
        cRegion = findViewById(R.id.Lfv0_15);
        cRegion.setOnClickListener(this);
        cIndustry = findViewById(R.id.Lfv0_16);
        cIndustry.setOnClickListener(this);

        img= findViewById(R.id.main_more_settings_avatarView);

        // rainbowchat 个人头像模块
        profilePhotoWrapper = new ProfileAvatarChangeWrapper(this, findViewById(R.id.userinfopage));

        // Both objects are fetched once here; the click handlers later mutate these same
        // references instead of fetching again.
        userInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
        userInfoT = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfoT();

        // Runs after the views are bound and both user objects are loaded, because it dereferences
        // all of them.
        refreshData();
    }

    // 设置监听
    private void initListeners()
    {
        // Fetches the user again at tap time so the uid is current even if the cached userInfo
        // field was replaced elsewhere.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 获取当前用户 保证始终为最新
                RosterElementEntity u = MyApplication.getInstance(UserInfoActivity.this).getIMClientManager().getLocalUserInfo();

                // A null user means nobody is logged in, so the tap does nothing.
                if(u != null)
                    AvatarHelper.showAvatarImage(UserInfoActivity.this, u.getUser_uid(), null);
            }
        });
    }

    // 加载头像
    private void loadAvatar()
    {
        // Shows only the cached avatar at 120 by 120; with no user the view keeps its layout
        // default.
        if(userInfo != null) {
            // 用缓存的头像来初始化UI
            ShowUserAvatar s = new ShowUserAvatar(this, userInfo.getUser_uid(), (ImageView) findViewById(R.id.main_more_settings_avatarView), false, 120, 120);
            s.showCachedAvatar();
        }
    }

    // 刷新各种数据
    private void refreshData(){
        nick.setText(userInfo.getNickname());
        // The phone row is filled from userInfoT's uid, not from a separate phone field.
        phone.setText(userInfoT.getUid());

        if (userInfo.isMan()){
            sex.setText("男");
        }else {
            sex.setText("女");
        }

        // An age of 0 is shown as unset, which also covers anyone whose computed age is under one
        // year, because getAgeFromBirthTime returns 0 for them too.
        if (userInfoT.getAge()==0){
            age.setText("未设置");
        }else {
            age.setText(String.valueOf(userInfoT.getAge()));
        }

        // Only null counts as unset; an empty region string is displayed as an empty row.
        if (userInfoT.getRegion()==null){
            region.setText("未设置");
        }else {
            region.setText(userInfoT.getRegion());
        }

        if (userInfoT.getIndustry()==null){
            industry.setText("未设置");
        }else {
            industry.setText(userInfoT.getIndustry());
        }
    }

    /**
     * Every request code and result is passed to the avatar wrapper; this activity handles none of
     * them itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // rainbowchat 个人头像设置模块
        profilePhotoWrapper.onParantActivityResult(requestCode, resultCode, data);
    }

    // 设置监听
    @Override
    public void onClick(View v) {
        // The sex row is given this listener in initViews but has no case here, so tapping it does
        // nothing.
        switch (v.getId()){
            case R.id.Lfv0_10:
                ChangeNameDialog dialog = new ChangeNameDialog();
                dialog.setTitle("更改昵称");
                // Pre-fills the dialog with the nickname currently on screen.
                dialog.setNick(nick.getText().toString());
                dialog.show(getSupportFragmentManager(), "name");
                // The callback is registered after show; it receives the text the user confirmed
                // in the dialog.
                dialog.getData(new ChangeNameDialog.GetData() {
                    @Override
                    public void data(String str) {
                        Map<String,String> maps = new HashMap<>();
                        maps.put("id",MyApplication.ID);
                        maps.put("nick",str);
                        // Sends id and nick as form fields; the reply comes back through the
                        // listener set on the next line.
                        TheAsyncTask task = new TheAsyncTask<>("POST",MyApplication.HTTP_ROOT + "/chengxinService/user/modifyNick",maps);
                        task.setGetResponseListener(new TheAsyncTask.GetResponse() {
                            @Override
                            public void Success(String string) {
                                // An empty reply is dropped silently, with no toast and no local
                                // change.
                                if (!string.equals("")){
                                    Map<String, String> map = DataTransfer.getMapForJson(string);
                                    // Only code "200" changes local data; any other code shows the
                                    // failure toast and leaves the fields as they were.
                                    if (map.get("code").equals("200")){
                                        userInfo.setNickname(str);
                                        refreshData();
                                        Toast.makeText(getApplicationContext(),"修改成功",Toast.LENGTH_SHORT).show();
                                    }else {
                                        Toast.makeText(getApplicationContext(),"修改失败",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                });
                break;

            case R.id.Lfv0_13:
                ChangeAgeDialog ageDialog = new ChangeAgeDialog();
                ageDialog.show(getSupportFragmentManager(),"age");
                // The age dialog returns a birthday string, not an age.
                ageDialog.getAgeData(new ChangeAgeDialog.GetData() {
                    @Override
                    public void data(String age) {
                        Map<String,String> maps = new HashMap<>();
                        maps.put("id",MyApplication.ID);
                        // The raw string is sent as the birthday; the age is derived locally only
                        // after the server accepts it.
                        maps.put("birthday",age);
                        TheAsyncTask task = new TheAsyncTask<>("POST",MyApplication.HTTP_ROOT + "/chengxinService/user/modifyBirth",maps);
                        task.setGetResponseListener(new TheAsyncTask.GetResponse() {
                            @Override
                            public void Success(String string) {
                                if (!string.equals("")){
                                    Map<String, String> map = DataTransfer.getMapForJson(string);
                                    if (map.get("code").equals("200")){
                                        try {
                                            // If the string does not parse as yyyy-MM-dd, the
                                            // stack trace is printed and the old age stays, but
                                            // the success toast below still shows because the
                                            // server already accepted the change.
                                            userInfoT.setAge(getAgeFromBirthTime(stringToDate(age)));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        refreshData();
                                        Toast.makeText(getApplicationContext(),"修改成功",Toast.LENGTH_SHORT).show();
                                    }else {
                                        Toast.makeText(getApplicationContext(),"修改失败",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                });
                break;

            case R.id.Lfv0_15:
                ChangeNameDialog regionDialog = new ChangeNameDialog();
                regionDialog.setTitle("设置地区");
                // Reuses the nickname dialog for free text and pre-fills it with the displayed
                // region, which is "未设置" when no region is set.
                regionDialog.setNick(region.getText().toString());
                regionDialog.show(getSupportFragmentManager(), "name");
                regionDialog.getData(new ChangeNameDialog.GetData() {
                    @Override
                    public void data(String str) {
                        Map<String,String> maps = new HashMap<>();
                        maps.put("id",MyApplication.ID);
                        maps.put("region",str);
                        TheAsyncTask task = new TheAsyncTask<>("POST",MyApplication.HTTP_ROOT + "/chengxinService/user/setRegion",maps);
                        task.setGetResponseListener(new TheAsyncTask.GetResponse() {
                            @Override
                            public void Success(String string) {
                                if (!string.equals("")){
                                    Map<String, String> map = DataTransfer.getMapForJson(string);
                                    if (map.get("code").equals("200")){
                                        // Sets the region locally only after the server confirms
                                        // it, so the row never shows a value the server rejected.
                                        userInfoT.setRegion(str);
                                        refreshData();
                                        Toast.makeText(getApplicationContext(),"修改成功",Toast.LENGTH_SHORT).show();
                                    }else {
                                        Toast.makeText(getApplicationContext(),"修改失败",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                });
                break;

            case R.id.Lfv0_16:
                ChangeNameDialog industryDialog = new ChangeNameDialog();
                industryDialog.setTitle("设置行业");
                // Same pattern as the region row, pre-filled with the displayed industry text.
                industryDialog.setNick(industry.getText().toString());
                industryDialog.show(getSupportFragmentManager(), "name");
                industryDialog.getData(new ChangeNameDialog.GetData() {
                    @Override
                    public void data(String str) {
                        Map<String,String> maps = new HashMap<>();
                        maps.put("id",MyApplication.ID);
                        maps.put("industry",str);
                        TheAsyncTask task = new TheAsyncTask<>("POST",MyApplication.HTTP_ROOT + "/chengxinService/user/setIndustry",maps);
                        task.setGetResponseListener(new TheAsyncTask.GetResponse() {
                            @Override
                            public void Success(String string) {
                                if (!string.equals("")){
                                    Map<String, String> map = DataTransfer.getMapForJson(string);
                                    if (map.get("code").equals("200")){
                                        // Updates the cached industry before refreshData redraws
                                        // the whole page.
                                        userInfoT.setIndustry(str);
                                        refreshData();
                                        Toast.makeText(getApplicationContext(),"修改成功",Toast.LENGTH_SHORT).show();
                                    }else {
                                        Toast.makeText(getApplicationContext(),"修改失败",Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                });
                break;

            // The QR code row only opens another screen and makes no request.
            case R.id.Lfv0_14:
                Intent intent = new Intent(this,QRCodeActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Parses with the pattern yyyy-MM-dd, where MM is month and mm would be minutes; input that
     * does not match from its start throws ParseException, and with the default lenient parsing an
     * out-of-range month such as 13 rolls into the next year.
     */
    private Date stringToDate(String time) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");//注意月份是MM
        Date date = dateFormat.parse(time);
        return date;
    }

    /**
     * Returns completed years between birthTime and the current date, 0 for null, for a birth less
     * than a full year ago or for a future date. Example: born five years ago with the birthday
     * two months later in the year than today gives a year difference of 5, a month difference of
     * -2 and an age of 4.
     */
    public static int getAgeFromBirthTime(Date birthTime) {
        if (birthTime==null){
            return 0;
        }else {
            Calendar cal = Calendar.getInstance();
            // 当前时间年月日
            int yearNow = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so both sides add 1; the difference would be the same
            // without it, but the values then read as 1 to 12.
            int monthNow = cal.get(Calendar.MONTH) + 1;
            int dayNow = cal.get(Calendar.DAY_OF_MONTH);
            // 选中时间年月日
            cal.setTime(birthTime);
            // Read after cal.setTime, so the same Calendar now yields the birth date, which is why
            // the current values had to be taken first.
            int selectYear = cal.get(Calendar.YEAR);
            int selectMonth = cal.get(Calendar.MONTH) + 1;
            int selectDay = cal.get(Calendar.DAY_OF_MONTH);

            // The year difference is the upper bound of the age; the month and day checks below
            // can lower it by one.
            int yearMinus = yearNow - selectYear; // 默认为年之差
            int monthMinus = monthNow - selectMonth;
            int dayMinus = dayNow - selectDay;
            int age = yearMinus; // 默认为年之差

            // A birth year equal to or after the current year starts from 0 rather than a negative
            // number.
            if (yearMinus > 0)
                age = yearMinus;
            else // 年之差不为正时按0计
                age = 0;

            // 未到生日时 周岁 = 年之差减一
            if(monthMinus < 0) {
                // The birthday falls in a later month of the year, so it has not come yet this
                // year and one year is taken off.
                age--;
            } else if(monthMinus == 0) {
                // Same month: the age drops only if the birthday's day is still ahead, so on the
                // birthday itself the full year counts.
                if(dayMinus < 0) {
                    age--;
                }
            }

            // Clamps the case where age started at 0 and was then decremented, such as a birth
            // earlier this year in a later month, so the result is never negative.
            return Math.max(age, 0);
        }
    }
}
