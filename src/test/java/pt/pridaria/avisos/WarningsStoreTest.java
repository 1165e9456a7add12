/*
 * Each test syncs a feed built around hour and reads the result back through the LocalDB opened in
 * setUp. The checks cover the raw t_warns columns, the sync dates after failed syncs, the highest
 * level per area for a day and for an hour, and the area that holds a point.
 */
package pt.pridaria.avisos;

import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.gisgeo.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.avisos.sqlite.LocalDB;
import pt.pridaria.avisos.utils.AppMyUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pt.pridaria.avisos.AndroidHost.HOUR;
import static pt.pridaria.avisos.AndroidHost.feed;
import static pt.pridaria.avisos.AndroidHost.warning;

/** The feed's parse into t_warns and the queries the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class WarningsStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The current time floored to the hour, for example 10:37 becomes 10:00.
     */
    private final long hour = new Date().getTime() / HOUR * HOUR;
    private LocalDB db;

    @Before
    public void setUp() throws Exception {
        AndroidHost.startProviders();
        db = new LocalDB(app, 1);
    }

    @Test
    public void feedTimesRoundToWholeHoursAndOnlySeaTurmoilIsAtSea() throws Exception {
        // Sea turmoil runs from 45.5 min past the hour to 3 h 30 min past it, and is stored as
        // hour to hour + 4 h. Wind ends 5 h 45 s after hour and is stored as hour + 5 h.
        AndroidHost.sync(feed(hour, warning("FAR", "Agitação Marítima", "orange", hour + 2730000, hour + 3 * HOUR + 1800000),
                warning("LSB", "Vento", "yellow", hour, hour + 5 * HOUR + 45000)));

        // Ordering by area puts FAR's row before LSB's.
        Cursor c = db.getDB().rawQuery("SELECT time_s_h, time_e_h, zone, level_myid, type_myid FROM t_warns ORDER BY area", null);
        c.moveToNext();
        // Sea turmoil goes to zone MAR, and orange is stored as level 3.
        assertArrayEquals(new Object[]{hour, hour + 4 * HOUR, "MAR", 3, 2},
                new Object[]{c.getLong(0), c.getLong(1), c.getString(2), c.getInt(3), c.getInt(4)});
        c.moveToNext();
        // Wind stays on TERRA, and yellow is stored as level 2.
        assertArrayEquals(new Object[]{hour, hour + 5 * HOUR, "TERRA", 2, 4},
                new Object[]{c.getLong(0), c.getLong(1), c.getString(2), c.getInt(3), c.getInt(4)});
        c.close();
    }

    @Test
    public void anUnreadableOrUnreachableFeedEndsInErrorAndKeepsTheSyncDates() throws Exception {
        // One good sync first, so sync dates exist to compare against.
        AndroidHost.sync(feed(hour));
        long[] dates = AppMyUtils.getSyncDates(app);

        // A date field holding a word that is not a date ends in ERROR, and so does a null feed.
        assertEquals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR, AndroidHost.sync("{\"dataAtualiza\": \"ontem\"}").getStatus());
        assertEquals(GGAsyncTaskResult.RESPONSE_STATUS.ERROR, AndroidHost.sync(null).getStatus());
        // Neither failed sync changed the stored dates.
        assertArrayEquals(dates, AppMyUtils.getSyncDates(app));
    }

    @Test
    public void dayAndHourWindowsKeepOnlyOverlappingWarnings() throws Exception {
        // LSB ends exactly at hour and FAR starts exactly at hour + 24 h, so neither falls in the
        // day. Both PTO warnings overlap it.
        AndroidHost.sync(feed(hour, warning("LSB", "Vento", "red", hour - 2 * HOUR, hour),
                warning("FAR", "Vento", "red", hour + 24 * HOUR, hour + 25 * HOUR),
                warning("PTO", "Vento", "yellow", hour + HOUR, hour + 3 * HOUR),
                warning("PTO", "Neve", "orange", hour + 2 * HOUR, hour + 3 * HOUR)));

        HashMap<String, HashMap<String, Integer>> day = db.getMaxWarningGroupByAreaForDay(hour);
        assertEquals(Arrays.asList("PTO"), Arrays.asList(day.keySet().toArray()));
        // The day's highest level for PTO is 3, from the orange snow.
        assertEquals(3, (int) day.get("PTO").get("TERRA"));

        // At hour + 1 h only the yellow wind is active, since the snow starts at + 2 h, so the
        // level is 2.
        assertEquals(2, (int) db.getMaxWarningGroupByAreaForHour(hour + HOUR).get("PTO").get("TERRA"));
        // Both PTO warnings end at + 3 h, so an hour starting at their end finds nothing.
        assertNull(db.getMaxWarningGroupByAreaForHour(hour + 3 * HOUR).get("PTO"));
    }

    @Test
    public void aPointIsFoundInTheAreaThatHoldsItOrInNone() throws Exception {
        AndroidHost.sync(feed(hour));
        assertEquals("BGC", db.findAreaByLatLon(new LatLng(41.5, -6.5)));
        // A point far out in the Atlantic lies in no area and gives null.
        assertNull(db.findAreaByLatLon(new LatLng(35.0, -20.0)));
    }
}
