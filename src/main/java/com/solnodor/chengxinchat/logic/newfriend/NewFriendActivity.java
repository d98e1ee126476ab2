/*
 * Entry screen for adding friends. Buttons open verification requests, the may-know list, the
 * contacts list behind a READ_CONTACTS request, and a QR scan behind a CAMERA request. A text box
 * accepts a mobile number, and a list shows same-train people fetched when the screen opens. Every
 * path that identifies a user ends in QueryFriendInfo.execute with an email flag and the two
 * strings. onActivityResult decrypts a request-code-1 result before the same query.
 */
package com.solnodor.chengxinchat.logic.newfriend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.AESUtils;
import com.solnodor.chengxinchat.apputils.AndroidUtils;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.apputils.Validator;
import com.solnodor.chengxinchat.network.http.async.QueryFriendInfo;
import com.solnodor.chengxinchat.permission.PermissionManager;
import com.solnodor.chengxinchat.utils.IntentFactory;
import com.solnodor.chengxinchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class NewFriendActivity extends ActivityRoot {
	private ListView listView;

	private ImageView btnRequests;
	private ImageView btnMayKnow;
	private ImageView btnContacts;
	private ImageView btnScan;
	private EditText editText;
	private Button add;

	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private NewFriendAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must precede the other two: the listeners attach to its views and the response
		// listener notifies its adapter.
		initViews();
		initListeners();
		getList();
	}
	private void getList() {
		// Requests same-train people for MyApplication.ID; the reply is parsed as a JSON array of
		// row maps.
		TheAsyncTask task = new TheAsyncTask("GET", MyApplication.HTTP_ROOT + "/chengxinService/user/getSameTrainPeople?uid=" + MyApplication.ID);
		task.setGetResponseListener(new TheAsyncTask.GetResponse() {
			@Override
			public void Success(String str) {
				// An empty reply is shown as a network error; "[]" leaves the list as it is.
				if (str.equals("")) {
					Toast.makeText(getApplicationContext(), "网络连接错误！", Toast.LENGTH_SHORT).show();
				} else {
					if (!str.equals("[]")) {
						list.addAll(DataTransfer.getListMapForJson(str));
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	private void initViews() {
		customeTitleBarResId = R.id.main_more_titleBar;
		setContentView(R.layout.newfriend);
		setTitle("新的好友");

		btnRequests = (ImageView) findViewById(R.id.btn1);
		btnMayKnow = (ImageView) findViewById(R.id.btn2);
		btnContacts = (ImageView) findViewById(R.id.btn3);
		btnScan = (ImageView) findViewById(R.id.btn4);
		editText = (EditText) findViewById(R.id.edittext);
		add = (Button) findViewById(R.id.addfriend);

		listView = (ListView) this.findViewById(R.id.list);
		adapter = new NewFriendAdapter(NewFriendActivity.this, list);
		listView.setAdapter(adapter);

	}

	private void initListeners() {
		btnRequests.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(
						IntentFactory.createVerificationRemindersActivityIntent(NewFriendActivity.this));
			}
		});
		btnMayKnow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转至可能认识的人
				Intent intent = new Intent(NewFriendActivity.this, MayKnowActivity.class);
				startActivity(intent);
			}
		});
		btnContacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The contacts screen is started from the observer passed to the permission
				// request, not directly from the click.
				PermissionManager.requestPermission_READ_CONTACTS(NewFriendActivity.this, new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						Intent intent = new Intent(NewFriendActivity.this, ContactFriendActivity.class);
						startActivity(intent);
					}
				}, null);

			}
		});
		btnScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Likewise the scanner is started from the observer of the camera permission
				// request.
				PermissionManager.requestPermission_CAMERA(NewFriendActivity.this, new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						AndroidUtils.scanQRCode(NewFriendActivity.this);
					}
				}, null);

			}
		});
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String temp = editText.getText().toString();
				// Typed input is accepted only as a mobile number, so an email address gets the
				// error toast, while a scanned code may also be an email.
				if (Validator.isMobile(temp)) {
					boolean isEmail = ToolKits.isEmail(temp);
					QueryFriendInfo   info = new QueryFriendInfo(NewFriendActivity.this);
					info.execute(isEmail, isEmail ? temp : "",
									isEmail ? "" : temp);
				}else {
					Toast.makeText(getApplicationContext(), "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String userName = list.get(position).get("uid").toString();
				// 判断uid是手机号还是邮箱
				if (Validator.isMobile(userName)) {
					boolean isEmail = ToolKits.isEmail(userName);
					QueryFriendInfo   info = new QueryFriendInfo(NewFriendActivity.this);
					info.execute(isEmail, isEmail ? userName : "",
									isEmail ? "" : userName);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1 with RESULT_OK and non-null data is handled; anything else is
		// ignored after the super call.
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						Bundle bundle = data.getExtras();
						// If decryption throws, userName stays empty and still goes through the
						// check below.
						String userName = "";
						try {
							userName = AESUtils.Decrypt(String.valueOf(bundle.get("codedContent")).trim());
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						// 判断uid是手机号还是邮箱
						if (Validator.isMobile(userName) || ToolKits.isEmail(userName)) {
							boolean isEmail = ToolKits.isEmail(userName);
							QueryFriendInfo info = new QueryFriendInfo(NewFriendActivity.this);
							info.execute(isEmail, isEmail ? userName : "", isEmail ? "" : userName);
						}else
							Toast.makeText(getApplicationContext(), "请扫描正确的二维码！", Toast.LENGTH_SHORT).show();
					}
				}
		}
	}
}
