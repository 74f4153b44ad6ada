/*
 * Settings screen built from four checkboxes that mirror the stored preferences in
 * socketHandler.prefs(). init copies the stored values into the checkboxes once the views are
 * bound. finish writes them back, so leaving through the home button, the back key or a disconnect
 * all save the current choices.
 */
package com.jaltaren.dordatix;

import android.widget.CheckBox;

import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.socket.json.CustomJSONArray;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_preferencias_screen)
public class PreferenciasScreen extends DordaTixActivity{

	@ViewById CheckBox checkBoxFiveMinutes;
	
	@ViewById CheckBox checkBoxTenMinutes;
	
	@ViewById CheckBox checkBoxLogOut;
	
	@ViewById CheckBox checkBoxNotificacionesPush;
	
	/**
	 * Public copies of the checkbox states, filled by finish just before they are stored.
	 */
	public boolean cincoMinutos;
	
	public boolean diezMinutos;
	
	public boolean logOut;
	
	public boolean notificaciones;
	
	@AfterViews
	protected void init(){

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		checkBoxFiveMinutes.setChecked(socketHandler.prefs().not5Minutos().get());
		checkBoxTenMinutes.setChecked(socketHandler.prefs().not10Minutos().get());
		checkBoxLogOut.setChecked(socketHandler.prefs().cerrarSesion().get());
		checkBoxNotificacionesPush.setChecked(socketHandler.prefs().notificacionesPush().get());
		
	}
	
	@OptionsItem
	protected void homeSelected(){
		finish();
	}
	
	@Override
	public void on(String event, CustomJSONArray message) {}

	@Override
	public void onDisconnect() {
		finish();
	}
	
	@Override
	public void finish(){
		
		// Read before super.finish so the values are taken while the views are still attached.
		this.logOut = checkBoxLogOut.isChecked();
		this.notificaciones = checkBoxNotificacionesPush.isChecked();
		this.cincoMinutos = checkBoxFiveMinutes.isChecked();
		this.diezMinutos = checkBoxTenMinutes.isChecked();
		
		socketHandler.prefs().cerrarSesion().put(this.logOut);
		socketHandler.prefs().notificacionesPush().put(this.notificaciones);
		socketHandler.prefs().not5Minutos().put(this.cincoMinutos);
		socketHandler.prefs().not10Minutos().put(this.diezMinutos);
		
		
		socketHandler.prefs().edit().apply();
		
		super.finish();
		
		// Runs after super.finish so the exit animation replaces the default transition.
		overridePendingTransition(R.anim.come_from_behind, R.anim.slide_out_right);
	}
	
	@Click(R.id.buttonTutorial)
	protected void tutorial(){
		TutorialScreen_.intent(this).start();
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.go_behind);
	}

}
