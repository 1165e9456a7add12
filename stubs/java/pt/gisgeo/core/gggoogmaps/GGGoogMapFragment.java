// Stand-in for the maker's pt.gisgeo.core library (not available): the map fragment, holding the
// Google Maps stand-in's view, a zoom-to-all button, and the device's location updates.
package pt.gisgeo.core.gggoogmaps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.List;

public class GGGoogMapFragment extends Fragment {

    public interface OnZoomMaxExtentClickListenner {
        void onZoomMaxExtentClick();
    }

    public interface OnMyLocationChangedListenner {
        void onMyLocationChanged(Location location);
    }

    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private OnZoomMaxExtentClickListenner zoomMaxExtentListenner;
    private LocationListener locationListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        FrameLayout root = new FrameLayout(ctx);
        View mapView = new View(ctx);
        mapView.setBackgroundColor(Color.rgb(170, 211, 223));
        root.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button zoomAll = new Button(ctx);
        zoomAll.setText("Tudo");
        zoomAll.setOnClickListener(v -> {
            if (zoomMaxExtentListenner != null)
                zoomMaxExtentListenner.onZoomMaxExtentClick();
        });
        root.addView(zoomAll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        map = new GoogleMap(mapView);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : new ArrayList<>(pending))
            callback.onMapReady(map);
        pending.clear();
    }

    /** Calls back with the map now, or once the fragment's view exists. */
    public void onMapReadyCallback(OnMapReadyCallback callback) {
        if (map != null)
            callback.onMapReady(map);
        else
            pending.add(callback);
    }

    public void setOnZoomMaxEztentClickListenner(OnZoomMaxExtentClickListenner listenner) {
        zoomMaxExtentListenner = listenner;
    }

    /** Hands on the locations that the device reports, when the location permission is granted. */
    public void setOnMyLocationChangedListenner(OnMyLocationChangedListenner listenner) {
        Context ctx = requireContext();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (locationListener != null)
            lm.removeUpdates(locationListener);
        locationListener = null;
        if (listenner == null
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        locationListener = listenner::onMyLocationChanged;
        for (String provider : lm.getProviders(true)) {
            lm.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
            Location last = lm.getLastKnownLocation(provider);
            if (last != null)
                listenner.onMyLocationChanged(last);
        }
    }

    @Override
    public void onDestroy() {
        if (locationListener != null)
            ((LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
    }
}
