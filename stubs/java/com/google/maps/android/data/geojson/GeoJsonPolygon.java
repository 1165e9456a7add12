// Stand-in for android-maps-utils' GeoJSON layer (built against Google Maps, not available here):
// a polygon's rings, the first one the outer ring.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class GeoJsonPolygon {
    private final List<List<LatLng>> coordinates;

    public GeoJsonPolygon(List<List<LatLng>> coordinates) {
        this.coordinates = coordinates;
    }

    public List<List<LatLng>> getCoordinates() {
        return coordinates;
    }

    /** Ray casting over the outer ring. */
    public boolean contains(LatLng p) {
        if (coordinates.isEmpty())
            return false;
        List<LatLng> ring = coordinates.get(0);
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            LatLng a = ring.get(i), b = ring.get(j);
            if ((a.latitude > p.latitude) != (b.latitude > p.latitude)
                    && p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude)
                inside = !inside;
        }
        return inside;
    }
}
