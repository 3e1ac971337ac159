// Stand-in for com.google.android.gms.tasks (OnCompleteListener), an outside library that no
// reachable registry serves.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
