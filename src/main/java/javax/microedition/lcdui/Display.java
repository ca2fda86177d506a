package javax.microedition.lcdui;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import javax.microedition.midlet.MIDlet;

/**
 * J2ME Display as the Activity that hosts a MIDlet: its lifecycle starts, pauses and destroys
 * the MIDlet that a subclass builds in onCreate. The canvas is 320 logical pixels high and as
 * wide as the screen's aspect gives, in landscape.
 */
public class Display extends Activity {
	public static Display current;
	public int canvasWidth;
	public int canvasHeight = 320;
	protected MIDlet midlet;

	public static Display getDisplay(MIDlet m) {
		return current;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getDisplay returns this instance whatever MIDlet it is given.
		current = this;
		// Must come before setContentView, which only happens later in setCurrent.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int longSide = Math.max(dm.widthPixels, dm.heightPixels);
		int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		// Set here before a subclass builds its canvas, which reads it. Example: 1920 by 1080
		// gives round(320 * 1920 / 1080) = 569.
		canvasWidth = Math.round((float) canvasHeight * longSide / shortSide);
	}

	public void setCurrent(final Canvas canvas) {
		// Posted to the UI thread so the game's thread can switch screens.
		runOnUiThread(new Runnable() {
			public void run() {
				setContentView(canvas);
				canvas.requestFocus();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// midlet is null until the subclass builds it.
		if (midlet != null) {
			midlet.startApp();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (midlet != null) {
			midlet.pauseApp();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (midlet != null) {
			midlet.destroyApp(true);
		}
	}
}
