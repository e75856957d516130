package com.selverix.blur.dialog;

import android.app.Activity;

import com.selverix.blur.R;

import app.util.TooltipHelper;

/**
 * Runs after the delay. The activity may have finished in the meantime, which is why it is checked
 * before the balloon is anchored.
 */
class TooltipRunnable implements Runnable {
    public final WatermarkTooltipCallback outer;

    public TooltipRunnable(WatermarkTooltipCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        String text = this.outer.context.getString(R.string.Provide);
        // When rewarded is disabled, the alternative text replaces the default.
        if (!this.outer.outer.dialog.rewardedEnabled) {
            text = this.outer.context.getString(R.string.Install_the_Instagram_App);
        }

        Activity activity = this.outer.outer.activity;
        if (activity != null && !activity.isFinishing()) {
            // anchor view of the watermark tooltip
            TooltipHelper.showBottomBalloon(this.outer.context,
                    this.outer.outer.dialog.mDialog.findViewById(R.id.go_pro), text,
                    this.outer.outer.lifecycleOwner);
        }
    }
}
