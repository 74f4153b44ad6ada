/*
 * Represents one past parking record: street name, start and end times, cost in cents and starting
 * position, read from server JSON. fromJSONArray calls create for each element and keeps only
 * non-null results. create resolves the street id to a name through the DatabaseHandler and parses
 * dates with the shared static format.
 */
package com.jaltaren.dordatix.model;

import com.jaltaren.dordatix.preferences.DatabaseHandler;
import com.google.android.gms.maps.model.LatLng;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Historico extends BlueModel {

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
	
	private final String nombreCalle;
	private final Calendar fechaFin;
	private final Calendar fechaInicio;
	private final int coste;
	private final LatLng posicion;
	
	@Override
	public CustomJSONObject toJSONObject() {
		return null;
	}

	private Historico(String nombreCalle, Calendar fechaFin,
			Calendar fechaInicio, int coste, LatLng posicion) {
		super();
		this.nombreCalle = nombreCalle;
		this.fechaFin = fechaFin;
		this.fechaInicio = fechaInicio;
		this.coste = coste;
		this.posicion = posicion;
	}

	public static ArrayList<Historico> fromJSONArray(CustomJSONArray arr, DatabaseHandler dh) {
		ArrayList<Historico> historicos = new ArrayList<Historico>();
		
		for(int i=0; i<arr.length(); i++) {
			Historico h = Historico.create(arr.getCustomJSONObject(i), dh);
			
			if(h!=null)
				historicos.add(h);
		}
		
		return historicos;
	}
	
	private static Historico create(CustomJSONObject obj, DatabaseHandler dh) {
		try {
			// The street id arrives as a string. An id the database does not know falls back to
			// "Calle desconocida" below.
			int idCalle = Integer.parseInt(obj.getString("id_calle"));
			Calle c = dh.getCalle(idCalle);
			String coste = obj.optString("importe", "-1");
			// Dropping the point turns "2.50" into "250" cents. A missing "importe" uses "-1", and
			// text that still is not an integer leaves the cost at -1.
			String costeCentimos = coste.replace(".", "");
			int importeCentimos = -1;
			try {
				importeCentimos = Integer.parseInt(costeCentimos);
			} catch (NumberFormatException e) {
				
			}
			// parseDate returns null for an unparseable date, so these Calendars may be null
			// without create failing.
			Calendar fechaInicio = Historico.parseDate(obj.getString("f_inicio"));
			Calendar fechaFin = Historico.parseDate(obj.getString("f_fin"));
			double lon = Double.parseDouble(obj.getString("d_longitud_inicio"));
			double lat = Double.parseDouble(obj.getString("d_latitud_inicio"));
			LatLng posicion = new LatLng(lat, lon);
			
			Historico historico;
			
			if(c!=null) {
				String nombreCalle = c.getNombre();
				historico = new Historico(nombreCalle, fechaFin, fechaInicio, importeCentimos, posicion);
			} else {
				historico = new Historico("Calle desconocida", fechaFin, fechaInicio, importeCentimos, posicion);
			}
			
			return historico;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static Calendar parseDate(String s) {
		try {
			Calendar res = Calendar.getInstance();
			res.setTime(sdf.parse(s));
			
			return res;
		} catch (Exception e) {
			return null;
		}
	}

	public String getNombreCalle() {
		return nombreCalle;
	}

	public Calendar getFechaFin() {
		return fechaFin;
	}

	public Calendar getFechaInicio() {
		return fechaInicio;
	}

	public int getCoste() {
		return coste;
	}

	public LatLng getPosicion() {
		return posicion;
	}
}
