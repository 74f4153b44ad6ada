/*
 * Edits map and notification settings stored in socketHandler's preferences. The four map-type
 * toggle buttons act as one exclusive choice, stored as a code: 1 hybrid, 2 map, 3 satellite, 4
 * dark. setCheckedButton loads the stored values into the controls after the views are bound.
 * Every toggle or checkbox click then calls buildprefs, which reads all the controls back and
 * writes every preference at once.
 */
package com.jaltaren.dordatix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.socket.json.CustomJSONArray;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_settings_screen)
public class SettingsScreen extends DordaTixActivity{
	
	@ViewById
	protected ToggleButton buttonMap, buttonHybrid, buttonSatellite, buttonDark;
	@ViewById
	protected CheckBox checkBoxAvisos, checkBoxAnuncios, checkBoxInformacion, checkBoxCapacidad;

	public boolean avisos, anuncios, sitiosLibres, info, capacidad;
	/**
	 * Last saved map-type code, shared statically; -1 until buildprefs first runs.
	 */
	public static int tipoMapa = -1;
	
	@OptionsItem
	protected void homeSelected(){
		finish();
	}

	@AfterViews
	protected void setCheckedButton(){
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Missing anuncios, avisos and info values default to true.
		anuncios = socketHandler.prefs().anuncios().getOr(true);
		avisos = socketHandler.prefs().avisos().getOr(true);
		info = socketHandler.prefs().info().getOr(true);
		sitiosLibres = socketHandler.prefs().verTramosYCalles().get();
		// The capacity checkbox shows the inverse of mostrarTramos; a missing value reads as
		// false, so the box starts checked.
		capacidad = !socketHandler.prefs().mostrarTramos().getOr(false);
		// Any code other than 2, 3 or 4, including 1, checks the hybrid button.
		switch (socketHandler.prefs().type().get()) {
		case 2:
			buttonSatellite.setChecked(false);
			buttonHybrid.setChecked(false);
			buttonMap.setChecked(true);
			buttonDark.setChecked(false);
			break;
		case 3:
			buttonSatellite.setChecked(true);
			buttonMap.setChecked(false);
			buttonHybrid.setChecked(false);
			buttonDark.setChecked(false);
			break;
		case 4:
			buttonSatellite.setChecked(false);
			buttonMap.setChecked(false);
			buttonHybrid.setChecked(false);
			buttonDark.setChecked(true);
			break;
		default://1
			buttonMap.setChecked(false);
			buttonSatellite.setChecked(false);
			buttonHybrid.setChecked(true);
			buttonDark.setChecked(false);
			break;
		}
		checkBoxAvisos.setChecked(avisos);
		checkBoxAnuncios.setChecked(anuncios);
		checkBoxInformacion.setChecked(info);
		checkBoxCapacidad.setChecked(capacidad);
	}
	
	@Click(R.id.buttonMap)
	protected void buttonMap(){
		// A ToggleButton flips its own state on click, so the tapped one is set back to true;
		// tapping the selected button keeps it selected.
		buttonHybrid.setChecked(false);
		buttonDark.setChecked(false);
		buttonSatellite.setChecked(false);
		buttonMap.setChecked(true);
		buildprefs();
	}
	
	@Click(R.id.buttonHybrid)
	protected void buttonHybrid(){
		buttonHybrid.setChecked(true);
		buttonDark.setChecked(false);
		buttonSatellite.setChecked(false);
		buttonMap.setChecked(false);
		buildprefs();
	}
	
	@Click(R.id.buttonSatellite)
	protected void buttonSatellite(){
		buttonHybrid.setChecked(false);
		buttonDark.setChecked(false);
		buttonSatellite.setChecked(true);
		buttonMap.setChecked(false);
		buildprefs();
	}
	
	@Click(R.id.buttonDark)
	protected void buttonDark(){
		// Dark needs confirmation. The dialog cannot be cancelled, so one of its two buttons
		// decides, and No falls back to the plain map, code 2.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("DordaTix");
		dialog.setMessage("El tema Dark no es un tema por defecto de Google Maps. Para mostrarlo, es necesario descargar su contenido y guardarlo en el dispositivo, lo cual puede ocupar varios MB.\n\n ¿Activar el tema Dark?");
		dialog.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				buttonHybrid.setChecked(false);
				buttonDark.setChecked(true);
				buttonSatellite.setChecked(false);
				buttonMap.setChecked(false);
				buildprefs();
			}
		});
		dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				buttonHybrid.setChecked(false);
				buttonDark.setChecked(false);
				buttonSatellite.setChecked(false);
				buttonMap.setChecked(true);
				buildprefs();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Click({R.id.checkBoxAnuncios, R.id.checkBoxAvisos, R.id.checkBoxInformacion, R.id.checkBoxCapacidad})
	protected void buildprefs() {
		anuncios = checkBoxAnuncios.isChecked();
		avisos = checkBoxAvisos.isChecked();
		info = checkBoxInformacion.isChecked();
		// Inverted again on the way back, keeping the box the opposite of mostrarTramos.
		capacidad = !checkBoxCapacidad.isChecked();
		socketHandler.prefs().anuncios().put(anuncios);
		socketHandler.prefs().avisos().put(avisos);
		socketHandler.prefs().info().put(info);
		// sitiosLibres has no control here, so the loaded value is written back unchanged.
		socketHandler.prefs().verTramosYCalles().put(sitiosLibres);
		socketHandler.prefs().mostrarTramos().put(capacidad);
		// Checked in the order map, satellite, hybrid; with none checked, the code falls to 4,
		// dark.
		if(buttonMap.isChecked()){
			tipoMapa = 2;
		}else if(buttonSatellite.isChecked()){
			tipoMapa = 3;
		}else if(buttonHybrid.isChecked()){
			tipoMapa = 1;
		}else{
			tipoMapa = 4;
		}
		socketHandler.prefs().type().put(tipoMapa);
		socketHandler.prefs().edit().apply();
	}
	
	@Override
	public void on(String event, CustomJSONArray message) {
		if(event.equals("mensaje")){
			if(message.getCustomJSONObject(0).getString("mensaje").equals("Desconectado.")){
			    LoginScreen.setLogged(false);
			    finish();
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.come_from_behind, R.anim.slide_out_right);
	}
	
}
