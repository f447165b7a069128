package com.zenvetra.nixsensor.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView that adapt it size to fit childs
 */
public class ExpandedListView extends ListView {

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every ACTION_MOVE is consumed here, so moves never reach the list or its rows and the list
     * cannot scroll itself. Down and up events still pass through for clicks.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) return true;
        return super.dispatchTouchEvent(ev);
    }

    private ViewGroup.LayoutParams cachedLayoutParams;
    private int lastCount = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        // Height is recomputed only when the item count changes. Row height comes from the first
        // child, or from the adapter's first row when no child is laid out yet (a list laid out
        // empty), so rows are taken to be equal: 5 rows of 48 px give 240 px, and zero items give
        // 0.
        if (getCount() != lastCount) {
            lastCount = getCount();
            cachedLayoutParams = getLayoutParams();
            View firstRow = lastCount > 0 && getChildCount() == 0 ? getAdapter().getView(0, null, this) : getChildAt(0);
            if (firstRow != null && firstRow.getParent() == null)
                firstRow.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            cachedLayoutParams.height = lastCount * (lastCount > 0 ? firstRow.getMeasuredHeight() : 0);
            setLayoutParams(cachedLayoutParams);
        }

        super.onDraw(canvas);
    }
}
