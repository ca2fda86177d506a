package com.game.core;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.version.DeviceInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the real launcher Activity (GameMain) under Robolectric and plays it the way a player
 * does: J2ME key codes and taps in logical coordinates, with the game's own thread running in
 * between. Shared by the start command (Play) and the front-end tests.
 */
public class GameSession {
	public final ActivityController<GameMain> activity;
	public final GameCanvas canvas;
	/** Set when the game leaves through its exit path (DeviceInfo.exitApp). */
	public volatile boolean exited;

	private GameSession() {
		// Robolectric's MediaPlayer only plays sources it has been told about: let it accept the
		// packaged music the way a device does.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// The game's classes live on in the test sandbox: start from an empty screen stack.
		while (GameCanvas.screenCount > 0) {
			GameCanvas.popScreen();
		}
		Game.purchaseScreen = null; // made again, as in a new process, with its flags from its record store
		// setup() creates, starts and resumes the Activity. idle() then runs what start-up posted,
		// so Game.canvas is set before it is read.
		activity = Robolectric.buildActivity(GameMain.class).setup();
		idle();
		canvas = Game.canvas;
		// Laid out at the logical screen size, so taps and snapshot pixels use the game's own
		// coordinates.
		canvas.layout(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// The game's exit ends the process on a phone; here it ends the game's thread only.
		Game.deviceInfo = new DeviceInfo() {
			@Override
			public void exitApp() {
				exited = true;
			}
		};
	}

	public static GameSession start() {
		return new GameSession();
	}

	/** Ends the game's thread through its own exit path, without ending the test JVM. */
	public void stop() {
		// The flag must be cleared before taking the lock. GameCanvas.run holds the lock until its
		// loop sees the flag, so the other order would wait forever.
		canvas.running = false;
		synchronized (canvas) { // GameCanvas.run holds this lock until the thread is done
			// Runs what the thread posted while it was ending.
			idle();
		}
	}

	/** Starts the game and plays it to the main menu: splash, sound prompt (sound on), loading. */
	public static GameSession toMainMenu() throws InterruptedException {
		GameSession s = start();
		s.waitFor(MainMenuScreen2.class, 5000);
		s.key(-6);
		s.waitFor(MainMenuScreen.class, 8000);
		return s;
	}

	/** From the main menu (row 0, New game) into play on map 1, past the start script's line. */
	public static GameSession newGame() throws InterruptedException {
		GameSession s = toMainMenu();
		s.key(-5);
		s.waitFor(GameScreen2.class, 8000);
		s.untilTrue(() -> Game.hero != null && Game.gameScreen.dialogText != null, 5000);
		s.key(-5);
		s.untilTrue(() -> Game.currentScript == null, 3000);
		return s;
	}

	/** Runs the game until the condition holds; fails after ms milliseconds. */
	public void untilTrue(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
		// A wall-clock deadline. A condition that already holds returns without running the game
		// at all.
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + ms + " ms");
			}
			run(20);
		}
	}

	/** Lets the game's thread run for ms milliseconds, handling what it posts to the UI thread. */
	public void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// The sleep lets the game's thread make progress. idle() then runs its posts on this
			// thread, the main looper's.
			Thread.sleep(20);
			idle();
		}
	}

	/** Runs the game until the top screen is of the given class; fails after ms milliseconds. */
	public void waitFor(Class<?> screen, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The stack can be empty between screens, so top() may be null here.
		while (top() == null || top().getClass() != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("top screen is " + (top() == null ? "none" : top().getClass().getSimpleName())
						+ ", not " + screen.getSimpleName());
			}
			run(50);
		}
		run(300); // a few frames on the new screen
	}

	/** A press as a player makes it: down, held for a few frames, up. */
	public void key(int code) throws InterruptedException {
		// A press takes about 200 ms: 100 held, then 100 after the release.
		hold(code, 100);
		run(100);
	}

	/** The key held down until the condition holds (fails after ms milliseconds), then let go. */
	public void holdUntil(int code, java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, androidKey(code)));
		try {
			untilTrue(condition, ms);
		} finally {
			// In finally, so the key is released even when the wait fails.
			canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, androidKey(code)));
			run(100);
		}
	}

	/** The key held down for ms milliseconds, then let go. */
	public void hold(int code, long ms) throws InterruptedException {
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, androidKey(code)));
		run(ms);
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, androidKey(code)));
	}

	public void tap(int x, int y) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same instant make a zero-length tap. touchHold is for presses that
		// must last several frames.
		canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		run(200);
	}

	/** A finger held at (x, y) for ms milliseconds, then lifted. */
	public void touchHold(int x, int y, long ms) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		run(ms);
		// The up event's time is ms after the down, so the gesture lasts as long as it was held.
		canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + ms, MotionEvent.ACTION_UP, x, y, 0));
		run(200);
	}

	public static GameScreen top() {
		// The top screen is the last filled slot, screenCount - 1.
		return GameCanvas.screenCount == 0 ? null : GameCanvas.screenStack[GameCanvas.screenCount - 1];
	}

	public Bitmap snapshot() {
		return canvas.snapshot();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Maps J2ME key codes to Android ones. '0' to '9' map to the digit keys, so 57 ('9') gives
	 * KEYCODE_9. Any code not listed throws.
	 */
	static int androidKey(int code) {
		if (code >= '0' && code <= '9') {
			return KeyEvent.KEYCODE_0 + code - '0';
		}
		switch (code) {
		case -1:
			return KeyEvent.KEYCODE_DPAD_UP;
		case -2:
			return KeyEvent.KEYCODE_DPAD_DOWN;
		case -3:
			return KeyEvent.KEYCODE_DPAD_LEFT;
		case -4:
			return KeyEvent.KEYCODE_DPAD_RIGHT;
		case -5:
			return KeyEvent.KEYCODE_DPAD_CENTER;
		case -6:
			// The left soft key goes as MENU and the right soft key (-7) as BACK.
			return KeyEvent.KEYCODE_MENU;
		case -7:
			return KeyEvent.KEYCODE_BACK;
		case '*':
			return KeyEvent.KEYCODE_STAR;
		case '#':
			return KeyEvent.KEYCODE_POUND;
		default:
			throw new IllegalArgumentException("no such key " + code);
		}
	}
}
