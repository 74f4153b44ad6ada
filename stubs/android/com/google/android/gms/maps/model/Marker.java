// Stand-in for the Google Maps Android API v2 Marker: keeps what was set; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final LatLng position;
    private final String title, snippet;
    private final float anchorU, anchorV;
    private volatile BitmapDescriptor icon;
    private volatile boolean visible = true;

    public Marker(MarkerOptions o, List<Marker> owner) {
        if (o.position == null) throw new IllegalArgumentException("no position");
        this.owner = owner; position = o.position; title = o.title; snippet = o.snippet; icon = o.icon;
        anchorU = o.anchorU; anchorV = o.anchorV;
    }

    /**
     * Removal here only drops the marker from the owner list given to the constructor; the
     * library's Marker also takes it off the drawn map.
     */
    public void remove() { owner.remove(this); }
    public void setIcon(BitmapDescriptor d) { if (d == null) throw new NullPointerException("null icon"); icon = d; }
    public void setVisible(boolean v) { visible = v; }
    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public boolean isVisible() { return visible; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
}
