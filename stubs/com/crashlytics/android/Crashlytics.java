// Stand-in for the Crashlytics SDK, which no registry reached here serves: it writes the exception to Android's log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        // Only logs; the SDK instead records a non-fatal report to send later.
        Log.e("Crashlytics", "logException", throwable);
    }
}
