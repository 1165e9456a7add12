/*
 * Shows a map of all warning areas, each filled with the colour of its highest warning level for
 * today, tomorrow or the day after, as chosen by the tab buttons. rebuild_map redraws the GeoJSON
 * areas from the local database. It runs at start, on each tab click, after a manual sync from the
 * menu, and when a sync-complete broadcast arrives while the screen is in front. The database
 * handle is opened lazily and closed in onPause and onDestroy, and several handlers reopen it when
 * it is null. Tapping an area, or opening the screen from a notification, starts the timeline
 * screen for that area.
 */
package pt.pridaria.avisos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

import pt.gisgeo.core.gggoogmaps.GGGoogMapFragment;
import pt.gisgeo.core.ggutils.GGDateTimeUtils;
import pt.gisgeo.core.ggutils.GGLogger;
import pt.gisgeo.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.gisgeo.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.avisos.dto.IPMAWarning;
import pt.pridaria.avisos.server.IPMA_API_v2;
import pt.pridaria.avisos.server.SyncWorker;
import pt.pridaria.avisos.sqlite.LocalDB;
import pt.pridaria.avisos.utils.AppMyUtils;
import pt.pridaria.avisos.utils.GenericMainLeftMenuActivity;

public class WarnigsMapResumeActivity extends GenericMainLeftMenuActivity {

    /**
     * Extra that carries an area id; when it is present, onCreate opens that area's timeline on
     * top of the map straight away.
     */
    public static final String EXTRA_OPENFRON_NOTIFY_AREAID = "ofn_areaid";

    private LocalDB localDB;

    private GGGoogMapFragment mapFRAG;
    private TextView tv_sync_date, tv_ipma_date;
    private LinearLayout ll_warns_for_loc;
    private Button bt_tab_slected;

    /**
     * Local midnight of the day the screen was created; rebuild_map adds daySelected (0, 1 or 2)
     * to it as calendar days.
     */
    private long curDeviceDayMilisseconds;
    private int daySelected;

    /**
     * Created once in onResume and reused; the receiver is registered on each resume and
     * unregistered in onPause.
     */
    private IntentFilter _syncIntentfilter;
    private BroadcastReceiver _syncrecivier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warnings_map_resume);

        mapFRAG = (GGGoogMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);

        tv_sync_date = findViewById(R.id.tv_sync_date);
        tv_ipma_date = findViewById(R.id.tv_ipma_date);

        ll_warns_for_loc = findViewById(R.id.ll_warns_forloc);

        bt_tab_slected = findViewById(R.id.bt_view_map_today);

        // Shared by the three area-group buttons. The button id picks a group key, the group's
        // bounds come from the database, and the camera animates there with 10 px padding. The key
        // is saved so that the initial rebuild_map(true) in a later onCreate zooms to the same
        // group.
        View.OnClickListener onGotoMapLocClickListener = view -> {
            if(localDB == null)
                localDB = new LocalDB(getApplicationContext(),1);
            // Stays null for any id not listed, although only the three buttons below use this
            // listener.
            String area_group = null;
            switch (view.getId()) {
                case R.id.ib_arqacores: area_group = "ARQ_AZO"; break;
                case R.id.ib_arqmad: area_group = "ARQ_MAD"; break;
                case R.id.ib_ptcont: area_group = "CONT"; break;
            }
            final LatLngBounds bounds = localDB.getBoundsForAreaGroup(area_group);
            mapFRAG.onMapReadyCallback(map -> map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10)));
            AppMyUtils.updateMapGroupArea(getApplicationContext(), area_group);
        };
        findViewById(R.id.ib_ptcont).setOnClickListener(onGotoMapLocClickListener);
        findViewById(R.id.ib_arqacores).setOnClickListener(onGotoMapLocClickListener);
        findViewById(R.id.ib_arqmad).setOnClickListener(onGotoMapLocClickListener);

        // Passes null instead of a group key and uses 1 px padding.
        mapFRAG.setOnZoomMaxEztentClickListenner(() -> {
            mapFRAG.onMapReadyCallback(map -> map.animateCamera(CameraUpdateFactory.newLatLngBounds(localDB.getBoundsForAreaGroup(null), 1)));
        });

        init_UI();

        // Hands the link to whatever app handles ACTION_VIEW for it.
        findViewById(R.id.ib_ipma_href).setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pridaria.pt"))));

        // The camera position is read inside the map-ready callback, so the timeline-playing
        // screen starts from the same view.
        findViewById(R.id.bt_view_map_timeline).setOnClickListener(view -> mapFRAG.onMapReadyCallback(map -> startActivity(new Intent(getApplicationContext(), WarnigsMapTimelilnePlayingActivity.class).putExtra(WarnigsMapTimelilnePlayingActivity.EXTRA_CAMARA_POSITION,map.getCameraPosition()))));

        //ao clicar na notificação ("OpenFromNotify")
        if(getIntent().hasExtra(EXTRA_OPENFRON_NOTIFY_AREAID)){
            // Started after init_UI, so the map screen sits underneath the timeline and Back
            // returns to it.
            startActivity(new Intent(getApplicationContext(), WarnigsForDistrictTimelineActivity.class).putExtra(WarnigsForDistrictTimelineActivity.EXTRA_AREA_ID, getIntent().getStringExtra(EXTRA_OPENFRON_NOTIFY_AREAID)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(localDB == null)
            localDB = new LocalDB(this,1);

        // Built only once, so repeated resumes reuse the same filter and receiver instance.
        if(_syncIntentfilter == null) {
            _syncIntentfilter = new IntentFilter();
            _syncIntentfilter.addAction(SyncWorker.BR_ACTION_SYNC_COMPLETE);
        }

        if(_syncrecivier == null) {
            _syncrecivier = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A finished background sync redraws the selected day without moving the
                    // camera.
                    rebuild_map(false);
                }
            };
        }
        registerReceiver(_syncrecivier, _syncIntentfilter);

        // Clears the app's notifications once the map is shown.
        NotificationManagerCompat.from(this).cancelAll();
    }

    @Override
    protected void onPause() {
        // Nulling the field lets the lazy checks elsewhere open a fresh handle.
        if(localDB != null) {
            localDB.close();
            localDB = null;
        }
        // Matches the registerReceiver call in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(_syncrecivier);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A manual sync that ends while paused reopens the database to redraw the map.
        if(localDB != null) {
            localDB.close();
            localDB = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_warnings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_sync){

            // updateMessage is left empty; only completion is acted on, and it redraws the map
            // while keeping the camera where it is.
            final GGAsyncTaskListener_v2 syncListenner = new GGAsyncTaskListener_v2() {
                @Override
                public void updateMessage(String msg) {
                }

                @Override
                public void onFinishedTask(GGAsyncTaskResult result) {
                    rebuild_map(false);
                }
            };
            new IPMA_API_v2(syncListenner, this).axecuteAsync(IPMA_API_v2.ACTION_SYNC);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * zoomToCamera is true only when called from init_UI; tab clicks and syncs pass false, so the
     * user's camera position is kept.
     */
    private void rebuild_map(boolean zoomToCamera){

        // Index 0 is shown as the sync time and index 1 in the IPMA date view.
        final long[] syncDates = AppMyUtils.getSyncDates(this);
        tv_sync_date.setText(GGDateTimeUtils.getFormatedDateTime(this, new Date(syncDates[0])));
        tv_ipma_date.setText(GGDateTimeUtils.getFormatedDateTime(this, new Date(syncDates[1])));

        // Drawing waits for the map, and the database is opened inside the callback because the
        // callback can run after onPause has closed it.
        mapFRAG.onMapReadyCallback(new OnMapReadyCallback() {

            @Override
            public void onMapReady(final GoogleMap map) {

                if(localDB == null)
                    localDB = new LocalDB(getApplicationContext(),1);

                // Calendar days are added to local midnight, so a day of 23 or 25 hours still
                // lands on the next midnight.
                Calendar daySelectedCal = Calendar.getInstance();
                daySelectedCal.setTimeInMillis(curDeviceDayMilisseconds);
                daySelectedCal.add(Calendar.DAY_OF_MONTH, daySelected);
                long daySelectedMillisseconds = daySelectedCal.getTimeInMillis();

                // The outer key is the area id and the inner key is the zone; each value is the
                // highest level for the selected day.
                HashMap<String, HashMap<String,Integer>> warns = localDB.getMaxWarningGroupByAreaForDay(daySelectedMillisseconds);

                if(zoomToCamera) {
                    // newLatLngBounds needs the map laid out, so the zoom waits for the load
                    // callback. The bounds are read now, as the database is closed if the screen
                    // pauses before the load. Padding uses integer division: 480 dpi gives 3*4 =
                    // 12 px, and 240 dpi gives 1*4 = 4.
                    final LatLngBounds groupBounds = localDB.getBoundsForAreaGroup(AppMyUtils.getMapGroupArea(getApplicationContext()));
                    map.setOnMapLoadedCallback(() -> map.moveCamera(CameraUpdateFactory.newLatLngBounds(groupBounds, (getResources().getDisplayMetrics().densityDpi/160)*4)));
                }

                // Removes the previous layer and any other overlays before the GeoJSON is parsed
                // again from the raw resource.
                map.clear();
                try {
                    GeoJsonLayer geoJsonLayer = new GeoJsonLayer(map, R.raw.pt_allareas, getApplicationContext());
                    for (GeoJsonFeature f : geoJsonLayer.getFeatures()) {

                        final String area_id = f.getProperty("id");
                        final String area_zone = f.getProperty("zona");
                        final String area_group = f.getProperty("area");

                        GeoJsonPolygonStyle polygonStyle = new GeoJsonPolygonStyle();
                        polygonStyle.setStrokeWidth(2);
                        polygonStyle.setStrokeColor(ContextCompat.getColor(getApplicationContext(), R.color.map_stroke_color));

                        HashMap<String,Integer> levelByZone = warns.get(area_id);
                        // An area with no entry keeps a style that sets only the stroke.
                        if(levelByZone != null){

                            // Continental areas use the level of their own zone; other groups take
                            // the larger of the land and sea levels, counting a missing level as
                            // 0, so land 2 with no sea entry gives 2.
                            if(area_group.equals("CONT")) {

                                Integer warn_level = levelByZone.get(area_zone);
                                polygonStyle.setFillColor(IPMAWarning.getLevelColor(getApplicationContext(), warn_level==null ? 0 : warn_level, false));
                            }
                            else{

                                Integer warn_level_terra = levelByZone.get(IPMAWarning.ZONE_TERRA);
                                Integer warn_level_mar = levelByZone.get(IPMAWarning.ZONE_MAR);

                                polygonStyle.setFillColor(IPMAWarning.getLevelColor(getApplicationContext(), Math.max(warn_level_terra==null ? 0 : warn_level_terra,warn_level_mar==null ? 0 : warn_level_mar), false));
                            }

                        }

                        f.setPolygonStyle(polygonStyle);
                    }

                    // Clicking an area opens the timeline for that area's id.
                    geoJsonLayer.setOnFeatureClickListener(feature -> {
                        startActivity(new Intent(getApplicationContext(), WarnigsForDistrictTimelineActivity.class).putExtra(WarnigsForDistrictTimelineActivity.EXTRA_AREA_ID, feature.getProperty("id")));
                    });
                    geoJsonLayer.addLayerToMap();

                } catch (IOException | JSONException e) {
                    // A parse failure is logged and leaves the map cleared.
                    GGLogger.log_exception(this.getClass(),e);
                }
            }
        });
    }

    /**
     * The time fields are cleared so that curDeviceDayMilisseconds is local midnight, to which the
     * tabs add whole days.
     */
    private void init_UI() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        curDeviceDayMilisseconds = cal.getTimeInMillis();
        daySelected = 0;

        // The first draw zooms to the saved area group.
        rebuild_map(true);

        // Null locations are ignored, and each new fix runs the location check again.
        mapFRAG.setOnMyLocationChangedListenner(location -> {
            if(location != null)
                checkHasWarningsForLocation(location);
        });
    }

    /**
     * Each cursor row holds two corner coordinates in columns 0 to 3. A null column 0 hides the
     * banner; otherwise the banner is shown, and tapping it animates the camera to those corners
     * with no padding. Each row overwrites the visibility, so the last row decides it.
     */
    private void checkHasWarningsForLocation(Location loc) {

        Cursor cur = localDB.getSignificantWarningsForLoc(loc.getLatitude(), loc.getLongitude());
        while (cur.moveToNext()){
            if(!cur.isNull(0)){
                ll_warns_for_loc.setVisibility(View.VISIBLE);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(cur.getDouble(0), cur.getDouble(1)));
                builder.include(new LatLng(cur.getDouble(2), cur.getDouble(3)));
                final LatLngBounds boundsLatLng = builder.build();

                ll_warns_for_loc.setOnClickListener(view -> mapFRAG.onMapReadyCallback(map -> map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsLatLng, 0))));
            }
            else
                ll_warns_for_loc.setVisibility(View.GONE);
        }
        cur.close();
    }

    /**
     * Re-enables the previously selected tab and disables the clicked one. An unknown id leaves
     * daySelected unchanged, but the clicked view is still disabled and the map is redrawn.
     */
    public void onTabClick(View view){

        if(bt_tab_slected != null)
            bt_tab_slected.setEnabled(true);

        switch (view.getId()){
            case R.id.bt_view_map_today:
                daySelected = 0;
                break;
            case R.id.bt_view_map_tomorrow:
                daySelected = 1;
                break;
            case R.id.bt_view_map_after:
                daySelected = 2;
                break;
            default:
                break;
        }
        view.setEnabled(false);
        bt_tab_slected = (Button)view;
        rebuild_map(false);
    }
}
