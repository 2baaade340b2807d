package com.cyriren.passwifi.util;

import android.util.Log;

public class LogUtils {
    /**
     * Logs at error level and sets no colour itself.
     */
    public static void logRed(String tag, String msg) {
        Log.e(tag, msg);
    }
}
