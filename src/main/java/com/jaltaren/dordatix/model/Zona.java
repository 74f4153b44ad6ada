/*
 * Models a parking zone: id, name, centre coordinates and boundary points, all read from JSON,
 * plus capacity, occupied count and last-update time, which are set later and never serialized.
 * getPorcentajeAlpha and showGray compare lastUpdate with the current clock to produce display
 * values. The alpha stays at 100 for the first minute, then drops 4 points per minute and bottoms
 * out at 20 from the 20-minute mark. showGray turns true after 60 minutes. Zones order by id.
 */
package com.jaltaren.dordatix.model;

import com.google.android.gms.maps.model.LatLng;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Zona extends BlueModel implements Comparable<Zona> {

    /**
     * Totales de visualización para el grisado
     */
    private static final int MINUTOS_DESACTUALIZADO = 60;
    /**
     * 60 minutes is 3,600,000 ms, which fits in an int.
     */
    private static final int TIEMPO_DESACTUALIZADO = MINUTOS_DESACTUALIZADO * 60 * 1000;

    /**
     * Máximo y mínimo en tiempo de porcentaje de visualización
     */
    private static final int MINUTOS_MAX = 20;
    /**
     * 20 minutes is 1,200,000 ms; from this elapsed time on, the alpha is left at its minimum.
     */
    private static final int TIEMPO_MAX = MINUTOS_MAX * 60 * 1000;
    private static final int MINUTOS_MIN = 1;
    private static final int TIEMPO_MIN = MINUTOS_MIN * 60 * 1000;

    /**
     * Máximo y mínimo en porcentaje de visualización
     */
    private static final int PORCENTAJE_ALPHA_MAX = 100;
    private static final int PORCENTAJE_ALPHA_MIN = 20;

    /**
     * Total de un minuto en milisegundos para cálculo en función del tiempo y el porcentaje de visualización
     */
    private static final int UN_MINUTO = 60 * 1000;

    /**
     * Factor en función del tiempo y el porcentaje de visualización
     */
    private static final float PORCENTAJE_FACTOR = 4.0F;

    /**
     * getPuntos hands out this same list instance, so changes a caller makes through it change the
     * zone's points and its serialized form.
     */
    private final CopyOnWriteArrayList<Punto> puntos;
    private final int id;
    private final double lat;
    private final double lng;
    private final String nombre;

    private int capacidad;
    private int ocupados;
    /**
     * Stays null until setActualizacion is called; while null, the alpha is the minimum of 20 and
     * showGray is false.
     */
    private Calendar lastUpdate;

    private Zona(final int id, final String nombre, final double lat, final double lng, final CopyOnWriteArrayList<Punto> puntos) {
        this.id = id;
        this.nombre = nombre;
        this.lat = lat;
        this.lng = lng;
        this.puntos = puntos;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public List<Punto> getPuntos() {
        return puntos;
    }

    public LatLng getCentro() {
        return new LatLng(lat, lng);
    }

    public static CopyOnWriteArrayList<Zona> createFromJSONArray(final CustomJSONArray array) {
        final CopyOnWriteArrayList<Zona> zonas = new CopyOnWriteArrayList<Zona>();
        for (int i = 0; i < array.length(); i++) {
            zonas.add(Zona.create(array.getCustomJSONObject(i)));
        }
        return zonas;
    }

    public static Zona create(final CustomJSONObject object) {
        final int id = object.getInt("id");
        final String nombre = object.getString("nombre");
        // Points are parsed through Punto's own factory, keeping the JSON array's order.
        final CopyOnWriteArrayList<Punto> puntos = Punto.createFromJSONArray(object.getCustomJSONArray("puntos"));
        final double lat = object.getDouble("centro_lat");
        final double lon = object.getDouble("centro_lon");
        return new Zona(id, nombre, lat, lon, puntos);
    }

    /**
     * capacidad, ocupados and lastUpdate are not written, so a zone rebuilt from this output has
     * them at 0, 0 and null.
     */
    @Override
    public CustomJSONObject toJSONObject() {
        final CustomJSONObject object = new CustomJSONObject();
        final CustomJSONArray array = new CustomJSONArray();
        for (final Punto p : this.puntos) {
            array.put(p.toJSONObject());
        }
        object.put("puntos", array);
        object.put("id", this.id);
        object.put("centro_lat", this.lat);
        object.put("centro_lon", this.lng);
        object.put("nombre", this.nombre);
        return object;
    }

    @Override
    public int compareTo(final Zona another) {
        return id < another.id ? -1 : (id > another.id ? 1 : 0);
    }

    public int getOcupados() {
        return ocupados;
    }

    public void setOcupados(final int ocupados) {
        this.ocupados = ocupados;
    }

    public int getCapacidad() {
        return capacidad;
    }

    /**
     * Calcula en el momento el valor del AlphaValue en función del tiempo y valores configurados arriba
     *
     * @return el porcentaje de visibilidad (entre 20 y 100)
     */
    public int getPorcentajeAlpha() {
        // The minimum is the default and applies both when there has never been an update and when
        // 20 or more minutes have passed.
        int porcentaje = PORCENTAJE_ALPHA_MIN;
        if (lastUpdate != null) {
            final long tiempoTranscurrido = System.currentTimeMillis() - lastUpdate.getTimeInMillis();
            // Up to and including exactly one minute, the zone is fully opaque.
            if (tiempoTranscurrido <= UN_MINUTO) {
                porcentaje = PORCENTAJE_ALPHA_MAX;
            } else if (tiempoTranscurrido < TIEMPO_MAX) {
                // 100 - (4 * (tiempoTranscurrido / UN_MINUTO))
                float deduccion = (PORCENTAJE_FACTOR * tiempoTranscurrido) / UN_MINUTO;
                porcentaje = (int) (PORCENTAJE_ALPHA_MAX - deduccion);
            }
        }
        return porcentaje;
    }

    public boolean showGray() {
        // Independent of the alpha: between 20 and 60 minutes the alpha is already 20 but this is
        // still false. It is also false when lastUpdate is null.
        return lastUpdate != null && System.currentTimeMillis() - lastUpdate.getTimeInMillis() >= TIEMPO_DESACTUALIZADO;
    }

    public void setCapacidad(final int capacidad) {
        this.capacidad = capacidad;
    }

    /**
     * Stores the Calendar reference itself, so later changes to that object move both the alpha
     * and the gray calculations.
     */
    public void setActualizacion(final Calendar cal) {
        this.lastUpdate = cal;
    }

    public Calendar getActualizacion() {
        return this.lastUpdate;
    }
}
