/*
 * Drives the history screen against the test server. It logs in over HTTP, starts a still-running
 * parking, then opens profile and history and checks the three rows and the default date range.
 * Next it checks the map dialog of a closed parking, and how moving the end and then the start
 * date narrows the list to one row and then none. Row timestamps are matched with the DAY pattern
 * because their exact values depend on when the test runs.
 */
package com.jaltaren.dordatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.utils.DateFormats;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistorialTest {

	/**
	 * A ClassRule, so one server is started before and stopped after all tests in this class.
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/**
	 * Two-digit day and month, four-digit year, then hours and minutes, as the rows print them.
	 */
	private static final String DAY = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d";

	@Test
	public void historyListsTheMonthByDatesAndShowsAParkingOnTheMap() throws Exception {
		// a parking runs on Calle Mayor; the data has closed ones 1 and 3 days ago
		String cookie = Steps.post("login-usuario", "mail=ana@example.com&pass=ana123&tipo=1&token=", null);
		// Ends 20 minutes from now, written in the sdf server format, so the parking is still
		// running when history loads. It shows no end and "--" as its cost.
		Steps.post("start-usuario-aux", "lon=-4.7272&lat=41.655&precision=10&_id_vehiculo=11&usuario=1&coste=0.6&tramo=2&token=&horafin="
				+ DateFormats.sdf.format(new Date(System.currentTimeMillis() + 20 * 60000)), cookie);
		MapScreen_ app = Steps.loggedIn(Steps.MAIL, Steps.PASS);
		// Waits until the socket handler holds its cost function before navigating.
		Start.until(() -> DordaTixActivity.socketHandler.funcionCosteTiempo != null, 15000);
		app.findViewById(R.id.buttonPerfil).performClick();
		Start.until(() -> Start.top() instanceof ProfileScreen_, 10000);
		Start.top().findViewById(R.id.buttonHistorial).performClick();
		// Exactly three rows: the running parking and the two closed ones.
		Start.until(() -> Start.top() instanceof HistorialScreen_ && list().getChildCount() == 3, 10000);
		// The default range runs from one month back to today. day(0, true) is today's date one
		// month earlier.
		assertEquals(day(0, true), Steps.text(Start.top().getWindow().getDecorView(), R.id.textViewFecha1));
		assertEquals(day(0, false), Steps.text(Start.top().getWindow().getDecorView(), R.id.textViewFecha2));
		row(0, "Calle Mayor", "De: " + DAY, "--");
		row(1, "Calle Mayor", "De: " + DAY + "\nA: " + DAY, "0.67€");
		row(2, "Avenida de la Estación", "De: " + DAY + "\nA: " + DAY, "0.95€");

		// the map dialog of a parking has its marker
		list().performItemClick(list().getChildAt(2), 2, 2);
		// Lets the click on the third row open its map dialog.
		Start.step();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		GoogleMap map = ((MapView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getMap();
		assertEquals(1, map.markers.size());
		// The marker sits at that parking's stored position and carries hue 180.
		assertEquals("lat/lng: (41.65803,-4.72592)", map.markers.get(0).getPosition().toString());
		assertEquals(180f, map.markers.get(0).getIcon().hue, 0);
		dialog.dismiss();

		// up to 2 days ago: only the one of 3 days ago; from 2 days ago too: none
		pick(R.id.textViewFecha2, -2);
		// With the end set two days back, only the parking closed three days ago remains, costing
		// 0.95€.
		Start.until(() -> list().getChildCount() == 1 && Steps.text(list().getChildAt(0), R.id.tv_coste).equals("0.95€"), 10000);
		assertEquals(day(-2, false), Steps.text(Start.top().getWindow().getDecorView(), R.id.textViewFecha2));
		// With the start also two days back, no parking falls in range; the list empties and a
		// toast says so.
		pick(R.id.textViewFecha1, -2);
		Start.until(() -> "No hay estacionamientos entre esas fechas.".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(0, list().getChildCount());
	}

	private static ListView list() {
		return (ListView) Start.top().findViewById(R.id.listView1);
	}

	private static void row(int i, String calle, String fechas, String coste) {
		View row = list().getChildAt(i);
		assertEquals(calle, Steps.text(row, R.id.tv_calle));
		assertTrue(Steps.text(row, R.id.tv_fechas), Steps.text(row, R.id.tv_fechas).matches(fechas));
		assertEquals(coste, Steps.text(row, R.id.tv_coste));
	}

	/**
	 * For example, days -2 and monthBefore false give the date two days before today as
	 * dd/MM/yyyy.
	 */
	private static String day(int days, boolean monthBefore) {
		Calendar c = Calendar.getInstance();
		if (monthBefore) c.add(Calendar.MONTH, -1);
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
	}

	/** Opens a date field's picker and sets it to today plus days. */
	private static void pick(int field, int days) throws Exception {
		// The click opens the field's picker, which is the latest dialog after the looper step.
		Start.top().findViewById(field).performClick();
		Start.step();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// Sets the date and presses the positive button as a user would; the step lets the list
		// reload.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Start.step();
	}

}
