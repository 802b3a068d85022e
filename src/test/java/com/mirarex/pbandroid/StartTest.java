/*
 * Checks the launch path. The splash hands over to HomeActivity marked as coming from "Start" and
 * finishes, and home's create button opens gallery selection with product 101 in category 1.
 */
package com.mirarex.pbandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mirarex.pbandroid.domain.BookProduct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		TestPhotos.setUp();
		server.StubServer.start();
	}

	@Test
	public void launcherOpensAlbumHomeWhoseCreateButtonPicksTheFirstProduct() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent home = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("Start", home.getStringExtra("ComeFrom"));
		assertTrue(splash.isFinishing());

		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		// Idling runs the work home posted during setup before the button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.goToCreateButton).performClick();

		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(GallerySelectActivity.class.getName(), gallery.getComponent().getClassName());
		BookProduct product = (BookProduct) gallery.getSerializableExtra("bookProduct");
		assertEquals("101", product.getPid());
		assertEquals(1, product.getCategory());
	}
}
