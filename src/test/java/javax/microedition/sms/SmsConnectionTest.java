package javax.microedition.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.game.core.Game;
import com.game.core.J2meTestRunner;

import javax.message.text.MessageConnection;
import javax.message.text.MessageSink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(J2meTestRunner.class)
public class SmsConnectionTest {
	/**
	 * An array lets the sender thread's lambda store the throwable; the test reads it after the
	 * join.
	 */
	private final Throwable[] failure = new Throwable[1];

	@Before
	public void setUp() {
		// The report broadcast below is sent through Game.context.
		Game.context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void reportedSuccessEndsTheSend() throws Exception {
		Thread sender = send("sms://10086", "pay 1", Activity.RESULT_OK);
		assertNull(failure[0]);
		assertEquals("10086", shadowSms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("pay 1", shadowSms().getLastSentTextMessageParams().getText());
		assertTrue(!sender.isAlive());
	}

	@Test
	public void reportedErrorIsRaisedWithItsCode() throws Exception {
		send("sms://10086", "pay 2", SmsManager.RESULT_ERROR_NO_SERVICE);
		// The failure's message must end with the reported result code.
		assertTrue(String.valueOf(failure[0]), failure[0].getMessage().endsWith("" + SmsManager.RESULT_ERROR_NO_SERVICE));
	}

	private Thread send(String url, String text, int resultCode) throws Exception {
		final MessageConnection connection = (MessageConnection) Connector.open(url);
		final MessageSink message = connection.createMessage(text);
		Thread sender = new Thread(() -> {
			try {
				connection.sendMessage(message);
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		sender.start();
		long end = System.currentTimeMillis() + 5000;
		// The report goes out only once this text is recorded as sent, waiting up to 5 s, so it
		// answers this send.
		while (!sentText(text) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Pending main-thread work runs before the report is broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		Game.context.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, resultCode, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The bounded join means a send that never returns fails the test rather than hanging it.
		sender.join(5000);
		return sender;
	}

	private static boolean sentText(String text) {
		return shadowSms().getLastSentTextMessageParams() != null
				&& text.equals(shadowSms().getLastSentTextMessageParams().getText());
	}

	private static ShadowSmsManager shadowSms() {
		return shadowOf(SmsManager.getDefault());
	}
}
