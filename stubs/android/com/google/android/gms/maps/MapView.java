// Stand-in for the Google Maps Android API v2 MapView: a plain light view holding one map; lifecycle calls do nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) { super(context); setBackgroundColor(SupportMapFragment.BACKGROUND); }

    public void onCreate(Bundle state) {}
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle state) {}
    public GoogleMap getMap() { return map; }
}
