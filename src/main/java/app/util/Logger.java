/*
 * Writes error messages to logcat under the single tag Radio.
 */
package app.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "Radio";

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
