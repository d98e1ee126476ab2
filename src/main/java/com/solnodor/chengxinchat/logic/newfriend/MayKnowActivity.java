/*
 * Lists people the user may know. The list view reuses the contact layout with a NewFriendAdapter
 * over the list field, and a GET on getFamiliarPeople for MyApplication.ID fills that list.
 * Tapping a row starts a friend-info query for its uid.
 */
package com.solnodor.chengxinchat.logic.newfriend;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.apputils.Validator;
import com.solnodor.chengxinchat.network.http.async.QueryFriendInfo;
import com.solnodor.chengxinchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 可能认识的人
 */

public class MayKnowActivity extends ActivityRoot {

    private ListView listView;

    private List<Map<String, Object>> list = new ArrayList<>();
    private NewFriendAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
    }

    private void initViews(){
        customeTitleBarResId = R.id.main_more_titleBar;
        setContentView(R.layout.newfriend_contact);
        setTitle("可能认识的人");

        listView = (ListView) this.findViewById(R.id.list);
        adapter = new NewFriendAdapter(this, list);
        listView.setAdapter(adapter);
        // Called only after adapter is assigned, since the response listener notifies it.
        getList();
    }

    private void initListeners(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows whose uid passes the mobile check open a query; other rows do nothing.
                String userName = list.get(position).get("uid").toString();
                // 判断uid是手机号还是邮箱
                if (Validator.isMobile(userName)) {
                    boolean isEmail = ToolKits.isEmail(userName);
                    QueryFriendInfo   info = new QueryFriendInfo(MayKnowActivity.this);
                    // The flag chooses the slot for the uid: the second (email) when true, the
                    // third (phone) when false, with the other left empty.
                    info.execute(isEmail, isEmail ? userName : "",
                                    isEmail ? "" : userName);
                }
            }
        });
    }

    private void getList(){
        TheAsyncTask task = new TheAsyncTask("GET", MyApplication.HTTP_ROOT + "/chengxinService/user/getFamiliarPeople?uid=" + MyApplication.ID);

        task.setGetResponseListener(new TheAsyncTask.GetResponse() {
            @Override
            public void Success(String str) {
                // Any reply other than "[]" is parsed as a JSON array of row maps and appended;
                // "[]" leaves the list empty with no message.
                if (!str.equals("[]")) {
                    list.addAll(DataTransfer.getListMapForJson(str));
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
