/*
 * Plays a frame-timed animation from an AnimData table and draws it at a world position relative
 * to a screen offset. Each update() call steps tick and frameIndex through advanceTick(), and each
 * frame lasts the count that loadFrameTicks() reads. On the last tick of the last frame, update()
 * calls restart(), which subclasses can change through resetAnim(). renderAt() culls against
 * bounds before painting, and register() hands the table and images back to their managers.
 */
package com.game.core;

public class AnimatedSprite {

    int screenX, screenY;
    public javax.microedition.lcdui.Image image;
    /**
     * Screen area that renderAt() uses for culling; subclasses may replace it.
     */
    protected Rect bounds = GameScreen.bottomRect;
    /**
     * Shared by every instance, so its contents hold only for the duration of a single renderAt()
     * call.
     */
    static Rect scratchRect = new Rect();
    public byte tick;
    public byte frameIndex;
    public short animId;
    int lastFrame;
    AnimData frameTable;
    int worldX, worldY;
    int frameTicks;
    boolean holdFrame;
    public boolean useImage = true;
    public javax.microedition.lcdui.Image[] frames;
    public int[] stripOffsets;
    AnimatedSprite parent;
    boolean flipped;
    AnimEntry owner;

    public void advanceTick() {
        tick = (byte) (tick + 1);
        // At the last frame the tick still wraps to 0 but frameIndex stays put, so the sprite
        // holds its final frame until something resets it.
        if (tick >= frameTicks) {
            tick = 0;
            if (frameIndex < lastFrame) {
                frameIndex = (byte) (frameIndex + 1);
                loadFrameTicks();
            }
        }
    }

    public boolean isAtLastTick() {
        // True on the final tick of the final frame; update() uses this to restart instead of
        // advancing.
        return frameIndex == lastFrame && tick == frameTicks - 1;
    }

    public void reset() {
        frameIndex = 0;
        // Example: a table with 4 parts gives lastFrame 3.
        lastFrame = frameTable.getPartCount(animId) - 1;
        tick = 0;
        loadFrameTicks();
    }

    public void loadFrameTicks() {
        frameTicks = frameTable.getPartIndex(animId, frameIndex);
        // A zero count is raised to 1, so every frame lasts at least one tick and the tick >=
        // frameTicks test still fires.
        if (frameTicks == 0) {
            frameTicks = 1;
        }
    }

    public void update() {
        // holdFrame skips exactly one update and then clears itself.
        if (holdFrame) {
            holdFrame = false;
        } else if (!isAtLastTick()) {
            advanceTick();
        } else {
            restart();
        }
    }

    public void fillFrameBounds(Rect rect) {
        frameTable.getFrameRect(animId, frameIndex, rect);
    }

    public void render(javax.microedition.lcdui.Graphics g, int screenX, int screenY) {
        renderAt(g, screenX, screenY);
    }

    public void setFrameBounds(Rect rect) {
        frameTable.getAltRect(animId, frameIndex, rect);
    }

    public void renderAt(javax.microedition.lcdui.Graphics g, int screenX, int screenY) {
        frameTable.getShortRect(animId, frameIndex, scratchRect);
        // World coordinates minus the camera offset give screen coordinates, which are kept in
        // fields that subclasses pass on to scripts.
        this.screenX = worldX - screenX;
        this.screenY = worldY - screenY;
        scratchRect.translate(this.screenX, this.screenY);
        // Frames whose box lies outside bounds are not painted at all.
        if (bounds.intersects(scratchRect)) {
            // For table 78 with anim ids 0-2 or 11, imgCover is drawn first at a fixed offset, so
            // the sprite paints over it.
            if (Game.gameScreen.sceneReady && frameTable.animId == 78 && (animId < 3 || animId == 11)) {
                g.drawImage(Game.gameScreen.imgCover, this.screenX - 16, this.screenY - 116, 0);
            }
            frameTable.paint(g, animId, frameIndex, this.screenX, this.screenY, this);
        }
    }

    public void fillHitBounds(Rect rect) {
        frameTable.getShortRect(animId, frameIndex, rect);
    }

    public void resetAnim() {
        frameIndex = 0;
        lastFrame = frameTable.getPartCount(animId) - 1;
        tick = 0;
        loadFrameTicks();
    }

    public void tick() {
        update();
    }

    void restart() {
        resetAnim();
    }

    public void applyAlpha(int alpha) {
        if (image != null) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = new int[w * h];
            image.getRGB(pixels, 0, w, 0, 0, w, h);
            // black and white pixels become fully transparent
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] & 0xFFFFFF) == 0 || (pixels[i] & 0xFFFFFF) == 0xFFFFFF) {
                    pixels[i] = 0;
                } else {
                    pixels[i] &= 0xFFFFFF;
                    // alpha is shifted into the top byte, so only 0-255 fits; for example, 256
                    // shifts out to 0. The rebuilt image then replaces the reference held in
                    // image.
                    pixels[i] |= (alpha << 24);
                }
            }
            image = javax.microedition.lcdui.Image.createRGBImage(pixels, w, h, true);
        }
    }

    public void register() {
        // Releases frameTable to AnimManager, then evicts either the single image or the frames
        // array, depending on useImage.
        AnimManager.getInstance().releaseAnimData(frameTable);
        if (useImage) {
            ImageBank.getInstance().evictImage(image);
        } else {
            ImageBank.getInstance().evictImages(frames);
        }
    }
}
