/*
 * Shows the user's saved per-area notification settings as a list, or an empty-state text when
 * there are none, and lets the user add, edit or delete them. rebuildList reads the settings from
 * LocalDB and builds an adapter whose click callback either asks to confirm and then deletes that
 * area's rows, or opens AlertsConfigForDistrictActivity for that area. Both a deletion and a
 * RESULT_OK from that editor run rebuildList again. The database handle is opened on demand by
 * openDB and closed in onPause, so each database access is preceded by openDB.
 */
package pt.pridaria.avisos;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import pt.gisgeo.core.ggutils.GGLayoutUtils;
import pt.gisgeo.core.ggutils.fragments.GGFragmentConfirm;
import pt.pridaria.avisos.adapter.NotificationsConfigsAdapter;
import pt.pridaria.avisos.sqlite.LocalDB;

public class AlertsConfigActivity extends AppCompatActivity {

    /**
     * Null means closed: openDB creates it when needed and onPause closes it and sets it back to
     * null.
     */
    private LocalDB db;

    private TextView _tv_notiempty;
    private ListView _lv_alerts;

    /**
     * Used both for adding an area (no extra) and for editing one (with EXTRA_AREA_ID), so one
     * result handler covers both cases.
     */
    private ActivityResultLauncher<Intent> alertsConfigForDistrictLauncher;


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alertsconfig);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this),0,0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Registered in onCreate, before the activity is started, as the result API requires; a
        // closed or cancelled editor returns no RESULT_OK and leaves the list untouched.
        alertsConfigForDistrictLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK)
                        rebuildList();
                });

        _tv_notiempty = findViewById(R.id.tv_notiempty);
        _lv_alerts = findViewById(R.id.lv_alerts);

        // Must run after the two views above are found, since rebuildList toggles and fills them.
        rebuildList();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.activity_alertsconfig, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.menu_add) {
            // Launching without EXTRA_AREA_ID opens the editor with no area chosen, so the user
            // picks one on its map.
            alertsConfigForDistrictLauncher.launch(new Intent(getApplicationContext(),
                    AlertsConfigForDistrictActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Setting db to null after closing makes the next openDB create a fresh handle instead of
        // reusing a closed one.
        if (db != null) {
            db.close();
            db = null;
        }
        super.onPause();
    }

    private void openDB () {
        if (db == null)
            db = new LocalDB(this, 2);
    }

    private void rebuildList () {
        openDB();

        // When the list is not empty the settings are read twice: once for this emptiness check
        // and once for the adapter.
        if (db.getNotificationConfigsForList().size() == 0) {
            _lv_alerts.setVisibility(View.GONE);
            _tv_notiempty.setVisibility(View.VISIBLE);
        }
        else {
            _lv_alerts.setVisibility(View.VISIBLE);
            _tv_notiempty.setVisibility(View.GONE);

            _lv_alerts.setAdapter(
                    new NotificationsConfigsAdapter(this, db.getNotificationConfigsForList(), (view, areaID) -> {
                        if (view.getId() == R.id.ib_delete) {
                            GGFragmentConfirm frag = GGFragmentConfirm.newInstance();
                            frag.setTitle(getString(R.string.notifications_config_delete_title));
                            frag.setMessage(getString(R.string.notifications_config_delete_msg));
                            frag.setOnConfirmListenner((btConfirm, _tag) -> {
                                if (btConfirm) {
                                    // The dialog can be answered after onPause has closed db, so
                                    // the handle is reopened before deleting.
                                    openDB();

                                    // Removes every notification row whose area ID matches, which
                                    // clears all warning types configured for that area, and then
                                    // redraws the list.
                                    db.getDB().delete(
                                            LocalDB.TABLE_NOTIFICATIONS,
                                            LocalDB.COLUMN_NOTIFICATION_AREAID + "=?",
                                            new String[]{areaID});

                                    rebuildList();
                                }
                            });
                            frag.show(getSupportFragmentManager(), this.getClass().getName());
                        } else {
                            alertsConfigForDistrictLauncher.launch(new Intent(getApplicationContext(), AlertsConfigForDistrictActivity.class)
                                    .putExtra(AlertsConfigForDistrictActivity.EXTRA_AREA_ID, areaID));
                        }
                    })
            );
        }
    }
}
