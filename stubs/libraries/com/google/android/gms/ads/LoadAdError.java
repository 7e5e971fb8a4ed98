/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here
 * serves: it initializes, but no ad ever loads, so no reward is ever earned.
 */
package com.google.android.gms.ads;

public class LoadAdError {
}
