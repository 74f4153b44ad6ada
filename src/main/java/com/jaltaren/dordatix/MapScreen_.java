package com.jaltaren.dordatix;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jaltaren.dordatix.model.Anuncio;
import com.jaltaren.dordatix.model.Calle;
import com.jaltaren.dordatix.model.Tramo;
import com.jaltaren.dordatix.utils.OnLocationFoundCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.socket.json.CustomJSONArray;

import java.util.Calendar;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of MapScreen that wires views, system services and menu items, and moves many MapScreen
 * methods onto the main thread or a background executor. Start it through intent(...) so this
 * class is the one launched.
 */
public final class MapScreen_
  extends MapScreen
  implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is installed before init_ and super.onCreate, so the listener
        // registered in init_ and the setContentView calls inside super.onCreate both reach
        // onViewChangedNotifier_. The previous notifier is put back afterwards so other screens
        // keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Runs before super.onCreate, so these services are already set when MapScreen.onCreate and
     * anything it calls use them.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        alarmManager = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));
        connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        sm = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
        v = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies after the layout is in place, so onViewChanged can
        // find the new views and bind their click listeners again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Builds an Intent aimed at MapScreen_; starting MapScreen directly would skip the wiring done
     * here.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * The fragment must be attached to an activity, because its activity is used as the Intent's
     * context.
     */
    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only below SDK 5 is the back key turned into onBackPressed here. A repeat count of 0
        // keeps a held key from firing it more than once. The event is still passed to super
        // either way.
        if ((SdkVersionHelper.getSdkInt()< 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_map_screen, menu);

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance at the item; only items it leaves unhandled reach
        // home and profile.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        switch (itemId_) {
            case android.R.id.home:
                homeSelected();
                return true;
            case R.id.profile:
                profileSelected();
                return true;
        }
        // Returning false lets the framework keep dispatching items not matched above.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 rebuilds the map; other codes fall through to super alone.
        switch (requestCode) {
            case 0 :
                initMapa();
                break;
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup is null-checked, so a layout without one of these views simply leaves that
        // action unbound.
        View view;
        view = hasViews.findViewById(R.id.textViewMatricula);
        if (view!= null) {
            view.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    MapScreen_.this.profileSelected();
                }

            }
            );
        }
        view = hasViews.findViewById(R.id.textViewStop);
        if (view!= null) {
            view.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    MapScreen_.this.tvStop();
                }

            }
            );
        }
        view = hasViews.findViewById(R.id.imageButtonSettings);
        if (view!= null) {
            view.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    MapScreen_.this.botonSettings();
                }

            }
            );
        }
        view = hasViews.findViewById(R.id.imageButtonCenter);
        if (view!= null) {
            view.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    MapScreen_.this.cambiarModoDeCamara();
                }

            }
            );
        }
    }

    @Override
    public void addFragments(final List<Anuncio> ans) {
        // Every method posted on handler_ runs later on the main looper, even when called from the
        // main thread, and returns to the caller at once. Map markers, polygons, polylines and
        // views must be touched on that thread. The caller cannot see a result or catch an
        // exception from the real work.
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.addFragments(ans);
            }

        }
        );
    }

    @Override
    public void vaciaZonas() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.vaciaZonas();
            }

        }
        );
    }

    @Override
    public void getEstadoUsuario() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.getEstadoUsuario();
            }

        }
        );
    }

    @Override
    public void centrarEnPosicionActual() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.centrarEnPosicionActual();
            }

        }
        );
    }

    @Override
    public void saldoInsuficiente() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.saldoInsuficiente();
            }

        }
        );
    }

    @Override
    public void initViewsPrimerClick(final LatLng posicionReal, final int index, final List<Tramo> tramos) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.initViewsPrimerClick(posicionReal, index, tramos);
            }

        }
        );
    }

    @Override
    public void borraTodosLosAnuncios() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.borraTodosLosAnuncios();
            }

        }
        );
    }

    @Override
    public void puntoCambiado() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.puntoCambiado();
            }

        }
        );
    }

    @Override
    public void actualizaLabelsSaldo() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.actualizaLabelsSaldo();
            }

        }
        );
    }

    @Override
    public void tvStop() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.tvStop();
            }

        }
        );
    }

    @Override
    public void vaciaTramos() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.vaciaTramos();
            }

        }
        );
    }

    @Override
    public void setDrawerToReconnect() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.setDrawerToReconnect();
            }

        }
        );
    }

    @Override
    public void editaCalleEnMapa(final int id, final PolygonOptions pl, final MarkerOptions mo) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.editaCalleEnMapa(id, pl, mo);
            }

        }
        );
    }

    @Override
    public void editaZonaEnMapa(final int id, final PolygonOptions pl, final MarkerOptions mo) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.editaZonaEnMapa(id, pl, mo);
            }

        }
        );
    }

    @Override
    public void actualizaLabelsTiempo(final long diferencia) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.actualizaLabelsTiempo(diferencia);
            }

        }
        );
    }

    @Override
    public void showDialog(final String text, final boolean cancelable) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.showDialog(text, cancelable);
            }

        }
        );
    }

    @Override
    public void onConnect() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.onConnect();
            }

        }
        );
    }

    @Override
    public void estadoCiudadAgain() {
        // Runs 10000 ms, that is 10 s, after the call. Each call queues one more run, so repeated
        // calls stack up delayed runs.
        handler_.postDelayed(new Runnable() {

            public void run() {
                MapScreen_.super.estadoCiudadAgain();
            }

        }
        , 10000);
    }

    @Override
    public void startPunto(final CustomJSONArray message) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.startPunto(message);
            }

        }
        );
    }

    @Override
    public void datosPunto(final CustomJSONArray message) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.datosPunto(message);
            }

        }
        );
    }

    @Override
    public void pintaMarkerProyectado(final LatLng pos) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.pintaMarkerProyectado(pos);
            }

        }
        );
    }

    @Override
    public void editaAnuncioEnHashMap(final Anuncio anuncio, final MarkerOptions mo) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.editaAnuncioEnHashMap(anuncio, mo);
            }

        }
        );
    }

    @Override
    public void pintaTodosLosAnuncios(final Anuncio anuncioBueno, final boolean manual) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.pintaTodosLosAnuncios(anuncioBueno, manual);
            }

        }
        );
    }

    @Override
    public void editaTramoEnMapa(final int idTramo, final PolylineOptions po) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.editaTramoEnMapa(idTramo, po);
            }

        }
        );
    }

    @Override
    public void repintaMarkerProyectado() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.repintaMarkerProyectado();
            }

        }
        );
    }

    @Override
    public void vaciaMapa() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.vaciaMapa();
            }

        }
        );
    }

    @Override
    public void showRouteOnGoogleMaps(final Marker marker) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.showRouteOnGoogleMaps(marker);
            }

        }
        );
    }

    @Override
    public void waitThenClick(final Anuncio an) {
        // Runs 750 ms after the call, giving the map time to settle before acting on the anuncio.
        handler_.postDelayed(new Runnable() {

            public void run() {
                MapScreen_.super.waitThenClick(an);
            }

        }
        , 750);
    }

    @Override
    public void mensaje(final CustomJSONArray message) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.mensaje(message);
            }

        }
        );
    }

    @Override
    public void recuperaEstadoOnBackground(final Calendar horainicio) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.recuperaEstadoOnBackground(horainicio);
            }

        }
        );
    }

    @Override
    public void actualizaLabelTiempo(final String composicion) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.actualizaLabelTiempo(composicion);
            }

        }
        );
    }

    @Override
    public void showMatricula() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.showMatricula();
            }

        }
        );
    }

    @Override
    public void legalidad(final CustomJSONArray message) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.legalidad(message);
            }

        }
        );
    }

    @Override
    public void doLogin(final CustomJSONArray message) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.doLogin(message);
            }

        }
        );
    }

    @Override
    public void createNotification(final int idAparcamiento, final Calendar horaFin) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.createNotification(idAparcamiento, horaFin);
            }

        }
        );
    }

    @Override
    public void cambiaColorAUnTramo(final int idTramo, final int colorBarra) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.cambiaColorAUnTramo(idTramo, colorBarra);
            }

        }
        );
    }

    @Override
    public void vaciaCalles() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.vaciaCalles();
            }

        }
        );
    }

    @Override
    public void hideDialog() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.hideDialog();
            }

        }
        );
    }

    @Override
    public void centrarEnPosicion(final LatLng posicion) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.centrarEnPosicion(posicion);
            }

        }
        );
    }

    @Override
    public void removeMarkerPosFixed() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.removeMarkerPosFixed();
            }

        }
        );
    }

    @Override
    public void onDisconnect() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.onDisconnect();
            }

        }
        );
    }

    @Override
    public void checkLocation() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.checkLocation();
            }

        }
        );
    }

    @Override
    public void vaciaAnuncios() {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.vaciaAnuncios();
            }

        }
        );
    }

    @Override
    public void handleError(final String message) {
        handler_.post(new Runnable() {

            public void run() {
                MapScreen_.super.handleError(message);
            }

        }
        );
    }

    @Override
    public void pintaUnAnuncio(final Anuncio anuncio, final boolean selected) {
        // Methods sent to BackgroundExecutor run off the main thread, so they must not touch views
        // or map objects directly. Any UI work inside them has to go through the posted methods
        // above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MapScreen_.super.pintaUnAnuncio(anuncio, selected);
                } catch (Throwable e) {
                    // The Throwable is passed to the default uncaught handler, so a failure is
                    // reported as if uncaught instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void waitForLocation(final OnLocationFoundCallback callback) {
        // The wait for a location runs in the background so the main thread is not blocked. The
        // callback is invoked from there, not from the main thread, unless MapScreen says
        // otherwise.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MapScreen_.super.waitForLocation(callback);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void pintaTodo() {
        // pintaTodo runs in the background while the posted methods it may call are queued on the
        // main thread. Their order depends on when each is queued.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MapScreen_.super.pintaTodo();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void puntosPorZonas(final CustomJSONArray message) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MapScreen_.super.puntosPorZonas(message);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void initDataPrimerClick(final LatLng posicionReal) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MapScreen_.super.initDataPrimerClick(posicionReal);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * currentPos, tr and accuracy are captured when the call is made. Later changes by the caller
     * to the same Tramo object are still seen when the task runs.
     */
    @Override
    public void startAparcamientoOnBackground(final LatLng currentPos, final Tramo tr, final float accuracy) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MapScreen_.super.startAparcamientoOnBackground(currentPos, tr, accuracy);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void calculaTipoTramo(final Tramo tr) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MapScreen_.super.calculaTipoTramo(tr);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void listaTramos(final CustomJSONArray message) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MapScreen_.super.listaTramos(message);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void startTracking() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MapScreen_.super.startTracking();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void puntosPorCalles(final CustomJSONArray message) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MapScreen_.super.puntosPorCalles(message);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void infoMultiple(final CustomJSONArray message) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MapScreen_.super.infoMultiple(message);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void alarm(final Calle c) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MapScreen_.super.alarm(c);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void empiezaCuentaAtras(final Calendar endDate) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MapScreen_.super.empiezaCuentaAtras(endDate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builder for the Intent that opens MapScreen_. Exactly one of the two constructors sets the
     * context, and the fragment is kept only when built from a fragment.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, MapScreen_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, MapScreen_.class);
        }

        /**
         * Returns the builder's own Intent, not a copy, so later flags(...) calls also change an
         * Intent already handed out.
         */
        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any flags set earlier rather than adding to them. Starting from a
         * Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK here, or startActivity
         * throws.
         */
        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Always a plain start; no result is sent back, even when built from a fragment.
         */
        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * A fragment is preferred so the result reaches the fragment's onActivityResult. Without
         * one, an Activity context starts for result itself.
         */
        public void startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent_, requestCode);
            } else {
                if (context_ instanceof Activity) {
                    ((Activity) context_).startActivityForResult(intent_, requestCode);
                } else {
                    // A Context that is not an Activity cannot receive a result, so it falls back
                    // to a plain start and requestCode is dropped.
                    context_.startActivity(intent_);
                }
            }
        }

    }

}
