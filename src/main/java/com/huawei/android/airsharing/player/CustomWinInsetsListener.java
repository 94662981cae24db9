/*
 * Pads a layout away from the screen's side display region: on each insets pass it reads the side
 * region's left safe inset, checks the display rotation, and adds that inset to the original
 * padding on the two edges that face the region. The insets are then passed on unchanged.
 */
package com.huawei.android.airsharing.player;

import android.content.Context;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.huawei.android.airsharing.looper.Logger;
import com.huawei.android.view.DisplaySideRegionEx;
import com.huawei.android.view.WindowManagerEx;

public final class CustomWinInsetsListener implements View.OnApplyWindowInsetsListener {
    private static Logger sLog = Logger.getInstance();
    private Context mContext;
    private boolean mIsRing = false;
    /**
     * Original padding, captured once in the constructor; each pass adds to these values, so
     * repeated passes do not stack. Example: left 16 with an inset of 40 gives left 56 every time.
     */
    private int mPaddingBottom;
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mPaddingTop;
    private View mView;

    public CustomWinInsetsListener(Context context, View layout, boolean isRing) {
        this.mContext = context;
        this.mView = layout;
        this.mIsRing = isRing;
        this.mPaddingLeft = layout.getPaddingLeft();
        this.mPaddingTop = layout.getPaddingTop();
        this.mPaddingRight = layout.getPaddingRight();
        this.mPaddingBottom = layout.getPaddingBottom();
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        DisplaySideRegionEx displaySideRegionEx = WindowManagerEx.LayoutParamsEx.getDisplaySideRegion(insets);
        int currentRotation = 0;
        // With no side region the inset is 0 and the original padding is restored.
        int sideSafeInsets = displaySideRegionEx == null ? 0 : displaySideRegionEx.getSafeInsets().left;
        if (this.mContext != null) {
            WindowManager windowManager = (WindowManager) this.mContext.getSystemService("window");
            if (windowManager != null) {
                currentRotation = windowManager.getDefaultDisplay().getRotation();
            }
        }
        // Rotation 1 and 3 are ROTATION_90 and ROTATION_270, where the inset goes on top and
        // bottom; for 0 and 180, or when no WindowManager is found, it goes on left and right.
        if (currentRotation == 1 || currentRotation == 3) {
            this.mView.setPadding(this.mPaddingLeft, this.mPaddingTop + sideSafeInsets, this.mPaddingRight, this.mPaddingBottom + sideSafeInsets);
        } else {
            this.mView.setPadding(this.mPaddingLeft + sideSafeInsets, this.mPaddingTop, this.mPaddingRight + sideSafeInsets, this.mPaddingBottom);
        }
        // mIsRing is only logged and does not change the padding.
        sLog.d("CustomWinInsetsListener", "mIsRing = " + this.mIsRing);
        return insets;
    }
}
