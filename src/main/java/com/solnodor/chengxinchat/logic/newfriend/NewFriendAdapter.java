/*
 * Adapter for the new-friend list. Each row shows the user's avatar, nickname and a button;
 * AsyncBitmapLoader may return the avatar at once or deliver it later through a callback that
 * refreshes the whole list. The button starts a QueryFriendInfo lookup for the row's uid when that
 * uid passes the mobile-number check.
 */
package com.solnodor.chengxinchat.logic.newfriend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eva.android.widget.AsyncBitmapLoader;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.Validator;
import com.solnodor.chengxinchat.logic.more.avatar.AvatarHelper;
import com.solnodor.chengxinchat.network.http.async.QueryFriendInfo;
import com.solnodor.chengxinchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each row map needs uid and nickname; a missing nickname throws when the row is drawn, while a
 * missing avatar file name becomes the text "null".
 */
public class NewFriendAdapter extends BaseAdapter {

    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    private Context context;
    private AsyncBitmapLoader asyncLoader = null;

    public NewFriendAdapter(Context context, List<Map<String, Object>> list) {
        this.context = context;
        this.list = list;
        // The loader's folder is the avatar folder AvatarHelper uses, with a trailing slash.
        this.asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context) + "/");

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
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Reused rows carry their view holder in the tag, so the three child views are looked up
        // only when a row is first inflated.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.newfriend_item, null);
            viewHolder = new ViewHolder();
            viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
            viewHolder.text = (TextView) convertView.findViewById(R.id.nick);
            viewHolder.btn = (Button) convertView.findViewById(R.id.btn);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String avatarFileName = String
                .valueOf(list.get(position).get("user_avatar_file_name"));
        Bitmap retval = asyncLoader.loadBitmap(viewHolder.img, AvatarHelper.getUserAvatarDownloadURL(
                context, String.valueOf(list.get(position).get("uid"))), avatarFileName,
                new AsyncBitmapLoader.ImageCallBack() {
                    @Override
                    public void imageLoad(ImageView imageView, Bitmap bitmap) {
                        // 回调中显示图片
                        imageView.setImageBitmap(bitmap);
                        notifyDataSetChanged();
                        // 每次网络有更新就整个刷新一次，所以此处每个cell会被调用很多次
                    }
                }, 197, 197);

        // A bitmap returned here is set right away; otherwise the image arrives later through
        // imageLoad.
        if (retval != null) {
            viewHolder.img.setImageBitmap(retval);
        }

        viewHolder.text.setText(list.get(position).get("nickname").toString());
        viewHolder.btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The list is read at click time with the position captured at bind time; only a
                // uid passing the mobile check triggers a lookup, and any other uid makes the
                // click do nothing.
                String userName = list.get(position).get("uid").toString();
                // 判断uid是手机号还是邮箱
                if (Validator.isMobile(userName)) {
                    boolean isEmail = ToolKits.isEmail(userName);
                    // The adapter's context must be an Activity, or this cast throws.
                    QueryFriendInfo   info = new QueryFriendInfo((Activity) context);
                    // The flag picks the slot: when isEmail is true the uid goes in the second
                    // argument and the third is empty, otherwise the reverse.
                    info.execute(isEmail, isEmail ? userName : "",
                                    isEmail ? "" : userName);
                }



            }
        });
        return convertView;
    }

    class ViewHolder {
        ImageView img;
        TextView text;
        Button btn;
    }
}
