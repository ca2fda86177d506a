/*
 * Reads a skill entry from a data stream and rewrites its op list into scriptData, with each
 * operand stored as a short. applyBonuses and revertBonuses then walk scriptData through the
 * shared ByteReader. Only ops 0, 6, 7 and 9 change hero fields; the others are read past, and a
 * few only trigger a recalculation. readFull reads a lead byte, then the base fields through read,
 * the icon patterns, flags, a StatusEffect trigger and an optional extra index.
 */
package com.game.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A scripted entry whose op list is applied to the hero by applyBonuses and reversed by revertBonuses; applied
 * tracks which side was last applied.
 */
public class SkillAction {
	public char[] name;
	public char[] description;
	public int kind;
	public int count;
	public int tier;
	public boolean visible;
	public int effectValue;
	public int effectType;
	public byte[] scriptData;
	public int startX;
	public int startY;
	public MotionPattern icon;
	public boolean knockback;
	public int level;
	public MotionPattern altIcon;
	StatusEffect effect;
	public int extraIndex;
	public boolean repeatable;
	public boolean hidden;
	public int stage;
	public int parameter;
	/**
	 * Shared by every SkillAction, so revertBonuses and applyBonuses must not run at the same time on different
	 * instances.
	 */
	static ByteReader buffer = new ByteReader();
	boolean applied;

	private void readEffect(DataInputStream in) throws IOException {
		// The type is read unsigned. Type 1 carries a short value, type 4 a single byte, and any
		// other type carries nothing more.
		this.effectType = (in.readByte() & 0xFF);
		switch (this.effectType) {
		case 1:
			this.effectValue = in.readShort();
			break;
		case 4:
			this.effectValue = in.readByte();
		}
	}

	// copies the op list into scriptData, storing every operand as a short
	private void readScript(DataInputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The entry count is a signed byte, so values above 127 read as negative and the loop
		// copies no ops.
		byte numEntries = in.readByte();
		out.writeByte(numEntries);
		for (int i = 0; i < numEntries; i++) {
			int opCode = 255 & in.readByte();
			out.writeByte(opCode);
			switch (opCode) {
			case 0:
				// Masking reads the operand as unsigned; writeShort keeps the same 16 bits.
				out.writeShort(65535 & in.readShort());
				break;
			case 14:
				short first = in.readShort();
				short second = in.readShort();
				out.writeShort(first);
				out.writeShort(second);
				break;
			case 2:
				out.writeShort(in.readShort());
				break;
			case 4:
				out.writeShort(in.readShort());
				break;
			case 5:
				out.writeShort(in.readShort());
				break;
			case 6:
				out.writeShort(in.readShort());
				break;
			case 7:
				out.writeShort(in.readShort());
				break;
			case 9:
				out.writeShort(in.readShort());
				break;
			case 10:
				out.writeShort(in.readShort());
				break;
			case 11:
				out.writeShort(in.readShort());
				break;
			case 12:
				out.writeShort(in.readShort());
				break;
			case 13:
				out.writeShort(in.readShort());
				break;
			case 1:
				short word = in.readShort();
				byte value = in.readByte();
				out.writeShort(word);
				// The byte operand is widened and written as a full short.
				out.writeShort(value);
			}
		}
		this.scriptData = bytes.toByteArray();
	}

	private void readTrigger(DataInputStream in) throws IOException {
		this.effect = StatusEffect.readFrom(in);
	}

	public void revertBonuses() {
		if (this.applied) {
			// Runs only after applyBonuses set applied, so stat changes are never reversed twice.
			this.applied = false;
			// Points the shared reader at this skill's script and reads from its start.
			buffer.setData(this.scriptData);
			byte numOps = buffer.readByte();
			Hero hero = Game.hero;
			for (int i = 0; i < numOps; i++) {
				int opCode = 255 & buffer.readByte();
				int amount;
				switch (opCode) {
				case 0:
					// Subtracts exactly what applyBonuses added. A stored 0xFFFF is read as 65535
					// both times.
					amount = 65535 & buffer.readShort();
					hero.atkPercent -= amount;
					hero.recalcStats();
					break;
				case 14:
					buffer.readShort();
					buffer.readShort();
					break;
				case 2:
					buffer.readShort();
					break;
				case 4:
					buffer.readShort();
					break;
				case 5:
					buffer.readShort();
					hero.recalcStats();
					break;
				case 6:
					amount = buffer.readShort();
					hero.dodgeExtra -= amount;
					hero.recalcStats();
					break;
				case 7:
					amount = buffer.readShort();
					hero.critExtra -= amount;
					hero.recalcStats();
					break;
				case 9:
					amount = buffer.readShort();
					hero.critDamageBonus -= amount;
					break;
				case 10:
					buffer.readShort();
					hero.recalcStats();
					break;
				case 11:
					buffer.readShort();
					break;
				case 12:
					buffer.readShort();
					break;
				case 13:
					buffer.readShort();
					break;
				case 1:
					buffer.readShort();
					buffer.readByte();
				}
			}
		}
	}

	/**
	 * Field order: name, description, count as an unsigned byte, kind as a signed byte, effect,
	 * script, then startX and startY.
	 */
	public void read(DataInputStream in) {
		try {
			this.name = in.readUTF().toCharArray();
			this.description = in.readUTF().toCharArray();
			this.count = (in.readByte() & 0xFF);
			this.kind = in.readByte();
			readEffect(in);
			readScript(in);
			this.startX = in.readShort();
			this.startY = in.readShort();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void applyBonuses() {
		// The applied flag makes a second call a no-op, so the bonuses are added once until
		// revertBonuses runs.
		if (this.applied) {
			return;
		}
		this.applied = true;
		buffer.setData(this.scriptData);
		byte numOps = buffer.readByte();
		Hero hero = Game.hero;
		for (int i = 0; i < numOps; i++) {
			int opCode = 255 & buffer.readByte();
			int amount;
			switch (opCode) {
			case 0:
				amount = 65535 & buffer.readShort();
				hero.atkPercent += amount;
				hero.recalcStats();
				break;
			case 14:
				buffer.readShort();
				buffer.readShort();
				break;
			case 2:
				buffer.readShort();
				break;
			case 4:
				buffer.readShort();
				break;
			case 5:
				buffer.readShort();
				break;
			case 6:
				amount = buffer.readShort();
				hero.dodgeExtra += amount;
				hero.recalcStats();
				break;
			case 7:
				amount = buffer.readShort();
				hero.critExtra += amount;
				hero.recalcStats();
				break;
			case 9:
				amount = buffer.readShort();
				hero.critDamageBonus += amount;
				break;
			case 10:
				buffer.readShort();
				break;
			case 11:
				buffer.readShort();
				break;
			case 12:
				buffer.readShort();
				break;
			case 13:
				buffer.readShort();
				break;
			case 1:
				buffer.readShort();
				buffer.readByte();
			}
		}
	}

	public void readFull(DataInputStream in) {
		try {
			// The lead byte is read and ignored.
			in.readByte();
			read(in);
			this.icon = MotionPattern.read(in);
			// The second icon is present only when this flag is true.
			if (in.readBoolean()) {
				this.altIcon = MotionPattern.read(in);
			}
			this.repeatable = in.readBoolean();
			this.hidden = in.readBoolean();
			this.stage = in.readByte();
			readTrigger(in);
			this.parameter = (in.readByte() & 0xFF);
			// extraIndex is read only when this byte is nonzero; otherwise it keeps its current
			// value.
			int extra = in.read() & 0xFF;
			if (extra > 0) {
				this.extraIndex = (in.read() & 0xFF);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
