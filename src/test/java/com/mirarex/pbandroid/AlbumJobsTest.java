/*
 * Robolectric tests that drive the album, pick, strip and details screens. They assert on
 * ShowImageActivity's static selection, the thumbnail table and files, toasts, dialogs and started
 * intents. setUp resets the shared static state and tearDown destroys every activity started
 * through start, so no selection or strip flag leaks into the next test. Most checks come after
 * idle, so posted main-looper work has finished.
 */
package com.mirarex.pbandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mirarex.pbandroid.dao.BookProductDAO;
import com.mirarex.pbandroid.domain.BookProduct;
import com.mirarex.pbandroid.util.AlbumBean;
import com.mirarex.pbandroid.util.AndroidImageFile;
import com.mirarex.pbandroid.util.DBHelper;
import com.mirarex.pbandroid.util.DBManager;
import com.mirarex.pbandroid.util.NativeImageLoader;
import com.mirarex.pbandroid.view.GalleryHorizontalView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Album list, picking photos, the selected strip, the details pager. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller from start is kept here so tearDown can destroy whatever a test left
	 * running.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		TestPhotos.setUp();
		ShowImageActivity.selectedPhotoList.clear();
		ShowImageActivity.showNextButton = false;
		ShowImageActivity.currentScrollX = 0;
		GalleryHorizontalView.flag = false;
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : controllers) {
			// Activities a test already destroyed itself are skipped.
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		}
		ShowImageActivity.selectedPhotoList.clear();
		ShowImageActivity.showNextButton = false;
	}

	private static void idle() {
		// Runs all tasks due on the main looper so that posted UI work is done before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup drives the activity through create, start and resume and makes it visible before
		// the test touches views.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		idle();
		return c.get();
	}

	private GallerySelectActivity gallery() throws Exception {
		// The first product in the BookProducts.xml asset, passed under the bookProduct extra.
		BookProduct product = new BookProductDAO().retrieveProducts(app.getAssets().open("BookProducts.xml")).get(0);
		Intent intent = new Intent(app, GallerySelectActivity.class).putExtra("bookProduct", product);
		return start(GallerySelectActivity.class, intent);
	}

	private static AndroidImageFile aif(String path) {
		AndroidImageFile f = new AndroidImageFile();
		f.setPath(path);
		return f;
	}

	private static List<String> selectedPaths() {
		List<String> paths = new ArrayList<String>();
		for (AndroidImageFile f : ShowImageActivity.selectedPhotoList)
			paths.add(f.getPath());
		return paths;
	}

	private static Map<String, Integer> albums(GallerySelectActivity gallery) {
		GridView grid = (GridView) gallery.findViewById(R.id.galleryselect_grid);
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			AlbumBean album = (AlbumBean) grid.getAdapter().getItem(i);
			// The key is the folder path below external storage plus the display name, for example
			// "DCIM/Camera:Camera", so two folders both named Camera stay apart.
			String key = album.getFolderPath().substring(Environment.getExternalStorageDirectory().getPath().length() + 1);
			counts.put(key + ":" + album.getFolderName(), album.getImageCounts());
		}
		return counts;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static File thumbnail(String path) {
		// The cached thumbnail sits under NativeImageLoader.mirarexUrl in external storage, named
		// by the photo path with every slash turned into a dash.
		return new File(Environment.getExternalStorageDirectory() + NativeImageLoader.mirarexUrl, path.replace("/", "-"));
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now, and the event goes through the view's normal
		// dispatch before it is recycled.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void galleryGroupsByFolderAndKeepsThumbnailTableInStep() throws Exception {
		// Six photos in three folders, two of which are both named Camera.
		String a1 = TestPhotos.write("DCIM/Camera", "a1.jpg", 40, 30, 0xff0000);
		String a2 = TestPhotos.write("DCIM/Camera", "a2.jpg", 40, 30, 0x00ff00);
		TestPhotos.write("DCIM/Camera", "a3.jpg", 40, 30, 0x0000ff);
		String b1 = TestPhotos.write("Backup/Camera", "b1.jpg", 40, 30, 0xffff00);
		TestPhotos.write("Backup/Camera", "b2.jpg", 40, 30, 0x00ffff);
		TestPhotos.write("Download", "d1.jpg", 40, 30, 0xff00ff);
		// a2 and b1 start out selected, and a1, a2 and b1 each get a ready thumbnail file copied
		// from the photo.
		ShowImageActivity.selectedPhotoList.addAll(Arrays.asList(aif(a2), aif(b1)));
		for (String p : new String[] { a1, a2, b1 }) {
			thumbnail(p).getParentFile().mkdirs();
			Files.copy(new File(p).toPath(), thumbnail(p).toPath());
		}

		GallerySelectActivity gallery = gallery();
		Map<String, Integer> expected = new HashMap<String, Integer>();
		expected.put("DCIM/Camera:Camera", 3);
		expected.put("Backup/Camera:Camera", 2);
		expected.put("Download:Download", 1);
		// Albums are grouped by full folder path, so the two Camera folders count 3 and 2.
		assertEquals(expected, albums(gallery));
		GridView grid = (GridView) gallery.findViewById(R.id.galleryselect_grid);
		View cell = grid.getChildAt(0);
		AlbumBean first = (AlbumBean) grid.getAdapter().getItem(0);
		assertEquals(first.getFolderName(), text(cell, R.id.group_title));
		assertEquals("(" + first.getImageCounts() + ")", text(cell, R.id.group_count));
		// The selection title counts the two preselected photos.
		assertEquals("已选择2张", text(gallery.findViewById(R.id.selectedPhotoList), R.id.selectedPhotoListTitle));
		DBManager db = new DBManager(app);
		// One thumbnail row for each of the six photos.
		assertEquals(6, db.queryAllThumbnails().size());
		db.closeDB();

		// a1 turned, a2 deleted, d2 added: the table follows, the stale thumbnails and the
		// deleted photo's place in the selection go.
		ContentValues turned = new ContentValues();
		turned.put(MediaStore.Images.Media.ORIENTATION, 90);
		app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, turned, "_data=?", new String[] { a1 });
		app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] { a2 });
		String d2 = TestPhotos.write("Download", "d2.jpg", 40, 30, 0x808080);
		// idle lets the store-change handling run before the table and files are checked.
		idle();

		db = new DBManager(app);
		Map<String, Integer> rows = new HashMap<String, Integer>();
		for (AndroidImageFile f : db.queryAllThumbnails())
			rows.put(f.getPath(), f.getOrientation());
		db.closeDB();
		// Still 6 rows: a2's row is gone, d2's has been added, and a1 keeps its row with the new
		// orientation.
		assertEquals(6, rows.size());
		assertEquals(Integer.valueOf(90), rows.get(a1));
		assertFalse(rows.containsKey(a2));
		assertTrue(rows.containsKey(d2));
		// a1's thumbnail file is gone because its orientation changed, and a2's because the photo
		// was deleted. b1's stays.
		assertFalse(thumbnail(a1).exists());
		assertFalse(thumbnail(a2).exists());
		assertTrue(thumbnail(b1).exists());
		// The deleted a2 drops out of the selection, with a toast.
		assertEquals(Arrays.asList(b1), selectedPaths());
		assertEquals(app.getString(R.string.T_PhotoDeleted), ShadowToast.getTextOfLatestToast());
		// DCIM/Camera loses a2 and Download gains d2, and the title falls to one selected.
		expected.put("DCIM/Camera:Camera", 2);
		expected.put("Download:Download", 2);
		assertEquals(expected, albums(gallery));
		assertEquals("已选择1张", text(gallery.findViewById(R.id.selectedPhotoList), R.id.selectedPhotoListTitle));
	}

	@Test
	public void galleryWithoutProductOrTemplateGoesHomeAndNextNeedsAProject() throws Exception {
		// product 301 has no template; then neither the intent nor the application holds a product
		BookProduct noTemplate = new BookProductDAO().retrieveProducts(app.getAssets().open("BookProducts.xml")).get(2);
		for (BookProduct given : new BookProduct[] { noTemplate, null }) {
			// The application-wide product is cleared so the activity cannot fall back to it.
			MyApplication.getInstance().setBookProduct(null);
			Intent intent = new Intent(app, GallerySelectActivity.class).putExtra("bookProduct", given);
			// create alone is enough: the activity finishes during onCreate and starts
			// HomeActivity exactly once, which the null second intent confirms.
			ActivityController<GallerySelectActivity> c = Robolectric.buildActivity(GallerySelectActivity.class, intent).create();
			assertTrue(c.get().isFinishing());
			assertEquals(HomeActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
			assertNull(shadowOf(c.get()).getNextStartedActivity());
			c.destroy();
		}

		// more captions than the cover holds: the project fails and no preview opens
		for (int i = 0; i < 6; i++)
			ShowImageActivity.selectedPhotoList.add(aif(TestPhotos.write("DCIM/Camera", "c" + i + ".jpg", 80, 60, 0x102030 * (i + 1))));
		BookProduct product = new BookProductDAO().retrieveProducts(app.getAssets().open("BookProducts.xml")).get(0);
		Intent intent = new Intent(app, GallerySelectActivity.class).putExtra("bookProduct", product)
				.putExtra("Captions", new String[] { "标题", "副标题", "多余" });
		ShowImageActivity.showNextButton = true;
		GallerySelectActivity gallery = start(GallerySelectActivity.class, intent);
		gallery.findViewById(R.id.btnnext).performClick();
		// Next with three captions starts no activity and the gallery stays open.
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertFalse(gallery.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a photo that does not decode keeps its placeholder, as on a device
	public void closingTheGalleryKeepsTheSharedPlaceholder() throws Exception {
		String broken = TestPhotos.write("DCIM/Camera", "broken.jpg", 40, 30, 0x808080);
		// The photo keeps its store entry, but its file now holds only three bytes.
		Files.write(new File(broken).toPath(), new byte[] { 1, 2, 3 });
		ShowImageActivity.selectedPhotoList.add(aif(broken));
		gallery();
		controllers.get(0).pause().stop().destroy();
		// Destroying the gallery must leave the bitmap behind pictures_no unrecycled, since the
		// same resource is shared.
		assertFalse(((BitmapDrawable) app.getResources().getDrawable(R.drawable.pictures_no)).getBitmap().isRecycled());
	}

	@Test
	public void pickScreenStopsWatchingTheStoreWhenDestroyed() throws Exception {
		TestPhotos.write("DCIM/Trip", "t.jpg", 40, 30, 0x204080);
		GallerySelectActivity gallery = gallery();
		GridView albums = (GridView) gallery.findViewById(R.id.galleryselect_grid);
		// Opening the first album starts ShowImageActivity. Its intent is then built by hand so
		// that the observers it registers can be counted.
		albums.performItemClick(albums.getChildAt(0), 0, 0);
		Intent pick = shadowOf(gallery).getNextStartedActivity();
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		int watching = resolver.getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size();
		ActivityController<ShowImageActivity> c = Robolectric.buildActivity(ShowImageActivity.class, pick).setup();
		// The pick screen adds exactly one observer on the images URI and removes it on destroy.
		assertEquals(watching + 1, resolver.getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
		c.pause().stop().destroy();
		assertEquals(watching, resolver.getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
	}

	@Test
	public void pickingNumbersPhotosWarnsWhenFullOrSmallAndShowsNext() throws Exception {
		// Six 1600x1200 photos and one 100x80 photo, all in the same album.
		List<String> big = new ArrayList<String>();
		for (int i = 0; i < 6; i++)
			big.add(TestPhotos.write("DCIM/Trip", "t" + i + ".jpg", 1600, 1200, 0x204080 + i * 0x101010));
		String small = TestPhotos.write("DCIM/Trip", "small.jpg", 100, 80, 0x888888);
		GallerySelectActivity gallery = gallery();
		GridView albums = (GridView) gallery.findViewById(R.id.galleryselect_grid);
		albums.performItemClick(albums.getChildAt(0), 0, 0);
		Intent pick = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ShowImageActivity.class.getName(), pick.getComponent().getClassName());
		// pixelsOfPicture must be above 100 and at most 1600, between the sizes of the two kinds
		// of photo.
		int pixels = pick.getIntExtra("pixelsOfPicture", 0);
		assertTrue(pixels > 100 && pixels <= 1600);

		ShowImageActivity show = start(ShowImageActivity.class, pick);
		assertEquals("Trip", text(show.getWindow().getDecorView(), R.id.show_image_title));
		GridView grid = (GridView) show.findViewById(R.id.child_grid);
		View next = show.findViewById(R.id.btnnext);
		// newest first: the small photo is cell 0, then t5 .. t0
		grid.getChildAt(0).performClick();
		// Picking the small photo raises the warning dialog. Cancel leaves it unpicked, and OK on
		// the second try picks it.
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.T_Warning_Text), text(warning.getWindow().getDecorView(), R.id.dialog_title));
		warning.findViewById(R.id.dialog_button_cancel).performClick();
		assertTrue(ShowImageActivity.selectedPhotoList.isEmpty());
		grid.getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		for (int i = 1; i <= 5; i++)
			grid.getChildAt(i).performClick();
		idle();
		// Picks keep their click order: the small photo first, then t5 down to t1.
		assertEquals(Arrays.asList(small, big.get(5), big.get(4), big.get(3), big.get(2), big.get(1)), selectedPaths());
		// The first pick is labelled 封面, later picks by their number, and unpicked cells stay
		// blank.
		assertEquals("封面", text(grid.getChildAt(0), R.id.child_number));
		assertEquals("5", text(grid.getChildAt(5), R.id.child_number));
		assertEquals("", text(grid.getChildAt(6), R.id.child_number));
		assertEquals(View.VISIBLE, next.getVisibility());
		assertTrue(next.isEnabled());
		assertEquals(6, ((GridView) show.findViewById(R.id.dragGridView)).getAdapter().getCount());

		// A seventh pick is refused with the full toast and a 100 ms vibration.
		grid.getChildAt(6).performClick();
		assertEquals(6, ShowImageActivity.selectedPhotoList.size());
		assertEquals(app.getString(R.string.T_Photo_Full), ShadowToast.getTextOfLatestToast());
		assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// Unpicking the small photo moves the 封面 label to t5 in cell 1 and leaves five picks, so
		// next is visible but disabled. Cell 6, t0, is then picked to make six again.
		grid.getChildAt(0).performClick();
		idle();
		assertEquals(5, ShowImageActivity.selectedPhotoList.size());
		assertEquals("封面", text(grid.getChildAt(1), R.id.child_number));
		assertEquals(View.VISIBLE, next.getVisibility());
		assertFalse(next.isEnabled());
		grid.getChildAt(6).performClick();
		// a new photo in the folder rescans it; the picks keep their marks and numbers
		TestPhotos.write("DCIM/Trip", "new.jpg", 1600, 1200, 0x446688);
		idle();
		// The new photo takes cell 0 and shifts every cell by one: t5 is now cell 2 and t0 is cell
		// 7.
		assertEquals("封面", text(grid.getChildAt(2), R.id.child_number));
		assertEquals("5", text(grid.getChildAt(7), R.id.child_number));
		assertEquals("", text(grid.getChildAt(0), R.id.child_number));
		next.performClick();
		// Next returns RESULT_OK and closes the pick screen.
		assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
		assertTrue(show.isFinishing());
	}

	@Test
	public void stripReordersByDragOpensDetailsByTapAndScrollsOtherwise() throws Exception {
		// Five selected photos, s0 to s4, fill the strip in that order.
		List<String> p = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			p.add(TestPhotos.write("DCIM/Camera", "s" + i + ".jpg", 40, 30, 0x102030 * (i + 1)));
			ShowImageActivity.selectedPhotoList.add(aif(p.get(i)));
		}
		GallerySelectActivity gallery = gallery();
		GalleryHorizontalView strip = (GalleryHorizontalView) gallery.findViewById(R.id.galleryHorizontalView);
		GridView grid = (GridView) gallery.findViewById(R.id.dragGridView);
		// w is one cell's width. Touches are sent to the strip and reach the grid inside it
		// through normal dispatch.
		int w = grid.getChildAt(0).getWidth();
		int y = grid.getChildAt(0).getHeight() / 2;

		touch(strip, MotionEvent.ACTION_DOWN, w / 2, y);
		// One second passes the long-press timeout, so cell 0 is lifted and hidden and a 50 ms
		// vibration runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, grid.getChildAt(0).getVisibility());
		assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Dropping on the third cell moves s0 from position 0 to 2, giving s1, s2, s0, s3, s4.
		touch(strip, MotionEvent.ACTION_MOVE, w * 2 + w / 2, y);
		touch(strip, MotionEvent.ACTION_UP, w * 2 + w / 2, y);
		idle();
		assertEquals(Arrays.asList(p.get(1), p.get(2), p.get(0), p.get(3), p.get(4)), selectedPaths());
		assertEquals(View.VISIBLE, grid.getChildAt(0).getVisibility());
		// The labels follow the new order: 封面 for the first cell and " 2 " for the third.
		assertEquals("封面", text(grid.getChildAt(0), R.id.selected_child_number));
		assertEquals(" 2 ", text(grid.getChildAt(2), R.id.selected_child_number));

		// A down and up with no wait is a tap, and it opens details at position 1.
		touch(strip, MotionEvent.ACTION_DOWN, w + w / 2, y);
		touch(strip, MotionEvent.ACTION_UP, w + w / 2, y);
		Intent details = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ImageDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(1, details.getIntExtra("image_position", -1));

		// a swipe without a long press scrolls the strip and moves nothing
		touch(strip, MotionEvent.ACTION_DOWN, w * 3, y);
		for (int x = w * 3 - 20; x >= 0; x -= 20)
			touch(strip, MotionEvent.ACTION_MOVE, x, y);
		touch(strip, MotionEvent.ACTION_UP, 0, y);
		idle();
		// The strip's scrollX ends above 0. Nothing is opened or moved, and the static flag ends
		// cleared.
		assertTrue(strip.getScrollX() > 0);
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertEquals(Arrays.asList(p.get(1), p.get(2), p.get(0), p.get(3), p.get(4)), selectedPaths());
		assertFalse(GalleryHorizontalView.flag);
	}

	@Test
	public void detailsPagerCountsDeletesDownToTheLastPhotoAndKeeps() throws Exception {
		List<String> p = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			p.add(TestPhotos.write("DCIM/Camera", "d" + i + ".jpg", 40, 30, 0x303030 * (i + 1)));
			ShowImageActivity.selectedPhotoList.add(aif(p.get(i)));
		}
		// The pager opens at position 1, shown as 2/3.
		Intent intent = new Intent(app, ImageDetailsActivity.class).putExtra("image_position", 1);
		ImageDetailsActivity details = start(ImageDetailsActivity.class, intent);
		ViewPager pager = (ViewPager) details.findViewById(R.id.view_pager);
		TextView page = (TextView) details.findViewById(R.id.page_text);
		assertEquals("2/3", page.getText().toString());
		// setCurrentItem(4) ends at index 3, which the page text shows as 3/3.
		pager.setCurrentItem(4);
		idle();
		assertEquals(3, pager.getCurrentItem());
		assertEquals("3/3", page.getText().toString());

		// Delete on the last page removes p2 and shows 2/2. Deleting down to nothing clears the
		// selection and closes the screen.
		details.findViewById(R.id.button_delete).performClick();
		idle();
		assertEquals(Arrays.asList(p.get(0), p.get(1)), selectedPaths());
		assertEquals("2/2", page.getText().toString());
		details.findViewById(R.id.button_delete).performClick();
		idle();
		assertEquals("1/1", page.getText().toString());
		details.findViewById(R.id.button_delete).performClick();
		assertTrue(ShowImageActivity.selectedPhotoList.isEmpty());
		assertTrue(details.isFinishing());

		ShowImageActivity.selectedPhotoList.add(aif(p.get(0)));
		ShowImageActivity.selectedPhotoList.add(aif(p.get(1)));
		details = start(ImageDetailsActivity.class, intent);
		// Keep closes the screen and leaves the selection as it was.
		details.findViewById(R.id.button_keep).performClick();
		assertTrue(details.isFinishing());
		assertEquals(2, ShowImageActivity.selectedPhotoList.size());

		// a selected photo changed in the store sends the user back to the albums
		details = start(ImageDetailsActivity.class, intent);
		ContentValues turned = new ContentValues();
		turned.put(MediaStore.Images.Media.ORIENTATION, 180);
		app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, turned, "_data=?", new String[] { p.get(1) });
		// idle delivers the store change before the started intent is read.
		idle();
		assertEquals(GallerySelectActivity.class.getName(),
				shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		assertTrue(details.isFinishing());
	}

	@Test
	public void thumbnailTableTakesTheConfiguredVersion() {
		DBHelper helper = new DBHelper(app);
		// The open database's version must equal the database_version integer resource.
		assertEquals(app.getResources().getInteger(R.integer.database_version), helper.getReadableDatabase().getVersion());
		helper.close();
	}

	@Test
	public void anOriginalIsNotTheCachedThumbnail() {
		String path = TestPhotos.write("DCIM/Camera", "big.jpg", 1200, 900, 0x3060c0);
		// The first call returns a bitmap narrower than the 1200-pixel file, while
		// loadNativeImageSyncAndOriginal returns the full width.
		assertTrue(NativeImageLoader.getInstance().loadNativeImageSync(path, null, true).getWidth() < 1200);
		assertEquals(1200, NativeImageLoader.getInstance().loadNativeImageSyncAndOriginal(path, false).getWidth());
		// Clearing the singleton's cache keeps these bitmaps out of other tests.
		NativeImageLoader.getInstance().clearCache();
	}
}
