package com.jaltaren.dordatix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.preferences.MyPrefs_;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.robolectric.RuntimeEnvironment;

/** What a user does on the way to a job: open the app past the tutorial, log in. */
public class Steps {

	public static final String MAIL = "ana@example.com", PASS = "ana123";

	public static MyPrefs_ prefs() {
		return new MyPrefs_(RuntimeEnvironment.getApplication());
	}

	/** Starts the app (tutorial already seen) and waits for the connected map with the city on it. */
	public static MapScreen_ map() throws Exception {
		prefs().firstTime().put(false);
		Start.launch();
		Start.until(() -> Start.top() instanceof MapScreen_ && DordaTixActivity.socketHandler.isConnected()
				&& !Start.map(Start.top()).polygons.isEmpty(), 30000);
		return (MapScreen_) Start.top();
	}

	/** From the map: the profile button opens the login screen while logged out. */
	public static LoginScreen_ loginScreen() throws Exception {
		Start.top().findViewById(R.id.buttonPerfil).performClick();
		Start.until(() -> Start.top() instanceof LoginScreen_, 10000);
		return (LoginScreen_) Start.top();
	}

	/** Types the credentials and presses "Iniciar sesión". */
	public static void enter(LoginScreen_ login, String mail, String pass) {
		((EditText) login.findViewById(R.id.editTextUN)).setText(mail);
		((EditText) login.findViewById(R.id.editTextPW)).setText(pass);
		shadowOf(login).clickMenuItem(R.id.iniciarSesion);
	}

	/** Opens the app and logs in; returns the map. */
	public static MapScreen_ loggedIn(String mail, String pass) throws Exception {
		MapScreen_ map = map();
		enter(loginScreen(), mail, pass);
		Start.until(() -> Start.top() == map && LoginScreen.isLogged(), 15000);
		return map;
	}

	/** A form post to the server from outside the app (a city sensor, the user's other device, the operator): the reply, or a login's session cookie. */
	public static String post(String path, String form, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.prod.example:1337/" + path).openConnection();
		c.setDoOutput(true);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		String reply = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(reply, reply.contains("\"correcto\":true"));
		String set = c.getHeaderField("Set-Cookie");
		return set != null ? set.split(";")[0] : reply;
	}

	/** The text of the view with that id inside v. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The text of the view with that id on screen. */
	public static String text(int id) {
		return text(Start.top().getWindow().getDecorView(), id);
	}

	/** The first marker on the map with that icon, or null. */
	public static Marker pin(GoogleMap g, int icon) {
		for (Marker m : g.markers) if (m.getIcon() != null && m.getIcon().resourceId == icon) return m;
		return null;
	}

	/** The parked car's marker ("Hora límite: ..."), or null. */
	public static Marker parked(GoogleMap g) {
		Marker m = pin(g, R.drawable.pin_check_azul);
		return m != null && String.valueOf(m.getTitle()).startsWith("Hora límite: ") ? m : null;
	}

	public static Activity top() {
		return Start.top();
	}
}
