/*
 * Keeps a static reference to the running Application and uses it to rebuild an area bounds table
 * from a bundled GeoJSON resource. generateAuxDataInDB reads that reference for its Context, so it
 * works only after onCreate has set it. The caller supplies the database handle.
 */
package pt.pridaria.avisos.utils;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;

import java.io.IOException;

import org.json.JSONException;

import pt.gisgeo.core.gggoogmaps.GGGoogMapUtils;
import pt.gisgeo.core.ggutils.GGLogger;
import pt.pridaria.avisos.R;
import pt.pridaria.avisos.sqlite.LocalDB;

public class MyApplication extends Application {
    private static MyApplication instance;

    public static void generateAuxDataInDB(SQLiteDatabase db) {
        GGLogger.log_i("MyApplication", "Generating auxiliar data in DB...");

        try {
            // The resource is parsed before the delete, so a read or JSON failure leaves the
            // existing rows intact. The layer gets no map because only its features are used.
            GeoJsonLayer layer = new GeoJsonLayer(null, R.raw.pt_allareas, instance);
            db.delete(LocalDB.TABLE_DISTRICTSINFO, null, new String[]{});

            for (GeoJsonFeature feat : layer.getFeatures()) {
                LatLngBounds b = GGGoogMapUtils.calcGeometryBounds(feat.getGeometry());
                // A feature whose geometry gives no bounds is skipped and gets no row.
                if (b == null)
                    continue;

                ContentValues values = new ContentValues();
                values.put(LocalDB.COLUMN_DISTRICTS_BOUNDS_AREAGROUP.getName(), feat.getProperty("area"));
                values.put(LocalDB.COLUMN_DISTRICTS_BOUNDS_AREAID.getName(), feat.getProperty("id"));
                values.put(LocalDB.COLUMN_DISTRICTS_BOUNDS_ZONE.getName(), feat.getProperty("zona"));

                // The northeast corner supplies the maxima and the southwest the minima. For
                // example, a feature spanning latitudes 38.5 to 39.2 stores 39.2 as max and 38.5
                // as min.
                values.put(LocalDB.COLUMN_DISTRICTS_BOUNDS_MAXLAT.getName(), b.northeast.latitude);
                values.put(LocalDB.COLUMN_DISTRICTS_BOUNDS_MAXLON.getName(), b.northeast.longitude);
                values.put(LocalDB.COLUMN_DISTRICTS_BOUNDS_MINLON.getName(), b.southwest.longitude);
                values.put(LocalDB.COLUMN_DISTRICTS_BOUNDS_MINLAT.getName(), b.southwest.latitude);

                db.insert(LocalDB.TABLE_DISTRICTSINFO, null, values);
            }

            // The version marker 10 is stored only after every feature has been handled without an
            // exception. A failure is logged and leaves the stored version unchanged.
            AppMyUtils.updateLastVersion(instance, 10);
        } catch (IOException e) {
            GGLogger.log_e("MyApplication", "IOException: " + e.getMessage());
        } catch (JSONException e) {
            GGLogger.log_e("MyApplication", "JSONException: " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so that static code such as generateAuxDataInDB has a Context for loading
        // resources and preferences.
        instance = this;
    }
}
