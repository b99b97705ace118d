// Stand-in for SafeDK's DexBridge: logs only, since SafeDK's instrumentation is not part of this build.
package com.safedk.android.internal;

import android.content.Context;
import android.util.Log;

public class DexBridge {

    public static void appClassOnCreateBefore(Context context) {
        Log.d("SafeDK", "appClassOnCreateBefore " + context.getPackageName() + ": no instrumentation in this build");
    }
}
