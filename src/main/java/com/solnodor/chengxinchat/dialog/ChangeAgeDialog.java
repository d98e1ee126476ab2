package com.solnodor.chengxinchat.dialog;

import android.view.View;

import com.solnodor.chengxinchat.R;

/**
 * Picks a birth date with ComPickView's year, month and day columns (today at first); confirm
 * reports it as "yyyy-MM-dd".
 */
public class ChangeAgeDialog extends InputDialog {
    private ComPickView pickView;
    private GetData getData;

    @Override
    protected void initView() {
        title.setText("选择出生日期");
        edit1.setVisibility(View.GONE);
        pickView = new ComPickView(getActivity());
        pickView.datePickView("YYYYMMDD", R.layout.view_compickview, R.layout.view_compickview_item);
        body.addView(pickView);
    }

    @Override
    protected boolean onConfirm() {
        if (getData != null) {
            getData.data(pickView.getData());
        }
        return true;
    }

    public void getAgeData(GetData getData) {
        this.getData = getData;
    }

    public interface GetData {
        void data(String birthday);
    }
}
