// Stand-in for the Google Maps Android API v2 LatLng: a normalised coordinate pair.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude, longitude;

    public LatLng(double lat, double lng) {
        latitude = Math.max(-90, Math.min(90, lat));
        longitude = lng >= -180 && lng < 180 ? lng : ((lng - 180) % 360 + 360) % 360 - 180;
    }

    @Override public String toString() { return "lat/lng: (" + latitude + "," + longitude + ")"; }
}
