/*
 * Drives the share flow end to end under Robolectric. Each test builds a book project from the
 * bundled product list and template, opens its preview, presses share, and follows the started
 * intent into ShareActivity. Clicks there are checked against the shares recorded by
 * FrontiaSocialShare and the files held by StubServer. Work that runs off the main thread is
 * awaited by helpers that idle the main looper every 10 ms for up to 2000 rounds, about 20 s. The
 * cover is uploaded once and every later platform reuses its link.
 */
package com.mirarex.pbandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.frontia.api.FrontiaAuthorization.MediaType;
import com.baidu.frontia.api.FrontiaSocialShare;
import com.mirarex.pbandroid.dao.BookProductDAO;
import com.mirarex.pbandroid.dao.BookTemplateDAO;
import com.mirarex.pbandroid.domain.BookProduct;
import com.mirarex.pbandroid.domain.BookProject;
import com.mirarex.pbandroid.domain.BookTemplate;
import com.mirarex.pbandroid.helper.BookHelper;
import com.mirarex.pbandroid.util.ConfigProperties;
import com.mirarex.pbandroid.wxapi.WXEntryActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
	private Application app;
	private StubServer server;

	/**
	 * TestPhotos.setUp runs first so that storage, wifi and the media provider exist before any
	 * activity is built. The resets drop what an earlier test recorded, because the counts
	 * asserted below are absolute.
	 */
	@Before
	public void setUp() {
		TestPhotos.setUp();
		app = RuntimeEnvironment.getApplication();
		server = StubServer.start();
		server.reset();
		FrontiaSocialShare.clear();
	}

	@Test
	public void photoBookCoverGoesToEachPlatformWithTheServedLink() throws Exception {
		// Product index 0 is the photo book. Its preview hands ShareActivity the cover as a file
		// path, and the decoded cover is 800 px wide.
		Intent intent = pressShareInPreview(0);
		Bitmap cover = BitmapFactory.decodeFile(intent.getStringExtra("coverBitmap"));
		assertEquals(800, cover.getWidth());
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		// Version code 100 lets QZone go through, while the calendar test shows that 80 is refused
		// with T_QQ_Not_support.
		installQQ(100);

		share.findViewById(R.id.btnWechat).performClick();
		// By the first WeChat share the cover has been uploaded once. The later platforms reuse
		// its link, so the server still holds one file after the Moments share.
		FrontiaSocialShare.Share friend = waitForShare(1);
		assertEquals(1, server.shareFiles().size());
		assertEquals(MediaType.WEIXIN_FRIEND.toString(), friend.platform);
		assertEquals(app.getString(R.string.share_title_photobook), friend.title);
		assertEquals(app.getString(R.string.share_content_with_title), friend.content);
		assertEquals(ConfigProperties.getWXAppId(), friend.clientId);
		// The shared thumbnail is 640 px wide, but the uploaded image decodes to 620 px high, so
		// both are derived separately from the 800 px cover.
		assertEquals(640, friend.imageData.getWidth());
		// The link must be the configured share URL with "{}" replaced by product id 101, followed
		// by at least one more character.
		String prefix = ConfigProperties.getShareLinkUrl().replace("{}", "101");
		assertTrue(friend.linkUrl, friend.linkUrl.startsWith(prefix) && friend.linkUrl.length() > prefix.length());
		// Fetching the link from the stub must return exactly the bytes of the file the app
		// uploaded.
		InputStream link = new URL(friend.linkUrl).openStream();
		byte[] served = link.readAllBytes();
		link.close();
		assertArrayEquals(Files.readAllBytes(server.shareFiles().get(0).toPath()), served);
		Bitmap uploaded = BitmapFactory.decodeByteArray(served, 0, served.length);
		assertEquals(620, uploaded.getHeight());
		// WeChat's answer arrives as a started WXEntryActivity intent. It has to be consumed here,
		// or the next answer could not be told apart from it.
		answerFromWeixin(share);

		share.findViewById(R.id.btnWechatMoments).performClick();
		FrontiaSocialShare.Share moments = waitForShare(2);
		assertEquals(MediaType.WEIXIN_TIMELINE.toString(), moments.platform);
		assertEquals(app.getString(R.string.photobook_share_content_without_title), moments.title);
		// Moments gets the text without a title as its title and an empty content.
		assertEquals("", moments.content);
		assertEquals(friend.linkUrl, moments.linkUrl);
		assertEquals(1, server.shareFiles().size());
		answerFromWeixin(share);

		// The reset makes sure the toast read below can only come from the QZone share.
		ShadowToast.reset();
		share.findViewById(R.id.btnQZone).performClick();
		FrontiaSocialShare.Share qzone = waitForShare(3);
		assertEquals(MediaType.QZONE.toString(), qzone.platform);
		assertEquals(app.getString(R.string.share_content_with_title), qzone.content);
		assertEquals(ConfigProperties.getQQAppId(), qzone.clientId);
		// QZone receives the picture as a file URI instead of bitmap data, and that file is 640 px
		// high.
		assertNull(qzone.imageData);
		Bitmap qzonePicture = BitmapFactory.decodeFile(qzone.imageUri.getPath());
		assertEquals(640, qzonePicture.getHeight());
		// The success toast is posted to the main looper, so the looper is idled before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.T_Share_Success), ShadowToast.getTextOfLatestToast());

		share.findViewById(R.id.btnWeibo).performClick();
		FrontiaSocialShare.Share weibo = waitForShare(4);
		assertEquals(MediaType.SINAWEIBO.toString(), weibo.platform);
		assertEquals(app.getString(R.string.share_title_photobook), weibo.title);
		assertEquals(app.getString(R.string.photobook_share_content_without_title), weibo.content);
		assertEquals(friend.linkUrl, weibo.linkUrl);
		// Weibo, like WeChat, gets bitmap data and no URI.
		assertNull(weibo.imageUri);
		assertEquals(640, weibo.imageData.getWidth());
	}

	@Test
	public void calendarQZoneNeedsUsableQQAndEveryShareNeedsTheNetwork() throws Exception {
		// Product index 1 is the calendar.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, pressShareInPreview(1)).setup().get();

		share.findViewById(R.id.btnQZone).performClick();
		// Without QQ installed, QZone is refused with a dialog, yet the cover file is already on
		// the server.
		assertEquals(app.getString(R.string.T_QQ_Not_Installed), waitForDialogMessage());
		assertEquals(1, server.shareFiles().size());
		// An installed QQ with version code 80 is refused with a different message, and no share
		// is recorded.
		installQQ(80);
		share.findViewById(R.id.btnQZone).performClick();
		assertEquals(app.getString(R.string.T_QQ_Not_support), waitForDialogMessage());
		assertTrue(FrontiaSocialShare.shares().isEmpty());

		share.findViewById(R.id.btnWechat).performClick();
		FrontiaSocialShare.Share friend = waitForShare(1);
		assertEquals(app.getString(R.string.share_title_calendar), friend.title);
		// The calendar's thumbnail is 680 px wide, compared with the photo book's 640.
		assertEquals(680, friend.imageData.getWidth());
		assertEquals(1, server.shareFiles().size());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		// With no active network, Weibo is stopped with a toast, and the share list stays at the
		// single WeChat share.
		shadowOf(cm).setActiveNetworkInfo(null);
		share.findViewById(R.id.btnWeibo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.T_Net_Not_Support), ShadowToast.getTextOfLatestToast());
		assertEquals(1, FrontiaSocialShare.shares().size());
	}

	@Test
	public void sharePictureThatCannotBeWrittenIsReported() throws Exception {
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, pressShareInPreview(0)).setup().get();
		// the share picture's folder takes no new file: it is made a link to /proc
		File folder = new File(Environment.getExternalStorageDirectory(), "mirarex");
		// The real folder is moved aside and put back in finally, so later tests find it again.
		File kept = new File(folder.getPath() + ".kept");
		assertTrue(folder.renameTo(kept));
		Files.createSymbolicLink(folder.toPath(), new File("/proc").toPath());
		try {
			ShadowToast.reset();
			share.findViewById(R.id.btnWechat).performClick();
			// This waits for any toast at all, up to 2000 rounds of 10 ms.
			for (int i = 0; i < 2000 && ShadowToast.getLatestToast() == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertEquals(app.getString(R.string.T_upload_image_error), ShadowToast.getTextOfLatestToast());
		} finally {
			// Files.delete on a symbolic link removes the link itself, not /proc.
			Files.delete(folder.toPath());
			kept.renameTo(folder);
		}
		// When the picture cannot be written, nothing is uploaded and no share is recorded.
		assertTrue(server.shareFiles().isEmpty());
		assertTrue(FrontiaSocialShare.shares().isEmpty());
	}

	/** Builds a new work of product index of BookProducts.xml, opens its preview, presses share. */
	private Intent pressShareInPreview(int index) throws Exception {
		InputStream is = app.getAssets().open("BookProducts.xml");
		BookProduct product = new BookProductDAO().retrieveProducts(is).get(index);
		is.close();
		is = app.getAssets().open("product-template/" + product.getPid() + ".xml");
		BookTemplate template = new BookTemplateDAO().retrieveBookTemplate(is);
		is.close();
		Vector<File> images = new Vector<File>();
		// One 1200×900 JPEG is written per picture slot, and the colour is shifted by 8 per index
		// so the pages differ.
		for (int i = 0; i < product.getNumOfPictures(); i++)
			images.add(new File(TestPhotos.write("DCIM/Camera", "p" + i + ".jpg", 1200, 900, 0x2060a0 + i * 8)));
		BookProject project = new BookHelper().generateProject(product, template, images, app.getCacheDir().getPath());
		Intent intent = new Intent(app, CurlActivity.class).putExtra("BookProject", project);
		CurlActivity curl = Robolectric.buildActivity(CurlActivity.class, intent).setup().get();
		curl.findViewById(R.id.btnShare).performClick();
		// The share press may finish on another thread, so the main looper is idled until an
		// activity start appears, failing after about 20 s.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(curl).getNextStartedActivity();
			if (started != null) {
				assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
				return started;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("share screen not opened");
	}

	/**
	 * Waits until at least count shares exist, then requires exactly count, so an unexpected extra
	 * share fails the test. Returns the latest share.
	 */
	private FrontiaSocialShare.Share waitForShare(int count) throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<FrontiaSocialShare.Share> shares = FrontiaSocialShare.shares();
			if (shares.size() >= count) {
				assertEquals(count, shares.size());
				return shares.get(count - 1);
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no share " + count);
	}

	/**
	 * Returns the text of the first showing dialog that has a dialog_message view, and presses its
	 * OK button so the dialog is gone before the next step.
	 */
	private String waitForDialogMessage() throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()
					&& dialog.findViewById(R.id.dialog_message) != null) {
				String message = ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
				dialog.findViewById(R.id.dialog_button_ok).performClick();
				return message;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog");
	}

	/** WeChat answers the share by opening the app's entry activity. */
	private void answerFromWeixin(ShareActivity share) {
		Intent answer = shadowOf(share).getNextStartedActivity();
		assertNotNull(answer);
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		ShadowToast.reset();
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
		// WXEntryActivity handles the answer, shows the success toast and finishes at once.
		assertTrue(entry.isFinishing());
		assertEquals(app.getString(R.string.T_Share_Success), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Registers com.tencent.mobileqq with the given version code in Robolectric's package manager,
	 * which is where the app's QQ checks look.
	 */
	private void installQQ(int versionCode) {
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		qq.versionCode = versionCode;
		qq.applicationInfo = new ApplicationInfo();
		qq.applicationInfo.packageName = qq.packageName;
		shadowOf(app.getPackageManager()).installPackage(qq);
	}
}
