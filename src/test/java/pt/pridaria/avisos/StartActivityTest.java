/*
 * Robolectric tests for the start screen. A first run builds the area table, loads the feed and
 * opens the day map. A failed first load shows an error panel whose retry recovers. A failed load
 * after an earlier sync still opens the map. Each test rebuilds the start-up providers, and only
 * the last one syncs before starting.
 */
package pt.pridaria.avisos;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.pridaria.avisos.sqlite.LocalDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pridaria.avisos.AndroidHost.HOUR;
import static pt.pridaria.avisos.AndroidHost.feed;
import static pt.pridaria.avisos.AndroidHost.warning;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Before
    public void setUp() throws Exception {
        AndroidHost.startProviders();
    }

    @Test
    public void firstStartBuildsAreasLoadsFeedAndOpensMap() throws Exception {
        // One warning is already running and the other starts now, so both are current.
        long now = System.currentTimeMillis();
        AndroidHost.serveFeed(feed(now, warning("LSB", "Precipitação", "yellow", now - HOUR, now + 5 * HOUR),
                warning("FAR", "Agitação Marítima", "orange", now, now + 2 * HOUR)));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The start screen opens the day map once loading ends and finishes itself.
        Intent next = AndroidHost.awaitStartedActivity(start, Duration.ofSeconds(20));

        assertEquals(WarnigsMapResumeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
        LocalDB db = new LocalDB(start, 1);
        // The first run builds 35 area rows and stores both warnings from the feed.
        assertEquals(35, DatabaseUtils.queryNumEntries(db.getDB(), LocalDB.TABLE_DISTRICTSINFO));
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getDB(), LocalDB.TABLE_WARNINGS));
        db.close();
    }

    @Test
    public void aFailedFirstLoadShowsTheErrorPanelAndTryingAgainRecovers() throws Exception {
        // The server answers 404, so the first load fails.
        AndroidHost.serveFeed(null);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        View error = start.findViewById(R.id.ll_error);
        // The panel appears only after the load fails, so the looper is pumped until then. No
        // screen is started.
        AndroidHost.await(() -> error.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(start).getNextStartedActivity());

        AndroidHost.serveFeed(feed(System.currentTimeMillis()));
        start.findViewById(R.id.bt_tryagain).performClick();
        // Retry hides the panel at once, and the next load, now served, opens the map.
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(WarnigsMapResumeActivity.class.getName(),
                AndroidHost.awaitStartedActivity(start, Duration.ofSeconds(20)).getComponent().getClassName());
    }

    @Test
    public void aFailedLaterLoadStillOpensTheMap() throws Exception {
        // A successful sync before starting makes this a later run. The later 404 then neither
        // blocks the map nor shows the panel.
        AndroidHost.sync(feed(System.currentTimeMillis()));
        AndroidHost.serveFeed(null);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(WarnigsMapResumeActivity.class.getName(),
                AndroidHost.awaitStartedActivity(start, Duration.ofSeconds(20)).getComponent().getClassName());
        assertEquals(View.GONE, start.findViewById(R.id.ll_error).getVisibility());
    }
}
