/*
 * Contract for objects that are entered, exited and asked for a ScriptRunner target.
 */
package com.game.core;

public interface Controller {
	public void onEnter();

	public void onExit();

	public ScriptRunner getTarget();
}
