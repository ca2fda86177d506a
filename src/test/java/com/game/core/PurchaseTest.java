package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

import mm.purchasesdk.Purchase;

/** Issue 10: the store, its MM billing path (platform 2) and its SMS path; the flags persist. */
@RunWith(J2meTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w569dp-h320dp-land-mdpi")
public class PurchaseTest {
	private GameSession game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
		// Game.platformType is static and the SMS test sets it to 1, so it is put back to 2 for
		// the next test, which expects the MM path.
		Game.platformType = 2;
	}

	/** Store row 2 (triple experience, action 6), chosen by keys from the store's first row. */
	private void chooseTripleExp() throws InterruptedException {
		PurchaseScreen store = Game.purchaseScreen;
		game.key(48); // '0' in play opens the store (PurchaseScreen.enterShop)
		assertTrue(store.mainMenuOpen);
		assertEquals(0, store.menuIndex);
		// Each -2 moves the store cursor down one row, so two presses take it from row 0 to row 2.
		game.key(-2);
		game.key(-2);
		assertEquals(2, store.menuIndex);
		game.key(-5);
	}

	@Test
	public void mmBillingPaysOnlyOnAPaidAnswerAndTheFlagSurvivesARestart() throws Exception {
		game = GameSession.newGame();
		assertEquals(2, Game.platformType);
		// The flag is static and can be left true by an earlier test, so it is cleared to make the
		// unpaid answer below meaningful.
		PurchaseScreen.exp3xBought = false;
		PurchaseScreen store = Game.purchaseScreen;
		chooseTripleExp();
		assertTrue(store.shopOpen);
		game.key(-6); // send: the order goes out on the next frame and nobody pays it
		game.untilTrue(() -> store.messageOpen, 3000);
		assertFalse(PurchaseScreen.exp3xBought);
		// shownMessage holds chars, so it is turned into a String to compare.
		assertEquals("Purchase not completed.", new String(store.shownMessage));
		game.key(-5);
		game.key(-5); // row 2 again
		assertTrue(store.shopOpen);
		// The stub answers only the next order with this code and then falls back to NOT_PAID; the
		// test expects this code to count as paid.
		Purchase.getInstance().setNextResult(1001);
		game.key(-6);
		game.untilTrue(() -> store.messageOpen, 3000);
		assertTrue(PurchaseScreen.exp3xBought);
		assertEquals("Purchase complete.", new String(store.shownMessage));
		game.key(-5);

		// restart: the flag comes back from the record store "fishflyarpg5"
		game.stop();
		// Clearing the static flag and the screen makes toMainMenu build a new store, so a true
		// flag can only come from the record store.
		PurchaseScreen.exp3xBought = false;
		Game.purchaseScreen = null;
		game = GameSession.toMainMenu();
		assertNotNull(Game.purchaseScreen);
		assertTrue(PurchaseScreen.exp3xBought);
	}

	/** A store row tapped (pressed, then let go) asks for that item with the MM channel's price
	 * text; sent, nobody pays it. */
	@Test
	public void storeRowTappedAsksWithItsPriceAndAnswersUnpaid() throws Exception {
		game = GameSession.newGame();
		PurchaseScreen.exp3xBought = false;
		PurchaseScreen store = Game.purchaseScreen;
		game.key(48);
		// In Java, - binds tighter than >>, so x is (screenWidth - 360) / 2 + 25; y is 15 + 2 * 65
		// + 5 = 150, inside row 2 of rows 65 apart.
		game.tap((GameScreen.screenWidth - 360 >> 1) + 25, 15 + 2 * 65 + 5); // row 2: triple experience
		assertTrue(store.shopOpen);
		assertEquals(2, store.menuIndex);
		assertTrue(new String(store.currentText).contains("\u53ea\u97005\u5143")); // "only 5 yuan"
		game.key(-6);
		game.untilTrue(() -> store.messageOpen, 3000);
		assertFalse(PurchaseScreen.exp3xBought);
	}

	@Test
	public void smsPathAsksSendsAndPaysOnlyOnTheSentReport() throws Exception {
		game = GameSession.newGame();
		// This is set after newGame, and stop() puts it back to 2.
		Game.platformType = 1; // a platform that buys by SMS
		PurchaseScreen.exp3xBought = false;
		PurchaseScreen store = Game.purchaseScreen;
		assertNotNull(Game.payTask);
		chooseTripleExp();
		game.untilTrue(() -> store.textMode, 3000); // the task's question
		game.key(-7); // pay: the message goes out
		game.untilTrue(() -> sent() != null, 3000);
		assertEquals("10658000", sent().getDestinationAddress());
		// Sending alone, with no report for 300 ms, must not pay.
		game.run(300);
		assertFalse(PurchaseScreen.exp3xBought);
		report(SmsManager.RESULT_ERROR_NO_SERVICE); // the network refuses it
		game.untilTrue(() -> store.messageOpen, 3000);
		assertFalse(PurchaseScreen.exp3xBought);
		game.key(-5);

		// Without this, sent() would still return the first message and the wait below would pass
		// at once.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		game.key(-5); // row 2 again
		game.untilTrue(() -> store.textMode, 3000);
		game.key(-7);
		game.untilTrue(() -> sent() != null, 3000);
		report(Activity.RESULT_OK);
		game.untilTrue(() -> PurchaseScreen.exp3xBought, 3000);
		game.untilTrue(() -> store.messageOpen, 3000);
		// Only the send reported as sent is counted; the refused one is not.
		assertEquals(1, store.totalProgress);

		// restart: both stores are read again ("fishflyarpg5" and "smsCount")
		game.stop();
		PurchaseScreen.exp3xBought = false;
		Game.purchaseScreen = null;
		game = GameSession.toMainMenu();
		assertTrue(PurchaseScreen.exp3xBought);
		assertEquals(1, Game.purchaseScreen.totalProgress);
	}

	@Test
	public void storyGateYesGoesToThePurchaseAndUnpaidTheScriptGoesOnLocked() throws Exception {
		game = GameSession.newGame();
		PurchaseScreen.storyBought = false;
		PurchaseScreen store = Game.purchaseScreen;
		MinigameTest.walkToPage(game, "x_gate"); // script opcode 61 kind 0
		DialogView prompt = Game.gameScreen.camera;
		game.untilTrue(() -> prompt.isActive() && !prompt.animating, 3000);
		assertEquals(20, prompt.keyCode);
		game.run(700); // the prompt takes keys after its sixth frame
		game.key(-5); // yes: buy the rest of the story
		assertTrue("the purchase of action 0", store.shopOpen);
		assertEquals(0, store.actionType);
		game.key(-6); // send: nobody pays it
		game.untilTrue(() -> Game.getVariable("gate_passed") == 1, 3000); // the script went on
		assertFalse(PurchaseScreen.storyBought);
		// The variable named by point text 113 stays 0, because the unpaid gate leaves it unset.
		assertEquals(0, Game.getVariable(new String(PointTextLookup.getInstance().getChars((short) 113))));
	}

	private static ShadowSmsManager.TextSmsParams sent() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private void report(int resultCode) throws InterruptedException {
		// An ordered broadcast carrying resultCode plays the system's sent report; the 300 ms run
		// lets the game loop react to it.
		Game.context.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, resultCode, null, null);
		game.run(300);
	}
}
