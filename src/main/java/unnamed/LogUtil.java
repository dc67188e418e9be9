package unnamed;

import android.util.Log;

/**
 * Writes debug messages to the system log.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
