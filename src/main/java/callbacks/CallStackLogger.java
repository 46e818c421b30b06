package callbacks;

import android.util.Log;

import java.util.List;

/** Logs the calling stack kept with a server request, one frame a line. */
public final class CallStackLogger {
    private CallStackLogger() {
    }

    public static void logStack(String tag, List<?> stack) {
        for (Object frame : stack) {
            Log.e(tag, "    at " + frame);
        }
    }
}
