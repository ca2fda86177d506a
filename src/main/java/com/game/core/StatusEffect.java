/*
 * A timed status effect on a sprite. Its type decides which of amount, duration, chance and param
 * are read from a stream or a ByteReader. copy rolls the chance through isActive and returns a
 * fresh instance stamped with the current fpsCounter. On each tick, applyEachTick and applyOnStart
 * first expire the effect once duration ticks have passed, where 0 means no limit. Otherwise they
 * run the type's action: periodic damage for types 1 and 7, forcing phase 2 for type 2, setting
 * flagR for types 2, 3 and 7, healing for type 4, and moving the hero for type 6. paint overlays a
 * sprite for types 1 and 2, and applyDamage removes a share of maxHp for type 5.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StatusEffect {
	public int startTick;
	public int bonus;
	public boolean active = true;
	public int type;
	public int amount;
	public int duration;
	public int chance;
	public int param;

	public static StatusEffect readFrom(DataInputStream in) throws IOException {
		StatusEffect effect = new StatusEffect();
		effect.read(in);
		return effect;
	}

	private void shiftPlayer() {
		Hero hero = Game.hero;
		int newX = hero.worldX;
		int newY = hero.worldY;
		// param 0 moves the hero up by amount, 1 down, 2 left and 3 right; any other value leaves
		// the position unchanged.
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

	private void damage(RoutedSprite target) {
		// deals damage once every 16 ticks
		if ((GameCanvas.fpsCounter - startTick & 15) == 0) {
			// A percentage of the hero's attack; amount 50 with atkPower 80 hits for 40.
			int hit = amount * Game.hero.atkPower / 100;
			target.hp -= hit;
			// A target dropping to 0 hp or below is switched to phase 7 and restarted.
			if (target.hp <= 0) {
				target.phase = 7;
				target.start();
			}
			Game.gameScreen.addBullet(target, hit, false);
		}
	}

	private void restore(RoutedSprite target) {
		// Heals a percentage of current hp, e.g. 25 of 120 heals 30, then the effect switches
		// itself off, so it runs once.
		Game.hero.healLife(Game.hero.curHp * amount / 100);
		Game.hero.showHealFlash = true;
		active = false;
	}

	/**
	 * Clears the target's flagR and the hero's casting flag together with this effect.
	 */
	public void deactivate(RoutedSprite target) {
		active = false;
		target.flagR = false;
		Game.hero.casting = false;
	}

	/**
	 * Same layout as read, except type 4 keeps the duration from the data.
	 */
	public void readFromBuffer(ByteReader in) {
		type = in.readByte();
		switch (type) {
		case 0:
			active = false;
			break;
		case 2:
			amount = in.readShort();
			// Raw durations are divided by 100, e.g. 1500 becomes 15 ticks.
			duration = ((in.readShort() & 0xFFFF) / 100);
			chance = in.readByte();
			break;
		case 3:
			duration = ((in.readShort() & 0xFFFF) / 100);
			chance = in.readByte();
			break;
		case 1:
		case 7:
			amount = in.readShort() & 0xFFFF;
			duration = ((in.readShort() & 0xFFFF) / 100);
			chance = in.readByte();
			break;
		case 4:
			duration = ((in.readShort() & 0xFFFF) / 100);
			amount = in.readShort();
			chance = in.readByte();
			break;
		case 5:
			amount = in.readByte();
			chance = in.readByte();
			break;
		case 6:
			duration = 3;
			amount = in.readShort();
			param = in.readShort();
			chance = in.readByte();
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
			// The stored duration is consumed only to keep the stream aligned; it is then replaced
			// by Integer.MAX_VALUE, so a type 4 effect read this way never expires.
			duration = (dis.readShort() & 0xFFFF);
			amount = dis.readShort();
			chance = dis.readByte();
			duration = Integer.MAX_VALUE;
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
			// Multiplying by 100 undoes the read's division only down to the truncation, e.g. 1550
			// read as 15 is written back as 1500.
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
			// Type 4 writes the duration unscaled, mirroring its unscaled read.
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
		AnimatedSprite overlay = null;
		switch (this.type) {
		case 1:
			overlay = Game.gameScreen.sprites[1];
			overlay.worldX = monster.worldX;
			overlay.worldY = monster.worldY;
			break;
		case 2:
			if (monster.phase == 7) {
				return;
			}
			overlay = Game.gameScreen.sprites[0];
			overlay.worldX = monster.worldX;
			overlay.worldY = monster.worldY;
			// Counts the ticks until expiry. During the last four ticks (3 down to 0) frame 3 -
			// ticksLeft of sequence 1 is drawn instead, e.g. 2 ticks left gives frame 1.
			int ticksLeft = this.duration + this.startTick - GameCanvas.fpsCounter;
			if ((ticksLeft <= 3) && (ticksLeft >= 0)) {
				overlay.frameTable.paint(g, 1, 3 - ticksLeft, monster.worldX
						- Game.gameScreen.scrollX, monster.worldY
						- Game.gameScreen.scrollY, overlay);
				return;
			}
			break;
		}
		if (overlay != null) {
			overlay.render(g, Game.gameScreen.scrollX, Game.gameScreen.scrollY);
		}
	}

	public boolean isActive() {
		// Passes when chance plus bonus reaches the random roll from randomRange(0, 100); type 5
		// always passes.
		return (this.chance + this.bonus >= Game.randomRange(0, 100))
				|| (this.type == 5);
	}

	public boolean canApplyTo(Monster target) {
		boolean result = true;
		if (this.type != 7) {
			// Type 7 ignores immunity; others skip immune monsters or ones already under an effect, and type 3
			// also skips kind 1.
			if ((target.template.immune) || (target.statusEffect != null)) {
				result = false;
			} else if ((this.type == 3) && (target.template.kind == 1)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns null when the chance roll fails. Otherwise it copies type, duration, chance and
	 * amount, and restarts the timer at the current tick.
	 */
	public StatusEffect copy() {
		StatusEffect effect = null;
		if (!isActive()) {
			effect = null;
		} else {
			effect = new StatusEffect();
			effect.type = this.type;
			effect.duration = this.duration;
			effect.chance = this.chance;
			effect.amount = this.amount;
			effect.startTick = GameCanvas.fpsCounter;
		}
		return effect;
	}

	public void applyOnStart(RoutedSprite target) {
		if (!this.active) {
			return;
		}
		// A zero duration means the effect never expires on time.
		if ((this.duration != 0) && (GameCanvas.fpsCounter - this.startTick >= this.duration)) {
			deactivate(target);
			this.active = false;
		} else {
			switch (this.type) {
			case 4:
				restore(target);
				break;
			}
		}
	}

	public void applyEachTick(RoutedSprite target) {
		if (!this.active) {
			return;
		}
		if ((this.duration != 0) && (GameCanvas.fpsCounter - this.startTick >= this.duration)) {
			deactivate(target);
			this.active = false;
		} else {
			switch (this.type) {
			case 1:
				damage(target);
				break;
			case 2:
				target.flagR = true;
				// Restarts the target only on entering phase 2, not on every tick.
				if (target.phase != 2) {
					target.phase = 2;
					target.start();
				}
				break;
			case 3:
				target.flagR = true;
				break;
			case 6:
				shiftPlayer();
				break;
			case 7:
				damage(target);
				target.flagR = true;
				break;
			}
		}
	}

	public boolean isBlocking() {
		// Every type except 3 counts as blocking.
		return this.type != 3;
	}

	/**
	 * Delegates to copy, so it rolls the chance again and can return null.
	 */
	public Object clone() {
		return copy();
	}

	public void applyDamage(RoutedSprite target) {
		if (!active) {
			return;
		}
		switch (type) {
		case 5:
			// Removes a percentage of maxHp from hp, e.g. 200 with amount 10 removes 20.
			int loss = target.maxHp * amount / 100;
			target.hp -= loss;
			break;
		}
	}
}
