/*
 * A quest whose goal is a list of kill counts, where each target name is also the key of a Game
 * variable that holds its current count. load reads the names and targets, and drawQuest prints
 * one 21-pixel row per target. onFinish compares the variables with the counts last shown, pops a
 * tip for each change and marks the quest done when no target is still short.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A quest made of several kill targets. shownCounts holds the last count shown, per target.
 */
public class TaskList extends Quest {
    String[] names;
    int[] targets;
    private byte[] shownCounts;

    @Override
    public int getStep(int width) {
        // Once this quest is done, a chained next quest takes over both measuring and drawing.
        if (this.done && this.nextQuest != null) {
            return this.nextQuest.getStep(width);
        }
        return this.names.length * 21;
    }

    @Override
    public int drawQuest(Graphics g, int x, int y, int width) {
        if (this.done && this.nextQuest != null) {
            return this.nextQuest.drawQuest(g, x, y, width);
        }
        int count = this.names.length;
        for (int i = 0; i < count; i++) {
            StringBuffer sb = new StringBuffer();
            sb.append("杀死").append(this.names[i]).append('(');
            if (this.done) {
                sb.append("完成)");
                TextRenderer.getInstance().drawText(g, sb.toString().toCharArray(), x, y + 3 + i * 21);
            } else if (this.names[i].equals("妖族护法")) {
                sb.append("未完成)");
                TextRenderer.getInstance().drawText(g, sb.toString().toCharArray(), x, y + 3 + i * 21);
            } else {
                // E.g. 3 of 10 kills draws the name followed by "(3/10)".
                sb.append(this.shownCounts[i]).append('/').append(this.targets[i]).append(')');
                TextRenderer.getInstance().drawText(g, sb.toString().toCharArray(), x, y + 3 + i * 21);
            }
        }
        return count * 21;
    }

    @Override
    public void reset() {
        super.reset();
        int count = this.names.length;
        for (int i = 0; i < count; i++) {
            // Clearing the Game variable as well as shownCounts keeps onFinish from treating old
            // kills as new progress.
            Game.setVariable(this.names[i], 0);
            this.shownCounts[i] = 0;
        }
    }

    @Override
    public void load(DataInputStream in) throws IOException {
        super.load(in);
        // The entry layout is a short count, then per entry a name and a short target. shownCounts
        // starts at zero.
        int count = in.readShort();
        this.names = new String[count];
        this.targets = new int[count];
        this.shownCounts = new byte[count];
        for (int i = 0; i < count; i++) {
            this.names[i] = in.readUTF();
            this.targets[i] = in.readShort();
        }
    }

    @Override
    public void onFinish() {
        // Counts are checked only when update() returns false; done starts true, and any target
        // still short clears it.
        if (!update()) {
            this.done = true;
            int count = this.names.length;
            for (int i = 0; i < count; i++) {
                int progress = Game.getVariable(this.names[i]);
                // A target with no kills yet always leaves the quest unfinished.
                if (progress == 0) {
                    this.done = false;
                } else if (progress < this.targets[i] && progress == this.shownCounts[i]) {
                    this.done = false;
                } else if (progress <= this.targets[i] && progress != this.shownCounts[i]) {
                    this.shownCounts[i] = (byte) progress;
                    if (this.names[i].equals("妖族护法")) {
                        Game.gameScreen.showTip(new StringBuffer().append(this.names[i]).append("完成").toString().toCharArray());
                    } else {
                        Game.gameScreen.showTip(new StringBuffer().append(this.names[i]).append(progress).append("/").append(this.targets[i]).toString().toCharArray());
                        if (progress < this.targets[i]) {
                            this.done = false;
                        }
                    }
                }
            }
            if (this.done && this.nextQuest == null) {
                startQuest();
                return; // update would start it a second time
            }
            if (update()) {
            }
        }
    }
}
