/*
 * Stand-in for the MM billing SDK (a billing service no registry serves). No order is ever paid
 * here: order() answers through onBillingFinish with NOT_PAID, unless a test has called
 * setNextResult with another code for the next order.
 */
package mm.purchasesdk;

import android.content.Context;

public class Purchase {
	/** The answer to an order that nobody paid. */
	public static final int NOT_PAID = 401;

	private static Purchase instance;
	private int nextResult = NOT_PAID;

	public static synchronized Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	/** For tests only: the code that the next order answers with. */
	public void setNextResult(int code) {
		nextResult = code;
	}

	public void order(Context context, String payCode, OnPurchaseListener listener) {
		int code = nextResult;
		nextResult = NOT_PAID;
		listener.onBillingFinish(code, null);
	}

	public static String getReason(int code) {
		return code == NOT_PAID ? "not paid" : "result code " + code;
	}
}
