/*
 * Base class shared by the pro dialogs, keeping the activity and analytics logger that subclasses
 * fill in. handleTrial changes the trial text when a stored preference says the trial was already
 * used. show adds the fragment with a state-loss-tolerant commit, and onSaveInstanceState writes
 * nothing to the bundle.
 */
package com.selverix.blur.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.selverix.blur.R;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AnalyticsLogger;

/**
 * Abstraction for all ProDialogs
 */
public abstract class ProDialog extends DialogFragment implements ShowProDouble {

    protected AppCompatActivity activity = null;
    protected AnalyticsLogger mNotificationSender;

    /**
     * Acts only when the view exists, the fragment is attached and the trial is marked used. Each
     * view is looked up with a null check, so layouts that lack textView4 or under_try_then are
     * tolerated. Any exception is recorded instead of thrown.
     */
    public void handleTrial(View view) {
        try {
            if (view != null && getActivity() != null && isTrialUsed()) {
                TextView textView = view.findViewById(R.id.textView4);
                if (textView != null) {
                    textView.setText(R.string.try_oud);
                }
                View underTryThenView = view.findViewById(R.id.under_try_then);
                if (underTryThenView != null) {
                    underTryThenView.setVisibility(View.INVISIBLE);
                }
                if (mNotificationSender != null) {
                    mNotificationSender.logEvent("trial_used");
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public boolean isTrialUsed() {
        if (getActivity() != null) {
            // Reads the trial_used flag from the private preference file; a missing key gives
            // false, and so does a detached fragment.
            return getActivity().getSharedPreferences("com.example.blur", Context.MODE_PRIVATE).getBoolean("trial_used", false);
        }
        return false;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Commits allowing state loss so the dialog can be shown after the activity saved its
        // state. An IllegalStateException is recorded only when the fragment has an activity;
        // otherwise it is dropped silently.
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            if (getActivity() != null) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * super is not called, so nothing, including the DialogFragment's own state, goes into
     * outState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

    }
}
