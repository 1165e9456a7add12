// Stand-in for android-maps-utils' GeoJSON layer (built against Google Maps, not available here):
// one feature with its string properties, its polygon (null for other geometries) and its style.
package com.google.maps.android.data.geojson;

import java.util.Map;

public class GeoJsonFeature {
    private final Map<String, String> properties;
    private final GeoJsonPolygon geometry;
    private GeoJsonPolygonStyle polygonStyle = new GeoJsonPolygonStyle();

    public GeoJsonFeature(Map<String, String> properties, GeoJsonPolygon geometry) {
        this.properties = properties;
        this.geometry = geometry;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public GeoJsonPolygon getGeometry() {
        return geometry;
    }

    public GeoJsonPolygonStyle getPolygonStyle() {
        return polygonStyle;
    }

    public void setPolygonStyle(GeoJsonPolygonStyle polygonStyle) {
        this.polygonStyle = polygonStyle;
    }
}
