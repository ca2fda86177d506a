package com.game.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A scripted entry whose op list is applied to the hero by undo and reversed by execute; executed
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
	/**
	 * Set only by readFull; read alone leaves it unchanged.
	 */
	StatusEffect effect;
	public int extraIndex;
	public boolean repeatable;
	public boolean hidden;
	public int stage;
	public int parameter;
	/**
	 * Shared by every SkillAction, so execute and undo must not run at the same time on different
	 * instances.
	 */
	static ByteReader buffer = new ByteReader();
	boolean executed;

	private void readEffect(DataInputStream in) throws IOException {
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
		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		DataOutputStream outer = new DataOutputStream(bais);
		// A signed byte, so a count above 127 reads as negative and the loop copies no ops.
		byte numEntries = in.readByte();
		outer.writeByte(numEntries);
		for (int i = 0; i < numEntries; i++) {
			int opCode = 255 & in.readByte();
			outer.writeByte(opCode);
			switch (opCode) {
			case 0:
				outer.writeShort(65535 & in.readShort());
				break;
			case 14:
				short val1 = in.readShort();
				short val2 = in.readShort();
				outer.writeShort(val1);
				outer.writeShort(val2);
				break;
			case 2:
				outer.writeShort(in.readShort());
				break;
			case 4:
				outer.writeShort(in.readShort());
				break;
			case 5:
				outer.writeShort(in.readShort());
				break;
			case 6:
				outer.writeShort(in.readShort());
				break;
			case 7:
				outer.writeShort(in.readShort());
				break;
			case 9:
				outer.writeShort(in.readShort());
				break;
			case 10:
				outer.writeShort(in.readShort());
				break;
			case 11:
				outer.writeShort(in.readShort());
				break;
			case 12:
				outer.writeShort(in.readShort());
				break;
			case 13:
				outer.writeShort(in.readShort());
				break;
			case 1:
				short ax = in.readShort();
				byte by = in.readByte();
				outer.writeShort(ax);
				// The byte operand is widened to a short so every op in scriptData has a fixed
				// operand size.
				outer.writeShort(by);
			}
		}
		this.scriptData = bais.toByteArray();
	}

	private void readTrigger(DataInputStream in) throws IOException {
		this.effect = StatusEffect.readFrom(in);
	}

	public void execute() {
		if (this.executed) {
			// Runs only after undo set executed, so stat changes are never reversed twice.
			this.executed = false;
			buffer.setData(this.scriptData);
			byte numOps = buffer.readByte();
			Hero hero = Game.hero;
			for (int i = 0; i < numOps; i++) {
				int opCode = 255 & buffer.readByte();
				int ax;
				switch (opCode) {
				case 0:
					// Opcode 0 is unsigned (0..65535); the other opcodes read signed shorts.
					ax = 65535 & buffer.readShort();
					hero.atkPercent -= ax;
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
					// Some ops only consume their operands; they still must be read so later ops
					// line up.
					hero.recalcStats();
					break;
				case 6:
					ax = buffer.readShort();
					hero.dodgeExtra -= ax;
					hero.recalcStats();
					break;
				case 7:
					ax = buffer.readShort();
					hero.critExtra -= ax;
					hero.recalcStats();
					break;
				case 9:
					ax = buffer.readShort();
					hero.critDamageBonus -= ax;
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

	public void read(DataInputStream in) {
		try {
			// Any read failure is printed and swallowed, leaving the fields read before it set and
			// the rest untouched.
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

	public void undo() {
		if (this.executed) {
			// Guards against applying the same bonuses twice in a row.
			return;
		}
		this.executed = true;
		buffer.setData(this.scriptData);
		byte numOps = buffer.readByte();
		Hero hero = Game.hero;
		for (int i = 0; i < numOps; i++) {
			int opCode = 255 & buffer.readByte();
			int val;
			switch (opCode) {
			case 0:
				val = 65535 & buffer.readShort();
				hero.atkPercent += val;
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
				val = buffer.readShort();
				hero.dodgeExtra += val;
				hero.recalcStats();
				break;
			case 7:
				val = buffer.readShort();
				hero.critExtra += val;
				hero.recalcStats();
				break;
			case 9:
				val = buffer.readShort();
				hero.critDamageBonus += val;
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
			// The leading byte is skipped.
			in.readByte();
			read(in);
			this.icon = MotionPattern.read(in);
			if (in.readBoolean()) {
				this.altIcon = MotionPattern.read(in);
			}
			this.repeatable = in.readBoolean();
			this.hidden = in.readBoolean();
			this.stage = in.readByte();
			readTrigger(in);
			this.parameter = (in.readByte() & 0xFF);
			// The extra byte acts as a flag; extraIndex is read only when it is nonzero.
			int extra = in.read() & 0xFF;
			if (extra > 0) {
				this.extraIndex = (in.read() & 0xFF);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
