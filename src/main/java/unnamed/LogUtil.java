/*
 * Formats a message with String.format under a fixed English locale and hands it to
 * android.util.Log at debug, info or warn level.
 */
package unnamed;

import android.util.Log;

import java.util.Locale;

public class LogUtil {
    public static void debug(String tag, String format, Object... args) {
        // The fixed locale keeps a dot as the decimal separator whatever the device language. A
        // format that does not match args throws instead of logging.
        Log.d(tag, String.format(Locale.ENGLISH, format, args));
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, String.format(Locale.ENGLISH, format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, String.format(Locale.ENGLISH, format, args));
    }
}
