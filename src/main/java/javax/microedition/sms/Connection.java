/*
 * Minimal connection contract: whatever Connector.open returns can be closed.
 */
package javax.microedition.sms;

public interface Connection {
	void close();
}
