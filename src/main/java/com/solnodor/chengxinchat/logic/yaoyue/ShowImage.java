/*
 * Lists the image paths from Devices.getAllImagePathByNative in a grid through ShowImageAdapter
 * and returns the tapped one to the caller. The path goes back in an "img" extra with result code
 * 1, which PublishInvite's onActivityResult reads, and the screen then closes.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.Devices;

import java.util.ArrayList;
import java.util.List;

public class ShowImage extends ActivityRoot {
    private GridView gridView;
    private ShowImageAdapter adapter=null;
    private List<String> list=new ArrayList<>();

    @Override
    protected void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        customeTitleBarResId = R.id.main_more_titleBar;
        setContentView(R.layout.showimage);
        setTitle("图片");
        gridView=(GridView)findViewById(R.id.gridview);

        list.addAll(Devices.getAllImagePathByNative(this));
        adapter=new ShowImageAdapter(this,list);
        gridView.setAdapter(adapter);
        setListener();
    }

    private void setListener() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                Bundle bundle=new Bundle();
                // Position i indexes the same list the adapter was built from, so each cell maps
                // straight to its path.
                bundle.putString("img",list.get(i));
                intent.putExtras(bundle);
                setResult(1, intent);
                finish();
            }
        });
    }
}
