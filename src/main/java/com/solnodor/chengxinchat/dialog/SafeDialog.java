/*
 * Shows a centered dialog with two rows that place phone calls through Devices.doCall. One row
 * dials "110"; the other dials the contact number passed in with setNum. An empty or null contact
 * number shows a toast instead of calling.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.apputils.Devices;

@SuppressLint("ValidFragment")
public class SafeDialog extends DialogFragment {
    private LinearLayout policeLayout;
    private LinearLayout contactLayout;
    /**
     * Copied into numberToCall when the view is created, so setNum must be called before the
     * dialog is shown. Later calls do not change an open dialog.
     */
    String num = "";
    /**
     * The number the contact row dials, fixed from num in initView.
     */
    String numberToCall = "";
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_safe,container,false);
        return view;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initListener();
    }

    private void initView(View v){
        policeLayout = (LinearLayout) v.findViewById(R.id.layout1);
        contactLayout = (LinearLayout) v.findViewById(R.id.layout2);
        numberToCall = num;
    }
    private void initListener(){
        policeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the fixed number "110" with no check, unlike the contact row.
                Devices.doCall(getActivity(),"110");
            }
        });
        contactLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Covers setNum(null) as well as a number never set, whose default is the empty
                // string.
                if (numberToCall == null || numberToCall.equals("")){
                    Toast.makeText(getActivity(),"没有设置紧急联系人!",Toast.LENGTH_SHORT).show();
                }else{
                    Devices.doCall(getActivity(),numberToCall);
                }
            }
        });
    }
    public void setNum(String s){
        this.num = s;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Makes the dialog 300 pixels narrower than the screen, recomputed on each start so it
        // follows the current screen width.
        lp.width = getResources().getDisplayMetrics().widthPixels-300;
        dialogWindow.setAttributes(lp);
    }
}
