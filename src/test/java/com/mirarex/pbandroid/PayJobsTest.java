/*
 * Drives PayActivity from a real order the stub took through createOrder, covering coupon checks,
 * the quick pay for a fully covered order, Alipay results and the zip of the work packed while the
 * screen is open. The static startPay builds a full BookProject from the bundled product and
 * template with generated photos, together with an Order and the extras an order form sends. The
 * waitFor from UploadJobsTest idles the looper while background calls to the stub finish. Every
 * amount follows from the extras: 99 per book plus 10.0 shipping.
 */
package com.mirarex.pbandroid;

import static com.mirarex.pbandroid.UploadJobsTest.createOrder;
import static com.mirarex.pbandroid.UploadJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.mirarex.pbandroid.dao.BookProductDAO;
import com.mirarex.pbandroid.dao.BookProjectDAO;
import com.mirarex.pbandroid.dao.BookTemplateDAO;
import com.mirarex.pbandroid.domain.BookProduct;
import com.mirarex.pbandroid.domain.BookProject;
import com.mirarex.pbandroid.domain.Order;
import com.mirarex.pbandroid.helper.BookHelper;
import com.mirarex.pbandroid.uploader.UploadTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** PayActivity (coupons, quick pay, Alipay, packing the work) and PayFailedActivity. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

	/**
	 * Reset in setUp, so coupons, payments and count reports start empty for each test.
	 */
	private StubServer stub;
	private Application app;
	/**
	 * The order id and work serial of the order the stub took in setUp. The packed zip and project
	 * file names are built from both.
	 */
	private String orderId;
	private String worksn;
	/**
	 * Set by startPay(String), so tests can compare the product name and its photo count.
	 */
	private BookProduct product;

	@Before
	public void setUp() throws Exception {
		TestPhotos.setUp();
		stub = StubServer.start();
		stub.reset();
		app = RuntimeEnvironment.getApplication();
		// createOrder returns the order id first and the work serial second.
		String[] order = createOrder();
		orderId = order[0];
		worksn = order[1];
	}

	PayActivity startPay(String quantity) throws Exception {
		// Product 0 from the same bundled list the app reads.
		InputStream is = app.getAssets().open("BookProducts.xml");
		product = new BookProductDAO().retrieveProducts(is).get(0);
		is.close();
		return startPay(product, orderId, worksn, quantity);
	}

	static PayActivity startPay(BookProduct product, String orderId, String worksn) throws Exception {
		return startPay(product, orderId, worksn, "1");
	}

	/** Opens PayActivity as OrderActivity does after the stub took the order of that many photo books (product 0). */
	static PayActivity startPay(BookProduct product, String orderId, String worksn, String quantity) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		InputStream is;
		is = app.getAssets().open("product-template/101.xml");
		// One 900×900 JPEG for each photo the product needs, each with a slightly different
		// colour.
		Vector<File> images = new Vector<File>();
		for (int i = 0; i < product.getNumOfPictures(); i++)
			images.add(new File(TestPhotos.write("DCIM/Camera", "p" + i + ".jpg", 900, 900, 0x306090 + i * 16)));
		// The book is built from template 101, matching the "101" product id on the Order. The
		// cache dir is its working folder, and the packed zip is looked for there too.
		BookProject project = new BookHelper().generateProject(product, new BookTemplateDAO().retrieveBookTemplate(is),
				images, app.getCacheDir().getPath());
		is.close();
		Order info = new Order();
		info.setConsignee("张三");
		info.setMobile("13800138000");
		info.setEmail("zhangsan@example.com");
		info.setAddressDetail("人民路1号");
		info.setCityCode("110100");
		info.setCountyCode("110101");
		info.setPostCode("100000");
		info.setOrderitemprice("99.0");
		// Kept as a string. The amount shown is Price × number, so "11" gives 11 × 99 = 1089.
		info.setNumber(quantity);
		info.setProductId("101");
		info.setCreatedtime("2026-01-01 10:00:00");
		Bundle bundle = new Bundle();
		bundle.putSerializable("BookProject", project);
		bundle.putString("Shippingfee", "10.0");
		bundle.putString("OrderCode", orderId);
		bundle.putString("Worksn", worksn);
		bundle.putString("Quantity", quantity);
		// The delivery cycle "7" comes back as the UploadTask's getOrderDeliveryCycle.
		bundle.putString("OrderDeliveryCycle", "7");
		bundle.putFloat("Price", 99f);
		bundle.putSerializable("OrderInfo", info);
		Intent intent = new Intent(app, PayActivity.class).putExtras(bundle);
		return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String yuan(String amount) {
		return amount + app.getString(R.string.T_Price_uint);
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Types a coupon code into the boxes and waits for the stub's answer. */
	private void enterCoupon(final PayActivity pay, String code) throws Exception {
		// Clicking the layout toggles the coupon box, so it is clicked only when the box is
		// unticked; a second click would hide the code boxes again.
		if (!((android.widget.CheckBox) pay.findViewById(R.id.is_discount_checkbox)).isChecked())
			pay.findViewById(R.id.checkbox_layout).performClick();
		assertTrue(shown(pay, R.id.discount_code_area));
		((EditText) pay.findViewById(R.id.discount_code_edittext)).setText(code);
		// The typed code is spread over ten single boxes. The first and the tenth (substring(9))
		// are checked, so every code used here has exactly ten characters.
		assertEquals(code.substring(0, 1), text(pay, R.id.code_num_0));
		assertEquals(code.substring(9), text(pay, R.id.code_num_9));
		// The progress bar shows while the stub checks the code. Once it is hidden, the answer has
		// been applied to the screen.
		waitFor(() -> !shown(pay, R.id.discount_code_progressbar));
	}

	private static Intent next(final Activity from) throws Exception {
		// The one-element array lets the lambda keep the intent. getNextStartedActivity consumes
		// it, so it can be read only once.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void couponsCheckedAndQuickPayOfACoveringOneOpensPaySuccessWithThePackedWork() throws Exception {
		final PayActivity pay = startPay("1");
		// With no coupon yet, the amount is shown whole as 99, the sum is 99 + 10.0 = 109.0, and
		// all of it is due.
		assertEquals("1×" + product.getName(), text(pay, R.id.tvQuantity));
		assertEquals(yuan("99"), text(pay, R.id.tvAmount));
		assertEquals(yuan("10.0"), text(pay, R.id.tvShippingfee));
		assertEquals(yuan("109.0"), text(pay, R.id.tvSum));
		assertEquals(app.getString(R.string.RealNeedToPay) + yuan("109.0"), text(pay, R.id.real_pay_num));

		enterCoupon(pay, "NOSUCHCODE");
		// An unknown code shows the fail icon and a toast, and leaves the box editable for another
		// try.
		assertTrue(shown(pay, R.id.discount_code_Fail_img));
		assertEquals(app.getString(R.string.CouponInvalid), ShadowToast.getTextOfLatestToast());
		assertTrue(pay.findViewById(R.id.discount_code_edittext).isEnabled());

		stub.addCoupon("COUPON0020", 20);
		enterCoupon(pay, "COUPON0020");
		assertTrue(shown(pay, R.id.discount_code_Success_img));
		// 109.0 − 20 = 89.0 is still owed, so the Alipay button shows and quick pay stays hidden.
		assertEquals("- 20.0" + app.getString(R.string.T_Price_uint), text(pay, R.id.discount_num));
		assertEquals(app.getString(R.string.RealNeedToPay) + yuan("89.0"), text(pay, R.id.real_pay_num));
		assertTrue(shown(pay, R.id.btnPay));
		assertFalse(shown(pay, R.id.btnQuickPay));

		// leaving the coupon off clears it; another one covers the whole order
		pay.findViewById(R.id.checkbox_layout).performClick();
		// Unticking hides the boxes, empties the code and brings the due amount back to 109.0.
		assertFalse(shown(pay, R.id.discount_code_area));
		assertEquals("", text(pay, R.id.code_num_0));
		assertEquals(app.getString(R.string.RealNeedToPay) + yuan("109.0"), text(pay, R.id.real_pay_num));
		stub.addCoupon("COUPON0200", 200);
		enterCoupon(pay, "COUPON0200");
		// A 200 coupon exceeds 109.0, so the amount due stops at 0.0 and only quick pay is
		// offered.
		assertEquals(app.getString(R.string.RealNeedToPay) + yuan("0.0"), text(pay, R.id.real_pay_num));
		assertFalse(shown(pay, R.id.btnPay));
		assertTrue(shown(pay, R.id.btnQuickPay));

		// the work is packed in the background meanwhile
		final File zip = new File(app.getCacheDir(), orderId + "_" + worksn + "_original.zip");
		// Packing writes orderId_worksn_original.zip and deletes the project file once it is
		// inside, so the wait ends only when packing is done.
		final File projectFile = new File(app.getCacheDir(), orderId + "_" + worksn + ".phb");
		waitFor(() -> zip.exists() && !projectFile.exists());

		pay.findViewById(R.id.btnQuickPay).performClick();
		Intent next = next(pay);
		assertEquals(PaySuccessActivity.class.getName(), next.getComponent().getClassName());
		// Quick pay marks the order paid at the stub and binds the coupon to it. The count report
		// sent later in the background records 0.0 paid.
		assertTrue(stub.isPaid(orderId));
		assertEquals(orderId, stub.couponOrder("COUPON0200"));
		waitFor(() -> stub.orderCountReports().size() == 1);
		assertEquals("0.0", stub.orderCountReports().get(0).get("payments"));

		// The upload task passed to PaySuccessActivity points at the packed zip and carries the
		// order's ids and delivery cycle.
		final UploadTask task = (UploadTask) next.getExtras().getSerializable("UploadTask");
		assertEquals(orderId, task.getOrderId());
		assertEquals(worksn, task.getWorksn());
		assertEquals(7, task.getOrderDeliveryCycle());
		assertEquals(zip.getPath(), task.getFilePath());
		// The CRC is filled in off the main thread. It is stored as the decimal string of the
		// CRC32 of the whole zip.
		waitFor(() -> task.getFileCrc() != null);
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(zip.toPath()));
		assertEquals(crc.getValue(), Long.parseLong(task.getFileCrc()));
		List<String> names = new ArrayList<String>();
		ZipFile zf = new ZipFile(zip);
		for (ZipEntry e : java.util.Collections.list(zf.entries()))
			names.add(e.getName());
		String phb = new String(zf.getInputStream(zf.getEntry(projectFile.getName())).readAllBytes(), "UTF-8");
		zf.close();
		// The zip holds the project file plus one entry per photo, named 1.jpg onward. Each of
		// those names appears as element text in the project file.
		assertEquals(product.getNumOfPictures() + 1, names.size());
		for (int i = 1; i <= product.getNumOfPictures(); i++) {
			assertTrue(names.contains(i + ".jpg"));
			assertTrue(phb.contains(">" + i + ".jpg<"));
		}
	}

	@Test
	public void alipayUnpaidOpensPayFailedPaidOpensPaySuccessCancelledReleasesTheCoupon() throws Exception {
		final PayActivity pay = startPay("1");
		// No answer is queued, so the first payment comes back unpaid. It opens PayFailedActivity
		// and the pay button is enabled again.
		pay.findViewById(R.id.btnPay).performClick();
		Intent next = next(pay);
		assertEquals(PayFailedActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(pay.findViewById(R.id.btnPay).isEnabled());
		String info = AliPay.lastOrderInfo();
		// The order info names the order id as out_trade_no and 109.0 as total_fee, and ends with
		// an RSA sign and its type.
		assertTrue(info, info.contains("out_trade_no=\"" + orderId + "\"") && info.contains("total_fee=\"109.0\""));
		assertTrue(info, info.matches(".*&sign=\"[^\"]+\"&sign_type=\"RSA\""));
		assertFalse(stub.isPaid(orderId));

		// PayFailedActivity is built from the same intent. It shows the order id, and RePay only
		// finishes it, back to the pay screen.
		PayFailedActivity failed = Robolectric.buildActivity(PayFailedActivity.class, next).setup().get();
		assertEquals(orderId, text(failed, R.id.order_number));
		failed.findViewById(R.id.btnRePay).performClick();
		assertTrue(failed.isFinishing());

		// With "9000" queued, the next payment opens PaySuccessActivity. The count report records
		// the full 109.0 and the consignee.
		AliPay.answerNext("9000");
		pay.findViewById(R.id.btnPay).performClick();
		assertEquals(PaySuccessActivity.class.getName(), next(pay).getComponent().getClassName());
		waitFor(() -> stub.orderCountReports().size() == 1);
		Map<String, String> report = stub.orderCountReports().get(0);
		assertEquals("109.0", report.get("payments"));
		assertEquals("张三", report.get("customername"));

		// with a coupon: the coupon is taken (mix pay), the user cancels in Alipay, the coupon is given back
		stub.addCoupon("COUPON0020", 20);
		// With a 20 coupon only 89.0 goes to Alipay. With "6001" the payment opens
		// PayFailedActivity, and the coupon the stub had bound is released again.
		enterCoupon(pay, "COUPON0020");
		AliPay.answerNext("6001");
		pay.findViewById(R.id.btnPay).performClick();
		assertEquals(PayFailedActivity.class.getName(), next(pay).getComponent().getClassName());
		assertTrue(AliPay.lastOrderInfo().contains("total_fee=\"89.0\""));
		assertTrue(pay.findViewById(R.id.btnPay).isEnabled());
		assertNull(stub.couponOrder("COUPON0020"));
	}

	@Test
	public void amountsOfAThousandOrMoreAreShownAndPaidWhole() throws Exception {
		// 11 books: 11 × 99 = 1089, shown whole; the sum is 1089 + 10.0 = 1099.0, and the 20
		// coupon leaves 1079.0 as total_fee.
		final PayActivity pay = startPay("11");
		assertEquals(yuan("1089"), text(pay, R.id.tvAmount));
		assertEquals(yuan("1099.0"), text(pay, R.id.tvSum));

		stub.addCoupon("COUPON0020", 20);
		enterCoupon(pay, "COUPON0020");
		assertEquals(app.getString(R.string.RealNeedToPay) + yuan("1079.0"), text(pay, R.id.real_pay_num));
		pay.findViewById(R.id.btnPay).performClick();
		next(pay);
		assertTrue(AliPay.lastOrderInfo(), AliPay.lastOrderInfo().contains("total_fee=\"1079.0\""));
	}

	@Test
	public void aPhotoOnTwoPagesIsPackedForBoth() throws Exception {
		// Builds product 0's book from only four photos and packs it with BookProjectDAO directly,
		// outside PayActivity.
		product = new BookProductDAO().retrieveProducts(app.getAssets().open("BookProducts.xml")).get(0);
		Vector<File> images = new Vector<File>();
		for (int i = 0; i < 4; i++)
			images.add(new File(TestPhotos.write("DCIM/Camera", "p" + i + ".jpg", 900, 900, 0x306090 + i * 16)));
		BookProject project = new BookHelper().generateProject(product,
				new BookTemplateDAO().retrieveBookTemplate(app.getAssets().open("product-template/101.xml")), images, app.getCacheDir().getPath());
		File zip = new File(app.getCacheDir(), "twice_original.zip");
		// The base path "twice" gives the project entry its name, twice.phb, inside the zip.
		new BookProjectDAO().saveAndZip(project, zip, new File(app.getCacheDir(), "twice").getPath());
		ZipFile zf = new ZipFile(zip);
		String phb = new String(zf.getInputStream(zf.getEntry("twice.phb")).readAllBytes(), "UTF-8");
		// Every ">N.jpg<" reference in the project text must name an entry in the zip. Six
		// references from four photos mean some photos appear on more than one page.
		Matcher picture = Pattern.compile(">(\\d+\\.jpg)<").matcher(phb);
		int pictures = 0;
		for (; picture.find(); pictures++)
			assertNotNull(picture.group(1) + " is not in the zip", zf.getEntry(picture.group(1)));
		zf.close();
		assertEquals(6, pictures);
	}
}
