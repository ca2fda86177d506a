/*
 * A moving effect sprite driven by a SpriteDef. init takes the speeds and mover from the def's
 * start path. On each onTick it may switch once to the def's next path, ends itself when it leaves
 * the screen or runs past its duration, and otherwise moves straight along its direction, or homes
 * in on the hero when def.reverse is set. A listener is notified at most once and then cleared.
 * tick runs script commands on frame changes, and restart steps through the mover's entries.
 */
package com.game.core;

import javax.microedition.lcdui.Graphics;

public class ChaseSprite extends RoutedSprite {
    /**
     * Shared scratch rectangle, refilled on each steering step.
     */
    private static Rect hitBox = new Rect();

    SpriteDef def;
    int speedX;
    int speedY;
    long startTime;
    boolean started;
    private int dragX;
    private int dragY;
    boolean clamped = true;
    boolean active = true;
    int shotDamage; // 命中伤害（getShotDamage 读取；SpawnSet 按发射者攻击力设定）

    // Homes in on the centre of the hero's hit bounds
    private void steerToTarget() {
        int nextX = 0;
        int nextY = 0;
        Game.hero.fillHitBounds(hitBox);
        int targetX = Game.hero.worldX;
        int targetY = Game.hero.worldY - (hitBox.height() >> 1);
        int sx = speedX;
        int sy = speedY;
        int dx = Math.abs(targetX - worldX);
        int dy = Math.abs(targetY - worldY);
        // For the first 1000 ms the speed on the shorter axis is scaled by the distance ratio so
        // both axes arrive together: dx 30, dy 60 and speeds 4, 4 give speedX 30*4/60 = 2; the
        // speeds are restored after the move, so the scaling holds for one tick.
        if (GameCanvas.lastUpdateTime - startTime < 1000) {
            if (dx < dy) {
                speedX = (Math.abs(targetX - worldX) * speedX) / Math.abs(targetY - worldY);
            }
            if (dy < dx) {
                speedY = (Math.abs(targetY - worldY) * speedY) / Math.abs(targetX - worldX);
            }
        }
        // Within one step of the target on an axis, the position snaps to the target.
        if (dx > speedX) {
            if (targetX > worldX) {
                nextX = worldX + speedX;
            } else {
                nextX = worldX - speedX;
            }
        } else {
            nextX = targetX;
        }
        if (dy > speedY) {
            if (targetY > worldY) {
                nextY = worldY + speedY;
            } else {
                nextY = worldY - speedY;
            }
        } else {
            nextY = targetY;
        }
        // Reaching the target hits the hero when no Game.currentScript is set, otherwise notifies the
        // listener once.
        if (nextX == targetX && nextY == targetY) {
            if (Game.currentScript == null) {
                Game.hero.hitBy(this);
            } else if (listener != null) {
                listener.onEvent(dy, direction, label);
                listener = null;
            }
            active = false;
        } else {
            speedX = sx;
            speedY = sy;
            Game.topLayer.moveTo(this, nextX, nextY);
        }
    }

    public void setDirection(int direction) {
        this.direction = direction;
        loadAnimation();
    }

    public void setDrag(int x, int y) {
        dragX = x;
        dragY = y;
    }

    public void updateTarget(AnimatedSprite anim) {
        if (def.noAnim) {
            // noAnim places the sprite at the screen centre in world coordinates, hasAnim at the
            // hero's position 2 below, and otherwise at the given sprite's position.
            int cx = (GameScreen.screenWidth >> 1) + Game.gameScreen.scrollX;
            int cy = (GameScreen.screenHeight >> 1) + Game.gameScreen.scrollY;
            Game.topLayer.moveTo(this, cx, cy);
        } else if (def.hasAnim) {
            int hx = Game.hero.worldX;
            int hy = Game.hero.worldY + 2;
            Game.topLayer.moveTo(this, hx, hy);
        } else {
            Game.topLayer.moveTo(this, anim.worldX, anim.worldY);
            if (!def.stop && def.loop) {
                direction = 1;
            }
        }
    }

    public void init(SpriteDef def) {
        this.def = def;
        speedX = def.startPath.select(0);
        speedY = def.startPath.select(2);
        mover = def.startPath;
        // Sequence 92 gets drag margins of 40 and 80, which switch onTick from the
        // leave-the-screen check to the margin stop.
        if (def.sequenceId == 92) {
            setDrag(40, 80);
        }
    }

    @Override
    public void render(Graphics g, int offsetX, int offsetY) {
        // Bit 0 of the def's flags draws a red line to the active entity before the sprite.
        if (def.isFlagged()) {
            RoutedSprite hero = WorldManager.getInstance().activeEntity;
            g.setColor(0xFF0000);
            g.drawLine(worldX - offsetX, worldY - offsetY, hero.worldX - offsetX, hero.worldY - offsetY);
        }
        renderAt(g, offsetX, offsetY);
    }

    public boolean handleInput(Hero hero) {
        if (def.loop && !started) {
            if (Game.hero.pendingAction == null || !Game.hero.pendingAction.active) {
                // The hero gets a copy of the def's bounds only when it has no active pending
                // action.
                Game.hero.pendingAction = def.bounds.copy();
            }
            started = true;
            if (!def.noAnim && !def.hasAnim) {
                Game.topLayer.moveTo(this, Game.hero.worldX, Game.hero.worldY);
            }
        }
        return false;
    }

    public void clampSpeed() {
        int sx = speedX;
        int sy = speedY;
        // Directions 0 and 1 put the smaller speed on x and the larger on y, and 2 and 3 the
        // reverse: sx 6, sy 2, direction 0 give speedX 2, speedY 6.
        if (clamped) {
            switch (direction) {
                case 0:
                case 1:
                    speedX = sx > sy ? sy : sx;
                    speedY = sx >= sy ? sx : sy;
                    break;
                case 2:
                case 3:
                    speedX = sx >= sy ? sx : sy;
                    speedY = sx > sy ? sy : sx;
                    break;
            }
        }
        // With reverse, a zero speed on one axis takes the other axis's speed.
        if (def.reverse) {
            speedX = speedX == 0 ? speedY : speedX;
            speedY = speedY == 0 ? speedX : speedY;
        }
    }

    @Override
    public void resetAnim() {
        frameIndex = 0;
        tick = 0;
        lastFrame = frameTable.getPartCount(animId) - 1;
        loadFrameTicks();
    }

    public void adjustSpeed() {
        if (def.loop && !def.reverse && def.stop) {
            int dx = Game.hero.worldX - worldX;
            int dy = Game.hero.worldY - worldY;
            int adx = Math.abs(dx);
            int ady = Math.abs(dy);
            // Zero distances are bumped to 1 so the divisions below can't divide by zero.
            if (adx == 0) {
                adx++;
            }
            if (ady == 0) {
                ady++;
            }
            clamped = true;
            // Equal nonzero speeds switch to diagonal mode, which picks the direction by the
            // hero's quadrant and scales the speed on the longer axis: speeds 3, 3 with adx 90,
            // ady 30 give speedX 90*3/30 = 9.
            if (speedX == speedY) {
                if (speedX == 0) {
                    return;
                }
                clamped = false;
            }
            if (clamped) {
                clampSpeed();
            } else {
                if (dx < 0 && dy < 0) {
                    setDirection(0);
                } else if (dx < 0 && dy > 0) {
                    setDirection(2);
                } else if (dx > 0 && dy < 0) {
                    setDirection(3);
                } else {
                    setDirection(1);
                }
                if (adx > ady) {
                    speedX = (adx * speedY) / ady;
                } else {
                    speedY = (ady * speedX) / adx;
                }
            }
        }
    }

    int getShotDamage() {
        return shotDamage;
    }

    public void loadAnimation() {
        // mover.step is the id passed to bindAnim; the part then comes from the mover for this
        // direction and step 0.
        AnimManager.getInstance().bindAnim(mover.step, this);
        animId = mover.lookup(direction, 0);
        resetAnim();
    }

    protected void move() {
        int dx = 0;
        int dy = 0;
        clampSpeed();
        if (def.reverse) {
            steerToTarget();
            return;
        }
        if (clamped) {
            switch (direction) {
                case 0: dy -= speedY; dx += speedX; break;
                case 1: dy += speedY; dx += speedX; break;
                case 2: dx -= speedX; dy += speedY; break;
                case 3: dx += speedX; dy += speedY; break;
            }
        } else {
            // Unclamped directions are the diagonals chosen in adjustSpeed: 0 up-left, 1
            // down-right, 2 down-left, 3 up-right.
            switch (direction) {
                case 0: dx -= speedX; dy -= speedY; break;
                case 1: dx += speedX; dy += speedY; break;
                case 2: dx -= speedX; dy += speedY; break;
                case 3: dx += speedX; dy -= speedY; break;
            }
        }
        targetX = dx + worldX;
        targetY = dy + worldY;
        Game.topLayer.moveTo(this, targetX, targetY);
    }

    @Override
    public void onTick() {
        if (active) {
            // phase 7 marks the switch to nextPath, so it happens at most once.
            if (started && phase != 7 && def.nextPath != null && !def.nextPath.isZero()) {
                phase = 7;
                mover = def.nextPath;
                start();
                return;
            }
            int sx = worldX - Game.gameScreen.scrollX;
            int sy = worldY - Game.gameScreen.scrollY;
            if (def.loop && !def.noAnim && dragX == 0 && dragY == 0) {
                // leaving the screen ends the sprite
                if (sx < 0 || sx > GameScreen.screenWidth || sy < 0 || sy > GameScreen.screenHeight) {
                    active = false;
                    if (listener != null) {
                        listener.onEvent(sy, direction, label);
                        listener = null;
                    }
                    return;
                }
            } else if (dragX != 0 || dragY != 0) {
                // With drag margins, reaching the margin on the side of travel zeroes both speeds;
                // the sprite stays active until its duration runs out.
                if ((direction == 0 && sy < dragY) || (direction == 1 && sy > Game.gameScreen.viewHeight - dragY) || (direction == 2 && sx < dragX) || (direction == 3 && sx > Game.gameScreen.viewWidth - dragX)) {
                    if (def.sequenceId == 92 && Game.hero.casting) {
                        Game.hero.casting = false;
                    }
                    speedX = speedY = 0;
                }
            }
            move();
            // Duration is def.duration, compared against the draw count elapsed since startTime.
            if (GameCanvas.drawCount - startTime >= def.duration && active) {
                if (!def.loop && def.sequenceId == 92) {
                    Game.gameScreen.runCommand(0);
                }
                active = false;
                if (listener != null) {
                    listener.onEvent(0, 0, null);
                    listener = null;
                }
            }
        }
    }

    @Override
    public void tick() {
        byte oldFrame = frameIndex;
        update();
        if (frameIndex != oldFrame) {
            // Each frame change asks the mover for a command index, and a non-negative one is run.
            int next = mover.nextIndex(progress, frameIndex);
            if (next >= 0) {
                Game.gameScreen.runCommand(next);
            }
        }
    }

    @Override
    void restart() {
        // Once on nextPath, the end of the animation ends the sprite.
        if (mover == def.nextPath) {
            active = false;
            return;
        }
        // Steps through the mover's entries one at a time; after the last one it falls back to the
        // base restart.
        if (progress < mover.count - 1) {
            progress++;
            animId = mover.lookup(direction, progress);
            resetAnim();
            mover.apply(this);
        } else {
            mover.apply(this);
            resetAnim();
            super.restart();
        }
    }

    @Override
    public void onEnd() {
        // Issues moveTo at the current position, so the sprite ends without moving.
        Game.topLayer.moveTo(this, worldX, worldY);
    }
}
