/*
 * Stand-in for Play In-App Review (com.google.android.play.core.review), which no registry here
 * serves: without a Play Store the review flow cannot be requested, so the request task fails.
 */
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
