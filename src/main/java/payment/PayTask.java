/*
 * Runs a text-message purchase on its own thread. run shows the prompt through the listener, then
 * for each of total messages waits until setPaid(true) arrives, sends the configured text to the
 * configured address and reports progress. cancel stops the wait and ends the run, and exceptions
 * are turned into numbered error messages. setup must be called before run, since the listener and
 * all message fields come from it, and reset clears the counters for another purchase.
 */
package payment;

import java.io.IOException;

import javax.microedition.sms.Connector;
import javax.message.text.MessageConnection;
import javax.message.text.Message;
import javax.microedition.version.DeviceInfo;
import javax.microedition.lcdui.Display;

public class PayTask implements Runnable {
    private PayListener listener;
    private boolean cancelled;
    private MessageConnection connection;
    private int step;
    private int done;
    private int total;
    private String token;
    private String message;
    private boolean started;
    private int limit;
    /** The question shown before the first message is sent (text mode of the listener). */
    private String prompt;

    public void cancel() {
        // The listener is told first; run notices the cancelled flag only while it is waiting for
        // the next confirmation.
        this.listener.onMessage(4, "\u653e\u5f03");
        this.cancelled = true;
    }

    public void appendSent(StringBuffer info, int flag, int total, int perUnit, int interval) {
        // Both counts are divided by interval: e.g. total 10, perUnit 4 and interval 2 give 5 and
        // 2, so the text reports 2 done and 3 remaining. The listener receives the whole buffer
        // with code 0.
        int totalCount = total / interval;
        int doneCount = perUnit / interval;
        info.append(new StringBuffer()
            .append("|\u5df2\u53d1\u9001").append(doneCount)
            .append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001").append(totalCount - doneCount)
            .append("\u6761\u77ed\u4fe1\u3002").toString());
        this.listener.onNotify(0, info.toString(), 0);
    }

    public void setup(DeviceInfo owner, Display display, PayListener pl, Object flag,
            int amount, int totalCount, int unitPrice, int flagStatic,
            String token1, String token2, String token3, String token4) {
        this.listener = pl;
        // amount caps the messages sent (0: no cap), totalCount is the number of messages of one
        // purchase, unitPrice what each one counts; token1 is the "sms://" address, token2 the
        // message text, token3 the question asked before sending.
        this.limit = amount;
        this.total = totalCount;
        this.step = unitPrice;
        this.token = token1;
        this.message = token2;
        this.prompt = token3;
    }

    public void setPaid(boolean paid) {
        // Only the first true is acted on until run consumes it; a false sends a code-3 reminder
        // instead.
        if (!this.started && paid) {
            this.started = true;
        } else if (!paid) {
            this.listener.onMessage(3, "您还未完成付费，|建议您继续付费。");
        }
    }

    public void reset() {
        this.done = 0;
        this.started = false;
        this.cancelled = false;
    }

    public boolean hasPayCode() {
        return getPayCode() != null;
    }

    public String getPayCode() {
        // Returns null here, so hasPayCode is false.
        return null;
    }

    public String getPayText() {
        return null;
    }

    @Override
    public void run() {
        try {
            // The listener shows the question; its soft key answers with setPaid or cancel.
            this.listener.onMessage(3, this.prompt);
            int i = 0;
            while (i < this.total) {
                // Each message waits for setPaid(true); cancel() ends the wait.
                while (!this.started) {
                    Thread.yield();
                    if (this.cancelled) {
                        return;
                    }
                }
                // Once done reaches limit, messages stop being sent but progress is still
                // reported; e.g. limit 6, step 2 and total 5 send three messages and report five
                // steps.
                if (this.limit == 0 || this.done < this.limit) {
                    this.connection = (MessageConnection) Connector.open(this.token);
                    Message msg = (Message) this.connection.createMessage("text");
                    msg.send(this.token);
                    msg.setText(this.message);
                    this.connection.sendMessage(msg);
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                    try {
                        this.connection.close();
                    } catch (Exception e) {
                    }
                }
                // done grows by step whether or not a message was sent.
                this.done += this.step;
                if (i < this.total) {
                    // started is cleared so that the next message waits for another setPaid(true).
                    this.started = false;
                    this.listener.onProgress(i + 1, this.total, 0);
                }
                i++;
            }
            // Code 0 with empty text marks that every step finished.
            this.listener.onMessage(0, "");
        } catch (Exception e) {
            e.printStackTrace();
            // SecurityException gets code 2; every other exception gets code 1 with its own
            // number.
            if (e instanceof SecurityException) {
                this.listener.onMessage(2, "错误代码：0000");
            } else if (e instanceof NullPointerException) {
                this.listener.onMessage(1, "错误代码：0001");
            } else if (e instanceof ArrayIndexOutOfBoundsException) {
                this.listener.onMessage(1, "错误代码：0002");
            } else if (e instanceof ArithmeticException) {
                this.listener.onMessage(1, "错误代码：0003");
            } else if (e instanceof IllegalAccessException) {
                this.listener.onMessage(1, "错误代码：0004");
            } else if (e instanceof IOException) {
                this.listener.onMessage(1, "错误代码：0005");
            } else if (e instanceof ClassNotFoundException) {
                this.listener.onMessage(1, "错误代码：0006");
            } else {
                this.listener.onMessage(1, "错误代码：未知错误");
            }
        }
    }
}
