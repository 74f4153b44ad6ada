/*
 * Models a street segment that joins two node ids within a zone, with a capacity, a type and a
 * street name. create builds one from a JSON object, createFromJSONArray builds a list of them,
 * and toJSONObject writes most fields back. After construction, capacity and type can be changed,
 * and occupied places are kept only in memory; free places are capacity minus occupied. A type of
 * -1 is filled in lazily by calculaProximoTipo, which looks it up for the current hour and then
 * caches it. Segments order by id.
 */
package com.jaltaren.dordatix.model;

import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.socket.CrossOperations;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

public class Tramo extends BlueModel implements Comparable<Tramo> {

    private final int id;
    private final int idCalle;
    private final int zona;
    private final int nodo1;
    private final int nodo2;
    private int capacidad;
    /**
     * -1 is the value calculaProximoTipo checks for. The constructor always overwrites this
     * initializer with the parsed value, so tipo is -1 only when the JSON or setTipo supplies -1.
     */
    private int tipo = -1;
    /**
     * Not read from or written to JSON, so every new Tramo starts at 0 until setPlazasOcupadas is
     * called.
     */
    private int plazasOcupadas = 0;
    private final String nombreCalle;


    private Tramo(final int id, final int idCalle, final int nodo1, final int nodo2, final int zona, final int capacidad,
                  final int tipo, final String nombreCalle) {
        this.id = id;
        this.idCalle = idCalle;
        this.nodo1 = nodo1;
        this.nodo2 = nodo2;
        this.zona = zona;
        this.capacidad = capacidad;
        this.tipo = tipo;
        this.nombreCalle = nombreCalle;
    }

    public int getId() {
        return id;
    }

    /**
     * Each call resolves both node ids through the shared databaseHandler, with nothing cached;
     * index 0 is nodo1 and index 1 is nodo2.
     */
    public Nodo[] getNodos() {
        return new Nodo[]{DordaTixActivity.databaseHandler.getNodo(nodo1), DordaTixActivity.databaseHandler.getNodo(nodo2)};
    }

    public int getZona() {
        return zona;
    }

    public int getCapacidad() {
        return capacidad;
    }

    public int getTipo() {
        return tipo;
    }

    /**
     * When tipo is -1, asks CrossOperations for this id at the socket handler's current hour and
     * stores the answer, so later calls return it without a new lookup even after the hour
     * changes. If the lookup itself returns -1, the next call asks again.
     */
    public int calculaProximoTipo() {
        if (tipo == -1) {
            final int tipoTramo = CrossOperations.giveMeTipoTramoForTramoIdAndDate(this.id, DordaTixActivity.socketHandler.getCurrentHour());
            tipo = tipoTramo;
            return tipoTramo;
        } else
            return tipo;
    }


    /**
     * Keeps the JSON array order; an empty array gives an empty list.
     */
    public static CopyOnWriteArrayList<Tramo> createFromJSONArray(final CustomJSONArray array) {
        final CopyOnWriteArrayList<Tramo> tramos = new CopyOnWriteArrayList<Tramo>();
        for (int i = 0; i < array.length(); i++) {
            tramos.add(Tramo.create(array.getCustomJSONObject(i)));
        }
        return tramos;
    }

    public static Tramo create(final CustomJSONObject object) {
        final int id = object.getInt("id");
        final int idCalle = object.getInt("id_calle");
        final int nodo1 = object.getInt("nodo1");
        final int nodo2 = object.getInt("nodo2");
        final int zona = object.getInt("zona");
        final int capacidad = object.getInt("capacidad");
        final int tipo = object.getInt("tipo");
        // Only calle is optional; when it is absent the name falls back to "DordaTix".
        final String calle = object.optString("calle", "DordaTix");
        return new Tramo(id, idCalle, nodo1, nodo2, zona, capacidad, tipo, calle);
    }

    /**
     * nombreCalle and plazasOcupadas are not written, so rebuilding from this output with create
     * yields the "DordaTix" name and 0 occupied places.
     */
    @Override
    public CustomJSONObject toJSONObject() {
        final CustomJSONObject object = new CustomJSONObject();
        object.put("id", this.id);
        object.put("nodo1", this.nodo1);
        object.put("nodo2", this.nodo2);
        object.put("zona", this.zona);
        object.put("id_calle", this.idCalle);
        object.put("capacidad", this.capacidad);
        object.put("tipo", this.tipo);
        return object;
    }


    public int getIdCalle() {
        return idCalle;
    }

    public int getPlazasOcupadas() {
        return plazasOcupadas;
    }

    public void setPlazasOcupadas(int plazasOcupadas) {
        this.plazasOcupadas = plazasOcupadas;
    }

    /**
     * Not clamped, so capacidad 10 with 12 occupied gives -2.
     */
    public int getPlazasLibres() {
        return getCapacidad() - getPlazasOcupadas();
    }

    /**
     * Orders by id only and compares instead of subtracting, so extreme ids such as
     * Integer.MIN_VALUE cannot overflow the result.
     */
    @Override
    public int compareTo(final Tramo another) {
        return id < another.id ? -1 : (id > another.id ? 1 : 0);
    }

    public void setCapacidad(final int capacidad) {
        this.capacidad = capacidad;
    }

    public void setTipo(final int tipo) {
        this.tipo = tipo;
    }

    public String getNombreCalle() {
        return nombreCalle;
    }
}
