/*
 * Variant of the confirmation dialog whose rating prompt is a five-star row plus two labelled
 * buttons, using its own layout. It keeps every base behaviour and changes only three things: the
 * layout, the rating bindings, and the bad-rating step, which first hides a status view before the
 * base reveals the comment form.
 */
package com.selverix.blur.dialog;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.LifecycleOwner;

import com.selverix.blur.R;
import com.selverix.blur.SmartProcessingActivity;
import com.selverix.blur.application.RemoteConfigManager;

import app.util.AnalyticsLogger;

public class ConfirmationDialogRateStars extends ConfirmationDialog {


    public ConfirmationDialogRateStars(SmartProcessingActivity context,
                                       AnalyticsLogger sender, SharedPreferences prefs,
                                       View.OnClickListener onShareClickListener,
                                       View.OnClickListener onReturnPhotoClickListener,
                                       View.OnClickListener onCreateAccount, LifecycleOwner lifecycleOwner,
                                       RemoteConfigManager remoteConfigManager) {
        super(context, sender, prefs, onShareClickListener, onReturnPhotoClickListener,
                onCreateAccount, lifecycleOwner, remoteConfigManager);
    }

    @Override
    public void handleBadRating() {
        // The status view is hidden before the base shows the comment form and stores the
        // bad-rating flag.
        mDialog.findViewById(R.id.rate_status).setVisibility(View.GONE);
        super.handleBadRating();
    }

    @Override
    public void rateUs(SharedPreferences prefs) {
        // This method runs inside the base constructor, after remoteConfigManager is assigned. It
        // calls that manager without a null check, so this variant needs a non-null
        // RemoteConfigManager. The base fields for the two-smile row stay unbound.
        Button goodButton = mDialog.findViewById(R.id.good_rating);
        // In five-star mode the good button reads "5" and the bad button "1-4"; otherwise they
        // read "4-5" and "1-3". The fourth star follows the same split.
        if (remoteConfigManager.isFeedbackStarsFiveEnabled()) {
            goodButton.setText(
                    mDialog.getContext().getResources().getString(R.string.rate_on_playstore, "5")
            );
        } else {
            goodButton.setText(mDialog.getContext().getString(R.string.rate_on_playstore, "4-5"));
        }
        goodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePositive(prefs);
            }
        });

        Button badButton = mDialog.findViewById(R.id.bad_rating);
        if (remoteConfigManager.isFeedbackStarsFiveEnabled()) {
            badButton.setText(mDialog.getContext().getResources().getString(R.string.rate_on_playstore,
                    "1-4"));
        } else {
            badButton.setText(mDialog.getContext().getResources().getString(R.string.rate_on_playstore,
                    "1-3"));
        }

        badButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBadRating();
            }
        });

        // Stars 1 to 3 go to the bad-rating flow and star 5 to the positive one; star 4 goes to the
        // bad-rating flow in five-star mode and to the positive one otherwise.
        mDialog.findViewById(R.id.star_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBadRating();
            }
        });

        mDialog.findViewById(R.id.star_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePositive(prefs);
            }
        });

        mDialog.findViewById(R.id.star_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at tap time, so a config change after construction moves star 4
                // between flows. The button labels, set once above, stay as they were.
                if (remoteConfigManager.isFeedbackStarsFiveEnabled()) {
                    handleBadRating();
                } else {
                    handlePositive(prefs);
                }
            }
        });

        mDialog.findViewById(R.id.star_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBadRating();
            }
        });

        mDialog.findViewById(R.id.star_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBadRating();
            }
        });
    }

    @Override
    public void setContentView() {
        // Called from the base constructor before any view lookup. This layout must therefore hold
        // every ID the base binds, plus the star and rating-button IDs used here.
        mDialog.setContentView(R.layout.confirmation_layout_rate_stars);
    }
}
