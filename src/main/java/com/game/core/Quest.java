/*
 * Holds one quest loaded from a data stream, possibly followed by a chained quest, and runs its
 * completion dialogue. load reads the static definition, taking any chained quest's data first.
 * save and loadState write and read only the locked, dirty and done flags down the chain, in
 * matching order. When update finds the quest done, startQuest builds textLines, blocks the
 * current level, makes the quest the game screen's timer and shows the first line. Each later
 * processStep call advances cursor and grants the reward whose line is on screen. It can end in a
 * refine prompt that uses negative cursor values.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Quest {
	public int progress;
	public boolean done;
	/**
	 * Saved with the runtime state and cleared once startQuest has shown the quest.
	 */
	public boolean dirty;
	public char[] description;
	public short category;
	public char[] title;
	public int timeLimit;
	public int count;
	boolean locked;
	/**
	 * Packed words: type from bit 24 up, and the value in the low 16 bits, or for items the id in
	 * bits 8 to 23 and the count in the low 8.
	 */
	public int[] rewards;
	public boolean mainQuest;
	public Quest nextQuest;
	private String[] textLines;
	/**
	 * Index of the text line on screen; -1 and -2 are refine-prompt states set by processStep.
	 */
	private int cursor;
	private int lastLine;
	/**
	 * Count of text lines before the first reward line: the sub-texts plus the title line.
	 */
	int headerCount;
	/**
	 * Kind-8 reward item waiting for the refine prompt.
	 */
	Item pendingItem  = null;
	short pendingItemId = 0;

	// each reward packs its type in the top byte and its value in the low bits
	private void readRewards(DataInputStream dis) throws IOException {
		for (int rewardCount = (this.rewards.length), i = 0; i < rewardCount; ++i) {
			short type = dis.readShort();
			rewards[i] = rewards[i] | ( type << 24);
			// Any other type reads no value and keeps only the type bits.
			switch (type) {
			case 2://物品,id2+cnt1
				// The low 16 bits of the first int become the id and the low 8 bits of the second
				// the count, e.g. id 0x0123 and count 5 give 0x02012305.
				this.rewards[i] = this.rewards[i] | ((dis.readInt() & 0xFFFF) << 8 | dis.readInt() & 0xFF);
				break;
			case 1:
				// Values above 65535 keep only their low 16 bits.
				this.rewards[i] = this.rewards[i] | (dis.readInt() & 0xFFFF);
				break;
			case 0://金钱
				this.rewards[i] = this.rewards[i] | (dis.readInt() & 0xFFFF);
				break;
			case 3://真元
				this.rewards[i] = this.rewards[i] | (dis.readInt() & 0xFFFF);
				break;
			}
		}
	}

	public int getStep(int width) {
		return 0;
	}

	public int drawQuest(javax.microedition.lcdui.Graphics g, int x, int y, int width) {
		return 0;
	}

	/**
	 * Clears locked and done on this quest and on every quest down the chain.
	 */
	public void reset() {
		locked = false;
		done = false;
		if (nextQuest != null) {
			nextQuest.done = false;
			nextQuest.reset();
		}
	}

	/**
	 * The chained quest's definition comes first in the stream and is read recursively; a negative
	 * kind means there is none. The reads below must match the data file's field order, including
	 * two shorts and one string that are read and dropped.
	 */
	public void load(DataInputStream dis) throws IOException {
		short nextKind = dis.readShort();
		if (nextKind >= 0) {
			nextQuest = MissionManager.createMission(nextKind);
			nextQuest.load(dis);
		}

		this.count = dis.readShort();
		dis.readShort();
		dis.readShort();
		this.category = dis.readShort();
		this.mainQuest = dis.readBoolean();
		this.title = dis.readUTF().toCharArray();
		this.description = dis.readUTF().toCharArray();
		dis.readUTF();
		this.timeLimit = dis.readInt();

		int length = dis.readShort();
		this.rewards = new int[length];

		this.readRewards(dis);
	}

	/**
	 * Writes the three flags, then a presence flag followed by the chained quest's record. Errors
	 * are printed and swallowed, so a failed write can leave a partial record.
	 */
	public void save(DataOutputStream dos) {
		try {
			dos.writeBoolean(locked);
			dos.writeBoolean(dirty);
			dos.writeBoolean(done);

			boolean hasNext = (nextQuest != null);
			dos.writeBoolean(hasNext);

			if (nextQuest != null) {
				nextQuest.save(dos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void clearState() {
	}

	public void loadState(DataInputStream dis) {
		try {
			locked = dis.readBoolean();
			dirty = dis.readBoolean();
			done = dis.readBoolean();

			// The presence flag assumes nextQuest was set by load; state is not readable without
			// the static data.
			if (dis.readBoolean()) {
				this.nextQuest.loadState(dis);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean processStep(int key) {
		boolean finished = false;

		// Only lines from headerCount on carry rewards, so header lines and the negative prompt
		// cursors grant nothing.
		if (cursor - headerCount >= 0) {
			switch (rewards[cursor - headerCount] >> 24&0xFF) {
			case 2:
				int itemCount = rewards[cursor - headerCount] & 0xFF;
				pendingItemId = (short)(rewards[cursor - headerCount] >> 8 & 0xFFFF);
				Item item = Game.getItemTemplate(pendingItemId);

				// Stat-effect items are applied at once through the shared emptyItem instance and
				// announced, instead of being added to the hero.
				if (ItemInstance.isStatEffect(pendingItemId)) {
					ItemInstance instance = ItemInstance.emptyItem;
					instance.template = item;
					instance.use();
					StringBuffer text = new StringBuffer().append("获得").append(
							item.nameChars).append("并已使用,").append(instance.describe());
					Game.gameScreen.addMessage(text.toString().toCharArray());
				} else {
					Game.hero.giveItem(pendingItemId, itemCount, true);

					// Only kind-8 items are kept for the refine prompt; if several are rewarded,
					// the last one wins.
					if (item.itemKind==8){
						pendingItem = item;
					}
				}
				break;
			case 1:
				Game.hero.addExp(rewards[cursor - headerCount] & 0xFFFF);
				break;
			case 0:
				Game.hero.addStat(rewards[cursor - headerCount] & 0xFFFF);
				break;
			case 3:
				Game.hero.spiritStone += (rewards[cursor - headerCount] & 0xFFFF);
				break;
			}
		}

		if (this.cursor>this.lastLine-1){
		
			if (this.pendingItem!=null){
				StringBuffer text=new StringBuffer("获得{").append(this.pendingItem.nameChars).append("}，功能：").append(this.pendingItem.descChars).append("是否立刻淬炼?");
				Game.gameScreen.camera.keyCode = 118;
				Game.gameScreen.camera.showPrompt(text.toString().toCharArray());
				// the prompt's item is the one refining opens, not the last item reward
				pendingItemId = pendingItem.id;
				pendingItem = null;
				// cursor -1 waits for the answer to the prompt.
				cursor = -1;
				
			}else{
				finished = true;
			}
			
		}else if (this.cursor == -1) {
			// At -1, key 400 ends the quest and key 200 moves to -2 and opens refining for the
			// prompted item; at -2, key 200 clears inPause and ends.
			if (key == 400) {
				finished = true;
			}else if (key == 200){
				cursor--;
				Game.gameScreen.controller.openTemper(pendingItemId);
			}
		} else if (this.cursor == -2) {
			if (key == 200) {
				Game.gameScreen.inPause = false;
				finished = true;
			}
		} else {
			// The reward on the newly shown line is granted on the following call.
			this.cursor++;
			Game.gameScreen.camera.showText(this.textLines[this.cursor].toCharArray());
		}
		return finished;
	}

	public void onFinish() {
	}

	/**
	 * Returns its own count unless this quest is done and a chained quest with a nonzero count
	 * exists; then the chained quest answers, recursively.
	 */
	public int getRemaining() {
		if (nextQuest == null || nextQuest.count == 0) {
			return count;
		}

		if (!done) {
			return count;
		}

		return nextQuest.getRemaining();
	}

	public void onEnter() {
	}

	public String[] getSubTexts() {
		return null;
	}

	/**
	 * Reads the chained quest's done field rather than its isDone, so links further down are not
	 * consulted.
	 */
	public boolean isDone() {
		if (nextQuest == null) {
			return done;
		} else {
			return done && nextQuest.done;
		}
	}

	/**
	 * Returns true whenever startQuest is called, even if startQuest returns early for a locked
	 * quest or an empty title. While not done it calls clearState on the chained quest, if there
	 * is one, instead of on itself.
	 */
	public boolean update() {
		boolean finished = false;
		 
		if (!done) {
			if (nextQuest != null) {
				nextQuest.clearState();
			} else {
				clearState();
			}
		} else {
			if (nextQuest != null) {
				nextQuest.onFinish();

				if (nextQuest.done) {
					startQuest();
					finished = true;
				}
			} else {
				startQuest();
				finished = true;
			}
		}
		return finished;
	}

	/**
	 * A locked quest or one with an empty title shows nothing and leaves dirty unchanged.
	 */
	public void startQuest() {
		if (locked ) {
			return;
		}
		
		if (title.length == 0) {
			return;
		}
		
		// Counters are bumped by label: side or main quest, then the overall total.
		if (this.mainQuest == false) {
			Game.addCounter("支线任务", 1);
		} else {
			Game.addCounter("主线任务", 1);
		}
		
		Game.addCounter("任务", 1);
		
		onEnter();

		int  rewardCount = rewards.length;
		
		// Sub-texts come first, then the title line, then one line per reward. E.g. 2 sub-texts
		// and 3 rewards give headerCount 3, six lines and lastLine 5, with reward i at line i + 3.
		String[] subTexts = getSubTexts();
		if (subTexts != null) {
			this.headerCount = subTexts.length + 1;
			this.textLines = new String[headerCount + rewardCount];
			System.arraycopy(subTexts, 0, textLines, 0, subTexts.length);
			textLines[subTexts.length] = (new StringBuffer())
					.append("任务:").append(title).append(
							" ").append(PointTextLookup.getInstance().getChars(
							(short) 21)).toString();
		}else{
			this.headerCount = 1;
			this.textLines = new String[headerCount + rewardCount];
			textLines[0] = (new StringBuffer())
			.append("任务:").append(title).append(
					" ").append(PointTextLookup.getInstance().getChars(
					(short) 21)).toString();
		}
		
		this.cursor=0;	
		this.lastLine=textLines.length-1;
		
		// Decodes the same packing as readRewards; a type outside 0 to 3 leaves its line null.
		for (int i = 0; i < rewardCount; ++i) {
			int type = this.rewards[i] >> 24&0xff;
			int reward = this.rewards[i] & 0xFFFF;
			switch (type) {
			case 0:
				textLines[i + headerCount] = (new StringBuffer().append("获得金钱").append(reward)).toString();
				break;
			case 1:
				textLines[i + headerCount] = (new StringBuffer().append("获得经验").append(reward)).toString();
				break;
			case 2://物品
				Item item=Game.getItemTemplate((short)(this.rewards[i] >> 8 & 0xFFFF));
				int itemCount=this.rewards[i] & 0xFF;
				textLines[i + headerCount] = new StringBuffer().append("获得").append(item.nameChars).append(itemCount).append("个").toString();
				break;
			case 3:
				textLines[i + headerCount] = (new StringBuffer().append("获得真元").append(reward)).toString();
				break;
			}
		}

		if (textLines.length > 0) {
			Game.gameScreen.currentLevel.block();
			Game.gameScreen.timer = this;
			Game.gameScreen.camera.showText(textLines[cursor].toCharArray());
		}

		dirty = false;
	}

	/** Height of the requirement block drawn under the description: one font line per sub-text. */
	public int getRequirementHeight(int width) {
		String[] texts = getSubTexts();
		return texts == null ? 0 : texts.length * TextRenderer.getInstance().getLineSpacing();
	}
}
