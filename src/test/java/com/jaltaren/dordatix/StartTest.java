/*
 * Launches the app with the tutorial marked as seen and waits until the map shows a zone coloured
 * other than grey. It then checks the socket connection, a clock difference under one minute, and
 * that the city's tramos are also readable through a new DatabaseHandler.
 */
package com.jaltaren.dordatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.Polygon;
import com.jaltaren.dordatix.inheritable.DordaTixActivity;
import com.jaltaren.dordatix.preferences.DatabaseHandler;
import com.jaltaren.dordatix.preferences.MyPrefs_;

import java.util.concurrent.Callable;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@ClassRule
	public static ServerRule server = new ServerRule();

	@Test
	public void startConnectsLoadsTheCityAndColoursTheZones() throws Exception {
		new MyPrefs_(RuntimeEnvironment.getApplication()).firstTime().put(false);
		Start.launch();
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				if (!(Start.top() instanceof MapScreen_)) return false;
				for (Polygon p : Start.map(Start.top()).polygons)
					if ((p.getFillColor() & 0xffffff) != 0x666666) return true;
				return false;
			}
		}, 30000);
		assertTrue(DordaTixActivity.socketHandler.isConnected());
		// diff must be within 60000 ms either way.
		assertTrue(Math.abs(DordaTixActivity.socketHandler.diff) < 60000);
		int tramos = DordaTixActivity.databaseHandler.getTramos().size();
		assertTrue(tramos > 0);
		// the city data is kept in the database for the next start
		assertEquals(tramos, new DatabaseHandler(RuntimeEnvironment.getApplication()).getTramos().size());
	}
}
