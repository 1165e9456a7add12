/*
 * Shows a map of warning levels per area for one hour at a time, chosen on a seek bar timeline
 * that starts at the hour of the IPMA date and spans three days, with play/pause stepping one hour
 * per second. init_UI reads the stored dates, fixes startHourInMilisseconds, positions the seek
 * bar at the current hour and builds the day and hour strips beneath it. Each seek bar change
 * calls rebuild_map, which asks LocalDB for the levels at that hour and recolours a GeoJSON layer
 * of all areas. The shared LocalDB is opened lazily wherever it is needed, because onPause closes
 * it and sets it to null. A location listener checks for significant warnings at the user's
 * position and offers a shortcut to jump the timeline and camera to them.
 */
package pt.pridaria.avisos;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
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
import pt.gisgeo.core.ggutils.GGLayoutUtils;
import pt.gisgeo.core.ggutils.GGLogger;
import pt.gisgeo.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.gisgeo.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.avisos.dto.IPMAWarning;
import pt.pridaria.avisos.server.IPMA_API_v2;
import pt.pridaria.avisos.sqlite.LocalDB;
import pt.pridaria.avisos.utils.AppMyUtils;

public class WarnigsMapTimelilnePlayingActivity extends AppCompatActivity {

    /**
     * Intent extra holding a CameraPosition; rebuild_map reads it once and removes it, so only the
     * first rebuild moves the camera to its target and zoom.
     */
    public static final String EXTRA_CAMARA_POSITION = "cam_pos";

    /**
     * Null means closed: onPause and onDestroy close and clear it, and each user reopens it on
     * demand.
     */
    private LocalDB localDB;

    private GGGoogMapFragment mapFRAG;

    private TextView tv_sync_date;
    private TextView tv_ipma_date;
    private TextView tv_warnigs_time;
    private SeekBar sb_timelineInd;
    private LinearLayout ll_timelinedays;
    private LinearLayout ll_timelinehours;

    /**
     * Bounds of every area group (null group), reloaded on each rebuild to keep the camera target
     * inside the mapped areas.
     */
    private LatLngBounds allMapBounds;
    /**
     * IPMA date truncated to the whole hour; seek bar progress n stands for this time plus n
     * hours.
     */
    private long startHourInMilisseconds;

    private LinearLayout ll_warns_for_loc;

    private ImageButton ib_play_pause;
    private Handler handTimelinePlaying;
    /**
     * Created once and reused, so removeCallbacks can find the pending step by identity.
     */
    private Runnable runTimelinePlaying;
    /**
     * Stays true across onPause so onResume can restart playing.
     */
    private boolean timelineIsPLaying = false;

    private LayoutInflater _inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warnings_map_timeline);

        Toolbar mToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(mToolbar);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mToolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this), 0, 0);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        _inflater = LayoutInflater.from(this);

        mapFRAG = (GGGoogMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        this.tv_sync_date = findViewById(R.id.tv_sync_date);
        this.tv_ipma_date = findViewById(R.id.tv_ipma_date);
        this.tv_warnigs_time = findViewById(R.id.tv_warnigs_time);
        this.sb_timelineInd = findViewById(R.id.sb_time);
        this.ll_timelinedays = findViewById(R.id.ll_timeline_days);
        this.ll_timelinehours = findViewById(R.id.ll_timeline_hours);
        this.ll_warns_for_loc = findViewById(R.id.ll_warns_forloc);

        ib_play_pause = findViewById(R.id.ib_timeline_play);
        ib_play_pause.setOnClickListener(v -> {
            if(timelineIsPLaying) {
                stopTimeLinePLaing();
            }else{
                startTimelinePlaying();
            }
        });

        // Each button id maps to an area group code whose stored bounds the camera animates to
        // with 10 px padding; the database is opened here because the click may come after onPause
        // closed it.
        View.OnClickListener zoomBtnListenner = v -> {
            if(localDB == null)
                localDB = new LocalDB(getApplicationContext(), 1);

            LatLngBounds boundZoom = null;
            switch (v.getId()){
                case R.id.ib_ptcont:
                    boundZoom = localDB.getBoundsForAreaGroup("CONT");
                    break;
                case R.id.ib_arqmad:
                    boundZoom = localDB.getBoundsForAreaGroup("ARQ_MAD");
                    break;
                case R.id.ib_arqacores:
                    boundZoom = localDB.getBoundsForAreaGroup("ARQ_AZO");
                    break;
            }

            final LatLngBounds boundZoomFinal = boundZoom;
            mapFRAG.onMapReadyCallback(googleMap -> googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundZoomFinal, 10)));
        };

        findViewById(R.id.ib_ptcont).setOnClickListener(zoomBtnListenner);
        findViewById(R.id.ib_arqacores).setOnClickListener(zoomBtnListenner);
        findViewById(R.id.ib_arqmad).setOnClickListener(zoomBtnListenner);

        // Zooms out to the bounds of all area groups (null group) with 1 px padding.
        mapFRAG.setOnZoomMaxEztentClickListenner(() ->
            mapFRAG.onMapReadyCallback(googleMap ->
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(localDB.getBoundsForAreaGroup(null), 1))));

        // Moving to progress 0 fires the seek bar listener, which redraws the map at the start
        // hour when the progress actually changes.
        findViewById(R.id.ib_timeline_backtostart).setOnClickListener(v -> sb_timelineInd.setProgress(0));

        // Runs after all views are found, since it fills the text views, the seek bar and both
        // timeline strips.
        init_UI();

        findViewById(R.id.ib_ipma_href).setOnClickListener(
                v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pridaria.pt"))));
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(localDB == null)
            localDB = new LocalDB(this, 1);

        // Playing stops while paused and goes on here.
        if(timelineIsPLaying)
            startTimelinePlaying();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the pending step is removed; timelineIsPLaying is left as is so onResume resumes
        // playback.
        if(handTimelinePlaying != null && runTimelinePlaying != null)
            handTimelinePlaying.removeCallbacks(runTimelinePlaying);

        if(localDB != null) {
            localDB.close();
            localDB = null;
        }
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
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            // Runs an IPMA sync in the background and, when it finishes, init_UI reloads the
            // dates, timeline and map from the new data; rebuild_map reopens the database if
            // needed.
            case R.id.menu_sync:
                new IPMA_API_v2(new GGAsyncTaskListener_v2() {
                    @Override
                    public void updateMessage(String updateMessage) {
                    }

                    @Override
                    public void onFinishedTask(GGAsyncTaskResult resultObj) {
                        init_UI();
                    }
                }, this).axecuteAsync(IPMA_API_v2.ACTION_SYNC);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The first step fires after 500 ms and each later one after 1000 ms; every step advances the
     * seek bar by one hour, and the seek bar listener redraws the map.
     */
    private void startTimelinePlaying(){
        GGLogger.log_i(getClass().getName(), "Play timeline...");

        if(handTimelinePlaying == null)
            handTimelinePlaying = new Handler();

        timelineIsPLaying = true;
        ib_play_pause.setImageResource(R.drawable.round_pause_black_24);
        if(runTimelinePlaying == null)
            runTimelinePlaying = () -> {
                // At the last hour the runnable stops playback instead of posting again, which
                // resets the button icon and the flag.
                if(sb_timelineInd.getProgress() < sb_timelineInd.getMax()){
                    sb_timelineInd.setProgress(sb_timelineInd.getProgress() + 1);
                    handTimelinePlaying.postDelayed(runTimelinePlaying, 1000);
                }else{
                    stopTimeLinePLaing();
                }
            };

        handTimelinePlaying.postDelayed(runTimelinePlaying, 500);
    }

    private void stopTimeLinePLaing(){
        GGLogger.log_i(getClass().getName(), "Pause timeline...");

        if(handTimelinePlaying != null && runTimelinePlaying != null){
            handTimelinePlaying.removeCallbacks(runTimelinePlaying);
        }

        timelineIsPLaying = false;
        ib_play_pause.setImageResource(R.drawable.round_play_arrow_black_24);
    }

    /**
     * Example: with the start hour at 10:00 and hoursOffset 5, the map and time label show 15:00.
     */
    private void rebuild_map(int hoursOffset){
        if(localDB == null)
            localDB = new LocalDB(this, 1);

        // The extra is removed right away so that later hour changes keep the user's current
        // camera.
        CameraPosition cameraPosition = getIntent().getParcelableExtra(EXTRA_CAMARA_POSITION);
        if(cameraPosition != null) {
            getIntent().removeExtra(EXTRA_CAMARA_POSITION);
        }

        long hourMilisseconds = startHourInMilisseconds + hoursOffset * 60 * 60 * 1000;
        tv_warnigs_time.setText(GGDateTimeUtils.getFormatedDateTime(this, new Date(hourMilisseconds)));

        allMapBounds = localDB.getBoundsForAreaGroup(null);

        // Levels keyed first by area id and then by zona, matching the two properties of each
        // GeoJSON feature.
        HashMap<String, HashMap<String, Integer>> warns = localDB.getMaxWarningGroupByAreaForHour(hourMilisseconds);

        mapFRAG.onMapReadyCallback(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                // The move waits for the map to finish loading so the requested target and zoom
                // are not overridden.
                if (cameraPosition != null) {
                    googleMap.setOnMapLoadedCallback(() -> googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, cameraPosition.zoom)));
                }

                googleMap.setLatLngBoundsForCameraTarget(allMapBounds);
                // Removes the previous hour's layer; without it each rebuild would stack another
                // full layer on the map.
                googleMap.clear();

                try {
                    GeoJsonLayer layer = new GeoJsonLayer(googleMap, R.raw.pt_allareas, getApplicationContext());

                    for (GeoJsonFeature feature : layer.getFeatures()) {
                        String areaId = feature.getProperty("id");
                        String zona = feature.getProperty("zona");

                        GeoJsonPolygonStyle style = new GeoJsonPolygonStyle();
                        style.setStrokeWidth(2f);
                        style.setStrokeColor(ContextCompat.getColor(getApplicationContext(), R.color.map_stroke_color));

                        // Areas without an entry keep the style's default fill, while a known area
                        // with no level for its zona is filled with the level 0 colour.
                        HashMap<String, Integer> nivelZona = warns.get(areaId);
                        if (nivelZona != null) {
                            Integer nivel = nivelZona.get(zona);
                            style.setFillColor(IPMAWarning.getLevelColor(getApplicationContext(), nivel == null ? 0 : nivel, false));
                        }

                        feature.setPolygonStyle(style);
                    }

                    layer.addLayerToMap();

                } catch (IOException e) {
                    GGLogger.log_exception(getClass(), e);
                } catch (JSONException e) {
                    GGLogger.log_exception(getClass(), e);
                }
            }
        });
    }

    /**
     * Element 0 of syncDate is shown as the sync date and element 1 as the IPMA date, which also
     * anchors the timeline.
     */
    private void init_UI(){
        long[] syncDate = AppMyUtils.getSyncDates(this);
        tv_sync_date.setText(GGDateTimeUtils.getFormatedDateTime(this, new Date(syncDate[0])));
        tv_ipma_date.setText(GGDateTimeUtils.getFormatedDateTime(this, new Date(syncDate[1])));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(syncDate[1]);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        startHourInMilisseconds = calendar.getTimeInMillis();

        Calendar calendarNow = Calendar.getInstance();
        calendarNow.set(Calendar.MINUTE, 0);
        calendarNow.set(Calendar.SECOND, 0);
        calendarNow.set(Calendar.MILLISECOND, 0);

        // Both times are truncated to the hour, so the division is exact; e.g. IPMA date 14:37 and
        // now 17:20 give 14:00, 17:00 and 3 hours.
        int hours = (int) ((calendarNow.getTimeInMillis() - calendar.getTimeInMillis()) / 3600000);
        sb_timelineInd.setProgress(hours);
        // On the first call no listener is set yet, so setProgress above does not redraw and
        // rebuild_map is called explicitly below; after a sync the old listener may redraw as
        // well.
        sb_timelineInd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                rebuild_map(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        rebuild_map(hours);

        // calendarNow is reused as the end of the timeline: the start hour plus three days.
        calendarNow.setTime(calendar.getTime());
        calendarNow.add(Calendar.DATE, 3);

        ll_timelinedays.removeAllViews();
        ll_timelinehours.removeAllViews();
        boolean isOdd = false;
        int hoursUsedPorDay = 0;
        int hourOffeset = 0;
        // Walks hour by hour; at each 0, 8 and 16 mark it closes the previous hour segment,
        // weighted by the hours since the last mark, and at midnight also closes the day segment.
        // Example from 14:00: at 16 a segment of weight 2 is added, at 0 one of weight 8, plus a
        // day of weight 10 (14 to 23), unlabelled because it is not 24 hours. Starting exactly on
        // a mark adds zero-weight segments first.
        while (calendar.before(calendarNow)){
            int hoursInDay = calendar.get(Calendar.HOUR_OF_DAY);
            if(hoursInDay == 0 || hoursInDay == 8 || hoursInDay == 16){
                addHourToTimeline(hoursInDay - hourOffeset, hourOffeset, isOdd);
                if(hoursInDay == 0){
                    // At midnight the calendar already points to the new day; addDayToTimeline
                    // subtracts a day, so the label names the day just ended.
                    addDayToTimeline(calendar.getTimeInMillis(), hoursUsedPorDay, isOdd, hoursUsedPorDay == 24);
                    isOdd = !isOdd;
                    hoursUsedPorDay = 0;
                }
                hourOffeset = 0;
            }

            hourOffeset++;
            hoursUsedPorDay++;
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }

        // Remaining hours after the last 8-hour mark
        if(hourOffeset > 0)
            addHourToTimeline(calendar.get(Calendar.HOUR_OF_DAY) - hourOffeset, hourOffeset, isOdd);

        // Last (partial) day of the timeline
        calendar.add(Calendar.DATE, 1);
        // The day added just before is undone inside addDayToTimeline, so the label names the day
        // of the timeline's end hour, weighted by the hours since its midnight.
        addDayToTimeline(calendar.getTimeInMillis(), hoursUsedPorDay, isOdd, true);

        // Show warnings for the user's location
        mapFRAG.setOnMyLocationChangedListenner(location -> {
            // Null locations are ignored; the listener is replaced each time init_UI runs.
            if(location != null)
                checkHasWarningsForLocation(location);
        });
    }

    /**
     * hoursUsedPorDay is the segment's layout weight, so segment widths are proportional to hours;
     * only segments starting on a mark get a text label.
     */
    private void addHourToTimeline(int hour, float hoursUsedPorDay, boolean isOdd){
        TextView tv_hour = (TextView)_inflater.inflate(R.layout.include_timeline_hour_horizontal, null);
        // The label is computed as mark minus segment length, which can go below zero; e.g. end
        // hour 2 with a 10-hour segment gives -8, wrapped to 16.
        if(hour < 0)
            hour += 24;
        if(hour == 0 || hour == 8 || hour == 16){
            tv_hour.setText(getString(R.string.timeline_hour_format_str, hour));
        }
        tv_hour.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, hoursUsedPorDay));
        if(isOdd){
            tv_hour.setBackgroundResource(R.drawable.shape_timeline_hour_back_2_horizontal);
        }else{
            tv_hour.setBackgroundResource(R.drawable.shape_timeline_hour_back_horizontal);
        }
        ll_timelinehours.addView(tv_hour);
    }

    private void addDayToTimeline(long dayTimeMilisseconds, float days, boolean isOdd, boolean showInitFirstDay){
        // Subtracts 24 hours (86400000 ms) so the label shows the day that ends at the given
        // midnight.
        long currDayMilisseconds = -86400000 + dayTimeMilisseconds;

        TextView tv_day = (TextView)_inflater.inflate(R.layout.include_timeline_day_horizontal, null);
        if(showInitFirstDay) {
            tv_day.setText(GGDateTimeUtils.getFormatedDateTime("d MMM", new Date(currDayMilisseconds)));
        }
        tv_day.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, days));
        // isOdd alternates per day, shading every other day to match the alternating hour
        // backgrounds.
        if(isOdd) {
            tv_day.setBackgroundResource(R.color.timeline_seperator_color);
        }
        ll_timelinedays.addView(tv_day);
    }

    private void checkHasWarningsForLocation(Location location){
        // Columns 0 to 3 hold two corner coordinates of the warning's area and column 4 its time
        // in milliseconds.
        Cursor cur = localDB.getSignificantWarningsForLoc(location.getLatitude(), location.getLongitude());
        // Every row overwrites the panel's visibility and click listener, so the last row decides
        // what is shown; a row with a null first column hides the panel.
        while (cur.moveToNext()){
            if(!cur.isNull(0)){
                ll_warns_for_loc.setVisibility(View.VISIBLE);
                // Converts the warning time to a seek bar position; e.g. a warning 5 hours after
                // the start hour gives 5.
                int hoursPosition = (int) ((cur.getLong(4) - startHourInMilisseconds) / (60*60*1000));

                LatLngBounds.Builder llbBuilder = new LatLngBounds.Builder();
                llbBuilder.include(new LatLng(cur.getDouble(0), cur.getDouble(1)));
                llbBuilder.include(new LatLng(cur.getDouble(2), cur.getDouble(3)));
                LatLngBounds bounds = llbBuilder.build();

                // Setting the progress redraws the map for the warning's hour through the seek bar
                // listener, then the camera animates to the warning's bounds with no padding.
                ll_warns_for_loc.setOnClickListener(v1 -> {
                    sb_timelineInd.setProgress(hoursPosition);
                    mapFRAG.onMapReadyCallback(googleMap -> googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0)));
                });
            }else{
                ll_warns_for_loc.setVisibility(View.GONE);
            }
        }
        // The cursor is closed once all rows are read.
        cur.close();

    }
}
