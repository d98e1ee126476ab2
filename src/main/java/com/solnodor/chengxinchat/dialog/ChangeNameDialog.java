package com.solnodor.chengxinchat.dialog;

/**
 * One line of text to change (nickname, region, industry): the title and the current value are
 * set before the dialog is shown; confirm reports the text typed.
 */
public class ChangeNameDialog extends InputDialog {
    private String titleText = "";
    private String nick = "";
    private GetData getData;

    @Override
    protected void initView() {
        title.setText(titleText);
        edit1.setText(nick);
    }

    @Override
    protected boolean onConfirm() {
        if (getData != null) {
            getData.data(edit1.getText().toString().trim());
        }
        return true;
    }

    public void setTitle(String titleText) {
        this.titleText = titleText;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void getData(GetData getData) {
        this.getData = getData;
    }

    public interface GetData {
        void data(String str);
    }
}
