// Stand-in for the Google Maps Android API v2 LocationSource: only its nested listener type is used.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener { void onLocationChanged(Location location); }
}
