// Stand-in for Google Maps (needs Google Play services, not available here): no drawing; it keeps
// the layers put on it and the camera, and turns a tap on its view into a LatLng.
package com.google.android.gms.maps;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.data.geojson.GeoJsonLayer;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final View view;
    private final List<GeoJsonLayer> layers = new ArrayList<>();
    private LatLngBounds visibleBounds = new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 180));
    private OnMapClickListener mapClickListener;

    public GoogleMap(View view) {
        this.view = view;
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && v.getWidth() > 0 && v.getHeight() > 0)
                onTap(fromScreen(event.getX() / v.getWidth(), event.getY() / v.getHeight()));
            return true;
        });
    }

    /** A linear projection of the visible bounds onto the view. */
    private LatLng fromScreen(float fx, float fy) {
        return new LatLng(visibleBounds.northeast.latitude - fy * (visibleBounds.northeast.latitude - visibleBounds.southwest.latitude),
                visibleBounds.southwest.longitude + fx * (visibleBounds.northeast.longitude - visibleBounds.southwest.longitude));
    }

    private void onTap(LatLng point) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (layers.get(i).clickAt(point))
                return;
        }
        if (mapClickListener != null)
            mapClickListener.onMapClick(point);
    }

    public void addLayer(GeoJsonLayer layer) {
        layers.add(layer);
    }

    public List<GeoJsonLayer> getLayers() {
        return layers;
    }

    public void clear() {
        layers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            visibleBounds = update.bounds;
        } else {
            double lonSpan = 360 / Math.pow(2, update.zoom);
            double latSpan = view.getWidth() > 0 ? lonSpan * view.getHeight() / view.getWidth() : lonSpan;
            visibleBounds = new LatLngBounds(new LatLng(update.target.latitude - latSpan / 2, update.target.longitude - lonSpan / 2),
                    new LatLng(update.target.latitude + latSpan / 2, update.target.longitude + lonSpan / 2));
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        double lonSpan = visibleBounds.northeast.longitude - visibleBounds.southwest.longitude;
        return new CameraPosition(visibleBounds.getCenter(), (float) (Math.log(360 / lonSpan) / Math.log(2)));
    }

    public LatLngBounds getVisibleBounds() {
        return visibleBounds;
    }

    /** The stand-in does not restrict the camera. */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** The stand-in draws no tiles; their load is taken to end half a second later, when the callback runs. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null)
            view.postDelayed(callback::onMapLoaded, 500);
    }
}
