package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The front end (issue 7), played from the launcher Activity as a player does. */
@RunWith(J2meTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w569dp-h320dp-land-mdpi")
public class FrontEndTest {
	private GameSession game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	private MainMenuScreen menu() {
		return (MainMenuScreen) GameSession.top();
	}

	// ---- start: splash, sound prompt, loading

	@Test
	public void splashGivesWayToTheSoundPromptAlone() throws Exception {
		game = GameSession.start();
		game.waitFor(MainMenuScreen2.class, 5000);
		// Only the sound prompt is on the stack; the splash was popped, not left beneath it.
		assertEquals(1, GameCanvas.screenCount);
	}

	@Test
	public void leftSoftKeyTurnsSoundOnAndLoads() throws Exception {
		game = GameSession.start();
		game.waitFor(MainMenuScreen2.class, 5000);
		// -6 is the left soft key, sent as KEYCODE_MENU by GameSession.androidKey.
		game.key(-6);
		assertTrue(MusicPlayer.getInstance().enabled);
		assertSame(TipScreen.class, GameSession.top().getClass());
	}

	@Test
	public void tapOnTheRightLabelTurnsSoundOff() throws Exception {
		game = GameSession.start();
		game.waitFor(MainMenuScreen2.class, 5000);
		// (555, 305) is near the lower right corner of the 569 x 320 screen, where the right label
		// is drawn.
		game.tap(555, 305);
		assertFalse(MusicPlayer.getInstance().enabled);
		// Turning sound off also sets the volume level to 0.
		assertEquals(0, MusicPlayer.getInstance().volumeLevel);
	}

	@Test
	public void loadingScreenEndsOnTheMainMenuWithItsMusic() throws Exception {
		game = GameSession.start();
		game.waitFor(MainMenuScreen2.class, 5000);
		game.key(-6);
		game.waitFor(MainMenuScreen.class, 8000);
		assertFalse(menu().needsInit);
		assertEquals("main.mid", MusicPlayer.getInstance().currentTrack);
		assertNotNull(Game.helpText);
	}

	// ---- main menu

	@Test
	public void menuRowsMoveByKeysAndTaps() throws Exception {
		game = GameSession.toMainMenu();
		// Right (-4) moves one row; left twice from row 1 passes row 0 and wraps to the last row,
		// 5, of six.
		game.key(-4);
		assertEquals(1, menu().menuState);
		game.key(-3);
		game.key(-3);
		assertEquals(5, menu().menuState); // wraps
		game.tap(380, 285); // right arrow zone
		assertEquals(0, menu().menuState);
		game.tap(170, 285); // left arrow zone
		assertEquals(5, menu().menuState);
	}

	@Test
	public void helpRowShowsTheHelpTextUntilBack() throws Exception {
		game = GameSession.toMainMenu();
		openRow(3);
		assertTrue(menu().subMenuOpen);
		// A pixel counts as dark when its red, green and blue add up to under 150.
		assertTrue(hasDarkPixel(20, 70, 300, 90)); // text drawn on the light panel
		game.key(-7);
		assertFalse(menu().subMenuOpen);
	}

	@Test
	public void infoRowShowsTheInfoText() throws Exception {
		game = GameSession.toMainMenu();
		openRow(4);
		assertEquals(4, menu().menuState);
		assertTrue(menu().subMenuOpen);
		assertTrue(hasDarkPixel(20, 70, 300, 90));
	}

	@Test
	public void soundRowChangesTheVolume() throws Exception {
		game = GameSession.toMainMenu();
		openRow(2);
		int level = MusicPlayer.getInstance().volumeLevel;
		game.key(-6);
		assertEquals(level + 1, MusicPlayer.getInstance().volumeLevel);
		game.key(-3);
		game.key(-3);
		assertEquals(level - 1, MusicPlayer.getInstance().volumeLevel);
	}

	@Test
	public void linkListOpensALinkAndExitRowLeaves() throws Exception {
		game = GameSession.toMainMenu();
		// Back (-7) on the menu opens the link list.
		game.key(-7);
		assertTrue(menu().linkMode);
		game.key(-6);
		Intent opened = shadowOf(game.activity.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertTrue(opened.getDataString().startsWith("https://example.com/1")); // channel 2 appends its Term
		game.key(-7);
		assertFalse(menu().linkMode);
		openRow(5);
		assertTrue(menu().isExit);
		game.key(-7);
		// The exit reaches DeviceInfo.exitApp, which GameSession replaces so that it only sets
		// exited.
		game.run(500);
		assertTrue(game.exited);
	}

	@Test
	public void continueWithoutASaveSaysSo() throws Exception {
		game = GameSession.toMainMenu();
		// The test needs no save game left from earlier play.
		assertFalse(Game.hasSaveData());
		openRow(1);
		assertTrue(menu().dialog.isActive());
		assertSame(MainMenuScreen.class, GameSession.top().getClass());
	}

	// ---- pause

	@Test
	public void pausedActivityShowsThePauseScreenUntilATap() throws Exception {
		game = GameSession.toMainMenu();
		game.activity.pause();
		game.run(300);
		// A stage above 1 means the pause screen; the tap brings it back to 0.
		assertTrue(game.canvas.stage > 1);
		assertEquals(Color.BLACK, game.snapshot().getPixel(5, 5));
		game.tap(100, 100);
		game.run(300);
		assertEquals(0, game.canvas.stage);
		assertTrue(Color.BLACK != game.snapshot().getPixel(5, 5));
	}

	/** Moves right from row 0 to the row and chooses it, then lets its panel open. */
	private void openRow(int row) throws InterruptedException {
		for (int i = 0; i < row; i++) {
			game.key(-4);
		}
		// Fire (-5) chooses the row; the second of running lets its panel finish opening.
		game.key(-5);
		game.run(1000);
	}

	/**
	 * Scans the w x h area from (x, y); it must lie inside the snapshot, or getPixel throws.
	 */
	private boolean hasDarkPixel(int x, int y, int w, int h) {
		android.graphics.Bitmap b = game.snapshot();
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				int p = b.getPixel(i, j);
				if (Color.red(p) + Color.green(p) + Color.blue(p) < 150) {
					return true;
				}
			}
		}
		return false;
	}
}
