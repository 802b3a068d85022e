/*
 * Drives the upload of paid work and its result screens. Each test places an order on StubServer,
 * packs random bytes into a zip with its CRC, and passes the resulting UploadTask to
 * PaySuccessActivity, which hands it to UploadService. Robolectric does not run services by
 * itself, so the tests create the service, register its binder for bindService, and feed it each
 * startService intent by hand, in the order a device would use. Switching the network mid-upload
 * raises the mobile-data prompt, and its answers lead to SubmitSuccessActivity or
 * SubmitFailActivity. Pending work and bytes sent are kept in the service's shared preferences,
 * which is how a work left for later is offered again at start.
 */
package com.mirarex.pbandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirarex.pbandroid.uploader.UploadService;
import com.mirarex.pbandroid.uploader.UploadTask;
import com.mirarex.pbandroid.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.StubServer;

/** The upload behind the payment (PaySuccessActivity, UploadService), its result screens and the pending upload at start. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

	private StubServer stub;
	private Application app;
	/**
	 * Set by startUploadService. A test that calls it twice replaces the instance, as a new
	 * process would.
	 */
	private UploadService service;

	@Before
	public void setUp() {
		TestPhotos.setUp();
		stub = StubServer.start();
		stub.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until done, for at most 30 s. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Each round sleeps 10 ms and then idles the main looper, so posts from the upload thread
		// get run. The test fails after 30 s of wall time.
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Replaces the active network with a connected one of that type; TYPE_MOBILE is used to raise
	 * the data prompt.
	 */
	static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** Places an order of one product 101 at the stub as OrderActivity does: {orderid, workid}. */
	static String[] createOrder() throws Exception {
		// The form orders one item of product 101 with work file 101.zip. The stub answers with
		// the order id and a list of work ids, and the first work id is used.
		String form = "orderitemvos[0].productid=101&orderitemvos[0].number=1&orderitemvos[0].workfilename=101.zip"
				+ "&consignee=" + URLEncoder.encode("张三", "UTF-8") + "&email=a@b.cn";
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + "/order/create").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		InputStream in = c.getInputStream();
		JSONObject result = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		return new String[] { result.getString("orderid"),
				result.getJSONArray("workidlist").getJSONObject(0).getString("workid") };
	}

	/** An UploadTask as PayActivity makes it, for a packed work of about that many bytes. */
	private UploadTask packedWork(int size) throws Exception {
		String[] order = createOrder();
		UploadTask task = new UploadTask();
		task.setOrderId(order[0]);
		task.setWorksn(order[1]);
		task.setOrderDeliveryCycle(7);
		// The zip is named from the order id and work id, as <orderid>_<workid>_original.zip.
		File zip = new File(app.getCacheDir(), order[0] + "_" + order[1] + "_original.zip");
		byte[] photo = new byte[size];
		// Random bytes seeded by the size hardly compress, so the zip is close to size bytes and
		// is identical for equal sizes.
		new Random(size).nextBytes(photo);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("1.jpg"));
		zos.write(photo);
		zos.closeEntry();
		zos.close();
		task.setFilePath(zip.getPath());
		// The CRC is taken from the finished zip. Changing the file afterwards makes the service's
		// check fail, which the CRC test relies on.
		task.setFileCrc(FileUtil.getCRC32(zip.getPath()));
		return task;
	}

	/** A new UploadService as the system creates it, its binder given to bindService, its thread idle. */
	private void startUploadService() throws Exception {
		// Only create() runs here. onBind(null) supplies the binder that every later bindService
		// for UploadService receives.
		service = Robolectric.buildService(UploadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class),
				service.onBind(null));
		// The private thread is read by reflection. Waiting for WAITING means it is blocked and
		// idle before any task arrives.
		Field f = UploadService.class.getDeclaredField("uploadManageThread");
		f.setAccessible(true);
		final Thread thread = (Thread) f.get(service);
		waitFor(() -> thread.getState() == Thread.State.WAITING);
	}

	/** Hands the services the app started to the running UploadService, as the system does. */
	private void deliverStartedServices() {
		Intent started;
		// Drains every queued startService intent and passes each to onStartCommand with flags 0
		// and start id 1.
		while ((started = shadowOf(app).getNextStartedService()) != null)
			service.onStartCommand(started, 0, 1);
	}

	/**
	 * Opens PaySuccessActivity as the system does after PayActivity's startActivity; the service gets the
	 * start command before the screen's bind connects, as on a device.
	 */
	private ActivityController<PaySuccessActivity> startPaySuccess(Intent intent) {
		// Only create() runs before the start commands are delivered. The service therefore holds
		// the task before the later lifecycle steps bind to it.
		ActivityController<PaySuccessActivity> c = Robolectric.buildActivity(PaySuccessActivity.class, intent).create();
		deliverStartedServices();
		c.start().postCreate(null).resume().visible();
		UploadTask task = (UploadTask) intent.getExtras().getSerializable("UploadTask");
		assertEquals(task.getOrderId(), text(c.get(), R.id.tvOrderId));
		return c;
	}

	private Intent paid(UploadTask task) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("UploadTask", task);
		return new Intent(app, PaySuccessActivity.class).putExtras(bundle);
	}

	private Intent nextActivity(final Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		// The array holds the polled intent so the lambda can pass it back out.
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void assertArrived(UploadTask task, byte[] packed) throws Exception {
		// The stub stores the upload as <orderid>_<workid>.zip. Its bytes must equal the packed
		// zip, and the work must be marked uploaded.
		File got = stub.uploadedFile(task.getOrderId() + "_" + task.getWorksn() + ".zip");
		assertArrayEquals(packed, Files.readAllBytes(got.toPath()));
		assertTrue(stub.isWorkUploaded(task.getWorksn()));
	}

	/** Waits for the upload to have sent some bytes, then the phone leaves wifi for mobile data. */
	private void leaveWifiWhileUploading(final UploadTask task) throws Exception {
		// Spins with yield, without idling the looper, for up to 30 s until some progress shows.
		// The network changes after the deadline even if progress never moves.
		long end = System.currentTimeMillis() + 30000;
		while (service.getProgress(task.getWorksn()) == 0 && System.currentTimeMillis() < end)
			Thread.yield();
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.T_DataFlow_Remind), text(ShadowDialog.getLatestDialog(), R.id.dialog_title));
		assertNull(stub.uploadedFile(task.getOrderId() + "_" + task.getWorksn() + ".zip"));
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void uploadPausedOffWifiContinuesAndEndsOnSubmitSuccess() throws Exception {
		// 4.5 MB (4,718,592 bytes), large enough that the upload is still running when the network
		// changes.
		UploadTask task = packedWork(4 * 1024 * 1024 + 512 * 1024);
		byte[] packed = Files.readAllBytes(new File(task.getFilePath()).toPath());
		startUploadService();
		ActivityController<PaySuccessActivity> c = startPaySuccess(paid(task));

		leaveWifiWhileUploading(task);
		final ProgressBar bar = (ProgressBar) c.get().findViewById(R.id.uploadProgressBar);
		// While the prompt is open, the bar shows partial progress, strictly between 0 and 100.
		waitFor(() -> bar.getProgress() > 0 && bar.getProgress() < 100);
		// OK means the upload continues on mobile data.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();

		Intent next = nextActivity(c.get());
		assertEquals(SubmitSuccessActivity.class.getName(), next.getComponent().getClassName());
		assertArrived(task, packed);
		assertFalse("the packed work is removed once uploaded", new File(task.getFilePath()).exists());
		// A TasksCount of 0 means no pending task is left in preferences.
		assertEquals(0, app.getSharedPreferences(UploadService.PREFS_NAME, 0).getInt("TasksCount", 0));

		SubmitSuccessActivity done = Robolectric.buildActivity(SubmitSuccessActivity.class, next).setup().get();
		assertEquals(task.getOrderId(), text(done, R.id.order_number));
		Calendar cal = Calendar.getInstance();
		// The expected delivery date is today plus the task's 7-day cycle, formatted with
		// TimeFormat and set in full-width parentheses.
		cal.add(Calendar.DATE, 7);
		assertEquals("（" + new SimpleDateFormat(app.getString(R.string.TimeFormat)).format(cal.getTime()) + "）",
				text(done, R.id.deliver_date));
		done.findViewById(R.id.btnReturnHome).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void secondUploadShowsItsOwnProgressAndWaitsForTheMobileDataAnswer() throws Exception {
		startUploadService();
		// The first work is 300 KB and reaches SubmitSuccessActivity before the second work
		// starts.
		ActivityController<PaySuccessActivity> c = startPaySuccess(paid(packedWork(300 * 1024)));
		assertEquals(SubmitSuccessActivity.class.getName(), nextActivity(c.get()).getComponent().getClassName());

		UploadTask task = packedWork(4 * 1024 * 1024 + 512 * 1024);
		byte[] packed = Files.readAllBytes(new File(task.getFilePath()).toPath());
		c = startPaySuccess(paid(task));
		leaveWifiWhileUploading(task);
		int progress = service.getProgress(task.getWorksn());
		assertTrue("progress of the second work: " + progress, progress > 0 && progress < 100);

		// another order's upload request (left for later) comes while the service asks about mobile data
		Dialog ask = ShadowDialog.getLatestDialog();
		// A third order arrives while the prompt is open. Cancelling its own dialog sends that
		// screen home and leaves its task for later.
		PaySuccessActivity other = startPaySuccess(paid(packedWork(300 * 1024))).get();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_cancel).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		// The third task's queued start command reaches the service only now, while the first
		// prompt is still unanswered.
		deliverStartedServices();
		// During 2 s with the prompt unanswered, progress must not change.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("nothing is sent before the user answers", progress, service.getProgress(task.getWorksn()));

		// Answering OK on the original prompt lets the second work finish.
		ask.findViewById(R.id.dialog_button_ok).performClick();
		assertEquals(SubmitSuccessActivity.class.getName(), nextActivity(c.get()).getComponent().getClassName());
		assertArrived(task, packed);
	}

	@Test
	public void crcFailureEndsOnSubmitFailAndReUploadWorks() throws Exception {
		UploadTask task = packedWork(300 * 1024);
		File zip = new File(task.getFilePath());
		byte[] packed = Files.readAllBytes(zip.toPath());
		// the packed work changes after its CRC was taken
		RandomAccessFile raf = new RandomAccessFile(zip, "rw");
		// Flipping the byte at offset 1000 keeps the length but changes the CRC.
		raf.seek(1000);
		raf.write(~packed[1000]);
		raf.close();
		startUploadService();
		ActivityController<PaySuccessActivity> c = startPaySuccess(paid(task));

		Intent next = nextActivity(c.get());
		assertEquals(SubmitFailActivity.class.getName(), next.getComponent().getClassName());
		assertNull(stub.uploadedFile(task.getOrderId() + "_" + task.getWorksn() + ".zip"));
		assertFalse(stub.isWorkUploaded(task.getWorksn()));
		// The failed task stays counted in preferences so it can be retried.
		assertEquals(1, app.getSharedPreferences(UploadService.PREFS_NAME, 0).getInt("TasksCount", 0));
		// The first screen is torn down before the retry screen is built.
		c.pause().stop().destroy();

		SubmitFailActivity failed = Robolectric.buildActivity(SubmitFailActivity.class, next).setup().get();
		assertEquals(task.getOrderId(), text(failed, R.id.order_number));
		// Writing the original bytes back makes the CRC match again for the re-upload.
		Files.write(zip.toPath(), packed);
		failed.findViewById(R.id.btnReUpload).performClick();
		Intent again = shadowOf(failed).getNextStartedActivity();
		assertEquals(PaySuccessActivity.class.getName(), again.getComponent().getClassName());

		ActivityController<PaySuccessActivity> c2 = startPaySuccess(again);
		next = nextActivity(c2.get());
		assertEquals(SubmitSuccessActivity.class.getName(), next.getComponent().getClassName());
		assertArrived(task, packed);
	}

	/** The upload goes off wifi and the user answers "later": it ends on SubmitFailActivity, part sent. */
	private Intent leftForLater(UploadTask task, byte[] packed) throws Exception {
		startUploadService();
		ActivityController<PaySuccessActivity> c = startPaySuccess(paid(task));
		leaveWifiWhileUploading(task);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_cancel).performClick();
		Intent failed = nextActivity(c.get());
		assertEquals(SubmitFailActivity.class.getName(), failed.getComponent().getClassName());
		c.pause().stop().destroy();
		// UploadedSize0 is the saved count of bytes sent for the first pending task. It must be
		// more than 0 and less than the zip length.
		long sent = app.getSharedPreferences(UploadService.PREFS_NAME, 0).getLong("UploadedSize0", 0);
		assertTrue("part of the work reached the server", sent > 0 && sent < packed.length);
		return failed;
	}

	/** The launcher opens the app on wifi; returns its prompt for the one upload left for later. */
	private Dialog offerAtStart() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		Intent start = new Intent(app, HomeActivity.class).putExtra("ComeFrom", "Start");
		Robolectric.buildActivity(HomeActivity.class, start).setup().get();
		// Waits for a showing dialog whose title contains "1", the number of pending uploads.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& text(ShadowDialog.getLatestDialog(), R.id.dialog_title).contains("1"));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void uploadLeftForLaterIsReUploadedFromSubmitFail() throws Exception {
		UploadTask task = packedWork(4 * 1024 * 1024 + 512 * 1024);
		byte[] packed = Files.readAllBytes(new File(task.getFilePath()).toPath());
		Intent failedIntent = leftForLater(task, packed);

		// Back on wifi, the retry runs without the data prompt.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		SubmitFailActivity failed = Robolectric.buildActivity(SubmitFailActivity.class, failedIntent).setup().get();
		failed.findViewById(R.id.btnReUpload).performClick();
		ActivityController<PaySuccessActivity> c = startPaySuccess(shadowOf(failed).getNextStartedActivity());
		assertEquals(SubmitSuccessActivity.class.getName(), nextActivity(c.get()).getComponent().getClassName());
		assertArrived(task, packed);
	}

	@Test
	public void uploadLeftForLaterIsUploadedFromTheStartPromptWhileTheServiceRuns() throws Exception {
		UploadTask task = packedWork(4 * 1024 * 1024 + 512 * 1024);
		byte[] packed = Files.readAllBytes(new File(task.getFilePath()).toPath());
		leftForLater(task, packed);

		// the launcher opens the app again while its process and UploadService still run
		offerAtStart().findViewById(R.id.dialog_button_ok).performClick();
		// The start command queued by the prompt's OK goes to the service that is still running.
		deliverStartedServices();
		waitFor(() -> stub.isWorkUploaded(task.getWorksn()));
		assertArrived(task, packed);
	}

	@Test
	public void uploadLeftForLaterIsOfferedAtNextStartAndResumes() throws Exception {
		UploadTask task = packedWork(4 * 1024 * 1024 + 512 * 1024);
		byte[] packed = Files.readAllBytes(new File(task.getFilePath()).toPath());
		leftForLater(task, packed);

		// next start of the app: a new process, so a new UploadService
		startUploadService();
		Dialog offer = offerAtStart();
		// The title joins T_Have, the count 1 and T_Not_Upload_success.
		assertEquals(app.getString(R.string.T_Have) + "1" + app.getString(R.string.T_Not_Upload_success),
				text(offer, R.id.dialog_title));
		offer.findViewById(R.id.dialog_button_ok).performClick();
		deliverStartedServices();

		waitFor(() -> stub.isWorkUploaded(task.getWorksn()));
		assertArrived(task, packed);
		// After the upload, a new dialog replaces the offer. Its title is T_Upload_Success, its
		// message ends with the order id, and preferences then count no pending tasks.
		waitFor(() -> ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.T_Upload_Success), text(ShadowDialog.getLatestDialog(), R.id.dialog_title));
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.dialog_message).endsWith(task.getOrderId()));
		assertEquals(0, app.getSharedPreferences(UploadService.PREFS_NAME, 0).getInt("TasksCount", 0));
	}
}
