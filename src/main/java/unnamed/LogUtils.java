/*
 * Thin wrapper that passes tag, message and throwable to android.util.Log.e.
 */
package unnamed;

import android.util.Log;

public class LogUtils {
    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
