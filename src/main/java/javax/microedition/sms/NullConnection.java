/*
 * Connection returned for URLs without the sms prefix; closing it has no effect.
 */
package javax.microedition.sms;

public class NullConnection implements Connection {
	public void close() {}
}
