package com.solnodor.chengxinchat.dialog;

import android.view.View;

/**
 * Asks whether to forward a message to the friend named by setData; confirm reports through
 * GetData.
 */
public class ForwardDialog extends InputDialog {
    private String nick = "";
    private GetData getData;

    @Override
    protected void initView() {
        title.setText("确定转发给：" + nick + "？");
        edit1.setVisibility(View.GONE);
    }

    @Override
    protected boolean onConfirm() {
        if (getData != null) {
            getData.data();
        }
        return true;
    }

    /** The friend's name shown in the question; set before the dialog is shown. */
    public void setData(String nick) {
        this.nick = nick;
    }

    public void getData(GetData getData) {
        this.getData = getData;
    }

    public interface GetData {
        void data();
    }
}
