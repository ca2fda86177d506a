package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.game.core.J2meTestRunner;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(J2meTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h320dp-land-mdpi")
public class CanvasTest {
	/**
	 * The log is static so that the midlet's callbacks and the test share it; the test clears it
	 * first.
	 */
	static final List<String> log = new ArrayList<String>();

	public static class TestDisplay extends Display {
		TestCanvas canvas;

		@Override
		protected void onCreate(android.os.Bundle b) {
			super.onCreate(b);
			midlet = new MIDlet() {
				public void startApp() {
					log.add("start");
					// The canvas is kept if startApp runs again, so a resume does not make a
					// second canvas.
					if (canvas == null) {
						canvas = new TestCanvas(TestDisplay.this);
					}
					getDisplay(this).setCurrent(canvas);
				}

				public void pauseApp() {
					log.add("pause");
				}

				public void destroyApp(boolean unconditional) {
					log.add("destroy");
				}
			};
		}
	}

	static class TestCanvas extends Canvas {
		TestCanvas(Display d) {
			super(d);
		}

		public void paint(Graphics g) {
			g.setColor(0x00FF00);
			g.fillRect(0, 0, 2, 2);
		}

		public void keyPressed(int key) {
			log.add("key " + key);
		}

		public void pointerPressed(int x, int y) {
			log.add("press " + x + "," + y);
		}

		public void pointerReleased(int x, int y) {
			log.add("release " + x + "," + y);
		}

		public void pointerDragged(int x, int y) {
			log.add("drag " + x + "," + y);
		}
	}

	@Test
	public void lifecycleDrivesTheMidletAndInputReachesTheCanvasInLogicalUnits() {
		log.clear();
		ActivityController<TestDisplay> controller = Robolectric.buildActivity(TestDisplay.class).setup();
		TestDisplay display = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// 640 by 320 dp at mdpi gives the logical canvas size.
		assertEquals(320, display.canvasHeight);
		assertEquals(640, display.canvasWidth);
		TestCanvas canvas = display.canvas;
		assertEquals(canvas, ((android.view.ViewGroup) display.findViewById(android.R.id.content)).getChildAt(0));

		// The view is laid out at twice the logical size, so touches come in halved: (200, 100)
		// becomes (100, 50).
		canvas.layout(0, 0, 1280, 640);
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
		canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 220, 100, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 220, 120, 0));
		canvas.repaint();
		canvas.serviceRepaints();
		// The colour was set as 0x00FF00 and reads back opaque.
		assertEquals(0xFF00FF00, canvas.snapshot().getPixel(1, 1));

		controller.pause().stop().destroy();
		// Back maps to -7, 5 to 53 and up to -1; start comes before any input, and pause before
		// destroy.
		assertEquals("[start, key -7, key 53, key -1, press 100,50, drag 110,50, release 110,60, pause, destroy]",
				log.toString());
	}
}
