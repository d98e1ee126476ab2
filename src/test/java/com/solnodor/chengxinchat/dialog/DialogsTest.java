package com.solnodor.chengxinchat.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solnodor.chengxinchat.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private FragmentActivity activity;
    private final String[] answer = {null};

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private View show(DialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        activity.getSupportFragmentManager().executePendingTransactions();
        return dialog.getView();
    }

    @Test
    public void changeSexAnswersWomanByDefaultAndManAfterSwitching() {
        ChangeSexDialog dialog = new ChangeSexDialog();
        dialog.setSex(0);
        dialog.getSexData(new ChangeSexDialog.GetData() {
            @Override
            public void data(String str) {
                answer[0] = str;
            }
        });
        View view = show(dialog);
        view.findViewById(R.id.btn_confirm).performClick();
        assertEquals("女", answer[0]);

        dialog = new ChangeSexDialog();
        dialog.getSexData(s -> answer[0] = s);
        view = show(dialog);
        view.findViewById(R.id.rb0_0_0_2).performClick();
        view.findViewById(R.id.btn_confirm).performClick();
        assertEquals("男", answer[0]);
    }

    @Test
    public void shareAnswersZeroOrOne() {
        for (int i = 0; i < 2; i++) {
            ShareDialog dialog = new ShareDialog();
            dialog.getData(num -> answer[0] = String.valueOf(num));
            show(dialog).findViewById(i == 0 ? R.id.iv0_1 : R.id.iv0_2).performClick();
            assertEquals(String.valueOf(i), answer[0]);
        }
    }

    @Test
    public void safeCallsPoliceOrContactAndToastsWithoutContact() {
        Application application = RuntimeEnvironment.getApplication();
        SafeDialog dialog = new SafeDialog();
        View view = show(dialog);
        view.findViewById(R.id.layout2).performClick();
        assertEquals("没有设置紧急联系人!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(application).getNextStartedActivity());
        view.findViewById(R.id.layout1).performClick();
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:110", intent.getDataString());

        shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE);
        dialog.dismiss();
        dialog = new SafeDialog();
        dialog.setNum("13800000002");
        show(dialog).findViewById(R.id.layout2).performClick();
        intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:13800000002", intent.getDataString());
    }

    @Test
    public void comPickViewAnswersTodayThenTheDraggedYear() {
        ComPickView pickView = new ComPickView(activity);
        pickView.datePickView("YYYYMMDD", R.layout.view_compickview, R.layout.view_compickview_item);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, pickView.getData());

        ViewGroup columns = pickView.findViewById(R.id.v_compv_linear);
        assertEquals(3, columns.getChildCount());
        PickerView years = columns.getChildAt(0).findViewById(R.id.v_compv_pv);
        years.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float itemHeight = years.getMeasuredHeight() / 5f;
        long now = SystemClock.uptimeMillis();
        years.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        years.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 300 - itemHeight, 0));
        years.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 300 - itemHeight, 0));
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        assertEquals(lastYear + today.substring(4), pickView.getData());
    }
}
