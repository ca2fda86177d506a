/*
 * Receives billing SDK callbacks. Only billing-finish passes a result on, calling
 * Game.purchaseScreen.onMessage with 0 or 1, and init-finish is only logged.
 */
package com.lorriro.mmpay;

import android.util.Log;

import com.game.core.Game;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class IAPListener implements OnPurchaseListener
{
	@Override
	public void onAfterApply()
	{
	}

	@Override
	public void onAfterDownload()
	{
	}

	@Override
	public void onBeforeApply()
	{
	}

	@Override
	public void onBeforeDownload()
	{
	}

	@Override
	public void onBillingFinish(int code, HashMap arg1)
	{
		String str = null;
		switch (code)
		{
		// Codes 1001, 104 and 102 all count as a successful order. Any other code sends 1 and logs
		// the SDK's reason text.
		case 1001:
		case 104:
		case 102:
			Game.purchaseScreen.onMessage(0, "");
			str = "订购结果：" + "订购成功";
			break;
		default:
			Game.purchaseScreen.onMessage(1, "");
			str = "订购结果：" + Purchase.getReason(code);
			break;
		}
		Log.v("mm onBillingFinish", str);
	}

	@Override
	public void onInitFinish(int arg0)
	{
		Log.v("mm onInitFinish", "init OK-----");
	}

	@Override
	public void onQueryFinish(int arg0, HashMap arg1)
	{
	}

	@Override
	public void onUnsubscribeFinish(int arg0)
	{
	}
}
