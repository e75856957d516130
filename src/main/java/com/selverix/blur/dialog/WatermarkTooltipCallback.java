package com.selverix.blur.dialog;

import android.content.Context;
import android.os.Handler;

import com.selverix.blur.application.AdsManager;

import app.util.TooltipHelper;

/**
 * Posts the tooltip after WATERMARK_TOOLTIP_DELAY milliseconds. This happens only for users who
 * are not ad-free and only when both the watermark and the tooltip are enabled.
 */
class WatermarkTooltipCallback implements TooltipHelper.ShowCallback {
    public final Context context;
    public final WatermarkShowListener outer;

    public WatermarkTooltipCallback(WatermarkShowListener outer, Context context) {
        this.outer = outer;
        this.context = context;
    }

    @Override
    public void show() {
        if (!AdsManager.isAdFree(context)) {
            if (outer.dialog.watermarkEnabled && this.outer.dialog.tooltipEnabled) {
                // Handler() binds to the calling thread's Looper, so show() must run on a thread
                // that has one.
                new Handler().postDelayed(new TooltipRunnable(this), outer.dialog.WATERMARK_TOOLTIP_DELAY);
            }
        }
    }
}
