package com.jaltaren.dordatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {

	@ClassRule
	public static ServerRule server = new ServerRule();

	private static final String MAIL = "luis@example.com", PASS = "luis123";

	@Test
	public void termsAreShownUntilAcceptedAndLeavingThemLogsOut() throws Exception {
		MapScreen_ map = Steps.map();
		Steps.enter(Steps.loginScreen(), MAIL, PASS);
		// back asks; "Salir" logs out and the map does not log in again by itself
		terms().onBackPressed();
		Start.step();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(Start.top() == map);
		assertFalse(LoginScreen.isLogged());

		// the terms were not accepted: the next login shows them again; "Aceptar" assigns them on the server
		Steps.enter(Steps.loginScreen(), MAIL, PASS);
		TACScreen_ shown = terms();
		// on a terms screen whose terms have not arrived yet (not even asked for), "Aceptar" does nothing
		ActivityController<TACScreen_> early = Robolectric.buildActivity(TACScreen_.class).create();
		early.get().findViewById(R.id.buttonAceptar).performClick();
		assertFalse(early.get().isFinishing());
		early.destroy();
		shown.findViewById(R.id.buttonAceptar).performClick();
		Start.until(() -> Start.top() == map, 5000);
		// the next login goes straight to the map
		MapScreen_ next = Steps.loggedIn(MAIL, PASS);
		settle();
		assertTrue(Start.top() == next);
	}

	/** Waits for the terms screen and checks it shows the latest terms through the viewer. */
	private static TACScreen_ terms() throws Exception {
		Start.until(() -> Start.top() instanceof TACScreen_ && url() != null, 15000);
		assertEquals("https://docs.google.com/gview?embedded=true&url=https://api.prod.example:1337/terminos.pdf", url());
		return (TACScreen_) Start.top();
	}

	private static String url() {
		return shadowOf((WebView) Start.top().findViewById(R.id.webview)).getLastLoadedUrl();
	}

	private static void settle() throws Exception {
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(50)) Start.step();
	}
}
