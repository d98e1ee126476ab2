/*
 * Moves data between form layouts and maps. GetAllViewCtrl and ResetViewCtrl walk every nested
 * ViewGroup to read or clear EditText and RadioButton values. LoadViewCtrl finds a view by id and,
 * through setView, fills tagged TextViews with map values and loads tagged ImageViews with Glide.
 * setView descends only through LinearLayout and RelativeLayout children, so fields inside other
 * container types keep their contents.
 */
package com.solnodor.chengxinchat.apputils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Map;

public class ViewUtil {
    /**
     * Puts each EditText's text and each RadioButton's label into vArr under the view's resource
     * entry name, so every such view needs an id defined in resources. The label is stored whether
     * or not the button is checked. A later view with the same entry name overwrites an earlier
     * one.
     */
    public static void GetAllViewCtrl(ViewGroup sLayout, Map<String, Object> vArr) {
        String id, val;
        for (int i = 0; i < sLayout.getChildCount(); i++) {
            Object child = sLayout.getChildAt(i);
            if (child instanceof ViewGroup) {
                GetAllViewCtrl((ViewGroup) child, vArr);
            } else {
                if (child instanceof EditText) {
                    EditText e1 = (EditText) child;
                    val = e1.getText().toString();
                    id = sLayout.getResources().getResourceEntryName(e1.getId());
                    vArr.put(id, val);
                }
                if (child instanceof RadioButton) {
                    RadioButton e1 = (RadioButton) child;
                    val = e1.getText().toString();
                    id = sLayout.getResources().getResourceEntryName(e1.getId());
                    vArr.put(id, val);
                }
            }
        }
    }

    /**
     * Walks every depth under sLayout, so one call clears a whole form's EditTexts and unchecks
     * its RadioButtons.
     */
    public static void ResetViewCtrl(ViewGroup sLayout) {
        for (int i = 0; i < sLayout.getChildCount(); i++) {
            Object child = sLayout.getChildAt(i);
            if (child instanceof ViewGroup) {
                ResetViewCtrl((ViewGroup) child);
            } else {
                if (child instanceof EditText) {
                    EditText e1 = (EditText) child;
                    e1.setText("");
                }
                if (child instanceof RadioButton) {
                    RadioButton e1 = (RadioButton) child;
                    // Unchecks the button; its label stays.
                    e1.setChecked(false);
                }
            }
        }
    }

    /**
     * If no view has this id, or the view is neither a LinearLayout nor a RelativeLayout, nothing
     * is filled.
     */
    public static void LoadViewCtrl(Activity context, int id, String url, Map<String, Object> vArr) {
        View view = context.findViewById(id);
        setView(context, url, view, vArr);
    }

    /**
     * Fills direct children and recurses into nested LinearLayout and RelativeLayout children. A
     * TextView with a tag shows the value vArr holds under that tag, so every tag present must be
     * a key of vArr or toString throws NullPointerException. EditText and RadioButton count as
     * TextViews here. An ImageView's value is loaded as-is when it contains "http", and otherwise
     * appended to url: url "base/" with value "a.png" loads "base/a.png".
     */
    private static void setView(Activity context, String url, View view, Map<String, Object> vArr) {
        if (view instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) view;
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                if (linearLayout.getChildAt(i) instanceof TextView) {
                    TextView t = (TextView) linearLayout.getChildAt(i);
                    if (t.getTag() != null) {
                        String id = t.getTag().toString();
                        t.setText(vArr.get(id).toString());
                    }
                }
                if (linearLayout.getChildAt(i) instanceof ImageView) {
                    ImageView t = (ImageView) linearLayout.getChildAt(i);
                    if (t.getTag() != null) {
                        String filename = vArr.get(t.getTag().toString()).toString();
                        if (filename.contains("http") || filename.contains("https"))
                            Glide.with(context).load(filename).diskCacheStrategy(DiskCacheStrategy.NONE).into(t);
                        else
                            Glide.with(context).load(url + filename).diskCacheStrategy(DiskCacheStrategy.NONE).into(t);
                    }
                }
                if (linearLayout.getChildAt(i) instanceof LinearLayout) {
                    LinearLayout next = (LinearLayout) linearLayout.getChildAt(i);
                    setView(context, url, next, vArr);
                    continue;
                }
                if (linearLayout.getChildAt(i) instanceof RelativeLayout) {
                    RelativeLayout next = (RelativeLayout) linearLayout.getChildAt(i);
                    setView(context, url, next, vArr);
                    continue;
                }
            }
        }
        // Same steps as the LinearLayout branch; the two checks are separate ifs, but no view can
        // be both types.
        if (view instanceof RelativeLayout) {
            RelativeLayout relativeLayout = (RelativeLayout) view;
            for (int i = 0; i < relativeLayout.getChildCount(); i++) {
                if (relativeLayout.getChildAt(i) instanceof TextView) {
                    TextView t = (TextView) relativeLayout.getChildAt(i);
                    if (t.getTag() != null) {
                        String id = t.getTag().toString();
                        t.setText(vArr.get(id).toString());
                    }
                }
                if (relativeLayout.getChildAt(i) instanceof ImageView) {
                    ImageView t = (ImageView) relativeLayout.getChildAt(i);
                    if (t.getTag() != null) {
                        String filename = vArr.get(t.getTag().toString()).toString();
                        if (filename.contains("http") || filename.contains("https")) {
                            Glide.with(context).load(filename).diskCacheStrategy(DiskCacheStrategy.NONE).into(t);
                        } else {
                            Glide.with(context).load(url + filename).diskCacheStrategy(DiskCacheStrategy.NONE).into(t);
                        }
                    }
                }
                if (relativeLayout.getChildAt(i) instanceof LinearLayout) {
                    LinearLayout next = (LinearLayout) relativeLayout.getChildAt(i);
                    setView(context, url, next, vArr);
                    continue;
                }
                if (relativeLayout.getChildAt(i) instanceof RelativeLayout) {
                    RelativeLayout next = (RelativeLayout) relativeLayout.getChildAt(i);
                    setView(context, url, next, vArr);
                    continue;
                }
            }
        }
    }
}
