package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

public class CharacterTable extends MotionPattern {
    byte[] data;
    short[] offsets;
    ShortSortedMap table2;

    @Override // com.game.core.MotionPattern
    public void apply(RoutedSprite sp) {
        // Steps are keyed by the sprite's step key; a missing key or an index past the end yields
        // a step size of zero.
        byte[] steps = (byte[]) this.table2.get(sp.animId);
        if (steps != null && sp.frameIndex < steps.length) {
            sp.stepSize = steps[sp.frameIndex];
        } else {
            sp.stepSize = (byte) 0;
        }
    }

    @Override // com.game.core.MotionPattern
    public void load(DataInputStream dataInputStream) throws IOException {
        this.mode = (byte) dataInputStream.read();
        // read() returns an unsigned byte, so count is 0 to 255.
        this.count = (short) dataInputStream.read();
        packTable();
        // Each row holds four entries, so the table needs count * 4 slots.
        int i = this.count << 2;
        this.table2 = new ShortSortedMap(i);
        this.table = new short[i];
        this.offsets = new short[this.count];
        byte[][] rows = new byte[this.count][];
        int row = 0;
        short total = 0;
        while (row < this.count) {
            dataInputStream.read();
            short base = 0;
            // four entries per row, stored column-wise in table
            for (byte slot = 0; slot < 4; slot = (byte) (slot + 1)) {
                // This value is overwritten for every entry; only the last one read is registered
                // at the end.
                this.step = dataInputStream.readShort();
                short readShort = dataInputStream.readShort();
                // Entries are stored column-wise at slot * count + row, e.g. with count 3, slot 2
                // of row 1 lands at index 7.
                this.table[base + row] = readShort;
                byte readByte = dataInputStream.readByte();
                // Only entries with a positive value count get a step array, so the map lookup can
                // return null.
                if (readByte > 0) {
                    byte[] values = new byte[readByte];
                    for (int i2 = 0; i2 < readByte; i2++) {
                        values[i2] = (byte) dataInputStream.readByte();
                    }
                    this.table2.put(readShort, values);
                }
                base = (short) (base + this.count);
            }
            int rowLength = dataInputStream.readByte();
            rows[row] = new byte[rowLength];
            // Each row's start position in the flattened data, e.g. rows of length 2 and 3 start
            // at 0 and 2.
            this.offsets[row] = total;
            for (int i3 = 0; i3 < rowLength; i3++) {
                byte value = (byte) dataInputStream.readByte();
                rows[row][i3] = value;
                total = (short) (total + 1);
            }
            row = row + 1;
        }
        // With no row bytes at all, data and offsets stay null and nothing is registered.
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
        AnimManager.getInstance().getAnim(this.step);
    }

    @Override // com.game.core.MotionPattern
    public int nextIndex(int i, int i2) {
        // Every row empty: load left data and offsets null, so every position is past the end.
        if (this.data == null) {
            return 0;
        }
        int i3 = this.offsets[i] + i2;
        byte[] values = this.data;
        // A position past the end of all data reads as zero.
        if (i3 >= values.length) {
            return 0;
        }
        return values[i3];
    }

    @Override // com.game.core.MotionPattern
    public int select(int i) {
        // Only the first value of the matched entry is used; no entry gives zero.
        byte[] values = (byte[]) this.table2.get(lookup(i, 0));
        if (values == null) {
            return 0;
        }
        return values[0];
    }
}
