// Stand-in for the Google Maps Android API v2 BitmapDescriptor: records what the icon was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    // drawable resource id (0 if none), bitmap (null if none), default-marker hue (NaN if none)
    public final int resourceId;
    public final Bitmap bitmap;
    public final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) { this.resourceId = resourceId; this.bitmap = bitmap; this.hue = hue; }
}
