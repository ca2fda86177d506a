/*
 * Reads one entry: motion path, effect, a flag, a delay, and a duration byte in whole seconds
 * stored as milliseconds, so 3 becomes 3000.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

public class FrameInfo {
    MotionPattern path;
    StatusEffect shape;
    boolean active;
    int delay;
    int durationMs;

    public void read(DataInputStream in) throws IOException {
        path = MotionPattern.read(in);
        shape = StatusEffect.readFrom(in);
        active = in.readBoolean();
        delay = in.readShort();
        durationMs = (in.readByte() & 0xFF) * 1000;
    }
}
