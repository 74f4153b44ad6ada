// Stand-in for the Google Maps Android API v2 Polygon: keeps points and colours; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;
    private final float strokeWidth;
    private volatile int strokeColor, fillColor;

    public Polygon(PolygonOptions o, List<Polygon> owner) {
        this.owner = owner; points = new ArrayList<>(o.points); strokeColor = o.strokeColor; fillColor = o.fillColor;
        strokeWidth = o.strokeWidth;
    }

    public void remove() { owner.remove(this); }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int c) { strokeColor = c; }
    public int getFillColor() { return fillColor; }
    public void setFillColor(int c) { fillColor = c; }
    public float getStrokeWidth() { return strokeWidth; }
    public List<LatLng> getPoints() { return points; }
}
