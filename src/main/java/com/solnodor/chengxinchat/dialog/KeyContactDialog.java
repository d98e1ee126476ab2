/*
 * Edits the emergency contact with the shared input dialog. initView fills both fields from the
 * values set beforehand and shows the second field for the number. Confirm passes both trimmed
 * texts to the callback.
 */
package com.solnodor.chengxinchat.dialog;

import android.text.InputType;
import android.view.View;

/**
 * The emergency contact: name and number, shown for editing (setName, setNumber); confirm reports
 * both.
 */
public class KeyContactDialog extends InputDialog {
    private String name = "";
    private String number = "";
    private GetData getData;

    @Override
    protected void initView() {
        title.setText("紧急联系人");
        edit1.setHint("联系人姓名");
        edit1.setText(name);
        edit2.setVisibility(View.VISIBLE);
        edit2.setHint("联系人电话");
        // The phone input type brings up a dial-style keypad for the number field.
        edit2.setInputType(InputType.TYPE_CLASS_PHONE);
        edit2.setText(number);
    }

    @Override
    protected boolean onConfirm() {
        if (getData != null) {
            getData.data(edit1.getText().toString().trim(), edit2.getText().toString().trim());
        }
        // Returns true even when no callback is set, so confirm always closes the dialog.
        return true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String num) {
        this.number = num;
    }

    public void getKeyContactData(GetData getData) {
        this.getData = getData;
    }

    public interface GetData {
        void data(String name, String num);
    }
}
