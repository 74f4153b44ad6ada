/*
 * Declares typed preference keys; AndroidAnnotations generates the accessor class from them, which
 * tests use as prefs().key().get() and put(). Booleans with no default annotation read false until
 * written.
 */
package com.jaltaren.dordatix.preferences;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * App preferences, stored in the single file "MyPrefs" (also read by the preference screens).
 */
@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface MyPrefs {

	@DefaultBoolean(true)
	boolean info();

	@DefaultBoolean(true)
	boolean avisos();

	@DefaultBoolean(true)
	boolean anuncios();

	boolean mostrarTramos();

	/**
	 * Reads 1 until a value is written.
	 */
	@DefaultInt(1)
	int type();

	boolean gpsEnabled();

	String lastStartCommand();

	String lastStopCommand();

	boolean cerrarSesion();

	String lastEmail();

	String lastPassword();

	/**
	 * Reads true until written false; the tests write false before launching to start past the
	 * first-run flow.
	 */
	@DefaultBoolean(true)
	boolean firstTime();

	long lastDeviceDate();

	@DefaultBoolean(true)
	boolean notificacionesPush();

	@DefaultBoolean(true)
	boolean not5Minutos();

	@DefaultBoolean(true)
	boolean not10Minutos();

	boolean verTramosYCalles();
}
