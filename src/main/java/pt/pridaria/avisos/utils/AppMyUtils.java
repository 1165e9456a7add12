/*
 * Static helpers that keep small app values in three private SharedPreferences files: two sync
 * timestamps, the last recorded data version and a default map area group. Each setter commits
 * with apply(), which writes to disk in the background while the getters already see the new
 * value. Getters return -1 or null when nothing was stored.
 */
package pt.pridaria.avisos.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class AppMyUtils {
    private static final String PREFS_WARNIGS = "prefs_warnigs";
    private static final String PREFS_WARNIGS_IPMA_SYNC = "ipma_sync";
    private static final String PREFS_WARNIGS_APP_SYNC = "app_sync";
    private static final String PREFS_APPSETT = "prefs_appsetts";
    private static final String PREFS_APPSETT_DEFAULT_AREA = "default_area";
    private static final String PREFS_AUX = "prefs_aux";
    private static final String PREFS_AUX_LASTVERSION = "last_version";

    public static void updateSyncDates(Context c, long ipmaSync) {
        SharedPreferences.Editor prefs = c.getSharedPreferences(PREFS_WARNIGS, Context.MODE_PRIVATE).edit();
        prefs.putLong(PREFS_WARNIGS_IPMA_SYNC, ipmaSync);
        // The app sync time is the device clock at the moment of the call, in epoch milliseconds,
        // whatever ipmaSync holds.
        prefs.putLong(PREFS_WARNIGS_APP_SYNC, (new Date()).getTime());
        prefs.apply();
    }

    public static long[] getSyncDates(Context c) {
        long[] r = new long[2];

        SharedPreferences prefs = c.getSharedPreferences(PREFS_WARNIGS, Context.MODE_PRIVATE);
        // The order is the reverse of the update parameters: r[0] is the app sync time and r[1]
        // the ipma_sync value. Both are -1 until the first update.
        r[0] = prefs.getLong(PREFS_WARNIGS_APP_SYNC, -1L);
        r[1] = prefs.getLong(PREFS_WARNIGS_IPMA_SYNC, -1L);

        return r;
    }

    public static void updateLastVersion(Context c, int version) {
        SharedPreferences.Editor prefs = c.getSharedPreferences(PREFS_AUX, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREFS_AUX_LASTVERSION, version);
        prefs.apply();
    }

    public static int getLastVersion(Context c) {
        return c.getSharedPreferences(PREFS_AUX, Context.MODE_PRIVATE).getInt(PREFS_AUX_LASTVERSION, -1);
    }

    public static void updateMapGroupArea(Context c, String group) {
        SharedPreferences.Editor prefs = c.getSharedPreferences(PREFS_APPSETT, Context.MODE_PRIVATE).edit();
        // Null removes the key instead of storing it, so getMapGroupArea falls back to its null
        // default.
        if (group == null)
            prefs.remove(PREFS_APPSETT_DEFAULT_AREA);
        else
            prefs.putString(PREFS_APPSETT_DEFAULT_AREA, group);
        prefs.apply();
    }

    public static String getMapGroupArea(Context c) {
        return c.getSharedPreferences(PREFS_APPSETT, Context.MODE_PRIVATE).getString(PREFS_APPSETT_DEFAULT_AREA, null);
    }
}
