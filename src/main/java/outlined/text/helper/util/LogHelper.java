/*
 * Appends where and the exception to the caller's builder, then logs the result with its stack
 * trace.
 */
package outlined.text.helper.util;

import android.util.Log;

/**
 * Logs caught exceptions.
 */
public class LogHelper {

    public static void logException(Exception e, StringBuilder message, String where) {
        Log.e("LogHelper", message.append(where).append(e).toString(), e);
    }
}
