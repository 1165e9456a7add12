/*
 * Runs when the repeating sync alarm fires. If the alarm carries this app's package name, it
 * replaces any pending WorkManager jobs with a single run of SyncWorker.
 */
package pt.pridaria.avisos.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import pt.gisgeo.core.ggutils.GGLogger;

public class SyncAlarmReceiver extends BroadcastReceiver {
    public static final int ALARM_UNIQUE_REQUEST_CODE = 6547;
    public static final String EXTRA_APP = "extra_pn";

    @Override
    public void onReceive(Context context, Intent intent) {
        String pn = intent.getStringExtra(EXTRA_APP);

        GGLogger.log_i(getClass().getName(), "Recieve task to start sync service from app '" + pn + "'...");
        // An intent with no package extra, or a different one, is ignored, because equals against
        // null is false.
        if (context.getPackageName().equals(pn)) {
            WorkManager.getInstance(context).cancelAllWork();
            WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class).build());
        }
    }
}
