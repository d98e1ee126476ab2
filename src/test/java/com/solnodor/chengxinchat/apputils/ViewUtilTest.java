/*
 * Checks ViewUtil's two form helpers on views built in code. LoadViewCtrl fills text views whose
 * tag names a map key, searching nested layouts too, and ResetViewCtrl clears a form. Untagged
 * views and option labels stay as they were.
 */
package com.solnodor.chengxinchat.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilTest {

    @Test
    public void loadViewCtrlSetsTaggedTextsFromTheMap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setId(View.generateViewId());
        TextView nick = new TextView(activity);
        nick.setTag("nickname");
        TextView untagged = new TextView(activity);
        untagged.setText("昵称");
        // The region view sits inside a nested layout, which shows that the search reaches below
        // the root's direct children.
        RelativeLayout row = new RelativeLayout(activity);
        TextView region = new TextView(activity);
        region.setTag("region");
        row.addView(region);
        root.addView(nick);
        root.addView(untagged);
        root.addView(row);
        activity.setContentView(root);

        Map<String, Object> values = new HashMap<>();
        values.put("nickname", "小王");
        values.put("region", "北京");
        ViewUtil.LoadViewCtrl(activity, root.getId(), "http://127.0.0.1/", values);

        assertEquals("小王", nick.getText().toString());
        // The untagged view keeps its own text, so only tagged views are written.
        assertEquals("昵称", untagged.getText().toString());
        assertEquals("北京", region.getText().toString());
    }

    @Test
    public void resetViewCtrlEmptiesFieldsAndUnchecksOptionsKeepingTheirLabels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout form = new LinearLayout(activity);
        EditText name = new EditText(activity);
        name.setText("小王");
        RadioButton man = new RadioButton(activity);
        man.setText("男");
        man.setChecked(true);
        // The radio button is nested in a row to show that reset also reaches below the form's
        // direct children.
        LinearLayout row = new LinearLayout(activity);
        row.addView(man);
        form.addView(name);
        form.addView(row);

        ViewUtil.ResetViewCtrl(form);

        assertEquals("", name.getText().toString());
        // Reset empties editable fields but keeps a radio button's label, only unchecking the
        // button.
        assertEquals("男", man.getText().toString());
        assertFalse(man.isChecked());
    }
}
