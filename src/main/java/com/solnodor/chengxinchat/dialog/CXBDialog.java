package com.solnodor.chengxinchat.dialog;

import android.text.InputType;
import android.widget.Toast;

/**
 * Buying coins: shows the current balance (setStr) and asks how many coins to buy (100 乘信币 =
 * 1 元); confirm reports the number typed.
 */
public class CXBDialog extends InputDialog {
    private String str = "";
    private GetData getData;

    @Override
    protected void initView() {
        title.setText("当前乘信币：" + str);
        edit1.setHint("购买数量（100乘信币=1元）");
        edit1.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected boolean onConfirm() {
        String amount = edit1.getText().toString().trim();
        if (!amount.matches("0*[1-9][0-9]*")) {
            Toast.makeText(getActivity(), "请输入购买数量！", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (getData != null) {
            getData.data(amount);
        }
        return true;
    }

    public void setStr(String str) {
        this.str = str;
    }

    public void getData(GetData getData) {
        this.getData = getData;
    }

    public interface GetData {
        void data(String amount);
    }
}
