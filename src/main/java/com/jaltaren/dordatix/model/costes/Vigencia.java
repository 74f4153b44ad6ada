/*
 * Holds a validity period: an id with start and end hours kept as strings. create reads the three
 * keys, createFromJSONArray keeps the array's order, and toJSONObject writes the same keys back
 * with unchanged values.
 */
package com.jaltaren.dordatix.model.costes;

import com.jaltaren.dordatix.model.BlueModel;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

public class Vigencia extends BlueModel {

	private final int id;
	/**
	 * Both hours are kept exactly as received; nothing in this class parses, validates or compares
	 * them.
	 */
	private final String horaInicio;
	private final String horaFin;

	private Vigencia(final int id, final String horaInicio, final String horaFin) {
		this.id = id;
		this.horaInicio = horaInicio;
		this.horaFin = horaFin;
	}

	public static Vigencia create(final CustomJSONObject object) {
		final String horaInicio = object.getString("hora_inicio");
		final String horaFin = object.getString("hora_fin");
		final int id = object.getInt("id");
		return new Vigencia(id, horaInicio, horaFin);
	}

	public static CopyOnWriteArrayList<Vigencia> createFromJSONArray(final CustomJSONArray array) {
		final CopyOnWriteArrayList<Vigencia> vigencias = new CopyOnWriteArrayList<Vigencia>();
		for (int i = 0; i < array.length(); i++) {
			vigencias.add(Vigencia.create(array.getCustomJSONObject(i)));
		}
		return vigencias;
	}

	public int getId() {
		return id;
	}

	public String getHoraInicio() {
		return horaInicio;
	}

	public String getHoraFin() {
		return horaFin;
	}

	@Override
	public CustomJSONObject toJSONObject() {
		final CustomJSONObject object = new CustomJSONObject();
		object.put("hora_inicio", this.horaInicio);
		object.put("hora_fin", this.horaFin);
		object.put("id", this.id);
		return object;
	}

}
