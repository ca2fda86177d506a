/*
 * Reads per-row motion data from a stream and answers per-frame step lookups. For each row, load
 * reads four slots, each holding a key and an optional list of step bytes kept by key in
 * stepsByKey, and then a byte row packed into data starting at offsets[row]. apply, select and
 * nextIndex only read these structures, so load must run before them.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

public class CharacterTable extends MotionPattern {
    byte[] data;
    short[] offsets;
    ShortSortedMap stepsByKey;

    @Override // com.game.core.MotionPattern
    public void apply(RoutedSprite sprite) {
        byte[] steps = (byte[]) this.stepsByKey.get(sprite.animId);
        if (steps != null && sprite.frameIndex < steps.length) {
            sprite.stepSize = steps[sprite.frameIndex];
        } else {
            sprite.stepSize = 0;
        }
    }

    @Override // com.game.core.MotionPattern
    public void load(DataInputStream in) throws IOException {
        this.mode = (byte) in.read();
        this.count = (short) in.read();
        packTable();
        // Leaves room for four keys per row, so a count of 3 gives 12 slots.
        int slotCount = this.count << 2;
        this.stepsByKey = new ShortSortedMap(slotCount);
        this.table = new short[slotCount];
        this.offsets = new short[this.count];
        byte[][] rows = new byte[this.count][];
        int row = 0;
        short total = 0;
        while (row < this.count) {
            in.read();
            short base = 0;
            // four entries per row, stored column-wise in table
            for (byte slot = 0; slot < 4; slot = (byte) (slot + 1)) {
                this.step = in.readShort();
                short key = in.readShort();
                // Slot s of a row lands at index s * count + row, so with count 3, row 1 slot 2
                // goes to index 7.
                this.table[base + row] = key;
                byte stepCount = in.readByte();
                // Keys with no steps are never put in the map, so every stored list has at least
                // one entry.
                if (stepCount > 0) {
                    byte[] values = new byte[stepCount];
                    for (int k = 0; k < stepCount; k++) {
                        values[k] = in.readByte();
                    }
                    this.stepsByKey.put(key, values);
                }
                base = (short) (base + this.count);
            }
            int rowLength = in.readByte();
            rows[row] = new byte[rowLength];
            this.offsets[row] = total;
            for (int k = 0; k < rowLength; k++) {
                byte value = in.readByte();
                rows[row][k] = value;
                total = (short) (total + 1);
            }
            row = row + 1;
        }
        if (total == 0) {
            this.data = null;
            this.offsets = null;
            return;
        }
        // flatten all rows into one array addressed through offsets
        this.data = new byte[total];
        short position = 0;
        int copyRow = 0;
        while (copyRow < this.count) {
            byte[] rowData = rows[copyRow];
            System.arraycopy(rowData, 0, this.data, position, rowData.length);
            copyRow = copyRow + 1;
            position = (short) (position + rowData.length);
        }
        // Runs with the step read from the last slot of the last row, and only when some row had
        // data.
        AnimManager.getInstance().getAnim(this.step);
    }

    @Override // com.game.core.MotionPattern
    public int nextIndex(int row, int column) {
        // Every row empty: load left data and offsets null, so every position is past the end.
        if (this.data == null) {
            return 0;
        }
        // With offsets 0 and 2, row 1 column 1 reads data[3]; a position at or past data.length
        // yields 0.
        int position = this.offsets[row] + column;
        byte[] values = this.data;
        if (position >= values.length) {
            return 0;
        }
        return values[position];
    }

    @Override // com.game.core.MotionPattern
    public int select(int group) {
        byte[] values = (byte[]) this.stepsByKey.get(lookup(group, 0));
        if (values == null) {
            return 0;
        }
        // This entry exists whenever the list does, because load stores only non-empty lists.
        return values[0];
    }
}
