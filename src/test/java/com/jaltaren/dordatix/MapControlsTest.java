/*
 * Exercises the map screen's own controls with native graphics against the test server. The ads
 * test covers the markers and pager built from the server's ads, notices and info points,
 * selecting between markers and cards, opening a card's link, and removing one page. The GPS test
 * walks the camera button through its messages for location off, Wi-Fi off and no fix yet, then
 * its two camera modes, a route from the parked car's info window, and the end of tracking when
 * the map goes. The settings test changes map type and overlays in SettingsScreen2 and checks them
 * applied on return.
 */
package com.jaltaren.dordatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jaltaren.dordatix.fragments.adapter.AnunciosAdapter;
import com.jaltaren.dordatix.helpers.MapUtils;
import com.jaltaren.dordatix.mapbox.MapBoxMixedTileProvider;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The map's own controls: the ads pager, the GPS toggle and camera button, the settings screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapControlsTest {

	@ClassRule
	public static ServerRule server = new ServerRule();

	@Test
	public void adsFromTheServerOnTheMapAndInThePager() throws Exception {
		MapScreen_ map = MapLiveTest.settled();
		GoogleMap g = Start.map(map);
		// Waits until one marker of each kind is on the map; Steps.pin looks markers up by
		// drawable.
		Start.until(() -> Steps.pin(g, R.drawable.pin_anuncio) != null && Steps.pin(g, R.drawable.pin_aviso) != null && Steps.pin(g, R.drawable.pin_info) != null, 15000);
		ViewPager pager = (ViewPager) map.findViewById(R.id.viewPagerAnuncios);
		// The pager holds a page for each of the three items, not only the ad.
		assertEquals(3, pager.getAdapter().getCount());

		// pressing the ad's marker selects it and shows its card, with the image the server gives
		g.markerClickListener.onMarkerClick(Steps.pin(g, R.drawable.pin_anuncio));
		// Selecting swaps the ad's pin for its selected drawable and makes the pager visible.
		Start.until(() -> Steps.pin(g, R.drawable.pin_anuncio_selected) != null && pager.getVisibility() == View.VISIBLE, 10000);
		View card = card(pager);
		assertEquals("Café del Mercado", ((TextView) card.findViewById(R.id.textView1)).getText().toString());
		ImageView image = (ImageView) card.findViewById(R.id.imageView1);
		// Waits for the card's image to become a decoded bitmap 96 pixels wide, the server's
		// image.
		Start.until(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 96, 10000);

		// pressing the card opens its link
		card.performClick();
		Start.step();
		// The newest captured intent is the card's link.
		Intent link = Start.others.get(Start.others.size() - 1);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://web.prod.example/anuncios/cafe", link.getDataString());

		// a marker below the ads' area: the map centres on it and, once the camera has moved, the pager shows its card
		Marker info = Steps.pin(g, R.drawable.pin_info);
		LatLng pos = info.getPosition();
		// Precondition: the info marker starts outside the area the ads pager leaves visible, so
		// the camera must move for it.
		assertFalse(MapUtils.getAreaVisibleParaLosAnuncios(map, (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).contains(pos));
		g.markerClickListener.onMarkerClick(info);
		Start.until(() -> pager.getVisibility() == View.VISIBLE && card(pager) != null && "Oficina de la ORA".equals(Steps.text(card(pager), R.id.textView1)), 10000);
		// Compared with at(), within 1e-9 degrees of the marker.
		assertTrue(at(g.getCameraPosition(), pos.latitude, pos.longitude) && Steps.pin(g, R.drawable.pin_info_selected) != null);

		// an ad taken off the list takes its page, and only its page, out of the pager
		AnunciosAdapter ads = (AnunciosAdapter) pager.getAdapter();
		// Takes out the item whose page is on show.
		com.jaltaren.dordatix.model.Anuncio gone = ads.getItem(pager.getCurrentItem());
		ads.removeAnuncio(gone);
		Start.step();
		// Pages are found by their item as tag. The removed item must have no view, a card must
		// still be on show, and there must be exactly one child per remaining item.
		assertTrue(pager.findViewWithTag(gone) == null && card(pager) != null && pager.getChildCount() == ads.getCount());
	}

	/** The pager's card on show. */
	private static View card(ViewPager pager) {
		// The view tagged with the adapter's item at the current index; null while that page is
		// not laid out.
		return pager.findViewWithTag(((AnunciosAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()));
	}

	@Test
	public void gpsToggleAndCameraButton() throws Exception {
		// Added before the map starts, so compass mode has an orientation sensor to listen to.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(compass);
		MapScreen_ map = Steps.loggedIn(Steps.MAIL, Steps.PASS);
		GoogleMap g = Start.map(map);
		// Turning GPS on enables the my-location layer and saves gpsEnabled as true.
		map.findViewById(R.id.toggleButtonGPS).performClick();
		assertTrue(g.isMyLocationEnabled() && Steps.prefs().gpsEnabled().get());

		// no fix yet: location off, Wi-Fi off, or still locating
		LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		// Messages are checked only by their opening sentence, via startsWith.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertTrue(pressFor(map).startsWith("La localización está desactivada."));
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Both providers on but Wi-Fi not connected gives the Wi-Fi message.
		assertTrue(pressFor(map).startsWith("El Wi-Fi está desactivado."));
		shadowOf((ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// With Wi-Fi connected the answer comes as a toast, so it is read after pressFor returns.
		pressFor(map);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("La localización aún se está estableciendo."));

		// with a fix: mode 1 centres north-up on it, mode 2 follows the compass, a tap on the map turns north-up again
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.6541);
		fix.setLongitude(-4.7265);
		// Gives the map layer a fix at these coordinates, which every camera check below expects.
		g.setMyLocation(fix);
		map.findViewById(R.id.bMylocation).performClick();
		Start.until(() -> at(g.getCameraPosition(), 41.6541, -4.7265) && g.getCameraPosition().bearing == 0, 10000);
		// A second press switches to compass mode; the sensor event with azimuth 90 must turn the
		// bearing to 90.
		map.findViewById(R.id.bMylocation).performClick();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] {90, 0, 0}).build());
		Start.until(() -> at(g.getCameraPosition(), 41.6541, -4.7265) && g.getCameraPosition().bearing == 90, 10000);
		// A tap on the map returns to north-up at zoom 17.
		g.mapClickListener.onMapClick(new LatLng(41.655, -4.727));
		Start.until(() -> g.getCameraPosition().bearing == 0 && g.getCameraPosition().zoom == 17, 10000);

		// the parked car's marker: its info window offers a route from here
		String cookie = Steps.post("login-usuario", "mail=" + Steps.MAIL + "&pass=" + Steps.PASS, null);
		String end = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000));
		// Starts a parking for the same user over HTTP, one hour long; the test waits for its
		// marker on the map.
		Steps.post("start-usuario-aux", "_id_vehiculo=11&tramo=3&coste=0.20&lon=-4.7262&lat=41.655&horafin=" + end, cookie);
		Start.until(() -> Steps.parked(g) != null, 15000);
		g.infoWindowClickListener.onInfoWindowClick(Steps.parked(g));
		Start.until(() -> !Start.others.isEmpty() && Intent.ACTION_CHOOSER.equals(Start.others.get(Start.others.size() - 1).getAction()), 10000);
		// The chooser carries the real route intent as EXTRA_INTENT.
		Intent route = Start.others.get(Start.others.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		// Route from the fix (saddr) to the parked marker's position (daddr).
		assertEquals("http://maps.google.com/maps?saddr=41.6541,-4.7265&daddr=" + Steps.parked(g).getPosition().latitude + "," + Steps.parked(g).getPosition().longitude, route.getDataString());

		map.findViewById(R.id.toggleButtonGPS).performClick();
		// Turning GPS off clears both the layer and the preference.
		assertFalse(g.isMyLocationEnabled() || Steps.prefs().gpsEnabled().get());

		// the map is destroyed (here by a new start): its camera tracking ends
		Start.launch();
		// Polls every thread's stack until no frame is in startTracking, within 5 seconds.
		Start.until(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.stream(s).anyMatch(f -> f.getMethodName().equals("startTracking"))), 5000);
	}

	@Test
	public void settingsAreAppliedOnReturn() throws Exception {
		MapScreen_ map = MapLiveTest.settled();
		GoogleMap g = Start.map(map);
		// dark MapBox tiles, no info and no notices: only the ad
		settings(map, 3, 3, 4);
		// After settings(map, 3, 3, 4), the map type is NONE and MapBox tiles draw the map
		// instead.
		assertEquals(GoogleMap.MAP_TYPE_NONE, g.getMapType());
		// Exactly one tile overlay, served by MapBoxMixedTileProvider.
		assertTrue(g.tileOverlays.size() == 1 && g.tileOverlays.get(0).getTileProvider() instanceof MapBoxMixedTileProvider);
		assertEquals(map.getResources().getColor(R.color.drawer_background_theme_dark), ((ColorDrawable) map.findViewById(R.id.content).getBackground()).getColor());
		Start.until(() -> Steps.pin(g, R.drawable.pin_anuncio) != null && Steps.pin(g, R.drawable.pin_info) == null && Steps.pin(g, R.drawable.pin_aviso) == null
				&& ((ViewPager) map.findViewById(R.id.viewPagerAnuncios)).getAdapter().getCount() == 1, 15000);

		// hybrid, everything again: the tiles go, the drawer is light
		settings(map, 0, 3, 4);
		// Entry 0 gives hybrid. Clicking rows 3 and 4 again turns info and notices back on.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, g.getMapType());
		// Leaving the tile type removes its overlay.
		assertTrue(g.tileOverlays.isEmpty());
		assertEquals(map.getResources().getColor(R.color.drawer_background_theme_light), ((ColorDrawable) map.findViewById(R.id.content).getBackground()).getColor());
		Start.until(() -> Steps.pin(g, R.drawable.pin_info) != null && Steps.pin(g, R.drawable.pin_aviso) != null
				&& ((ViewPager) map.findViewById(R.id.viewPagerAnuncios)).getAdapter().getCount() == 3, 15000);
	}

	/** buttonSettings, then in SettingsScreen2: the map type's entry (index), the checkboxes at those rows; back to the map. */
	private static void settings(MapScreen_ map, int mapType, int... rows) throws Exception {
		// Item 0 opens the map-type dialog and mapType is the entry picked there. Each row is then
		// clicked once, which toggles its checkbox. Back returns to the map, which applies the
		// changes.
		map.findViewById(R.id.buttonSettings).performClick();
		Start.until(() -> Start.top() instanceof SettingsScreen2, 10000);
		Activity settings = Start.top();
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(0);
		Start.step();
		// Index into the dialog's list, not a GoogleMap constant.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(mapType);
		// A row listed twice would toggle twice and end unchanged.
		for (int row : rows) shadowOf(list).performItemClick(row);
		settings.onBackPressed();
		Start.until(() -> Start.top() == map, 10000);
	}

	/** The text of the dialog or toast the camera button gives. */
	private static String pressFor(MapScreen_ map) throws Exception {
		ShadowToast.reset();
		map.findViewById(R.id.bMylocation).performClick();
		Start.step();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A showing dialog takes precedence over a toast. The reset above keeps an earlier toast
		// from being read as this press's answer.
		String text = d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : ShadowToast.getTextOfLatestToast();
		if (d != null) d.dismiss();
		return text;
	}

	private static boolean at(CameraPosition c, double lat, double lon) {
		// Tolerance of 1e-9 degrees on each axis, so only a camera centred on the same point
		// matches.
		return Math.abs(c.target.latitude - lat) < 1e-9 && Math.abs(c.target.longitude - lon) < 1e-9;
	}

}
