// Stand-in for the maker's pt.gisgeo.core library (not available): date/time formatting helpers.
package pt.gisgeo.core.ggutils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class GGDateTimeUtils {
    private GGDateTimeUtils() {
    }

    /** Formats date with a SimpleDateFormat pattern in the default locale. */
    public static String getFormatedDateTime(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** Formats date with the device's date format followed by its time format. */
    public static String getFormatedDateTime(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
    }
}
