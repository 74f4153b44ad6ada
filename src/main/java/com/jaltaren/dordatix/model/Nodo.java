/*
 * Immutable node with an integer id and a coordinate, read from and written to JSON under
 * "latitud", "longitud" and "id", so toJSONObject output can be fed back into create. Nodes sort
 * by id.
 */
package com.jaltaren.dordatix.model;

import com.google.android.gms.maps.model.LatLng;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

public class Nodo extends BlueModel implements Comparable<Nodo>{

	private final int id;
	private final double lat;
	private final double lng;
	
	private Nodo(int id, double lat, double lng) {
		super();
		this.lat = lat;
		this.lng = lng;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public LatLng getLatLng() {
		// A new LatLng is built from the stored doubles on each call.
		return new LatLng(this.lat, this.lng);
	}

	public static Nodo create(CustomJSONObject obj) {
		double latitud = obj.getDouble("latitud");
		double longitud = obj.getDouble("longitud");
		int id = obj.getInt("id");
		
		return new Nodo(id, latitud, longitud);
	}
	
	public static CopyOnWriteArrayList<Nodo> createFromJSONArray(CustomJSONArray arr) {
		CopyOnWriteArrayList<Nodo> nodos = new CopyOnWriteArrayList<Nodo>();
		
		for(int i=0; i<arr.length(); i++) {
			Nodo n = Nodo.create(arr.getCustomJSONObject(i));
			
			nodos.add(n);
		}
		
		return nodos;
	}

	@Override
	public CustomJSONObject toJSONObject() {
		CustomJSONObject obj = new CustomJSONObject();
		
		obj.put("latitud", lat);
		obj.put("longitud", lng);
		obj.put("id", this.id);
		
		return obj;
	}

	@Override
	public int compareTo(Nodo another) {
		// Sorts by id in ascending order. Nodes with equal ids compare as 0 whatever their
		// coordinates.
		return this.id < another.id ? -1 
								: this.id > another.id ? 1
										: 0;
	}
	
}
