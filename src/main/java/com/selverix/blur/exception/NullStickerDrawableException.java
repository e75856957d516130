/*
 * Checked exception that carries only a message string, no cause.
 */
package com.selverix.blur.exception;

public class NullStickerDrawableException extends Exception {
    public NullStickerDrawableException(String message) {
        super(message);
    }
}
