/*
 * Sends a message's text as an Android SMS to the number given at construction, and blocks until
 * the send is reported. sendMessage clears the two status fields, registers a receiver for the
 * SMS_SENT broadcast, hands the text to SmsManager, and then polls the fields every 100 ms.
 */
package javax.microedition.sms;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import javax.message.text.Message;
import javax.message.text.MessageConnection;
import javax.message.text.MessageSink;
import javax.message.text.TextMessage;

public class SmsConnection implements MessageConnection{
	private String address="";
	volatile boolean sendComplete;
	/**
	 * -1 means nothing has been reported yet; a value of 0 or more ends the wait as a failure
	 * unless sendComplete is also true.
	 */
	volatile int errorCode;
	public SmsConnection(String number){
		address=number;
	}
	public MessageSink createMessage(String text) {
		Message msg=new TextMessage();
		msg.setText(text);
		return msg;
	}

	public void close() {}

	public void sendMessage(MessageSink sink)throws java.lang.InterruptedException {
		try{
			PendingIntent sentIntent = PendingIntent.getBroadcast(com.game.core.Game.context, 0, new Intent("SMS_SENT"), 0);
			SmsManager smsManager=SmsManager.getDefault();
			sendComplete=false;
			errorCode=-1;
			com.game.core.Game.context.registerReceiver(new Manager(this), new IntentFilter("SMS_SENT"));
			// The cast means a sink that is not a Message fails with ClassCastException, which is
			// rethrown below.
			smsManager.sendTextMessage(address, null, ((Message)sink).getText(), sentIntent, null);
			// wait until the SMS_SENT receiver reports success or an error code
			while(!sendComplete&&errorCode<0){
				Thread.sleep(100);
			}
			if(!sendComplete)throw new java.lang.Exception("发送错误，请检查手机设置，错误代码"+errorCode);
		}
		catch(Throwable t){
			// rethrow lets checked exceptions escape from a method that declares only
			// InterruptedException.
			throw rethrow(t);
		}
	}

	// rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
		throw (T)thrown;
	}
}
