/*
 * Shows a full-width bottom dialog with two images and reports which one was tapped, as 0 or 1,
 * through a GetData callback set with getData. Either tap dismisses the dialog, with or without a
 * callback.
 */
package com.solnodor.chengxinchat.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solnodor.chengxinchat.R;

@SuppressLint("ValidFragment")
public class ShareDialog extends DialogFragment {
    private ImageView img1;
    private ImageView img2;
    private GetData getData;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_share,container,false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        img1 = (ImageView) view.findViewById(R.id.iv0_1);
        img2 = (ImageView) view.findViewById(R.id.iv0_2);
        initListeners();
    }
    private void initListeners(){
        img1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getData != null){
                    // 0 stands for img1 and 1 for img2. The callback runs before dismiss, while
                    // the fragment is still attached.
                    getData.data(0);
                }
                dismiss();
            }
        });
        img2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getData != null){
                    getData.data(1);
                }
                dismiss();
            }
        });
    }
    /**
     * Stores the callback. It must be set before a tap for the tap to be reported; a tap with no
     * callback only closes the dialog.
     */
    public void getData(GetData getData){this.getData = getData;}
    public interface GetData{void data(int num);}

    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Anchors the dialog to the bottom and stretches it to the full screen width on each
        // start.
        lp.gravity = Gravity.BOTTOM;
        lp.width = getResources().getDisplayMetrics().widthPixels;
        dialogWindow.setAttributes(lp);
    }
}
