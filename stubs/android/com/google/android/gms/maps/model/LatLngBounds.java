// Stand-in for the Google Maps Android API v2 LatLngBounds: real bounds math, the longitude range may cross 180.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest, northeast;

    /**
     * No check here that the southwest latitude is not above the northeast one; the real
     * constructor throws IllegalArgumentException.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) { this.southwest = southwest; this.northeast = northeast; }

    static boolean inLng(double w, double e, double x) { return w <= e ? x >= w && x <= e : x >= w || x <= e; }

    public boolean contains(LatLng p) {
        return p.latitude >= southwest.latitude && p.latitude <= northeast.latitude
                && inLng(southwest.longitude, northeast.longitude, p.longitude);
    }

    public static final class Builder {
        private double s = Double.POSITIVE_INFINITY, n = Double.NEGATIVE_INFINITY, w = Double.NaN, e = Double.NaN;

        public Builder include(LatLng p) {
            s = Math.min(s, p.latitude);
            n = Math.max(n, p.latitude);
            double x = p.longitude;
            if (Double.isNaN(w)) w = e = x;
            else if (!inLng(w, e, x)) {
                // widen on the side that gives the smaller span
                if ((w - x + 360) % 360 < (x - e + 360) % 360) w = x; else e = x;
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(w)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(s, w), new LatLng(n, e));
        }
    }
}
