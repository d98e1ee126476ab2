/*
 * Feeds a grid or list of local image thumbnails. Each position maps to one file path in the given
 * list. Each row view is an inflated ImageView into which Glide loads a center-cropped image of
 * that file.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.solnodor.chengxinchat.R;

import java.io.File;
import java.util.List;

/**
 * Thumbnails of the device's images (file paths) for the picker ShowImage.
 */
public class ShowImageAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference and read on every getCount and getView call, so changes to the caller's
     * list appear after notifyDataSetChanged.
     */
    private List<String> paths;

    public ShowImageAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.showimage_item, parent, false);
        // The cast requires the showimage_item layout's root to be an ImageView. A recycled view
        // gets a new load here, which replaces any image still loading for its old position.
        Glide.with(context.getApplicationContext()).load(new File(paths.get(position))).centerCrop().into((ImageView) convertView);
        return convertView;
    }
}
