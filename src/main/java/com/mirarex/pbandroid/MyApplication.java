/*
 * Holds process-wide state: a static handle to the application, set when the process starts, the
 * activities registered as live, and the product shared between screens. At start it hands the
 * absolute path of the app's internal files directory to ContentManager.
 */
package com.mirarex.pbandroid;

import android.app.Activity;
import android.app.Application;

import com.mirarex.pbandroid.domain.BookProduct;
import com.mirarex.pbandroid.util.ContentManager;

import java.util.ArrayList;
import java.util.List;

/** The application: keeps the live activities and the product being made. */
public class MyApplication extends Application {

	private static MyApplication instance;
	private final List<Activity> activities = new ArrayList<Activity>();
	private BookProduct bookProduct;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ContentManager.getInstance().setFilesDir(getFilesDir().getAbsolutePath());
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void finishActivity(Activity activity) {
		activities.remove(activity);
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	/** The newest live activity. */
	public Activity currentActivity() {
		// Activities are appended as they register, so the last entry is the most recent one;
		// returns null when none is registered.
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	/** Finishes every live activity, which leaves the app. */
	@Override
	public void onTerminate() {
		// Iterates over a copy so the loop stays valid if finishing an activity removes it from
		// the list.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}

	public BookProduct getBookProduct() {
		return bookProduct;
	}

	public void setBookProduct(BookProduct bookProduct) {
		this.bookProduct = bookProduct;
	}
}
