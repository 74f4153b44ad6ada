/*
 * Models a street: an id, a name, ordered Punto outline points, a centre coordinate, occupancy
 * counts, a zone and the time of its last update. create reads the same keys that toJSONObject
 * writes, and toJSONObject leaves out occupancy, zone and timestamp. lastUpdate starts at
 * construction time and can be replaced with setLastUpdate. getPorcentajeAlpha and showGrey both
 * measure the gap between lastUpdate and the current clock.
 */
package com.jaltaren.dordatix.model;

import com.google.android.gms.maps.model.LatLng;
import com.socket.json.CustomJSONArray;
import com.socket.json.CustomJSONObject;

import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

public class Calle extends BlueModel{

	/**
	 * Durations are in milliseconds: TIEMPO_MIN is 60000, TIEMPO_MAX 1200000 and
	 * TIEMPO_DESACTUALIZADO 3600000.
	 */
	private static final int UN_MINUTO = 1000*60;
	private static final int MINUTOS_MIN = 1;
	private static final int MINUTOS_MAX = 20;
	private static final int TIEMPO_MIN = UN_MINUTO*MINUTOS_MIN;
	private static final int TIEMPO_MAX = UN_MINUTO*MINUTOS_MAX;
	private static final int PORCENTAJE_ALPHA_MIN = 20;
	private static final int PORCENTAJE_ALPHA_MAX = 100;
	private static final float PORCENTAJE_FACTOR = 4.0F;
	private static final int MINUTOS_DESACTUALIZADO = 60;
	private static final int TIEMPO_DESACTUALIZADO = MINUTOS_DESACTUALIZADO*UN_MINUTO;
	
	private final int id;
	private final String nombre;
	private final CopyOnWriteArrayList<Punto> puntos;
	private final double centroLat;
	private final double centroLon;
	private LatLng latLng;
	private int capacidad;
	private int ocupados;
	private int zona;
	private Calendar lastUpdate;
	
	@Override
	public CustomJSONObject toJSONObject() {
		CustomJSONObject obj = new CustomJSONObject();
		obj.put("id", id);
		obj.put("nombre", nombre);
		
		CustomJSONArray arr = new CustomJSONArray();
		for(Punto p : puntos) {
			arr.put(p.toJSONObject());
		}
		obj.put("puntos", arr);
		obj.put("centro_lon", centroLon);
		obj.put("centro_lat", centroLat);
		
		return obj;
	}

	public int getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}

	public CopyOnWriteArrayList<Punto> getPuntos() {
		return puntos;
	}

	public LatLng getLatLng() {
		if(latLng==null)
			latLng = new LatLng(centroLat, centroLon);
		
		return latLng;
	}

	private Calle(int id, String nombre,
			CopyOnWriteArrayList<Punto> puntos, double centroLat,
			double centroLon) {
		super();
		this.id = id;
		this.nombre = nombre;
		this.puntos = puntos;
		this.centroLat = centroLat;
		this.centroLon = centroLon;
		
		this.lastUpdate = Calendar.getInstance();
	}
	
	public static Calle create(CustomJSONObject obj) {
		try {
			int id = obj.getInt("id");
			String nombre = obj.getString("nombre");
			CopyOnWriteArrayList<Punto> puntos = Punto.createFromJSONArray(obj.getCustomJSONArray("puntos"));
			double centroLat = obj.getDouble("centro_lat");
			double centroLon = obj.getDouble("centro_lon");
			
			return new Calle(id, nombre, puntos, centroLat, centroLon);
		} catch (Exception e) {
			System.out.println("Excepcion creando calle");
			return null;
		}
	}

	public static CopyOnWriteArrayList<Calle> createFromJSONArray(
			CustomJSONArray arr) {
		try {
			CopyOnWriteArrayList<Calle> calles = new CopyOnWriteArrayList<Calle>();
			for(int i=0; i<arr.length(); i++) {
				Calle c = Calle.create(arr.getCustomJSONObject(i));
				// Streets that failed to parse are skipped, so the result can be shorter than the
				// input. If the array access itself throws, the method returns null.
				if(c!=null)
					calles.add(c);
			}
			
			return calles;
		} catch (Exception e) {
			System.out.println("Excepci\u00f3n creando el array de calles");
			return null;
		}
	}

	public int getCapacidad() {
		return capacidad;
	}

	public void setCapacidad(int capacidad) {
		this.capacidad = capacidad;
	}

	public int getOcupados() {
		return ocupados;
	}

	public void setOcupados(int ocupados) {
		this.ocupados = ocupados;
	}

	public void setZona(int zona){
		this.zona = zona;
	}

	public int getZona() {
		return this.zona;
	}
	
	public void setLastUpdate(Calendar lastUpdate){
		this.lastUpdate = lastUpdate;
	}
	
	public int getPorcentajeAlpha(){
		long actual = System.currentTimeMillis();
		long lastT = this.lastUpdate.getTimeInMillis();
		long dif = actual-lastT;
		
		// A gap of up to one minute returns 100, and twenty minutes or more returns 20. In
		// between, the value drops 4 points per minute and is truncated: 90000 ms gives
		// 4*90000/60000 = 6, so 94, and 600000 ms gives 40, so 60. At twenty minutes the formula
		// would also give 20, so both ends meet.
		if( dif <= TIEMPO_MIN)
			return PORCENTAJE_ALPHA_MAX;
		else if (dif>= TIEMPO_MAX)
			return PORCENTAJE_ALPHA_MIN;
		else{
			float deduccion = (PORCENTAJE_FACTOR*dif)/(UN_MINUTO);
			return (int) (PORCENTAJE_ALPHA_MAX-deduccion);
		}
	}
	
	public boolean showGrey(){
		long actual = System.currentTimeMillis();
		long lastT = this.lastUpdate.getTimeInMillis();
		long dif = actual-lastT;
		// This is true once the last update is at least an hour old, well past the twenty minutes
		// where the alpha fade reaches its floor.
		return (dif>=TIEMPO_DESACTUALIZADO);
		
	}

	public Calendar getLastUpdate() {
		return lastUpdate;
	}
	
}
