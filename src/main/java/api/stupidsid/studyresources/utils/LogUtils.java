package api.stupidsid.studyresources.utils;

import android.util.Log;

/**
 * Helper class for logging
 */
public class LogUtils {

    private static final String LOG_PREFIX = "";
    /**
     * Log tags longer than 23 characters are rejected by isLoggable on older Android versions. The
     * constant is not used here.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();


    /**
     * While this is false, both LOGD overloads do nothing, so debug output is off unless this flag
     * is changed.
     */
    private static boolean LOGGING_ENABLED = false;


    /**
     * Logs a debug message when logging is enabled.
     */
    public static void LOGD(String tag, String message) {
        if (LOGGING_ENABLED) {
            Log.d(tag, message);
        }
    }

    /**
     * Logs a debug message with a throwable when logging is enabled
     * and the tag is loggable at debug level.
     */
    public static void LOGD(String tag, String message, Throwable cause) {
        if (LOGGING_ENABLED && Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message, cause);
        }
    }
}
