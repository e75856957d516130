/*
 * Runs each time the confirmation dialog is shown and passes a WatermarkTooltipCallback to
 * TooltipHelper.showOnce under the watermarkTooltipShowed preference key. Its public final fields
 * are the shared state that the callback and TooltipRunnable read later.
 */
package com.selverix.blur.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.lifecycle.LifecycleOwner;

import com.selverix.blur.SmartProcessingActivity;

import app.util.AnalyticsLogger;
import app.util.TooltipHelper;

class WatermarkShowListener implements DialogInterface.OnShowListener {

    public final ConfirmationDialog dialog;
    public final SharedPreferences preferences;
    public final SmartProcessingActivity activity;
    public final LifecycleOwner lifecycleOwner;
    public final AnalyticsLogger notificationSender;

    public WatermarkShowListener(ConfirmationDialog dialog, SharedPreferences preferences,
                                 SmartProcessingActivity activity, LifecycleOwner lifecycleOwner,
                                 AnalyticsLogger notificationSender) {
        this.dialog = dialog;
        this.preferences = preferences;
        this.activity = activity;
        this.lifecycleOwner = lifecycleOwner;
        this.notificationSender = notificationSender;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The tooltip text, the ad-free check and the balloon all use the dialog's own context,
        // not the activity.
        Context context = this.dialog.mDialog.getContext();
        TooltipHelper.ShowCallback showCallback = new WatermarkTooltipCallback(this, context);
        TooltipHelper.showOnce(this.preferences, "watermarkTooltipShowed", showCallback, this.notificationSender);
    }
}
