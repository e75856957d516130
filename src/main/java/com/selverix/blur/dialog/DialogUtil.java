/*
 * Hides a dialog's status and navigation bars and keeps them hidden. Both enable methods first
 * check the dialog, its window, its decor view and the activity for null. They then set one
 * combined flag mask on the decor view and attach a listener that sets the mask again whenever the
 * full-screen bit is cleared. They return true only when the flags were applied. The first method
 * also needs the memory check and the remote config's pro immersive switch to pass, while the
 * second applies the flags whenever the null checks pass.
 */
package com.selverix.blur.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.selverix.blur.application.RemoteConfigManager;

import app.util.MemoryUtils;

public class DialogUtil {

    /**
     * Gives the listener below the same private mask, so a reset restores exactly the flags set at
     * first.
     */
    public static int getSystemUiFlags() {
        return setSystemUiVisibility();
    }

    /**
     * Returns false without touching the window when any argument is null, when
     * hasEnoughTotalMemory returns false, or when isProImmersiveModeEnabled returns false.
     */
    public static boolean enableImmersiveMode(Dialog dialog, Activity context, RemoteConfigManager mRemoteConfigManager) {
        if (dialog == null || mRemoteConfigManager == null) return false;

        if (dialog.getWindow() == null) return false;

        if (dialog.getWindow().getDecorView() == null) return false;

        if (context == null) return false;

        if (MemoryUtils.hasEnoughTotalMemory(mRemoteConfigManager, context)) {
            if (mRemoteConfigManager.isProImmersiveModeEnabled()) {
                dialog.getWindow().getDecorView().setSystemUiVisibility(setSystemUiVisibility());
                dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                        new ONSystemUIVisibility(dialog));
                return true;
            }

            return false;
        }

        return false;
    }

    public static boolean enableImmersiveModeNoConfig(Dialog dialog, Activity context) {
        if (dialog == null) return false;

        if (dialog.getWindow() == null) return false;

        if (dialog.getWindow().getDecorView() == null) return false;

        if (context == null) return false;

        dialog.getWindow().getDecorView().setSystemUiVisibility(setSystemUiVisibility());
        dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new ONSystemUIVisibility(dialog));

        return true;
    }

    /**
     * With IMMERSIVE_STICKY, bars the user swipes in hide again by themselves; the LAYOUT flags
     * keep the content laid out behind the bars so it stays put when they toggle.
     */
    private static int setSystemUiVisibility() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    private static class ONSystemUIVisibility implements View.OnSystemUiVisibilityChangeListener {

        private Dialog dialog;

        public ONSystemUIVisibility(Dialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Acts only when the FULLSCREEN bit is 0, for example visibility 0 after the user reveals
         * the bars; the callback raised by setting the mask again has the bit set and is ignored.
         */
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // re-apply the immersive flags once the system bars become visible again
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                dialog.getWindow().getDecorView().setSystemUiVisibility(
                        DialogUtil.getSystemUiFlags());
            }
        }
    }

}
