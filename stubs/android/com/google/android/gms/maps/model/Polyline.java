// Stand-in for the Google Maps Android API v2 Polyline: keeps points, colour and width; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;
    private final float width;
    private volatile int color;

    public Polyline(PolylineOptions o, List<Polyline> owner) {
        this.owner = owner; points = new ArrayList<>(o.points); color = o.color; width = o.width;
    }

    public void remove() { owner.remove(this); }
    public int getColor() { return color; }
    public void setColor(int c) { color = c; }
    public float getWidth() { return width; }
    public List<LatLng> getPoints() { return points; }
}
