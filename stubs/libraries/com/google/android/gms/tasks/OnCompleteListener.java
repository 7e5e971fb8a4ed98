/*
 * Stand-in for Google Play services Tasks (com.google.android.gms.tasks), which no registry here
 * serves; used by the in-app review stand-in. A task here is already complete when it is created.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
