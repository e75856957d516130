/*
 * A variant of the rating dialog that swaps in a star layout and maps five stars and two labeled
 * buttons onto the base class's positive and bad-rating handlers. A remote flag decides where the
 * boundary falls: with it on only five counts as good, and with it off four and five do. The
 * button labels are formatted to match. Both hooks run from the base constructor after it has
 * stored remoteConfigManager and prefs.
 */
package com.selverix.blur.dialog;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AnalyticsLogger;

import com.selverix.blur.R;
import com.selverix.blur.application.RemoteConfigManager;

public class RateDialogStars extends RateDialog {

    public RateDialogStars(AppCompatActivity context, AnalyticsLogger notificationSender, SharedPreferences preferences, RemoteConfigManager remoteConfig, String source) {
        super(context, notificationSender, preferences, remoteConfig, source);
    }

    /**
     * Hides the upper smile view, then lets the base reveal the negative section and record
     * "bad_rate". The base class's two-smile row is not touched here.
     */
    @Override
    public void handleBadRating() {
        mDialog.findViewById(R.id.rate_smile_upper).setVisibility(View.GONE);
        super.handleBadRating();
    }

    /**
     * Star 5 always calls handlePositive and 1 to 3 always call handleBadRating; star 4 calls
     * handleBadRating when the five-star flag is on and handlePositive otherwise.
     */
    @Override
    public void rateUs() {

        // The label arguments follow the flag. With it on, this button shows "5" and the bad
        // button "1-4". With it off, they show "4-5" and "1-3", which matches how star 4 is routed
        // below.
        Button goodFiveStar = mDialog.findViewById(R.id.good_five_star_button);
        if (remoteConfigManager.isFeedbackStarsFiveEnabled()) {
            goodFiveStar.setText(mDialog.getContext().getResources().getString(R.string.rate_on_playstore, "5"));
        } else {
            goodFiveStar.setText(mDialog.getContext().getString(R.string.rate_on_playstore, "4-5"));
        }
        goodFiveStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePositive(prefs);
            }
        });

        // The bad-range button always takes the bad-rating path, whatever range its label shows.
        Button badFourStar = mDialog.findViewById(R.id.bad_four_star_button);
        if (remoteConfigManager.isFeedbackStarsFiveEnabled()) {
            badFourStar.setText(mDialog.getContext().getResources().getString(R.string.rate_on_playstore, "1-4"));
        } else {
            badFourStar.setText(mDialog.getContext().getResources().getString(R.string.rate_on_playstore, "1-3"));
        }

        badFourStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBadRating();
            }
        });

        //Star 5 - good
        mDialog.findViewById(R.id.five_star_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePositive(prefs);
            }
        });

        //Star 4 - bad in five-star mode, else good
        mDialog.findViewById(R.id.four_star_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (remoteConfigManager.isFeedbackStarsFiveEnabled()) {
                    handleBadRating();
                } else {
                    handlePositive(prefs);
                }
            }
        });

        //Star 3 - bad
        mDialog.findViewById(R.id.three_star_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBadRating();
            }
        });

        //Star 2 - bad
        mDialog.findViewById(R.id.two_star_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBadRating();
            }
        });

        //Star 1 - bad
        mDialog.findViewById(R.id.one_star_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBadRating();
            }
        });
    }

    /**
     * Replaces the base layout, so every star and button id used in rateUs must exist in this one.
     */
    @Override
    public void setContentView() {
        mDialog.setContentView(R.layout.dialog_rate_stars);
    }
}
