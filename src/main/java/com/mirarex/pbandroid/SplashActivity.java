/*
 * Launch screen that at once opens the home screen with a ComeFrom extra of Start, then finishes
 * itself so Back does not return to it.
 */
package com.mirarex.pbandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The launcher: shows the splash and opens the album home. */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("ComeFrom", "Start");
		startActivity(intent);
		finish();
	}
}
