/*
 * Stand-in for the User Messaging Platform consent SDK (com.google.android.ump), which no registry
 * here serves: no consent form is ever required, so the update succeeds and the form is dismissed
 * at once without an error.
 */
package com.google.android.ump;

public class FormError {

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
