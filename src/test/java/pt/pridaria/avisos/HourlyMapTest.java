/*
 * Robolectric tests for the hourly timeline map. setUp floors the current time to the hour. It
 * then syncs a feed issued three hours earlier with two warnings: a yellow one in LSB from one
 * hour before to one hour after that hour, and an orange wind warning in FAR two to three hours
 * ahead. openFromDayMap reaches the screen from the day map. It checks that the camera handed in
 * the intent matches the day map's camera, builds the timeline from that intent and idles for a
 * second so it loads.
 */
package pt.pridaria.avisos;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.gms.maps.model.CameraPosition;

import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.pridaria.avisos.dto.IPMAWarning;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pt.pridaria.avisos.AndroidHost.HOUR;
import static pt.pridaria.avisos.AndroidHost.feed;
import static pt.pridaria.avisos.AndroidHost.fillColor;
import static pt.pridaria.avisos.AndroidHost.map;
import static pt.pridaria.avisos.AndroidHost.warning;

@RunWith(RobolectricTestRunner.class)
public class HourlyMapTest {
    /**
     * The application context, used to look up level colours.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AndroidHost.startProviders();
        // Integer division floors epoch ms to a whole hour, for example 10:47:12 becomes 10:00:00
        // (epoch hours, so UTC-aligned).
        long hour = new Date().getTime() / HOUR * HOUR;
        // Issued 3 hours ago: the seek bar starts at hour 3, the current hour.
        AndroidHost.sync(feed(hour - 3 * HOUR, warning("LSB", "Precipitação", "yellow", hour - HOUR, hour + HOUR),
                warning("FAR", "Vento", "orange", hour + 2 * HOUR, hour + 3 * HOUR)));
    }

    private WarnigsMapTimelilnePlayingActivity openFromDayMap() {
        WarnigsMapResumeActivity dayMap = Robolectric.buildActivity(WarnigsMapResumeActivity.class).setup().get();
        // The ib_arqmad button moves the day map's camera first, so the camera passed on is not
        // the default one.
        dayMap.findViewById(R.id.ib_arqmad).performClick();
        dayMap.findViewById(R.id.bt_view_map_timeline).performClick();
        Intent next = shadowOf(dayMap).getNextStartedActivity();
        CameraPosition handed = next.getParcelableExtra(WarnigsMapTimelilnePlayingActivity.EXTRA_CAMARA_POSITION);
        assertEquals(map(dayMap).getCameraPosition().target.latitude, handed.target.latitude, 1e-9);
        // The timeline is built from the day map's own intent, so it receives the camera extra.
        WarnigsMapTimelilnePlayingActivity activity = Robolectric.buildActivity(WarnigsMapTimelilnePlayingActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void seekBarPlaysHoursOverThreeDaysFromTheHandedCamera() {
        WarnigsMapTimelilnePlayingActivity activity = openFromDayMap();
        // The timeline opens on the handed camera's target latitude, 32.875.
        assertEquals(32.875, map(activity).getCameraPosition().target.latitude, 1e-6);
        SeekBar seekBar = activity.findViewById(R.id.sb_time);
        // The bar's steps count hours from the feed's issue time, so progress 3 is the current
        // hour. LSB's yellow warning is active then, so LSB shows level 2.
        assertEquals(3, seekBar.getProgress());
        assertEquals(IPMAWarning.getLevelColor(app, 2, false), fillColor(activity, "LSB", "TERRA"));

        // The hour cells' weights add up to 72, which is three days of hours. The day row has at
        // least three cells.
        assertEquals(72, AndroidHost.hours(activity.findViewById(R.id.ll_timeline_hours)), 0);
        assertEquals(true, ((LinearLayout) activity.findViewById(R.id.ll_timeline_days)).getChildCount() >= 3);

        ImageButton play = activity.findViewById(R.id.ib_timeline_play);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After playing, progress 5 is hour + 2, when FAR's orange warning starts, so FAR shows
        // level 3.
        assertEquals(5, seekBar.getProgress());
        assertEquals(IPMAWarning.getLevelColor(app, 3, false), fillColor(activity, "FAR", "TERRA"));
        // While playing, the button shows the pause icon.
        assertEquals(R.drawable.round_pause_black_24, shadowOf(play.getDrawable()).getCreatedFromResId());

        // Leaving the screen holds the playing, and coming back goes on with it.
        getInstrumentation().callActivityOnPause(activity);
        // While paused, three seconds pass with no step. After resume, one step follows within 500
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(5, seekBar.getProgress());
        getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(6, seekBar.getProgress());

        play.performClick();
        // The second click stops playing, and three more seconds leave progress at 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(6, seekBar.getProgress());

        activity.findViewById(R.id.ib_timeline_backtostart).performClick();
        // Back-to-start returns the bar to the issue hour, step 0.
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void manualSyncDownloadsAgainAndRedrawsTheHour() throws Exception {
        WarnigsMapTimelilnePlayingActivity activity = openFromDayMap();
        long hour = new Date().getTime() / HOUR * HOUR;
        // The served feed now has a red wind warning in LSB for the current hour, which the
        // timeline is showing. The screen picks it up once the menu sync has downloaded it.
        AndroidHost.serveFeed(feed(hour - 3 * HOUR, warning("LSB", "Vento", "red", hour, hour + HOUR)));

        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        AndroidHost.await(() -> fillColor(activity, "LSB", "TERRA") == IPMAWarning.getLevelColor(app, 4, false));
    }

    @Test
    public void bannerForMyLocationJumpsToTheWarningsHour() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WarnigsMapTimelilnePlayingActivity activity = openFromDayMap();
        View banner = activity.findViewById(R.id.ll_warns_forloc);

        // In Lisboa the banner shows. Clicking it moves the bar to step 2, the warning's first
        // hour (hour - 1 against an issue at hour - 3), and zooms as the day map does.
        DayMapTest.simulateLocation(39.0, -9.3);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.sb_time)).getProgress());
        assertEquals(38.67, map(activity).getVisibleBounds().southwest.latitude, 1e-9);
    }
}
