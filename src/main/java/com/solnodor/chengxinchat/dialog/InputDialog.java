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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnodor.chengxinchat.R;

/**
 * Base of the small input dialogs (layout dialog_edit): a title, two text fields (the second one
 * hidden until a dialog shows it), a body for other views, cancel and confirm. Cancel only closes
 * the dialog; confirm calls onConfirm, which closes it when it returns true.
 */
@SuppressLint("ValidFragment")
abstract class InputDialog extends DialogFragment {
    protected TextView title;
    protected EditText edit1;
    protected EditText edit2;
    protected FrameLayout body;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = (TextView) view.findViewById(R.id.dialog_title);
        edit1 = (EditText) view.findViewById(R.id.dialog_edit1);
        edit2 = (EditText) view.findViewById(R.id.dialog_edit2);
        body = (FrameLayout) view.findViewById(R.id.dialog_body);
        initView();
        view.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btn_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onConfirm()) {
                    dismiss();
                }
            }
        });
    }

    /** Fills the title and the fields; runs once the views exist. */
    protected abstract void initView();

    /** Hands the input to the caller's callback; true closes the dialog. */
    protected abstract boolean onConfirm();

    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = getResources().getDisplayMetrics().widthPixels * 4 / 5;
        dialogWindow.setAttributes(lp);
    }
}
