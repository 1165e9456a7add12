// Stand-in for Google Maps (needs Google Play services, not available here): a latitude/longitude box.
package com.google.android.gms.maps.model;

/**
 * Unlike Google Maps, this constructor never rejects a south latitude above the north one, and
 * bounds across the 180th meridian get no special handling.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    public static final class Builder {
        private double minLat = Double.POSITIVE_INFINITY, minLon = Double.POSITIVE_INFINITY;
        private double maxLat = Double.NEGATIVE_INFINITY, maxLon = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng p) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLon = Math.min(minLon, p.longitude);
            maxLon = Math.max(maxLon, p.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (minLat > maxLat)
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
        }
    }
}
