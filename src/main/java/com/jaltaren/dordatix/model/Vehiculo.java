/*
 * Holds a vehicle's id and plate, read from JSON by create or, for an array, by
 * createFromJSONArray, and written back under the same keys by toJSONObject. Both setters are
 * private, so the values are fixed once the factory builds the object. Converting a Vehiculo to a
 * string gives just its plate.
 */
package com.jaltaren.dordatix.model;

import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.ArrayList;

public class Vehiculo extends BlueModel {

    private int id;
    private String matricula;

    @Override
    public CustomJSONObject toJSONObject() {
        final CustomJSONObject obj = new CustomJSONObject();
        obj.put("id", id);
        obj.put("matricula", matricula);
        return obj;
    }

    private Vehiculo(final int id, final String matricula) {
        setId(id);
        setMatricula(matricula);
    }

    /**
     * Returns a plain ArrayList in the array's order, where several other models here use
     * CopyOnWriteArrayList.
     */
    public static ArrayList<Vehiculo> createFromJSONArray(final CustomJSONArray jsonArray) {
        final ArrayList<Vehiculo> vehiculos = new ArrayList<Vehiculo>();
        for (int i = 0; i < jsonArray.length(); i++) {
            vehiculos.add(Vehiculo.create(jsonArray.getCustomJSONObject(i)));
        }
        return vehiculos;
    }

    public static Vehiculo create(final CustomJSONObject object) {
        final int id = object.getInt("id");
        final String matricula = object.getString("matricula");
        return new Vehiculo(id, matricula);
    }

    public int getId() {
        return id;
    }

    private void setId(int id) {
        this.id = id;
    }

    public String getMatricula() {
        return matricula;
    }

    private void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    /**
     * Returns only the plate, so string conversion shows neither the id nor any label.
     */
    @Override
    public String toString() {
        return matricula;
    }
}
