// Stand-in for android-maps-utils' GeoJSON layer (built against Google Maps, not available here):
// parses a raw GeoJSON FeatureCollection with org.json and hands a tap inside a feature to its
// listener once the layer is on the map.
package com.google.maps.android.data.geojson;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike android-maps-utils, only Polygon geometries are kept, and any other geometry becomes
 * null. Taps reach features through clickAt, a method the library's layer lacks, and addLayerToMap
 * only registers the layer with the map.
 */
public class GeoJsonLayer {

    public interface GeoJsonOnFeatureClickListener {
        void onFeatureClick(GeoJsonFeature feature);
    }

    private final GoogleMap map;
    private final List<GeoJsonFeature> features = new ArrayList<>();
    private GeoJsonOnFeatureClickListener featureClickListener;

    public GeoJsonLayer(GoogleMap map, int resourceId, Context context) throws IOException, JSONException {
        this.map = map;
        JSONArray jsonFeatures = new JSONObject(readRaw(context, resourceId)).getJSONArray("features");
        for (int i = 0; i < jsonFeatures.length(); i++) {
            JSONObject jsonFeature = jsonFeatures.getJSONObject(i);
            Map<String, String> properties = new HashMap<>();
            JSONObject jsonProperties = jsonFeature.optJSONObject("properties");
            if (jsonProperties != null) {
                for (Iterator<String> keys = jsonProperties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    properties.put(key, jsonProperties.getString(key));
                }
            }
            features.add(new GeoJsonFeature(properties, parsePolygon(jsonFeature.optJSONObject("geometry"))));
        }
    }

    private static String readRaw(Context context, int resourceId) throws IOException {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static GeoJsonPolygon parsePolygon(JSONObject geometry) throws JSONException {
        if (geometry == null || !"Polygon".equals(geometry.optString("type")))
            return null;
        List<List<LatLng>> rings = new ArrayList<>();
        JSONArray jsonRings = geometry.getJSONArray("coordinates");
        for (int r = 0; r < jsonRings.length(); r++) {
            JSONArray jsonRing = jsonRings.getJSONArray(r);
            List<LatLng> ring = new ArrayList<>();
            for (int p = 0; p < jsonRing.length(); p++) {
                // GeoJSON positions are longitude first.
                ring.add(new LatLng(jsonRing.getJSONArray(p).getDouble(1), jsonRing.getJSONArray(p).getDouble(0)));
            }
            rings.add(ring);
        }
        return new GeoJsonPolygon(rings);
    }

    public Iterable<GeoJsonFeature> getFeatures() {
        return features;
    }

    public void setOnFeatureClickListener(GeoJsonOnFeatureClickListener listener) {
        featureClickListener = listener;
    }

    public void addLayerToMap() {
        if (map != null)
            map.addLayer(this);
    }

    /** Hands a tap at point to the listener when a feature holds it; false when none takes it. */
    public boolean clickAt(LatLng point) {
        if (featureClickListener == null)
            return false;
        for (GeoJsonFeature feature : features) {
            if (feature.getGeometry() != null && feature.getGeometry().contains(point)) {
                featureClickListener.onFeatureClick(feature);
                return true;
            }
        }
        return false;
    }
}
