/*
 * A quest made of child quests that are measured, drawn, reset, loaded, finished and saved
 * together. Once it is done and has a nextQuest, measuring, drawing and the remaining count go to
 * that quest instead of the children. load builds each child by reading a kind short, letting
 * MissionManager create the matching quest, and then loading it. save and loadState walk the same
 * order: three flags, each child, then a presence flag followed by the next quest's state. The two
 * must stay in step.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CompositeNode extends Quest {
	public Quest[] children;
 
    /**
     * Height is the sum of every child's height at this width.
     */
    public int getStep(int width) {
        int total = 0;
        if (done && nextQuest != null)
            total = nextQuest.getStep(width);
        else {
            int len = children.length;
            for (int i = 0; i < len; i++) {
                int height = children[i].getStep(width);
                total += height;
            }
        }
        return total;
    }
 
    /**
     * Stacks children vertically, drawing each at the y reached by the heights before it. For
     * example, two children of height 21 starting at y 10 end at dy 52, so 42 is returned.
     */
    public int drawQuest(javax.microedition.lcdui.Graphics g, int x, int y, int width) {
        int total = 0;
        if (done && nextQuest != null) {
            total = nextQuest.drawQuest(g, x, y, width);
        } else {
            int len = children.length;
            int dy = y;
            for (int i = 0; i < len; i++) {
                int height =
                    children[i].drawQuest(g, x, dy, width);
                dy += height;
            }
            total = dy - y;
        }
        return total;
    }
 
    public void reset() {
        super.reset();
        int len = children.length;
        for (int i = 0; i < len; i++)
            children[i].reset();
    }
 
    public void load(DataInputStream dis)
        throws IOException {
        super.load(dis);
        // The child count is a signed short, and a negative value makes the array allocation
        // throw.
        int len = dis.readShort();
        children = new Quest[len];
        for (int i = 0; i < len; i++) {
            int kind = dis.readShort();
            Quest child = MissionManager.createMission(kind);
            // Each child reads its own fields straight after its kind, so children must be read in
            // stream order.
            child.load(dis);
            children[i] = child;
        }
    }
 
    public void save(DataOutputStream dos) {
        try {
            dos.writeBoolean(locked);
            dos.writeBoolean(dirty);
            dos.writeBoolean(done);
            int len = children.length;
            // No child count is written, so loadState relies on the children array built by load
            // having the same length.
            for (int i = 0; i < len; i++)
                children[i].save(dos);
            dos.writeBoolean(nextQuest != null);
            if (nextQuest != null)
                nextQuest.save(dos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 
    /**
     * Must run after load, because it fills the existing children and nextQuest rather than
     * creating them.
     */
    public void loadState(DataInputStream dis) {
        try {
            locked = dis.readBoolean();
            dirty = dis.readBoolean();
            done = dis.readBoolean();
            int len = children.length;
            for (int i = 0; i < len; i++)
                children[i].loadState(dis);
            // A true presence flag assumes nextQuest already exists on this side.
            if (dis.readBoolean())
                nextQuest.loadState(dis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 
    /**
     * When update() reports true nothing else happens. Otherwise every child gets onFinish, with
     * no early stop, and this quest is done only if all children end up done.
     */
    public void onFinish() {
        if (update())
            return;
        done = true;
        int len = children.length;
        for (int i = 0; i < len; i++) {
            children[i].onFinish();
            if (!children[i].done)
                done = false;
        }
        update();
    }
 
    /**
     * With a next quest whose count is nonzero, a done quest reports the next quest's remaining
     * count. An unfinished one reports the first unfinished child with a nonzero remaining count,
     * or this.count if there is none. Without such a next quest it is always this.count.
     */
    public int getRemaining() {
        int remaining = 0;
        if (nextQuest != null && nextQuest.count != 0) {
            if (done)
                remaining = nextQuest.getRemaining();
            else {
                int len = children.length;
                remaining = this.count;
                for (int i = 0; i < len; i++) {
                    if (!children[i].done
                        && (children[i].getRemaining() != 0
                        || children[i].done)) {
                        remaining =
                            children[i].getRemaining();
                        break;
                    }
                }
            }
        } else
            remaining = this.count;
        return remaining;
    }
 
    public void onEnter() {
        int len = children.length;
        for (int i = 0; i < len; i++)
            children[i].onEnter();
    }
 
    public String[] getSubTexts() {
        // Holds at most 20 texts across all children; more would make arraycopy throw.
        String[] texts = new String[20];
        int len = children.length;
        int filled = 0;
        for (int i = 0; i < len; i++) {
            String[] childTexts = children[i].getSubTexts();
            if (childTexts != null) {
                System.arraycopy
                    (childTexts, 0, texts, filled, childTexts.length);
                filled += childTexts.length;
            }
        }
        // Trims the buffer to the number of texts actually gathered.
        String[] result = new String[filled];
        System.arraycopy(texts, 0, result, 0, filled);
        return result;
    }
}
