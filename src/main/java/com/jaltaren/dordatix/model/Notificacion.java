/*
 * Models a user notification with a read flag, title, date, message, type and, for some types, a
 * related code. create builds one from server JSON in which most numbers arrive as strings, and
 * createFromJSONArray collects them in input order. Dates are parsed with one pattern and shown
 * with a second, readable one. compareTo orders notifications newest first.
 */
package com.jaltaren.dordatix.model;

import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Notificacion extends BlueModel implements Comparable<Notificacion>{

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
	/**
	 * Month names come from the default locale, since no Locale is given.
	 */
	private static final SimpleDateFormat legible = new SimpleDateFormat("dd/MMM/yyyy HH:mm");
	
	private int id;
	private boolean leido;
	private String titulo;
	private Date fecha;
	private String mensaje;
	private final int idTipoNotificacion;
	/**
	 * This stays 0 unless the type is 2 or 4.
	 */
	private final int codRelacion;

	private Notificacion(int id, boolean leido, String titulo, Date fecha,
			String mensaje, int idTipoNotificacion) {
		this(id, leido, titulo, fecha, mensaje, idTipoNotificacion, 0);
	}
	
	private Notificacion(int id, boolean leido, String titulo, Date fecha,
			String mensaje, int idTipoNotificacion, int codRelacion) {
		super();
		this.id = id;
		this.leido = leido;
		this.titulo = titulo;
		this.fecha = fecha;
		this.mensaje = mensaje;
		this.idTipoNotificacion = idTipoNotificacion;
		this.codRelacion = codRelacion;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean getLeido() {
		return leido;
	}

	public void setLeido(boolean leido) {
		this.leido = leido;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getFecha() {
		return legible.format(this.fecha);
	}

	public void setFecha(String fecha) throws ParseException {
		this.fecha = sdf.parse(fecha);
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	@Override
	public CustomJSONObject toJSONObject() {
		return null;
	}
	
	public static ArrayList<Notificacion> createFromJSONArray(CustomJSONArray arr) {
		ArrayList<Notificacion> lista = new ArrayList<Notificacion>();
		
		for(int i=0; i<arr.length(); i++) {
			CustomJSONObject obj = arr.getCustomJSONObject(i);
			Notificacion notificacion = Notificacion.create(obj);
			
			lista.add(notificacion);
		}
		
		return lista;
	}
	
	private static Notificacion create(CustomJSONObject obj) {
		System.out.println(obj);
		
		int id = Integer.parseInt(obj.getString("id"));
		// The notification counts as read only when the value is exactly "S". Any other value,
		// lowercase included, means unread.
		boolean leido = obj.getString("leido").equals("S");
		String titulo = obj.getString("titulo");
		Date fecha;
		try {
			fecha = sdf.parse(obj.getString("fecha"));
		} catch (Exception e) {
			// An unparseable date falls back to the current time, so that notification sorts as
			// the newest.
			fecha = Calendar.getInstance().getTime();
		}
		String mensaje = obj.getString("mensaje");
		int idTipoNotificacion = Integer.parseInt(obj.getString("id_tipo_notificacion"));
		
		Notificacion notificacion;
		
		// Only types 2 and 4 read "id_relacion". Every other type uses the six-argument
		// constructor, which sets the code to 0.
		if(idTipoNotificacion==2 || idTipoNotificacion==4) {
			int codRelacion = Integer.parseInt(obj.getString("id_relacion"));
			notificacion = new Notificacion(id, leido, titulo, fecha, mensaje, idTipoNotificacion, codRelacion);
		} else {
			notificacion = new Notificacion(id, leido, titulo, fecha, mensaje, idTipoNotificacion);
		}
		
		return notificacion;
	}

	@Override
	public int compareTo(Notificacion another) {
		try {
			Date fechaPropia = this.fecha;
			Date fechaOtra = another.fecha;
			
			// An earlier date returns 1 and so goes after a later one, which gives descending
			// order. Any exception yields 0, so the pair counts as equal.
			if(fechaPropia.before(fechaOtra))
				return 1;
			else if(fechaPropia.after(fechaOtra))
				return -1;
			else
				return 0;
		} catch (Exception e) {
			return 0;
		}
	}

	public int getIdTipoNotificacion() {
		return idTipoNotificacion;
	}

	public int getCodRelacion() {
		return codRelacion;
	}
	
}
