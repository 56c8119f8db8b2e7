package theme;

import android.util.Log;

/**
 * The toolkit's log: each line goes to android.util.Log with the "[Toolkit] " prefix, only while
 * enabled is set.
 */
public final class DebugLog {
    public static boolean enabled = true;

    public static void log(String tag, String msg) {
        if (enabled) Log.d(tag, "[Toolkit] " + msg);
    }

    public static void warn(String tag, String msg) {
        if (enabled) Log.w(tag, "[Toolkit] " + msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        if (enabled) Log.e(tag, "[Toolkit] " + msg, t);
    }
}
