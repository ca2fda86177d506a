package javax.message.text;

public class TextMessage implements Message{
	private String text="";
	public String getText() {
		return text;
	}
	public void send(String s) {
	}
	public void setText(String s) {
		text=s;
	}

}
