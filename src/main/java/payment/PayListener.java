/*
 * Callbacks that a payment task reports through: progress after each message, result or prompt
 * messages with a code, and notices.
 */
package payment;

public interface PayListener {
    /**
     * Byte-array constants shared by every implementer; nothing here reads them.
     */
    byte[] labelBytes1 = new byte[]{(byte) -25, (byte) -126, (byte) -71, (byte) -26, (byte) -110, (byte) -83};
    byte[] labelBytes2 = new byte[]{(byte) -26, (byte) -108, (byte) -66, (byte) -27, (byte) -68, (byte) -125};
    byte[] labelBytes3 = new byte[]{(byte) -23, Byte.MIN_VALUE, Byte.MIN_VALUE, (byte) -27, (byte) -121, (byte) -70};
    byte[] labelBytes4 = new byte[]{(byte) -28, (byte) -69, (byte) -104, (byte) -24, (byte) -76, (byte) -71};
    byte[] labelBytes5 = new byte[]{(byte) -25, (byte) -95, (byte) -82, (byte) -27, (byte) -82, (byte) -102};

    void onProgress(int current, int total, int flag);

    void onMessage(int code, String text);

    void onNotify(int code, String text, int flag);
}
