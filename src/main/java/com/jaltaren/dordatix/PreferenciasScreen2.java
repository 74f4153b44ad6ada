/*
 * Preference-framework settings screen that stores its checkboxes in the shared preferences file
 * named by SHARED_PREF_NAME. onCreate points the preference manager at that file before loading
 * the XML, so each checkbox shows the stored value for its key. onPause copies the four checkbox
 * states into the same file through the generated MyPrefs_ editor. The tutorial entry opens
 * TutorialScreen_.
 */
package com.jaltaren.dordatix;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jaltaren.dordatix.preferences.MyPrefs_;

public class PreferenciasScreen2 extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener{

	private static final String SHARED_PREF_NAME = "MyPrefs";

	private CheckBoxPreference prefNot10Minutos;
	
	private CheckBoxPreference prefNot5Minutos;
	
	private CheckBoxPreference prefCerrarSesion;
	
	private CheckBoxPreference prefNotificacionesPush;
	
	private Preference prefTutorial;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Must come before addPreferencesFromResource, otherwise the preferences would be bound to
		// the default shared preferences file.
		getPreferenceManager().setSharedPreferencesName(SHARED_PREF_NAME);
		
		addPreferencesFromResource(R.xml.preferences);
		
		prefTutorial = findPreference("tutorial");
		
		// The keys must match those in R.xml.preferences, or the cast lookup returns null and
		// later isChecked calls fail.
		prefNot10Minutos = findCheckBoxPreference("not10Minutos");
		prefNot5Minutos = findCheckBoxPreference("not5Minutos");
		prefCerrarSesion = findCheckBoxPreference("cerrarSesion");
		prefNotificacionesPush = findCheckBoxPreference("notificacionesPush");
		
		prefTutorial.setOnPreferenceClickListener(this);
		
	}
	
	/**
	 * Finishes on any menu item, which here is the home/up button enabled in onCreate.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {       
	    finish();		
		return true;
	}
	
	@Override
	public void finish(){
		super.finish();
		overridePendingTransition(R.anim.come_from_behind, R.anim.slide_out_right);
	}
	
	@Override
	protected void onPause() {
		// Writes all four values in one editor and applies them, so leaving the screen always
		// stores what is shown.
		MyPrefs_ mPrefs = new MyPrefs_(this);
		MyPrefs_.MyPrefsEditor_ edit = mPrefs.edit();
		
		
		edit.not10Minutos().put(prefNot10Minutos.isChecked());
		edit.not5Minutos().put(prefNot5Minutos.isChecked());
		edit.cerrarSesion().put(prefCerrarSesion.isChecked());
		edit.notificacionesPush().put(prefNotificacionesPush.isChecked());
		
		
		edit.apply();
		
	    super.onPause();
	} 
	
	private CheckBoxPreference findCheckBoxPreference(String name){
		return (CheckBoxPreference) findPreference(name);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		startActivity(new Intent(this, TutorialScreen_.class));
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.go_behind);
		return false;
	}
		
}
