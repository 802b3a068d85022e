/*
 * Drives OrderActivity and OrderQueryActivity under Robolectric against a StubServer, checking
 * what each form shows, what the stub receives and which activity starts next. startOrder builds
 * the extras a finished preview hands over, and the helpers click views, pick rows in the address
 * dialog and poll the main looper until background work lands. The checks run before sending raise
 * their toast at once, so only a real send or query has to be waited for with waitFor. The stub is
 * reset before every test, so index 0 of its order list is the first order this test placed and
 * index 1 the second.
 */
package com.mirarex.pbandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarex.pbandroid.domain.AddressListItem;
import com.mirarex.pbandroid.domain.Book;
import com.mirarex.pbandroid.domain.BookProduct;
import com.mirarex.pbandroid.domain.BookProject;
import com.mirarex.pbandroid.domain.Order;
import com.mirarex.pbandroid.view.AddAndSubText;
import com.mirarex.pbandroid.view.AddressPickerDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The order form (address picker, submit to OrderServer) and the order query. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

	/**
	 * Shared across a test; setUp resets it, so orderIds() and orderFields() only see orders sent
	 * by the running test.
	 */
	private StubServer stub;

	@Before
	public void setUp() {
		TestPhotos.setUp();
		stub = StubServer.start();
		stub.reset();
	}

	/** The extras CurlActivity's "next" sends: the project, the price and the saved cover. */
	private OrderActivity startOrder(float price) {
		// Product id "101" reaches the stub twice: as the item's productid, and with ".zip"
		// appended as its work file name.
		BookProduct product = new BookProduct();
		product.setPid("101");
		product.setCategory(1);
		Book book = new Book();
		book.setProduct(product);
		BookProject project = new BookProject();
		project.setBook(book);
		Bundle extras = new Bundle();
		extras.putSerializable("BookProject", project);
		extras.putFloat("Price", price);
		// A real 60×80 JPEG is written so the form has a cover bitmap to decode. Only its path
		// travels, as the "coverBitmap" extra.
		extras.putString("coverBitmap", TestPhotos.write("cover", "cover.jpg", 60, 80, 0x3366cc));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtras(extras);
		// setup() runs create, start and resume, so the returned form's views can be clicked right
		// away.
		return Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
	}

	/**
	 * Polls for at most 20 s and fails instead of hanging when done never turns true.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs whatever background threads posted to the main thread, so done
			// sees their results. The 20 ms sleep then gives those threads time to move on.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * The region text opens the picker. The wait lasts until the picker is both the latest dialog
	 * and showing, because it may only appear after posted work.
	 */
	private static AddressPickerDialog openPicker(Activity a) throws Exception {
		a.findViewById(R.id.tvProvince).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AddressPickerDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AddressPickerDialog) ShadowDialog.getLatestDialog();
	}

	private static void choose(Dialog d, int listId, String name) {
		ListView list = (ListView) d.findViewById(listId);
		for (int i = 0; i < list.getCount(); i++) {
			if (((AddressListItem) list.getItemAtPosition(i)).getName().equals(name)) {
				// getChildAt counts only visible rows, so the adapter position is shifted by the
				// first visible one. For example, position 5 with first visible position 3 is
				// child 2.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				// Lets the click's follow-up run, such as refilling the city and county lists,
				// before the next choose reads them.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails when no row has that name, so a wrongly filled list is reported rather than
		// skipped.
		fail(name + " not in the list");
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void setNetwork(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the form sees no connection; true reports a connected Wi-Fi
		// network.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private static void submitExpecting(Activity a, String message) {
		a.findViewById(R.id.btnSubmit).performClick();
		// There is no wait here, so this only fits checks that show their toast synchronously on
		// the click.
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void filledOrderWithPickedAddressReachesTheStubAndOpensPay() throws Exception {
		// One book at 88.5. The amount text is the number followed by the currency unit string.
		OrderActivity a = startOrder(88.5f);
		assertEquals("88.5" + str(R.string.T_Price_uint), text(a, R.id.txtAmount));
		assertEquals(str(R.string.T_Please_select) + str(R.string.T_Dot), text(a, R.id.tvProvince));

		// quantity +/- with the sum
		View add = a.findViewById(R.id.add);
		View sub = a.findViewById(R.id.sub);
		// The quantity starts at 1, where minus is disabled.
		assertTrue(!sub.isEnabled());
		add.performClick();
		add.performClick();
		// Two presses make 3 books, 3 × 88.5 = 265.5. One minus leaves 2, 2 × 88.5 = 177.0, still
		// shown with one decimal.
		assertEquals("265.5" + str(R.string.T_Price_uint), text(a, R.id.txtAmount));
		sub.performClick();
		assertEquals("177.0" + str(R.string.T_Price_uint), text(a, R.id.txtAmount));

		// the picker: another province starts its own first city and county
		AddressPickerDialog picker = openPicker(a);
		// Choosing a province refills city and county with that province's own first entries,
		// which the county list's first row shows.
		choose(picker, R.id.provice, "浙江省");
		ListView counties = (ListView) picker.findViewById(R.id.area);
		assertEquals("上城区", ((AddressListItem) counties.getItemAtPosition(0)).getName());
		choose(picker, R.id.city, "宁波市");
		choose(picker, R.id.area, "江北区");
		picker.findViewById(R.id.btnOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK closes the picker and writes province, city and county joined by single spaces.
		assertTrue(!picker.isShowing());
		assertEquals("浙江省 宁波市 江北区", text(a, R.id.tvProvince));

		set(a, R.id.etRecipient, "张三");
		set(a, R.id.etMobile, "13912345678");
		set(a, R.id.etAddress, "中山路1号");
		set(a, R.id.etEmail, "zhang@example.com");
		set(a, R.id.etPostCode, "315000");
		// Every field is now valid, so the order is sent in the background, and the test waits
		// until the next activity has been started.
		a.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);

		assertEquals(1, stub.orderIds().size());
		String orderId = stub.orderIds().get(0);
		Map<String, String> fields = stub.orderFields(orderId);
		// The stub receives the region as codes, not names. The item number "2" is the quantity
		// left after the minus press.
		assertEquals("156", fields.get("country"));
		assertEquals("330000", fields.get("province"));
		assertEquals("330200", fields.get("city"));
		assertEquals("330205", fields.get("district"));
		assertEquals("315000", fields.get("zipcode"));
		assertEquals("张三", fields.get("consignee"));
		assertEquals("2", fields.get("orderitemvos[0].number"));
		assertEquals("101", fields.get("orderitemvos[0].productid"));
		assertEquals("101.zip", fields.get("orderitemvos[0].workfilename"));

		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(str(R.string.T_Order_Success), ShadowToast.getTextOfLatestToast());
		assertEquals(orderId, pay.getStringExtra("OrderCode"));
		// The work serial is the order id plus "-1", matching the single item's index.
		assertEquals(orderId + "-1", pay.getStringExtra("Worksn"));
		assertEquals("2", pay.getStringExtra("Quantity"));
		Order order = (Order) pay.getSerializableExtra("OrderInfo");
		assertEquals("330205", order.getCountyCode());
		assertNotNull(order.getCreatedtime());
		// The form finishes once it has handed over to PayActivity.
		assertTrue(a.isFinishing());

		// the delivery info is kept: a new order form shows it and its picker starts on it
		OrderActivity again = startOrder(88.5f);
		assertEquals("张三", text(again, R.id.etRecipient));
		assertEquals("zhang@example.com", text(again, R.id.etEmail));
		assertEquals("浙江省 宁波市 江北区", text(again, R.id.tvProvince));
		AddressPickerDialog second = openPicker(again);
		choose(second, R.id.city, "杭州市");
		assertEquals("上城区", ((AddressListItem) ((ListView) second.findViewById(R.id.area)).getItemAtPosition(0)).getName());
		second.findViewById(R.id.btnOK).performClick();
		assertEquals("浙江省 杭州市 上城区", text(again, R.id.tvProvince));

		// a cleared postcode is sent and kept cleared
		assertEquals("315000", text(again, R.id.etPostCode));
		set(again, R.id.etPostCode, "");
		// The saved postcode was just cleared. It is sent as "" and read back empty by a third
		// form, so an empty value overwrites the saved one.
		again.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals("", stub.orderFields(stub.orderIds().get(1)).get("zipcode"));
		assertEquals("", text(startOrder(88.5f), R.id.etPostCode));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: no bitmap for a missing file
	public void orderFormWithoutItsCoverFileCloses() throws Exception {
		// A first form is built only to reuse its intent, and the cover file it names is deleted.
		// Under native graphics the decode then gives no bitmap, and the test passes if creating
		// and destroying a second form throws nothing.
		Intent intent = startOrder(50f).getIntent();
		new File(intent.getStringExtra("coverBitmap")).delete();
		Robolectric.buildActivity(OrderActivity.class, intent).setup().destroy();
	}

	@Test
	public void quantityTakesTypedReplacementsAndRefusesWhatPassesTheMaximum() {
		OrderActivity a = startOrder(88.5f);
		AddAndSubText quantity = (AddAndSubText) a.findViewById(R.id.samrtText);
		EditText value = (EditText) a.findViewById(R.id.value);
		// Replacing all of "99" with "2" in one edit is accepted as the new value 2.
		value.setText("99");
		value.getText().replace(0, 2, "2");
		assertEquals(2, quantity.getValue());
		// Appending eleven digits would pass the maximum, so the whole edit is refused and the
		// text stays "2".
		value.getText().append("12345678901");
		assertEquals("2", value.getText().toString());
	}

	@Test
	public void orderFormChecksRunInTheirOrderAndSendNothing() throws Exception {
		// Each submit follows the previous fix, so each check fires only once the earlier ones
		// pass. The order is network, recipient, phone present, phone format, region, address,
		// email present, email format, then postcode.
		OrderActivity a = startOrder(50f);
		setNetwork(false);
		submitExpecting(a, str(R.string.T_Order_fail_Net));
		setNetwork(true);

		submitExpecting(a, str(R.string.T_Receiver_Needed));
		set(a, R.id.etRecipient, "李四");
		submitExpecting(a, str(R.string.T_Phone_Needed));
		set(a, R.id.etMobile, "12345678901");
		// An 11-digit number can still fail the format check, and focus moves to the phone box.
		submitExpecting(a, str(R.string.T_Phone_Format_Error));
		assertTrue(a.findViewById(R.id.etMobile).isFocused());
		set(a, R.id.etMobile, " 15012345678 ");
		// The surrounding spaces don't fail the phone check, so the number is trimmed before it is
		// checked. The next complaint is the unpicked region.
		submitExpecting(a, str(R.string.T_Please_select) + str(R.string.T_Area_text));

		AddressPickerDialog picker = openPicker(a);
		// OK with nothing chosen takes the first province, city and county shown in the lists.
		picker.findViewById(R.id.btnOK).performClick();
		assertEquals("北京市 市辖区 东城区", text(a, R.id.tvProvince));
		submitExpecting(a, str(R.string.T_Address_Needed));
		set(a, R.id.etAddress, "长安街1号");
		submitExpecting(a, str(R.string.T_Email_Needed));
		set(a, R.id.etEmail, "li@example");
		submitExpecting(a, str(R.string.T_Email_Format_Error));
		set(a, R.id.etEmail, "li@example.com");
		set(a, R.id.etPostCode, "10000");
		// Five digits fail the postcode check, which also moves focus to the postcode box.
		submitExpecting(a, str(R.string.T_PostCode_Format_Error));
		assertTrue(a.findViewById(R.id.etPostCode).isFocused());

		// None of the refused submits reached the stub or started an activity.
		assertEquals(0, stub.orderIds().size());
		assertEquals(null, shadowOf(a).peekNextStartedActivity());
	}

	/**
	 * Posts an order straight to the stub's create endpoint as a form body, so the query test has
	 * an email the stub knows. %5B and %5D are the URL-encoded brackets of the field names.
	 */
	private static void postOrder(String email) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + "/order/create").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("email=" + email + "&orderitemvos%5B0%5D.productid=101&orderitemvos%5B0%5D.number=1"
				+ "&orderitemvos%5B0%5D.workfilename=101.zip").getBytes(StandardCharsets.UTF_8));
		out.close();
		// Asking for the response code sends the request. Closing the input stream then ends the
		// exchange.
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	private static void queryExpecting(Activity a, String email, String message) throws Exception {
		// Clearing the last toast makes the wait below see this query's toast and not the one
		// before it.
		ShadowToast.reset();
		set(a, R.id.etEmail, email);
		a.findViewById(R.id.btnQuery).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void orderQueryChecksTheEmailThenAsksTheServer() throws Exception {
		postOrder("wang@example.com");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderQueryActivity.class)
				.putExtra("AblumHome", false);
		OrderQueryActivity a = Robolectric.buildActivity(OrderQueryActivity.class, intent).setup().get();

		// The checks run in this order: a blank email counts as missing, an email without "@"
		// fails the format check, and the network is checked only after the email. An email the
		// stub never saw gets the send error, and the posted one gets success.
		queryExpecting(a, "  ", str(R.string.T_Email_Needed));
		queryExpecting(a, "wang.example.com", str(R.string.T_Email_Format_Error));
		setNetwork(false);
		queryExpecting(a, "wang@example.com", str(R.string.T_Query_Order_Fail_Net));
		setNetwork(true);
		queryExpecting(a, "nobody@example.com", str(R.string.T_Send_Email_Error));
		queryExpecting(a, "wang@example.com", str(R.string.T_Send_Success));

		// Return starts HomeActivity and passes "AblumHome" through as received. It is false here,
		// while the read default is true, so a dropped extra would fail.
		a.findViewById(R.id.btnReturn).performClick();
		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(false, home.getBooleanExtra("AblumHome", true));
	}
}
