package com.solnodor.chengxinchat.logic.more;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.widget.ActivityRoot;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.AESUtils;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;
import com.solnodor.chengxinchat.logic.more.avatar.ShowQRAvatar;
import com.solnodor.chengxinchat.logic.more.avatar.ShowUserAvatar;

public class QRCodeActivity extends ActivityRoot {
    private RosterElementEntity userInfo;
    private RosterElementEntityT userInfo1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        initListeners();
    }

    private void initViews() {
        this.customeTitleBarResId = R.id.main_more_titleBar;
        setContentView(R.layout.more_qrcode);

        setTitle("二维码名片");

        userInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
        userInfo1 = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfoT();

        loadAvatar();

        TextView tv0_0_0_3 = (TextView) findViewById(R.id.tv0_0_0_4);
        TextView tv0_0_0_4 = (TextView) findViewById(R.id.tv0_0_0_5);

        tv0_0_0_3.setText(userInfo.getNickname());
        String str = "";
        if (userInfo1.getRegion() != null) {
            str = userInfo1.getRegion();
        }
        if (userInfo1.getIndustry() != null) {
            str = str + " " + userInfo1.getIndustry();
        }
        tv0_0_0_4.setText(str);

    }

    private void initListeners() {

    }

    private void loadAvatar() {
        if (userInfo != null) {
            ShowUserAvatar logic = new ShowUserAvatar(this, userInfo.getUser_uid(), (ImageView) this.findViewById(R.id.iv0_0_0_5), false, 100, 100);
            logic.showCachedAvatar();
            String md5String = "";
            try {
                md5String = AESUtils.Encrypt(userInfo1.getUid());
            } catch (Exception e) {
                e.printStackTrace();
            }
            String content = md5String;
            ShowQRAvatar logic1 = new ShowQRAvatar(this, userInfo.getUser_uid(), (ImageView) this.findViewById(R.id.iv0_0_0_1), false, 100, 100, content);// 增加图片
            logic1.showCachedAvatar();
        }
    }
}
