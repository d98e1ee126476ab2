/*
 * Shows a sheet pinned to the bottom of the screen at full width, holding two choice buttons. A
 * tap on either button reports that button's fixed number through the callback, if one is set, and
 * then closes the sheet.
 */
package com.solnodor.chengxinchat.dialog;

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

import com.solnodor.chengxinchat.R;

/**
 * Bottom sheet asking where a photo comes from: btn1 (camera) reports 0, btn2 (album) reports 1.
 * The caller takes or picks the photo itself.
 */
public class PhotoChoiceDialog extends DialogFragment {
    private GetData getData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each button gets its own Choice listener, so the number it reports is fixed when the
        // view is built.
        view.findViewById(R.id.btn1).setOnClickListener(new Choice(0));
        view.findViewById(R.id.btn2).setOnClickListener(new Choice(1));
    }

    /** Stores the callback. It must be set before a tap for the choice to be reported. */
    public void getData(GetData getData) {
        this.getData = getData;
    }

    public interface GetData {
        void data(int which);
    }

    /**
     * Holds the number to report, so one listener class serves both buttons.
     */
    private class Choice implements OnClickListener {
        private final int which;

        Choice(int which) {
            this.which = which;
        }

        @Override
        public void onClick(View v) {
            if (getData != null)
                getData.data(which);
            // dismiss runs whether or not a callback was set, so any tap closes the sheet.
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        // The transparent window background lets only the dialog_photo layout's own background
        // show.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        // Width is the whole display width and gravity is bottom, so the sheet spans the screen
        // edge to edge at its foot.
        lp.width = getResources().getDisplayMetrics().widthPixels;
        dialogWindow.setAttributes(lp);
    }
}
