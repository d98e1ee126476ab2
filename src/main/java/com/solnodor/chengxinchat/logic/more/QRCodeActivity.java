/*
 * Shows the local user's card: the cached avatar, a QR image, the nickname, and a line that joins
 * region and industry. initViews reads both local user records, the plain one and the extended
 * one, before calling loadAvatar. loadAvatar draws the avatar and passes an AES-encrypted uid from
 * the extended record to ShowQRAvatar, which fills the QR view.
 */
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
    /**
     * userInfo supplies the nickname and user_uid, while userInfoT supplies the region, the
     * industry and the uid that gets encrypted.
     */
    private RosterElementEntity userInfo;
    private RosterElementEntityT userInfoT;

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
        userInfoT = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfoT();

        loadAvatar();

        TextView nickView = (TextView) findViewById(R.id.tv0_0_0_4);
        TextView regionView = (TextView) findViewById(R.id.tv0_0_0_5);

        nickView.setText(userInfo.getNickname());
        // Region and industry are joined by a space, and each is skipped when null: region "A"
        // with industry "B" gives "A B", and a null region with industry "B" gives " B".
        String str = "";
        if (userInfoT.getRegion() != null) {
            str = userInfoT.getRegion();
        }
        if (userInfoT.getIndustry() != null) {
            str = str + " " + userInfoT.getIndustry();
        }
        regionView.setText(str);

    }

    private void initListeners() {

    }

    private void loadAvatar() {
        if (userInfo != null) {
            ShowUserAvatar userAvatar = new ShowUserAvatar(this, userInfo.getUser_uid(), (ImageView) this.findViewById(R.id.iv0_0_0_5), false, 100, 100);
            userAvatar.showCachedAvatar();
            // If encryption throws, the stack trace is printed and the QR wrapper still runs with
            // an empty string.
            String encryptedUid = "";
            try {
                encryptedUid = AESUtils.Encrypt(userInfoT.getUid());
            } catch (Exception e) {
                e.printStackTrace();
            }
            ShowQRAvatar qrCard = new ShowQRAvatar(this, userInfo.getUser_uid(), (ImageView) this.findViewById(R.id.iv0_0_0_1), false, 100, 100, encryptedUid);// 增加图片
            qrCard.showCachedAvatar();
        }
    }
}
