package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads motion behaviour from a stream; kind 0 and 1 select the concrete class.
 */
public abstract class MotionPattern {

	int kind;
	// Byte read first by load(); kind is overwritten by RoleDefinition, this keeps the stored value.
	int mode;
	short step;
	int count;
	short[] table;
	int packedOffsets;

	public static MotionPattern read(DataInputStream in) throws IOException {
		MotionPattern behavior = null;
		int kind = in.readByte();
		// A negative kind means no pattern and returns null.
		if (kind >= 0) {
			switch (kind) {
			default:
				break;
			case 1:
				behavior = new CharacterTable();
				break;
			case 0:
				behavior = new PositionBonus();
				break;
			}
			// Any other non-negative kind leaves behavior null, so this call throws.
			behavior.load(in);
		}
		return behavior;
	}

	public short lookup(int group, int index) {
		// Each group's offset is one byte of packedOffsets, so table offsets must stay below 256.
		int offset = packedOffsets >> (group << 3) & 0xFF;
		return table[offset + index];
	}

	public void onSelect(int index) {
	}

	public abstract void apply(RoutedSprite owner);

	public abstract void load(DataInputStream in) throws IOException;

	public boolean isZero() {
		return count == 0;
	}

	public int nextIndex(int index, int delta) {
		return -1;
	}

	// packs one table offset per group, one byte each, into packedOffsets
	void packTable() {
		short offset = 0;
		for (int i = 0; i < 4; i++) {
			// Groups are laid out back to back: group i starts at i*count, e.g. count 5 gives
			// offsets 0, 5, 10, 15.
			packedOffsets |= offset << (i << 3);
			offset += count;
		}
	}

	public void onReset(int index) {
	}

	public abstract int select(int index);
}
