/*
 * Shows the user's chengxinbi balance and a list of purchase records, and opens CXBDialog to lead
 * into WXPayEntryActivity. The balance comes from a POST to getCoins whose callback writes it into
 * the local user info and then calls refreshData, which copies it into the cxb TextView. Purchase
 * rows come from one GET, are appended to the list backing CXBAdapter, and the adapter is then
 * notified. refreshData needs cxb and userInfo, which initViews assigns, so the balance callback
 * from getData in onCreate has to arrive after initViews has run.
 */
package com.solnodor.chengxinchat.logic.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.DataTransfer;
import com.solnodor.chengxinchat.apputils.TheAsyncTask;
import com.solnodor.chengxinchat.dialog.CXBDialog;
import com.solnodor.chengxinchat.entity.RosterElementEntityT;
import com.solnodor.chengxinchat.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CXBActivity extends ActivityRoot {


    private CXBAdapter adapter;//适配器
    /**
     * The same list object is handed to CXBAdapter, so rows appended here appear once
     * notifyDataSetChanged is called.
     */
    private List<Map<String, Object>> list = new ArrayList<>();//数据集
    private Button btn;//弹窗按钮
    private ListView listView;//数据列表
    private RosterElementEntityT userInfo;//用户信息
    private TextView cxb;//乘信币数量

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getData();
        initViews();
        initListeners();
    }

    //获取数据
    private void getData() {
        //获取用户乘信币
        Map<String, String> map = new HashMap<>();
        map.put("uid", MyApplication.ID);
        TheAsyncTask doLoginTask = new TheAsyncTask<>("POST", MyApplication.HTTP_ROOT + "/chengxinService/user/getCoins", map);
        doLoginTask.setGetResponseListener(new TheAsyncTask.GetResponse() {
            @Override
            public void Success(String res) {
                // An empty response is ignored and the balance keeps its cached value.
                if (!res.equals("")) {
                    final Map<String, Object> ret = DataTransfer.getMapForJson(res);
                    if (ret.get("code").equals("200")) {
                        String msg = ret.get("msg").toString();
                        // msg must hold the balance as a decimal integer string; for example "35"
                        // becomes 35 and is then shown as "35", while any other text makes
                        // parseInt throw NumberFormatException.
                        MyApplication.getInstance(CXBActivity.this).getIMClientManager().getLocalUserInfoT().setChengxinbi(Integer.parseInt(msg));
                        refreshData();
                    }
                }
            }

        });
    }

    private void initViews() {
        customeTitleBarResId = R.id.main_more_titleBar;
        setContentView(R.layout.more_cxb);
        setTitle("乘信币");


        btn = (Button) findViewById(R.id.btn0_2);
        cxb = (TextView) findViewById(R.id.tv0_0);
        listView = (ListView) findViewById(R.id.list);

        adapter = new CXBAdapter(this, list);
        listView.setAdapter(adapter);

        // Must be assigned before refreshData on the next line reads it.
        userInfo = MyApplication.getInstance(CXBActivity.this).getIMClientManager().getLocalUserInfoT();

        // Shows the cached balance at once, before any server response arrives.
        refreshData();
        getOrderList();
    }

    //获取用户交易记录
    private void getOrderList() {
        // Only page 1 with pagesize 100 is requested, so at most 100 records are asked for and no
        // further pages are loaded.
        TheAsyncTask task = new TheAsyncTask<>("GET", MyApplication.HTTP_ROOT + "/chengxinService/order/getPurchaseList" + "?id=" + MyApplication.ID + "&pageindex=1&pagesize=100");


        task.setGetResponseListener(new TheAsyncTask.GetResponse() {
            @Override
            public void Success(String res) {
                if (!res.equals("")) {
                    Map<String, Object> ret = DataTransfer.getMapForJson(res);

                    // The "rows" value is turned back into a string with String.valueOf and parsed
                    // again into a list of maps.
                    List<Map<String, Object>> orderlist = DataTransfer.getListMapForJson(String.valueOf(ret.get("rows")));
                    // addAll appends; getOrderList runs only from initViews, once per onCreate, so
                    // resuming does not duplicate rows.
                    list.addAll(orderlist);

                    adapter.notifyDataSetChanged();
                }
            }

        });
    }

    //刷新显示
    private void refreshData() {
        cxb.setText(String.valueOf(userInfo.getChengxinbi()));
    }

    private void initListeners() {
        //点击按钮弹出乘信币对话框，确认后跳转到支付界面
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CXBDialog c = new CXBDialog();
                // The dialog receives the balance text as it is currently displayed.
                c.setStr(cxb.getText().toString());
                c.show(getSupportFragmentManager(), "cxb");

                c.getData(new CXBDialog.GetData() {
                    @Override
                    public void data(String i) {
                        Intent ii = new Intent();
                        Bundle b = new Bundle();
                        // The string the dialog returns is passed unchanged to WXPayEntryActivity
                        // under the "pay" key.
                        b.putString("pay", i);
                        ii.putExtras(b);
                        startActivity(ii.setClass(CXBActivity.this, WXPayEntryActivity.class));
                    }
                });
            }
        });

        //点击item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance is fetched again on every resume, so coming back from the pay screen can
        // show a new value; on first start this makes a second request after the one in onCreate.
        getData();
        refreshData();
    }


}
