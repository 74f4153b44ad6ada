// Stand-in for the Google Maps Android API v2 TileOverlay: keeps its provider, z-index and visibility.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;
    private final float zIndex;
    private volatile boolean visible = true;

    public TileOverlay(TileOverlayOptions o, List<TileOverlay> owner) { this.owner = owner; tileProvider = o.tileProvider; zIndex = o.zIndex; }

    public void remove() { owner.remove(this); }
    public void clearTileCache() {}
    public void setVisible(boolean v) { visible = v; }
    public boolean isVisible() { return visible; }
    public float getZIndex() { return zIndex; }
    public TileProvider getTileProvider() { return tileProvider; }
}
