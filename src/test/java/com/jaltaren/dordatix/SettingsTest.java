/*
 * Two tests check that each pair of screens, one built from a preference list and one from plain
 * views, writes the same stored choices. The first changes the map type, ads and tramos in the
 * list screen and checks the map, then reverses them in the view screen and checks the map again.
 * The second toggles warnings and push in one preferences screen, then the ten-minute warning and
 * logout in the other, opens the tutorial from each and checks the stored flags. The helper click
 * finds a preference by title, tutorial accepts the tutorial, and ads counts ad pins.
 */
package com.jaltaren.dordatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@ClassRule
	public static ServerRule server = new ServerRule();

	@Test
	public void bothSettingsScreensStoreWhatTheMapShows() throws Exception {
		MapScreen_ map = Steps.map();
		// Before any change, exactly one ad pin shows.
		Start.until(() -> ads(map) == 1, 10000);
		map.findViewById(R.id.buttonSettings).performClick();
		Start.until(() -> Start.top() instanceof SettingsScreen2, 5000);
		PreferenceActivity settings = (PreferenceActivity) Start.top();
		click(settings, "Tipo de mapa");
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(types).clickOnItem(2); // "Satélite"
		click(settings, "Anuncios");
		// These two taps only toggle; each is stepped inside click.
		click(settings, "Mostrar tramos");
		settings.onBackPressed();
		Start.step();
		// Back press finishes the settings screen and the step pops it, so the same map instance
		// is on top.
		assertTrue(Start.top() == map);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, Start.map(map).getMapType());
		// With ads and tramos off, the map loses its ad pin and zone polygons but shows polylines;
		// drawing is asynchronous, hence the wait.
		Start.until(() -> ads(map) == 0 && Start.map(map).polygons.isEmpty() && !Start.map(map).polylines.isEmpty(), 10000);

		// SettingsScreen shows the same choices and changes them
		map.startActivity(new Intent(map, SettingsScreen_.class));
		Start.step();
		SettingsScreen_ other = (SettingsScreen_) Start.top();
		// The checked satellite toggle shows the view screen reads the map type stored by the
		// other screen.
		assertTrue(((ToggleButton) other.findViewById(R.id.buttonSatellite)).isChecked());
		CheckBox anuncios = (CheckBox) other.findViewById(R.id.checkBoxAnuncios);
		// Unchecked because ads were turned off in the list screen.
		assertFalse(anuncios.isChecked());
		anuncios.performClick();
		CheckBox capacidad = (CheckBox) other.findViewById(R.id.checkBoxCapacidad);
		assertFalse(capacidad.isChecked());
		capacidad.performClick(); // streets with their capacity instead of tramos
		// The dark style is applied only after its dialog is confirmed.
		other.findViewById(R.id.buttonDark).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(other).clickMenuItem(android.R.id.home);
		Start.step();
		assertTrue(Start.top() == map);
		// The dark choice leaves the map type at none, with one tile overlay drawing the map.
		assertEquals(GoogleMap.MAP_TYPE_NONE, Start.map(map).getMapType());
		assertEquals(1, Start.map(map).tileOverlays.size());
		// Ads back on and capacity chosen: the ad pin and polygons return and the polylines go.
		Start.until(() -> ads(map) == 1 && !Start.map(map).polygons.isEmpty() && Start.map(map).polylines.isEmpty(), 10000);
	}

	@Test
	public void bothPreferencesScreensStoreTheWarningsLogoutAndPushAndOpenTheTutorial() throws Exception {
		MapScreen_ map = Steps.loggedIn(Steps.MAIL, Steps.PASS);
		map.findViewById(R.id.buttonPerfil).performClick();
		Start.until(() -> Start.top() instanceof ProfileScreen_, 10000);
		shadowOf(Start.top()).clickMenuItem(R.id.preferencesAct);
		Start.step();
		PreferenceActivity prefs = (PreferenceActivity) Start.top();
		assertTrue(prefs instanceof PreferenciasScreen2);
		// Each tap flips the stored flag, so the five-minute warning and push end up off.
		click(prefs, "Avisar 5 minutos antes del fin");
		click(prefs, "Notificaciones push");
		click(prefs, "Ver tutorial");
		tutorial();
		// Accepting the tutorial finishes it and the list screen is back on top.
		assertTrue(Start.top() == prefs);
		assertFalse(Steps.prefs().not5Minutos().get());
		// The ten-minute warning was not touched here and reads true.
		assertTrue(Steps.prefs().not10Minutos().get());
		assertFalse(Steps.prefs().notificacionesPush().get());

		// PreferenciasScreen shows the same flags and stores its own when closed
		prefs.startActivity(new Intent(prefs, PreferenciasScreen_.class));
		Start.step();
		PreferenciasScreen_ other = (PreferenciasScreen_) Start.top();
		// The view screen starts from the flags the list screen stored.
		assertFalse(((CheckBox) other.findViewById(R.id.checkBoxFiveMinutes)).isChecked());
		assertFalse(((CheckBox) other.findViewById(R.id.checkBoxNotificacionesPush)).isChecked());
		other.findViewById(R.id.checkBoxTenMinutes).performClick();
		other.findViewById(R.id.checkBoxLogOut).performClick();
		other.findViewById(R.id.buttonTutorial).performClick();
		tutorial();
		// This screen stores its checkboxes when closed, so the flags are checked only after home.
		shadowOf(other).clickMenuItem(android.R.id.home);
		Start.step();
		assertTrue(Start.top() == prefs);
		assertFalse(Steps.prefs().not10Minutos().get());
		assertTrue(Steps.prefs().cerrarSesion().get());
	}

	/** The tutorial comes up; the user accepts it and is back where they were. */
	private static void tutorial() throws Exception {
		Start.step();
		assertTrue(Start.top() instanceof TutorialScreen_);
		Start.top().findViewById(R.id.bt_accept).performClick();
		Start.step();
	}

	/** Taps the preference with this title in a preference screen's list. */
	private static void click(PreferenceActivity screen, String title) throws Exception {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(String.valueOf(((android.preference.Preference) list.getAdapter().getItem(i)).getTitle()))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				Start.step();
				return;
			}
		throw new AssertionError("no preference " + title);
	}

	/** The ad markers (type 1) on the map. */
	private static int ads(MapScreen_ map) {
		// Markers without an icon are skipped; only pins with the pin_anuncio resource count.
		int n = 0;
		for (Marker m : Start.map(map).markers)
			if (m.getIcon() != null && m.getIcon().resourceId == R.drawable.pin_anuncio) n++;
		return n;
	}
}
