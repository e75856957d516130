/*
 * Implemented by hosts that can show the double dialog and report whether it is showing.
 */
package com.selverix.blur.dialog;

public interface ShowProDouble {

    void showDoubleDialog(boolean isUserForce);

    boolean isProDoubleShowing();
}
