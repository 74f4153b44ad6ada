/*
 * Drives the profile screen end to end for a logged-in user whose parking was started on the
 * server by form posts, before the app is launched. It checks the name, plate, balance and
 * validity line, and that the countdown ticks, including after a recreate. It then switches
 * vehicles through the plate dialog, refreshes after the parking is stopped from outside, opens
 * the preferences and logs out. Start steps the looper and activity stack, Steps posts the forms
 * and reads the view texts, and the class rule runs the server first.
 */
package com.jaltaren.dordatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.utils.DateFormats;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@ClassRule
	public static ServerRule server = new ServerRule();

	@Test
	public void profileShowsTheRunningParkingSwitchesVehicleRefreshesAndLogsOut() throws Exception {
		// a parking of 20 minutes runs on the red tramo (regulated all day), started as the app would
		String cookie = Steps.post("login-usuario", "mail=ana@example.com&pass=ana123&tipo=1&token=", null);
		// The end time is 20 minutes ahead and is formatted with the app's own format, so the
		// expected validity line can be rebuilt below from this same string.
		String fin = DateFormats.sdf.format(new Date(System.currentTimeMillis() + 20 * 60000));
		// The reply is kept so its parking id can stop the same parking later; the login cookie
		// authorises both posts.
		String started = Steps.post("start-usuario-aux", "lon=-4.7272&lat=41.655&precision=10&_id_vehiculo=11&usuario=1&coste=0.6&tramo=2&token=&horafin=" + fin, cookie);
		MapScreen_ map = Steps.loggedIn(Steps.MAIL, Steps.PASS);
		// The profile can show the running parking only once the map counts down and the socket
		// handler has its cost function.
		Start.until(() -> MapScreen.countingDown && DordaTixActivity.socketHandler.funcionCosteTiempo != null, 15000);

		map.findViewById(R.id.buttonPerfil).performClick();
		// The validity text arrives after the screen opens, so both conditions are awaited
		// together.
		Start.until(() -> Start.top() instanceof ProfileScreen_ && Steps.text(R.id.textViewValidado).startsWith("Validado"), 15000);
		assertEquals("Ana García López", Steps.text(R.id.textViewNombre));
		assertEquals("1234 BCD", Steps.text(R.id.textViewMatricula));
		assertEquals("12.50", Steps.text(R.id.textViewSaldo));
		// Parsing fin back gives the exact end instant, and the cost 0.6 shows as 0.60.
		String validado = "Validado hasta las " + new SimpleDateFormat("HH'h' mm'm' ss's del 'dd'/'MM'/'yyyy").format(DateFormats.sdf.parse(fin))
				+ " con un coste de 0.60 euros";
		assertEquals(validado, Steps.text(R.id.textViewValidado));
		String s = Steps.text(R.id.textViewSegundos);
		// A change in the seconds field proves the countdown is running.
		Start.until(() -> !Steps.text(R.id.textViewSegundos).equals(s), 5000);
		// With 20 minutes left less the setup time, hours read 0 and minutes read, for example,
		// 19; the pattern accepts 10 to 19.
		assertTrue(Steps.text(R.id.textViewHoras).equals("0") && Steps.text(R.id.textViewMinutos).matches("1[0-9]"));
		// recreated, as on a rotation: the new screen counts down too
		Start.recreate();
		String again = Steps.text(R.id.textViewSegundos);
		// The recreated screen must change its seconds on its own, so it has started a countdown
		// of its own.
		Start.until(() -> !Steps.text(R.id.textViewSegundos).equals(again), 5000);

		// the other vehicle has no parking; back to the first one, its parking is read again
		vehicle(1, "5678 FGH");
		// The second vehicle has no parking, so its validity line is the plain negative one.
		Start.until(() -> Steps.text(R.id.textViewValidado).equals("No validado."), 15000);
		vehicle(0, "1234 BCD");
		// The exact match shows the first vehicle's parking was fetched again rather than lost.
		Start.until(() -> Steps.text(R.id.textViewValidado).equals(validado), 15000);

		// the parking is stopped elsewhere, charging 0.60: "Actualizar" shows the new balance
		Steps.post("stop-usuario-aux", "lon=-4.7272&lat=41.655&coste=0.6&_id=" + new JSONObject(started).getJSONObject("estacionamiento").getString("id"), cookie);
		ProfileScreen_ profile = (ProfileScreen_) Start.top();
		shadowOf(profile).clickMenuItem(R.id.update);
		// The balance changes only after the refresh: 12.50 − 0.60 = 11.90.
		Start.until(() -> Steps.text(R.id.textViewSaldo).equals("11.90"), 15000);

		shadowOf(profile).clickMenuItem(R.id.preferencesAct);
		// Stepping turns the started intent into the top activity.
		Start.step();
		assertTrue(Start.top() instanceof PreferenciasScreen2);
		Start.top().finish();
		// Finishing and stepping pops the preferences screen, so the profile is on top again for
		// the logout.
		Start.step();

		profile.findViewById(R.id.buttonCerrarSesion).performClick();
		Start.step();
		// Logging out finishes the profile, and the same map instance is back on screen.
		assertTrue(Start.top() == map);
		assertFalse(LoginScreen.isLogged());
		assertTrue(Steps.prefs().cerrarSesion().get());
	}

	/**
	 * Opens the plate dialog, taps the row at that position in its list, and checks the plate now
	 * on screen; the row must already be laid out for getChildAt to find it.
	 */
	private static void vehicle(int position, String plate) throws Exception {
		Start.top().findViewById(R.id.buttonCambiarMatricula).performClick();
		Start.step();
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		list.performItemClick(list.getChildAt(position), position, position);
		Start.step();
		assertEquals(plate, Steps.text(R.id.textViewMatricula));
	}

}
