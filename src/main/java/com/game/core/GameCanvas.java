/*
 * Drives the game from a background thread started in the constructor: each frame it repaints,
 * then updates a stack of up to five GameScreen objects, then sleeps out the rest of the frame
 * interval. Only the top screen of the stack receives key and pointer input. Painting starts at
 * the topmost visible screen and draws every screen above it. The volatile stage field is shared
 * between the UI thread and the loop: 0 runs frames, and 1 or more shows a black pause prompt.
 * Each paint of that prompt bumps stage, and a tap once stage exceeds 1 resumes play. Clearing
 * running ends the loop, which then releases music and exits the app.
 */
package com.game.core;

import android.content.Context;

import javax.microedition.lcdui.Display;
import share.ShareView;

public class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {
	static int loadStage;
	volatile int stage; // set by the UI thread (pause, the resuming tap), read by the loop
	private final int initialStage = 1;
	public static int screenWidth = GameScreen.screenWidth;
	public static int screenHeight = GameScreen.screenHeight;
	/**
	 * Target frame length in milliseconds; runFrame sleeps to fill it, and setSlowFrame and
	 * setNormalFrame switch it between 80 and 100.
	 */
	private static int frameInterval = 100;
	static int speed = 1;

	public String pausePromptText;
	static String versionText = "";
	static String emptyText = "";
	static int fpsCounter;
	static int frameCount;
	static int drawCount;
	/**
	 * Volatile so that clearing it from another thread ends the loop in run.
	 */
	public volatile boolean running = true;
	long frameTime = 0;
	long paintTime = 0;
	long updateTime = 0;
	String lastError = "";
	static long frameStart;

	static long[] frameTimes = new long[10];

	static GameScreen[] screenStack = new GameScreen[5];
	static int screenCount = 0;
	static MusicPlayer musicPlayer = null;
	static long lastUpdateTime = 0L;

	int lastX = -1;
	int lastY = -1;
	int curX = -1;
	int curY = -1;

	public GameCanvas(Context ctx) {
		super(ctx);
		this.setFullScreenMode(true);
		// The static initializers copied GameScreen's sizes when this class loaded; copying again
		// here picks up the values current at construction.
		screenWidth = GameScreen.screenWidth;
		screenHeight = GameScreen.screenHeight;

		// Only the part before the first dot becomes platformType, e.g. "2.1.0" gives 2; a version
		// with no dot makes indexOf return -1 and substring throw.
		String strVersion = Game.deviceInfo.getInfo("MIDlet-Version");
		String major = strVersion.substring(0, strVersion.indexOf("."));
		Game.platformType = Integer.parseInt(major);
		Game.difficulty = Game.platformType; // Hero's and ShooterScreen's name for the channel (their "== 2 && !storyBought" gates)
		// shareView exists on every platform except 21; the shutdown in run uses it when
		// platformType is 2.
		if (Game.platformType != 21) {
			Game.shareView = new ShareView(Display.current, this);
		}

		// The loop starts as soon as the canvas is built; stage defaults to 0, so frames run at
		// once over whatever screens have been pushed.
		new Thread(this).start();
	}

	/**
	 * There is no bounds check: a sixth push without a pop throws ArrayIndexOutOfBoundsException
	 * on the five-slot array.
	 */
	public static void pushScreen(GameScreen screen) {
		screenStack[screenCount++] = screen;
	}

	private void sleepMillis(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception exception) {
		}
	}

	/**
	 * Singletons, config and data come first; the three sprite layers are created on the first
	 * call and cleared on later ones. The image cache and game state are then reset before the
	 * purchase screen (built only once) and the assets and saves are loaded.
	 */
	public static void initResources() {
		ImageBank.getInstance();
		AnimManager.getInstance();
		if (musicPlayer == null) {
			musicPlayer = MusicPlayer.getInstance();
		}
		MissionManager.getInstance();
		Game.initConfig();
		Game.initData();
		if (Game.groundLayer == null) {
			Game.groundLayer = new SortedSpriteList();
		} else {
			Game.groundLayer.clear();
		}
		if (Game.middleLayer == null) {
			Game.middleLayer = new SortedSpriteList();
		} else {
			Game.middleLayer.clear();
		}
		if (Game.topLayer == null) {
			Game.topLayer = new SortedSpriteList();
		} else {
			Game.topLayer.clear();
		}
		SortedSpriteList.clearAll();
		ImageBank.getInstance().clear();
		Game.resetAll();
		TextRenderer.getInstance();

		if (Game.purchaseScreen == null) {
			Game.purchaseScreen = new PurchaseScreen();
			Game.purchaseScreen.loadResources();
		}

		Game.loadAssets();
		Game.loadSaves();
	}

	public static void showStartScreen() {

		pushScreen(new SplashScreen());

	}

	public static void popScreen() {
		if (screenCount > 0) {
			// Nulling the slot drops the reference to the popped screen; on an empty stack nothing
			// happens.
			screenStack[screenCount - 1] = null;
			screenCount--;
		}
	}

	private void processFrame() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Paints before it updates, so each frame shows the state left by the previous update. With a
	 * 100 ms interval and 30 ms of work it sleeps 70 ms; a frame that overruns the interval gets
	 * no sleep.
	 */
	private void runFrame() throws InterruptedException {
		frameStart = System.currentTimeMillis();
		processFrame();
		updateScreens();
		long elapsed = System.currentTimeMillis() - frameStart;
		frameTime = elapsed;
		if (elapsed < frameInterval) {
			Thread.sleep(frameInterval - elapsed);
		}
	}

	/**
	 * Updates screens bottom to top, skipping any whose active flag is true, then ticks music
	 * unless the game screen has asked to exit; updateTime stays 0 on an empty stack.
	 */
	private void updateScreens() {
		frameCount++;
		drawCount++;
		updateTime = 0L;
		if (screenCount != 0) {
			long start = System.currentTimeMillis();
			lastUpdateTime = start;
			for (int i = 0; i < screenCount; i++) {
				GameScreen screen = screenStack[i];
				if (!screen.active) {
					screen.updateFrame();
				}
			}

			if (musicPlayer != null
					&& (Game.gameScreen == null || !Game.gameScreen.exitRequested)) {
				musicPlayer.tick();
			}
			updateTime = System.currentTimeMillis() - start;
		}
	}

	public void setSlowFrame() {
		// 80 ms frames give about 12.5 frames per second, against 10 at the normal 100 ms.
		frameInterval = 80;
	}

	@Override
	public void keyPressed(int keyCode) {
		// Presses reach the top screen only while stage is below 1, whereas releases are also
		// passed at stage 1, before the pause prompt has been painted.
		if (stage < 1 && screenCount != 0) {
			screenStack[screenCount - 1].onKeyDown(keyCode);
		}

	}

	@Override
	public void keyReleased(int keyCode) {
		if (stage <= 1 && screenCount != 0) {
			screenStack[screenCount - 1].onKeyUp(keyCode);
		}
	}

	@Override
	public void pointerPressed(int x, int y) {
		if (stage < 1 && screenCount != 0) {
			// The press point becomes the drag origin and the current point is cleared.
			lastX = x;
			lastY = y;
			curX = -1;
			curY = -1;
			screenStack[screenCount - 1].onPointerPressed(x, y);
		}

	}

	@Override
	public void paint(javax.microedition.lcdui.Graphics g) {

		System.currentTimeMillis();
		g.setFont(TextRenderer.systemFont);

		// paused: draw the prompt text over a black screen
		if (stage >= 1) {
			g.setColor(0);
			g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.setColor(0xFFFFFF);

			if (pausePromptText == null) {
				pausePromptText = new String(PointTextLookup.getInstance().getChars(
						(short) 110));
			}
			// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred horizontally
			// with its top at mid-screen.
			g.drawString(pausePromptText, GameScreen.screenWidth >> 1,
					GameScreen.screenHeight >> 1, 17);

			// After the first prompt paint stage exceeds 1, which is what pointerReleased needs
			// before it accepts the resuming tap.
			stage++;
		} else if (stage == 0) {
			long start = System.currentTimeMillis();
			int i;
			// Finds the topmost visible screen; it and every screen above it are painted in stack
			// order and the ones below are skipped. E.g. with stack A, B, C where only B is
			// visible, B then C are painted; with none visible nothing is drawn.
			for (i = screenCount - 1; i >= 0; i--) {
				if (screenStack[i].visible) {
					break;
				}
			}

			if (i >= 0) {
				for (; i < screenCount; i++) {
					screenStack[i].paint(g);
				}
			}

			paintTime = System.currentTimeMillis() - start;
		}
	}

	public void setNormalFrame() {
		frameInterval = 100;
	}

	@Override
	public void pointerReleased(int x, int y) {
		// A tap resumes only after the prompt has been painted, and that tap is not forwarded. At
		// stage 1 or below the release goes to the top screen, and the drag points are cleared.
		if (stage > 1) {
			stage = 0;
			MusicPlayer.getInstance().unpause();
		} else if (screenCount != 0) {
			lastX = -1;
			lastY = -1;
			curX = -1;
			curY = -1;
			screenStack[screenCount - 1].onPointerReleased(x, y);
		}
	}

	@Override
	public void pointerDragged(int x, int y) {
		if (stage < 1 && screenCount != 0) {
			curX = x;
			curY = y;
			// The origin advances only when the screen returns true; otherwise the next drag is
			// still measured from the older origin, so small moves accumulate.
			if (screenStack[screenCount - 1].onPointerDrag(lastX, lastY, curX,
					curY)) {
				lastX = curX;
				lastY = curY;
			}
		}
	}

	public void resetToStart() {
		showStartScreen();
	}

	public void pauseGame() {
		// Only a running game (0) or one whose prompt was painted once (2) is set back to 1;
		// higher stages stay as they are and remain paused.
		if (stage == 0 || stage == 2) {
			stage = 1;
		}

		GameScreen2 gameScreen = Game.gameScreen;
		// Key state is cleared and music stopped even when stage was not changed.
		if (gameScreen != null && gameScreen.keys != null) {
			gameScreen.keys.reset();
		}
		MusicPlayer.getInstance().pause();
		MusicPlayer.getInstance().stopPlayer();
	}

	@Override
	public synchronized void run() {
		while (running) {
			try {
				while (running && stage == 0) {
					runFrame();
				}
				if (stage >= 1) {
					processFrame();
					sleepMillis(100);
					continue;
				}
				sleepMillis(100);
			} catch (Exception e) {
				lastError = e.toString();
				e.printStackTrace();
			}
		}
		// Reached only once running is false: music is released, device input disabled, the
		// platform-2 channel released, then the app exits.
		MusicPlayer.getInstance().release();
		Game.deviceInfo.setEnabled(false);
		if (Game.platformType == 2) {
			Game.shareView.cmChannel.release();
		}

		Game.deviceInfo.exitApp();
	}
}
