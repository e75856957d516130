/*
 * Called by TooltipHelper to show the watermark tooltip. It posts a TooltipRunnable after the
 * dialog's tooltip delay, 500 ms by default, but only for users who are not ad-free and only when
 * the watermark and the tooltip are both enabled.
 */
package com.selverix.blur.dialog;

import android.content.Context;
import android.os.Handler;

import com.selverix.blur.application.AdsManager;

import app.util.TooltipHelper;

class WatermarkTooltipCallback implements TooltipHelper.ShowCallback {
    public final Context context;
    public final WatermarkShowListener showListener;

    public WatermarkTooltipCallback(WatermarkShowListener showListener, Context context) {
        this.showListener = showListener;
        this.context = context;
    }

    @Override
    public void show() {
        if (!AdsManager.isAdFree(context)) {
            if (showListener.dialog.watermarkEnabled && this.showListener.dialog.tooltipEnabled) {
                // new Handler() binds to the calling thread's looper, so show() must run on a
                // thread that has one, such as the main thread.
                new Handler().postDelayed(new TooltipRunnable(this), showListener.dialog.WATERMARK_TOOLTIP_DELAY);
            }
        }
    }
}
