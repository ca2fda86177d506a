package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A quest made of child quests, all of which must be done for it to finish.
 */
public class CompositeNode extends Quest {
	public Quest[] children;
 
    public int getStep(int width) {
        int h = 0;
        // After completion the follow-up quest is shown in its place.
        if (done && nextQuest != null)
            h = nextQuest.getStep(width);
        else {
            int len = children.length;
            for (int i = 0; i < len; i++) {
                int height = children[i].getStep(width);
                h += height;
            }
        }
        return h;
    }
 
    public int drawQuest(javax.microedition.lcdui.Graphics g, int x, int y, int width) {
        int h = 0;
        if (done && nextQuest != null) {
            h = nextQuest.drawQuest(g, x, y, width);
        } else {
            int len = children.length;
            int dy = y;
            for (int i = 0; i < len; i++) {
                int height =
                    children[i].drawQuest(g, x, dy, width);
                dy += height;
            }
            // Total height is the sum of the child row heights.
            h = dy - y;
        }
        return h;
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
        int len = dis.readShort();
        children = new Quest[len];
        for (int i = 0; i < len; i++) {
            // Each child is preceded by a short kind code that picks its class.
            int kind = dis.readShort();
            Quest child = MissionManager.createMission(kind);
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
            for (int i = 0; i < len; i++)
                children[i].save(dos);
            // A flag records whether follow-up state follows; loadState reads it in the same
            // order.
            dos.writeBoolean(nextQuest != null);
            if (nextQuest != null)
                nextQuest.save(dos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 
    public void loadState(DataInputStream dis) {
        try {
            locked = dis.readBoolean();
            dirty = dis.readBoolean();
            done = dis.readBoolean();
            int len = children.length;
            for (int i = 0; i < len; i++)
                children[i].loadState(dis);
            if (dis.readBoolean())
                nextQuest.loadState(dis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 
    public void onFinish() {
        if (update())
            return;
        // Done only if every child is done after its own onFinish.
        done = true;
        int len = children.length;
        for (int i = 0; i < len; i++) {
            children[i].onFinish();
            if (!children[i].done)
                done = false;
        }
        update();
    }
 
    public int getRemaining() {
        int rem = 0;
        // With no follow-up or a zero count, the node's own count is used.
        if (nextQuest != null && nextQuest.count != 0) {
            if (done)
                rem = nextQuest.getRemaining();
            else {
                int len = children.length;
                rem = this.count;
                for (int i = 0; i < len; i++) {
                    // Returns the first unfinished child with a nonzero remaining count, or this
                    // count if none.
                    if (!children[i].done
                        && (children[i].getRemaining() != 0
                        || children[i].done)) {
                        rem =
                            children[i].getRemaining();
                        break;
                    }
                }
            }
        } else
            rem = this.count;
        return rem;
    }
 
    public void onEnter() {
        int len = children.length;
        for (int i = 0; i < len; i++)
            children[i].onEnter();
    }
 
    public String[] getSubTexts() {
        // Holds at most 20 texts in total from all children.
        String[] arr = new String[20];
        int len = children.length;
        int ptr = 0;
        for (int i = 0; i < len; i++) {
            String[] strArr = children[i].getSubTexts();
            if (strArr != null) {
                System.arraycopy
                    (strArr, 0, arr, ptr, strArr.length);
                ptr += strArr.length;
            }
        }
        String[] r = new String[ptr];
        System.arraycopy(arr, 0, r, 0, ptr);
        return r;
    }
}
