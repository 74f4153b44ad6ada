/*
 * Robolectric tests that drive the map screen against a test server and check what the server
 * pushes back. They cover polygon colours and free-place labels after sensor reports, parkings and
 * sessions ended by the server, the switch between zone and street polygons around zoom 16, the
 * version check at start, and reconnecting after the socket drops. Each test opens the screen
 * through the Steps or Start helpers, makes the server act with Steps.post, then polls with
 * Start.until up to a timeout, because the updates arrive asynchronously. The private helpers read
 * the map's polygons and markers, the drawer (the content view's first child), the action bar icon
 * and the latest alert dialog.
 */
package com.jaltaren.dordatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.jaltaren.dordatix.helpers.MapUtils;
import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.ui.TextDrawable;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map kept live by the server: sensor reports, parkings ending on the server, sessions, zoom, version, reconnect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapLiveTest {

	/**
	 * Static, so one server serves every test in the class; aDroppedSocketOffersReconnect stops it
	 * with after() and starts it again with before().
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/**
	 * Opaque ARGB colours; shows() sets the stroke's alpha byte to 0xff before comparing, so a
	 * stroke drawn with any alpha still matches.
	 */
	static final int MAGENTA = 0xffcc00cc, RED = 0xffff0000;

	@Test
	public void sensorReportsRepaintTheStreetAndTheZone() throws Exception {
		// Waiting for the settled state first means the sensor report changes a known starting
		// count instead of racing the initial load.
		GoogleMap g = Start.map(settled());
		// Calle del Sol (street 2): 3 of 8 taken; the city sensor reports 3 more: 2 free
		Steps.post("sr-calle", "calle=2&num=3&emisor=2", null);
		// shows() compares marker positions with ==, so this point must equal the label position
		// the app computes exactly, not approximately.
		Start.until(() -> shows(g, MapUtils.polygonsCalle.get(2), new LatLng(41.65503, -4.72617), MAGENTA, 2), 15000);

		// below zoom 16 the zones: Zona Centro has 15 of 30 taken; 6 more in Calle Mayor: 9 free, red
		g.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.655, -4.727), 15));
		// the zones are on screen before the report comes (Zona Centro's label stands where Calle Mayor's did)
		Start.until(() -> g.polygons.contains(MapUtils.polygonsZona.get(1)), 10000);
		// Street 1 is reported here, but the check below is on zone 1: a street report must also
		// update the totals of the zone that holds it.
		Steps.post("sr-calle", "calle=1&num=6&emisor=2", null);
		// 30 places, 15 taken, plus 6 reported gives 21 taken, so 9 are free and the zone turns
		// red.
		Start.until(() -> shows(g, MapUtils.polygonsZona.get(1), new LatLng(41.65503, -4.72717), RED, 9), 15000);
	}

	@Test
	public void aParkingEndedByTheServerResetsTheDrawerAndEndedSessionsLogOut() throws Exception {
		// loggedIn ties the map to this user's session, so the server's push about the user's
		// parking reaches this activity.
		MapScreen_ map = Steps.loggedIn(Steps.MAIL, Steps.PASS);
		// the same user starts a parking from another device, until 12 seconds from now
		String cookie = Steps.post("login-usuario", "mail=" + Steps.MAIL + "&pass=" + Steps.PASS, null);
		// 12 s ahead leaves time to see the parking appear before the server ends it; the 25 s
		// wait below covers those 12 s plus delivery.
		String end = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss").format(new Date(System.currentTimeMillis() + 12000));
		// The cookie comes from a separate login, so to the server this start comes from another
		// device of the same user.
		Steps.post("start-usuario-aux", "_id_vehiculo=11&tramo=3&coste=0.20&lon=-4.7262&lat=41.655&horafin=" + end, cookie);
		// Both the drawer's countdown view and the parked marker must appear, and both must later
		// go; checking only one could pass while the other is stale.
		Start.until(() -> drawer(map).findViewById(R.id.textViewHoras) != null && Steps.parked(Start.map(map)) != null, 15000);
		// the server ends it at its end time
		Start.until(() -> drawer(map).findViewById(R.id.textViewHoras) == null && Steps.parked(Start.map(map)) == null, 25000);

		// the server ends every session: the connected app is told and logs out
		Steps.post("cerrar-sesiones", "", null);
		// The logout is seen through the static LoginScreen.isLogged flag.
		Start.until(() -> !LoginScreen.isLogged(), 10000);
		// The server-ended session drops only the login; the socket itself stays connected.
		assertTrue(DordaTixActivity.socketHandler.isConnected());
		Steps.loginScreen();
	}

	@Test
	public void zonesBelowZoom16AndStreetsAbove() throws Exception {
		MapScreen_ map = Steps.map();
		GoogleMap g = Start.map(map);
		// At the starting zoom all 6 street polygons are shown and none of the 3 zones; on()
		// counts how many of each kind the map holds.
		Start.until(() -> on(g.polygons, MapUtils.polygonsCalle.values()) == 6 && on(g.polygons, MapUtils.polygonsZona.values()) == 0, 15000);
		// 15.5 is just below the threshold, so the streets go and the 3 zones appear.
		g.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.655, -4.727), 15.5f));
		Start.until(() -> on(g.polygons, MapUtils.polygonsCalle.values()) == 0 && on(g.polygons, MapUtils.polygonsZona.values()) == 3, 15000);
		// 16.5 is just above it, so the streets come back.
		g.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.655, -4.727), 16.5f));
		Start.until(() -> on(g.polygons, MapUtils.polygonsCalle.values()) == 6 && on(g.polygons, MapUtils.polygonsZona.values()) == 0, 15000);
		// Neither zoom level draws any polyline.
		assertTrue(g.polylines.isEmpty());
	}

	@Test
	public void anOldVersionMustUpdateAndAnUnknownOneLogsOutOnOk() throws Exception {
		// an unknown (newer) build with a remembered login
		Steps.prefs().edit().lastEmail().put(Steps.MAIL).lastPassword().put(Steps.PASS).apply();
		// The remembered mail and password let the app log in by itself while the server answers
		// this version with the "Ok" dialog.
		version("1.1");
		Steps.map();
		// The login and the dialog both arrive asynchronously, so the test waits for both before
		// pressing.
		Start.until(() -> LoginScreen.isLogged() && dialog("Ok") != null, 15000);
		AlertDialog ok = dialog("Ok");
		assertTrue(ok.isShowing());
		ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Start.step runs the work queued by the click before the login flag is checked.
		Start.step();
		assertFalse(LoginScreen.isLogged());

		// This older version gets a forced "Actualizar" dialog, which the next assertion checks
		// cannot be cancelled.
		version("0.9");
		MapScreen_ map = Steps.map();
		Start.until(() -> dialog("Actualizar") != null, 15000);
		AlertDialog update = dialog("Actualizar");
		assertFalse(shadowOf(update).isCancelable());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.step();
		// Start.others collects the intents sent to other apps; the last one is the store link
		// opened by the button.
		Intent store = Start.others.get(Start.others.size() - 1);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.jaltaren.dordatix", store.getDataString());
		// After sending the user to the store, the map screen closes itself.
		assertTrue(map.isFinishing());
	}

	@Test
	public void aDroppedSocketOffersReconnect() throws Exception {
		MapScreen_ map = Steps.map();
		// icon() reads the resource id that the home icon's drawable was created from.
		assertEquals(R.drawable.ic_conectado, icon(map));
		server.after();
		// Polls every 100 ms, for at most 10 s, until the port no longer listens, so the next wait
		// starts from a closed server.
		for (long end = System.currentTimeMillis() + 10000; ServerRule.listening("api.prod.example", 1337) && System.currentTimeMillis() < end; ) Thread.sleep(100);
		// When the socket is down, the drawer's first child becomes the reconnect Button.
		Start.until(() -> drawer(map) instanceof Button && !DordaTixActivity.socketHandler.isConnected(), 15000);
		assertEquals(R.drawable.ic_desconectado, icon(map));

		// The server must be up again before the click, or the reconnect would have nothing to
		// reach.
		server.before();
		drawer(map).performClick();
		Start.until(() -> DordaTixActivity.socketHandler.isConnected() && !(drawer(map) instanceof Button), 15000);
		assertEquals(R.drawable.ic_conectado, icon(map));
	}

	/** The map after the start, settled on the city's state and the ads from the server. */
	static MapScreen_ settled() throws Exception {
		MapScreen_ map = Steps.map();
		Start.until(() -> Start.settled(map), 15000);
		return map;
	}

	/** The shape is on the map in that colour, with the free-places label at that point. */
	private static boolean shows(GoogleMap g, Polygon p, LatLng at, int colour, int free) {
		// Returns false when no polygon is stored for that key, when the polygon is off the map,
		// or when its colour, taken as opaque, differs.
		if (p == null || !g.polygons.contains(p) || (p.getStrokeColor() | 0xff000000) != colour) return false;
		// Only the first marker at exactly that point that has a bitmap icon is checked.
		for (Marker m : g.markers)
			if (m.getPosition().latitude == at.latitude && m.getPosition().longitude == at.longitude && m.getIcon().bitmap != null) {
				// The expected label is drawn with TextDrawable at the icon's size and compared
				// pixel by pixel, so the number, colour and size must all match; for example, 2 in
				// MAGENTA with white text.
				Bitmap b = m.getIcon().bitmap, label = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
				TextDrawable d = new TextDrawable(free, colour, RuntimeEnvironment.getApplication().getResources().getColor(R.color.color_texto_blanco));
				d.setBounds(0, 0, b.getWidth(), b.getHeight());
				d.draw(new Canvas(label));
				return b.sameAs(label);
			}
		return false;
	}

	/**
	 * Counts the members of kind that the map's collection holds; a member listed twice in kind is
	 * counted twice.
	 */
	private static <T> int on(Collection<T> map, Collection<T> kind) {
		int n = 0;
		for (T t : kind) if (map.contains(t)) n++;
		return n;
	}


	private static View drawer(MapScreen_ map) {
		// The first child of the content view is the drawer; tests use its type (Button or not)
		// and its child views as signs of the screen's state.
		return ((ViewGroup) map.findViewById(R.id.content)).getChildAt(0);
	}

	private static int icon(MapScreen_ map) {
		// Robolectric's drawable shadow records the resource id a drawable was made from, which is
		// compared with ic_conectado and ic_desconectado.
		return shadowOf(((ImageView) map.getWindow().getDecorView().findViewById(android.R.id.home)).getDrawable()).getCreatedFromResId();
	}

	private static AlertDialog dialog(String button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives the latest dialog only while it shows with that positive-button text, so
		// Start.until can wait for one particular dialog.
		return d != null && d.isShowing() && button.equals(String.valueOf(d.getButton(DialogInterface.BUTTON_POSITIVE).getText())) ? d : null;
	}

	/** The installed app's versionName, as a host with another build would have. */
	private static void version(String name) {
		// Changes the versionName in Robolectric's stored package info, which is what the app
		// reads as its own version.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = name;
	}

}
