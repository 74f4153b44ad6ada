package com.jaltaren.dordatix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jaltaren.dordatix.inheritable.DordaTixActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensTheMapWithItsDrawer() throws Exception {
		Activity map = Start.launch(MapScreen_.class, 20000);
		assertTrue(map instanceof MapScreen);
		assertNotNull(map.findViewById(R.id.slidingDrawer));
		assertNotNull(DordaTixActivity.socketHandler);
	}
}
