package com.huawei.android.airsharing.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * This view extends {@link ListView} so that it measures the full height
 * of its data instead of scrolling inside its parent.
 */
public class DlnaAppListView extends ListView {
    /**
     * Construct the method for this {@link #DlnaAppListView}
     * @param context the AirMirroing's context
     * @param attrs the attributions applied to this {@link #DlnaAppListView}
     * @param defStyle the base styles for this {@link #DlnaAppListView}
     */
    public DlnaAppListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Construct the method for this {@link #DlnaAppListView}
     * @param context the AirMirroing view
     * @param attrs the attributions applied to this {@link #DlnaAppListView}
     */
    public DlnaAppListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Construct the method for this {@link #DlnaAppListView}
     * @param context the AirMirroing view
     */

    public DlnaAppListView(Context context) {
        super(context);
    }

    /**
     * This method extends measurement behaviour of this {@link #DlnaAppListView}
     *
     * <p>The height is measured with a very large AT_MOST limit, so all
     * items of this {@link #DlnaAppListView} are laid out without scrolling.</p>
     *
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A MeasureSpec keeps its mode in the top two bits, so the size must fit in the lower 30.
        // Integer.MAX_VALUE >> 2 = 536870911 (0x1FFFFFFF) is the largest size that fits.
        super.onMeasure(widthMeasureSpec
                , View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                        View.MeasureSpec.AT_MOST));
    }
}
