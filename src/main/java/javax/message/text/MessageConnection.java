/*
 * Connection that turns text into a sendable message and sends it, allowing the send to be
 * interrupted.
 */
package javax.message.text;

import javax.microedition.sms.Connection;

public interface MessageConnection extends Connection{
	public MessageSink createMessage(String text);//消息创建
	public void sendMessage(MessageSink sink)throws java.lang.InterruptedException;//发送消息
}
