// Stand-in for the Google Maps Android API v2 Projection: the visible region of a 360x640 dp viewport
// (1080x1920 px at 3x) by plain Web Mercator around the camera target, ignoring tilt and bearing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double WIDTH_DP = 360, HEIGHT_DP = 640;
    private final CameraPosition camera;

    Projection(CameraPosition camera) { this.camera = camera; }

    private static double lat(double y) { return Math.toDegrees(2 * Math.atan(Math.exp(y)) - Math.PI / 2); }

    public VisibleRegion getVisibleRegion() {
        double world = 256 * Math.pow(2, camera.zoom), lng = camera.target.longitude, dLng = 180 * WIDTH_DP / world;
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(camera.target.latitude) / 2)), dy = Math.PI * HEIGHT_DP / world;
        double north = lat(y + dy), south = lat(y - dy);
        LatLng nl = new LatLng(south, lng - dLng), nr = new LatLng(south, lng + dLng);
        LatLng fl = new LatLng(north, lng - dLng), fr = new LatLng(north, lng + dLng);
        return new VisibleRegion(nl, nr, fl, fr, new LatLngBounds(nl, fr));
    }
}
