/*
 * Single-method listener through which a found Location is passed on.
 */
package com.jaltaren.dordatix.utils;

import android.location.Location;

public interface OnLocationFoundCallback {

	public void onLocationFound(Location location);
}
