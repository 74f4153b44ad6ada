// Stand-in for the Google Maps Android API v2 CameraUpdateFactory: builds camera updates.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition p) { return new CameraUpdate(p, null, Float.NaN); }
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) { return new CameraUpdate(null, target, zoom); }
    public static CameraUpdate newLatLng(LatLng target) { return new CameraUpdate(null, target, Float.NaN); }
}
