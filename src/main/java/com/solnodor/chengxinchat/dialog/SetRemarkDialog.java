package com.solnodor.chengxinchat.dialog;

/**
 * Edits the remark of a friend; confirm reports the text typed, "" clearing the remark.
 */
public class SetRemarkDialog extends InputDialog {
    private String remark = "";
    private GetData getData;

    @Override
    protected void initView() {
        title.setText("设置备注");
        edit1.setHint("备注名");
        edit1.setText(remark);
    }

    @Override
    protected boolean onConfirm() {
        if (getData != null) {
            getData.data(edit1.getText().toString().trim());
        }
        return true;
    }

    /** The current remark, shown for editing; set before the dialog is shown. */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void getRemarkData(GetData getData) {
        this.getData = getData;
    }

    public interface GetData {
        void data(String remark);
    }
}
