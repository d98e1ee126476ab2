/*
 * Draws a list of texts as a scrolling wheel. selected is the index in the middle, and offset
 * shifts every row while a finger drags or the wheel settles. onTouchEvent feeds drag distance to
 * moveBy, which turns each half item of offset into a change of selected and keeps the remainder
 * as offset. On release, settle brings offset back to zero, and the listener receives the text
 * already chosen. itemIndex maps row positions to list indexes, wrapping the list or leaving
 * blanks at its ends.
 */
package com.solnodor.chengxinchat.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel that shows VISIBLE_ITEMS texts of a list with the selected one in the middle. Dragging
 * up or down moves the selection one item per item height; on release the selection is reported
 * to the OnSelectListener.
 */
public class PickerView extends View {
    private static final int VISIBLE_ITEMS = 5;

    public interface OnSelectListener {
        void onSelect(View view, String text);
    }

    private List<String> dataList = new ArrayList<>();
    private int selected = 0;
    private boolean canScroll = true;
    private boolean canScrollLoop = true;
    private boolean canShowAnim = true;
    private OnSelectListener onSelectListener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;
    private final float itemHeight;
    /** How far the texts are drawn below their resting place while dragging or settling. */
    private float offset = 0;
    private float lastY;
    private ValueAnimator settleAnimator;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        // Row pitch is 2.2 text heights. For example, 18sp at a scaled density of 2 gives a
        // textSize of 36px and an item height of 79.2px.
        itemHeight = textSize * 2.2f;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** The list is kept, not copied; a selection past its end moves to its last item. */
    public void setDataList(List<String> list) {
        dataList = list;
        if (selected >= list.size()) selected = Math.max(0, list.size() - 1);
        offset = 0;
        invalidate();
    }

    public void setSelected(int index) {
        if (index >= 0 && index < dataList.size()) {
            selected = index;
            offset = 0;
            invalidate();
        }
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    /** Whether dragging past either end wraps around to the other end. */
    public void setCanScrollLoop(boolean canScrollLoop) {
        this.canScrollLoop = canScrollLoop;
    }

    /** Whether the wheel glides back into place on release instead of jumping. */
    public void setCanShowAnim(boolean canShowAnim) {
        this.canShowAnim = canShowAnim;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize);
        float textWidth = 0;
        for (String text : dataList) {
            textWidth = Math.max(textWidth, paint.measureText(text));
        }
        // Width is the widest text plus one text size of padding on each side. Height is five
        // rows, for example 396px at a 79.2px pitch. resolveSize lets the parent's measure spec
        // override both.
        setMeasuredDimension(resolveSize((int) (textWidth + textSize * 2), widthMeasureSpec),
                resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dataList.isEmpty()) return;
        float centerY = getHeight() / 2f;
        // VISIBLE_ITEMS / 2 is 2 in integer division, so i runs from -3 to 3. The extra row at
        // each side keeps rows that slide in during a drag drawn.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = itemIndex(selected + i);
            // Without looping, positions before the first or after the last item give -1 and are
            // left blank.
            if (index < 0) continue;
            float y = centerY + i * itemHeight + offset;
            // distance is how many items the row sits from the centre, capped at 2.5. With offset
            // 0 and i = 1, distance is 1, the text is 85% size and alpha is 255 * (1 - 1/3) = 170.
            // At i = ±2, the text is 70% size and alpha is 85.
            float distance = Math.min(Math.abs(y - centerY) / itemHeight, VISIBLE_ITEMS / 2f);
            paint.setTextSize(textSize * (1 - 0.15f * distance));
            paint.setColor(distance < 0.5f ? Color.rgb(0x33, 0x33, 0x33) : Color.rgb(0x99, 0x99, 0x99));
            paint.setAlpha((int) (255 * (1 - distance / (VISIBLE_ITEMS / 2f + 0.5f))));
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Shifting the baseline by half of ascent plus descent centres the glyphs vertically
            // on y rather than sitting them on it.
            canvas.drawText(dataList.get(index), getWidth() / 2f, y - (metrics.ascent + metrics.descent) / 2, paint);
        }
    }

    /** The list index shown at position, wrapped when looping, else -1 past either end. */
    private int itemIndex(int position) {
        int size = dataList.size();
        // The double modulo wraps negative positions too. With size 5, position -1 gives (-1 + 5)
        // % 5 = 4. Only reached with a non-empty list, since onDraw and onTouchEvent return early
        // when it is empty.
        if (canScrollLoop) return ((position % size) + size) % size;
        return position >= 0 && position < size ? position : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on a disabled or empty wheel leaves the touch to other views.
        if (!canScroll || dataList.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any glide, so offset follows the finger again from where the
                // glide left it.
                if (settleAnimator != null) settleAnimator.cancel();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The step since the last event is positive when the finger moves down.
                moveBy(event.getY() - lastY);
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settle();
                // The listener fires at release with the item already chosen by moveBy, while the
                // glide may still be running.
                if (onSelectListener != null) onSelectListener.onSelect(this, dataList.get(selected));
                break;
        }
        // Consuming every event keeps the following MOVE and UP events coming to this view.
        return true;
    }

    /** Dragging down brings earlier items to the middle, dragging up later ones. */
    private void moveBy(float dy) {
        offset += dy;
        // Example with itemHeight 80 and offset 0: a 130px drag down gives offset 130. That is
        // over 40, so selected steps back and offset becomes 50, then steps back again and offset
        // becomes -30. Two items move and the rows are drawn 30px above rest.
        while (offset > itemHeight / 2 && itemIndex(selected - 1) >= 0) {
            selected = itemIndex(selected - 1);
            offset -= itemHeight;
        }
        while (offset < -itemHeight / 2 && itemIndex(selected + 1) >= 0) {
            selected = itemIndex(selected + 1);
            offset += itemHeight;
        }
        // Without looping, the wheel cannot be pulled past its ends. At the first item, offset may
        // not turn positive. At the last item, it may not turn negative.
        if (!canScrollLoop) {
            if (selected == 0) offset = Math.min(offset, 0);
            if (selected == dataList.size() - 1) offset = Math.max(offset, 0);
        }
    }

    private void settle() {
        if (!canShowAnim) {
            offset = 0;
            invalidate();
            return;
        }
        // Glides offset from its current value to 0 over 150 ms. The selection does not change
        // here, so only the drawing moves.
        settleAnimator = ValueAnimator.ofFloat(offset, 0);
        settleAnimator.setDuration(150);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        settleAnimator.start();
    }
}
