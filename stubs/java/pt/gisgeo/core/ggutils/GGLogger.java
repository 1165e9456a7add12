// Stand-in for the maker's pt.gisgeo.core library (not available): static logging helpers over android.util.Log.
package pt.gisgeo.core.ggutils;

import android.util.Log;

public final class GGLogger {
    private static final String DEFAULT_TAG = "GGLogger";

    private GGLogger() {
    }

    public static void log_i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void log_w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void log_e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void log_d(String msg) {
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void log_exception(Class<?> cls, Exception e) {
        String tag = cls != null ? cls.getSimpleName() : DEFAULT_TAG;
        Log.e(tag, String.valueOf(e), e);
    }
}
