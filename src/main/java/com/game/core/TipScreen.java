/*
 * Loading screen that shows one random tip text and a text line whose drawn length cycles on each
 * repaint, with an optional sprite animation stepped in time with it. It can also start one
 * background thread that calls Game.store.save() every 500 ms while autoSave is set and the
 * store's state is 0.
 */
package com.game.core;

import javax.microedition.lcdui.Graphics;

public class TipScreen extends GameScreen implements Runnable {
    static boolean running;
    static boolean autoSave;
    static int maxLines = 3;
    int scrollIndex;
    int tipIndex;
    char[] text;
    int textLength;
    int baseY;
    TextRenderer textRenderer = null;
    /**
     * Text ids looked up in PointTextLookup; pickTip chooses one of them by index.
     */
    final short[] tipIds = new short[]{(short) 6, (short) 8, (short) 9, (short) 10, (short) 11, (short) 13, (short) 16, (short) 17, (short) 18, (short) 19, (short) 20};
    char[][] tipChars;
    int tipCount;

    public TipScreen() {
        PointTextLookup lookup = PointTextLookup.getInstance();
        this.text = lookup.getChars((short) 4);
        this.textLength = this.text.length;
        this.textRenderer = TextRenderer.getInstance();
        this.baseY = screenHeight - 42;
        this.visible = true;
        this.tipCount = this.tipIds.length;
        this.tipChars = new char[this.tipCount][];
        for (int i = 0; i < this.tipCount; i++) {
            this.tipChars[i] = lookup.getChars(this.tipIds[i]);
        }
        pickTip();
    }

    private void pickTip() {
        this.tipIndex = Game.randomRange(0, this.tipCount - 1);
    }

    public void startAutoSave() {
        // The static running flag keeps a second call from starting another save thread.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    @Override
    public void paint(Graphics g) {
        GfxUtil.fillBackground(g, 0);
        g.setColor(16777215);
        GfxUtil.drawWrappedText(g, this.tipChars[this.tipIndex], 100, 220);
        // The fourth argument cycles through textLength-3, -2, -1 and textLength: with 10
        // characters it is 7, 8, 9, 10, then 7 again.
        this.textRenderer.drawChars(g, this.text, 0, (this.textLength - maxLines) + this.scrollIndex, 10, this.baseY);
        this.scrollIndex++;
        if (this.scrollIndex > maxLines) {
            this.scrollIndex = 0;
        }
        if (Game.sprite != null && Game.sprite.flipped) {
            Game.sprite.frameTable.paint(g, 7, this.scrollIndex, 30, this.baseY - 20, Game.sprite);
        }
    }

    @Override
    public synchronized void run() {
        while (running) {
            if (autoSave && Game.store.state == 0) {
                Game.store.save();
            }
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateFrame() {
    }
}
