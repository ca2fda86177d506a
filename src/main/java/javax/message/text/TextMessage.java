/*
 * Plain Message whose text starts as an empty string and changes only through setText.
 */
package javax.message.text;

public class TextMessage implements Message{
	private String text="";
	public String getText() {
		return text;
	}
	public void send(String text) {
	}
	public void setText(String value) {
		text=value;
	}

}
