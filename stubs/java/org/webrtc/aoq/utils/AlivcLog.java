/*
 * Stand-in for the AOQ SDK's logger org.webrtc.aoq.utils.AlivcLog, which has no served package.
 * Writes to android.util.Log.
 */
package org.webrtc.aoq.utils;

import android.util.Log;

public final class AlivcLog {
    private AlivcLog() {}

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
