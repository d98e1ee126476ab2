/*
 * Shows a non-cancelable, centered dialog for choosing female or male and reports the choice as
 * "女" or "男" through a GetData callback. setSex decides which button starts checked, and the two
 * click listeners keep the sex field in step with the buttons. The confirm button sends the value
 * and then closes the dialog. Without a callback set through getSexData, confirm neither reports
 * nor closes.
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
import android.widget.Button;
import android.widget.RadioButton;

import com.solnodor.chengxinchat.R;

@SuppressLint("ValidFragment")
public class ChangeSexDialog extends DialogFragment {
    private RadioButton maleButton;
    private RadioButton femaleButton;
    private Button confirmButton;
    /**
     * 0 selects femaleButton and reports "女"; any other value selects maleButton and reports
     * "男". It is only read at view creation, so setSex must come before the dialog is shown.
     */
    private int sex=0;
    private ChangeSexDialog.GetData getData;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sex,container,false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back presses and outside touches are blocked, so confirm is the only way to close the
        // dialog, and it only does so once a callback is set.
        this.setCancelable(false);
        initView(view);
        initListener();
    }
    /**
     * Finds the three buttons by id and checks exactly one of them from sex, which the listeners
     * below rely on.
     */
    private void initView(View v){
        maleButton = (RadioButton) v.findViewById(R.id.rb0_0_0_2);
        femaleButton = (RadioButton) v.findViewById(R.id.rb0_0_0_4);
        confirmButton = (Button) v.findViewById(R.id.btn_confirm);
        if (sex == 0){
            femaleButton.setChecked(true);
        }else{
            maleButton.setChecked(true);
        }
    }
    private void initListener(){
        // Each listener unchecks the other button and flips sex only when the choice really
        // changes, so a repeated click on the checked button changes nothing.
        maleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sex == 0){
                    femaleButton.setChecked(false);
                    sex = 1;
                }
            }
        });
        femaleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sex != 0){
                    maleButton.setChecked(false);
                    sex = 0;
                }
            }
        });
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports sex as it is at the click. For example, setSex(5) checks maleButton and
                // sends "男" unless femaleButton is clicked, which sets sex to 0.
                if (getData != null){
                    if (sex == 0){
                        getData.data("女");
                    }else{
                        getData.data("男");
                    }
                    dismiss();
                }
            }
        });
    }
    public void getSexData(GetData getData){
        this.getData = getData;
    }

    public void setSex(int s){
        this.sex = s;
    }

    public interface GetData{void data(String str);}

    @Override
    public void onStart() {
        super.onStart();
        // Clears the window background and centers the dialog each time it starts.
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
    }
}
