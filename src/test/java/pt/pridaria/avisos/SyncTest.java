/*
 * Robolectric tests of the background sync. The boot receiver schedules a repeating alarm. Firing
 * that alarm runs the sync worker, which broadcasts BR_ACTION_SYNC_COMPLETE when it ends. The
 * tests then check the redrawn day map, the notifications posted per area, the notification log
 * table, and where a notification leads. setUp syncs an empty feed, counts the completion
 * broadcasts, and subscribes AVR and LSB to rain. alarmSync needs an alarm already scheduled, so
 * every test that calls it runs OnBootReceiver first.
 */
package pt.pridaria.avisos;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Looper;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import pt.pridaria.avisos.dto.IPMAWarning;
import pt.pridaria.avisos.server.SyncWorker;
import pt.pridaria.avisos.sqlite.LocalDB;
import pt.pridaria.avisos.utils.AppMyUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pt.pridaria.avisos.AndroidHost.HOUR;
import static pt.pridaria.avisos.AndroidHost.feed;
import static pt.pridaria.avisos.AndroidHost.warning;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Raised once per completion broadcast; alarmSync compares it with its value from before the
     * alarm fired to tell that a new sync has ended.
     */
    private final AtomicInteger syncsDone = new AtomicInteger();
    /**
     * Set once per test in setUp; every warning the tests build is placed in hours around it.
     */
    private long now;

    @Before
    public void setUp() throws Exception {
        AndroidHost.startProviders();
        now = new Date().getTime();
        // A first sync with a feed holding no warnings, done before any test body runs.
        AndroidHost.sync(feed(now));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This is the only writer of syncsDone.
                syncsDone.incrementAndGet();
            }
        }, new IntentFilter(SyncWorker.BR_ACTION_SYNC_COMPLETE));
        LocalDB db = new LocalDB(app, 2);
        HashMap<String, Integer> rain = new HashMap<>();
        // The key is "type_" followed by the rain type id, mapped to 2. Only AVR and LSB get this
        // entry, and the sync test expects notifications for exactly those two areas, not for FAR.
        rain.put("type_" + IPMAWarning.TYPE_RAIN, 2);
        db.updateNotificationForArea("AVR", rain);
        db.updateNotificationForArea("LSB", rain);
        db.close();
    }

    /**
     * Builds a rain warning by passing the rain type name to AndroidHost.warning.
     */
    private static String rain(String area, String level, long start, long end) {
        return warning(area, "Precipitação", level, start, end);
    }

    /** Serves json, fires the sync alarm as the system would, and waits for the worker's sync. */
    private void alarmSync(String json) throws Exception {
        AndroidHost.serveFeed(json);
        // Clearing first means any notification present afterwards was posted by this sync.
        notifications.cancelAll();
        // Read before the alarm fires, so a broadcast from an earlier sync cannot satisfy the wait
        // below.
        int before = syncsDone.get();
        // Robolectric gives null here when no alarm is scheduled, and the send below would then
        // throw, hence the boot receiver call in each test.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Sends the alarm's PendingIntent, as the system does when an alarm goes off.
        alarm.operation.send();
        AndroidHost.await(() -> syncsDone.get() > before);
    }

    @Test
    public void bootSchedulesTheRepeatingSyncAlarm() {
        // No alarm exists before the boot broadcast, so setUp does not schedule one.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Runs the queued delivery of the boot broadcast on the main looper, so the alarm exists
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // 15 minutes: 15 × 60 × 1000 = 900000 ms between repeats.
        assertEquals(15 * 60 * 1000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void alarmSyncRedrawsTheDayMapNotifiesEachAreaOnceAndTheNotificationOpensItsTimeline() throws Exception {
        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The map is open before the sync, so the fill check below shows that an open map is
        // redrawn.
        WarnigsMapResumeActivity openMap = Robolectric.buildActivity(WarnigsMapResumeActivity.class).setup().get();
        LocalDB db = new LocalDB(app, 2);
        // Seeds one log row for EVR. After the sync the table is expected to hold 2 rows, the same
        // count as the notifications posted.
        db.notificationWasFired("EVR", IPMAWarning.TYPE_RAIN, 2, now - HOUR);
        db.close();

        alarmSync(feed(now, rain("LSB", "yellow", now - HOUR, now + HOUR), rain("AVR", "orange", now - HOUR, now + HOUR),
                rain("FAR", "red", now - HOUR, now + HOUR)));
        // Yellow is stored as level 2, so LSB's land fill must be the level-2 colour.
        assertEquals(IPMAWarning.getLevelColor(app, 2, false), AndroidHost.fillColor(openMap, "LSB", "TERRA"));
        Notification lisboa = shadowOf(notifications).getNotification(IPMAWarning.getAreaUniqueID("LSB"));
        assertEquals("Lisboa", shadowOf(lisboa).getContentTitle().toString());
        assertNotNull(shadowOf(notifications).getNotification(IPMAWarning.getAreaUniqueID("AVR")));
        // Only LSB and AVR are notified; FAR's red warning posts nothing.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        db = new LocalDB(app, 1);
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getDB(), LocalDB.TABLE_NOTIFICATIONS_DESP));
        db.close();

        // The Intent inside the notification's PendingIntent; starting the map with it does what
        // tapping the notification does.
        Intent open = shadowOf(lisboa.contentIntent).getSavedIntent();
        ActivityController<WarnigsMapResumeActivity> fromNotification = Robolectric.buildActivity(WarnigsMapResumeActivity.class, open).setup();
        Intent timeline = shadowOf(fromNotification.get()).getNextStartedActivity();
        assertEquals(WarnigsForDistrictTimelineActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals("LSB", timeline.getStringExtra(WarnigsForDistrictTimelineActivity.EXTRA_AREA_ID));
        // The timeline on top pauses the day map before the map has loaded; the load then zooms it.
        fromNotification.pause();
        // One second of looper time runs the map-loaded callback, which GoogleMap posts with a 500
        // ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        db = new LocalDB(app, 1);
        // The paused map must still end up showing the bounds of the configured area group,
        // compared within 1e-9 degrees.
        assertEquals(db.getBoundsForAreaGroup(AppMyUtils.getMapGroupArea(app)).northeast.latitude,
                AndroidHost.map(fromNotification.get()).getVisibleBounds().northeast.latitude, 1e-9);
        db.close();

        // The same LSB and AVR warnings again. Notifications were cancelled just before, so zero
        // means warnings that were already notified are not posted again.
        alarmSync(feed(now, rain("LSB", "yellow", now - HOUR, now + HOUR), rain("AVR", "orange", now - HOUR, now + HOUR)));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aWarningOfAnAreaThatSortsFirstIsNotifiedAfterAnotherAreasWarning() throws Exception {
        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        alarmSync(feed(now, rain("LSB", "yellow", now - HOUR, now + HOUR)));
        assertNotNull(shadowOf(notifications).getNotification(IPMAWarning.getAreaUniqueID("LSB")));

        alarmSync(feed(now, rain("AVR", "yellow", now - HOUR, now + HOUR), rain("LSB", "yellow", now - HOUR, now + HOUR)));
        assertNotNull(shadowOf(notifications).getNotification(IPMAWarning.getAreaUniqueID("AVR")));
        assertNull(shadowOf(notifications).getNotification(IPMAWarning.getAreaUniqueID("LSB")));
    }
}
