/*
 * Checked exception that carries only a message string, no cause.
 */
package com.selverix.blur.exception;

public class ConvertMatFromBitmapException extends Exception {
    public ConvertMatFromBitmapException(String message) {
        super(message);
    }
}
