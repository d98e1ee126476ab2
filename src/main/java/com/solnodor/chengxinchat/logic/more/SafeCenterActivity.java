/*
 * Safety centre screen with two rows: one opens RecorderActivity, and the other opens
 * KeyContactDialog prefilled with the stored key contact name and number. When the dialog hands
 * back a name and number, they are POSTed together with the app's ID to the setKeyContact
 * endpoint. Only a JSON reply whose code is "200" copies them into the cached extended user record
 * and shows a success toast.
 */
package com.solnodor.chengxinchat.logic.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.dialog.KeyContactDialog;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;

import java.util.HashMap;
import java.util.Map;

public class SafeCenterActivity extends ActivityRoot {

    private LinearLayout recorderLayout,keyContactLayout;
    /**
     * Extended local user record, read once in initViews; it supplies the dialog's prefill and is
     * where a saved contact is written back, so the next dialog opens with the new values.
     */
    private RosterElementEntityT userInfo;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initViews();
        initListeners();
    }

    private void initViews() {
        this.customeTitleBarResId = R.id.main_more_titleBar;
        this.setContentView(R.layout.more_safecenter);
        this.setTitle("安全中心");

        this.recorderLayout=(LinearLayout)this.findViewById(R.id.layout1);
        this.keyContactLayout=(LinearLayout)this.findViewById(R.id.layout2);
        userInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfoT();

    }

    private void initListeners() {
        this.recorderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SafeCenterActivity.this.startActivity(new Intent(SafeCenterActivity.this,RecorderActivity.class));
            }
        });
        this.keyContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyContactDialog dialog = new KeyContactDialog();
                dialog.setName(userInfo.getKeycontact());
                dialog.setNumber(userInfo.getKeynum());
                dialog.show(getSupportFragmentManager(), "contact");
                // The data listener is set after show, and each name and number the dialog sends
                // back starts its own POST request.
                dialog.getKeyContactData(new KeyContactDialog.GetData() {
                    @Override
                    public void data(final String name, final String num) {
                        //接口需要的数据
                        Map<String, String> map = new HashMap<>();
                        map.put("id", MyApplication.ID);
                        map.put("keycontact", name);
                        map.put("keynum", num);
                        // The body fields are id, keycontact and keynum, and the URL is
                        // MyApplication.HTTP_ROOT plus the fixed setKeyContact path.
                        TheAsyncTask task = new TheAsyncTask<>("POST", MyApplication.HTTP_ROOT + "/chengxinService/suser/setKeyContact", map);
                        task.setGetResponseListener(new TheAsyncTask.GetResponse() {
                            @Override
                            public void Success(String result) {
                                // An empty reply shows no toast at all, and any code other than
                                // "200" shows the failure toast and leaves the cached record
                                // unchanged.
                                if (!result.equals("")) {
                                    Map<String, String> map = DataTransfer.getMapForJson(result);
                                    String code = map.get("code");
                                    if (code.equals("200")) {
                                        userInfo.setKeycontact(name);
                                        userInfo.setKeynum(num);
                                        Toast.makeText(getApplicationContext(), "添加成功！", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "添加失败！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
