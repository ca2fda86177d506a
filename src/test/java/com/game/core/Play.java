package com.game.core;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the real launcher Activity under Robolectric, lets the
 * game's own thread run, and plays the steps given in the system property play.steps:
 * "wait MS", "key CODE" (a J2ME key code) and "tap X Y" (logical coordinates). After each step it
 * writes the screen to play.out/step-N.png and prints the class of the top screen.
 */
public class Play {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Session.class);
		for (org.junit.runner.notification.Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(J2meTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w569dp-h320dp-land-mdpi")
	public static class Session {
		@Test
		public void play() throws Exception {
			File out = new File(System.getProperty("play.out", "target/play"));
			out.mkdirs();
			Robolectric.buildActivity(GameMain.class).setup();
			idle();
			GameCanvas canvas = Game.canvas;
			canvas.layout(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			String[] t = System.getProperty("play.steps", "wait 1000").trim().split("\\s+");
			int step = 0;
			for (int i = 0; i < t.length; i++) {
				int first = i;
				if (t[i].equals("wait")) {
					run(Long.parseLong(t[++i]));
				} else if (t[i].equals("key")) {
					canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, androidKey(Integer.parseInt(t[++i]))));
					run(200);
				} else if (t[i].equals("tap")) {
					int x = Integer.parseInt(t[++i]);
					int y = Integer.parseInt(t[++i]);
					long now = SystemClock.uptimeMillis();
					canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
					canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
					run(200);
				} else {
					throw new IllegalArgumentException("unknown step " + t[i]);
				}
				step++;
				save(canvas.snapshot(), new File(out, "step-" + step + ".png"));
				GameScreen top = GameCanvas.screenCount == 0 ? null : GameCanvas.screenStack[GameCanvas.screenCount - 1];
				System.out.println("step " + step + " (" + String.join(" ", java.util.Arrays.copyOfRange(t, first, i + 1)) + "): " + (top == null ? "no screen" : top.getClass().getSimpleName()));
			}
		}

		/** Lets the game's thread run for ms milliseconds, handling what it posts to the UI thread. */
		private static void run(long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			while (System.currentTimeMillis() < end) {
				Thread.sleep(20);
				idle();
			}
		}

		private static void idle() {
			shadowOf(Looper.getMainLooper()).idle();
		}

		private static void save(Bitmap bmp, File file) throws IOException {
			FileOutputStream os = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		}

		private static int androidKey(int code) {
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
}
