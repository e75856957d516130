/*
 * Fluent contract for configuring and showing a pro dialog. Every configuration method returns the
 * builder for chaining, and buildAndShow ends the chain by returning the ProDialog it shows.
 */
package com.selverix.blur.dialog;

import android.view.View;

import com.selverix.blur.application.BillingHolder;
import com.selverix.blur.application.RemoteConfigManager;
import com.selverix.blur.model.Source;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AnalyticsLogger;

public interface ProDialogBuilder<T> {
    ProDialogBuilder showAds();

    ProDialogBuilder withSource(Source source);

    /**
     * Controls whether the second, double dialog is used.
     */
    ProDialogBuilder enableDoubleDialog(boolean enable);

    ProDialogBuilder disableAnimation();

    ProDialogBuilder withNotificationSender(AnalyticsLogger notificationSender);

    ProDialogBuilder withSkuPrices(BillingHolder.SkuPrices skuPrices);

    ProDialogBuilder withRemoteConfigManager(RemoteConfigManager remoteConfigManager);

    ProDialogBuilder withCloseHandler(View.OnClickListener closeHandler);

    /**
     * Ends the chain; call it after all configuration methods.
     */
    ProDialog buildAndShow();

    ProDialogBuilder withCurrentActivity(AppCompatActivity currentActivity);

    /**
     * Three states, so UNKNOWN can be told apart from an explicit NOT_CLICKED.
     */
    enum ProStatusClick {
        UNKNOWN, NOT_CLICKED, CLICKED
    }
}
