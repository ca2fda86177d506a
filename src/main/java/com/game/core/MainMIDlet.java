/*
 * Hands the display, this MIDlet and a new GameCanvas to static fields on Game, resets the canvas
 * once, shows it when started and pauses it when paused.
 */
package com.game.core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet
{
	private Display display = Display.getDisplay(this);
	GameCanvas canvas;

	public MainMIDlet()
	{
		Game.display = display;
		Game.midlet = this;

		// Game.display is set before this constructor call, so the canvas can already rely on it.
		canvas = new GameCanvas(display);
		Game.canvas = canvas;
		canvas.resetToStart();
	}

	@Override
	public void startApp()
	{
		display.setCurrent(canvas);
	}

	@Override
	public void destroyApp(boolean unconditional)
	{
	}

	@Override
	public void pauseApp()
	{
		canvas.pauseGame();
	}
}
