/*
 * Represents one price step: an integer amount in hundredths of a euro together with a number of
 * minutes. It is read from and written to JSON under the same two keys, and can be shown as a
 * float, as formatted text, or with the minutes turned into seconds. createFromJSONArray builds
 * the ordered list that TipoCoste holds.
 */
package com.jaltaren.dordatix.model.costes;

import com.jaltaren.dordatix.model.BlueModel;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.ArrayList;

public class Coste extends BlueModel {

	final int coste;
	final int minutos;

	private Coste(final int coste, final int minutos) {
		this.coste = coste;
		this.minutos = minutos;
	}

	@Override
	public CustomJSONObject toJSONObject() {
		final CustomJSONObject object = new CustomJSONObject();
		object.put("coste", coste);
		object.put("minutos", minutos);
		return object;
	}

	public float getCosteEuros() {
		return this.coste / (float) 100;
	}

	/**
	 * Splits the amount into whole euros and a remainder by integer division, so 205 becomes
	 * "2.05€" and 1230 becomes "12.30€".
	 */
	public String getCosteEurosVisible() {
		final StringBuilder str = new StringBuilder();
		final int costeEuros = coste / 100;
		final int costeCentimos = coste - (costeEuros * 100);
		str.append(costeEuros);
		str.append(".");
		// Pads single-digit cents so that 5 cents prints as "05" instead of "5".
		if (costeCentimos < 10)
            str.append(0);
		str.append(costeCentimos);
		str.append("€");
		return str.toString();
	}

	public int getMinutos() {
		return minutos;
	}

	/**
	 * Minutes times 60, so 15 gives 900.
	 */
	public int getSegundos() {
		return this.minutos * 60;
	}

	public static Coste create(final CustomJSONObject object) {
		final int coste = object.getInt("coste");
		final int minutos = object.getInt("minutos");
		return new Coste(coste, minutos);
	}

	public static ArrayList<Coste> createFromJSONArray(final CustomJSONArray array) {
		final ArrayList<Coste> costes = new ArrayList<Coste>();
		for (int i = 0; i < array.length(); i++) {
			costes.add(Coste.create(array.getCustomJSONObject(i)));
		}
		return costes;
	}

}
