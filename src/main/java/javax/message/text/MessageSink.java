/*
 * Single-method callback that receives a string of text to send.
 */
package javax.message.text;

public interface MessageSink{
	public void send(String text);
}
