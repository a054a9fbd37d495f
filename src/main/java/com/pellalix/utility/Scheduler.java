/*
 * Posts work to the main thread's looper and returns before that work runs.
 */
package com.pellalix.utility;

import android.os.Handler;
import android.os.Looper;

public final class Scheduler {

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
