/*
 * Stand-in for the User Messaging Platform consent SDK (com.google.android.ump), which no registry
 * here serves: no consent form is ever required, so the update succeeds and the form is dismissed
 * at once without an error.
 */
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
