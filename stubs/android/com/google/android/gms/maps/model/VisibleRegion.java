// Stand-in for the Google Maps Android API v2 VisibleRegion: the four corners of the viewport and their bounds.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLng nearLeft, nearRight, farLeft, farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight, LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft; this.nearRight = nearRight; this.farLeft = farLeft; this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
