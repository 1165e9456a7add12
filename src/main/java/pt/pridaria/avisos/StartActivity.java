/*
 * Splash screen that regenerates auxiliary database data when the stored app version is not 10,
 * schedules background sync and runs one IPMA sync. After a sync it opens the warnings map three
 * seconds later. A failed sync shows the error panel only when the result is being checked, which
 * happens after regeneration and on each retry.
 */
package pt.pridaria.avisos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import pt.gisgeo.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.gisgeo.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.avisos.server.IPMA_API_v2;
import pt.pridaria.avisos.server.SyncWorker;
import pt.pridaria.avisos.sqlite.LocalDB;
import pt.pridaria.avisos.utils.AppMyUtils;
import pt.pridaria.avisos.utils.MyApplication;

public class StartActivity extends AppCompatActivity {

    private LinearLayout ll_error;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        ll_error = findViewById(R.id.ll_error);

        // A retry always checks the result, so a repeated failure shows the error panel again.
        findViewById(R.id.bt_tryagain).setOnClickListener((v) -> load_data(true));

        // The same flag decides both regeneration and whether a failed sync blocks the way
        // forward; otherwise a failure is ignored and the app goes on with the data already
        // stored.
        boolean requestLoad = AppMyUtils.getLastVersion(this) != 10;
        if (requestLoad)
            generateAuxDataInDB();

        SyncWorker.scheduleNextSync(this);

        load_data(requestLoad);
    }

    private void load_data (final boolean checkResult) {
        ll_error.setVisibility(View.GONE);

        new IPMA_API_v2(new GGAsyncTaskListener_v2() {
            @Override
            public void onFinishedTask (GGAsyncTaskResult result) {
                if (checkResult && !result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS))
                    ll_error.setVisibility(View.VISIBLE);
                else {
                    // Waits 3000 ms before opening the map, and finish() removes the splash screen
                    // from the back stack.
                    new Handler().postDelayed(() -> {
                        startActivity(new Intent(getApplicationContext(),
                                WarnigsMapResumeActivity.class));
                        finish();
                    }, 3000);
                }
            }

            @Override public void updateMessage (String message) {}
        }, this).axecuteAsync(IPMA_API_v2.ACTION_SYNC);
    }

    private void generateAuxDataInDB () {
        // The database is opened only for this fill and closed immediately afterwards.
        LocalDB localDB = new LocalDB(this, 2);
        MyApplication.generateAuxDataInDB(localDB.getDB());
        localDB.close();
    }
}
