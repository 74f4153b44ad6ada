/*
 * Shows the same settings as a preference screen bound to the MyPrefs shared preferences file and
 * defined by the settings XML. The map type is a list preference under the key tutorial, whose
 * summary shows the chosen entry. onPause copies the checkbox states and the numeric value of the
 * chosen map type into the MyPrefs_ editor and applies them.
 */
package com.jaltaren.dordatix;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jaltaren.dordatix.preferences.MyPrefs_;

@SuppressWarnings("deprecation")
public class SettingsScreen2 extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener{
	private static final String SHARED_PREF_NAME = "MyPrefs";
	private ListPreference prefTipoMapa;
	private CheckBoxPreference prefAnuncios, prefAvisos, prefTramos, prefInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Runs before addPreferencesFromResource so the loaded preferences read and write the
		// MyPrefs file instead of the default one.
		getPreferenceManager().setSharedPreferencesName(SHARED_PREF_NAME);
		addPreferencesFromResource(R.xml.settings);
		
		prefTipoMapa = (ListPreference) findPreference("tutorial");
		prefTramos = (CheckBoxPreference) findPreference("mostrarTramos");
		prefAnuncios = (CheckBoxPreference) findPreference("anuncios");
		prefInfo = (CheckBoxPreference) findPreference("info");
		prefAvisos = (CheckBoxPreference) findPreference("avisos");

		prefTipoMapa.setOnPreferenceChangeListener(this);
		setCurrentAsSummary();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.come_from_behind, R.anim.slide_out_right);
	}
	
	@Override
	protected void onPause() {
		MyPrefs_ prefs = new MyPrefs_(this);
		MyPrefs_.MyPrefsEditor_ editor = prefs.edit();
		editor.mostrarTramos().put(prefTramos.isChecked());
		editor.anuncios().put(prefAnuncios.isChecked());
		editor.info().put(prefInfo.isChecked());
		editor.avisos().put(prefAvisos.isChecked());
		CharSequence[] seq = prefTipoMapa.getEntries();
		// Finds the position of the shown entry label and stores the entry value at that position
		// as an integer; if no label matches, type is left as it was.
		for (int i = 0; i < seq.length; i++) {
			if(seq[i].equals(prefTipoMapa.getEntry())){
				editor.type().put(Integer.parseInt(prefTipoMapa.getEntryValues()[i].toString()));
				break;
			}
		}
		editor.apply();
		super.onPause();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Treats entry values as 1 to n in list order, so value 3 selects index 2. Returning true
		// lets the framework store newValue as well.
		prefTipoMapa.setValueIndex(Integer.parseInt(newValue.toString())-1);
		setCurrentAsSummary();
		return true;
	}
	
	public void setCurrentAsSummary(){
		// No summary is set while no value is selected.
		if(prefTipoMapa.getEntry() != null)
			prefTipoMapa.setSummary(prefTipoMapa.getEntry());
	}

}
