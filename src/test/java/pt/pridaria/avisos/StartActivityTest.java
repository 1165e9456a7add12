package pt.pridaria.avisos;

import android.content.Intent;
import android.database.DatabaseUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.pridaria.avisos.sqlite.LocalDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pt.pridaria.avisos.AndroidHost.feed;
import static pt.pridaria.avisos.AndroidHost.warning;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private static final long HOUR = 3600000L;

    @Before
    public void setUp() throws Exception {
        AndroidHost.startProviders();
    }

    @Test
    public void firstStartBuildsAreasLoadsFeedAndOpensMap() throws Exception {
        long now = System.currentTimeMillis();
        AndroidHost.serveFeed(feed(now, warning("LSB", "Precipitação", "yellow", now - HOUR, now + 5 * HOUR),
                warning("FAR", "Agitação Marítima", "orange", now, now + 2 * HOUR)));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = AndroidHost.awaitStartedActivity(start, Duration.ofSeconds(20));

        assertEquals(WarnigsMapResumeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
        LocalDB db = new LocalDB(start, 1);
        assertEquals(35, DatabaseUtils.queryNumEntries(db.getDB(), LocalDB.TABLE_DISTRICTSINFO));
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getDB(), LocalDB.TABLE_WARNINGS));
        db.close();
    }
}
