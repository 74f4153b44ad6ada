// Stand-in for the Google Maps Android API v2 PolygonOptions: a builder for a polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    int strokeColor = 0xff000000, fillColor;
    float strokeWidth = 10;

    public PolygonOptions add(LatLng p) { points.add(p); return this; }
    public PolygonOptions strokeColor(int c) { strokeColor = c; return this; }
    public PolygonOptions fillColor(int c) { fillColor = c; return this; }
    public PolygonOptions strokeWidth(float w) { strokeWidth = w; return this; }
    public int getStrokeColor() { return strokeColor; }
    public int getFillColor() { return fillColor; }
    public List<LatLng> getPoints() { return points; }
}
