package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A status effect whose type selects which fields are read and written and how it acts each tick;
 * type 0 is an empty slot that never stays active.
 */
public class StatusEffect {
	public int startTick;
	public int bonus;
	public boolean active = true;
	public int type;
	public int amount;
	public int duration;
	public int chance;
	public int param;

	public static StatusEffect readFrom(DataInputStream is) throws IOException {
		StatusEffect eff = new StatusEffect();
		eff.read(is);
		return eff;
	}

	/**
	 * Direction in param: 0 moves the hero up by amount, 1 down, 2 left, 3 right; any other value
	 * leaves the target unchanged but still goes through resolveMove.
	 */
	private void shiftPlayer() {
		Hero hero = Game.hero;
		int newX = hero.worldX;
		int newY = hero.worldY;
		switch (param) {
		case 0:
			newY -= amount;
			break;
		case 1:
			newY += amount;
			break;
		case 2:
			newX -= amount;
			break;
		case 3:
			newX += amount;
			break;
		}
		Game.groundLayer.moveTo(hero, newX, newY);
	}

	private void damage(RoutedSprite m) {
		// deals damage once every 16 ticks
		if ((GameCanvas.fpsCounter - startTick & 15) == 0) {
			// amount is a percentage of the hero's attack power, e.g. amount 150 with atkPower 40
			// gives 60.
			int dmg = amount * Game.hero.atkPower / 100;
			m.hp -= dmg;
			if (m.hp <= 0) {
				// Phase 7 is what paint checks before skipping the type 2 overlay.
				m.phase = 7;
				m.start();
			}
			Game.gameScreen.addBullet(m, dmg, false);
		}
	}

	private void restore(RoutedSprite m) {
		// Heals a percentage of the current HP, not maximum: 80 HP with amount 25 heals 20.
		Game.hero.healLife(Game.hero.life * amount / 100);
		Game.hero.inSubSkill = true;
		active = false;
	}

	public void deactivate(RoutedSprite m) {
		active = false;
		m.flagR = false;
		Game.hero.casting = false;
	}

	public void readFromBuffer(ByteReader bb) {
		type = bb.readByte();
		switch (type) {
		case 0:
			active = false;
			break;
		case 2:
			amount = bb.readShort();
			// Stored duration is the wire value divided by 100 with integer truncation, so 250
			// becomes 2 and write sends back 200.
			duration = ((bb.readShort() & 0xFFFF) / 100);
			chance = bb.readByte();
			break;
		case 3:
			duration = ((bb.readShort() & 0xFFFF) / 100);
			chance = bb.readByte();
			break;
		case 1:
		case 7:
			// Types 1 and 7 read amount unsigned (0..65535); type 2 keeps it signed.
			amount = bb.readShort() & 0xFFFF;
			duration = ((bb.readShort() & 0xFFFF) / 100);
			chance = bb.readByte();
			break;
		case 4:
			// Type 4 reads duration before amount here; read uses the same order but then
			// overrides duration.
			duration = ((bb.readShort() & 0xFFFF) / 100);
			amount = bb.readShort();
			chance = bb.readByte();
			break;
		case 5:
			amount = bb.readByte();
			chance = bb.readByte();
			break;
		case 6:
			duration = 3;
			amount = bb.readShort();
			param = bb.readShort();
			chance = bb.readByte();
			break;
		}
	}

	public void read(DataInputStream dis) throws IOException {
		type = dis.readByte();
		switch (type) {
		case 0:
			active = false;
			break;
		case 2:
			amount = dis.readShort();
			duration = ((dis.readShort() & 0xFFFF) / 100);
			chance = dis.readByte();
			break;
		case 3:
			duration = ((dis.readShort() & 0xFFFF) / 100);
			chance = dis.readByte();
			break;
		case 1:
		case 7:
			amount = dis.readShort() & 0xFFFF;
			duration = ((dis.readShort() & 0xFFFF) / 100);
			chance = dis.readByte();
			break;
		case 4:
			// The stream value is consumed only to keep the layout aligned; duration is replaced
			// below so type 4 never expires by time.
			duration = (dis.readShort() & 0xFFFF);
			amount = dis.readShort();
			chance = dis.readByte();
			duration = 2147483647;
			break;
		case 5:
			amount = dis.readByte();
			chance = dis.readByte();
			break;
		case 6:
			duration = 3;
			amount = dis.readShort();
			param = dis.readShort();
			chance = dis.readByte();
			break;
		}
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeByte(type);
		switch (type) {
		case 0:
			active = false;
			break;
		case 2:
			dos.writeShort(amount);
			// Writes duration times 100 to mirror the division in read; values above 655 do not
			// fit the short.
			dos.writeShort(duration * 100);
			dos.writeByte(chance);
			break;
		case 3:
			dos.writeShort(duration * 100);
			dos.writeByte(chance);
			break;
		case 1:
		case 7:
			dos.writeShort(amount);
			dos.writeShort(duration * 100);
			dos.writeByte(chance);
			break;
		case 4:
			// Written without scaling, so after read it holds the overridden duration truncated to
			// a short.
			dos.writeShort(duration);
			dos.writeShort(amount);
			dos.writeByte(chance);
			break;
		case 5:
			dos.writeByte(amount);
			dos.writeByte(chance);
			break;
		case 6:
			duration = 3;
			dos.writeShort(amount);
			dos.writeShort(param);
			dos.writeByte(chance);
			break;
		}
	}

	public void paint(javax.microedition.lcdui.Graphics g, RoutedSprite monster) {
		if ((!this.active) || (this.type == 0)) {
			return;
		}
		AnimatedSprite a = null;
		switch (this.type) {
		case 1:
			a = Game.gameScreen.sprites[1];
			a.worldX = monster.worldX;
			a.worldY = monster.worldY;
			break;
		case 2:
			if (monster.phase == 7) {
				return;
			}
			a = Game.gameScreen.sprites[0];
			a.worldX = monster.worldX;
			a.worldY = monster.worldY;
			// Ticks left before expiry; during the last four (3..0) a fading frame 0..3 replaces
			// the normal sprite.
			int rem = this.duration + this.startTick - GameCanvas.fpsCounter;
			if ((rem <= 3) && (rem >= 0)) {
				a.frameTable.paint(g, 1, 3 - rem, monster.worldX
						- Game.gameScreen.scrollX, monster.worldY
						- Game.gameScreen.scrollY, a);
				return;
			}
			break;
		}
		if (a != null) {
			a.render(g, Game.gameScreen.scrollX, Game.gameScreen.scrollY);
		}
	}

	public boolean isActive() {
		// Rolls chance plus bonus against a random 0..100; type 5 always passes.
		return (this.chance + this.bonus >= Game.randomRange(0, 100))
				|| (this.type == 5);
	}

	public boolean canApplyTo(Monster m) {
		boolean flag = true;
		if (this.type != 7) {
			// Type 7 ignores immunity; others skip immune or statusEffect-controlled monsters, and type 3
			// also skips kind 1.
			if ((m.template.immune) || (m.statusEffect != null)) {
				flag = false;
			} else if ((this.type == 3) && (m.template.kind == 1)) {
				flag = false;
			}
		}
		return flag;
	}

	public StatusEffect copy() {
		StatusEffect eff = null;
		// Returns null when the roll fails, so callers of copy and clone must handle null. param
		// and bonus are not carried over.
		if (!isActive()) {
			eff = null;
		} else {
			eff = new StatusEffect();
			eff.type = this.type;
			eff.duration = this.duration;
			eff.chance = this.chance;
			eff.amount = this.amount;
			// The copy restarts its timer at the current tick.
			eff.startTick = GameCanvas.fpsCounter;
		}
		return eff;
	}

	public void applyOnStart(RoutedSprite m) {
		if (!this.active) {
			return;
		}
		// A duration of 0 means no time limit.
		if ((this.duration != 0) && (GameCanvas.fpsCounter - this.startTick >= this.duration)) {
			deactivate(m);
			this.active = false;
		} else {
			switch (this.type) {
			case 4:
				restore(m);
				break;
			}
		}
	}

	public void applyEachTick(RoutedSprite m) {
		if (!this.active) {
			return;
		}
		if ((this.duration != 0) && (GameCanvas.fpsCounter - this.startTick >= this.duration)) {
			deactivate(m);
			this.active = false;
		} else {
			switch (this.type) {
			case 1:
				damage(m);
				break;
			case 2:
				m.flagR = true;
				if (m.phase != 2) {
					m.phase = 2;
					m.start();
				}
				break;
			case 3:
				m.flagR = true;
				break;
			case 6:
				shiftPlayer();
				break;
			case 7:
				damage(m);
				m.flagR = true;
				break;
			}
		}
	}

	public boolean isBlocking() {
		// Every type except 3 counts as blocking.
		return this.type != 3;
	}

	public Object clone() {
		return copy();
	}

	public void applyDamage(RoutedSprite m) {
		if (!active) {
			return;
		}
		switch (type) {
		case 5:
			// Removes a percentage of maxHp from hp, e.g. 200 with amount 10 removes 20.
			int dmg = m.maxHp * amount / 100;
			m.hp -= dmg;
			break;
		}
	}
}
