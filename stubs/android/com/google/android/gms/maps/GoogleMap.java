// Stand-in for the Google Maps Android API v2 renderer: draws nothing, keeps what the app adds.
// The public lists, listener fields and setMyLocation are for a run or test to read and drive it.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0, MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_HYBRID = 4;
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }

    public final List<Marker> markers = new CopyOnWriteArrayList<>();
    public final List<Polygon> polygons = new CopyOnWriteArrayList<>();
    public final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    public final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<>();
    public volatile OnMapClickListener mapClickListener;
    public volatile OnMapLongClickListener mapLongClickListener;
    public volatile OnMarkerClickListener markerClickListener;
    public volatile OnInfoWindowClickListener infoWindowClickListener;
    public volatile OnCameraChangeListener cameraChangeListener;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private volatile int mapType = MAP_TYPE_NORMAL;
    private volatile boolean myLocationEnabled;
    private volatile Location myLocation;

    GoogleMap() {}

    public Marker addMarker(MarkerOptions o) { Marker m = new Marker(o, markers); markers.add(m); return m; }
    public Polygon addPolygon(PolygonOptions o) { Polygon p = new Polygon(o, polygons); polygons.add(p); return p; }
    public Polyline addPolyline(PolylineOptions o) { Polyline p = new Polyline(o, polylines); polylines.add(p); return p; }
    public TileOverlay addTileOverlay(TileOverlayOptions o) { TileOverlay t = new TileOverlay(o, tileOverlays); tileOverlays.add(t); return t; }

    public void clear() { markers.clear(); polygons.clear(); polylines.clear(); tileOverlays.clear(); }

    // The camera moves at once; the change listener is told later on the main thread, as a renderer would.
    public void moveCamera(CameraUpdate u) {
        camera = u.apply(camera);
        main.post(() -> { OnCameraChangeListener l = cameraChangeListener; if (l != null) l.onCameraChange(camera); });
    }

    /**
     * Jumps at once in this stub; the real map animates over time and reports the camera as it
     * moves.
     */
    public void animateCamera(CameraUpdate u) { moveCamera(u); }
    public CameraPosition getCameraPosition() { return camera; }
    /**
     * Fixed at 21 here; the real map's maximum zoom depends on the map type and the area shown.
     */
    public float getMaxZoomLevel() { return MAX_ZOOM; }
    public Projection getProjection() { return new Projection(camera); }
    public UiSettings getUiSettings() { return uiSettings; }
    public void setMapType(int t) { mapType = t; }
    public int getMapType() { return mapType; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    /**
     * No permission check here; the real call throws SecurityException when the app holds no
     * location permission.
     */
    public void setMyLocationEnabled(boolean v) { myLocationEnabled = v; }
    public Location getMyLocation() { return myLocationEnabled ? myLocation : null; }
    public void setMyLocation(Location l) { myLocation = l; } // harness only: the device's position fix

    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { mapLongClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChangeListener = l; }
}
