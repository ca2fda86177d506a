/*
 * Motion pattern that sets a sprite's stepSize from two offsets. apply uses xOffset for directions
 * 0 and 1, yOffset for 2 and 3, and 0 when both offsets are zero; select makes the same choice for
 * an index. onSelect adds a distance to both offsets and onReset sets both. load reads a mode
 * byte, then optional signed offsets, then four counted blocks of short pairs into table before
 * calling packTable.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 位置修正动作 - 用于角色移动时的位置调整
 */
public class PositionBonus extends MotionPattern {
    int xOffset;
    int yOffset;

    @Override public void onSelect(int distance) {
        xOffset += distance;
        yOffset += distance;
    }

    @Override public void apply(RoutedSprite sprite) {
        if (xOffset == 0 && yOffset == 0) {
            sprite.stepSize = 0;
        } else {
            // Any other direction leaves stepSize unchanged.
            switch (sprite.direction) {
                case 0:
                case 1:
                    sprite.stepSize = xOffset;
                    break;
                case 2:
                case 3:
                    sprite.stepSize = yOffset;
                    break;
            }
        }
    }

    @Override public void load(DataInputStream dis) throws IOException {
        mode = (byte) dis.read();

        boolean hasExtra = dis.readBoolean();
        if (hasExtra) {
            // The byte cast makes each offset signed, so 0xFF reads as -1.
            xOffset = (byte) (dis.read() & 0xFF);
            yOffset = (byte) (dis.read() & 0xFF);
        }

        int tableIndex = 0;
        for (int block = 0; block < 4; block++) {
            // Each of the four blocks starts with a byte count. table is sized from the first
            // block's count times four.
            count = (short) dis.read();
            if (table == null) {
                table = new short[count << 2];
            }

            for (int j = 0; j < count; j++) {
                // The first short of each pair goes to step, overwriting it, and the second goes
                // to table.
                step = dis.readShort();
                table[tableIndex] = dis.readShort();
                tableIndex++;
            }
        }

        packTable();
        // Passes step, the first short of the last pair read, to the anim manager.
        AnimManager.getInstance().getAnim(step);
    }

    @Override public void onReset(int value) {
        xOffset = value;
        yOffset = value;
    }

    @Override public int select(int index) {
        int distance = 0;
        // Returns 0 when both offsets are zero or the index is outside 0..3.
        if (xOffset != 0 || yOffset != 0) {
            switch (index) {
                case 0:
                case 1:
                    distance = xOffset;
                    break;
                case 2:
                case 3:
                    distance = yOffset;
                    break;
            }
        }
        return distance;
    }
}
