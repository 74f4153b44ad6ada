/*
 * Robolectric tests of a parking's life on the map screen, run against the test server. They cover
 * choosing a tramo by long press or by GPS, the refusals, the charge on stop, recovery after a new
 * login, a stop kept offline and sent later, and the end time and cost when a parking runs past a
 * paid window. Each test logs in its own user, so a parking left running cannot change another
 * test's result. Actions go through the map's long-click listener and the drawer (the content's
 * first child), which holds a ViewPager of tramos before a start and the countdown after it.
 * Results are read from the UI, toasts, scheduled alarms, commands stored in prefs, and direct
 * server requests made through ask().
 */
package com.jaltaren.dordatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jaltaren.dordatix.fragments.adapter.StartParkingAdapter;
import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.model.Linea;
import com.jaltaren.dordatix.model.Tramo;
import com.jaltaren.dordatix.socket.CrossOperations;
import com.jaltaren.dordatix.socket.HttpsOperations;
import com.jaltaren.dordatix.utils.DateFormats;
import com.socket.json.CustomJSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, stop, recovery and offline stop of a parking; each test has its own user, so no parking is left to another. */
@RunWith(RobolectricTestRunner.class)
public class ParkingTest {

	/**
	 * Static, so one server serves the whole class.
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/** On Calle Mayor, nearest to tramo 2 (red zone, paid around the clock: 0.60 the first 20 minutes, 1.50 an hour, at most an hour). */
	private static final LatLng MAYOR = new LatLng(41.65505, -4.72560);

	@Test
	public void longPressChoosesANearTramoAndStartsAParking() throws Exception {
		MapScreen_ map = Steps.loggedIn(Steps.MAIL, Steps.PASS);
		GoogleMap gm = Start.map(map);
		// Calls the listener the map captured, just as a long press at that point would.
		gm.mapLongClickListener.onMapLongClick(MAYOR);
		ViewPager pager = chooser(map);
		// The order is the chooser adapter's; the tramo near the pressed point comes first.
		assertEquals(Arrays.asList(2, 3, 9, 1), tramos(pager));
		assertEquals("Calle Mayor", map.getSupportActionBar().getTitle());
		// page() finds the page by its Tramo tag, not by its position, so this still works if the
		// pages are reordered.
		assertEquals("zona roja (max 1 hora)", ((TextView) page(pager, 2).findViewById(R.id.textView1)).getText().toString());
		Start.until(() -> Steps.pin(gm, R.drawable.pin_azul) != null, 5000);
		// The pressed point is at latitude 41.65505, but the blue pin stands at 41.65503, on the
		// tramo itself.
		assertEquals(41.65503, Steps.pin(gm, R.drawable.pin_azul).getPosition().latitude, 1e-6); // on the tramo

		page(pager, 2).findViewById(R.id.buttonInfo).performClick();
		Start.step();
		String info = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// The dialog's text is passed as the message, so a failing check prints what was shown.
		assertTrue(info, info.contains("domingo de 00:00 a 23:59") && info.contains("Zona Roja") && info.contains("Límite de tiempo: 60 minutos"));
		ShadowDialog.getLatestDialog().dismiss();

		page(pager, 2).findViewById(R.id.button1).performClick();
		// counting() turns true once the countdown's balance field has text, which is the sign the
		// start was accepted.
		Start.until(() -> counting(map), 20000);
		CustomJSONObject punto = ask("estado-usuario", "_id_vehiculo", "11").getCustomJSONArray("punto").getCustomJSONObject(0);
		assertEquals(2, punto.getInt("tramo"));
		long fin = DateFormats.sdf.parse(punto.getString("horafin")).getTime();
		// 3600000 ms is one hour, the zone's time limit, with 5 s allowed for rounding and delay.
		assertEquals(3600000, fin - DateFormats.sdf.parse(punto.getString("horaini")).getTime(), 5000); // the zone's limit
		View third = content(map);
		// An hour minus the seconds since the start shows as 0 hours 59 minutes.
		assertEquals("0 59", Steps.text(third, R.id.textViewHoras) + " " + Steps.text(third, R.id.textViewMinutos));
		// 0.60 is the charge for the first 20 minutes.
		assertEquals("0.60 eur", Steps.text(third, R.id.textViewSaldo));
		Start.until(() -> Steps.pin(gm, R.drawable.pin_check_azul) != null, 5000);
		// substring(11) drops the 11-character "yyyy:MM:dd:" prefix, leaving HH:mm:ss.
		assertEquals("Hora límite: " + punto.getString("horafin").substring(11), Steps.pin(gm, R.drawable.pin_check_azul).getTitle());
		List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf(alarmManager()).getScheduledAlarms());
		assertEquals(2, alarms.size());
		// Sorted by trigger time, because the shadow's order is not relied on.
		alarms.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
		// The warnings fire 600000 ms (10 min) and 300000 ms (5 min) before the end, each within 2
		// s.
		assertEquals(fin - 600000, alarms.get(0).triggerAtTime, 2000);
		assertEquals(fin - 300000, alarms.get(1).triggerAtTime, 2000);
	}

	@Test
	public void theStartAsksToLogInAndRefusesOutsideZonesProhibitedTramosAndTooLittleBalance() throws Exception {
		MapScreen_ map = Steps.map();
		// With no user logged in, a tap on the drawer opens the login screen.
		content(map).performClick();
		Start.until(() -> Start.top() instanceof LoginScreen_, 10000);
		// 0.40 is less than the 0.60 minimum charge, which the last step of this test relies on.
		Steps.enter((LoginScreen_) Start.top(), "eva@example.com", "eva123"); // 0.40 left
		Start.until(() -> Start.top() == map && LoginScreen.isLogged(), 15000);

		// This point lies outside every zone.
		Start.map(map).mapLongClickListener.onMapLongClick(new LatLng(41.66500, -4.72700));
		Start.until(() -> "El punto escogido no está en ninguna zona de aparcamiento.".equals(ShadowToast.getTextOfLatestToast()), 10000);

		// with GPS on and a fix, the drawer's first layout chooses from the current location
		map.findViewById(R.id.toggleButtonGPS).performClick();
		// The same latitude as MAYOR but further east, so the nearest tramo is 9, where parking is
		// prohibited.
		Location here = new Location("gps");
		here.setLatitude(41.65505);
		here.setLongitude(-4.72420);
		Start.map(map).setMyLocation(here);
		content(map).performClick();
		ViewPager pager = chooser(map);
		assertEquals(9, (int) tramos(pager).get(0));
		assertEquals("Prohibido aparcar", ((TextView) page(pager, 9).findViewById(R.id.textView2)).getText().toString());
		page(pager, 9).findViewById(R.id.button1).performClick();
		Start.until(() -> "Prohibido aparcar".equals(ShadowToast.getTextOfLatestToast()), 5000);

		// Moving the pager does not matter to page(), which finds tramo 2 by its tag.
		pager.setCurrentItem(1);
		page(pager, 2).findViewById(R.id.button1).performClick();
		Start.until(() -> "Saldo insuficiente".equals(ShadowToast.getTextOfLatestToast()), 15000);
		// The pause and step give any late start request time to arrive, so the checks below are
		// not racing it.
		Thread.sleep(1000);
		Start.step();
		assertTrue(!counting(map) && ask("estado-usuario", "_id_vehiculo", "31").getCustomJSONArray("punto").length() == 0);
	}

	@Test
	public void finalizarChargesTheCostSoFarAndASecondStopIsAnsweredAlreadyStopped() throws Exception {
		MapScreen_ map = Steps.loggedIn("marta@example.com", "marta123"); // 10.00
		park(map);
		View finalizar = content(map).findViewById(R.id.button1);
		finalizar.performClick();
		// The second tap sends a second stop, which the server answers as already stopped.
		finalizar.performClick(); // a double tap sends the stop twice
		Start.until(() -> "El estacionamiento ya había sido detenido anteriormente".equals(ShadowToast.getTextOfLatestToast())
				&& "Aparcar en mi ubicación".equals(text(content(map))) && DordaTixActivity.socketHandler.currentSaldo == 9.40f, 15000);
		// A stop cancels both warning alarms.
		assertTrue(LoginScreen.isLogged() && shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
		assertEquals("9.40", ask("obtener-saldo-libre").getString("saldo")); // charged once, the cost of the first 20 minutes
		// The stored stop command goes back to "{}" once the server has the stop.
		assertEquals("{}", Steps.prefs().lastStopCommand().getOr("{}"));

		// her other device spends all but 0.10 meanwhile: the app's next start finds too little and sends no start
		String cookie = Steps.post("login-usuario", "mail=marta@example.com&pass=marta123", null);
		// 9.40 minus 9.30 leaves 0.10, below the 0.60 minimum, so the next start must be refused.
		String other = Steps.post("start-usuario-aux", "_id_vehiculo=41&tramo=2&coste=9.30&lon=-4.7256&lat=41.655&horafin="
				+ DateFormats.sdf.format(new java.util.Date(System.currentTimeMillis() + 3600000)), cookie);
		// The stop needs the parking id, taken from the start's reply.
		Steps.post("stop-usuario-aux", "coste=9.30&_id=" + new CustomJSONObject(other).getCustomJSONObject("estacionamiento").getString("id"), cookie);
		Start.map(map).mapLongClickListener.onMapLongClick(MAYOR);
		page(chooser(map), 2).findViewById(R.id.button1).performClick();
		Start.until(() -> "Saldo insuficiente".equals(ShadowToast.getTextOfLatestToast()), 15000);
		Thread.sleep(1000);
		Start.step();
		// After another second and a step, the latest toast is still the refusal, so no later
		// toast replaced it.
		assertEquals("Saldo insuficiente", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewLoginBringsTheRunningParkingBack() throws Exception {
		MapScreen_ before = Steps.loggedIn("pablo@example.com", "pablo123");
		park(before);
		Start.until(() -> Steps.pin(Start.map(before), R.drawable.pin_check_azul) != null, 5000);
		Marker parked = Steps.pin(Start.map(before), R.drawable.pin_check_azul);
		// A fresh map screen with the remembered login; the running parking must come back from
		// the server, not from the previous activity.
		MapScreen_ map = Steps.map(); // logs in by itself
		Start.until(() -> counting(map) && Steps.pin(Start.map(map), R.drawable.pin_check_azul) != null, 20000);
		assertEquals(parked.getTitle(), Steps.pin(Start.map(map), R.drawable.pin_check_azul).getTitle());
		// Positions are compared as strings, so any difference in the coordinates shows.
		assertEquals(parked.getPosition().toString(), Steps.pin(Start.map(map), R.drawable.pin_check_azul).getPosition().toString());
		assertEquals("0 59", Steps.text(content(map), R.id.textViewHoras) + " " + Steps.text(content(map), R.id.textViewMinutos));
	}

	@Test
	public void aStopWithoutConnectionIsKeptAndSentAfterTheNextLogin() throws Exception {
		MapScreen_ map = Steps.loggedIn("sara@example.com", "sara123"); // 10.00
		park(map);
		// the server's street count after the start makes the app fetch the parking's state, which it keeps
		Start.until(() -> Steps.prefs().lastStartCommand().get().contains("_id"), 10000);
		// The server asks itself to refuse connections for 4 s.
		ask("corte", "segundos", "4"); // the server can't be reached for 4 s
		View stop = map.findViewById(R.id.textViewStop);
		// textViewStop becomes visible only while the server cannot be reached.
		Start.until(() -> stop.getVisibility() == View.VISIBLE, 10000);
		stop.performClick();
		Start.step();
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Operación guardada localmente"));
		// The offline stop logs the user out and keeps the stop command, with its _id, in prefs.
		assertTrue(!LoginScreen.isLogged() && Steps.prefs().lastStopCommand().get().contains("_id"));

		// The 3 s sleep and the wait for the server's time make sure the 4 s outage has ended
		// before reconnecting.
		Thread.sleep(3000);
		Start.until(() -> HttpsOperations.getHoraDirectly(DordaTixActivity.socketHandler) != null, 15000);
		content(map).performClick(); // "Reconectar": the automatic login sends the kept stop
		// The kept command goes back to "{}" only after the automatic login has sent it.
		Start.until(() -> LoginScreen.isLogged() && "{}".equals(Steps.prefs().lastStopCommand().get()), 20000);
		assertEquals(0, ask("estado-usuario", "_id_vehiculo", "61").getCustomJSONArray("punto").length());
		// Charged once: 10.00 minus 0.60.
		assertEquals("9.40", ask("obtener-saldo-libre").getString("saldo"));
	}

	@Test
	public void aParkingOutlivingItsPaidWindowEndsWhenTheWindowCloses() throws Exception {
		// Opening the map loads the city's tariffs, which the calculations below need.
		Steps.map(); // the city's tariffs
		// tramo 8 (red zone) is paid on Wednesdays until 20:00; 30 minutes cost 0.825, 10 minutes the minimum 0.60
		for (String[] c : new String[][] {{"19:30:00", "0.825"}, {"19:50:00", "0.60"}}) {
			Calendar ini = Calendar.getInstance();
			// The start is parsed from the app's "yyyy:MM:dd:HH:mm:ss" format with the time given
			// in c[0].
			ini.setTime(DateFormats.sdf.parse("2026:12:16:" + c[0]));
			CopyOnWriteArrayList<Linea> coste = CrossOperations.createCosteTimeFunctionEnhancedWithStartDate(ini, 8, Linea.createFromJSONArray(
					HttpsOperations.getLineaTiempoDirectly(8, ini, DordaTixActivity.socketHandler).getCustomJSONObject(0).getCustomJSONArray("linea")));
			// 12.5 is far more than the window costs, so the end is set by the window closing, not
			// by the balance.
			String fin = DateFormats.sdf.format(CrossOperations.giveMeEndDateForSaldo(12.5f, ini, coste).getTime());
			// Strings compare correctly here because the format is fixed-width and runs from year
			// down to seconds; the end must fall between 20:00:00 and 20:02:00.
			assertTrue(c[0] + " ends at " + fin, fin.compareTo("2026:12:16:20:00:00") >= 0 && fin.compareTo("2026:12:16:20:02:00") <= 0);
			Calendar end = Calendar.getInstance();
			end.setTime(DateFormats.sdf.parse(fin));
			// From 19:30 the 30 minutes cost 0.825; from 19:50 the 10 minutes cost the 0.60
			// minimum; 0.001 allows for float rounding.
			assertEquals(c[0], Float.parseFloat(c[1]), CrossOperations.giveMeCostForEndDate(end, coste), 0.001);
		}
	}

	/** What the end of the app's process does to what Start.launch() leaves: the countdown thread stops (else it makes a
	 *  socket handler on the old activity again) and the parked marker goes. */
	/** Long press on Calle Mayor and "Aceptar" on tramo 2, until the countdown shows. */
	private static void park(MapScreen_ map) throws Exception {
		// Used by the tests that need a running parking before the step they check.
		Start.map(map).mapLongClickListener.onMapLongClick(MAYOR);
		page(chooser(map), 2).findViewById(R.id.button1).performClick();
		Start.until(() -> counting(map), 20000);
	}

	private static boolean counting(MapScreen_ map) {
		View c = content(map);
		// Also false while the drawer is empty or shows the chooser, which has no textViewSaldo.
		return c != null && c.findViewById(R.id.textViewSaldo) != null && Steps.text(c, R.id.textViewSaldo).length() > 0;
	}

	private static ViewPager chooser(MapScreen_ map) throws Exception {
		// Waits until every adapter page exists as a child view, because page() searches the
		// children, not the adapter.
		Start.until(() -> content(map) instanceof ViewPager && ((ViewPager) content(map)).getAdapter() != null
				&& ((ViewPager) content(map)).getChildCount() == ((ViewPager) content(map)).getAdapter().getCount(), 15000);
		return (ViewPager) content(map);
	}

	private static List<Integer> tramos(ViewPager pager) {
		List<Integer> l = new ArrayList<>();
		// Tramo ids in adapter order, as the chooser offers them.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) l.add(((StartParkingAdapter) pager.getAdapter()).getTramo(i).getId());
		return l;
	}

	private static View content(MapScreen_ map) {
		ViewGroup c = (ViewGroup) map.findViewById(R.id.content);
		// Null while the content view is empty, so callers can poll without a cast failing.
		return c.getChildCount() == 0 ? null : c.getChildAt(0);
	}

	private static View page(ViewPager pager, int tramo) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (((Tramo) pager.getChildAt(i).getTag()).getId() == tramo) return pager.getChildAt(i);
		// Fails the test when no page shows that tramo.
		throw new AssertionError("no page for tramo " + tramo);
	}



	private static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		// Walks the view tree depth first, one line per child; trim() removes the blank lines left
		// at the ends by views without text.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i))).append('\n');
		return s.toString().trim();
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/** The server's answer to a request in the session of the logged-in user. */
	private static CustomJSONObject ask(String path, String... form) throws Exception {
		// Posts to the server URL the socket handler holds, so the request runs in the logged-in
		// user's session; the form strings are passed on as given.
		return new CustomJSONObject(HttpsOperations.postResponseFromServer(DordaTixActivity.socketHandler.servidor.getUrl() + "/" + path, form));
	}
}
