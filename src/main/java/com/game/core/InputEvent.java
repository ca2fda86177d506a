package com.game.core;

/**
 * Key codes passed to screen transitions.
 */
public final class InputEvent {
    /** The confirm key; the same 0 the scripts pass to startTransition. */
    public static final int keyOk = 0;
}
