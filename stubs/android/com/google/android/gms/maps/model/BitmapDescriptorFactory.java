// Stand-in for the Google Maps Android API v2 BitmapDescriptorFactory: icons that remember their source.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(resourceId, null, Float.NaN); }
    public static BitmapDescriptor fromBitmap(Bitmap image) { return new BitmapDescriptor(0, image, Float.NaN); }
    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(0, null, hue); }
}
