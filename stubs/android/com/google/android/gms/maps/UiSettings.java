// Stand-in for the Google Maps Android API v2 UiSettings: stores the control and gesture switches.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Setters here only record each flag; the library's UiSettings also shows or hides the
     * matching control on the map.
     */
    private volatile boolean zoomControls = true, myLocationButton = true, rotateGestures = true, zoomGestures = true, compass = true;

    UiSettings() {}

    public void setZoomControlsEnabled(boolean v) { zoomControls = v; }
    public void setMyLocationButtonEnabled(boolean v) { myLocationButton = v; }
    public void setRotateGesturesEnabled(boolean v) { rotateGestures = v; }
    public void setZoomGesturesEnabled(boolean v) { zoomGestures = v; }
    public void setCompassEnabled(boolean v) { compass = v; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }
    public boolean isCompassEnabled() { return compass; }
}
