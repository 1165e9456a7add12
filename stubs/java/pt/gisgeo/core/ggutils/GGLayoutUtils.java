// Stand-in for the maker's pt.gisgeo.core library (not available): layout measurement helpers.
package pt.gisgeo.core.ggutils;

import android.content.Context;
import android.content.res.Resources;

public final class GGLayoutUtils {
    private GGLayoutUtils() {
    }

    /** Height in pixels of the system status bar, or 0 when the system does not define it. */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
