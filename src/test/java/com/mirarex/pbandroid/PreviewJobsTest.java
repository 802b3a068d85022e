/*
 * Drives the book preview under native graphics on a 720×400 dp landscape mdpi screen, which is
 * 720×400 px. preview() picks generated photos through GallerySelectActivity, presses next and
 * opens the CurlActivity it starts, which renders every page to a JPEG file. The tests sample
 * those files' pixels to see that photos and captions were drawn, drag the curl view to turn
 * pages, edit cover captions through ChangeCaptionActivity and feed the result back, and fetch the
 * price before OrderActivity. Private CurlActivity and CurlView members are reached by reflection.
 * The last tests call the product and template readers and BookHelper directly.
 */
package com.mirarex.pbandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mirarex.pbandroid.curl.CurlView;
import com.mirarex.pbandroid.dao.BookProductDAO;
import com.mirarex.pbandroid.dao.BookTemplateDAO;
import com.mirarex.pbandroid.domain.BookProduct;
import com.mirarex.pbandroid.domain.BookProject;
import com.mirarex.pbandroid.domain.BookTemplate;
import com.mirarex.pbandroid.domain.Caption;
import com.mirarex.pbandroid.domain.Page;
import com.mirarex.pbandroid.domain.PagePicture;
import com.mirarex.pbandroid.domain.PictureHolder;
import com.mirarex.pbandroid.helper.BookHelper;
import com.mirarex.pbandroid.util.AndroidImageFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Book preview, caption editing, and the price that opens the order form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h400dp-land-mdpi")
public class PreviewJobsTest {

	/**
	 * One colour per photo, in pick order. preview() indexes it by photo number, so it only fits
	 * products needing at most six photos.
	 */
	private static final int[] COLORS = { 0xd02020, 0x20a020, 0x2040d0, 0xe0c020, 0xa020a0, 0x20b0b0 };

	@Before
	public void setUp() {
		TestPhotos.setUp();
	}

	/** Picks the product's number of photos (landscape, one colour each) and presses next. */
	private CurlActivity preview(int productIndex) throws Exception {
		// Index 0 is used as the photo book and index 1 as the calendar in the tests below.
		InputStream is = RuntimeEnvironment.getApplication().getAssets().open("BookProducts.xml");
		BookProduct product = new BookProductDAO().retrieveProducts(is).get(productIndex);
		// selectedPhotoList is static and outlives a test, so it is emptied before being filled.
		ShowImageActivity.selectedPhotoList.clear();
		for (int i = 0; i < product.getNumOfPictures(); i++) {
			AndroidImageFile photo = new AndroidImageFile();
			// 800×600 photos are landscape, which is what gives the photo book its landscape
			// cover.
			photo.setPath(TestPhotos.write("DCIM/Camera", "p" + i + ".jpg", 800, 600, COLORS[i]));
			ShowImageActivity.selectedPhotoList.add(photo);
		}
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), GallerySelectActivity.class).putExtra("bookProduct", product);
		Activity gallery = Robolectric.buildActivity(GallerySelectActivity.class, pick).setup().get();
		gallery.findViewById(R.id.btnnext).performClick();
		// The gallery's next starts CurlActivity synchronously, so no wait is needed.
		Intent next = shadowOf(gallery).getNextStartedActivity();
		assertEquals(CurlActivity.class.getName(), next.getComponent().getClassName());
		CurlActivity curl = Robolectric.buildActivity(CurlActivity.class, next).setup().get();
		// Idling runs the page rendering posted during setup, so the page files exist when preview
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return curl;
	}

	private static File pageFile(int index) {
		// One file per page index in external storage. A missing file means that page was never
		// rendered.
		return new File(Environment.getExternalStorageDirectory(), "mirarex/pbandroid/.thumbnails/.album/albumpage" + index + ".jpg");
	}

	/** The colour of the page file at the centre of the picture's holder, at the preview's scale. */
	private static int colorInHolder(int pageIndex, PagePicture picture, float ratio) {
		Bitmap page = BitmapFactory.decodeFile(pageFile(pageIndex).getPath());
		PictureHolder h = picture.getHolder();
		// The holder's centre in page units is scaled by the preview ratio and by 0.9 into file
		// pixels. For example, x 100 with width 200 at ratio 1 samples x = round(200 × 0.9) = 180.
		// Masking with 0xffffff drops alpha so the value compares with the RGB COLORS.
		return page.getPixel(Math.round((h.getX() + h.getWidth() / 2) * ratio * 0.9f),
				Math.round((h.getY() + h.getHeight() / 2) * ratio * 0.9f)) & 0xffffff;
	}

	/** The darkest grey level of the cover page file inside the caption's box. */
	private static int darkestInCaption(Caption caption, float ratio) {
		Bitmap page = BitmapFactory.decodeFile(pageFile(0).getPath());
		// Starts at white (255) and keeps the lowest mean of red, green and blue in the box. A
		// light placeholder keeps it high, and dark drawn text pulls it low.
		int darkest = 255;
		for (int x = Math.round(caption.getX() * ratio * 0.9f); x < (caption.getX() + caption.getWidth()) * ratio * 0.9f; x++)
			for (int y = Math.round(caption.getY() * ratio * 0.9f); y < (caption.getY() + caption.getHeight()) * ratio * 0.9f; y++) {
				int c = page.getPixel(x, y);
				darkest = Math.min(darkest, (Color.red(c) + Color.green(c) + Color.blue(c)) / 3);
			}
		return darkest;
	}

	private static void assertNear(int expected, int actual) {
		// The pages are JPEG files, so colours shift. Each channel may differ by up to 23.
		assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected),
				Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
						&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
	}

	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		// A down, a midway move and an up spread over 100 ms, all sharing downTime t so the view
		// treats them as one gesture.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void photoBookPreviewDrawsEveryPageAndTurns() throws Exception {
		CurlActivity curl = preview(0);
		BookProject project = curl.bookProject;
		// Six pages give files 0 to 5 and no file 6.
		assertEquals(6, project.getBook().getPages().size());
		for (int i = 0; i < 6; i++)
			assertTrue("page " + i, pageFile(i).exists());
		assertFalse(pageFile(6).exists());
		// landscape photos take the landscape cover; the cover and inner page 2 show their photos
		assertEquals(Page.LANDSCAPE_FRONT_COVER, project.getBook().getPages().get(0).getType());
		assertNear(COLORS[0], colorInHolder(0, project.getBook().getPages().get(0).getPictures().get(0), curl.coverPageScreenAndRealRatio));
		// Inner page 2's second holder shows the fourth photo, COLORS[3].
		assertNear(COLORS[3], colorInHolder(2, project.getBook().getPages().get(2).getPictures().get(1), curl.innerPageScreenAndRealRatio));

		CurlView view = (CurlView) curl.findViewById(R.id.curl);
		View title = curl.findViewById(R.id.edit_caption_button);
		View subtitle = curl.findViewById(R.id.edit_caption_button_sub);
		// The caption buttons respond only while the cover, sheet 0, is shown.
		assertTrue(title.isClickable());
		float y = view.getHeight() / 2f;
		// On a 720 px wide view this drags from 216 to 576 px and turns to sheet 1. The short 0.3
		// → 0.4 drag turns nothing, and 0.8 → 0.2 goes back to the cover and re-enables both
		// buttons.
		drag(view, view.getWidth() * 0.3f, y, view.getWidth() * 0.8f, y);
		assertEquals(1, view.getCurrentIndex());
		assertFalse(title.isClickable());
		assertFalse(subtitle.isClickable());
		drag(view, view.getWidth() * 0.3f, y, view.getWidth() * 0.4f, y);
		assertEquals(1, view.getCurrentIndex());
		drag(view, view.getWidth() * 0.8f, y, view.getWidth() * 0.2f, y);
		assertEquals(0, view.getCurrentIndex());
		assertTrue(title.isClickable());
		assertTrue(subtitle.isClickable());

		// opened with CurrentIndex 1, the view shows sheet 1 and the caption buttons stay off
		curl = Robolectric.buildActivity(CurlActivity.class, new Intent(curl.getIntent()).putExtra("CurrentIndex", 1)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// A copy of the intent with "CurrentIndex" 1 needs its own idle before the view reports
		// sheet 1.
		assertEquals(1, ((CurlView) curl.findViewById(R.id.curl)).getCurrentIndex());
		assertFalse(curl.findViewById(R.id.edit_caption_button).isClickable());
	}

	@Test
	public void calendarPreviewDrawsEveryPageAndTurnsDown() throws Exception {
		// The calendar has four pages, and its top spine loop layout is given a real height.
		CurlActivity curl = preview(1);
		Page month = curl.bookProject.getBook().getPages().get(2);
		assertEquals(4, curl.bookProject.getBook().getPages().size());
		for (int i = 0; i < 4; i++)
			assertTrue("page " + i, pageFile(i).exists());
		assertNear(COLORS[2], colorInHolder(2, month.getPictures().get(0), curl.innerPageScreenAndRealRatio));
		assertTrue(curl.findViewById(R.id.spine_loop_top_layout).getLayoutParams().height > 0);

		CurlView view = (CurlView) curl.findViewById(R.id.curl);
		float x = view.getWidth() / 2f;
		// Calendars turn with vertical drags. A downward 0.3 → 0.8 drag moves forward and stops at
		// sheet 2 however often it is repeated; an upward drag goes back.
		drag(view, x, view.getHeight() * 0.3f, x, view.getHeight() * 0.8f);
		assertEquals(1, view.getCurrentIndex());
		drag(view, x, view.getHeight() * 0.3f, x, view.getHeight() * 0.8f);
		assertEquals(2, view.getCurrentIndex());
		drag(view, x, view.getHeight() * 0.3f, x, view.getHeight() * 0.8f);
		assertEquals(2, view.getCurrentIndex());
		drag(view, x, view.getHeight() * 0.8f, x, view.getHeight() * 0.2f);
		assertEquals(1, view.getCurrentIndex());
	}

	/**
	 * The request intent of the latest caption edit, which is needed to feed its result back to
	 * CurlActivity.
	 */
	private Intent captionRequest;

	/** Presses a caption button of the cover and opens the caption screen it starts. */
	private ChangeCaptionActivity editCaption(CurlActivity curl, int button) {
		curl.findViewById(button).performClick();
		// The caption screen is started for a result, so it is read with
		// getNextStartedActivityForResult.
		Intent intent = captionRequest = shadowOf(curl).getNextStartedActivityForResult().intent;
		assertEquals(ChangeCaptionActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ChangeCaptionActivity.class, intent).setup().get();
	}

	/** The prefetch thread pool of the page provider the preview's curl view holds. */
	private static ThreadPoolExecutor prefetchPool(CurlActivity curl) throws Exception {
		// Both fields are private: CurlView's page provider and that provider's prefetch thread
		// pool.
		Field provider = CurlView.class.getDeclaredField("mPageProvider");
		provider.setAccessible(true);
		Object p = provider.get(curl.findViewById(R.id.curl));
		Field pool = p.getClass().getDeclaredField("mImageThreadPool");
		pool.setAccessible(true);
		return (ThreadPoolExecutor) pool.get(p);
	}

	private static Caption caption(BookProject project, int index) {
		return project.getBook().getPages().get(0).getCaptions().get(index);
	}

	@Test
	public void captionsAreEditedOnTheCover() throws Exception {
		CurlActivity curl = preview(0);
		// the empty title shows its light grey placeholder on the cover
		assertTrue(darkestInCaption(caption(curl.bookProject, 0), curl.coverPageScreenAndRealRatio) > 150);
		// Before any edit, the empty title's placeholder is light, with its darkest level above
		// 150.
		ChangeCaptionActivity edit = editCaption(curl, R.id.edit_caption_button);
		EditText content = (EditText) edit.findViewById(R.id.caption_content);
		assertEquals(edit.getString(R.string.X_Edit_Album_Title), ((TextView) edit.findViewById(R.id.title)).getText().toString());

		// an empty title asks for one and stays
		content.setText("  ");
		// A blank title opens a dialog asking for one, and the edit screen stays open.
		edit.findViewById(R.id.btnSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(edit.getString(R.string.T_Need_Title), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		// Focus is switched off here so the later restore can be seen.
		content.setFocusable(false);
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		assertFalse(edit.isFinishing());
		// the input is made focusable again 500 ms later, on the UI thread only
		Thread.sleep(1000);
		// The restore is posted to the paused main looper, so a real 1 s sleep doesn't run it.
		// Only idleFor, which advances the looper's clock by 500 ms, does.
		assertFalse(content.isFocusable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(content.isFocusable());
		assertTrue(content.isFocused());

		// the input is capped at the caption's max length (12)
		content.setText("我们的夏天在海边度过的那些日子");
		// Fifteen characters are typed and the first 12 are kept.
		edit.findViewById(R.id.btnSave).performClick();
		assertTrue(edit.isFinishing());
		// The edit finishes with result code 1 and the project in its result intent.
		assertEquals(1, shadowOf(edit).getResultCode());
		Intent result = shadowOf(edit).getResultIntent();
		// The pool is taken before the result is handled, because handling it replaces the page
		// provider. The old pool is then shut down while the new one keeps running.
		ThreadPoolExecutor replaced = prefetchPool(curl);
		shadowOf(curl).receiveResult(captionRequest, 1, result);
		shadowOf(Looper.getMainLooper()).idle();
		// the replaced page provider's prefetch threads are shut down
		assertTrue(replaced.isShutdown());
		assertFalse(prefetchPool(curl).isShutdown());
		assertEquals("我们的夏天在海边度过的那", caption(curl.bookProject, 0).getText());
		assertEquals(12, caption(curl.bookProject, 0).getText().length());
		// The cut title is stored, and the darkest level below 100 shows dark text is now drawn on
		// the cover.
		assertTrue(darkestInCaption(caption(curl.bookProject, 0), curl.coverPageScreenAndRealRatio) < 100);

		// an empty subtitle is kept as a single space
		edit = editCaption(curl, R.id.edit_caption_button_sub);
		// The subtitle button opens the same screen under the subtitle heading.
		assertEquals(edit.getString(R.string.X_Edit_Album_Subtitle), ((TextView) edit.findViewById(R.id.title)).getText().toString());
		((EditText) edit.findViewById(R.id.caption_content)).setText("");
		// Saving an empty subtitle keeps it as a single space, and the title set above stays in
		// the same saved project.
		edit.findViewById(R.id.btnSave).performClick();
		BookProject saved = (BookProject) shadowOf(edit).getResultIntent().getSerializableExtra("BookProject");
		assertEquals(" ", caption(saved, 1).getText());
		assertEquals("我们的夏天在海边度过的那", caption(saved, 0).getText());
	}

	@Test
	public void captionTooWideWithFewCharactersLeftIsCutToTheEllipsis() throws Exception {
		// getDrawTextString is private and static, so it is invoked with a null target. At text
		// size 100 a 20-pixel width gives "…" for "Summer" and "S…" for "Sunny".
		Method cut = CurlActivity.class.getDeclaredMethod("getDrawTextString", String.class, Paint.class, float.class);
		cut.setAccessible(true);
		Paint large = new Paint();
		large.setTextSize(100);
		assertEquals("…", cut.invoke(null, "Summer", large, 20f));
		assertEquals("S…", cut.invoke(null, "Sunny", large, 20f));
	}

	/**
	 * Like waitFor, but after about 20 s (2000 × 10 ms) it returns null instead of failing, so the
	 * caller's assertNotNull reports the timeout.
	 */
	private static Intent waitForStart(Activity activity) throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null)
				return started;
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void nextFetchesThePriceAndOpensTheOrderForm() throws Exception {
		// The stub is started without a reset, so the price request has a server to answer it.
		StubServer.start();
		CurlActivity curl = preview(0);
		curl.findViewById(R.id.btnnext).performClick();
		Intent order = waitForStart(curl);
		assertNotNull(order);
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		// The stub's price for the product arrives as 99.0. The cover is saved to a non-empty file
		// for the order form, and the preview finishes.
		assertEquals(99.0f, order.getFloatExtra("Price", 0), 0.001f);
		assertTrue(new File(order.getStringExtra("coverBitmap")).length() > 0);
		assertTrue(curl.isFinishing());

		// a product the server has no price for
		curl = preview(0);
		// The stub has no price for "999", so a toast is shown and the preview stays open.
		curl.bookProject.getBook().getProduct().setPid("999");
		curl.findViewById(R.id.btnnext).performClick();
		// Waits up to about 20 s for that toast, idling the looper so the failed request's
		// callback can run.
		for (int i = 0; i < 2000 && ShadowToast.getLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(curl.getString(R.string.T_NoNet_NoPrice), ShadowToast.getTextOfLatestToast());
		assertFalse(curl.isFinishing());
	}

	@Test
	public void productsSavedReadBackAndABrokenTemplateIsAnError() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Vector<BookProduct> products = new BookProductDAO().retrieveProducts(app.getAssets().open("BookProducts.xml"));
		// save writes BookProducts.xml under filesDir, and reading it back gives the same count
		// and the same fields.
		new BookProductDAO().save(products);
		Vector<BookProduct> saved = new BookProductDAO().retrieveProducts(new FileInputStream(new File(app.getFilesDir(), "BookProducts.xml")));
		assertEquals(products.size(), saved.size());
		assertEquals(products.get(1).getPid(), saved.get(1).getPid());
		assertEquals(products.get(1).getNumOfPictures(), saved.get(1).getNumOfPictures());
		try {
			// A template cut off mid-tag must throw rather than be read as an empty template.
			new BookTemplateDAO().retrieveBookTemplate(new ByteArrayInputStream("<BookTemplate><Page><Number>1</Num".getBytes("UTF-8")));
			fail("a broken template was read as an empty one");
		} catch (Exception expected) {
		}
	}

	@Test
	public void aJigsawPageWithMoreHoldersThanPhotosRepeatsThem() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final BookProduct product = new BookProductDAO().retrieveProducts(app.getAssets().open("BookProducts.xml")).get(0);
		final BookTemplate template = new BookTemplateDAO().retrieveBookTemplate(app.getAssets().open("product-template/101.xml"));
		// Template page index 5 is inner page number 2. It is marked as a jigsaw and given only
		// one photo.
		Page jigsaw = template.getPages().get(5);
		assertEquals(2, jigsaw.getNumber());
		jigsaw.setJigsaw(true);
		final Vector<File> images = new Vector<File>();
		images.add(new File(TestPhotos.write("DCIM/Camera", "p0.jpg", 800, 600, COLORS[0])));
		final BookProject[] project = new BookProject[1];
		// Generation runs on a daemon thread with a 30 s join, so a hang fails the test instead of
		// blocking the run.
		Thread build = new Thread(() -> project[0] = new BookHelper().generateProject(product, template, images, app.getCacheDir().getPath()));
		build.setDaemon(true);
		build.start();
		build.join(30000);
		assertNotNull("the jigsaw page never got its photos", project[0]);
		// The assertion reads the template's own Page object, so generation fills that object:
		// both of its holders get the one photo.
		assertEquals(2, jigsaw.getPictures().size());
		for (PagePicture picture : jigsaw.getPictures())
			assertEquals(images.get(0).getPath(), picture.getImage().getPath());
	}
}
