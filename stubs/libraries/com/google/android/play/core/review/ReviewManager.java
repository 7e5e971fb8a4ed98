/*
 * Stand-in for Play In-App Review (com.google.android.play.core.review), which no registry here
 * serves: without a Play Store the review flow cannot be requested, so the request task fails.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
