/*
 * Logs and then schedules the next background sync whenever this receiver gets a broadcast; it
 * does not check the intent's action.
 */
package pt.pridaria.avisos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pt.gisgeo.core.ggutils.GGLogger;
import pt.pridaria.avisos.server.SyncWorker;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GGLogger.log_i(OnBootReceiver.class.getSimpleName(), "Boot completed");
        SyncWorker.scheduleNextSync(context);
    }
}
