/*
 * Opens the balance screen from a logged-in profile and tries two amounts the screen rejects, then
 * a valid one that opens a WebView page carrying the amount and user id. Going back with no
 * payment made, the balance is asked again and stays the same. Finally it waits until no
 * default-pool worker thread is left blocked waiting on its queue.
 */
package com.jaltaren.dordatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.dordatix.manager.hacks.Bypass1;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaldoTest {

	@ClassRule
	public static ServerRule server = new ServerRule();

	@Test
	public void balanceTopUpOpensTheTpvPageAndTheUnpaidBalanceStays() throws Exception {
		Steps.loggedIn(Steps.MAIL, Steps.PASS).findViewById(R.id.buttonPerfil).performClick();
		Start.until(() -> Start.top() instanceof ProfileScreen_, 10000);
		Start.top().findViewById(R.id.buttonSaldo).performClick();
		// The balance is loaded after the screen opens, hence the wait for the text with its "
		// eur" suffix.
		Start.until(() -> Start.top() instanceof SaldoScreen_ && Steps.text(R.id.textViewSaldo).equals("12.50 eur"), 10000);
		SaldoScreen_ screen = (SaldoScreen_) Start.top();

		// "4" is under the minimum and "7.5" is not whole, so both get the same toast and the
		// screen stays on top.
		for (String wrong : new String[] {"4", "7.5"}) {
			// Resetting makes the latest toast the one from this try only.
			ShadowToast.reset();
			amount(wrong);
			assertEquals("Introduce el saldo a introducir. El saldo debe ser un número entero y mayor de 5€", ShadowToast.getTextOfLatestToast());
			assertSame(screen, Start.top());
		}

		amount("20");
		assertTrue(Start.top() instanceof AddSaldoScreen_);
		// The WebView is the only view the page adds, the first child of the content view.
		WebView web = (WebView) ((ViewGroup) Start.top().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://web.prod.example/webAction?ACTION=CONEXION_TPV_USER&saldo=20&idUser=1", shadowOf(web).getLastLoadedUrl());
		// The page's WebViewClient is a nested class of Bypass1.
		assertSame(Bypass1.class, shadowOf(web).getWebViewClient().getClass().getEnclosingClass());

		// the TPV stand-in takes no payment: back on the balance screen it is asked again and unchanged
		shadowOf(Start.top()).clickMenuItem(android.R.id.home);
		Start.step();
		// Home finishes the top screen and stepping brings back the same balance screen instance.
		assertSame(screen, Start.top());
		Start.until(() -> Steps.text(R.id.textViewSaldo).equals("12.50 eur"), 10000);
		// each request's worker thread ends with its request (none is left idle on its queue)
		Start.until(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey().getName().startsWith("pool-")
				&& java.util.Arrays.toString(t.getValue()).contains("LinkedBlockingQueue.take")), 10000);
	}

	/**
	 * Types the amount, presses the button and steps, so that a toast or a newly started screen is
	 * in place for the caller's checks.
	 */
	private static void amount(String s) throws Exception {
		((EditText) Start.top().findViewById(R.id.editTextSaldo)).setText(s);
		Start.top().findViewById(R.id.buttonAumentar).performClick();
		Start.step();
	}

}
