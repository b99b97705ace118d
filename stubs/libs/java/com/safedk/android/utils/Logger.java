// Stand-in for SafeDK's Logger: writes the instrumentation's debug lines to the Android log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String msg) {
        Log.d("SafeDK", msg);
    }
}
