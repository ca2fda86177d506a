package javax.microedition.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "SMS_SENT" report for one SmsConnection send: success ends its wait, any other
 * result code becomes its error code.
 */
class Manager extends BroadcastReceiver {
	private final SmsConnection connection;

	Manager(SmsConnection connection) {
		this.connection = connection;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int code = getResultCode();
		if (code == Activity.RESULT_OK) {
			connection.sendComplete = true;
		} else {
			connection.errorCode = code;
		}
		// It unregisters itself after the first report, so each send needs its own Manager and
		// later reports for that send are not received.
		context.unregisterReceiver(this);
	}
}
