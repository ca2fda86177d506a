/*
 * Message text holder that can also be passed anywhere a MessageSink is expected.
 */
package javax.message.text;

public interface Message extends MessageSink{
	public String getText();
	public void setText(String text);
}
