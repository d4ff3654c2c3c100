/*
 * Static pass-through logging: each method hands its tag and message unchanged to the
 * android.util.Log call of the same level.
 */
package com.pelnobex.campusm;

import android.util.Log;

/**
 * Debug logging, passed on to android.util.Log.
 */
public class Dbg {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }
}
