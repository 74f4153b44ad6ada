/*
 * Describes a cost type: id, time limit, colour text, type label and an ordered list of Coste
 * steps, read from JSON by create and written back by toJSONObject. The time limit is stored as
 * the JSON value multiplied by 60 and divided by 60 again on output, so getLimiteTiempo works on
 * the scaled figure. The list keeps the JSON array's order in both directions. createFromJSONArray
 * builds these objects in order.
 */
package com.jaltaren.dordatix.model.costes;

import com.jaltaren.dordatix.model.BlueModel;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class TipoCoste extends BlueModel {

    private final int id;
    private final int limiteTiempo;
    private final String color;
    private final String tipo;
    private final ArrayList<Coste> costes;

    private TipoCoste(final int id, final int limiteTiempo, final String color, final String tipo, final ArrayList<Coste> costes) {
        this.id = id;
        this.limiteTiempo = limiteTiempo;
        this.color = color;
        this.tipo = tipo;
        this.costes = costes;
    }

    public static TipoCoste create(final CustomJSONObject object) {
        final int id = object.getInt("id");
        // 30 in the JSON is stored as 1800. Because the stored value is always a multiple of 60,
        // dividing it back in toJSONObject returns exactly 30.
        final int limiteTiempo = object.getInt("limite_tiempo") * 60;
        final String color = object.getString("color");
        final String tipo = object.getString("tipo");
        final ArrayList<Coste> costes = Coste.createFromJSONArray(object.getCustomJSONArray("costes"));
        return new TipoCoste(id, limiteTiempo, color, tipo, costes);
    }

    public static CopyOnWriteArrayList<TipoCoste> createFromJSONArray(final CustomJSONArray array) {
        final CopyOnWriteArrayList<TipoCoste> costes = new CopyOnWriteArrayList<TipoCoste>();
        for (int i = 0; i < array.length(); i++) {
            costes.add(TipoCoste.create(array.getCustomJSONObject(i)));
        }
        return costes;
    }

    public int getId() {
        return id;
    }

    public int getLimiteTiempo() {
        return limiteTiempo;
    }

    public String getColor() {
        return color;
    }

    public String getTipo() {
        return tipo;
    }

    /**
     * Returns the internal list, so changes made through it also change what toJSONObject writes.
     */
    public ArrayList<Coste> getCostes() {
        return costes;
    }

    @Override
    public CustomJSONObject toJSONObject() {
        final CustomJSONObject object = new CustomJSONObject();
        object.put("id", this.id);
        object.put("limite_tiempo", this.limiteTiempo / 60);
        object.put("color", this.color);
        object.put("tipo", this.tipo);
        final CustomJSONArray array = new CustomJSONArray();
        // Serializes each step with Coste.toJSONObject, keeping the list order.
        for (final Coste coste : this.costes) {
            array.put(coste.toJSONObject());
        }
        object.put("costes", array);
        return object;
    }
}
