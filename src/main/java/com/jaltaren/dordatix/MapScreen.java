/*
 * Runs the app's main map screen. It draws zonas, calles, tramos and anuncios onto a GoogleMap and
 * drives the parking start and stop flow inside a sliding drawer. Server events come in through
 * on(String, CustomJSONArray), which dispatches to handlers that update the model objects held by
 * databaseHandler and then call pintaTodo to clear and rebuild the map overlays. The drawer's
 * content container holds one layout at a time: firstLayout to begin, secondLayout (a pager of
 * nearby tramos) to choose one, thirdLayout with the countdown and balance while parked, or a
 * reconnect button. AndroidAnnotations @Background methods run off the UI thread and reach views
 * only through @UiThread methods, which are posted to the main thread. The static fields
 * countingDown, diferencia, id, tramo, horaIni and horaFin hold parking state shared between those
 * threads and across activity instances.
 */
package com.jaltaren.dordatix;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jaltaren.dordatix.error.RequestStatus;
import com.jaltaren.dordatix.fragments.adapter.AnunciosAdapter;
import com.jaltaren.dordatix.fragments.adapter.StartParkingAdapter;
import com.jaltaren.dordatix.helpers.MapUtils;
import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.mapbox.MapBoxMixedTileProvider;
import com.jaltaren.dordatix.model.Anuncio;
import com.jaltaren.dordatix.model.Calle;
import com.jaltaren.dordatix.model.Nodo;
import com.jaltaren.dordatix.model.Punto;
import com.jaltaren.dordatix.model.Tramo;
import com.jaltaren.dordatix.model.Vehiculo;
import com.jaltaren.dordatix.model.Zona;
import com.jaltaren.dordatix.model.costes.GestionCoste;
import com.jaltaren.dordatix.model.costes.TipoCoste;
import com.jaltaren.dordatix.model.costes.Vigencia;
import com.jaltaren.dordatix.service.alarm.AlarmNotificationFiveMinutes;
import com.jaltaren.dordatix.service.alarm.AlarmNotificationTenMinutes;
import com.jaltaren.dordatix.socket.CrossOperations;
import com.jaltaren.dordatix.socket.HttpsOperations;
import com.jaltaren.dordatix.socket.SocketHandler;
import com.jaltaren.dordatix.ui.SlidingDrawer;
import com.jaltaren.dordatix.ui.TextDrawable;
import com.jaltaren.dordatix.utils.ConnectionUtils;
import com.jaltaren.dordatix.utils.DateFormats;
import com.jaltaren.dordatix.utils.GestionCosteUtils;
import com.jaltaren.dordatix.utils.OnLocationFoundCallback;
import com.jaltaren.dordatix.utils.mapmatch.MapMatch;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;

/**
 * Implements the map, sensor and location callbacks itself, so setListeners registers this single
 * instance for every GoogleMap event, and onResume and onPause register and unregister it with the
 * sensor manager.
 */
@EActivity
@OptionsMenu(R.menu.menu_map_screen)
public class MapScreen extends DordaTixActivity implements
        SensorEventListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnInfoWindowClickListener, LocationSource.OnLocationChangedListener {

    // Coordenadas que vamos a utilizar
    private Location l;

    /**
     * Handed to the MapBoxMixedTileProvider built in setOverlays; the provider's tiles are only
     * added when the map type preference is 4.
     */
    private final static String MAP_ID = "your-mapbox-map-id";
    /**
     * Formats balances for textViewSaldo with two decimals, using the default locale's separator:
     * 3.5f prints as "3.50 eur" or "3,50 eur". It is only used from actualizaLabelsSaldo, which
     * runs on the UI thread.
     */
    private static final DecimalFormat df = new DecimalFormat("0.00 eur");
    /**
     * Static so that it survives activity recreation. It guards empiezaCuentaAtras: only the call
     * that finds it false starts the loop, and setting it false from puntoCambiado, mensaje, the
     * logout event or a failed start ends that loop within about 10 ms.
     */
    public static boolean countingDown = false;
    /**
     * Milliseconds left until endTime, rewritten on every pass of the countdown loop and set back
     * to 0 when the loop ends or puntoCambiado resets the parking.
     */
    public static long diferencia;

    // El mapa
    private SupportMapFragment map;

    /**
     * Placeholder values only; init recomputes all three widths in pixels from the display
     * density.
     */
    private static float WIDTH_CALLE = 2;
    /**
     * init sets this to 4 dp in pixels. At density 2.0 that is 8 px, which makes WIDTH_CALLE and
     * WIDTH_ZONA 4 px.
     */
    private static float WIDTH_TRAMO = 4;

    /**
     * Polygon stroke width for zonas, applied in editaZonaEnMapa. After init it always equals
     * WIDTH_CALLE.
     */
    private static float WIDTH_ZONA = 2;
    /**
     * Injected by AndroidAnnotations. createNotification schedules the two reminder services with
     * it, and puntoCambiado(CustomJSONArray) cancels them.
     */
    @SystemService
    protected AlarmManager alarmManager;

    /**
     * Holds the last dialog shown by legalidad, pedirEncenderLocalizacion or pedirEncenderWifi, so
     * that onPause and onConnect can dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * Rebuilt on every addFragments call, which onResume makes. pintaTodosLosAnuncios reads it to
     * move the anuncio pager to the selected item.
     */
    private AnunciosAdapter anunciosAdapter;

    // Cajon
    private View bFinalizar;
    /**
     * Drawer button in thirdLayout that opens the balance screen. Like bFinalizar, it is rebound
     * each time initCajon inflates the layout.
     */
    private View bSaldo;

    /**
     * Used only to check whether Wi-Fi is connected or connecting when no location reading exists
     * yet, which decides between "still locating" and a prompt to turn Wi-Fi on.
     */
    @SystemService
    protected ConnectivityManager connectivityManager;

    /**
     * Drawer container whose only child is swapped among firstLayout, secondLayout, thirdLayout
     * and the reconnect button. finish and homeSelected inspect child 0 to find out which step is
     * showing.
     */
    private LinearLayout content;

    // Coordenadas iniciales
    private double latini;
    /**
     * Start coordinates from the server's "locini" array, where index 0 is longitude and index 1
     * is latitude. stop and tvStop send these values back to end the parking.
     */
    private double latraw;
    /**
     * Counterpart of latini, taken from index 0 of "locini".
     */
    private double lonini;
    /**
     * latraw and lonraw come from "lociniraw" in the same longitude, latitude order and are
     * persisted only in the start command saved by datosPunto.
     */
    private double lonraw;

    /**
     * Azimuth in degrees from the orientation sensor. It becomes the camera bearing only while
     * cameraMode is 2; otherwise the camera faces north.
     */
    private float currentBearing;

    /**
     * Countdown target in milliseconds. When the loop sees it expire, it rereads it once from the
     * end Calendar, and a second empiezaCuentaAtras call while the loop runs only replaces this
     * value, so the running loop picks up the new end.
     */
    private long endTime;
    /**
     * Inflated anew by each initCajon call. Clicking it starts the parking search from the current
     * location.
     */
    private View firstLayout;
    /**
     * Stays null until setListeners gets a map from the fragment; init skips all of its map work
     * while it is null.
     */
    private GoogleMap googleMap;

    /**
     * Shown by actualizaLabelsSaldo only while the drawer is open and meEstaCostandoAhora2 returns
     * false.
     */
    private ImageView imageViewEuro;
    /**
     * imageViewGratis is bound from the activity layout, and imageViewTirador is the drawer handle
     * whose image setOverlays switches with the map theme.
     */
    private ImageView imageViewGratis, imageViewTirador;
    // Variables para comprobar si cambiamos el ZoomLevel
    private float lastZoom;
    /**
     * Last camera position reported by onCameraChange. Before the first change it is null, which
     * pintarTramos treats as high zoom.
     */
    private CameraPosition position;

    /**
     * Injected. Both the GPS and the network provider must be enabled; otherwise the location
     * prompt is shown.
     */
    @SystemService
    protected LocationManager locationManager;

    /**
     * Created lazily by showDialog and then reused for every later message. hideDialog only
     * dismisses it, so the cancelable flag chosen when it was first created stays in force.
     */
    private ProgressDialog progressDialog;

    // Proveedores resumidos que se usaran
    private MapBoxMixedTileProvider provider;

    // Pestañas
    private ViewPager secondLayout;
    /**
     * Its open state decides whether the back key closes the drawer and which of the two balance
     * icons appears.
     */
    private SlidingDrawer slidingDrawer;

    /**
     * Injected and then reassigned in init from SENSOR_SERVICE. onResume registers this activity
     * for the orientation sensor and onPause unregisters it.
     */
    @SystemService
    protected SensorManager sm;

    // Status
    private boolean thirdShown = false, forzarTramos = false;
    /**
     * 0 keeps the camera still with north up, 1 centres it once on the user, 2 follows the user
     * with the device bearing, and -1 ends the background loops. It is volatile because
     * startTracking and waitForLocation read it on background threads while UI code writes it.
     */
    private volatile int cameraMode = 0;
    /**
     * firstCenter makes init's first camera move and the GPS toggle setup happen once per
     * instance. isTracking makes sure startTracking is launched only once. isAppOnForeground,
     * cleared in onPause, silences alarm sounds.
     */
    private boolean firstCenter = false, isTracking = false, isAppOnForeground = true;
    /**
     * textViewHoras is rebound from thirdLayout by initCajon, while textViewMatricula comes from
     * the activity layout via findViews.
     */
    private TextView textViewHoras, textViewMatricula;
    private TextView textViewMinutos;
    private TextView textViewSaldo, textViewStop;
    private TextView textViewSegundos, textViewTime;
    private View thirdLayout;
    /**
     * Present only while the map type is 4. setOverlays removes it and sets it to null for every
     * other type.
     */
    private TileOverlay tileOverlay;
    /**
     * Its checked-change listener, set once in init, turns on the map's my-location layer and
     * saves the choice in the gpsEnabled preference.
     */
    private ToggleButton toggleButtonGPS;

    /**
     * Injected vibrator, used for a 100 ms buzz when a long click starts the search for tramos.
     */
    @SystemService
    protected Vibrator v;

    /**
     * Pager of anuncio cards filled by addFragments. pintaTodosLosAnuncios and onMapClick show and
     * hide it.
     */
    private ViewPager viewPagerAnuncios;

    /**
     * Server _id of the active parking. createNotification, stop and tvStop use it, and
     * recuentoCalle compares it with "_id_autostop".
     */
    public static int id;
    /**
     * Active tramo id kept as a decimal string and parsed back with Integer.parseInt by
     * actualizaLabelsSaldo and the recuperaEstado methods. While it is null those parses throw.
     */
    public static String tramo;
    /**
     * End of the active parking. It is null after reset, which makes createNotification do nothing
     * and makes profileSelected refuse to open while the countdown runs.
     */
    public static Calendar horaFin;
    /**
     * Start of the active parking. datosPunto stores it in the saved start command and passes it
     * to recuperaEstadoOnBackground.
     */
    public static Calendar horaIni;

    /**
     * Called on every pass of the countdown loop. It does nothing until
     * socketHandler.funcionCosteTiempo exists. Any exception, including the parse of a null tramo,
     * is swallowed so the loop keeps going.
     */
    @UiThread
    protected void actualizaLabelsSaldo() {
        if (socketHandler.funcionCosteTiempo != null) {
            try {
                // Cost accumulated up to the server's current hour according to the loaded cost
                // function.
                float saldo = CrossOperations.giveMeCostForEndDate(
                        socketHandler(this).getCurrentHour(),
                        socketHandler.funcionCosteTiempo);
                String saldoStr = df.format(saldo);
                textViewSaldo.setText(saldoStr);

                // When this returns true both icons are hidden. Otherwise exactly one is shown:
                // imageViewGratis with the drawer closed, imageViewEuro with it open.
                if (CrossOperations.meEstaCostandoAhora2(
                        Integer.parseInt(tramo), (socketHandler(this)
                                .getCurrentHour()))) {
                    imageViewEuro.setVisibility(View.INVISIBLE);
                    imageViewGratis.setVisibility(View.INVISIBLE);
                } else {
                    if (!slidingDrawer.isOpened()) {
                        imageViewGratis.setVisibility(View.VISIBLE);
                        imageViewEuro.setVisibility(View.INVISIBLE);
                    } else {
                        imageViewGratis.setVisibility(View.INVISIBLE);
                        imageViewEuro.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Splits the remaining milliseconds into the three drawer labels. For 3,725,000 ms: 3725 s
     * gives 5 s, then 62 min gives 2 min, then 1 h, so the labels read "1", "02" and "05". Hours
     * are not padded or capped, so 26 h shows "26".
     */
    @UiThread
    protected void actualizaLabelsTiempo(long diferencia) {
        long diferenciaEnSegundos = diferencia / 1000;
        long segundos = diferenciaEnSegundos % 60;
        long diferenciaEnMinutos = diferenciaEnSegundos / 60;
        long minutos = diferenciaEnMinutos % 60;
        long horas = diferenciaEnMinutos / 60;

        String segundosString = String.format(Locale.US, "%02d", segundos);
        String minutosString = String.format(Locale.US, "%02d", minutos);
        String horasString = String.format(Locale.US, "%d", horas);

        textViewSegundos.setText(segundosString);
        textViewMinutos.setText(minutosString);
        textViewHoras.setText(horasString);
    }

    /**
     * findViews rebinds every view from the activity layout when textViewTime is still null, so
     * the countdown can write here even before onCreate has bound it.
     */
    @UiThread
    protected void actualizaLabelTiempo(String composicion) {
        if (textViewTime == null)
            findViews();

        textViewTime.setText(composicion);
    }

    /**
     * Removes all anuncio markers and rebuilds the pager from the given list, keeping only
     * anuncios whose tipo preference is on: 3 uses info(), 2 uses avisos(), and any other tipo
     * uses anuncios().
     */
    @UiThread
    protected void addFragments(final List<Anuncio> ans) {
        borraTodosLosAnuncios();
        viewPagerAnuncios.setVisibility(View.GONE);

        // Reassigned for every anuncio before it is read, so the initial true never decides
        // anything.
        boolean pinta = true;
        anunciosAdapter = new AnunciosAdapter(this);
        // A snapshot of the list: an info reply may refill it meanwhile on a background thread.
        for (Anuncio an : ans) {
            int tipo = an.getTipo();
            switch (tipo) {
            case 3:
                pinta = socketHandler(this).prefs().info().get();
                break;

            case 2:
                pinta = socketHandler(this).prefs().avisos().get();
                break;

            default:
                pinta = socketHandler(this).prefs().anuncios().get();
                break;
            }
            if (pinta) {
                anunciosAdapter.addAnuncio(an);
                // Each accepted anuncio also gets an unselected marker drawn in the background.
                pintaUnAnuncio(an, false);
            }
        }

        // With no accepted anuncios the pager stays GONE and keeps whatever adapter it had before.
        if (anunciosAdapter.getCount() > 0) {
            viewPagerAnuncios.setAdapter(anunciosAdapter);
            viewPagerAnuncios
                    .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position,
                                float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            // When the card's position is already inside the visible area, the
                            // markers are redrawn with this one selected; manual=true keeps
                            // pintaTodosLosAnuncios from moving the pager again. Otherwise the
                            // camera is centred on it, and its marker is clicked 750 ms later.
                            Anuncio anuncio = anunciosAdapter.getItem(position);
                            if (MapUtils.getAreaVisibleParaLosAnuncios(
                                    MapScreen.this, map).contains(anuncio.getPos()))
                                pintaTodosLosAnuncios(anuncio, true);
                            else {
                                centrarEnPosicion(anuncio.getPos());
                                waitThenClick(anuncio);
                            }
                        }
                    });
        }
    }

    /**
     * Runs in the background so that sound playback never holds up the caller, and only while the
     * activity is in the foreground.
     */
    @Background
    protected void alarm(Calle c) {
        if (isAppOnForeground)
            MapUtils.playSound(this, c.getId());
    }

    /**
     * Not thread-annotated: it runs on the caller's thread and sleeps for about 4 s in total, 1000
     * ms plus six 500 ms waits. It returns at once for a null calle or when the map fragment is
     * not visible.
     */
    protected void animaCalle(Calle c) {
        if (c == null || !map.isVisible())
            return;

        LatLngBounds bounds = MapUtils.getAreaVisibleParaLosAnuncios(this, map);

        // The sound plays only for a calle inside the visible area, and it still plays when the
        // tramo check below ends the method.
        if (bounds != null && bounds.contains(c.getLatLng()))
            alarm(c);

        // While tramos are shown, by preference or forced, calles are not drawn, so there is
        // nothing to blink.
        if (socketHandler(this).prefs().mostrarTramos().get() || forzarTramos)
            return;

        pintaUnaCalle(c);
        espera(1000);

        // Alternates the label between size 90 and the normal 60 three times. i=5 is odd, so the
        // calle is left at normal size.
        for (int i = 0; i < 6; i++) {
            if (i % 2 == 0)
                pintaUnaCalle(c, 90);
            else
                pintaUnaCalle(c);
            espera(500);
        }
    }

    @UiThread
    protected void borraTodosLosAnuncios() {
        // Removes the markers while iterating and clears the map only afterwards, so the key set
        // is not modified during the loop.
        for (String id : MapUtils.markersAnuncio.keySet()) {
            Marker ma = MapUtils.getAnuncioMarker(id);
            ma.remove();
        }
        MapUtils.markersAnuncio.clear();
    }

    @Click(R.id.buttonSettings)
    protected void botonSettings() {
        Intent intent = new Intent(this, SettingsScreen2.class);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_in_right, R.anim.go_behind);
    }

    /**
     * Works out the tramo's next tipo off the UI thread and redraws the tramo only when the result
     * is known, meaning not -1.
     */
    @Background
    protected void calculaTipoTramo(Tramo tr) {
        tr.calculaProximoTipo();
        if (tr.getTipo() != -1)
            pintaUnTramo(tr);
    }

    /**
     * Leaves the polyline alone when it is missing or already has the color, so repeated calls
     * cause no redundant map update.
     */
    @UiThread
    protected void cambiaColorAUnTramo(int idTramo, int color) {
        Polyline p = MapUtils.polylinesTramo.get(idTramo);
        if (p != null && p.getColor() != color)
            p.setColor(color);
    }

    /**
     * Handles the location button. If the my-location layer is off it just checks toggleButtonGPS,
     * whose listener turns the layer on. With no location reading yet it explains why; with one,
     * it switches the camera mode and starts tracking.
     */
    @Click(R.id.bMylocation)
    protected void cambiarModoDeCamara() {
        if (googleMap.isMyLocationEnabled()) {
            l = googleMap.getMyLocation();
            if (l == null) { // No localizado
                // Both providers enabled but no reading means the location is either still being
                // acquired or Wi-Fi is off; only the Wi-Fi state is checked to tell these apart.
                if (locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && locationManager
                                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (connectivityManager
                            .getNetworkInfo(
                                    ConnectivityManager.TYPE_WIFI)
                            .isConnectedOrConnecting()) {
                        // La localización aún se está adquiriendo
                        showToast("La localización aún se está estableciendo. Intentalo dentro de unos segundos.");
                    } else {
                        // El Wi-Fi está desactivado. Pedir que se encienda.
                        pedirEncenderWifi();
                    }
                } else {
                    // La localización está desactivada
                    pedirEncenderLocalizacion();
                }
            } else {
                // Presses cycle the modes: from 0 or 2 the next mode is 1 (centre once, north up),
                // from 1 it is 2 (follow with bearing). A map click drops mode 2 back to 0.
                if (cameraMode == 0 || cameraMode == 2) {
                    cameraMode = 1;
                } else {
                    cameraMode = 2;
                }

                // isTracking is never cleared, so this launches the single tracking loop only on
                // the first press.
                if (!isTracking) {
                    startTracking();
                }
            }
        } else {
            if (!toggleButtonGPS.isChecked()) {
                toggleButtonGPS.setChecked(true);
            }
        }
    }

    /**
     * Keeps the current tilt and zoom and only changes target and bearing. The bearing follows the
     * device only in mode 2; every other mode points north. moveCamera jumps without animation.
     */
    @UiThread
    protected void centrarEnPosicion(LatLng posicion) {
        // Modificamos la camara
        CameraPosition.Builder b = new CameraPosition.Builder();
        if (cameraMode == 2) { // Mapa
            b.bearing(currentBearing);
        } else { // Norte
            b.bearing(0);
        }
        b.tilt(googleMap.getCameraPosition().tilt);
        b.target(posicion);
        b.zoom(googleMap.getCameraPosition().zoom);
        // Aplicamos los cambios
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(b.build()));
    }

    /**
     * Does nothing while the my-location layer is off or has no reading. startTracking posts it
     * every 100 ms in mode 2, so each call re-centres and re-rotates to the latest bearing.
     */
    @UiThread
    protected void centrarEnPosicionActual() {
        if (googleMap.isMyLocationEnabled()) {
            Location location = googleMap.getMyLocation();
            if (location != null) {
                LatLng latlng = new LatLng(location.getLatitude(),
                        location.getLongitude());

                // Modificamos la camara
                CameraPosition.Builder b = new CameraPosition.Builder();
                if (cameraMode == 2)
                    b.bearing(currentBearing);
                else
                    b.bearing(0);
                b.tilt(googleMap.getCameraPosition().tilt);
                b.target(latlng);
                b.zoom(googleMap.getCameraPosition().zoom);
                // Aplicamos los cambios
                googleMap.moveCamera(CameraUpdateFactory
                        .newCameraPosition(b.build()));
            }
        }
    }

    /**
     * GoogleMap must be called on the main thread, so waitForLocation polls the location through
     * this posted read instead of calling the map itself.
     */
    @UiThread
    protected void checkLocation() {
        l = googleMap.getMyLocation();
    }

    /**
     * Setting cameraMode to -1 and disconnecting the socket run after super.onDestroy. A
     * NoSuchFieldError here is ignored, as onCreate also handles that error itself.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // No camera mode: the tracking thread and a wait for a location end with the screen.
            cameraMode = -1;
            socketHandler(this).disconnect();
        } catch (final NoSuchFieldError e) {
        }
    }

    /**
     * Schedules two reminders, 5 and 10 minutes before horaFinal. Exceptions are swallowed, so a
     * failed scheduling leaves no reminder and shows nothing.
     */
    @UiThread
    protected void createNotification(int idAparcamiento, Calendar horaFinal) {
        if (horaFinal == null)
            return;
        try {
            // Cloned so that the two -5 minute steps do not shift horaFin itself.
            Calendar c = (Calendar) horaFinal.clone();
            c.add(Calendar.MINUTE, -5);
            // The trigger is the reminder time minus socketHandler.diff. For an end of 12:00:00
            // and a diff of 30,000 ms this gives 11:54:30, and the second step below gives
            // 11:49:30.
            long timeFiveMinutes = c.getTimeInMillis() - socketHandler.diff;

            // Subtracts from the already shifted copy, so this is 10 minutes before the end.
            c.add(Calendar.MINUTE, -5);

            long timeTenMinutes = c.getTimeInMillis() - socketHandler.diff;

            // ESTABLECER 5 minutos
            Intent i = new Intent(getApplicationContext(),
                    AlarmNotificationFiveMinutes.class);
            // Putting the parking id into both data and action makes each parking's intents
            // distinct, and lets puntoCambiado(CustomJSONArray) rebuild matching PendingIntents to
            // cancel these alarms.
            i.setData(Uri.parse("custom://" + idAparcamiento));
            i.setAction(String.valueOf(idAparcamiento));

            PendingIntent pi = PendingIntent.getService(getApplicationContext(),
                    0, i, 0);

            // ESTABLECER 10 minutos
            Intent i2 = new Intent(getApplicationContext(),
                    AlarmNotificationTenMinutes.class);
            i2.setData(Uri.parse("custom://" + idAparcamiento));
            i2.setAction(String.valueOf(idAparcamiento));

            PendingIntent pi2 = PendingIntent.getService(getApplicationContext(),
                    0, i2, 0);

            // RTC_WAKEUP fires at the wall-clock time even when the device is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeFiveMinutes, pi);
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeTenMinutes, pi2);

        } catch (Exception e) {
        }
    }

    /**
     * Restores an active parking reported by the server: statics, saved start command, marker,
     * third drawer layout, countdown and cost state. Nothing happens when correcto is false.
     */
    @UiThread
    protected void datosPunto(CustomJSONArray message) {
        // Checked here, on the UI thread, after the auto-login's doLogin has set the logged state.
        if (!LoginScreen.isLogged())
            return;
        CustomJSONObject mensaje = message.getCustomJSONObject(0);
        boolean correcto = mensaje.getBoolean("correcto");

        if (correcto) {
            CustomJSONArray punto = mensaje.getCustomJSONArray("punto");
            if (punto.length() > 0) {
                CustomJSONObject datos = punto.getCustomJSONObject(0);

                LatLng point;

                // Tenemos que activar el cronometro y marcar el punto actual
                horaFin = socketHandler(this).getCurrentHour();
                horaFin.setTime(getTime(datos.getString("horafin")));

                horaIni = socketHandler(this).getCurrentHour();
                horaIni.setTime(getTime(datos.getString("horaini")));

                CustomJSONArray locini = datos.getCustomJSONArray("locini");
                CustomJSONArray locraw = datos.getCustomJSONArray("lociniraw");

                id = datos.getInt("_id");

                tramo = String.valueOf(datos.getInt("tramo"));
                latini = locini.getDouble(1);
                lonini = locini.getDouble(0);

                latraw = locraw.getDouble(1);
                lonraw = locraw.getDouble(0);

                // The saved start command lets onDisconnect find out that a parking was running
                // when the connection dropped.
                CustomJSONObject obj = new CustomJSONObject();
                obj.put("latini", latini);
                obj.put("lonini", lonini);
                obj.put("latraw", latraw);
                obj.put("lonraw", lonraw);
                obj.put("tramo", tramo);
                obj.put("_id", id);
                obj.put("horaini", DateFormats.sdf.format(horaIni.getTime()));
                socketHandler(this).prefs().lastStartCommand()
                        .put(obj.toString(0));
                socketHandler(this).prefs().edit().apply();

                point = new LatLng(latini, lonini);

                pintaMarkerProyectado(point);
                // Set before the marker draws? No: pintaMarkerProyectado is posted and runs after
                // this handler returns, so it already sees thirdShown true and uses the parked
                // icon with the end-time title.
                thirdShown = true;

                // Unforcing tramos redraws the map only if they were forced before.
                forzarMostradoDeTramos(false);

                content.removeAllViews();
                content.addView(thirdLayout);

                // Deshabilitar el boton de Home
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                if (progressDialog != null)
                    hideDialog();

                thirdLayout.getLayoutParams().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;

                // The big time label shows only while the drawer is closed, matching what the
                // drawer open and close listeners do.
                if (slidingDrawer.isOpened())
                    textViewTime.setVisibility(View.GONE);
                else
                    textViewTime.setVisibility(View.VISIBLE);
                // Starts the background loop, or, if one is already running, just moves its end
                // time to horaFin.
                empiezaCuentaAtras(horaFin);
                recuperaEstadoOnBackground(horaIni);
            } else {
                // An empty punto array means there is no active parking. The countdown is cleared
                // and the event "estado-recuperado" is still passed to socketHandler.
                countingDown = false;
                socketHandler.on("estado-recuperado", null);
            }
        }

    }

    /**
     * Handles a login reply. When "datos" is correcto it reports unread notifications, opens the
     * terms screen if they are not accepted, records the login and resends any stop saved offline
     * by tvStop. The progress dialog is hidden in every case.
     */
    @UiThread
    protected void doLogin(CustomJSONArray data) {
        CustomJSONObject obj = data.getCustomJSONObject(0);
        if (obj.has("datos")) {
            CustomJSONObject datos = obj.getCustomJSONObject("datos");
            if (datos.optBoolean("correcto", false)) {
                CustomJSONObject usuario = datos.getCustomJSONObject("usuario");
                if (usuario.has("no_leidas")) {
                    int noLeidas = usuario.getInt("no_leidas");
                    Log.d("NOTIFICACIONES", "NO LEIDAS: " + noLeidas);
                    // A count of 0 shows nothing, 1 uses the singular text, and anything above 1
                    // uses the plural text with the count.
                    if (noLeidas == 1) {
                        showToast("Tienes una notificación sin leer");
                    } else if (noLeidas > 1) {
                        showToast("Tienes " + noLeidas
                                + " notificaciones sin leer");
                    }
                }

                boolean terms = usuario.getBoolean("terminos_condiciones");

                if (!terms) {
                    Log.d("TERMINOS", "ABRIR VENTANA desde DO-LOGIN");
                    TACScreen_.intent(this).start();
                }

                // Logged-in state and the current vehiculo are recorded before showMatricula reads
                // them.
                LoginScreen.setStatus(data);
                showMatricula();

                // getOr("{}") makes a missing preference parse as an empty object without "_id",
                // so nothing is resent.
                String stopCommand = socketHandler(this).prefs()
                        .lastStopCommand().getOr("{}");
                CustomJSONObject object = new CustomJSONObject(stopCommand);

                if (object.has("_id")) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                this);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage("Enviando petición de stop");
                        builder.show().setCanceledOnTouchOutside(true);
                    } catch (Exception e) {
                    }
                    // The stored stop object is sent as it was saved. The preference is cleared
                    // only when puntoCambiado(CustomJSONArray) later receives a correcto reply or
                    // errcode c0010.
                    HttpsOperations
                            .sendStopPost(object, socketHandler);
                }
            }

        }
        hideDialog();
    }

    /**
     * Replaces any existing marker for the anuncio's id with a new one built from mo. A
     * NullPointerException, for example while googleMap is still null, is ignored and the map
     * index is left unchanged.
     */
    @UiThread
    protected void editaAnuncioEnHashMap(Anuncio anuncio, MarkerOptions mo) {
        try {
            Marker m = MapUtils.getAnuncioMarker(anuncio);
            if (m != null)
                m.remove();
            MapUtils.markersAnuncio.put(anuncio.getId(),
                    googleMap.addMarker(mo));
        } catch (final NullPointerException e) {
        }
    }

    /**
     * The label marker is always removed and, when centroCalle is given, added again. An existing
     * polygon only gets its colors replaced, never its points. Both colors change only when the
     * stroke color differs, and a new polygon is added only if it has points.
     */
    @UiThread
    protected void editaCalleEnMapa(int id, PolygonOptions options,
            MarkerOptions centroCalle) {
        Marker m;

        try {
            m = MapUtils.getCalleMarker(id);

            if (m != null) {
                MapUtils.markersCalle.remove(id);
                m.remove();
            }

            if (centroCalle != null) {
                m = googleMap.addMarker(centroCalle);
                MapUtils.markersCalle.put(id, m);
            }
        } catch (final NullPointerException e) {
        }

        try {
            Polygon p = MapUtils.getCallePolygon(id);

            if (p != null) {
                int color = p.getStrokeColor();
                if (color != options.getStrokeColor()) {
                    p.setStrokeColor(options.getStrokeColor());
                    p.setFillColor(options.getFillColor());
                }
            } else {
                if (options.getPoints().size() != 0)
                    MapUtils.polygonsCalle
                            .put(id, googleMap.addPolygon(options));
            }
        } catch (final NullPointerException e) {
        }
    }

    /**
     * Applies the tramo width here so callers do not have to. An existing polyline is only
     * recoloured, and a new one is added and indexed by idTramo.
     */
    @UiThread
    protected void editaTramoEnMapa(int idTramo, PolylineOptions tramo) {
        try {
            tramo.width(WIDTH_TRAMO);
            Polyline p = MapUtils.polylinesTramo.get(idTramo);
            if (p != null) {
                if (tramo.getColor() != p.getColor())
                    p.setColor(tramo.getColor());
            } else
                MapUtils.polylinesTramo.put(idTramo,
                        googleMap.addPolyline(tramo));
        } catch (final NullPointerException e) {
        }
    }

    /**
     * An existing zona marker only gets its icon replaced; a new one is anchored at its centre and
     * indexed. Any exception while doing this removes the marker for that id, which leaves the
     * zona without a label.
     */
    @UiThread
    protected void editaZonaEnMapa(int id, PolygonOptions polygon,
            MarkerOptions marker) {
        try {
            Marker m = MapUtils.getZonaMarker(id);
            if (m != null)
                m.setIcon(marker.getIcon());
            else {
                marker.anchor(0.5f, 0.5f);
                MapUtils.markersZona.put(id, googleMap.addMarker(marker));
            }
        } catch (Exception e) {
            Marker m = MapUtils.getZonaMarker(id);
            if (m != null) {
                m.remove();
                MapUtils.markersZona.remove(id);
            }
        }
        // Unlike calles, the zona polygon is always removed and added again, so shape changes are
        // applied as well as colors. An empty point list leaves no polygon.
        try {
            polygon.strokeWidth(WIDTH_ZONA);
            Polygon p = MapUtils.polygonsZona.get(id);
            if (p != null) {
                p.remove();
            }

            if (polygon.getPoints().size() != 0)
                MapUtils.polygonsZona.put(id, googleMap.addPolygon(polygon));
        } catch (NullPointerException e) {
        }
    }

    /**
     * Runs the countdown on a background thread. Only the call that finds countingDown false
     * loops. Any later call just replaces endTime and passes "estado-recuperado" to socketHandler.
     */
    @Background
    protected void empiezaCuentaAtras(final Calendar endDate) {
        endTime = endDate.getTimeInMillis();
        if (!countingDown) {
            countingDown = true;
            if (progressDialog != null)
                hideDialog();
            long actual;
            // The seed can never equal a formatted "h m s" string, so the first pass always writes
            // the labels.
            String composicionAnterior = "1337";
            socketHandler.on("estado-recuperado", null);

            while (countingDown) {
                actual = socketHandler(this).getCurrentHour().getTimeInMillis();
                // Measured against the server-side current hour from socketHandler, not the device
                // clock. For an end of 10:30:00.000 and a current hour of 10:28:14.600 this gives
                // 105,400 ms, shown as "0h 01m 45s".
                diferencia = endTime - actual;
                if (diferencia <= 0) {
                    // On expiry the end is reread once from endDate. This lets a later end time
                    // set in the same Calendar extend the countdown; otherwise the loop stops.
                    endTime = endDate.getTimeInMillis();
                    diferencia = endTime - actual;
                    if (diferencia <= 0) {
                        countingDown = false;
                        break;
                    }
                }

                String composicionFinal = formaComposicionFinal(diferencia);

                // Each pass takes about 500 ms and the text has one-second resolution, so the
                // labels are written roughly every other pass.
                if (!composicionAnterior.equals(composicionFinal)) {
                    actualizaLabelTiempo(composicionFinal);
                    actualizaLabelsTiempo(diferencia);
                    composicionAnterior = composicionFinal;
                }

                actualizaLabelsSaldo();

                // Fifty 10 ms sleeps rather than one 500 ms sleep, so that clearing countingDown
                // stops the loop within about 10 ms.
                for (int i = 0; i < 50; i++) {
                    espera(10);
                    if (!countingDown)
                        break;
                }
            }
            // Whether the countdown reached zero or was stopped, the labels end at zero and the
            // flag is cleared so a later start can loop again.
            diferencia = 0;
            actualizaLabelTiempo("0h 00m 00s");
            countingDown = false;

            return;
        }
        socketHandler.on("estado-recuperado", null);
    }

    /**
     * An interruption only cuts the sleep short. The exception is swallowed and the calling loop
     * carries on.
     */
    private void espera(int milisegundos) {
        try {
            Thread.sleep(milisegundos);
        } catch (final InterruptedException e) {
        }
    }

    /**
     * Binds the views that live in the activity layout. The drawer's own views are bound by
     * initCajon from the inflated layouts.
     */
    private void findViews() {
        map = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                R.id.map);
        imageViewGratis = (ImageView) findViewById(R.id.imageViewGratis);
        textViewMatricula = (TextView) findViewById(R.id.textViewMatricula);

        toggleButtonGPS = (ToggleButton) findViewById(R.id.toggleButtonGPS);
        textViewStop = (TextView) findViewById(R.id.textViewStop);
        imageViewTirador = (ImageView) findViewById(R.id.imageViewTirador);

        viewPagerAnuncios = (ViewPager) findViewById(R.id.viewPagerAnuncios);

        content = (LinearLayout) findViewById(R.id.content);
        textViewTime = (TextView) findViewById(R.id.textViewTime);

        slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
    }

    /**
     * Turns back and finish into step-by-step navigation: from the tramo pager it returns to the
     * first step, an open drawer is closed, and only otherwise does the activity finish. Calls
     * from code, such as legalidad's update button, follow the same rules, and any exception
     * finishes directly.
     */
    @Override
    public void finish() {
        try {
            if (content.getChildAt(0) == secondLayout) {
                homeSelected();
            } else if (slidingDrawer.isOpened()) {
                slidingDrawer.close();
            } else {
                super.finish();
            }
        } catch (Exception e) {
            super.finish();
        }
    }

    /**
     * Same split as actualizaLabelsTiempo, joined into one string: 3,725,000 ms becomes "1h 02m
     * 05s".
     */
    private String formaComposicionFinal(long diferencia) {
        long diferenciaEnSegundos = diferencia / 1000;
        long segundos = diferenciaEnSegundos % 60;
        long diferenciaEnMinutos = diferenciaEnSegundos / 60;
        long minutos = diferenciaEnMinutos % 60;
        long horas = diferenciaEnMinutos / 60;
        return String.format(Locale.US, "%dh %02dm %02ds",
                horas, minutos, segundos);
    }

    /**
     * pintaTodo clears and rebuilds every overlay, so it runs only when the forced state actually
     * changes.
     */
    private void forzarMostradoDeTramos(boolean force) {
        boolean old = forzarTramos;
        if (old != force) {
            forzarTramos = force;
            pintaTodo();
        }
    }

    /**
     * A tipo outside -1..4 is recomputed first. Then -1 gives brown, 0 gives white on map type 4
     * and black otherwise, 2 and 3 give green, 4 gives red, and any other value, 1 included, gives
     * blue.
     */
    private int getColorTramo(Tramo tr) {
        Resources res = getResources();

        int tipo = tr.getTipo();

        if (tipo < -1 || tipo > 4)
            tipo = tr.calculaProximoTipo();

        return tipo == -1 ? res.getColor(R.color.tramo_marron) : tipo == 0 ?

                (getMapType() == 4 ? res.getColor(R.color.tramo_blanco) : res
                        .getColor(R.color.tramo_negro))
                : (tipo == 2 || tipo == 3) ? res.getColor(R.color.tramo_verde)
                        : tipo == 4 ? res.getColor(R.color.tramo_rojo) : res
                                .getColor(R.color.tramo_azul);
    }

    /**
     * Asks the server for the state of the current vehiculo, and only when logged in. bFinalizar
     * uses it while the cost function is missing, and recuentoCalle uses it when the logged user
     * starts a parking.
     */
    @UiThread
    protected void getEstadoUsuario() {
        if (LoginScreen.isLogged()) { // Si estamos logged, obtenemos el estado
                                      // del
                                      // usuario.

            socketHandler(this).consultarUsuario(
                                LoginScreen.getCurrentVehiculo().getId());
        }
    }

    /**
     * Reads the map type preference and also copies it into SettingsScreen.tipoMapa as a side
     * effect. setOverlays handles the values 1 to 4.
     */
    private int getMapType() {
        return SettingsScreen.tipoMapa = socketHandler(this).prefs().type().get();
    }

    /**
     * Turns a parse failure into a RuntimeException, so a malformed date aborts the whole handler.
     * For example, puntosPorCalles stops in mid-loop and never reaches pintaTodo.
     */
    private Date getTime(String str) {
        try {
            return DateFormats.sdf.parse(str);
        } catch (final ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Error events only close the progress dialog; their content is not shown here.
     */
    @UiThread
    protected void handleError(String event) {
        hideDialog();
    }

    /**
     * Dismisses the dialog but keeps the instance, so showDialog reuses it with its first
     * cancelable setting.
     */
    @UiThread
    protected void hideDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Acts only while the tramo pager is showing. It returns to the first step, unforces tramos,
     * drops the projected marker and restores the title.
     */
    @OptionsItem
    public void homeSelected() {
        if (content.getChildAt(0).equals(secondLayout)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            content.removeAllViews();
            content.addView(firstLayout);
            forzarMostradoDeTramos(false);
            removeMarkerPosFixed();

            getSupportActionBar().setTitle(R.string.app_name);
        }
    }

    /**
     * Replaces the shared anuncio list with the server's "info" array and rebuilds the pager. When
     * correcto is false or missing, the previous anuncios stay.
     */
    @Background
    protected void infoMultiple(CustomJSONArray message) {
        boolean correcto = false;
        CustomJSONObject object = message.getCustomJSONObject(0);
        if (object.has("correcto"))
            correcto = object.getBoolean("correcto");

        if (correcto) {

            CustomJSONArray array = object.getCustomJSONArray("info");

            MapUtils.anuncios.clear();

            for (Anuncio anuncio : Anuncio.createFromJSONArray(array)) {
                MapUtils.anuncios.add(anuncio);
            }
            addFragments(MapUtils.anuncios);
        }
    }

    /**
     * Sets up the map and the drawer. onCreate and onResume call it, onConnect calls it when
     * content is still null, and startPunto calls it after a failed start. initMapa runs first so
     * that googleMap exists before the rest checks it.
     */
    protected void init() {
        initMapa();

        // 4 dp in pixels: at density 3.0 tramos are 12 px wide and calles and zonas 6 px.
        WIDTH_TRAMO = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());

        WIDTH_CALLE = WIDTH_TRAMO / 2;
        WIDTH_ZONA = WIDTH_CALLE;

        if (googleMap != null) {
            if (!firstCenter) {
                LatLng latlng = new LatLng(41.65503, -4.72717);

                // Construimos el update y luego movemos la camara
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        latlng, googleMap.getMaxZoomLevel() - 4);
                googleMap.moveCamera(cameraUpdate);
                firstCenter = true;
                sm = (SensorManager) getSystemService(SENSOR_SERVICE);

                // setChecked fires the listener only when the state actually changes. setListeners
                // has already applied the saved gpsEnabled value to the map.
                toggleButtonGPS
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                googleMap.setMyLocationEnabled(isChecked);
                                socketHandler(MapScreen.this).prefs().gpsEnabled()
                                        .put(isChecked);
                                socketHandler(MapScreen.this).prefs().edit().apply();
                            }
                        });
                toggleButtonGPS.setChecked(socketHandler(this).prefs().gpsEnabled()
                        .get());
            }

            // Inflates fresh drawer layouts on every call, replacing firstLayout, thirdLayout and
            // all the views bound from them.
            initCajon();

            // The first step is shown unless a parking is active for a logged-in user.
            if (!thirdShown || !LoginScreen.isLogged()) {
                setFirstLayout();
            }



            // Evaluated after the first-step check, so a known active parking or a running
            // countdown ends with thirdLayout in the drawer and the time label visible.
            if (thirdShown || countingDown) {
                if (content != null && firstLayout != null) {
                    content.removeAllViews();

                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                    content.addView(thirdLayout);
                    forzarMostradoDeTramos(false);
                    slidingDrawer.close();
                    thirdLayout.getLayoutParams().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                    textViewTime.setVisibility(View.VISIBLE);
                }
            }

            pintaTodo();
        }
    }

    /**
     * Inflates the three drawer steps, binds their views and listeners, shows the first step with
     * the drawer closed, and connects the socket if it is not connected.
     */
    protected void initCajon() {
        if (slidingDrawer.isOpened())
            slidingDrawer.close();

        firstLayout = View.inflate(this, R.layout.drawer_item_first, null);

        secondLayout = new ViewPager(this);
        secondLayout.setId(R.id.abs__home);

        thirdLayout = View.inflate(this, R.layout.drawer_item_third, null);

        imageViewEuro = (ImageView) thirdLayout.findViewById(R.id.imageViewEuro);

        bFinalizar = thirdLayout.findViewById(R.id.button1);
        bSaldo = thirdLayout.findViewById(R.id.button2);

        textViewSegundos = (TextView) thirdLayout
                .findViewById(R.id.textViewSegundos);
        textViewMinutos = (TextView) thirdLayout
                .findViewById(R.id.textViewMinutos);
        textViewHoras = (TextView) thirdLayout.findViewById(R.id.textViewHoras);

        textViewSaldo = (TextView) thirdLayout.findViewById(R.id.textViewSaldo);


        // PRIMERA PESTAÑA
        firstLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the first step starts the search for nearby tramos at the current
                // location. Users who are not logged in go to the login screen, and a missing
                // location reading gets the same diagnosis as the location button.
                if (LoginScreen.isLogged()) {
                    if (googleMap.isMyLocationEnabled()) {
                        l = googleMap.getMyLocation();
                        if (l == null) {
                            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                if (connectivityManager.getNetworkInfo(
                                        ConnectivityManager.TYPE_WIFI)
                                        .isConnectedOrConnecting()) {
                                    // La localización aún se está adquiriendo
                                    showToast("La localización aun se está estableciendo. Intentalo dentro de unos segundos.");
                                } else {
                                    // El Wi-Fi está desactivado. Pedir que se encienda.
                                    pedirEncenderWifi();
                                }
                            } else {
                                // La localización está desactivada
                                pedirEncenderLocalizacion();
                            }
                        } else
                            initDataPrimerClick(new LatLng(l.getLatitude(),
                                    l.getLongitude()));

                    } else {
                        showToast("La localización no está activada. Actívala o manten pulsada tu localización en el mapa.");
                    }

                } else {
                    new LoginScreen_.IntentBuilder_(MapScreen.this).start();
                }

            }
        });

        // BOTON "FINALIZAR" DE LA TERCERA PESTAÑA.
        bFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stop is sent only once the cost function is loaded; otherwise the user state
                // is requested again and the user is asked to retry.
                if (socketHandler(MapScreen.this).funcionCosteTiempo != null) {
                    showDialog("Finalizando aparcamiento…", false);
                    stop();
                } else {
                    getEstadoUsuario();
                    showToast("Calculando…: espere unos segundos e inténtelo más tarde");
                }

            }
        });

        // BOTON "SALDO" DE LA TERCERA PESTAÑA.
        bSaldo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ir a SALDO
                SaldoScreen_.intent(MapScreen.this).start();
                overridePendingTransition(R.anim.slide_in_bottom,
                        R.anim.go_behind);
            }
        });

        slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                // The big time label is hidden while the drawer is open and comes back on close
                // only while a parking is active.
                textViewTime.setVisibility(View.GONE);
            }
        });

        slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                if (thirdShown) {
                    textViewTime.setVisibility(View.VISIBLE);
                } else {
                    textViewTime.setVisibility(View.GONE);
                }
            }
        });


        content.removeAllViews();

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        content.addView(firstLayout);
        // The margins are raw pixels, 16 px, not dp.
        firstLayout.getLayoutParams().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;

        ((android.widget.LinearLayout.LayoutParams) firstLayout
                .getLayoutParams()).leftMargin = 16;
        ((android.widget.LinearLayout.LayoutParams) firstLayout
                .getLayoutParams()).rightMargin = 16;
        textViewTime.setVisibility(View.GONE);

        if (!socketHandler(this).isConnected())
            socketHandler.conectar();
    }

    /**
     * Runs off the UI thread. It finds the zona containing the point, collects the tramos of that
     * zona's calles, sorts them by distance and keeps the nearest 12 for the pager. A point
     * outside every zona undoes the forced tramos and shows a message.
     */
    @Background
    protected void initDataPrimerClick(LatLng posicionReal) {
        centrarEnPosicion(posicionReal);
        forzarMostradoDeTramos(true);
        Zona z = MapMatch.getZonaOfPunto(posicionReal,
                databaseHandler(this).getZonas());

        if (z == null) {
            showToast("El punto escogido no está en ninguna zona de aparcamiento.");
            forzarMostradoDeTramos(false);
            removeMarkerPosFixed();
            hideDialog();
            return;
        }

        ArrayList<Calle> calles = new ArrayList<Calle>();
        for (Calle c : databaseHandler(this).getCalles())
            if (c.getZona() == z.getId())
                calles.add(c);

        final ArrayList<Tramo> tramos = new ArrayList<Tramo>();

        // Each tramo is compared with every calle of the zona and added once per calle whose id
        // matches its calle id.
        for (Tramo tr : databaseHandler(this).getTramos())
            for (Calle c : calles) {
                if (c.getId() == tr.getIdCalle()) {
                    tramos.add(tr);
                }
            }

        final SparseArray<Double> distancias = new SparseArray<Double>();
        for (Tramo tr : tramos) {
            Nodo[] nodos = tr.getNodos();
            // The distance uses the midpoint of only the first two nodos of each tramo.
            double lat = (nodos[0].getLatLng().latitude + nodos[1].getLatLng().latitude) / 2;
            double lon = (nodos[0].getLatLng().longitude + nodos[1].getLatLng().longitude) / 2;

            // The value is only used to order tramos, so it need not be a true distance.
            double distancia = MapUtils.calculaDistanciaParaComparar(lat, lon,
                    posicionReal.latitude, posicionReal.longitude);
            distancias.put(tr.getId(), distancia);
        }

        // Every tramo in the list has an entry in distancias, so the lookups never return null
        // here.
        Collections.sort(tramos, new Comparator<Tramo>() {
            @Override
            public int compare(Tramo lhs, Tramo rhs) {
                Double distanciaLeft = distancias.get(lhs.getId());
                Double distanciaRight = distancias.get(rhs.getId());
                if (distanciaLeft < distanciaRight)
                    return -1;
                else if (distanciaRight < distanciaLeft)
                    return 1;
                else
                    return 0;
            }
        });

        // Trims from the far end: 20 candidates leave the 12 nearest, and 5 stay as they are.
        while (tramos.size() > 12) {
            tramos.remove(tramos.size() - 1);
        }

        // Always opens the first, nearest page. An empty list still reaches the pager, whose page
        // listener then falls back to the first step.
        initViewsPrimerClick(posicionReal, 0, tramos);
    }

    /**
     * Also runs when the settings screen started by botonSettings returns, so listeners and
     * overlays are reapplied after a settings change.
     */
    @OnActivityResult(0)
    protected void initMapa() {
        map.getView();

        if (isGoogleMapsInstalled())
            setListeners();
        else
            checkForGoogleMaps();

        setOverlays();
    }

    /**
     * Map type 4 adds a tile overlay below the other shapes and hides the base map, with a dark
     * drawer. Any other type removes the overlay and uses a light drawer, then 3, 2 and 1 choose
     * satellite, normal and hybrid. Other values leave the base map type as it is.
     */
    private void setOverlays() {
        provider = new MapBoxMixedTileProvider(this, MAP_ID);

        // Esperamos que no esté vacío
        if (googleMap != null) {
            int mapType = getMapType();
            if (mapType == 4) { // Caso de tiles
                TileOverlayOptions overlay = new TileOverlayOptions()
                        .tileProvider(provider).zIndex(-4);

                // Si eliminamos el anterior, borramos el mapa.
                if (tileOverlay != null) {
                    tileOverlay.remove();
                }

                // zIndex -4 keeps the tiles under the polygons, polylines and markers drawn later.
                tileOverlay = googleMap.addTileOverlay(overlay);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                content.setBackgroundColor(getResources().getColor(
                        R.color.drawer_background_theme_dark));
                imageViewTirador.setImageResource(R.drawable.tirador_shadow);
            } else { // Cualquier otro caso no tiene tiles.

                if (tileOverlay != null) {
                    tileOverlay.clearTileCache();
                    tileOverlay.setVisible(false);
                    tileOverlay.remove();
                    tileOverlay = null;
                }

                content.setBackgroundColor(getResources().getColor(
                        R.color.drawer_background_theme_light));
                imageViewTirador.setImageResource(R.drawable.tirador);
            }

            if (mapType == 3) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (mapType == 2) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (mapType == 1) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }

        }
    }

    /**
     * If the fragment still has no map, offers a non-cancelable choice to open the maps app's
     * store page; otherwise it wires the listeners.
     */
    private void checkForGoogleMaps() {
        if (map.getMap() == null)
            try {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                        this);
                builder.setMessage("Esta aplicación necesita Google Maps para funcionar. ¿Deseas instalar la aplicación?");
                builder.setCancelable(false);
                builder.setPositiveButton("Si",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.google.android.apps.maps"));
                                startActivity(intent);
                            }
                        });
                builder.setNegativeButton("No", null);
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            } catch (final Exception e) {
            }
        else
            setListeners();
    }

    /**
     * Returns without setting googleMap while the fragment has no map. Otherwise this activity
     * receives all five map callbacks, and the built-in zoom and location buttons are turned off
     * because bMylocation drives centring.
     */
    private void setListeners() {
        if (map.getMap() == null)
            return;

        googleMap = map.getMap();

        // Ponemos los listeners
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);

        // Configuramos los controles
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);

        googleMap.setMyLocationEnabled(socketHandler(this).prefs().gpsEnabled().get());
    }

    /**
     * index -1 means no tramos were found. It gets either a message or the Wi-Fi prompt, depending
     * on whether Wi-Fi is connected or connecting.
     */
    @UiThread
    protected void initViewsPrimerClick(final LatLng posicionReal, int index,
            final List<Tramo> tramos) {

        if (index != -1) {
            forzarMostradoDeTramos(true);

            final StartParkingAdapter adapter = new StartParkingAdapter(
                    this, new StartParkingAdapter.OnTramoClickedListener() {
                        @Override
                        public void onInfoClicked(Tramo tr) {
                            // Builds an HTML summary for each cost rule of the tramo: days, hours
                            // cut to HH:mm (for example "09:00:00" becomes "09:00"), then the zona
                            // tipo with its limit in minutes (7200 s shows as 120), or a
                            // no-parking line when the limit is 0.
                            StringBuilder str = new StringBuilder();
                            /***************************/
                            // HORARIOS EN LOS QUE ESTÁ ACTIVO
                            for (GestionCoste gc : CrossOperations
                                    .giveMeGestionCostesForTramoWithId(tr.getId(),
                                            databaseHandler(MapScreen.this)
                                                    .getGestionesCoste())) {
                                str.append("<b>");
                                str.append(GestionCosteUtils.diasFromGestionCoste(gc));

                                int vigenciaId = gc.getVigenciaId();

                                for (Vigencia v : databaseHandler(MapScreen.this)
                                        .getVigencias()) {
                                    if (v.getId() == vigenciaId) {
                                        str.append("de " +
                                                v.getHoraInicio().substring(0, 5)
                                                + " a "
                                                + v.getHoraFin().substring(0, 5)
                                                + "</b><br/>");
                                        break;
                                    }
                                }

                                TipoCoste tc = CrossOperations.crossTiposCoste(
                                        databaseHandler(MapScreen.this)
                                                .getTiposCoste(), gc);
                                if (tc.getLimiteTiempo() != 0) {

                                    str.append("<b>" + "Zona ");
                                    String tipo = tc.getTipo()
                                            .replace("Adus", "verde")
                                            .replace("Rojo", "roja")
                                            .replace("Azul", "azul");
                                    str.append(tipo);

                                    str.append("</b>" + "" +
                                            "<br/>Límite de tiempo: <b>"
                                            + tc.getLimiteTiempo() / 60
                                            + " minutos");

                                } else {
                                    str.append("<b>Prohibido aparcar.");
                                }
                                str.append("</b>" + "<br/><br/>");
                            }
                            // Every rule ends with "</b><br/><br/>". Deleting from length-11 up
                            // to, but not including, the last character removes "><br/><br/" and
                            // leaves "</b>", which drops the trailing line breaks. With no rules
                            // the builder is empty and is left alone.
                            if (str.length() > 11) {
                                str.delete(str.length() - 11, str.length() - 1);
                            }

                            /***************************/

                            TextView tv = new TextView(MapScreen.this);
                            tv.setText(Html.fromHtml(str.toString()));

                            int padding = (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 8,
                                    getResources().getDisplayMetrics());

                            tv.setPadding(padding, padding, padding, padding);
                            // On API level 10 and below the dialog text is forced to white.
                            if (Build.VERSION.SDK_INT <= 10) {
                                tv.setTextColor(Color.WHITE);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    MapScreen.this);
                            ScrollView sv = new ScrollView(MapScreen.this);
                            sv.addView(tv);
                            builder.setView(sv);
                            builder.setTitle("Info tramo");
                            builder.setCancelable(true);
                            builder.show().setCanceledOnTouchOutside(true);
                        }

                        @Override
                        public void onTramoClicked(Tramo tr) {

                            try {

                                int tipoTramo = -1;

                                // A known tipo is used as it is; -1 is replaced by the tipo that
                                // the cost rules give for the server's current hour.
                                if (tr.getTipo() != -1) {
                                    tipoTramo = tr.getTipo();
                                } else {
                                    tipoTramo = CrossOperations
                                            .giveMeTipoTramoForTramoIdAndDate(tr.getId(),
                                                    socketHandler(MapScreen.this).getCurrentHour());
                                }

                                // Tipo 0 means no parking. Any other tipo starts the parking,
                                // using the reported accuracy when a location reading exists and
                                // 0.5 otherwise.
                                if (tipoTramo != 0) {
                                    showDialog("Comenzando operación…", false);
                                    float accuracy = 0.5f;
                                    if (googleMap.isMyLocationEnabled()) {
                                        if (googleMap.getMyLocation() != null) {
                                            accuracy = googleMap.getMyLocation().getAccuracy();
                                        }
                                    }
                                    startAparcamientoOnBackground(posicionReal, tr, accuracy);
                                } else {
                                    showToast("Prohibido aparcar");
                                }
                            } catch (Exception ex) {
                                // Rethrows any failure with the tramo id attached.
                                throw new RuntimeException("TRAMO " + tr.getId(), ex);
                            }
                        }
                    }, tramos, posicionReal);

            ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Titles the action bar with the page's calle name and moves the projected
                    // marker to the point projected onto that tramo. An empty adapter returns to
                    // the first step.
                    if (adapter.getCount() > 0) {
                        Tramo tr = adapter.getTramo(position);
                        LatLng pos = adapter.getPuntoProyectado(position);
                        getSupportActionBar().setTitle(tr.getNombreCalle());
                        pintaMarkerProyectado(pos);
                    } else {
                        setFirstLayout();
                    }
                }
            };
            secondLayout.setOnPageChangeListener(listener);
            secondLayout.setAdapter(adapter);
            secondLayout.setCurrentItem(index);
            // The limit equals the number of tramos, so every page stays built while swiping.
            secondLayout.setOffscreenPageLimit(tramos.size());

            thirdShown = false;

            if (progressDialog != null)
                hideDialog();

            content.removeAllViews();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            content.addView(secondLayout);
            if (!slidingDrawer.isOpened())
                slidingDrawer.open();

            // Setting the item that is already current does not fire the listener, so the first
            // page's title and marker are applied by calling it directly.
            listener.onPageSelected(index);
        } else {
            if (progressDialog != null)
                hideDialog();
            if (connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
                showToast("No hay tramos cerca de ese punto. Por favor, escoge un punto más cercano a un tramo");
            } else {
                pedirEncenderWifi();
            }
        }
    }

    /**
     * Copies each reported tipo onto the matching tramo, using -1 when "tipo" is missing. Ids not
     * found locally are ignored, and nothing is redrawn here.
     */
    @Background
    protected void listaTramos(CustomJSONArray message) {
        CustomJSONObject obj = message.getCustomJSONObject(0);

        boolean correcto = obj.getBoolean("correcto");

        if (correcto) {

            int id, tipo, e;
            boolean found;

            Tramo tr;
            CustomJSONObject object;

            CustomJSONArray tramos = obj.getCustomJSONArray("tramos");
            for (int i = 0; i < tramos.length(); i++) {
                object = tramos.getCustomJSONObject(i);

                id = object.getInt("_id");

                if (object.has("tipo"))
                    tipo = object.getInt("tipo");
                else
                    tipo = -1;

                found = false;
                e = 0;
                // Linear scan over all local tramos for each reported entry, stopping at the first
                // id match.
                while (e < databaseHandler(this).getTramos().size() && !found) {
                    tr = databaseHandler(this).getTramos().get(e);
                    if (tr.getId() == id) {
                        found = true;
                        tr.setTipo(tipo);
                    }
                    e++;
                }
            }
        }
    }

    @UiThread
    protected void mensaje(CustomJSONArray message) {
        CustomJSONObject obj = message.getCustomJSONObject(0);
        String str = obj.getString("mensaje");
        if (progressDialog != null)
            hideDialog();
        // These two server messages mean the session is gone: login state and the countdown are
        // cleared without a toast. Every other message is shown as a toast.
        if (str.equals("Desconectado.") || str.equals("No estas autenticado.")) {
            LoginScreen.setLogged(false);
            countingDown = false;
        } else
            showToast(str);
    }

    @Override
    public void on(String event, CustomJSONArray data) {
        if (data != null && data.optCustomJSONObject(0) != null
                && !data.getCustomJSONObject(0).optBoolean("correcto", false)) {
            handleError(data);
        }

        if (event.equals("lista-tramos"))
            listaTramos(data);
        else if (event.equals("resultado-login"))
            doLogin(data);
        else if (event.equals("start-punto")) {
            if (LoginScreen.isLogged())
                startPunto(data);
        } else if (event.equals("punto-cambiado"))
            puntoCambiado(data);
        else if (event.equals("logout")) {
            // A logout ends the parking view locally: the countdown stops and the drawer goes back
            // to the first step.
            thirdShown = false;
            countingDown = false;
            puntoCambiado();
        } else if (event.equals("info-multiple"))
            infoMultiple(data);
        else if (event.equals("datos-punto")) {
            datosPunto(data);
        } else if (event.equals("mensaje"))
            mensaje(data);
        else if (event.equals("resultado-login"))
            resultadoLogin(data);
        else if (event.equals("puntos-por-calles"))
            puntosPorCalles(data);
        else if (event.equals("sr-calle"))
            srCalle(data);
        else if (event.equals("recuento-calle"))
            recuentoCalle(data);
        else if (event.equals("puntos-por-zonas"))
            puntosPorZonas(data);
        else if (event.equals("legalidad"))
            legalidad(data);
        else if (event.startsWith("error"))
            handleError(event);
        else if (event.equals("saldo-insuficiente")) {
            saldoInsuficiente();
        } else if (event.equals("forzar-repintado")) {
            pintaTodo();
        }
    }

    @UiThread
    protected void saldoInsuficiente() {
        showToast("Saldo insuficiente");
        if (progressDialog != null)
            hideDialog();
    }

    /**
     * A failed legality check with VERSION_ILEGAL shows a dialog that cannot be dismissed, with an
     * update button that opens the store and finishes. Any other failure with a message shows a
     * dialog whose Ok marks the user logged out.
     */
    @UiThread
    protected void legalidad(CustomJSONArray array) {
        CustomJSONObject object = array.getCustomJSONObject(0);
        boolean correcto = object.getBoolean("correcto");
        String mensaje = object.optString("mensaje", null);

        if (!correcto) {
            RequestStatus status = getErrorCode(array);

            if (status == RequestStatus.VERSION_ILEGAL) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(mensaje);
                builder.setTitle(R.string.app_name);
                builder.setPositiveButton("Actualizar",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {

                                Intent intent = new Intent(
                                        "android.intent.action.VIEW");
                                intent.setData(Uri
                                        .parse("https://play.google.com/store/apps/details?id=com.jaltaren.dordatix"));
                                startActivity(intent);
                                finish();
                            }
                        });

                builder.setCancelable(false);
                alertDialog = builder.show();
            } else {
                if (mensaje != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(mensaje);
                    builder.setTitle(R.string.app_name);
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    LoginScreen.setLogged(false);
                                }
                            });

                    builder.setCancelable(false);
                    alertDialog = builder.show();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Publishes the visible region to MapUtils and redraws only when the zoom crosses 16, because
     * that level switches between zona and calle or tramo drawing. Going from 15.5 to 16.5
     * redraws; going from 16.5 to 17 does not.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        MapUtils.setVr(googleMap.getProjection().getVisibleRegion());
        position = cameraPosition;

        if (lastZoom < 16) {
            if (cameraPosition.zoom > 16) {
                lastZoom = cameraPosition.zoom;
                pintaTodo();
            }
        } else if (lastZoom > 16) {
            if (cameraPosition.zoom < 16) {
                lastZoom = cameraPosition.zoom;
                pintaTodo();
            }
        }
        lastZoom = cameraPosition.zoom;
    }

    /**
     * Runs on every socket connection. It checks the installed versionName with the server, resets
     * and then repeats the saved login, refreshes server data and shows the first step with a full
     * redraw.
     */
    @Override
    @UiThread
    public void onConnect() {
        String version;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            version = pInfo.versionName;
            HttpsOperations.checkVersionLegality(version, socketHandler);
        } catch (Exception e) {
        }

        // login() skips the request while already logged in, so the state is cleared first to make
        // it log in again on each connection.
        LoginScreen.setLogged(false);

        getSupportActionBar().setIcon(R.drawable.ic_conectado);
        textViewStop.setVisibility(View.GONE);

        if (content == null) {
            init();
        }

        login();

        if (alertDialog != null)
            alertDialog.dismiss();

        socketHandler.actualizar(this);
        socketHandler.consultaMapa();

        if (content != null && firstLayout != null) {
            content.removeAllViews();
            content.addView(firstLayout);
        }

        pintaTodo();
    }

    /**
     * Logs in with the saved email and password unless the cerrarSesion preference is set, either
     * value is null or empty, or a login already exists. doLogin hides the dialog shown here.
     */
    private void login() {
        if (socketHandler(this).prefs().cerrarSesion().get()) {
            return;
        }

        final String user = socketHandler(this).prefs().lastEmail().get();
        final String pass = socketHandler(this).prefs().lastPassword().get();

        if (user != null && pass != null) {
            if (!user.equals("") && !pass.equals("")) {
                if (!LoginScreen.isLogged()) {
                    showDialog("Iniciando sesión…", false);
                    socketHandler(this).login(user, pass);
                }
            }
        }
    }

    /**
     * Builds the screen after resetting the static parking state. A NoSuchFieldError during setup
     * is reported to the user as a wrong device date and time: date settings open and the screen
     * closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.layout_map_screen);

            findViews();

            reset();

            initHandler();
            init();
        } catch (final NoSuchFieldError e) {
            Toast.makeText(this,
                    "Por favor, corrige la fecha y hora de tu dispositivo",
                    Toast.LENGTH_LONG).show();
            startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
            finish();
        }
    }

    /**
     * The static fields survive activity recreation, so a new instance clears the countdown, the
     * parking times, the login state and the third-step flag before it initialises.
     */
    private void reset() {
        socketHandler(this);
        countingDown = false;
        horaFin = null;
        horaIni = null;
        LoginScreen.setLogged(false);
        thirdShown = false;
    }

    /**
     * Marks the user logged out, resets the parking view and shows the reconnect button. pintaTodo
     * draws only the projected marker while disconnected.
     */
    @Override
    @UiThread
    public void onDisconnect() {
        pintaTodo();
        puntoCambiado();

        LoginScreen.setLogged(false);

        getSupportActionBar().setIcon(R.drawable.ic_desconectado);

        setDrawerToReconnect();

        // Solo cuando me desconecte, si hay comando, preguntar si se ejecutó.
        String stopCommand = socketHandler(this).prefs().lastStartCommand()
                .getOr("{}");
        // When a saved start command with "_id" exists and the device is online, the server hour
        // is fetched directly. A correcto reply hides the offline stop label; a failure leaves it
        // visible so tvStop can save a stop locally.
        if (stopCommand.length() > 0) {
            CustomJSONObject obj = new CustomJSONObject(stopCommand);
            if (obj.has("_id") && ConnectionUtils.isOnline(this)) {
                new AsyncTask<Void, Void, Void>() {

                    int visibility = View.VISIBLE;

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            CustomJSONObject objeto = HttpsOperations
                                    .getHoraDirectly(socketHandler)
                                    .getCustomJSONObject(0);
                            if (objeto.optBoolean("correcto", false))
                                visibility = View.GONE;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // If the socket reconnected during the request the label is hidden
                        // regardless of the reply.
                        if (socketHandler(MapScreen.this).isConnected()) {
                            textViewStop.setVisibility(View.GONE);
                        } else
                            textViewStop.setVisibility(visibility);
                    }
                }.execute();
            } else
                textViewStop.setVisibility(View.GONE);
        }
    }

    /**
     * Only the projected marker of an active parking opens navigation. The GPS layer is turned on
     * if needed, and the route opens once a location is known, waiting in the background when none
     * is stored yet.
     */
    @Override
    public void onInfoWindowClick(final Marker marker) {
        if (marker.equals(MapUtils.markerPosFixed) && thirdShown) {
            if (!toggleButtonGPS.isChecked()) {
                showDialog("Buscando localización…", false);
                toggleButtonGPS.setChecked(true);
            }
            final OnLocationFoundCallback callback = new OnLocationFoundCallback() {
                @Override
                public void onLocationFound(Location l) {
                    hideDialog();
                    showRouteOnGoogleMaps(marker);
                }
            };

            if (l == null) {
                waitForLocation(callback);
            } else {
                callback.onLocationFound(l);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Hides the anuncio cards and deselects anuncio markers. Leaving follow mode resets the camera
     * to north up at zoom 17 on the tapped point.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        viewPagerAnuncios.setVisibility(View.GONE);

        pintaTodosLosAnuncios(null, true);

        if (cameraMode == 2) { // Mapa
            cameraMode = 0;
            // Modificamos la camara
            CameraPosition.Builder b = new CameraPosition.Builder();
            b.bearing(0);
            b.zoom(17);
            b.target(latLng);
            // Aplicamos los cambios
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(b.build()));
        }
    }

    /**
     * Starts the search for nearby tramos at the pressed point, but only while no parking is shown
     * and the socket is connected. A user who is not logged in is sent to the login screen
     * instead.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        if (!thirdShown && socketHandler(this).isConnected()) {

            v.vibrate(100);

            if (LoginScreen.isLogged()) {
                if (!thirdShown) {
                    showDialog("Buscando tramos cercanos…", true);
                    initDataPrimerClick(latLng);
                }
            } else {
                LoginScreen_.intent(this).start();
            }
        }
    }

    /**
     * Returning false for the projected marker of an active parking lets GoogleMap show its info
     * window. Every other marker returns true, which suppresses the default behaviour; anuncio
     * markers are redrawn with the clicked one selected.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            if (marker.equals(MapUtils.markerPosFixed) && thirdShown)
                return false;

            Anuncio anuncioBueno = null;
            Anuncio anuncio;
            if (MapUtils.markersAnuncio.containsValue(marker)) {
                // Each anuncio marker is removed while the loop looks for the one that matches the
                // clicked marker.
                for (int e = 0; e < MapUtils.anuncios.size(); e++) {
                    anuncio = MapUtils.anuncios.get(e);
                    Marker markerAnuncio = MapUtils.markersAnuncio.get(anuncio.getId());
                    if (markerAnuncio != null && marker != null) {
                        if (markerAnuncio.equals(marker)) {
                            anuncioBueno = anuncio;
                        }

                        markerAnuncio.remove();
                    }

                }

                pintaTodosLosAnuncios(anuncioBueno, false);
            }

            return true;
        } catch (final Exception e) {
            return true;
        }
    }

    /**
     * Dismisses open dialogs, stops alarm sounds and unregisters the orientation sensor while the
     * activity is not visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (alertDialog != null)
            alertDialog.dismiss();

        if (progressDialog != null)
            progressDialog.dismiss();
        isAppOnForeground = false;
        sm.unregisterListener(this);
    }

    /**
     * Listens to orientation at UI rate for the follow-mode bearing and rebuilds the anuncio
     * pager. A first run opens the tutorial; any other run reinitialises, logs in and refreshes
     * from the server or shows the reconnect button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);

        initHandler();
        isAppOnForeground = true;

        addFragments(MapUtils.anuncios);

        boolean b = socketHandler(this).prefs().firstTime().get();

        if (b) {
            TutorialScreen_.intent(this).start();
            overridePendingTransition(R.anim.slide_in_bottom,
                    R.anim.go_behind);
        } else {
            init();

            login();

            if (!LoginScreen.isLogged())
                setFirstLayout();

            if (socketHandler.isConnected()) {
                getSupportActionBar().setIcon(R.drawable.ic_conectado);
                socketHandler.actualizar(this);
                socketHandler.consultaMapa();
            } else {
                setDrawerToReconnect();
            }
            showMatricula();
            pintaTodo();
        }

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For the orientation sensor, values[0] is the azimuth in degrees.
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            currentBearing = event.values[0];
        }
    }

    /**
     * Offers to open the location settings, then explains which options to enable. The dialog is
     * kept in alertDialog so it can be dismissed later.
     */
    private void pedirEncenderLocalizacion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage("La localización está desactivada.\n\nDordaTix utiliza el servicio de localización para mostrar tu localización en el mapa y obtener plazas de aparcamiento cercanas.\n\n¿Quieres activar el servicio?");
        builder.setPositiveButton("Activar localización",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        showToast("Activa las opciones \"Permitir el acceso a tu ubicación\", \"Satélites GPS\" y \"Ubicación por red móvil y Wi-Fi\".\n" +
                                "Si el teléfono te pide permiso para alguna de estas opciones, acepta.");
                    }
                });
        builder.setNegativeButton("Continuar sin localización", null);
        alertDialog = builder.show();
    }

    /**
     * Offers to open the Wi-Fi settings. Like the location prompt, it is kept in alertDialog.
     */
    private void pedirEncenderWifi() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage("El Wi-Fi está desactivado.\n\nDordaTix utiliza la información de las redes Wi-Fi cercanas para obtener una localización más precisa, no es necesario estar conectado a ninguna red.\n\n¿Quieres activar el Wi-Fi?");
        builder.setPositiveButton("Activar Wi-Fi",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(new Intent(
                                android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                });
        builder.setNegativeButton("Continuar sin Wi-Fi", null);
        alertDialog = builder.show();
    }

    /**
     * Rebuilds the projected marker at its current position so that the icon and title match the
     * parking state. A NullPointerException, for example from a null horaFin while parked, leaves
     * the old marker in place.
     */
    @UiThread
    protected void repintaMarkerProyectado() {
        if (MapUtils.markerPosFixed == null || MapUtils.markerPosFixed.getPosition() == null)
            return;

        try {
            int i;

            if (thirdShown) {
                i = R.drawable.pin_check_azul;
            } else {
                i = R.drawable.pin_azul;
            }

            MarkerOptions options = new MarkerOptions();

            options.icon(BitmapDescriptorFactory.fromResource(i));
            options.title("");
            options.position(MapUtils.markerPosFixed.getPosition());

            if (thirdShown) {
                options.title("Hora límite: " + DateFormats.hhmmss.format(horaFin.getTime()));
                options.snippet("Haz click para navegar");
            }

            // Removes the marker synchronously: a posted removal would run after the assignment
            // below and remove the new marker.
            removeMarkerPosFixedNotThreaded();
            MapUtils.markerPosFixed = googleMap.addMarker(options);
        } catch (final NullPointerException e) {
        }
    }

    /**
     * Places the projected marker at pos, with the parked icon, end-time title and navigation hint
     * when thirdShown is set, and animates the camera there.
     */
    @UiThread
    protected void pintaMarkerProyectado(LatLng pos) {
        int i;

        if (thirdShown) {
            i = R.drawable.pin_check_azul;
        } else {
            i = R.drawable.pin_azul;
        }
        MarkerOptions options = new MarkerOptions().icon(
                BitmapDescriptorFactory.fromResource(i)).title("")
                .position(pos);

        if (thirdShown) {
            options.title("Hora límite: " + DateFormats.hhmmss.format(horaFin.getTime()));
            options.snippet("Haz click para navegar");
        }

        // Removes the marker directly on this UI-thread call for the same reason as in
        // repintaMarkerProyectado.
        removeMarkerPosFixedNotThreaded();
        MapUtils.markerPosFixed = googleMap.addMarker(options);
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(pos));
    }

    /**
     * High zoom, meaning above 16 or before any camera change, draws calles or tramos and
     * anuncios; lower zoom draws zonas.
     */
    private boolean pintarTramos() {
        return position == null || position.zoom > 16;
    }

    /**
     * Calles are skipped while tramos are forced, since tramos take their place.
     */
    protected void pintaTodasLasCalles() {
        if (!forzarTramos)
        for (Calle c : databaseHandler(this).getCalles())
            if (c != null)
                pintaUnaCalle(c);
    }

    protected void pintaTodoZoomBajo() {
        for (Zona zona : databaseHandler(this).getZonas())
            pintaUnaZona(zona);
    }

    /**
     * Runs in the background: posts removal of every indexed overlay and a full map clear,
     * rebuilds the projected marker, and redraws only while the socket is connected. The posted
     * steps run on the main thread in the order they were posted.
     */
    @Background
    protected void pintaTodo() {
        vaciaZonas();
        vaciaAnuncios();
        vaciaTramos();
        vaciaCalles();
        vaciaMapa();
        repintaMarkerProyectado();
        if (socketHandler(MapScreen.this).isConnected())
            if (pintarTramos()) // Tramos
                pintaTodoZoomAlto();
            else
                // Zonas
                pintaTodoZoomBajo();
    }

    /**
     * clear() also removes the tile overlay and the projected marker, so initMapa reapplies the
     * listeners and overlays straight after.
     */
    @UiThread
    protected void vaciaMapa() {
        if (map != null)
            if (map.getMap() != null) {
                map.getMap().clear();
                initMapa();
            }
    }

    /**
     * Draws tramos when the mostrarTramos preference is on or tramos are forced, and calles
     * otherwise. Anuncios are always drawn at this zoom.
     */
    private void pintaTodoZoomAlto() {
        if (socketHandler(this).prefs().mostrarTramos().get())
            pintaTodosLosTramos();
        else if (forzarTramos)
            pintaTodosLosTramos();
        else
            pintaTodasLasCalles();

        pintaTodosLosAnuncios(null, false);
    }

    /**
     * Clears all anuncio markers, then at high zoom redraws every anuncio, with anuncioBueno
     * selected if given. At low zoom the markers just stay cleared.
     */
    @UiThread
    protected void pintaTodosLosAnuncios(Anuncio anuncioBueno, boolean manual) {

        for (final String anuncioId : MapUtils.markersAnuncio.keySet()) {
            Marker ma = MapUtils.getAnuncioMarker(anuncioId);
            if (ma != null) {
                ma.remove();
            }
        }
        MapUtils.markersAnuncio.clear();

        Anuncio anuncio;
        if (pintarTramos()) {
            if (anuncioBueno == null) {

                for (int i = 0; i < MapUtils.anuncios.size(); i++) {
                    anuncio = MapUtils.anuncios.get(i);
                    pintaUnAnuncio(anuncio, false);
                }
            } else {
                for (int i = 0; i < MapUtils.anuncios.size(); i++) {
                    anuncio = MapUtils.anuncios.get(i);

                    if (anuncio.getId().equals(anuncioBueno.getId())) {
                        pintaUnAnuncio(anuncio, true);

                        // A selection made from the map, not from the pager, also moves the pager:
                        // if the anuncio is outside the visible area the camera moves and the
                        // click is repeated 750 ms later, otherwise the pager opens at its card.
                        if (!manual) {
                            for (int e = 0; e < anunciosAdapter.getCount(); e++) {
                                Anuncio an = anunciosAdapter.getItem(e);
                                if (an.getId().equals(anuncio.getId())) {
                                    if (!MapUtils.getAreaVisibleParaLosAnuncios(this, map).contains(an.getPos())) {
                                        centrarEnPosicion(an.getPos());
                                        waitThenClick(an);
                                        // Returns early, leaving the remaining anuncios undrawn
                                        // until the delayed click redraws them.
                                        return;
                                    } else {
                                        viewPagerAnuncios.setCurrentItem(anunciosAdapter.getItemPosition(an));
                                        viewPagerAnuncios.setVisibility(View.VISIBLE);
                                        break;
                                    }

                                }
                            }
                        }
                    } else {
                        pintaUnAnuncio(anuncio, false);
                    }
                }
            }

            // With nothing selected the cards are hidden.
            if (anuncioBueno == null) {
                viewPagerAnuncios.setVisibility(View.GONE);
            }
        }
    }

    protected void pintaTodosLosTramos() {
        for (Tramo tr : databaseHandler(this).getTramos())
            if (tr != null) {
                pintaUnTramo(tr);
            }
    }

    /**
     * 60 is the normal label size; animaCalle passes 90 for the enlarged blink frames.
     */
    private void pintaUnaCalle(Calle c) {
        pintaUnaCalle(c, 60);
    }

    /**
     * Colors a calle by its free places, scaled by getPorcentajeAlpha. At 50 % the label alpha is
     * 127, the stroke 93 and the fill 25. Grey calles and calles with no capacity get fixed colors
     * and no label.
     */
    protected void pintaUnaCalle(Calle c, final int size) {
        int total = c.getCapacidad();

        int strokeColor, fillColor, labelColor;

        final PolygonOptions options = new PolygonOptions();
        TextDrawable drawable = null;

        int ocupadas = c.getOcupados();
        int libres = (total - ocupadas);

        int porcentaje = c.getPorcentajeAlpha();
        int labelAlpha = porcentaje * 0xFF / 100;
        int strokeAlpha = porcentaje * 0xBB / 100;
        int fillAlpha = porcentaje * 0x33 / 100;

        // More ocupados than capacity would make libres negative, so it is clamped to 0 and shown
        // as full.
        if (libres < 0)
            libres = 0;

        if (c.showGrey()) {
            strokeColor = Color.argb(0x70, 0x99, 0x99, 0x99);
            fillColor = Color.argb(0x1f, 0x99, 0x99, 0x99);
            labelColor = Color.argb(0, 0, 0, 0);
        } else if (total == 0) {
            if (getMapType() != 4) {
                strokeColor = Color.argb(0x70, 0, 0, 0);
                fillColor = Color.argb(0x1f, 0, 0, 0);
            } else {
                strokeColor = Color.argb(0x70, 0xcc, 0xcc, 0xcc);
                fillColor = Color.argb(0x1f, 0xcc, 0xcc, 0xcc);
            }
            labelColor = Color.argb(0, 0, 0, 0);
        } else {
            // 0 free places give red, 1 or 2 give violet, and 3 or more give cyan.
            if (libres < 1) {
                strokeColor = Color.argb(strokeAlpha, 0xff, 0, 0);
                fillColor = Color.argb(fillAlpha, 0xff, 0, 0);
                labelColor = Color.argb(labelAlpha, 0xff, 0, 0);
            } else if (libres < 3) {
                strokeColor = Color.argb(strokeAlpha, 0xcc, 0, 0xcc);
                fillColor = Color.argb(fillAlpha, 0xcc, 0, 0xcc);
                labelColor = Color.argb(labelAlpha, 0xcc, 0, 0xcc);
            } else {
                strokeColor = Color.argb(strokeAlpha, 0, 0xcc, 0xcc);
                fillColor = Color.argb(fillAlpha, 0, 0xcc, 0xcc);
                labelColor = Color.argb(labelAlpha, 0, 0xcc, 0xcc);
            }
        }

        options.strokeColor(strokeColor);
        options.fillColor(fillColor);

        // Only calles with capacity get a number label. Without one, editaCalleEnMapa removes any
        // old label and adds none.
        if (total != 0) {
            drawable = new TextDrawable(libres, labelColor, getResources()
                    .getColor(R.color.color_texto_blanco));
        }

        for (final Punto p : c.getPuntos())
            options.add(p.getLatLng());

        MarkerOptions centroCalle = null;
        if (drawable != null) {

            final LatLng centro = c.getLatLng();
            BitmapDescriptor icono = BitmapDescriptorFactory.fromBitmap(fromDrawable(drawable, size).get());
            centroCalle = new MarkerOptions();
            centroCalle.position(centro);
            centroCalle.icon(icono);
            centroCalle.anchor(0.5f, 0.5f);
        }

        options.strokeWidth(WIDTH_CALLE);
        editaCalleEnMapa(c.getId(), options, centroCalle);
    }

    /**
     * Runs in the background. It checks the preferences again, this time with tipo 1 for anuncios,
     * 2 for avisos and any other tipo for info, then chooses the selected or plain pin for the
     * tipo and posts the marker update.
     */
    @Background
    protected void pintaUnAnuncio(Anuncio anuncio, boolean selected) {

        int tipo = anuncio.getTipo();

        boolean shouldShowAnuncio, shouldShowAviso, shouldShowInfo;
        shouldShowAnuncio = socketHandler.prefs().anuncios().get();
        shouldShowAviso = socketHandler.prefs().avisos().get();
        shouldShowInfo = socketHandler.prefs().info().get();

        if (tipo == 1 && !shouldShowAnuncio)
            return;
        else if (tipo == 2 && !shouldShowAviso)
            return;
        else if (tipo != 1 && tipo != 2) {
            if (!shouldShowInfo)
                return;
        }

        LatLng pos = anuncio.getPos();

        int markerResource;

        if (selected) {
            switch (tipo) {
                case 1:
                    markerResource = R.drawable.pin_anuncio_selected;
                    break;
                case 2:
                    markerResource = R.drawable.pin_aviso_selected;
                    break;
                default:
                    markerResource = R.drawable.pin_info_selected;
                    break;
            }
        } else {
            switch (tipo) {
                case 1:
                    markerResource = R.drawable.pin_anuncio;
                    break;
                case 2:
                    markerResource = R.drawable.pin_aviso;
                    break;
                default:
                    markerResource = R.drawable.pin_info;
                    break;
            }
        }

        MarkerOptions mo = new MarkerOptions();
        mo.position(pos);

        mo.icon(BitmapDescriptorFactory.fromResource(markerResource));
        editaAnuncioEnHashMap(anuncio, mo);
    }

    /**
     * Colors a zona by its occupied share, using integer thirds of the capacity. With capacidad
     * 10, ocupados above 6 give red, above 3 give violet, and 0 to 3 give cyan. Grey zonas and
     * zonas with no capacity get fixed colors and no label.
     */
    protected void pintaUnaZona(Zona zona) {
        MarkerOptions centroZona = new MarkerOptions();
        PolygonOptions options = new PolygonOptions();

        TextDrawable drawable = null;

        int libres = zona.getCapacidad() - zona.getOcupados();
        int labelColor, strokeColor, fillColor;
        Resources res = getResources();

        int porcentaje = zona.getPorcentajeAlpha();
        int labelAlpha = porcentaje * 0xFF / 100;
        int strokeAlpha = porcentaje * 0xBB / 100;
        int fillAlpha = porcentaje * 0x33 / 100;

        if (zona.showGray()) {
            strokeColor = Color.argb(0x70, 0x66, 0x66, 0x66);
            fillColor = Color.argb(0x1f, 0x66, 0x66, 0x66);
            labelColor = Color.argb(0, 0, 0, 0);
        } else if (zona.getCapacidad() == 0) {
            if (getMapType() != 4) {
                strokeColor = Color.argb(0x70, 0, 0, 0);
                fillColor = Color.argb(0x1f, 0, 0, 0);
            } else {
                strokeColor = Color.argb(0x70, 0xcc, 0xcc, 0xcc);
                fillColor = Color.argb(0x1f, 0xcc, 0xcc, 0xcc);
            }
            labelColor = Color.argb(0, 0, 0, 0);
        }
        // Si más de 2/3 están ocupados: rojo
        else if (zona.getOcupados() > zona.getCapacidad() * 2 / 3) {
            strokeColor = Color.argb(strokeAlpha, 0xff, 0, 0);
            fillColor = Color.argb(fillAlpha, 0xff, 0, 0);
            labelColor = Color.argb(labelAlpha, 0xff, 0, 0);
            drawable = new TextDrawable(libres, labelColor, res
                    .getColor(R.color.color_texto_blanco));
        }
        // Si más de 1/3 está ocupado: violeta
        else if (zona.getOcupados() > zona.getCapacidad() / 3) {
            strokeColor = Color.argb(strokeAlpha, 0xcc, 0, 0xcc);
            fillColor = Color.argb(fillAlpha, 0xcc, 0, 0xcc);
            labelColor = Color.argb(labelAlpha, 0xcc, 0, 0xcc);
            drawable = new TextDrawable(libres, labelColor, res
                    .getColor(R.color.color_texto_blanco));
        }
        // Si menos están ocupados: cian
        else {
            strokeColor = Color.argb(strokeAlpha, 0, 0xcc, 0xcc);
            fillColor = Color.argb(fillAlpha, 0, 0xcc, 0xcc);
            labelColor = Color.argb(labelAlpha, 0, 0xcc, 0xcc);
            drawable = new TextDrawable(libres, labelColor, res
                    .getColor(R.color.color_texto_blanco));
        }

        for (final Punto p : zona.getPuntos())
            options.add(p.getLatLng());

        options.strokeColor(strokeColor);
        options.fillColor(fillColor);

        final LatLng centro = zona.getCentro();
        // Without a label the MarkerOptions have no icon or position, and editaZonaEnMapa then
        // drops any marker for the zona.
        if (drawable != null) {
            BitmapDescriptor icono = BitmapDescriptorFactory.fromBitmap(fromDrawable(drawable, 60).get());
            centroZona.position(centro);
            centroZona.icon(icono);
        }
        editaZonaEnMapa(zona.getId(), options, centroZona);
    }

    /**
     * Draws a tramo only when tramos are forced or the mostrarTramos preference is on. The
     * polyline follows all of its nodos and takes its color from getColorTramo.
     */
    private void pintaUnTramo(Tramo tr) {
        boolean mostrarTramos = socketHandler(this).prefs().mostrarTramos().get();
        if (!forzarTramos) {
            if (!mostrarTramos) {
                return;
            }
        }
        int i = tr.getId();
        Nodo[] nodos = tr.getNodos();

        PolylineOptions p = new PolylineOptions();

        for (Nodo n : nodos)
            p.add(n.getLatLng());

        p.color(getColorTramo(tr));
        editaTramoEnMapa(i, p);
    }

    /**
     * Opens the profile only while connected, sending logged-out users to login instead. While the
     * countdown runs, the cost function and horaFin must both exist first; otherwise the user is
     * asked to retry.
     */
    @Click(R.id.buttonPerfil)
    @OptionsItem(R.id.profileScreen)
    protected void profileSelected() {
        if (socketHandler(this).isConnected()) {
            if (!LoginScreen.isLogged()) {
                new LoginScreen_.IntentBuilder_(this).start();
                overridePendingTransition(R.anim.slide_in_right, R.anim.go_behind);
            } else {
                if (!countingDown
                        || (socketHandler.funcionCosteTiempo != null && horaFin != null)) {
                    new ProfileScreen_.IntentBuilder_(this).start();
                    overridePendingTransition(R.anim.slide_in_right,
                            R.anim.go_behind);
                } else {
                    showToast("Calculando…: espere unos segundos e inténtelo más tarde");
                }
            }
        }
    }

    /**
     * Ends the parking view locally: stops the countdown, clears the stored location and the saved
     * start command, removes the projected marker, shows the first step and clears
     * socketHandler.funcionBinaria.
     */
    @UiThread
    protected void puntoCambiado() {

        diferencia = 0;
        countingDown = false;
        l = null;

        thirdShown = false;
        forzarMostradoDeTramos(false);
        textViewTime.setVisibility(View.GONE);
        imageViewEuro.setVisibility(View.GONE);
        imageViewGratis.setVisibility(View.GONE);
        textViewMatricula.setVisibility(View.GONE);

        content.removeAllViews();

        socketHandler(this).prefs().lastStartCommand().put("");
        socketHandler(this).prefs().edit().apply();

        removeMarkerPosFixed();

        if (progressDialog != null)
            hideDialog();

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        content.addView(firstLayout);

        getSupportActionBar().setTitle(R.string.app_name);

        socketHandler.funcionBinaria = null;
    }

    /**
     * Posted variant for background callers. Callers already on the UI thread that add a new
     * marker right afterwards use removeMarkerPosFixedNotThreaded.
     */
    @UiThread
    protected void removeMarkerPosFixed() {
        if (MapUtils.markerPosFixed != null) {
            MapUtils.markerPosFixed.remove();
            MapUtils.markerPosFixed = null;
        }
    }

    /**
     * Removes the marker at once on the calling thread, which must be the UI thread because it
     * touches the map.
     */
    protected void removeMarkerPosFixedNotThreaded() {
        if (MapUtils.markerPosFixed != null) {
            MapUtils.markerPosFixed.remove();
            MapUtils.markerPosFixed = null;
        }
    }

    /**
     * Handles the stop reply. An empty reply just resets. correcto resets, refreshes the balance,
     * cancels the reminder alarms and clears the pending offline stop. errcode c0010 clears the
     * pending stop and resets. Any other reply saves the stop locally through tvStop.
     */
    private void puntoCambiado(CustomJSONArray data) {
        if (data.length() == 0) {
            puntoCambiado();
        } else {
            CustomJSONObject obj = data.getCustomJSONObject(0);

            if (obj.getBoolean("correcto")) {

                puntoCambiado();

                Log.d("STOP-RESPUESTA", data.toString());

                socketHandler.consultarSaldo();

                String idAparcamiento = obj.getCustomJSONObject("estacionamiento").getString("id");

                // These intents carry the same component, data and action as those built in
                // createNotification for the same id, so cancel matches the scheduled alarms.
                Intent i = new Intent(getApplicationContext(), AlarmNotificationFiveMinutes.class);
                i.setData(Uri.parse("custom://" + idAparcamiento));
                i.setAction(idAparcamiento);
                PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, i, 0);
                Intent i2 = new Intent(getApplicationContext(), AlarmNotificationTenMinutes.class);
                i2.setData(Uri.parse("custom://" + idAparcamiento));
                i2.setAction(idAparcamiento);
                PendingIntent pi2 = PendingIntent.getService(getApplicationContext(), 0, i2, 0);

                alarmManager.cancel(pi);
                alarmManager.cancel(pi2);

                socketHandler(this).prefs().edit().lastStopCommand().put("{}").apply();
            } else if (obj.has("errcode") && obj.getString("errcode").equals("c0010")) {
                // El aparcamiento ya se ha parado.
                socketHandler(this).prefs().edit().lastStopCommand().put("{}").apply();

                puntoCambiado();
                hideDialog();

            } else {
                // Default.

                tvStop();
                hideDialog();
            }
        }
    }

    /**
     * Applies per-calle totals, occupancy, zona and update time, then redraws once after the loop.
     * When the server says requests came too close together, it asks for the city state again
     * after 10 s.
     */
    @Background
    protected void puntosPorCalles(CustomJSONArray message) {
        RequestStatus status = getErrorCode(message);

        if (status == RequestStatus.PETICION_CORRECTA) {
            int ocupados, totales, idZona, id;
            Calle c;

            CustomJSONArray calles = message.getCustomJSONObject(0)
                    .getCustomJSONArray("calles");

            for (int i = 0; i < calles.length(); i++) {
                CustomJSONObject calle = calles.getCustomJSONObject(i);

                totales = calle.getInt("totales");
                ocupados = calle.getInt("ocupados");
                id = calle.getInt("_id");
                idZona = calle.getInt("zona");

                Calendar cal = socketHandler(this).getCurrentHour();
                cal.setTime(getTime(calle.getString("actualizacion")));

                c = databaseHandler(this).getCalle(id);

                if (c != null) {
                    c.setCapacidad(totales);
                    c.setOcupados(ocupados);
                    c.setZona(idZona);
                    c.setLastUpdate(cal);
                }
            }

            pintaTodo();
        } else if (status == RequestStatus.PETICIONES_DEMASIADO_SEGUIDAS) {
            estadoCiudadAgain();
        }
    }

    /**
     * Posted with a 10 s delay, so retries after a too-frequent-requests reply are spaced out.
     */
    @UiThread(delay = 10000)
    protected void estadoCiudadAgain() {
        HttpsOperations.getEstadoCiudad(socketHandler(this));
    }

    /**
     * Applies per-zona totals, occupancy and update time to zonas known locally, then redraws. The
     * update time goes into a Calendar from Calendar.getInstance.
     */
    @Background
    protected void puntosPorZonas(CustomJSONArray message) {
        boolean correcto = message.getCustomJSONObject(0).getBoolean("correcto");
        if (correcto) {
            int id;

            Zona zona;
            CustomJSONObject object;

            CustomJSONArray zonas = message.getCustomJSONObject(0).getCustomJSONArray("zonas");
            for (int i = 0; i < zonas.length(); i++) {
                object = zonas.getCustomJSONObject(i);

                id = object.getInt("_id");

                zona = databaseHandler(this).getZona(id);

                if (zona != null) {
                    zona.setCapacidad(object.getInt("totales"));
                    zona.setOcupados(object.getInt("ocupados"));
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(getTime(object.getString("actualizacion")));
                    zona.setActualizacion(cal);
                }
            }

            pintaTodo();
        }
    }

    /**
     * Applies one calle's new count. The zona's ocupados are updated whenever the zona exists, but
     * its update time only when the calle exists too. Redraws at the end.
     */
    protected void recuentoCalle(CustomJSONArray message) {
        CustomJSONObject data = message.getCustomJSONObject(0);

        Calendar lastAct = socketHandler(this).getCurrentHour();
        lastAct.setTime(getTime(data.getString("actualizacion")));

        int ocupadosCalle, ocupadosZona, id, idZona, totalesCalle;

        id = data.getInt("_id");
        Calle c = databaseHandler(this).getCalle(id);

        ocupadosCalle = data.getInt("ocupados");
        ocupadosZona = data.getInt("ocupadosZona");
        totalesCalle = data.getInt("totales");
        idZona = data.getInt("zona");
        Zona zona = databaseHandler(this).getZona(idZona);

        if (c != null) {
            c.setLastUpdate(lastAct);
            c.setOcupados(ocupadosCalle);
            c.setCapacidad(totalesCalle);

            if (zona != null) {
                zona.setActualizacion(lastAct);
            }
        }

        if (zona != null)
            zona.setOcupados(ocupadosZona);

        // A start by the logged user triggers a refresh of their state. An automatic stop of the
        // current parking id resets the parking view.
        if (data.has("_id_start")) {
            int idUser = data.getInt("_id_user_start");
            if (LoginScreen.isLogged() && idUser == LoginScreen.getId()) {
                getEstadoUsuario();
            }
        } else if (data.has("_id_autostop")) {
            int idStop = data.getInt("_id_autostop");
            if (idStop == MapScreen.id) {
                puntoCambiado();
            }
        }

        pintaTodo();
    }

    /**
     * Sends the request synchronously on the caller's thread; startAparcamientoOnBackground calls
     * it before reading the cost data.
     */
    protected void recuperaEstado(final Calendar horainicio) {
        socketHandler(this).recuperaEstado(Integer.parseInt(tramo), horainicio);
    }

    /**
     * The request is made from an AsyncTask so that the socket call leaves the UI thread.
     */
    @UiThread
    protected void recuperaEstadoOnBackground(final Calendar horainicio) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                socketHandler.recuperaEstado(Integer.parseInt(tramo), horainicio);

                return null;
            }

        }.execute();
    }

    /**
     * Records a successful login and opens the terms screen if they are not accepted; a failed
     * login marks the user logged out. Either way the licence plate label is refreshed.
     */
    protected void resultadoLogin(CustomJSONArray message) {
        CustomJSONObject obj = message.getCustomJSONObject(0);
        CustomJSONObject response = obj.getCustomJSONObject("datos");
        if (response.getBoolean("correcto")) {
            CustomJSONObject usuario = response.getCustomJSONObject("usuario");

            LoginScreen_.setStatus(message);
            boolean terms = usuario.getBoolean("terminos_condiciones");

            if (!terms) {
                Log.d("TERMINOS", "ABRIR VENTANA desde RESULTADO LOGIN");
                TACScreen_.intent(this).start();
            }
        } else {
            LoginScreen_.setLogged(false);
        }

        showMatricula();
    }

    /**
     * Puts a reconnect button in the open drawer. Its click reruns onConnect if the socket is in
     * fact connected, and otherwise replaces socketHandler with a new one for the same servidor
     * and connects it.
     */
    @UiThread
    protected void setDrawerToReconnect() {
        Button reconectar = (Button) View.inflate(this,
                R.layout.drawer_item_reconectar, null);
        reconectar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (socketHandler(MapScreen.this).isConnected()) {
                    onConnect();
                } else {
                    socketHandler = new SocketHandler(MapScreen.this,
                            socketHandler.servidor);
                    socketHandler.conectar();
                }
            }
        });
        content.removeAllViews();

        content.addView(reconectar);
        if (!slidingDrawer.isOpened())
            slidingDrawer.open();
        textViewMatricula.setVisibility(View.GONE);
    }

    /**
     * Shows the first step with the drawer closed, unforced tramos and no projected marker. Any
     * exception, such as one raised before the drawer views exist, is ignored.
     */
    private void setFirstLayout() {
        try {
            content.removeAllViews();

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            content.addView(firstLayout);
            forzarMostradoDeTramos(false);
            removeMarkerPosFixed();
            slidingDrawer.close();

            firstLayout.getLayoutParams().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            textViewTime.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Reuses a single dialog and only updates its message. cancelable takes effect only when the
     * dialog is first created.
     */
    @UiThread
    protected void showDialog(String text, boolean cancelable) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(R.string.app_name);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(cancelable);
            }

            progressDialog.setMessage(text);

            if (!progressDialog.isShowing())
                progressDialog.show();
        } catch (final Exception e) {
        }
    }

    /**
     * INVISIBLE keeps the label's space in the layout when no one is logged in, unlike the GONE
     * used by puntoCambiado.
     */
    @UiThread
    protected void showMatricula() {

        if (LoginScreen_.isLogged()) {
            Vehiculo vehiculo = LoginScreen_.getCurrentVehiculo();
            textViewMatricula.setVisibility(View.VISIBLE);
            textViewMatricula.setText(vehiculo.getMatricula());
        } else {
            textViewMatricula.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses the stored location as the route origin and the marker as the destination, and lets the
     * user choose the app that shows it.
     */
    @UiThread
    protected void showRouteOnGoogleMaps(Marker marker) {
        double sLat = l.getLatitude();
        double sLon = l.getLongitude();

        double dLat = marker.getPosition().latitude;
        double dLon = marker.getPosition().longitude;

        Uri intentUri = Uri
                .parse("http://maps.google.com/maps?saddr="
                        + sLat
                        + ","
                        + sLon
                        + "&daddr="
                        + dLat
                        + ","
                        + dLon);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
        Intent chooser = Intent.createChooser(mapIntent,
                "¿Dónde quieres ver tu posición actual?");
        startActivity(chooser);
    }

    /**
     * Reacts to a change in one calle. At low zoom, or while tramos are forced, only its zona is
     * repainted; otherwise the whole map is redrawn and the calle is animated or recoloured.
     */
    protected void srCalle(CustomJSONArray message) {
        CustomJSONObject obj = message.getCustomJSONObject(0);
        int emisor = obj.getInt("emisor");
        int id = obj.getCustomJSONObject("calle").getInt("_id");
        int num = obj.getInt("num");
        Calle c = databaseHandler(this).getCalle(id);

        if (c != null) {
            if (!pintarTramos() || forzarTramos) { // Zona
                int idZona = c.getZona();
                Zona z = databaseHandler(this).getZona(idZona);
                if (z != null) {
                    pintaUnaZona(z);
                }
            } else { // Calle

                pintaTodo();

                if (num < 0 && emisor == 1) { // Automatico=> animacion +
                                               // cambio de color.
                    animaCalle(c);
                } else { // Manual => cambio de color directo.
                    pintaUnaCalle(c);
                }
            }
        }
    }

    /**
     * Runs in the background. It projects the point onto the tramo, refreshes the cost state for
     * the current hour, and then checks that the tramo allows parking and that the balance covers
     * at least 2 s before asking the server to start.
     */
    @Background
    protected void startAparcamientoOnBackground(LatLng currentPos, final Tramo tr,
            float accuracy) {
        LatLng fixed = MapMatch.getPuntoProyectadoEnTramo(
                currentPos, tr);
        tramo = String.valueOf(tr.getId());
        recuperaEstado(socketHandler(MapScreen.this).getCurrentHour());

        int tipoTramo = -1;

        if (tr.getTipo() != -1) {
            tipoTramo = tr.getTipo();
        } else {
            tipoTramo = CrossOperations
                    .giveMeTipoTramoForTramoIdAndDate(tr.getId(),
                            socketHandler(MapScreen.this).getCurrentHour());
        }

        // Tipo 0 also passes this check; onTramoClicked is what turns tipo 0 away before calling
        // this.
        if (tipoTramo >= 0) {
            if (socketHandler.funcionCosteTiempo != null && socketHandler.funcionCosteTiempo.size() > 0) {
               final double t = (socketHandler.horaFinEstimada.getTimeInMillis() - socketHandler(MapScreen.this).getCurrentHour()
                        .getTimeInMillis());
                Log.d("START-DEBUG", "Hora estimada: " + socketHandler.horaFinEstimada.toString() + " tiempo: " + String.valueOf(t));
                // The estimated end is the balance converted into time. With horaFinEstimada 1.5 s
                // ahead, t is 1500 and the start is refused as insufficient balance.
                if (t < 2000) {
                    showToast("Saldo insuficiente");
                    if (progressDialog != null)
                        hideDialog();
                } else {
                    tramo = String.valueOf(tr.getId());
                    socketHandler(this).start(fixed,
                            accuracy,
                            tr.getId());

                }
            } else {
                // A null or empty cost function is treated as insufficient balance.
                saldoInsuficiente();
            }
        } else {
            showToast("Está prohibido aparcar aquí en este momento");
            if (progressDialog != null)
                hideDialog();
        }

    }

    /**
     * Handles the start reply. A failure resets the countdown, shows the server's errmsg when
     * present and rebuilds the drawer. Success stores the parking, shows thirdLayout, starts the
     * countdown, places the marker and schedules the reminders.
     */
    @UiThread
    protected void startPunto(CustomJSONArray message) {
        CustomJSONObject object = message.getCustomJSONObject(0);

        if (!object.has("correcto") || !object.getBoolean("correcto")) {

            countingDown = false;
            if (progressDialog != null)
                hideDialog();

            if (object.has("correcto") && object.has("errmsg"))
                showToast("Ocurrió un error al iniciar el aparcamiento: " + object.getString("errmsg"));
            else
                showToast("Ocurrió un error al iniciar el aparcamiento. Inténtalo más tarde.");
            init();
        } else {

            CustomJSONObject punto = object.getCustomJSONObject("punto");

            CustomJSONArray loc1 = punto.getCustomJSONArray("locini");
            lonini = loc1.getDouble(0);
            latini = loc1.getDouble(1);

            CustomJSONArray loc2 = punto.getCustomJSONArray("lociniraw");

            lonraw = loc2.getDouble(0);
            latraw = loc2.getDouble(1);

            tramo = String.valueOf(punto.getInt("tramo"));

            id = punto.getInt("_id");

            String hf = punto.getString("horafin");

            horaFin = socketHandler(this).getCurrentHour();
            // The times are parsed through socketHandler.getDate into Calendars from
            // getCurrentHour.
            horaFin.setTime(socketHandler(this).getDate(hf, DateFormats.sdf));

            String hi = punto.getString("horaini");
            horaIni = socketHandler(this).getCurrentHour();
            horaIni.setTime(socketHandler(this).getDate(hi, DateFormats.sdf));

            thirdShown = true;

            forzarMostradoDeTramos(false);

            content.removeAllViews();
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            content.addView(thirdLayout);

            thirdLayout.getLayoutParams().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;

            empiezaCuentaAtras(horaFin);
            if (progressDialog != null)
                hideDialog();
            textViewTime.setVisibility(View.INVISIBLE);

            pintaMarkerProyectado(new LatLng(latini, lonini));
            createNotification(id, horaFin);
        }
    }

    @Background
    protected void startTracking() {
        isTracking = true;
        // After the first call one background thread follows cameraMode until the screen is
        // destroyed. Mode 1 centres once and waits; mode 2 centres every 100 ms.
        while (cameraMode != -1) {
            switch (cameraMode) {
            case 1:
                while (cameraMode == 1) {
                    // Mostrando solo nuestra localización en el mapa.
                    espera(100);
                    // Only posts the centring to the UI thread; this loop itself never touches the
                    // map.
                    centrarEnPosicionActual();
                    while (cameraMode == 1) { // Espera hasta que cambie de
                                               // modo.
                        espera(100);
                    }
                }
                break;
            case 2:
                while (cameraMode == 2) {
                    // Siguiendo la localización con la orientación del dispositivo.
                    centrarEnPosicionActual();
                    espera(100);
                }
                break;
            default:
                // Idles.
                while (cameraMode == 0)
                    // En espera
                    espera(100);
                break;
            }
        }
    }

    /**
     * Asks the server to stop the current parking, using the projected start point and the parking
     * id. bFinalizar calls it only once the cost function is loaded.
     */
    protected void stop() {
       socketHandler(this).stop(new LatLng(latini, lonini), String.valueOf(id));
    }

    /**
     * Saves the stop offline: builds the stop request with the cost up to now, stores it as
     * lastStopCommand for doLogin to resend after the next login, and shows the disconnected
     * state. An IOException is only printed, and nothing is saved.
     */
    @Click(R.id.textViewStop)
    @UiThread
    protected void tvStop() {
        CustomJSONObject stopObject;
        try {
            stopObject = HttpsOperations.getStopPost(lonini, latini, String.valueOf(id),
                    CrossOperations.giveMeCostForEndDate(
                            socketHandler(this).getCurrentHour(),
                            socketHandler.funcionCosteTiempo));
            socketHandler.prefs().edit().lastStopCommand()
                    .put(stopObject.toString()).apply();
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage("Operación guardada localmente. Será enviada en cuanto se restablezca la conexión");
                builder.setCancelable(true);
                builder.show().setCanceledOnTouchOutside(true);
            } catch (Exception e) {
            }
            textViewStop.setVisibility(View.INVISIBLE);

            LoginScreen.setLogged(false);

            getSupportActionBar().setIcon(R.drawable.ic_desconectado);

            setDrawerToReconnect();

            pintaTodo();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes each calle's label and polygon from the map and from the MapUtils indexes. Only
     * calles in databaseHandler's list are visited.
     */
    @UiThread
    protected void vaciaCalles() {
        for (Calle c : databaseHandler(this).getCalles()) {
            if (c != null) {
                Marker m = MapUtils.getCalleMarker(c);
                if (m != null) {
                    m.remove();
                    MapUtils.markersCalle.remove(c.getId());
                }

                Polygon p = MapUtils.getCallePolygon(c);
                if (p != null) {
                    p.remove();
                    MapUtils.polygonsCalle.remove(c.getId());
                }
            }
        }
    }

    /**
     * Removes the markers of anuncios in the shared list together with their index entries;
     * pintaTodosLosAnuncios later rebuilds them.
     */
    @UiThread
    protected void vaciaAnuncios() {
        for (Anuncio a : MapUtils.anuncios) {
            if (a != null) {
                Marker m = MapUtils.getAnuncioMarker(a);
                if (m != null) {
                    m.remove();
                    MapUtils.markersAnuncio.remove(a.getId());
                }
            }
        }
    }

    /**
     * Removes each known tramo's polyline from the map and from the index.
     */
    @UiThread
    protected void vaciaTramos() {
        for (Tramo tr : databaseHandler(this).getTramos()) {
            if (tr != null) {
                Polyline tramo = MapUtils.getTramoPolyline(tr);
                if (tramo != null) {
                    tramo.remove();
                    MapUtils.polylinesTramo.remove(tr.getId());
                }
            }
        }
    }

    /**
     * Zona markers are hidden before removal, and both the marker and the polygon entries leave
     * the indexes.
     */
    @UiThread
    protected void vaciaZonas() {
        for (Zona z : databaseHandler(this).getZonas()) {
            if (z != null) {
                Marker mz = MapUtils.getZonaMarker(z);
                Polygon pz = MapUtils.getZonaPolygon(z);

                if (mz != null) {
                    MapUtils.markersZona.remove(z.getId());
                    mz.setVisible(false);
                    mz.remove();
                }

                if (pz != null) {
                    MapUtils.polygonsZona.remove(z.getId());
                    pz.remove();
                }
            }
        }
    }

    @Background
    protected void waitForLocation(OnLocationFoundCallback callback) {
        // Polls every 10 ms until the location field is set or the screen is destroyed, posting a
        // read to the UI thread on each pass.
        while (l == null && cameraMode != -1) {
            checkLocation();
            espera(10);
        }

        // The callback runs on this background thread. onInfoWindowClick's callback only calls
        // @UiThread methods, which are posted to the main thread.
        if (l != null)
            callback.onLocationFound(l);
    }

    /**
     * Posted 750 ms later, after the centring posted just before it, then passes the anuncio's
     * marker to onMarkerClick to select it.
     */
    @UiThread(delay = 750)
    protected void waitThenClick(Anuncio an) {
        onMarkerClick(MapUtils.getAnuncioMarker(an));
    }
}
