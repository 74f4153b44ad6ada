package com.jaltaren.dordatix.model;

import com.socket.json.CustomJSONObject;

/**
 * Clase para representar objetos de modelo como son los vehículos, calles, etc..
 * 
 */
public abstract class BlueModel {
	
	/**
	 * Convierte el objeto a JSON
	 * 
	 * @return
	 */
	public abstract CustomJSONObject toJSONObject();
	
	/**
	 * Falls back to Object's default form when toJSONObject returns null or throws, since several
	 * subclasses return null.
	 */
	@Override
	public String toString() {
		try {
			CustomJSONObject obj = toJSONObject();
			return obj.toString(1);
		} catch (Exception e) {
			return super.toString();
		}
	}
}
