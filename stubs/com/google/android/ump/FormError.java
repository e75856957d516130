// Stand-in for com.google.android.ump.FormError (Google User Messaging Platform, not served by any registry here).
// The type of the failure callbacks' argument; the stand-in consent flow never fails, so none is made.
package com.google.android.ump;

public final class FormError {

    private FormError() {
    }
}
