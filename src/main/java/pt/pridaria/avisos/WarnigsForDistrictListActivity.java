/*
 * Lists the significant warnings for one area, given by EXTRA_AREA_ID, grouped by day in an
 * expandable list with every day expanded, or shows a no-warnings text when there are none. The
 * data is read once in onCreate. The database is closed in onPause and is not reopened anywhere in
 * this class, so returning to the screen does not refresh the list.
 */
package pt.pridaria.avisos;

import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import pt.gisgeo.core.ggutils.GGLayoutUtils;
import pt.pridaria.avisos.adapter.WarnsForDistrictListAdapter;
import pt.pridaria.avisos.dto.IPMAWarning;
import pt.pridaria.avisos.sqlite.LocalDB;

public class WarnigsForDistrictListActivity extends AppCompatActivity {

    public static final String EXTRA_AREA_ID = "extra_area";

    private LocalDB localDB;


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warnings_district_list);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this),0,0);

        String districtID = getIntent().getStringExtra(EXTRA_AREA_ID);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is set to the area's name only when a support action bar exists.
            setTitle(IPMAWarning.getAreaName(districtID));
        }

        if (localDB == null)
            localDB = new LocalDB(this, 1);

        ExpandableListView elv = findViewById(R.id.elv_warnings);

        // first holds one label per day, and its size is the group count. second holds each day's
        // warnings in the same order.
        Pair<ArrayList<String>, ArrayList<ArrayList<IPMAWarning>>> warnsByDay =
                localDB.getSignificantWarningsGroupedByDay(districtID);

        // An empty list of day labels means there are no warnings, so only the empty-state text is
        // shown.
        if (warnsByDay.first.size() > 0) {
            findViewById(R.id.tv_norwarns).setVisibility(View.GONE);
            elv.setVisibility(View.VISIBLE);

            elv.setAdapter(new WarnsForDistrictListAdapter(this, warnsByDay));

            // Expands each day group, one for every day label, so all warnings are visible without
            // tapping.
            for (int c = 0; c < warnsByDay.first.size(); c++)
                elv.expandGroup(c);

        } else {
            elv.setVisibility(View.GONE);
            findViewById(R.id.tv_norwarns).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause () {
        super.onPause();

        // Setting the field to null after closing keeps a closed handle from being reused.
        if (localDB != null) {
            localDB.close();
            localDB = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
