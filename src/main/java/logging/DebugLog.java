/*
 * Passes each tag and message straight to the Android debug log.
 */
package logging;

import android.util.Log;

/**
 * Debug-level log lines of the document providers.
 */
public final class DebugLog {
    public void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
