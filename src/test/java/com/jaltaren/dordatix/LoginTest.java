/*
 * Tests the login flow against the test server. A good login shows the vehicle plate, stores the
 * email, and is restored on the next start without typing. A wrong password shows the server's
 * message and keeps the same login screen. A user with no vehicle reaches the map with no stored
 * session. The login screen pre-fills the last email, sends a reminder, and opens the registration
 * page in a browser.
 */
package com.jaltaren.dordatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@ClassRule
	public static ServerRule server = new ServerRule();

	@Test
	public void loginShowsThePlateAndIsRememberedForTheNextStart() throws Exception {
		MapScreen_ map = Steps.loggedIn(Steps.MAIL, Steps.PASS);
		TextView plate = (TextView) map.findViewById(R.id.textViewMatricula);
		assertEquals(View.VISIBLE, plate.getVisibility());
		assertEquals("1234 BCD", plate.getText().toString());
		assertEquals(Steps.MAIL, Steps.prefs().lastEmail().get());

		// the next start logs in by itself
		Steps.map();
		// After Steps.map() starts the app again, isLogged plus the plate on the new top screen
		// shows the session returned by itself.
		Start.until(() -> LoginScreen.isLogged() && "1234 BCD".equals(((TextView) Start.top().findViewById(R.id.textViewMatricula)).getText().toString()), 15000);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		Steps.map();
		LoginScreen_ login = Steps.loginScreen();
		Steps.enter(login, Steps.MAIL, "wrong");
		Start.until(() -> "Usuario o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()), 15000);
		assertFalse(LoginScreen.isLogged());
		// An identity check: still the very same login activity, not a new one.
		assertTrue(Start.top() == login);

		// a user with no vehicle: no session is kept, and the app goes on
		Steps.enter(login, "nora@example.com", "nora123");
		Start.until(() -> Start.top() instanceof MapScreen_, 15000);
		// The map opens, yet isLogged stays false.
		assertFalse(LoginScreen.isLogged());
	}

	@Test
	public void loginScreenRemembersTheEmailResetsThePasswordAndLinksToRegister() throws Exception {
		// Written before the start so the login screen finds it when it opens.
		Steps.prefs().lastEmail().put(Steps.MAIL);
		Steps.map();
		LoginScreen_ login = Steps.loginScreen();
		assertEquals(Steps.MAIL, ((EditText) login.findViewById(R.id.editTextUN)).getText().toString());

		login.findViewById(R.id.buttonRecordar).performClick();
		Start.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Se ha enviado un mensaje"), 15000);

		// The registration menu item. The intent it fires is expected first in Start.others, as a
		// VIEW of the register page.
		shadowOf(login).clickMenuItem(R.id.regiser);
		Start.step();
		Intent browser = Start.others.get(0);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://web.prod.example/acceder", browser.getDataString());
	}
}
