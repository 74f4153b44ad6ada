// Stand-in for the Google Maps Android API v2 SupportMapFragment: a plain light view and one map per fragment.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    static final int BACKGROUND = 0xFFE5E3DF;
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v = new FrameLayout(inflater.getContext());
        v.setBackgroundColor(BACKGROUND);
        return v;
    }

    public synchronized GoogleMap getMap() { if (map == null) map = new GoogleMap(); return map; }
}
