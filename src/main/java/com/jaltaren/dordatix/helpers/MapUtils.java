/*
 * Static registry shared by the map screens: concurrent maps hold the markers, polygons and
 * polylines drawn for each advertisement, Calle, Zona and Tramo, looked up by their ids. The
 * get…Marker/Polygon/Polyline overloads that take a model object call the id overloads. A lazily
 * created SoundManager loads a fixed set of raw sounds whose ids playSound looks up by index.
 * getAreaVisibleParaLosAnuncios caches a VisibleRegion and trims its top band to give the bounds
 * left for advertisements; setVr replaces that cache.
 */
package com.jaltaren.dordatix.helpers;

import android.content.Context;
import android.util.SparseIntArray;

import com.jaltaren.dordatix.R;
import com.jaltaren.dordatix.model.Anuncio;
import com.jaltaren.dordatix.model.Calle;
import com.jaltaren.dordatix.model.Tramo;
import com.jaltaren.dordatix.model.Zona;
import com.jaltaren.dordatix.utils.SoundManager;
import com.jaltaren.dordatix.utils.screen.ScreenSize;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapUtils {

    /* Únicos markers */
    public static Marker markerPosFixed;

    /* Markers agrupados por key */
    public static final ConcurrentHashMap<String, Marker> markersAnuncio = new ConcurrentHashMap<String, Marker>();

    /* Markers agrupados por id */
    public static final ConcurrentHashMap<Integer, Marker> markersCalle = new ConcurrentHashMap<Integer, Marker>();
    /**
     * markersCalle above and markersZona are keyed by the int ids of Calle and Zona;
     * ConcurrentHashMap lets them be filled and read from different threads without external
     * locking.
     */
    public static final ConcurrentHashMap<Integer, Marker> markersZona = new ConcurrentHashMap<Integer, Marker>();

    /* Polígonos agrupados por key */
    public static final ConcurrentHashMap<Integer, Polygon> polygonsCalle = new ConcurrentHashMap<Integer, Polygon>();
    /**
     * Keyed like the marker maps, so a Calle or Zona id finds both its marker and its polygon.
     */
    public static final ConcurrentHashMap<Integer, Polygon> polygonsZona = new ConcurrentHashMap<Integer, Polygon>();

    /* Tramos agrupados por key */
    public static final ConcurrentHashMap<Integer, Polyline> polylinesTramo = new ConcurrentHashMap<Integer, Polyline>();

    /* Anuncios */
    public static final CopyOnWriteArrayList<Anuncio> anuncios = new CopyOnWriteArrayList<Anuncio>();

    private static SoundManager soundManager;
    /**
     * Maps a playback index to the sound id that SoundManager.load returned; only loadSoundManager
     * fills it.
     */
    public static final SparseIntArray soundMap = new SparseIntArray();

    /**
     * Cached on the first call to getAreaVisibleParaLosAnuncios and reused until setVr replaces
     * it.
     */
    private static VisibleRegion vr;

    /**
     * Squared Euclidean distance in raw degrees with no square root, so it is only good for
     * ranking which point is closer: from (0,0), (3,4) gives 25 and (1,1) gives 2. Because
     * squaring keeps the order, comparing these values gives the same result as comparing true
     * planar distances.
     */
    public static double calculaDistanciaParaComparar(final double startLatitude,
            final double startLongitude, final double finishLatitude, final double finishLongitude) {
        final double dLat = finishLatitude - startLatitude;
        final double dLon = finishLongitude - startLongitude;
        final double dLatS = dLat*dLat;
        final double dLonS = dLon*dLon;
        return dLatS+dLonS;
    }

    public static void loadSoundManager(final Context context) {
        // Loads the sounds only once; later calls reuse the same SoundManager and leave the
        // existing soundMap entries in place.
        if (soundManager==null) {
            soundManager = new SoundManager(context);
            soundMap.put(1, soundManager.load(R.raw._1));
            soundMap.put(2, soundManager.load(R.raw._2));
            soundMap.put(3, soundManager.load(R.raw._3));
            soundMap.put(4, soundManager.load(R.raw._4));
            soundMap.put(5, soundManager.load(R.raw._5));
            soundMap.put(6, soundManager.load(R.raw._6));
            soundMap.put(7, soundManager.load(R.raw._7));
            soundMap.put(8, soundManager.load(R.raw._8));
            soundMap.put(9, soundManager.load(R.raw._9));
            soundMap.put(10, soundManager.load(R.raw._10));
            soundMap.put(11, soundManager.load(R.raw._11));
            soundMap.put(12, soundManager.load(R.raw._12));
            soundMap.put(13, soundManager.load(R.raw._13));
            soundMap.put(14, soundManager.load(R.raw._14));
            soundMap.put(15, soundManager.load(R.raw._15));
            soundMap.put(16, soundManager.load(R.raw._16));
            soundMap.put(17, soundManager.load(R.raw._17));
            soundMap.put(18, soundManager.load(R.raw._18));
            soundMap.put(19, soundManager.load(R.raw._19));
            soundMap.put(20, soundManager.load(R.raw._20));
            soundMap.put(21, soundManager.load(R.raw._21));
            soundMap.put(22, soundManager.load(R.raw._22));
            soundMap.put(23, soundManager.load(R.raw._23));
            soundMap.put(24, soundManager.load(R.raw._24));
            soundMap.put(25, soundManager.load(R.raw._25));
            soundMap.put(26, soundManager.load(R.raw._26));
            soundMap.put(27, soundManager.load(R.raw._27));
            soundMap.put(28, soundManager.load(R.raw._28));
            soundMap.put(29, soundManager.load(R.raw._29));
            soundMap.put(30, soundManager.load(R.raw._30));
            soundMap.put(31, soundManager.load(R.raw._31));
            soundMap.put(32, soundManager.load(R.raw._32));
            soundMap.put(33, soundManager.load(R.raw._33));
            soundMap.put(34, soundManager.load(R.raw._34));
            soundMap.put(35, soundManager.load(R.raw._35));
            // Besides indexes 1 to 35, one sound is stored under the separate key 100000.
            soundMap.put(100000, soundManager.load(R.raw._100000));
        }
    }

    public static void playSound(final Context context, final int index) {
        // Lets playSound be called before any explicit load; the first call pays the cost of
        // loading every sound.
        if (soundManager==null)
            loadSoundManager(context);

        // SparseIntArray.get returns 0 for an index that was never loaded, so that 0 is what
        // reaches play.
        soundManager.play(soundMap.get(index));
    }

    public static Marker getAnuncioMarker(Anuncio anuncio) {
        return getAnuncioMarker(anuncio.getId());
    }

    public static Marker getAnuncioMarker(String key) {
        return markersAnuncio.get(key);
    }

    public static LatLngBounds getAreaVisibleParaLosAnuncios(final Context c, final SupportMapFragment fragmentMap) {
        /* Área visible del mapa descontando los 120dp superiores de la pantalla */

        if (vr==null)
            vr = fragmentMap.getMap().getProjection().getVisibleRegion();
        // farLeft is the top-left corner and nearRight the bottom-right corner of the cached
        // region; later camera moves are not seen unless setVr refreshes vr.
        LatLng farLeft = vr.farLeft;
        LatLng nearRight = vr.nearRight;

        // aLatitud is the top edge and dLatitud the bottom edge, so their difference is negative
        // and adding a share of it moves the top edge down.
        final double aLatitud = farLeft.latitude;
        final double dLatitud = nearRight.latitude;

        /* ALTURA EN DIP*/
        final double alturaDIP = ScreenSize.getScreenSizeInDip(c)[1];

        /* Calcular equivalencia de píxeles en coords GPS */
        final double distanciaEnLatitudEnGoogle = dLatitud - aLatitud;

        /* Calcular la nueva latitud */
        // Desplaza el borde superior 120dp hacia abajo
        final double newLatitude = aLatitud  + (120d*distanciaEnLatitudEnGoogle)/alturaDIP;
        // Example: top 40.0, bottom 39.9 and a 600 dip tall screen give a difference of -0.1 and a
        // new top of 40.0 + 120×(-0.1)/600 = 39.98.
        LatLng newFarLeft = new LatLng(newLatitude, farLeft.longitude);

        // Including the trimmed top corners plus the two original bottom corners yields bounds
        // spanning the full width and the region below the 120 dip band.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(newFarLeft);
        builder.include(new LatLng(newFarLeft.latitude, nearRight.longitude));
        builder.include(nearRight);
        builder.include(vr.nearLeft);
        return builder.build();
    }

    public static Marker getCalleMarker(Calle calle) {
        return getCalleMarker(calle.getId());
    }

    public static Marker getCalleMarker(int calleID) {
        return markersCalle.get(calleID);
    }

    public static Polygon getCallePolygon(Calle calle) {
        return getCallePolygon(calle.getId());
    }

    public static Polygon getCallePolygon(int calleID) {
        return polygonsCalle.get(calleID);
    }

    public static Polyline getTramoPolyline(int tramoID) {
        return polylinesTramo.get(tramoID);
    }

    public static Polyline getTramoPolyline(Tramo tramo) {
        return getTramoPolyline(tramo.getId());
    }

    public static Marker getZonaMarker(int zonaID) {
        return markersZona.get(zonaID);
    }

    public static Marker getZonaMarker(Zona zona) {
        return getZonaMarker(zona.getId());
    }

    public static Polygon getZonaPolygon(int zonaID) {
        return polygonsZona.get(zonaID);
    }

    public static Polygon getZonaPolygon(Zona zona) {
        return getZonaPolygon(zona.getId());
    }

    /**
     * Replaces the region cached by getAreaVisibleParaLosAnuncios; the next call uses this value
     * instead of querying the map.
     */
    public static void setVr(VisibleRegion vr) {
        MapUtils.vr = vr;
    }

}
