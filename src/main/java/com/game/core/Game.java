package com.game.core;

import android.content.Context;

/**
 * The game's shared state and rules, reached statically from every part.
 */
public class Game {
	/** The running Activity, for files, broadcasts and billing. */
	public static Context context;
}
