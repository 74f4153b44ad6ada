// Stand-in for the Google Maps Android API v2 Tile: one encoded tile image and its size.
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width, height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) { this.width = width; this.height = height; this.data = data; }
}
