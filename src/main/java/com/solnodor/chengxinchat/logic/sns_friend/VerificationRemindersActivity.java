/*
 * Shows the friend requests waiting for an answer and lets the user accept or refuse each one.
 * queryData fetches them from the server, and refreshToView parses the JSON string it receives
 * into the shared requests list. The inner adapter draws one row per entry from that list. A tap
 * on 同意 or 拒绝 calls answer, which sends the reply off the UI thread and, only when the send
 * returns 0, drops that entry from the list.
 */
package com.solnodor.chengxinchat.logic.sns_friend;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eva.android.DataLoadableActivity;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;
import com.solnodor.chengxinchat.network.http.HttpRestHelper;
import com.solnodor.chengxinchat.network.http.async.QueryOfflineBeAddFriendsReqAsync;

import java.util.ArrayList;

/**
 * 好友请求: the friend requests still waiting for this user's answer, as the server keeps them.
 * 同意 and 拒绝 send the answer over IM; an answered request leaves the list, and an accepted
 * requester joins the local roster at once (the server tells the requester).
 */
public class VerificationRemindersActivity extends DataLoadableActivity {
    /**
     * Backing list that the adapter reads by position; refreshToView replaces its contents and a
     * successful answer removes one entry, each followed by notifyDataSetChanged so the ListView
     * stays in step.
     */
    private ArrayList<RosterElementEntity> requests = new ArrayList<>();
    private RequestsAdapter adapter;

    @Override
    protected void initViews() {
        customeTitleBarResId = R.id.main_more_titleBar;
        setContentView(R.layout.sns_friend_verification_reminders);
        setTitle("好友请求");
        ListView listView = (ListView) findViewById(R.id.list);
        // The ListView shows this view instead of rows whenever the adapter count is 0, including
        // after the last request is answered.
        listView.setEmptyView(findViewById(R.id.empty));
        adapter = new RequestsAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected DataFromServer queryData(String... params) {
        return QueryOfflineBeAddFriendsReqAsync.queryOfflineBeAddFriendsReq(this);
    }

    @Override
    protected void refreshToView(Object dataToView) {
        // The parser may return null, which is handled like an empty result: the old entries are
        // still cleared.
        ArrayList<RosterElementEntity> list = HttpRestHelper.parseGetOfflineAddFriendsReqFromServer((String) dataToView);
        // Clearing before adding keeps a reload from duplicating the requests already shown.
        requests.clear();
        if (list != null) {
            requests.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    /** Sends the answer in the background; 0 from MessageHelper means it went out. */
    private void answer(final RosterElementEntity requester, final boolean agree) {
        // The IM send runs in doInBackground; onPostExecute runs on the UI thread, which is why
        // the list and adapter are only changed there.
        new AsyncTask<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return agree
                        ? MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(VerificationRemindersActivity.this, requester.getUser_uid())
                        : MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(VerificationRemindersActivity.this, requester.getUser_uid());
            }

            @Override
            protected void onPostExecute(Integer code) {
                // Only a result of 0 removes the request; any other code keeps it in the list so
                // the user can tap again.
                if (code == 0) {
                    // Removes the object the row was built from, which getView took from this same
                    // list.
                    requests.remove(requester);
                    adapter.notifyDataSetChanged();
                    // an accepted requester joins the roster from the server's answer (typeu 10); a refused accept (6) adds nobody
                    if (!agree) {
                        Toast.makeText(VerificationRemindersActivity.this, "已拒绝", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(VerificationRemindersActivity.this, "发送失败！", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Reads the activity's requests list directly, so it has no data of its own; the item id is
     * simply the position.
     */
    private class RequestsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return requests.size();
        }

        @Override
        public Object getItem(int position) {
            return requests.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(VerificationRemindersActivity.this, R.layout.sns_friend_verification_reminders_item, null);
            }
            final RosterElementEntity requester = requests.get(position);
            ((TextView) convertView.findViewById(R.id.nick)).setText(requester.getNickname() + "（" + requester.getUser_uid() + "）");
            // Listeners are set on every getView call, not only on inflation, so a recycled row
            // acts on the requester now at its position.
            convertView.findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(requester, true);
                }
            });
            convertView.findViewById(R.id.btn_reject).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(requester, false);
                }
            });
            return convertView;
        }
    }
}
