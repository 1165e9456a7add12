// Stand-in for android-maps-utils' GeoJSON layer (built against Google Maps, not available here).
package com.google.maps.android.data.geojson;

public class GeoJsonPolygonStyle {
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
