package outlined.text.helper.util;

import android.util.Log;

/**
 * Text helpers: logs caught exceptions and builds strings.
 */
public class LogHelper {

    public static void logException(Exception e, StringBuilder message, String where) {
        Log.e("LogHelper", message.append(where).append(e).toString(), e);
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder newStringBuilder(String text) {
        return newBuilder(text);
    }

    public static StringBuilder newMessage(String text) {
        return newBuilder(text);
    }

    public static String concat(String text, int number) {
        return text + number;
    }

    public static String buildString(StringBuilder builder, Object... parts) {
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
