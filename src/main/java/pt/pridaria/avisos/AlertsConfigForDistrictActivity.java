/*
 * Edits, for one area, which warning level per warning type the user wants to be notified about.
 * The area comes from EXTRA_AREA_ID or, when that is absent, from tapping the map, and rebuild_map
 * redraws every area polygon from a bundled GeoJSON file with the chosen one highlighted. One tab
 * per warning type is built in onCreate. Selecting a tab and pressing a level button writes that
 * level into levelForWarns under the tab's "type_<n>" tag, and bt_save stores the whole map
 * through LocalDB.updateNotificationForArea and returns RESULT_OK. All map work is queued through
 * mapFRAG.onMapReadyCallback, so it runs once the map is available.
 */
package pt.pridaria.avisos;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

import pt.gisgeo.core.gggoogmaps.GGGoogMapFragment;
import pt.gisgeo.core.ggutils.GGLayoutUtils;
import pt.gisgeo.core.ggutils.GGLogger;
import pt.pridaria.avisos.dto.IPMAWarning;
import pt.pridaria.avisos.sqlite.LocalDB;

public class AlertsConfigForDistrictActivity extends AppCompatActivity {

    /**
     * Read in onCreate; when absent the screen starts with no area and lets the map choose one.
     */
    public static final String EXTRA_AREA_ID = "extra_area";

    /**
     * Opened in onCreate; the quick-zoom listener opens it again if it is null.
     */
    private LocalDB _db;
    private GGGoogMapFragment mapFRAG;

    /**
     * Null until an area arrives from the intent or a map tap; bt_save refuses to save while it is
     * null.
     */
    private String areaID;
    /**
     * Keys are the tab tags "type_<warning type>" and values are the levels set through the
     * buttons (0, 2, 3 or 4), where 0 means no level chosen for that type.
     */
    private HashMap<String, Integer> levelForWarns;

    private Button bt_level2, bt_level3, bt_level4;

    private TextView tv_warntype;
    /**
     * Currently selected type tab; it stays null only until the first tab is built.
     */
    private LinearLayout cursel;


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alertsconfigfordistrict);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this),0,0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        areaID = getIntent().getStringExtra(EXTRA_AREA_ID);

        tv_warntype = findViewById(R.id.tv_warntype);

        bt_level2 = findViewById(R.id.bt_level2);
        bt_level3 = findViewById(R.id.bt_level3);
        bt_level4 = findViewById(R.id.bt_level4);

        bt_level2.setOnClickListener(v -> clickOnLevelButton(2));
        bt_level3.setOnClickListener(v -> clickOnLevelButton(3));
        bt_level4.setOnClickListener(v -> clickOnLevelButton(4));

        if (_db == null)
            _db = new LocalDB(this, 2);

        mapFRAG = (GGGoogMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // Shared by the three region buttons: each button ID maps to an area-group code, and the
        // camera animates to that group's bounds with 10 px padding.
        View.OnClickListener quickZoomView = (view) -> {
            if (_db == null)
                _db = new LocalDB(this, 2);

            LatLngBounds zoomTo = null;

            switch (view.getId()) {
                case R.id.ib_ptcont:
                    zoomTo = _db.getBoundsForAreaGroup("CONT");
                    break;

                case R.id.ib_arqacores:
                    zoomTo = _db.getBoundsForAreaGroup("ARQ_AZO");

                    break;

                case R.id.ib_arqmad:
                    zoomTo = _db.getBoundsForAreaGroup("ARQ_MAD");

                    break;
            }

            // The map callback needs an effectively final copy; only the three button IDs in the
            // switch get this listener, so one case always sets zoomTo.
            LatLngBounds finalBounds = zoomTo;

            mapFRAG.onMapReadyCallback((map) -> {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(finalBounds, 10));
            });
        };

        findViewById(R.id.ib_ptcont).setOnClickListener(quickZoomView);
        findViewById(R.id.ib_arqacores).setOnClickListener(quickZoomView);
        findViewById(R.id.ib_arqmad).setOnClickListener(quickZoomView);

        // The full-extent button asks for the bounds of a null group, with 1 px padding.
        mapFRAG.setOnZoomMaxEztentClickListenner(() -> {
            mapFRAG.onMapReadyCallback((map) -> {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(_db.getBoundsForAreaGroup(null), 1));
            });
        });

        // A new configuration starts with no levels; editing starts from the levels saved for that
        // area.
        if (areaID == null)
            levelForWarns = new HashMap<>();
        else
            levelForWarns = _db.getNotificationForArea(areaID);

        LinearLayout ll_types = findViewById(R.id.ll_types);
        ll_types.removeAllViews();
        int[] warnsTypes = new int[] {IPMAWarning.TYPE_THUNDERSTORM, IPMAWarning.TYPE_SEATURMOIL,
                IPMAWarning.TYPE_RAIN, IPMAWarning.TYPE_WIND, IPMAWarning.TYPE_SNOW, IPMAWarning.TYPE_COLD,
                IPMAWarning.TYPE_HOT, IPMAWarning.TYPE_FOG};

        for (int typeW : warnsTypes) {
            LinearLayout type_tab = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.include_alertconfig_warnintype, ll_types, false);
            // Width 0 with weight 1 makes all eight tabs share the row width equally.
            type_tab.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            ((ImageView) type_tab.findViewById(R.id.iv_icon)).setImageResource(IPMAWarning.getIcon(typeW));
            // The tag is both the key into levelForWarns and the source of the type number that
            // selectTypeTab parses back out.
            type_tab.setTag("type_" + typeW);
            type_tab.setOnClickListener(view -> {
                selectTypeTab((LinearLayout) view);
            });

            // Tabs without a saved level keep the indicator image defined in the layout.
            Integer level = levelForWarns.get(type_tab.getTag());
            if (level != null)
                updateLevelIndicator(type_tab.findViewById(R.id.iv_level), level);

            // Selects only the first tab built; selectTypeTab also shows its level on the buttons
            // and stores it, or 0 when none is saved, in levelForWarns.
            if (cursel == null)
                selectTypeTab(type_tab);

            ll_types.addView(type_tab);
        }

        if (mapFRAG != null) {
            rebuild_map();
            mapFRAG.onMapReadyCallback((map) -> {
                // A plain map tap looks up the area under the tapped point only when no area came
                // from the intent; polygon taps handled in rebuild_map can still change the area.
                if (areaID == null)
                    map.setOnMapClickListener((latlng) -> {
                        String area = _db.findAreaByLatLon(latlng);

                        if (area != null) {
                            areaID = area;

                            rebuild_map();
                        }
                    });

                // Fits the camera to the area once tiles have loaded; the padding uses integer
                // division, e.g. 480 dpi gives 480/160*4 = 12 px and 240 dpi gives 1*4 = 4 px.
                map.setOnMapLoadedCallback(() -> {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                            _db.getBoundsForArea(areaID),
                            getResources().getDisplayMetrics().densityDpi/160*4));
                });
            });
        }

        findViewById(R.id.bt_save).setOnClickListener((view) -> {
            // Without an area nothing is stored and the user is prompted to pick one; otherwise
            // the levels are saved and RESULT_OK tells the list screen to refresh.
            if (areaID == null)
                Snackbar.make(bt_level2, R.string.notifications_config_select_area, Snackbar.LENGTH_SHORT).show();
            else {
                _db.updateNotificationForArea(areaID, levelForWarns);
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.bt_close).setOnClickListener((view) -> finish());
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Called again after each area change, so it updates the title and fully redraws the polygons
     * for the new selection.
     */
    private void rebuild_map () {
        if (areaID != null)
            setTitle(IPMAWarning.getAreaName(areaID));

        mapFRAG.onMapReadyCallback(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                try {
                    // Clearing first removes the previous layer, so repeated redraws do not stack
                    // polygons on top of each other.
                    googleMap.clear();

                    GeoJsonLayer layer = new GeoJsonLayer(
                            googleMap, R.raw.pt_allareas, getApplicationContext());

                    for (GeoJsonFeature feature : layer.getFeatures()) {
                        String id = feature.getProperty("id");
                        GeoJsonPolygonStyle style = new GeoJsonPolygonStyle();
                        style.setStrokeWidth(2);
                        // Only the feature whose "id" equals areaID gets the highlight colour;
                        // every other area gets the separator colour.
                        if (id.equals(areaID))
                            style.setFillColor(ContextCompat.getColor(getApplicationContext(), R.color.timeline_legend_back));
                        else
                            style.setFillColor(ContextCompat.getColor(getApplicationContext(), R.color.timeline_seperator_color));


                        feature.setPolygonStyle(style);
                    }

                    // Tapping a polygon selects its area and redraws, which recolours the polygons
                    // and retitles the screen.
                    layer.setOnFeatureClickListener(feature -> {
                        String districtID = feature.getProperty("id");
                        if (districtID != null) {
                            AlertsConfigForDistrictActivity.this.areaID = districtID;
                            rebuild_map();
                        }
                    });

                    layer.addLayerToMap();

                    // With no area selected, the camera is fitted to the bounds returned for a
                    // null area once the map has loaded.
                    if (areaID == null) {
                        googleMap.setOnMapLoadedCallback(() -> {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                                    _db.getBoundsForArea(areaID),
                                    getResources().getDisplayMetrics().densityDpi/160*4));
                        });
                    }
                } catch (IOException e) {
                    // Inside the anonymous callback, this is the OnMapReadyCallback, so errors are
                    // logged under that class.
                    GGLogger.log_exception(this.getClass(), e);
                } catch (JSONException e) {
                    GGLogger.log_exception(this.getClass(), e);
                }
            }
        });
    }

    /**
     * Restores the press background on the previous tab, clears it on the new one, shows the
     * type's name and pushes its saved level, or 0, to the level buttons.
     */
    private void selectTypeTab (LinearLayout l) {
        if (cursel != null)
            cursel.setBackgroundResource(R.color.gg_primary_color_press_transparent);

        cursel = l;
        cursel.setBackgroundColor(Color.TRANSPARENT);

        // The number is read back from the tag, e.g. "type_5" becomes "5" and then 5; a tag that
        // does not parse only logs the error and leaves the label text as it was.
        String tag = (String) l.getTag();
        try {
            tv_warntype.setText(IPMAWarning.getVerboseType(
                    Integer.parseInt(tag.replace("type_", ""))));
        } catch (NumberFormatException e) {
            GGLogger.log_exception(this.getClass(), e);
        }

        Integer savedLevel = levelForWarns.get(tag);

        updateLevelInfoForCurrentSelect(savedLevel != null ? savedLevel: 0);
    }

    /**
     * Any level other than 2, 3 or 4, including 0, shows the level-1 drawable.
     */
    private void updateLevelIndicator (ImageView iv_level, int level) {
        switch (level) {
            case 2:
                iv_level.setImageResource(R.drawable.shape_notification_warn_level_2);
                break;

            case 3:
                iv_level.setImageResource(R.drawable.shape_notification_warn_level_3);
                break;

            case 4:
                iv_level.setImageResource(R.drawable.shape_notification_warn_level_4);
                break;

            default:
                iv_level.setImageResource(R.drawable.shape_notification_warn_level_1);
                break;
        }
    }

    /**
     * The chosen level's button gets its full colour and the other two get the same colour with
     * alpha 25 of 255; 0 fades all three, and any other value leaves the button colours unchanged.
     */
    private void updateLevelInfoForCurrentSelect (int level) {
        switch (level) {
            case 4:
                bt_level2.setBackgroundColor(
                        ColorUtils.setAlphaComponent(IPMAWarning.getLevelColor(this, 2, false), 25));
                bt_level3.setBackgroundColor(
                        ColorUtils.setAlphaComponent(IPMAWarning.getLevelColor(this, 3, false), 25));
                bt_level4.setBackgroundColor(
                        IPMAWarning.getLevelColor(this, 4, false));
                break;

            case 3:
                bt_level2.setBackgroundColor(
                        ColorUtils.setAlphaComponent(IPMAWarning.getLevelColor(this, 2, false), 25));
                bt_level3.setBackgroundColor(
                        IPMAWarning.getLevelColor(this, 3, false));
                bt_level4.setBackgroundColor(
                        ColorUtils.setAlphaComponent(IPMAWarning.getLevelColor(this, 4, false), 25));
                break;

            case 2:
                bt_level2.setBackgroundColor(
                        IPMAWarning.getLevelColor(this, 2, false));
                bt_level3.setBackgroundColor(
                        ColorUtils.setAlphaComponent(IPMAWarning.getLevelColor(this, 3, false), 25));
                bt_level4.setBackgroundColor(
                        ColorUtils.setAlphaComponent(IPMAWarning.getLevelColor(this, 4, false), 25));
                break;

            case 0:
                bt_level2.setBackgroundColor(
                        ColorUtils.setAlphaComponent(IPMAWarning.getLevelColor(this, 2, false), 25));
                bt_level3.setBackgroundColor(
                        ColorUtils.setAlphaComponent(IPMAWarning.getLevelColor(this, 3, false), 25));
                bt_level4.setBackgroundColor(
                        ColorUtils.setAlphaComponent(IPMAWarning.getLevelColor(this, 4, false), 25));
                break;
        }

        // The new level is also stored for the selected tab, so this method is where button clicks
        // change levelForWarns.
        if (cursel != null) {
            updateLevelIndicator(cursel.findViewById(R.id.iv_level), level);
            levelForWarns.put((String) cursel.getTag(), level);
        }
    }
    
    private void clickOnLevelButton (int level) {
        // Clicking the level already selected clears it
        if (cursel != null && level != 0) {
            // Example: if the tab's stored level is 3, pressing 3 again sends 0 and fades all
            // buttons, while pressing 4 switches the stored level to 4.
            Integer savedLevel = levelForWarns.get(cursel.getTag());

            if (savedLevel != null && savedLevel == level)
                level = 0;
        }

        updateLevelInfoForCurrentSelect(level);
    }
}
