/*
 * Runs a background sync, then posts one notification per warning area for warnings not yet
 * notified. doWork starts IPMA_API_v2 with ACTION_SYNC and returns without waiting. Its listener
 * sends BR_ACTION_SYNC_COMPLETE only on success but calls notify_warnings in every case, so
 * notifications come from whatever the warnings table holds. notify_warnings groups consecutive
 * cursor rows by area and hands each group to push_notification. scheduleNextSync registers the
 * repeating alarm that SyncAlarmReceiver answers, and that receiver enqueues this worker.
 */
package pt.pridaria.avisos.server;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;

import pt.gisgeo.core.ggutils.GGLogger;
import pt.gisgeo.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.gisgeo.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.avisos.R;
import pt.pridaria.avisos.WarnigsMapResumeActivity;
import pt.pridaria.avisos.dto.IPMAWarning;
import pt.pridaria.avisos.sqlite.LocalDB;

public class SyncWorker extends Worker {
    public static final String BR_ACTION_SYNC_COMPLETE = "ipmasync_done";
    /**
     * Fifteen minutes in milliseconds (1000 * 900 = 900000), used as both the first delay and the
     * repeat interval.
     */
    private static final int SYNC_INTERVAL = 1000 * (60 * 15);

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();

        // sync data from server
        new IPMA_API_v2(new GGAsyncTaskListener_v2() {
            @Override
            public void updateMessage(String message) {
            }

            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)
                    context.sendBroadcast(new Intent(BR_ACTION_SYNC_COMPLETE));

                notify_warnings();
            }
        }, context).axecuteAsync(IPMA_API_v2.ACTION_SYNC);

        // Success is reported as soon as the task is started, so WorkManager never sees a failed
        // or retried sync.
        return Result.success();
    }

    private void notify_warnings() {
        GGLogger.log_d(" ------> notify_warnings");

        LocalDB localDB = new LocalDB(getApplicationContext(), 1);

        // notCount counts only lines added for the current area, so an area whose warnings were
        // all fired before gets no notification.
        int notCount = 0;
        String currAreaId_4Notif = "";
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        Cursor resultSet = localDB.getWarningsToNotify();
        while (resultSet.moveToNext()) {

            final IPMAWarning currWarn = new IPMAWarning(resultSet);

            //
            // mudança de área: publica a notificação pendente da área anterior
            //
            if (!currAreaId_4Notif.equals(currWarn.getAreaID())) {
                // A group is flushed only when the area ID changes, so the cursor must list each
                // area's rows together. The first row meets the empty starting ID and flushes
                // nothing.
                if (!currAreaId_4Notif.equals("") && notCount > 0) { // existe notificação pendente
                    // Areas posted here get no sound; only the final flush after the loop passes
                    // true. Example: unfired rows A, A, B give a silent A notification with 2
                    // lines, then a B notification with sound and 1 line.
                    push_notification(currAreaId_4Notif, inboxStyle, notCount, false);
                    notCount = 0;
                    inboxStyle = new NotificationCompat.InboxStyle();
                }
            }

            // A row already recorded as fired for the same area, type, level and end time is
            // skipped, so repeated syncs do not repeat a line.
            if (!localDB.notificationWasFired(currWarn.getAreaID(), currWarn.getTypeIntID(), currWarn.getLevelIntID(), currWarn.getEndDate().getTime())) {
                inboxStyle.addLine(currWarn.getLevelDescription() + ": " + currWarn.getText());
                notCount++;
            }

            currAreaId_4Notif = currWarn.getAreaID();
        }
        resultSet.close();

        // Flushes the last group. An empty cursor leaves the ID empty and posts nothing.
        if (!currAreaId_4Notif.equals("") && notCount > 0)
            push_notification(currAreaId_4Notif, inboxStyle, notCount, true);

        // remover notificações que já expiraram
        localDB.executeDelete(LocalDB.TABLE_NOTIFICATIONS_DESP,
                LocalDB.COLUMN_NOTIFICATION_DESP_WARN_ENDDATE + "<?",
                new String[]{Calendar.getInstance().getTimeInMillis() + ""});

        // The database is closed only after the fired-notification records whose warning end date
        // is before now have been purged.
        localDB.close();
    }

    /**
     * Posts or replaces one area's notification. The area's unique ID is both the PendingIntent
     * request code and the notification ID. A later call for the same area therefore updates that
     * notification, and through FLAG_UPDATE_CURRENT its intent's area extra, instead of adding
     * another.
     */
    private void push_notification(String areadID, NotificationCompat.InboxStyle inboxStyle, int notCount, boolean showSound) {
        final Context ctx = getApplicationContext();

        final String chanelID = "ipmaavisos.alerts";

        //
        // intent quue abre a aplicação
        //
        Intent mIntent = new Intent(ctx, WarnigsMapResumeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(WarnigsMapResumeActivity.EXTRA_OPENFRON_NOTIFY_AREAID, areadID);
        // FLAG_IMMUTABLE is added only from API 23. Tapping the notification restores the back
        // stack built from the activity's declared parents.
        PendingIntent pendingIntent = TaskStackBuilder.create(ctx).addNextIntentWithParentStack(mIntent).getPendingIntent(IPMAWarning.getAreaUniqueID(areadID), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        //
        // build Notification
        //
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx, chanelID)
                        .setSmallIcon(R.drawable.ipma_notification)
                        .setContentTitle(IPMAWarning.getAreaName(areadID))
                        .setSubText(ctx.getString(R.string.title_warnings))
                        .setStyle(inboxStyle)
                        .setContentIntent(pendingIntent)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setNumber(notCount)
                        .setAutoCancel(true);

        // Default sound, vibration and lights are applied only to the last area of a run.
        if (showSound) {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
            // Repeating createNotificationChannel for an existing channel ID does not create a
            // second channel, so this runs on every notification.
            NotificationChannel channel = new NotificationChannel(chanelID, ctx.getString(R.string.notifications_warnings_chanel_descr), importance);

            // Create a notification channel
            mBuilder.setChannelId(chanelID);
            channel.setShowBadge(true);

            NotificationManager mNotificationManager = ctx.getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(channel);
            mNotificationManager.notify(IPMAWarning.getAreaUniqueID(areadID), mBuilder.build());

        } else {
            // Before API 26 there are no channels, so high priority is set on the notification
            // itself.
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            //
            // Use NotificationManagerCompat to notify
            //
            NotificationManagerCompat.from(ctx).notify(IPMAWarning.getAreaUniqueID(areadID), mBuilder.build());
        }
    }

    /**
     * Sets the repeating sync alarm once. It looks for an existing broadcast PendingIntent with
     * the shared request code and creates one only if none is found.
     */
    public static void scheduleNextSync(Context _ctx) {
        GGLogger.log_i("SyncService", "Start SyncAlarmReceiver ...");
        // FLAG_NO_CREATE returns null instead of creating an intent. Extras take no part in
        // PendingIntent matching, so this lookup finds the intent created below even though it
        // lacks the package extra.
        boolean alarmIsSet = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.getBroadcast(_ctx, SyncAlarmReceiver.ALARM_UNIQUE_REQUEST_CODE, new Intent(_ctx, SyncAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null :
                PendingIntent.getBroadcast(_ctx, SyncAlarmReceiver.ALARM_UNIQUE_REQUEST_CODE, new Intent(_ctx, SyncAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE) != null);

        if (!alarmIsSet) {
            PendingIntent pIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    PendingIntent.getBroadcast(_ctx, SyncAlarmReceiver.ALARM_UNIQUE_REQUEST_CODE, new Intent(_ctx, SyncAlarmReceiver.class).putExtra(SyncAlarmReceiver.EXTRA_APP, _ctx.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                    PendingIntent.getBroadcast(_ctx, SyncAlarmReceiver.ALARM_UNIQUE_REQUEST_CODE, new Intent(_ctx, SyncAlarmReceiver.class).putExtra(SyncAlarmReceiver.EXTRA_APP, _ctx.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT));

            AlarmManager mAlarmManager = (AlarmManager) _ctx.getSystemService(Context.ALARM_SERVICE);

            GGLogger.log_i("SyncService", "...... Set repeting SyncAlarmReceiver with " + SYNC_INTERVAL + " ms ...");
            // RTC_WAKEUP wakes the device. The first run comes 15 minutes from now and later runs
            // come roughly every 15 minutes, since the system may batch inexact alarms.
            mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SYNC_INTERVAL, SYNC_INTERVAL, pIntent);
        } else {
            GGLogger.log_i("SyncService", "...... Alarm already exists ...");
        }
    }
}
