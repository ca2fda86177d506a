package com.game.core;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the real launcher Activity under Robolectric, lets the
 * game's own thread run, and plays the steps given in the system property play.steps:
 * "wait MS", "key CODE" (a J2ME key code), "tap X Y" (logical coordinates), "script NAME" (runs scripts/NAME) and "pause" (the Activity is paused). After each step it
 * writes the screen to play.out/step-N.png and prints the class of the top screen.
 */
public class Play {
	public static void main(String[] args) {
		// JUnitCore.runClasses installs no listener, so failures are printed here. The exit code
		// is 0 only for a passing run.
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
			GameSession game = GameSession.start();
			// Without trim a leading space would make split yield an empty first token, which is
			// an unknown step. Each command takes its arguments with ++i, so a missing argument
			// throws ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
			String[] t = System.getProperty("play.steps", "wait 1000").trim().split("\\s+");
			int step = 0;
			for (int i = 0; i < t.length; i++) {
				// first marks the command token so the printout shows the step with its arguments.
				int first = i;
				if (t[i].equals("wait")) {
					game.run(Long.parseLong(t[++i]));
				} else if (t[i].equals("key")) {
					game.key(Integer.parseInt(t[++i]));
				} else if (t[i].equals("hold")) { // a key held down for MS milliseconds: walking
					int code = Integer.parseInt(t[++i]);
					game.hold(code, Long.parseLong(t[++i]));
				} else if (t[i].equals("tap")) {
					int x = Integer.parseInt(t[++i]);
					game.tap(x, Integer.parseInt(t[++i]));
				} else if (t[i].equals("script")) { // a story script, as its trigger (an NPC, a map page) runs it
					Game.currentScript = new ScriptRunner(t[++i]);
					game.run(200);
				} else if (t[i].equals("pause")) {
					game.activity.pause();
					game.run(200);
				} else {
					throw new IllegalArgumentException("unknown step " + t[i]);
				}
				// Steps count commands, not tokens, and the images are numbered from 1.
				step++;
				save(game.snapshot(), new File(out, "step-" + step + ".png"));
				GameScreen top = GameSession.top();
				System.out.println("step " + step + " (" + String.join(" ", java.util.Arrays.copyOfRange(t, first, i + 1)) + "): " + (top == null ? "no screen" : top.getClass().getSimpleName()));
			}
		}

		private static void save(Bitmap bmp, File file) throws IOException {
			FileOutputStream os = new FileOutputStream(file);
			// PNG is lossless, so the quality of 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		}
	}
}
