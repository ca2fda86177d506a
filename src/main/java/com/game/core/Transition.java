package com.game.core;

/**
 * A screen effect that runs for some frames (Game.transition). While it runs, the menus take no
 * page keys or drags; it is dropped once finished.
 */
public interface Transition {
	/** Advances the effect by one frame. */
	void update();

	/**
	 * Once this is true the effect is dropped and the menus take input again.
	 */
	boolean isFinished();
}
