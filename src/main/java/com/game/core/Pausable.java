/*
 * Declares a two-method contract, onShow and onHide, for implementing classes.
 */
package com.game.core;

public interface Pausable {
	void onShow();
	void onHide();
}
