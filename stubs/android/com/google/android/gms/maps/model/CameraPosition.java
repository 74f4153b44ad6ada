// Stand-in for the Google Maps Android API v2 CameraPosition: target, zoom, tilt and bearing.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom, tilt, bearing;

    /**
     * Unlike the real class, accepts a null target and a tilt outside 0 to 90.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target; this.zoom = zoom; this.tilt = tilt; this.bearing = bearing;
    }

    @Override public String toString() { return "camera " + target + " zoom=" + zoom + " tilt=" + tilt + " bearing=" + bearing; }

    public static final class Builder {
        private LatLng t;
        private float z, ti, b;

        public Builder target(LatLng v) { t = v; return this; }
        public Builder zoom(float v) { z = v; return this; }
        public Builder tilt(float v) { ti = v; return this; }
        public Builder bearing(float v) { b = v; return this; }
        public CameraPosition build() { return new CameraPosition(t, z, ti, b); }
    }
}
