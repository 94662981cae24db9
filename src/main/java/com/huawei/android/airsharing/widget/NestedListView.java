package com.huawei.android.airsharing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A {@link android.widget.ListView} that measures its full height so it can be nested
 * inside another scrolling view.
 *
 */
public class NestedListView extends ListView {

    /**
     * Class constructor
     *
     * @param context . context
     * @param attrs . attributes
     */
    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** {@inheritDoc} */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a very large bound makes the list measure all rows instead of scrolling.
        // The value is shifted right by 2 because a MeasureSpec keeps its mode in the top two
        // bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
