/*
 * Writes messages to Android's error log only while debugging is enabled.
 */
package com.talviria.wxw.gp.utils;

import android.util.Log;

public class GameUtils {

    /**
     * Starts false, so Log prints nothing until this is set.
     */
    public static boolean enableDebug;

    public static void Log(String tag,String message){
        if (enableDebug) {
            Log.e(tag, message);
        }
    }
}
