// Stand-in for the Google Maps Android API v2 TileOverlayOptions: a builder for a tile overlay.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;
    float zIndex;

    public TileOverlayOptions tileProvider(TileProvider p) { tileProvider = p; return this; }
    public TileOverlayOptions zIndex(float z) { zIndex = z; return this; }
}
