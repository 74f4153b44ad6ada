/*
 * Drives a first launch through the tutorial and checks its pager. The pager holds eight slides,
 * the last showing slide8, and the register button sends a browser view intent to the sign-up
 * page. Accepting opens the map and clears the first-time preference, so a second launch goes
 * straight to the map.
 */
package com.jaltaren.dordatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	@Test
	public void firstRunShowsTheSlidesLinksToRegisterAndIsNotShownAgain() throws Exception {
		Start.launch();
		Start.until(() -> Start.top() instanceof TutorialScreen_, 10000);
		TutorialScreen_ tutorial = (TutorialScreen_) Start.top();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
		assertEquals(8, pager.getAdapter().getCount());
		pager.setCurrentItem(7);
		Start.step();
		// The eighth and last page's image is looked up by the view id 7, which is its zero-based
		// position.
		assertEquals(R.drawable.slide8, shadowOf(((ImageView) pager.findViewById(7)).getDrawable()).getCreatedFromResId());

		tutorial.findViewById(R.id.bt_register).performClick();
		Start.step();
		Intent browser = Start.others.get(0);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://web.prod.example/acceder", browser.getDataString());

		tutorial.findViewById(R.id.bt_accept).performClick();
		Start.step();
		assertTrue(Start.top() instanceof MapScreen_);
		assertFalse(Steps.prefs().firstTime().get());
		// the next start goes straight to the map
		Start.launch();
		Start.until(() -> Start.top() instanceof MapScreen_, 10000);
	}
}
