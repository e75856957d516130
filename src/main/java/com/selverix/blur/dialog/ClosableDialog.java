/*
 * Common contract for showable, closable dialogs that take a close handler and an ads switch.
 */
package com.selverix.blur.dialog;

import android.view.View;

public interface ClosableDialog {

    void close();

    boolean isShowing();

    void setOnCloseHandler(View.OnClickListener onClickListener);

    void show();

    void setShowAds(boolean showAds);
}
