/*
 * Pairs a float value with a date string. It is read from and written to JSON under "est" and
 * "fec", and getFec turns the string into a Calendar on demand.
 */
package com.jaltaren.dordatix.model;

import com.jaltaren.dordatix.utils.DateFormats;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

public class Linea extends BlueModel{

	// The app's shared server-date format, which takes one call at a time from any thread.
	private static final SimpleDateFormat sdf = DateFormats.sdf;
	
	private final float est;
	//fec es una fecha con el formato yyyy:MM:dd:HH:mm:ss
	private final String fec;
	
	public Linea(int est, String fec) {
		// Integer values are widened to float. create always comes through here because it reads
		// "est" as an int.
		this((float)est, fec);
	}

	public Linea(float est, String fec) {
		super();
		this.est = est;
		this.fec = fec;
	}
	
	public static Linea create(CustomJSONObject obj) {
		int est = obj.getInt("est");
		String fec = obj.getString("fec");
		
		return new Linea(est, fec);
	}
	
	public static CopyOnWriteArrayList<Linea> createFromJSONArray(CustomJSONArray arr) {
		CopyOnWriteArrayList<Linea> lineas = new CopyOnWriteArrayList<Linea>();
		
		for(int i=0; i<arr.length(); i++) {
			Linea l = Linea.create(arr.getCustomJSONObject(i));
			lineas.add(l);
		}
		
		return lineas;
	}

	@Override
	public CustomJSONObject toJSONObject() {
		CustomJSONObject obj = new CustomJSONObject();
		
		obj.put("est", est);
		obj.put("fec", fec);
		
		return obj;
	}

	public float getEst() {
		return this.est;
	}
	
	/**
	 * This parses on every call and returns a new Calendar, or null when the stored string does
	 * not match the shared format.
	 */
	public Calendar getFec(){
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(sdf.parse(this.fec));
			return c;
		} catch (Exception e) {
			return null;
		}
	}
	
}
