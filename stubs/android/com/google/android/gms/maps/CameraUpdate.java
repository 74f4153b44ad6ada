// Stand-in for the Google Maps Android API v2 CameraUpdate: a camera change to apply to a map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;

    CameraUpdate(CameraPosition position, LatLng target, float zoom) { this.position = position; this.target = target; this.zoom = zoom; }

    CameraPosition apply(CameraPosition c) {
        CameraPosition r = position != null ? position : new CameraPosition(target, Float.isNaN(zoom) ? c.zoom : zoom, c.tilt, c.bearing);
        return new CameraPosition(r.target, Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, r.zoom)), r.tilt, r.bearing);
    }
}
