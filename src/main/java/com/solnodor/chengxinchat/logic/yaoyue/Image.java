/*
 * Shows one image full screen from the URL in the path extra, with no title bar set, and closes on
 * a tap anywhere on the image.
 */
package com.solnodor.chengxinchat.logic.yaoyue;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.eva.android.widget.ActivityRoot;
import com.solnodor.chengxinchat.R;

/**
 * Shows one image full size: the URL in extra "path". A tap closes it.
 */
public class Image extends ActivityRoot {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yaoyue_image);
        ImageView imageView = (ImageView) findViewById(R.id.yaoyue_image_imageView);
        // Glide loads the URL off the main thread into the view; with the application context the
        // request is not tied to this activity's lifecycle.
        Glide.with(getApplicationContext()).load(getIntent().getStringExtra("path")).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
