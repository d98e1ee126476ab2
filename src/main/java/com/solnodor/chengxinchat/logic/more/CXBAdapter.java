/*
 * List adapter for the coin ledger, one row per map in the list it is given, showing that map's
 * des, createtime and chengxinbi values as text.
 */
package com.solnodor.chengxinchat.logic.more;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnodor.chengxinchat.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the coin ledger (order/getPurchaseList): what it was for, when, and the coins it added
 * or took.
 */
public class CXBAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list is kept by reference, so changes to it appear after notifyDataSetChanged.
     */
    private List<Map<String, Object>> list;

    public CXBAdapter(Context context, List<Map<String, Object>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position; rows have no stable id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is, and its three text views are looked up again on
            // every bind.
            convertView = View.inflate(context, R.layout.more_cxb_item, null);
        }
        // A missing key shows as the text "null", because String.valueOf accepts the null value
        // instead of throwing.
        Map<String, Object> row = list.get(position);
        ((TextView) convertView.findViewById(R.id.des)).setText(String.valueOf(row.get("des")));
        ((TextView) convertView.findViewById(R.id.time)).setText(String.valueOf(row.get("createtime")));
        ((TextView) convertView.findViewById(R.id.coins)).setText(String.valueOf(row.get("chengxinbi")));
        return convertView;
    }
}
