package javax.microedition.sms;

public class Connector {
	public static Connection open(String url){
		if(url.startsWith("sms://"))return new SmsConnection(url.substring(6));
		// Any other scheme gets a connection that does nothing on close and cannot send.
		return new NullConnection();
	}
}
