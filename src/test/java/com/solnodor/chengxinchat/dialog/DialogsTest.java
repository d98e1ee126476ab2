/*
 * Drives the app's dialogs inside a Robolectric FragmentActivity and checks what they report. It
 * covers the sex and share choices through their callbacks, the calls the safety dialog starts,
 * and the dates ComPickView gives after its wheels are dragged. Drags are synthetic down, move and
 * up events, with one row taken as a fifth of the wheel's measured height.
 */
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
    /**
     * One-element array shared by the callbacks, so lambdas and anonymous classes can store the
     * reported answer. Each test reads it right after the click.
     */
    private final String[] answer = {null};

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private View show(DialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // Running the pending transactions at once makes the dialog's view exist before the test
        // looks up its buttons.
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
        // With setSex(0) and no change, confirming reports 女.
        assertEquals("女", answer[0]);

        dialog = new ChangeSexDialog();
        dialog.getSexData(s -> answer[0] = s);
        view = show(dialog);
        // A dialog with no setSex call reports 男 once the other option is clicked.
        view.findViewById(R.id.rb0_0_0_2).performClick();
        view.findViewById(R.id.btn_confirm).performClick();
        assertEquals("男", answer[0]);
    }

    @Test
    public void shareAnswersZeroOrOne() {
        for (int i = 0; i < 2; i++) {
            ShareDialog dialog = new ShareDialog();
            dialog.getData(num -> answer[0] = String.valueOf(num));
            // The first image reports 0 and the second reports 1.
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
        // Without an emergency number, the contact option only shows a toast and starts nothing.
        // The police option opens the dialer on 110.
        assertNull(shadowOf(application).getNextStartedActivity());
        view.findViewById(R.id.layout1).performClick();
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:110", intent.getDataString());

        // With CALL_PHONE granted and a number set, the contact option places the call directly
        // through ACTION_CALL.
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
        // With no drag, the picker reports today as yyyy-MM-dd.
        assertEquals(today, pickView.getData());

        ViewGroup columns = pickView.findViewById(R.id.v_compv_linear);
        assertEquals(3, columns.getChildCount());
        PickerView years = columns.getChildAt(0).findViewById(R.id.v_compv_pv);
        years.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Moving the finger up from y 300 by one row shifts the year wheel by one row. The test
        // expects last year with today's month and day.
        float itemHeight = years.getMeasuredHeight() / 5f;
        long now = SystemClock.uptimeMillis();
        years.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        years.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 300 - itemHeight, 0));
        years.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 300 - itemHeight, 0));
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        assertEquals(lastYear + today.substring(4), pickView.getData());
    }

    /** Drags the wheel by items rows: positive brings later items to the middle; the release reports it. */
    private static void drag(ViewGroup columns, int column, int items) {
        PickerView wheel = columns.getChildAt(column).findViewById(R.id.v_compv_pv);
        wheel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // For example, items = 3 moves the finger up three rows from y 300; a negative count moves
        // it down.
        float y = 300 - items * wheel.getMeasuredHeight() / 5f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
    }

    @Test
    public void comPickViewAnswersAPickedMonthWithoutDaysAndKeepsTheDayInsideTheMonth() {
        Calendar today = Calendar.getInstance();
        int month = today.get(Calendar.MONTH), year = today.get(Calendar.YEAR);
        ComPickView pickView = new ComPickView(activity);
        pickView.datePickView("YYYYMM", R.layout.view_compickview, R.layout.view_compickview_item);
        // The picked month is six months from now, wrapping past December. In March (index 2) it
        // is 8, September, and the drag is 6 rows; in September (8) it is 2 and the drag is -6.
        // Only the first 8 characters are compared, so the day part of this YYYYMM picker is not
        // checked.
        int picked = (month + 6) % 12;
        drag(pickView.findViewById(R.id.v_compv_linear), 1, picked - month);
        assertEquals(String.format("%d-%02d-", year, picked + 1), pickView.getData().substring(0, 8));

        // 31 January, then April: the day becomes the 30th, as the wheel shows
        pickView = new ComPickView(activity);
        pickView.datePickView("YYYYMMDD", R.layout.view_compickview, R.layout.view_compickview_item);
        ViewGroup columns = pickView.findViewById(R.id.v_compv_linear);
        // A drag of -month rows brings the month wheel to January. The day wheel then moves from
        // today's index (day - 1) to index 30, the 31st.
        drag(columns, 1, -month);
        drag(columns, 2, 30 - (today.get(Calendar.DAY_OF_MONTH) - 1));
        assertEquals(year + "-01-31", pickView.getData());
        drag(columns, 1, 3);
        assertEquals(year + "-04-30", pickView.getData());
    }
}
