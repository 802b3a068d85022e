/*
 * Drives the start flow and the home screens under Robolectric against a stub server. Screens are
 * built through start(), which records each controller so tearDown can take it down. next() takes
 * and checks the next started activity. awaitThread joins an app background thread by name and
 * then runs what it posted to the main looper. Tests cover splash to home with the intro, the
 * update offer and download, pending upload prompts, switching between album and calendar homes,
 * the product grid and banner, the product guide, and the release version rule.
 */
package com.mirarex.pbandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirarex.pbandroid.dao.BookProductDAO;
import com.mirarex.pbandroid.domain.BookProduct;
import com.mirarex.pbandroid.domain.Sentence;
import com.mirarex.pbandroid.uploader.UploadTask;
import com.mirarex.pbandroid.util.UpdateManager;
import com.mirarex.pbandroid.view.VerticalScrollTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

/** Start, home, HomePageActivity, ProductGuideActivity; and the version rule. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * Started and reset before each test and reset again after it, so release data set by one test
	 * never reaches the next.
	 */
	private StubServer server;
	/**
	 * Every screen built through start(), kept so tearDown can close them all; screens built
	 * directly with Robolectric are not in it.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		TestPhotos.setUp();
		server = StubServer.start();
		server.reset();
	}

	@After
	public void tearDown() {
		// Stops the intro text threads of the home screens.
		for (ActivityController<?> c : controllers) {
			// Pause, stop, destroy follows the Android lifecycle order; destroying the screens
			// ends their intro threads before the next test starts.
			c.pause().stop().destroy();
		}
		server.reset();
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist as soon
		// as this returns.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		return c.get();
	}

	private static Intent next(Activity from, Class<?> expected) {
		// The shadow hands out each started intent once, so repeated calls walk through the starts
		// in order.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Waits for the app's own thread of that name, then runs what it posted. */
	private static void awaitThread(String name) throws InterruptedException {
		// If no thread has that name, because it has not started or has already ended, the loop
		// joins nothing and only the looper is idled.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(name)) {
				// Waits at most 20 seconds per matching thread, so a hung thread leads to failed
				// assertions instead of a stuck test.
				t.join(20000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Idling runs whatever the click posted, such as dismissing the dialog or starting a
		// service, before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private HomeActivity startHome() {
		// The splash starts home during setup(); its intent must say it comes from the start, and
		// home is then built from that same intent.
		Intent splashNext = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomeActivity.class);
		assertEquals("Start", splashNext.getStringExtra("ComeFrom"));
		return start(HomeActivity.class, splashNext);
	}

	@Test
	public void startShowsAlbumHomeWithIntroAndAsksNothingWhenNoNewerVersion() throws Exception {
		HomeActivity home = startHome();
		// Letting the update check finish first means a null latest dialog shows that no update
		// prompt was raised.
		awaitThread("UpdateManager-check");

		// The intro resource holds its sentences separated by '*', and the view must hold one
		// entry per piece.
		String[] intro = home.getString(R.string.appIntroduce1).split("\\*");
		VerticalScrollTextView tv = (VerticalScrollTextView) home.findViewById(R.id.AMTV1);
		assertEquals(intro.length, tv.getList().size());
		assertEquals(intro[0], tv.getList().get(0).getName());
		assertEquals(home.getString(R.string.goToCreateButton),
				((Button) home.findViewById(R.id.goToCreateButton)).getText().toString());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void introWrapsToTheFirstSentenceWhenItsListShrinks() throws Exception {
		VerticalScrollTextView tv = (VerticalScrollTextView) startHome().findViewById(R.id.AMTV1);
		// Both waits below share one 20 second deadline, measured in real time, because the intro
		// advances on its own thread.
		long end = System.currentTimeMillis() + 20000;
		while (tv.index != 1 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		List<Sentence> one = new ArrayList<Sentence>();
		one.add(new Sentence(0, "one"));
		// The view is at index 1 when the list shrinks to one sentence, so index 1 is now out of
		// range and the next step has to wrap to 0.
		tv.setList(one);
		while (tv.index == 1 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(0, tv.index);
	}

	@Test
	public void startOffersNewerVersionAndDownloadsItForTheInstaller() throws Exception {
		// Release 1.1 with minimum 1.0 is newer than the app's 1.0 but still supported, so the
		// prompt is the optional kind: cancel shown, must-update notice hidden.
		server.setRelease("1.1", "1.0", "修复了已知问题");
		HomeActivity home = startHome();
		awaitThread("UpdateManager-check");

		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals("修复了已知问题", text(notice, R.id.dialog_message));
		assertEquals(View.VISIBLE, notice.findViewById(R.id.dialog_button_cancel).getVisibility());
		assertEquals(View.GONE, notice.findViewById(R.id.dialog_must_update).getVisibility());

		// No idling yet: the download's messages wait in the main looper.
		notice.findViewById(R.id.dialog_button_ok).performClick();
		Dialog download = ShadowDialog.getLatestDialog();
		assertNotNull(download.findViewById(R.id.update_progress));
		assertTrue(download.isShowing());
		// Joining the download thread and then idling runs the queued progress messages; that
		// closes the dialog, sets the text to 100% and starts the installer.
		awaitThread("UpdateManager-download");

		assertFalse(download.isShowing());
		assertEquals("100%", text(download, R.id.update_progress_text));
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent points at the downloaded file, which must be non-empty.
		File apk = new File(install.getData().getPath());
		assertTrue(apk.length() > 0);
	}

	@Test
	public void startPromptsForPendingUploads() throws Exception {
		// One pending task is stored under the indexed keys, with index 0 for the first task,
		// which is what the prompt counts.
		RuntimeEnvironment.getApplication().getSharedPreferences("UploadTasksFile", 0).edit().putInt("TasksCount", 1)
				.putString("OrderId0", "A100").putString("FilePath0", "/x/A100.zip").commit();
		HomeActivity home = startHome();

		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.T_Have) + "1" + home.getString(R.string.T_Not_Upload_success),
				text(prompt, R.id.dialog_title));
		// Cancel does not drop the task: a service is still started with it, flagged to upload
		// next time.
		click(prompt, R.id.dialog_button_cancel);
		Intent service = shadowOf(home).getNextStartedService();
		UploadTask task = (UploadTask) service.getSerializableExtra("UploadTask");
		assertEquals("A100", task.getOrderId());
		assertTrue(task.isUploadNextTime());
		// The update check is awaited last so its thread does not outlive the test.
		awaitThread("UpdateManager-check");
	}

	@Test
	public void uploadNowKeepsTheStoredFileUrl() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("UploadTasksFile", 0).edit().putInt("TasksCount", 1)
				.putString("OrderId0", "A100").putString("FilePath0", "/x/A100.zip").putString("FileUrl0", "A100/work.zip").commit();
		HomeActivity home = startHome();
		awaitThread("UpdateManager-check");
		// Coming from the start, this screen also prompts for the pending task, so one prompt is
		// answered per screen in the loop below.
		HomePageActivity page = start(HomePageActivity.class, new Intent().putExtra("ComeFrom", "Start"));
		for (Activity screen : new Activity[] { home, page }) {
			// Each pass answers the latest open prompt with ok, which uploads now instead of next
			// time.
			click(ShadowDialog.getLatestDialog(), R.id.dialog_button_ok);
			UploadTask task = (UploadTask) shadowOf(screen).getNextStartedService().getSerializableExtra("UploadTask");
			assertEquals("A100", task.getOrderId());
			assertFalse(task.isUploadNextTime());
			assertEquals("A100/work.zip", task.getFileUrl());
		}
	}

	@Test
	public void homeSwitchesToCalendarCreatesProductOneAndBackEndsTheApp() {
		// With no extra, home opens as the album home; switching starts home again with AblumHome
		// false and closes this one.
		HomeActivity album = start(HomeActivity.class, new Intent());
		album.findViewById(R.id.goToCreateCalendar).performClick();
		Intent calendarIntent = next(album, HomeActivity.class);
		assertFalse(calendarIntent.getBooleanExtra("AblumHome", true));
		assertTrue(album.isFinishing());

		HomeActivity calendar = start(HomeActivity.class, calendarIntent);
		Button create = (Button) calendar.findViewById(R.id.goToCreateButton);
		Button switchBack = (Button) calendar.findViewById(R.id.goToCreateCalendar);
		// On the calendar home the create button gets the calendar label and the switch button
		// offers the album, and the intro comes from the calendar text.
		assertEquals(calendar.getString(R.string.goToCreateCalendarButton), create.getText().toString());
		assertEquals(calendar.getString(R.string.createAblum), switchBack.getText().toString());
		VerticalScrollTextView tv = (VerticalScrollTextView) calendar.findViewById(R.id.AMTV2);
		assertEquals(calendar.getString(R.string.calendarIntroduce2).split("\\*")[0], tv.getList().get(0).getName());

		create.performClick();
		BookProduct product = (BookProduct) next(calendar, GallerySelectActivity.class).getSerializableExtra("bookProduct");
		// Creating from the calendar home always picks product 201: category 2, four pictures.
		assertEquals("201", product.getPid());
		assertEquals(2, product.getCategory());
		assertEquals(4, product.getNumOfPictures());

		HomeActivity again = start(HomeActivity.class, calendarIntent);
		again.findViewById(R.id.goToCreateCalendar).performClick();
		// Switching back from the calendar home marks the new home as the album home.
		assertTrue(next(again, HomeActivity.class).getBooleanExtra("AblumHome", false));

		HomeActivity last = start(HomeActivity.class, new Intent());
		last.findViewById(R.id.queryOrderButton).performClick();
		assertTrue(next(last, OrderQueryActivity.class).getBooleanExtra("AblumHome", false));

		HomeActivity home = start(HomeActivity.class, new Intent());
		// Back does not close home at once; it first shows a confirmation, and only its ok
		// finishes the screen.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.T_Back_config), text(ask, R.id.dialog_message));
		assertFalse(home.isFinishing());
		click(ask, R.id.dialog_button_ok);
		assertTrue(home.isFinishing());
	}

	@Test
	public void homePageShowsProductsMovesBannerAndOpensTiles() {
		HomePageActivity page = start(HomePageActivity.class, new Intent());
		GridView grid = (GridView) page.findViewById(R.id.productGridView);
		// Three products are shown; the second tile's image must come from the thumb_calendar
		// drawable.
		assertEquals(3, grid.getAdapter().getCount());
		ImageView thumb = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.ItemImage);
		assertEquals(page.getResources().getIdentifier("thumb_calendar", "drawable", page.getPackageName()),
				shadowOf(thumb.getDrawable()).getCreatedFromResId());

		ViewPager banner = (ViewPager) page.findViewById(R.id.home_viewpager);
		LinearLayout dots = (LinearLayout) page.findViewById(R.id.dots);
		// The banner starts at page 400 and marks its current dot by disabling it.
		assertEquals(400, banner.getCurrentItem());
		assertFalse(dots.getChildAt(0).isEnabled());
		// After 4 seconds the banner has not moved; one more second moves it to 401, so it
		// advances once the fifth second has passed.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(400, banner.getCurrentItem());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(401, banner.getCurrentItem());
		// The new current dot is disabled and the previous one enabled again.
		assertFalse(dots.getChildAt(1).isEnabled());
		assertTrue(dots.getChildAt(0).isEnabled());

		// The third tile opens order query and finishes this screen; the first tile opens the
		// guide for product 101 with six pictures.
		grid.performItemClick(null, 2, 2);
		next(page, OrderQueryActivity.class);
		assertTrue(page.isFinishing());

		HomePageActivity other = start(HomePageActivity.class, new Intent());
		GridView grid2 = (GridView) other.findViewById(R.id.productGridView);
		grid2.performItemClick(null, 0, 0);
		BookProduct product = (BookProduct) next(other, ProductGuideActivity.class).getSerializableExtra("bookProduct");
		assertEquals("101", product.getPid());
		assertEquals(6, product.getNumOfPictures());

		// a closed screen moves its banner no more
		ActivityController<HomePageActivity> closed = Robolectric.buildActivity(HomePageActivity.class, new Intent()).setup();
		ViewPager closedBanner = (ViewPager) closed.get().findViewById(R.id.home_viewpager);
		closed.pause().stop().destroy();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// Five seconds on a destroyed screen would have moved a running banner past 400, so
		// staying at 400 shows that destroy stops it.
		assertEquals(400, closedBanner.getCurrentItem());
	}

	@Test
	public void guideCreatesFromButtonAndFromSwipingPastTheLastPage() throws Exception {
		HomePageActivity page = start(HomePageActivity.class, new Intent());
		GridView grid = (GridView) page.findViewById(R.id.productGridView);
		grid.performItemClick(null, 1, 1);
		Intent guideIntent = next(page, ProductGuideActivity.class);

		// Tile 1 gives the guide product 201, whose create button uses the calendar label and
		// which finishes once it has started creating.
		ProductGuideActivity guide = start(ProductGuideActivity.class, guideIntent);
		Button create = (Button) guide.findViewById(R.id.button_goToCreate);
		assertEquals(guide.getString(R.string.goToCreateCalendarButton), create.getText().toString());
		create.performClick();
		assertEquals("201", ((BookProduct) next(guide, GallerySelectActivity.class).getSerializableExtra("bookProduct")).getPid());
		assertTrue(guide.isFinishing());

		ProductGuideActivity swiped = start(ProductGuideActivity.class, guideIntent);
		ViewPager vp = (ViewPager) swiped.findViewById(R.id.viewpager);
		LinearLayout dots = (LinearLayout) swiped.findViewById(R.id.dots);
		// Five pages, four guide pages and one more after them; moving through pages 1 to 3 only
		// moves the disabled dot and starts nothing.
		assertEquals(5, vp.getAdapter().getCount());
		for (int i = 1; i < 4; i++) {
			vp.setCurrentItem(i);
			assertFalse(dots.getChildAt(i).isEnabled());
			assertTrue(dots.getChildAt(i - 1).isEnabled());
			assertNull(shadowOf(swiped).getNextStartedActivity());
		}
		// Reaching the extra last page starts creating, just as the button does, and closes the
		// guide.
		vp.setCurrentItem(4);
		assertEquals("201", ((BookProduct) next(swiped, GallerySelectActivity.class).getSerializableExtra("bookProduct")).getPid());
		assertTrue(swiped.isFinishing());

		// product 301 has no guide images, so its pages show the shared placeholder; closing keeps it
		BookProduct noGuides = new BookProductDAO().retrieveProducts(page.getAssets().open("BookProducts.xml")).get(2);
		ActivityController<ProductGuideActivity> closed = Robolectric
				.buildActivity(ProductGuideActivity.class, new Intent().putExtra("bookProduct", noGuides)).setup();
		// Read before destroy, so the check afterwards sees whether destroying the guide recycled
		// this bitmap.
		Bitmap placeholder = ((BitmapDrawable) closed.get().getResources().getDrawable(R.drawable.pictures_no)).getBitmap();
		closed.pause().stop().destroy();
		assertFalse(placeholder.isRecycled());
	}

	/** The release compares part by part as numbers with the app's 1.0; below minSupportedVersion there is no "later". */
	@Test
	public void versionRule() throws Exception {
		HomeActivity home = start(HomeActivity.class, new Intent());
		// Each pair is release then minimum. 1.0.0 equals 1.0 part by part, 0.9.9 is older and 1.0
		// is equal, so none of them may raise a dialog.
		String[][] notNewer = { { "1.0.0", "1.0" }, { "0.9.9", "0.1" }, { "1.0", "1.0" } };
		for (String[] release : notNewer) {
			server.setRelease(release[0], release[1], "notes");
			// Home was started without the start extra, so only these explicit checks can raise a
			// dialog.
			new UpdateManager().checkAppUpdate(home, true);
			awaitThread("UpdateManager-check");
			assertNull(release[0], ShadowDialog.getLatestDialog());
		}

		// 1.0.1 beats 1.0 on its third part and the minimum 1.0 is met, so the prompt can be
		// cancelled.
		server.setRelease("1.0.1", "1.0", "small fix");
		new UpdateManager().checkAppUpdate(home, true);
		awaitThread("UpdateManager-check");
		Dialog optional = ShadowDialog.getLatestDialog();
		assertEquals("small fix", text(optional, R.id.dialog_message));
		assertEquals(View.VISIBLE, optional.findViewById(R.id.dialog_button_cancel).getVisibility());
		click(optional, R.id.dialog_button_cancel);
		assertFalse(optional.isShowing());

		// As numbers 1.10 is newer, since 10 beats 0, and the minimum 1.2 is above the app's 1.0,
		// so the update is forced: no cancel, must-update notice shown, not cancelable.
		server.setRelease("1.10", "1.2", "must");
		new UpdateManager().checkAppUpdate(home, true);
		awaitThread("UpdateManager-check");
		Dialog must = ShadowDialog.getLatestDialog();
		assertEquals("must", text(must, R.id.dialog_message));
		assertEquals(View.GONE, must.findViewById(R.id.dialog_button_cancel).getVisibility());
		assertEquals(View.VISIBLE, must.findViewById(R.id.dialog_must_update).getVisibility());
		assertFalse(shadowOf(must).isCancelable());
	}
}
