package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * J2ME Canvas as an Android View. The game's thread paints into an
 * off-screen bitmap of the logical size that the Display set, and the view shows it scaled.
 * Keys and touches are queued on the UI thread and handed to the callbacks on the game's
 * thread, at its next repaint request; touches are turned into logical coordinates.
 * Nothing here locks on the view itself: the game's loop holds that monitor for its whole life.
 */
public abstract class Canvas extends View {
	/**
	 * Event kinds stored in element 0 of each queued {kind, x, y}; key events carry the key code
	 * in x.
	 */
	private static final int KEY = 0;
	private static final int PRESS = 1;
	private static final int DRAG = 2;
	private static final int RELEASE = 3;
	private static final int KEY_UP = 4;

	/**
	 * Guards the bitmap between the game's thread painting it and the UI thread showing or copying
	 * it, so a frame is never shown half painted.
	 */
	private final Object bufferLock = new Object();
	/**
	 * Locked on its own monitor, not the view's, because the game's loop holds the view's monitor.
	 */
	private final ArrayList<int[]> events = new ArrayList<int[]>();
	private final Bitmap buffer;
	private final Graphics graphics;
	private final Rect target = new Rect();

	public Canvas(Context context) {
		super(context);
		Display display = (Display) context;
		buffer = Bitmap.createBitmap(display.canvasWidth, display.canvasHeight, Bitmap.Config.ARGB_8888);
		graphics = new Graphics(new android.graphics.Canvas(buffer));
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/** setFullScreenMode: the Display's window is already full screen. */
	public void setFullScreenMode(boolean fullScreen) {
	}

	/** repaint(): hands the queued input to the callbacks. */
	public void repaint() {
		int[][] pending;
		synchronized (events) {
			// The queue is copied and cleared under the lock and the callbacks run outside it, so
			// the UI thread can keep queuing while they run.
			pending = events.toArray(new int[events.size()][]);
			events.clear();
		}
		for (int[] e : pending) {
			switch (e[0]) {
			case KEY:
				keyPressed(e[1]);
				break;
			case KEY_UP:
				keyReleased(e[1]);
				break;
			case PRESS:
				pointerPressed(e[1], e[2]);
				break;
			case DRAG:
				pointerDragged(e[1], e[2]);
				break;
			// RELEASE, and any other kind, goes to pointerReleased.
			default:
				pointerReleased(e[1], e[2]);
				break;
			}
		}
	}

	/** serviceRepaints(): paints a whole frame into the back buffer, then shows it. */
	public void serviceRepaints() {
		synchronized (bufferLock) {
			// The clip is reset to the whole buffer each frame, so a clip left by the last paint
			// does not carry over.
			graphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
			paint(graphics);
		}
		// postInvalidate, because this runs on the game's thread and invalidate() may only be
		// called on the UI thread.
		postInvalidate();
	}

	/** A copy of the last painted frame. */
	public Bitmap snapshot() {
		synchronized (bufferLock) {
			return buffer.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	/** paint */
	public abstract void paint(Graphics g);

	/** keyPressed */
	public void keyPressed(int keyCode) {
	}

	/** keyReleased */
	public void keyReleased(int keyCode) {
	}

	/** pointerPressed */
	public void pointerPressed(int x, int y) {
	}

	/** pointerReleased */
	public void pointerReleased(int x, int y) {
	}

	/** pointerDragged */
	public void pointerDragged(int x, int y) {
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		// The frame is stretched to the whole view; the Display chose the buffer width from the
		// screen's aspect.
		target.set(0, 0, getWidth(), getHeight());
		synchronized (bufferLock) {
			canvas.drawBitmap(buffer, null, target, null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int code = j2meKey(keyCode);
		// Keys j2meKey does not map fall through to the View's default handling.
		if (code == 0) {
			return super.onKeyDown(keyCode, event);
		}
		post(KEY, code, 0);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int code = j2meKey(keyCode);
		if (code == 0) {
			return super.onKeyUp(keyCode, event);
		}
		post(KEY_UP, code, 0);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The zero check avoids dividing before layout. Example: a 1920-pixel view over a
		// 569-pixel buffer maps x 960 to 284.
		int x = getWidth() > 0 ? (int) (event.getX() * buffer.getWidth() / getWidth()) : (int) event.getX();
		int y = getHeight() > 0 ? (int) (event.getY() * buffer.getHeight() / getHeight()) : (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			post(PRESS, x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			post(DRAG, x, y);
			break;
		case MotionEvent.ACTION_UP:
		// A cancelled gesture is reported as a release so the game never sees a pointer left down.
		case MotionEvent.ACTION_CANCEL:
			post(RELEASE, x, y);
			break;
		default:
			// Other actions, such as extra pointers going down, are not handled.
			return false;
		}
		return true;
	}

	private void post(int kind, int x, int y) {
		synchronized (events) {
			events.add(new int[] { kind, x, y });
		}
	}

	/** Android key codes as J2ME key codes; 0 for a key the game doesn't know. */
	static int j2meKey(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// Digits map to their character codes, e.g. KEYCODE_5 gives '5', which is 53.
			return '0' + keyCode - KeyEvent.KEYCODE_0;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return -5;
		case KeyEvent.KEYCODE_MENU:
			return -6;
		case KeyEvent.KEYCODE_BACK:
			return -7;
		case KeyEvent.KEYCODE_STAR:
			return '*';
		case KeyEvent.KEYCODE_POUND:
			return '#';
		default:
			return 0;
		}
	}
}
