/*
 * A quest to talk to an NPC, tracked through a game variable named by defaultName. onFinish treats
 * the talk as done once that variable is positive, then unlocks and unblocks the named NPC;
 * otherwise it locks the NPC and keeps the quest open. reset clears the variable to 0. getStep and
 * drawQuest build the same status line, naming npcName or falling back to defaultName and adding a
 * done or not-done mark. Once done, both go to nextQuest.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

public class DialogNode extends Quest {
	String npcName;
	String defaultName;

	public int getStep(int width) {
		int height = 0;
		if ((this.done) && (this.nextQuest != null)) {
			height = this.nextQuest.getStep(width);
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
			// Height is the measured height of the line wrapped at width, whereas drawQuest always
			// reports 21.
			height = TextRenderer.getInstance().measureHeight(sb.toString()
					.toCharArray(), width);
		}
		return height;
	}

	public int drawQuest(javax.microedition.lcdui.Graphics g, int x, int y, int width) {
		int height = 0;
		if ((this.done) && (this.nextQuest != null)) {
			height = this.nextQuest.drawQuest(g, x, y, width);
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
			// Text is drawn 3 pixels below y inside a fixed 21-pixel row.
			TextRenderer.getInstance().drawText(g,
					sb.toString().toCharArray(), x, y + 3);
			height = 21;
		}
		return height;
	}

	public void reset() {
		Game.setVariable(this.defaultName, 0);
		super.reset();
	}

	public void load(DataInputStream dis) throws IOException {
		super.load(dis);
		// npcName comes before defaultName in the stream.
		this.npcName = dis.readUTF();
		this.defaultName = dis.readUTF();
	}

	/**
	 * Only blocks the NPC; an unknown name is ignored.
	 */
	public void clearState() {
		WorldManager world = WorldManager.getInstance();
		Monster npc = world.getEntityByName(this.npcName);
		if (npc != null) {
			npc.setBlocked(true);
		}
	}

	public void onFinish() {
		WorldManager world = WorldManager.getInstance();
		Monster npc = world.getEntityByName(this.npcName);
		// When update() returns true the quest state is left as it is.
		if (!update()) {
			if (Game.getVariable(this.defaultName) > 0) {
				this.done = true;
				update();
				if (npc != null) {
					npc.setLocked(false);
					npc.setBlocked(false);
				}
			} else {
				if (npc != null) {
					npc.setBlocked(false);
					npc.setLocked(true);
				}
				this.done = false;
			}
		}
	}
}
