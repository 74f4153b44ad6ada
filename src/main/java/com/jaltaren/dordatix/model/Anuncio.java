/*
 * Holds one advertisement with titles, an image, a link, a numeric type and a map position. create
 * builds one from a server JSON object, and createFromJSONArray applies create to each element in
 * order and collects the results. The constructor assigns every field through its setter.
 */
package com.jaltaren.dordatix.model;

import com.google.android.gms.maps.model.LatLng;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Representa los anuncios de la BD
 * 
 */
public class Anuncio extends BlueModel {
	private String id;
	private String titulo;
	private String subtitulo;
	private String imagen;
	private String enlace;
	private LatLng pos;
	private int tipo;

	public Anuncio(String id, String titulo, String subtitulo, String imagen,
			String enlace, int tipo, LatLng pos) {
		setId(id);
		setTitulo(titulo);
		setSubtitulo(subtitulo);
		setImagen(imagen);
		setTipo(tipo);
		setEnlace(enlace);
		setPos(pos);
	}

	@Override
	public CustomJSONObject toJSONObject() {
		return null;
	}
	
	/**
	 * The keys differ from the field names: "mensaje" becomes the title and "mensaje2" the
	 * subtitle. Nothing is caught here, so any exception from the JSON accessors reaches the
	 * caller.
	 */
	public static Anuncio create(CustomJSONObject obj) {
		String id = obj.getString("_id");
		String titulo = obj.getString("mensaje");
		String subtitulo = obj.getString("mensaje2");
		String imagen = obj.getString("imagen");
		String enlace = obj.getString("enlace");
		CustomJSONArray centro = obj.getCustomJSONArray("centro");
		int tipo = obj.getInt("tipo");
		// The "centro" pair is stored longitude first, so [-3.7, 40.4] yields LatLng(40.4, -3.7).
		double lat = centro.getDouble(1);
		double lng = centro.getDouble(0);
		LatLng pos = new LatLng(lat, lng);
		
		return new Anuncio(id, titulo, subtitulo, imagen, enlace, tipo, pos);
	}
	
	public static CopyOnWriteArrayList<Anuncio> createFromJSONArray(CustomJSONArray array) {
		CopyOnWriteArrayList<Anuncio> anuncios = new CopyOnWriteArrayList<Anuncio>();
		
		// Exceptions from create are not caught per element, so one bad element ends the whole
		// call.
		for(int i=0; i<array.length(); i++) {
			CustomJSONObject obj = array.getCustomJSONObject(i);
			Anuncio a = create(obj);
			
			anuncios.add(a);
		}
		
		return anuncios;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getSubtitulo() {
		return subtitulo;
	}

	public void setSubtitulo(String subtitulo) {
		this.subtitulo = subtitulo;
	}

	public String getImagen() {
		return imagen;
	}

	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

	public String getEnlace() {
		return enlace;
	}

	public void setEnlace(String enlace) {
		this.enlace = enlace;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public LatLng getPos() {
		return pos;
	}

	public void setPos(LatLng pos) {
		this.pos = pos;
	}

}
