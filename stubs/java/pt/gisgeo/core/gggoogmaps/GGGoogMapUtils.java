// Stand-in for the maker's pt.gisgeo.core library (not available): map geometry helpers.
package pt.gisgeo.core.gggoogmaps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.data.geojson.GeoJsonPolygon;

import java.util.List;

public class GGGoogMapUtils {

    /** The bounds of a geometry's coordinates, or null when it has none. */
    public static LatLngBounds calcGeometryBounds(GeoJsonPolygon geometry) {
        if (geometry == null)
            return null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean any = false;
        for (List<LatLng> ring : geometry.getCoordinates()) {
            for (LatLng p : ring) {
                builder.include(p);
                any = true;
            }
        }
        return any ? builder.build() : null;
    }
}
