/*
 * Immutable outline point with an order number and a coordinate. Points are built from JSON one
 * element at a time, and createFromJSONArray keeps them in input order.
 */
package com.jaltaren.dordatix.model;

import com.google.android.gms.maps.model.LatLng;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

public class Punto extends BlueModel{

	private final int orden;
	private final double lat;
	private final double lng;
	
	private Punto(int orden, double lat, double lng) {
		super();
		this.orden = orden;
		this.lat = lat;
		this.lng = lng;
	}
	
	public int getOrden() {
		return orden;
	}

	public LatLng getLatLng() {
		// Returns a new LatLng on each call.
		return new LatLng(this.lat, this.lng);
	}

	public static Punto create(CustomJSONObject obj) {
		// The order is accepted under either "orden" or "n_orden". toJSONObject writes "orden", so
		// its output can be read back here.
		int orden = obj.has("orden") ? obj.getInt("orden") : obj.getInt("n_orden");
		double lat = obj.getDouble("d_latitud");
		double lng = obj.getDouble("d_longitud");
		
		return new Punto(orden, lat, lng);
	}
	
	public static CopyOnWriteArrayList<Punto> createFromJSONArray(CustomJSONArray arr) {
		CopyOnWriteArrayList<Punto> puntos = new CopyOnWriteArrayList<Punto>();
		
		for(int i=0; i<arr.length(); i++) {
			CustomJSONObject obj = arr.getCustomJSONObject(i);
			Punto p = Punto.create(obj);
			
			puntos.add(p);
		}
		
		return puntos;
	}

	@Override
	public CustomJSONObject toJSONObject() {
		CustomJSONObject obj = new CustomJSONObject();
		
		obj.put("d_latitud", this.lat);
		obj.put("d_longitud", this.lng);
		obj.put("orden", this.orden);
		
		return obj;
	}
	
}
