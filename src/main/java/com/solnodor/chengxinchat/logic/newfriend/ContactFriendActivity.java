/*
 * Shows which of the device's address-book contacts are registered users. onCreate builds the list
 * view and an adapter over the shared list field, then installs the row click handler. It then
 * sets up a POST carrying the local uid and the contacts as JSON. Its listener parses the reply
 * into row maps, appends them to that same list and refreshes the adapter.
 */
package com.solnodor.chengxinchat.logic.newfriend;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.eva.android.widget.ActivityRoot;
import com.google.gson.Gson;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.Devices;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.apputils.Validator;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;
import com.solnodor.chengxinchat.network.http.async.QueryFriendInfo;
import com.solnodor.chengxinchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * 通讯录好友列表界面
 */
public class ContactFriendActivity extends ActivityRoot {
	private ListView listView;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private ContactFriendAdapter adapter;
	private RosterElementEntityT userInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initViews must run first: the click handler and the response listener both use listView
		// and adapter, which it assigns.
		initViews();
		initListeners();
		dataSet();
	}
	private void dataSet(){
		userInfo=MyApplication.getInstance(this).getIMClientManager().getLocalUserInfoT();
		// The contact map is sent as one JSON string under "contactstr", next to the uid read from
		// the local user info.
		Map<String, String> map=Devices.getAddressList(this);
		Gson gson=new Gson();
		String conString=gson.toJson(map);
		Map<String, String> values=new HashMap<String, String>();
		values.put("uid", userInfo.getUid());
		values.put("contactstr", conString);
		TheAsyncTask task=new TheAsyncTask("POST", MyApplication.HTTP_ROOT + "/chengxinService/user/usersInContact", values);
		task.setGetResponseListener(new TheAsyncTask.GetResponse() {

			@Override
			public void Success(String str) {
				// An empty reply is reported as a network error and "[]" as no matching contacts;
				// anything else is parsed.
				if(str.equals("")){
					Toast.makeText(getApplicationContext(), "网络连接错误！", Toast.LENGTH_SHORT).show();
				}else if(!str.equals("[]")){
					// The reply is a JSON object whose keys are address-book names and whose
					// values are each one user's JSON. Each value becomes a row map with its key
					// stored under "name", e.g. {"A":{...}} gives one row whose "name" is "A".
					Map<String, Object> result=DataTransfer.getMapForJson(str);
					Set<Map.Entry<String,Object>> entrySet=result.entrySet();
					Iterator it=entrySet.iterator();
					while(it.hasNext()){
						Map<String, Object> friend=new HashMap<String, Object>();
						@SuppressWarnings("rawtypes")
						Map.Entry entry=(Map.Entry) it.next();
						friend=DataTransfer.getMapForJson(entry.getValue().toString());
						friend.put("name", entry.getKey());
						list.add(friend);
					}
					// The adapter holds this same list, so it only redraws after this
					// notification.
					adapter.notifyDataSetChanged();
				}else {
					Toast.makeText(getApplicationContext(), "无通讯录好友信息！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	private void initViews() {
		customeTitleBarResId = R.id.main_more_titleBar;
		setContentView(R.layout.newfriend_contact);
		setTitle("通讯录");
		listView = (ListView) findViewById(R.id.list);
		adapter = new ContactFriendAdapter(ContactFriendActivity.this, list);
		listView.setAdapter(adapter);

	}

	private void initListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				String userName = list.get(position).get("uid").toString();
				// 判断uid是手机号还是邮箱
				if (Validator.isMobile(userName)) {
					boolean isEmail = ToolKits.isEmail(userName);
					QueryFriendInfo   info = new QueryFriendInfo(ContactFriendActivity.this);
					// The flag picks the slot for the uid: the second (email) when true, the third
					// (phone) when false, with the other slot left empty.
					info.execute(isEmail, isEmail ? userName : "",
									isEmail ? "" : userName);
				}
			}
		});
	}
}
