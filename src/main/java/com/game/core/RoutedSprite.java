/*
 * Animated sprite that walks the world in one of two ways: along waypoints, with setRoute() and
 * then repeated steer(), or along direction segments, with setSegments() and then repeated
 * advance(). Each move goes through one of three Game layers. The MotionPattern in mover picks the
 * animation for the current direction in activate() and is applied after every start or turn.
 * phase is 1 while walking and 2 once stopped, and finishing notifies the route's script or the
 * current level. Direction codes are 0 and 1 for decreasing and increasing Y, 2 and 3 for
 * decreasing and increasing X.
 */
package com.game.core;

public abstract class RoutedSprite extends AnimatedSprite {

    MotionPattern mover;
    boolean moving;
    boolean enabled = true;
    RoutedSprite parentNode;
    int stepSize;
    int direction = 1;
    ScriptRunner listener;
    boolean inactive;
    int phase = 2;
    int targetX;
    int targetY;
    int[] targetXs;
    int[] targetYs;
    ScriptRunner target;
    int targetIndex;
    boolean routing;
    int[] segmentDirs;
    int[] segmentCounts;
    boolean[] segmentReverse;
    int[] segmentLimits;
    int progress;
    long startMillis;
    short savedAnim;
    AnimData savedSheet;
    boolean hasSaved;
    boolean frozen;
    String label = null;
    boolean inWorld = true;
    int hp;
    int maxHp;
    int unusedC;
    int segmentIndex;
    boolean segmentsSet;
    boolean flagR;
    boolean visible;
    boolean flagH;
    boolean awaited; // 脚本播放动画时等待其结束
    boolean removeOnEnd; // 脚本动画播完后移除该对象
    boolean autoMove;

    public RoutedSprite() {
        // Culls against the full screen rather than the bottom area that plain sprites use.
        bounds = GameScreen.fullRect;
    }

    public boolean hasParent() {
        // Parent following applies only when WorldManager.recordingEnabled is set.
        return WorldManager.recordingEnabled && parentNode != null;
    }

    public void replan() {
        mover.apply(this);
    }

    void start() {
        // activate() sets animId before reset() reads its part count, and mover.apply() runs last,
        // once the new animation is in place.
        onStart();
        activate(true);
        reset();
        mover.apply(this);
    }

    public void computeTarget(int direction, int distance, int tolerance) {
        // The target starts at the world position, moves distance along direction and tolerance
        // along the other axis. Example: at (50, 80), direction 0, distance 10 and tolerance 3
        // give (53, 70).
        targetY = targetX = worldX;
        targetY = worldY;
        switch (direction) {
            case 0:
                targetY -= distance;
                targetX += tolerance;
                break;
            case 1:
                targetY += distance;
                targetX += tolerance;
                break;
            case 2:
                targetX -= distance;
                targetY += tolerance;
                break;
            case 3:
                targetX += distance;
                targetY += tolerance;
                break;
        }
    }

    public void moveToward(RoutedSprite sprite, int direction, int distance) {
        int parentDx = 0;
        int parentDy = 0;
        targetY = targetX = worldX;
        targetY = worldY;
        // follow the parent's own movement this step
        if (sprite.hasParent() && !sprite.parentNode.inactive) {
            // Uses this sprite's parentNode, not the given sprite's, although the check is on
            // the given sprite.
            parentDy = parentNode.stepSize;
            // The parent's step becomes an offset on its axis: parent direction 2 with stepSize 4
            // gives (-4, 0), and unknown directions give none.
            switch (parentNode.direction) {
                case 0:
                    parentDy = -parentDy;
                    parentDx = 0;
                    break;
                case 1:
                    parentDx = 0;
                    break;
                case 2:
                    parentDx = -parentDy;
                    parentDy = 0;
                    break;
                case 3:
                    parentDx = parentDy;
                    parentDy = 0;
                    break;
                default:
                    parentDy = 0;
                    break;
            }
        }
        switch (direction) {
            case 0:
                targetY -= distance;
                break;
            case 1:
                targetY += distance;
                break;
            case 2:
                targetX -= distance;
                break;
            case 3:
                targetX += distance;
                break;
        }
        // Example: at (10, 10), direction 3 and distance 5 plus that parent offset give the target
        // (11, 10).
        targetX += parentDx;
        targetY += parentDy;
    }

    public void setRoute(ScriptRunner script, int[] xs, int[] ys) {
        routing = true;
        target = script;
        targetXs = xs;
        targetYs = ys;
        targetIndex = 0;
        int newDirection = direction;
        // The first heading points at the first waypoint: equal X means a vertical leg, otherwise
        // a horizontal one. Example: at (10, 50), heading for (30, 20) gives 3.
        if (worldX == targetXs[targetIndex]) {
            if (worldY >= targetYs[targetIndex]) {
                newDirection = 0;
            } else {
                newDirection = 1;
            }
        } else if (worldX < targetXs[targetIndex]) {
            newDirection = 3;
        } else {
            newDirection = 2;
        }
        direction = newDirection;
        // Phase 1 marks walking; start() then loads the walking animation for the new direction.
        phase = 1;
        start();
    }

    @Override
    public void render(javax.microedition.lcdui.Graphics g, int offsetX, int offsetY) {
        renderAt(g, offsetX, offsetY);
    }

    void activate(boolean reloadAnim) {
        if (reloadAnim) {
            AnimManager.getInstance().bindAnim(mover.step, this);
        }
        // Column 0 of the mover's table for the current direction.
        animId = mover.lookup(direction, 0);
        progress = 0;
        resetAnim();
    }

    public void advance(boolean onTopLayer, boolean onMiddleLayer) {
        // The last segment is used up, so the sprite stops in phase 2 and notifies the current
        // level, which is dropped unless it reports blocked.
        if (segmentCounts[segmentIndex] == 0 && segmentIndex >= segmentCounts.length - 1) {
            phase = 2;
            start();
            segmentsSet = false;
            if (Game.gameScreen.currentLevel != null) {
                Game.gameScreen.currentLevel.onEvent(0, 0, null);
                if (!Game.gameScreen.currentLevel.blocked) {
                    Game.gameScreen.currentLevel = null;
                }
            }
            return;
        }
        if (phase != 1) {
            phase = 1;
            start();
        }
        // Moves on by at most one segment per call.
        if (segmentCounts[segmentIndex] == 0) {
            segmentIndex++;
        }
        if (direction != segmentDirs[segmentIndex]) {
            direction = segmentDirs[segmentIndex];
            updateDirection();
        }
        int amount = segmentCounts[segmentIndex];
        int delta;
        // Each call moves at most the segment's limit and subtracts it from the counts array in
        // place. Example: count 10 with limit 4 moves 4, then 4, then 2.
        if (amount > segmentLimits[segmentIndex]) {
            delta = segmentLimits[segmentIndex];
            segmentCounts[segmentIndex] -= segmentLimits[segmentIndex];
        } else {
            delta = amount;
            segmentCounts[segmentIndex] = 0;
        }
        // Reverse segments move backwards without changing the facing direction.
        if (segmentReverse[segmentIndex]) {
            moveToward(this, direction, -delta);
        } else {
            moveToward(this, direction, delta);
        }
        applyMove(this, targetX, targetY, onTopLayer, onMiddleLayer);
    }

    private void applyMove(RoutedSprite sprite, int x, int y, boolean onTopLayer, boolean onMiddleLayer) {
        // onTopLayer picks the top layer, else onMiddleLayer the middle layer, otherwise the ground layer.
        if (onTopLayer) {
            Game.topLayer.moveTo(sprite, x, y);
        } else if (onMiddleLayer) {
            Game.middleLayer.moveTo(sprite, x, y);
        } else {
            Game.groundLayer.moveTo(sprite, x, y);
        }
    }

    public void setSegments(int[] dirs, int[] counts, int[] limits, boolean[] reverse) {
        // All four arrays are kept by reference and indexed with segmentIndex; advance()
        // decrements counts in place.
        segmentIndex = 0;
        segmentsSet = true;
        segmentDirs = dirs;
        segmentCounts = counts;
        segmentLimits = limits;
        segmentReverse = reverse;
    }

    public void steer(boolean onTopLayer, boolean onMiddleLayer) {
        int dx = Math.abs(worldX - targetXs[targetIndex]);
        int dy = Math.abs(worldY - targetYs[targetIndex]);
        // Within one step on both axes the waypoint counts as reached, and the target snaps onto
        // it.
        if (dx < stepSize && dy < stepSize) {
            targetX = targetXs[targetIndex];
            targetY = targetYs[targetIndex];
            dx = dy = 0;
        }
        // At the last waypoint the sprite makes its final move, the route's script receives
        // screenX and label, the route is cleared and the sprite stops in phase 2.
        if (dx == 0 && dy == 0 && targetIndex == targetXs.length - 1) {
            applyMove(this, targetX, targetY, onTopLayer, onMiddleLayer);
            target.onEvent(0, screenX, label);
            routing = false;
            target = null;
            targetXs[targetIndex] = 0;
            targetYs[targetIndex] = 0;
            phase = 2;
            start();
        } else if (dx == 0 && dy == 0) {
            applyMove(this, targetX, targetY, onTopLayer, onMiddleLayer);
            // This branch never runs on the last index, so targetIndex + 1 exists.
            targetIndex++;
            dx = Math.abs(worldX - targetXs[targetIndex]);
            dy = Math.abs(worldY - targetYs[targetIndex]);
            // The same X as the next waypoint means walking vertically; otherwise the sprite goes
            // horizontal first.
            if (dx == 0) {
                if (worldY - targetYs[targetIndex] < 0) {
                    direction = 1;
                } else {
                    direction = 0;
                }
                updateDirection();
            } else {
                if (worldX - targetXs[targetIndex] > 0) {
                    direction = 2;
                } else {
                    direction = 3;
                }
                updateDirection();
            }
        } else {
            // Legs are walked one axis at a time: a horizontal leg ends within stepSize of the
            // waypoint's X, snaps onto it and turns vertical.
            if (direction == 2 || direction == 3) {
                if (dx < stepSize) {
                    targetX = targetXs[targetIndex];
                    applyMove(this, targetX, targetY, onTopLayer, onMiddleLayer);
                    if (worldY <= targetYs[targetIndex]) {
                        direction = 1;
                    } else {
                        direction = 0;
                    }
                    updateDirection();
                    return;
                }
            } else if (dy < stepSize) {
                // Vertical leg finished: align Y and turn toward the waypoint's X.
                targetY = targetYs[targetIndex];
                applyMove(this, targetX, targetY, onTopLayer, onMiddleLayer);
                if (worldX <= targetXs[targetIndex]) {
                    direction = 3;
                } else {
                    direction = 2;
                }
                updateDirection();
                return;
            }
            // Otherwise the sprite takes one full stepSize along the current direction.
            moveToward(this, direction, stepSize);
            applyMove(this, targetX, targetY, onTopLayer, onMiddleLayer);
        }
    }

    void updateDirection() {
        // Keeps the bound animation data and only swaps animId for the new direction before the
        // mover reacts.
        activate(false);
        mover.apply(this);
    }

    @Override
    public void resetAnim() {
        if (listener != null) {
            // Runs on every animation reset, including each loop restart, and passes this sprite.
            listener.onEvent(0, screenX, this);
        }
        // While frozen the animation is not reset, so it holds its last frame.
        if (!frozen) {
            if (hasSaved && savedSheet != null) {
                // Restores the saved animation. savedSheet is cleared before start() because
                // start() reaches resetAnim() again through activate(), and with savedSheet still
                // set this branch would be entered again.
                frameTable = savedSheet;
                animId = savedAnim;
                savedSheet = null;
                frozen = false;
                reset();
                start();
            }
            // Then runs the base reset on whichever animation is now set.
            super.resetAnim();
        }
    }

    /**
     * Hook that runs at the top of start(), before the animation is rebound.
     */
    void onStart() {
    }

    public void onTick() {
    }

    public void onEnd() {
    }
}
