/*
 * Effect definition read from a role file, with sequenceId parsed from the file path. Its fields
 * drive ChaseSprite's placement, speed, duration and paths.
 */
package com.game.core;

import java.io.DataInputStream;

public class SpriteDef {
    int sequenceId;
    boolean loop;
    int duration;
    int speed;
    boolean reverse;
    boolean stop;
    boolean hasAnim;
    boolean noAnim;
    MotionPattern startPath;
    MotionPattern nextPath;
    StatusEffect bounds;
    int flags;
    /** A hidden effect may hit the hero again; the role file sets none. */
    boolean hidden;

    void load(String path) {
        try {
            DataInputStream in = WorldManager.getInstance().openRoleStream(path);
            sequenceId = WorldManager.parseRoleId(path);
            // A short and a string come first and are skipped.
            in.readShort();
            in.readUTF();
            loop = in.readBoolean();
            reverse = in.readBoolean();
            hasAnim = in.readBoolean();
            noAnim = in.readBoolean();
            stop = in.readBoolean();
            speed = in.readShort();
            // Duration is read unsigned and divided by 100, so 2500 becomes 25.
            int rawDuration = in.readShort() & 65535;
            flags = in.readShort();
            duration = rawDuration / 100;
            bounds = StatusEffect.readFrom(in);
            startPath = MotionPattern.read(in);
            nextPath = MotionPattern.read(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bit 0 of flags turns on the line that ChaseSprite.render draws to the active entity.
     */
    boolean isFlagged() {
        return (flags & 1) == 1;
    }
}
