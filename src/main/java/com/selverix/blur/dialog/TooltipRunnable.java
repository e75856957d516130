/*
 * Runs after the delay posted by WatermarkTooltipCallback and shows a bottom balloon tooltip
 * anchored to the upgrade button. It reaches the dialog, activity and lifecycle owner through the
 * callback's show listener.
 */
package com.selverix.blur.dialog;

import android.app.Activity;

import com.selverix.blur.R;

import app.util.TooltipHelper;

class TooltipRunnable implements Runnable {
    public final WatermarkTooltipCallback callback;

    public TooltipRunnable(WatermarkTooltipCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String text = this.callback.context.getString(R.string.Provide);
        // The tooltip text switches when rewarded mode is off.
        if (!this.callback.showListener.dialog.rewardedEnabled) {
            text = this.callback.context.getString(R.string.Install_the_Instagram_App);
        }

        Activity activity = this.callback.showListener.activity;
        // The activity may finish during the delay, and in that case the tooltip is skipped.
        if (activity != null && !activity.isFinishing()) {
            // anchor view of the watermark tooltip
            TooltipHelper.showBottomBalloon(this.callback.context,
                    this.callback.showListener.dialog.mDialog.findViewById(R.id.go_pro), text,
                    this.callback.showListener.lifecycleOwner);
        }
    }
}
