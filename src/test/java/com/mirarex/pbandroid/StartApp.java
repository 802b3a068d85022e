/*
 * Starts the app the way the launcher does and saves a PNG of the home screen. The fixed 360×640
 * dp xhdpi qualifiers and native graphics give the picture a known size and real drawing.
 */
package com.mirarex.pbandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would: the stub server, then the launcher activity, followed to the
 * home screen, whose screenshot is saved under target/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		TestPhotos.setUp();
		server.StubServer.start();
		// The splash starts home at once. Its intent, with the extras it set, is reused so home
		// starts as if it came from the launcher.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().visible().get();
		// Ten real 100 ms sleeps let background work finish and post its results to the main
		// looper.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The intro sentences fade in over 2.5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		View root = home.getWindow().getDecorView();
		// Drawing needs a laid-out decor view, which visible() in the build provides. A width or
		// height of zero would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The absolute path makes the printed location usable from any directory.
		File file = new File("target/start-home.png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Home screen: " + file);
	}
}
