package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Quest step satisfied by talking to an NPC, tracked by the game variable named defaultName.
 */
public class DialogNode extends Quest {
	String npcName;
	String defaultName;

	public int getStep(int width) {
		int h = 0;
		// Once done, the follow-up quest is measured in this node's place.
		if ((this.done) && (this.nextQuest != null)) {
			h = this.nextQuest.getStep(width);
		} else {
			StringBuffer sb = new StringBuffer();
			if ((this.npcName == null) || (this.npcName.length() == 0)) {
				// Falls back to defaultName when the NPC has no name.
				sb.append("和").append(this.defaultName).append("对话");
			} else {
				sb.append("和").append(this.npcName).append("对话");
			}
			if (this.done) {
				sb.append("(完成)");
			} else {
				sb.append("(未完成)");
			}
			h = TextRenderer.getInstance().measureHeight(sb.toString()
					.toCharArray(), width);
		}
		return h;
	}

	public int drawQuest(javax.microedition.lcdui.Graphics g, int x, int y, int width) {
		int h = 0;
		if ((this.done) && (this.nextQuest != null)) {
			h = this.nextQuest.drawQuest(g, x, y, width);
		} else {
			StringBuffer sb = new StringBuffer();
			if ((this.npcName == null) || (this.npcName.length() == 0)) {
				sb.append("和").append(this.defaultName).append("对话");
			} else {
				sb.append("和").append(this.npcName).append("对话");
			}
			if (this.done) {
				sb.append("(完成)");
			} else {
				sb.append("(未完成)");
			}
			TextRenderer.getInstance().drawText(g,
					sb.toString().toCharArray(), x, y + 3);
			// Fixed row height; getStep measures wrapped text instead, so the two can differ.
			h = 21;
		}
		return h;
	}

	public void reset() {
		// Clearing the variable makes onFinish treat the talk as not yet held.
		Game.setVariable(this.defaultName, 0);
		super.reset();
	}

	public void load(DataInputStream dis) throws IOException {
		super.load(dis);
		this.npcName = dis.readUTF();
		this.defaultName = dis.readUTF();
	}

	public void clearState() {
		WorldManager mm = WorldManager.getInstance();
		Monster ac = mm.getEntityByName(this.npcName);
		if (ac != null) {
			ac.setBlocked(true);
		}
	}

	public void onFinish() {
		WorldManager mm = WorldManager.getInstance();
		Monster ac = mm.getEntityByName(this.npcName);
		// Only when update reports nothing did this re-check the variable and toggle the NPC's
		// locks.
		if (!update()) {
			if (Game.getVariable(this.defaultName) > 0) {
				this.done = true;
				update();
				if (ac != null) {
					ac.setLocked(false);
					ac.setBlocked(false);
				}
			} else {
				if (ac != null) {
					ac.setBlocked(false);
					ac.setLocked(true);
				}
				this.done = false;
			}
		}
	}
}
