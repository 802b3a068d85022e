/*
 * Checks that a refused order count report after a payment is mailed as an error. The test starts
 * the stub server and a GreenMail SMTP server on port 25 at the configured mail host, creates an
 * order, and opens the pay screen for the first book product. It then resets the stub so the
 * server no longer knows the order, and pays. The app must still reach PaySuccessActivity, and
 * exactly one mail must arrive with the configured subject, sender and receiver, and the server's
 * failure reply in its body.
 */
package com.mirarex.pbandroid;

import static com.mirarex.pbandroid.UploadJobsTest.createOrder;
import static com.mirarex.pbandroid.UploadJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alipay.android.app.sdk.AliPay;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.mirarex.pbandroid.dao.BookProductDAO;
import com.mirarex.pbandroid.util.ConfigProperties;

import java.io.InputStream;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** When the order count report fails, PayActivity mails the error to the Host of config.properties on port 25. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMailTest {

	@Test
	public void failedOrderCountReportIsMailed() throws Exception {
		TestPhotos.setUp();
		StubServer stub = StubServer.start();
		// Clears what earlier tests left on the shared stub before the order is created.
		stub.reset();
		// The mail server has to bind the host and port the app sends to, or no message can ever
		// arrive and the wait times out.
		GreenMail mail = new GreenMail(new ServerSetup(25, ConfigProperties.getMailHost(), ServerSetup.PROTOCOL_SMTP));
		// The account's login and password come from the same configuration the app reads, so the
		// app's SMTP login is accepted.
		mail.setUser(ConfigProperties.getErrorMail(), ConfigProperties.getErrorMail(), ConfigProperties.getErrorMailPwd());
		mail.start();
		try {
			String[] order = createOrder();
			InputStream is = RuntimeEnvironment.getApplication().getAssets().open("BookProducts.xml");
			PayActivity pay = PayJobsTest.startPay(new BookProductDAO().retrieveProducts(is).get(0), order[0], order[1]);
			is.close();
			// the server loses the order before it is paid, so it refuses the order count report
			stub.reset();
			// Queues the answer the payment SDK returns on its next call, so the click below runs
			// through the success path.
			AliPay.answerNext("9000");
			pay.findViewById(R.id.btnPay).performClick();
			// A one-slot array lets the lambda store the intent, since a lambda can only capture
			// effectively final locals.
			final Intent[] next = new Intent[1];
			// Polls because the payment result reaches the activity off the test thread.
			waitFor(() -> (next[0] = shadowOf(pay).getNextStartedActivity()) != null);
			assertEquals(PaySuccessActivity.class.getName(), next[0].getComponent().getClassName());

			// Waits for exactly one message; a second mail for the same failure would keep the
			// count off 1 and fail the wait.
			waitFor(() -> mail.getReceivedMessages().length == 1);
			MimeMessage m = mail.getReceivedMessages()[0];
			assertEquals("Android order count server error", m.getSubject());
			assertEquals(ConfigProperties.getErrorMail(), m.getFrom()[0].toString());
			assertEquals(ConfigProperties.getErrorMailReciver(), m.getRecipients(Message.RecipientType.TO)[0].toString());
			String body = GreenMailUtil.getBody(m);
			assertTrue(body, body.contains("\"success\":false") && body.contains("unknown order"));
		} finally {
			// Stopping in finally frees port 25 even when an assertion fails, so a later run can
			// bind it again.
			mail.stop();
		}
	}
}
