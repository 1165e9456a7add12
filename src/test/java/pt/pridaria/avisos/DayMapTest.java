/*
 * Robolectric tests for the day map screen. They cover the per-day colours, the region zoom
 * buttons and the remembered region, area taps, manual sync, the location banner and the drawer
 * entries. setUp syncs a feed with a yellow precipitation warning in Lisboa at today's noon and an
 * orange one at tomorrow's noon. Both times are counted from local midnight, so each tab has known
 * data whatever time the test runs. Each test opens the screen through open(), which idles the
 * looper for one second so the map can load its layer.
 */
package pt.pridaria.avisos;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.gisgeo.core.ggutils.GGDateTimeUtils;
import pt.pridaria.avisos.dto.IPMAWarning;
import pt.pridaria.avisos.sqlite.LocalDB;
import pt.pridaria.avisos.utils.AppMyUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pt.pridaria.avisos.AndroidHost.HOUR;
import static pt.pridaria.avisos.AndroidHost.feed;
import static pt.pridaria.avisos.AndroidHost.fillColor;
import static pt.pridaria.avisos.AndroidHost.map;
import static pt.pridaria.avisos.AndroidHost.warning;

@RunWith(RobolectricTestRunner.class)
public class DayMapTest {
    /**
     * The application context, used for level colours, saved settings and the database.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Today's local midnight in ms, set by setUp and used to place warnings on a given day.
     */
    private long midnight;

    @Before
    public void setUp() throws Exception {
        AndroidHost.startProviders();
        // The default-zone calendar is cut to 00:00:00.000. At 17:30, for example, midnight is
        // 17.5 hours back, so noon is midnight + 12 h and falls on today's tab.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        midnight = cal.getTimeInMillis();
        long noon = midnight + 12 * HOUR;
        // The feed counts as updated now. The second warning runs exactly 24 hours after the
        // first, so it falls on the next day's tab.
        AndroidHost.sync(feed(new Date().getTime(), warning("LSB", "Precipitação", "yellow", noon, noon + 2 * HOUR),
                warning("LSB", "Precipitação", "orange", noon + 24 * HOUR, noon + 26 * HOUR)));
    }

    /** Opens the day map and lets it load. */
    private WarnigsMapResumeActivity open() {
        WarnigsMapResumeActivity activity = Robolectric.buildActivity(WarnigsMapResumeActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Colours are compared with the app's own colour for a level id, not with fixed values.
     */
    private int level(int id) {
        return IPMAWarning.getLevelColor(app, id, false);
    }

    /**
     * The bounds are compared corner by corner within 1e-9, so rounding in the stored coordinates
     * does not fail the check.
     */
    private static void assertBounds(LatLngBounds expected, LatLngBounds actual) {
        assertEquals(expected.southwest.latitude, actual.southwest.latitude, 1e-9);
        assertEquals(expected.southwest.longitude, actual.southwest.longitude, 1e-9);
        assertEquals(expected.northeast.latitude, actual.northeast.latitude, 1e-9);
        assertEquals(expected.northeast.longitude, actual.northeast.longitude, 1e-9);
    }

    @Test
    public void dayTabsColourAreasByTheirHighestLevelAndShowSyncDates() {
        WarnigsMapResumeActivity activity = open();
        // On today's tab, Lisboa's land zone takes level 2 from the yellow warning. The date label
        // shows the second sync date stored in settings, formatted the app's way.
        assertEquals(level(2), fillColor(activity, "LSB", "TERRA"));
        assertEquals(GGDateTimeUtils.getFormatedDateTime(activity, new Date(AppMyUtils.getSyncDates(app)[1])),
                ((TextView) activity.findViewById(R.id.tv_ipma_date)).getText().toString());

        // On the tomorrow tab, the orange warning gives level 3. The selected tab's button is
        // disabled.
        activity.findViewById(R.id.bt_view_map_tomorrow).performClick();
        assertEquals(level(3), fillColor(activity, "LSB", "TERRA"));
        assertEquals(false, activity.findViewById(R.id.bt_view_map_tomorrow).isEnabled());

        activity.findViewById(R.id.bt_view_map_after).performClick();
        // The third tab has no warnings, so the polygon's fill colour is 0.
        assertEquals(0, fillColor(activity, "LSB", "TERRA"));
    }

    @Test
    public void regionButtonsZoomAndAreRememberedAndAnAreaTapOpensItsTimeline() {
        WarnigsMapResumeActivity activity = open();
        LocalDB db = new LocalDB(app, 1);

        // The ib_arqacores button zooms to the stored bounds of group ARQ_AZO and saves that group
        // as a setting. A newly opened day map therefore starts on the same bounds.
        activity.findViewById(R.id.ib_arqacores).performClick();
        assertBounds(db.getBoundsForAreaGroup("ARQ_AZO"), map(activity).getVisibleBounds());
        assertEquals("ARQ_AZO", AppMyUtils.getMapGroupArea(app));
        assertBounds(db.getBoundsForAreaGroup("ARQ_AZO"), map(open()).getVisibleBounds());

        ((ViewGroup) AndroidHost.fragment(activity).getView()).getChildAt(1).performClick();
        // Clicking the map fragment's second child goes back to the bounds for the null group.
        assertBounds(db.getBoundsForAreaGroup(null), map(activity).getVisibleBounds());

        // Tapping inside Lisboa starts the timeline screen for LSB.
        AndroidHost.tapMap(activity, 39.0, -9.3);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarnigsForDistrictTimelineActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LSB", next.getStringExtra(WarnigsForDistrictTimelineActivity.EXTRA_AREA_ID));
        db.close();
    }

    @Test
    public void manualSyncDownloadsAgainAndRedraws() throws Exception {
        WarnigsMapResumeActivity activity = open();
        // The server now returns a red wind warning for today. The screen only sees it after the
        // menu sync downloads it again.
        AndroidHost.serveFeed(feed(new Date().getTime(), warning("LSB", "Vento", "red", midnight + 12 * HOUR, midnight + 13 * HOUR)));

        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        // The sync finishes off the main thread, so the looper is pumped until Lisboa turns level
        // 4, or the test fails after 20 s.
        AndroidHost.await(() -> fillColor(activity, "LSB", "TERRA") == level(4));
    }

    @Test
    public void bannerShowsForALocationInAWarnedAreaAndZoomsThere() {
        // Location permission is granted before the screen opens, so it can take location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WarnigsMapResumeActivity activity = open();
        View banner = activity.findViewById(R.id.ll_warns_forloc);

        // A fix in Lisboa, which is warned today, shows the banner. Clicking the banner zooms to
        // bounds with a southwest latitude of 38.67 and a northeast longitude of -8.90.
        simulateLocation(39.0, -9.3);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals(38.67, map(activity).getVisibleBounds().southwest.latitude, 1e-9);
        assertEquals(-8.90, map(activity).getVisibleBounds().northeast.longitude, 1e-9);

        // The banner hides for a point in an area with no warning today.
        simulateLocation(41.5, -6.5);
        assertEquals(View.GONE, banner.getVisibility());
    }

    /**
     * Pushes a GPS fix through the shadow LocationManager and idles the main looper so listeners
     * receive it. HourlyMapTest reuses it.
     */
    static void simulateLocation(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(new Date().getTime());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerEntriesOpenTheirPagesAndScreens() {
        WarnigsMapResumeActivity activity = open();
        // Parallel arrays: the button at each index must open a VIEW intent for the URL at the
        // same index.
        int[] buttons = {R.id.menubtn_guide, R.id.menubtn_critemissao, R.id.menubtn_meteoalarm, R.id.ib_ipma_href};
        String[] urls = {"http://www.pridaria.pt/pt/enciclopedia/otempo/sam/index.html",
                "http://www.pridaria.pt/pt/enciclopedia/otempo/sam/index.html?page=criterios.xml",
                "https://www.meteoalarm.eu", "http://www.pridaria.pt"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(urls[i]), view.getData());
        }

        // The notifications entry opens the rule list.
        activity.findViewById(R.id.menubtn_notifications).performClick();
        assertEquals(AlertsConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.menubtn_about).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreditsActivity.class.getName(), about.getComponent().getClassName());
        // The credits screen, built from the about intent, loads a bundled HTML asset in its
        // WebView.
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, about).setup().get();
        assertEquals("file:///android_asset/opensource_credits.html",
                shadowOf((WebView) credits.findViewById(R.id.wb_credits)).getLastLoadedUrl());
        // No start is left queued, so each entry started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
