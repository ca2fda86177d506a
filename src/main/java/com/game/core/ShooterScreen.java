/*
 * Runs a vertical shooter mini-game that advances one frame per render call: it applies the held
 * move key, scrolls a decorative background, and updates play in updateGame when no dialog or
 * purchase screen is open. Moving objects live in two fixed int tables, shots for player fire and
 * bullets for hostile fire and drops. Each row packs position, hit points, velocity and flag
 * bytes, and live rows sit in a contiguous range that insertEntity grows and cleanupArrays
 * shrinks. setLevel picks idle, regular or boss rules. HP is shared with Game.hero, and a revive
 * dialog tagged 109 reports back through onEnter and onExit.
 */
package com.game.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShooterScreen implements Controller {

    AnimatedSprite playerSprite = new AnimatedSprite();
    AnimatedSprite wheelSprite = new AnimatedSprite();
    AnimatedSprite shadowSprite = new AnimatedSprite();
    AnimatedSprite enemySprite = new AnimatedSprite();
    AnimatedSprite explosionSprite = new AnimatedSprite();  // 爆炸帧序列
    AnimatedSprite bossSprite = new AnimatedSprite();    // boss帧序列
    AnimatedSprite bossShotSprite = new AnimatedSprite(); // boss受击帧序列
    /**
     * bulletSprite plays the destruction animation both for shot-down drops in drawBossHit and for
     * the boss death in drawBoss phase 2.
     */
    AnimatedSprite bulletSprite = new AnimatedSprite();
    AnimatedSprite fxSprite = new AnimatedSprite();

    /**
     * Holds the id passed to setLevel. Only modeIdle and 6 (modeDead) are tested directly, by
     * drawKillCount, drawProgress, drawHud and handleTouch.
     */
    int mode;
    final int modeIdle = 0;
    final int modeDead = 6;

    final int modeInit = 1;
    final int modeBoss = 2;
    final int modeHurt = 3;
    final int modeFlee = 4;
    final int maxEnemies = 5;
    /**
     * Number of live entries at the front of enemyX, enemyY and enemyKind. Removal swaps the last
     * entry into the gap, so order is not kept.
     */
    int enemyCount = 0;
    final int bonusLimit = 1;
    int[] enemyKind;
    /**
     * Smallest y among the background sprites, used to stack new ones above the topmost. It starts
     * at screen height, so the first sprite from initEnemies may land anywhere up to one sprite
     * height above the bottom.
     */
    int topY = GameScreen.screenHeight;
    final int maxBonus = 5;
    final int enemyKinds = 4;
    int[] bonusX;
    int[] bonusY;
    int[] bonusKind;
    int tickCount = 0;
    Rect hitArea = new Rect();
    final int playerWidth = 10;
    final int playerHeight = 10;
    private int centerX = GameScreen.screenWidth >> 1;
    private int centerY = GameScreen.screenHeight - 50;
    private int maxHits = 15; // 非boss关需要击杀的数量
    final int SPEED_SLOW = 2;
    final int SPEED_MID = 3;
    final int SPEED_FAST = 10;
    /**
     * An int copied once at construction, so later changes to the hero's defense are not seen
     * here.
     */
    private int defenseBase = Game.hero.defense;
    /**
     * Hero HP as a percentage, recomputed every update and after each hit; e.g. 45 of 150 HP gives
     * 30.
     */
    private int progressPercent = 100;
    private int bossHealth = 60000;
    /**
     * Fixed at 60000 by the initializer above and used as the 100 percent reference for the boss
     * bar.
     */
    final int bossHealthMax = bossHealth;
    /**
     * Damage per player shot, rolled in setLevel.
     */
    private int hitDamage;
    /**
     * Half of this (50) is subtracted from hitDamage before a shot reaches the boss.
     */
    private int bulletDamage = 100;
    private int touchDamage = 100;
    /**
     * Raw damage from a hostile bullet before defense. setLevel sets it to defenseBase + 30, so
     * each hostile touch costs exactly 30 HP.
     */
    private int touchLimit = 80;
    private int bossHealthPercent = 100;
    int frameCount = 0;
    /**
     * Column indices of an entity row. POS packs x in the high 16 bits and y in the low 16. FLAGS
     * packs, from the top byte down, an alive byte (0 means dead), the kind, the animation frame,
     * and an owner byte where 1 marks hostile rows that belong in bullets. AUX and EXTRA exist
     * only in 7-wide bullet rows. AUX's low byte is an animation length. EXTRA holds an effect
     * type in its high 16 bits and an effect frame in the low 16.
     */
    final int IDX_POS = 0;
    final int IDX_HP = 1;
    final int IDX_DX = 2;
    final int IDX_DY = 3;
    final int IDX_FLAGS = 4;
    final int IDX_AUX = 5;
    final int IDX_EXTRA = 6;
    /**
     * IDX_STATE doubles as the bullet row length; drawEntity compares a row's length to it to know
     * whether AUX and EXTRA exist.
     */
    final int IDX_STATE = 7;
    final int IDX_WIDTH = 5;
    /**
     * LANE_FIRST is 0 and serves throughout as a plain zero: start index, copy offset and frame
     * reset.
     */
    final int LANE_FIRST = 0;
    final int LANE_OFFSET = -(10 << 1);
    private int shots[][] = new int[50][IDX_WIDTH]; // 玩家发射的子弹
    /**
     * Kind byte values. 1 is a player shot. 2 to 4 are the stages of a drop that falls, pauses and
     * then dives at the player. 5 and 6 are boss projectiles drawn from the gauge images. These
     * constants are also used as plain numbers, such as KIND_A + KIND_B for 3.
     */
    final int KIND_A = 1;
    final int KIND_B = 2;
    final int KIND_C = 3;
    final int KIND_D = 4;
    private int bullets[][] = new int[200][IDX_WIDTH + 2]; // 屏幕上出现的弹幕
    /**
     * These initial values are replaced in updateGame before any shot is inserted.
     */
    int shotLeftX = (centerX << 16) - 20;
    int shotRightX = (centerX << 16) + 20;
    int shotTopY = centerY - 20, shotBottomY = (centerY - 10);
    /**
     * Shot templates. HP is positive so movement is straight-line. DX 0 and DY -30 make each shot
     * rise 30 px per frame. FLAGS 0x01010000 means alive, kind 1 and owner 0, which routes the
     * shot to the shots list.
     */
    int shotLeft[] = {shotLeftX | shotBottomY, centerY, 0, -30, 0x01010000};
    int shotMiddle[] = {(centerX << 16) | shotTopY, centerY, 0, -30, 0x01010000};
    int shotRight[] = {shotRightX | shotBottomY, centerY, 0, -30, 0x01010000};
    /**
     * Template for drops. HP is 500, and FLAGS 0x01020001 means alive, kind 2 and owner 1, which
     * routes it to bullets. spawnBonus fills in position, fall speed and animation length before
     * each copy.
     */
    int dropSlot[] = {0, 500, 0, 0, 0x01020001, 0, 0};
    /**
     * Inclusive bounds of the live range in bullets. bulletFirst is only ever set to 0 by
     * resetLevel or to the head passed back in by insertEntity, so it stays 0. cleanupArrays
     * lowers bulletLast.
     */
    private int bulletFirst;
    private int bulletLast;
    private int shotFirst;
    private int shotLast;
    final int ANIM_IDLE = 0;
    final int ANIM_MOVE = 1;
    final int ANIM_ATTACK = 2;
    final int ANIM_HURT = 3;
    final int ANIM_FLEE = 4;
    final int ANIM_DEAD = 5;
    final int ANIM_MAX = ANIM_FLEE;
    final int ANIM_COUNT = ANIM_DEAD;
    final int BOSS_PHASES = 2;

    Image flameSprite;
    Image gaugeSprite;
    Image gaugeFillSprite;
    Image enemySpriteA;
    Image enemySpriteB;
    Image bonusSprite;
    int[] enemyX;
    int[] enemyY;
    int killCount;
    boolean running;
    /**
     * 0 is normal, 1 plays the hit overlay, and 2 means dead and playing the destruction
     * animation.
     */
    int bossPhase;
    private int bossX = GameScreen.screenWidth >> 1;
    private int bossY = 80;
    Rect bossAimBox = new Rect(); // boss受击区域
    Rect bossPathBox = new Rect(); // boss身体撞击玩家的区域
    /**
     * bossMode selects boss rules. bossDone becomes true once the death animation has played,
     * which stops entity drawing, attacks and boss contact.
     */
    boolean bossMode;
    boolean bossDone;
    /**
     * Last key taken by onKeyAction. handleKeys applies it every frame until onRelease clears it,
     * so a held key keeps moving the player.
     */
    private int pendingKey;
    /**
     * Dialog used for the revive prompt. While it is active it takes input and render skips
     * updateGame.
     */
    DialogView hudState = new DialogView();
    char[] bossName;
    final int ACT_NONE = 0;
    final int ACT_A = 1;
    final int ACT_B = 2;

    /**
     * loadImages must run before initEnemies, because initEnemies reads enemySpriteA's height.
     * setLevel(0) then starts in idle mode with empty entity tables.
     */
    public ShooterScreen() {
        hudState.listener = this;
        loadImages();
        initEnemies();
        setLevel(LANE_FIRST);
    }

    /**
     * Draws a black backdrop 2 px wider on each side and 3 px taller, a purple 1 px frame, a red
     * fill scaled by percent, and a white line along the backdrop top; e.g. w 100 at 40 percent
     * fills 40 px.
     */
    private void drawBar(Graphics gfx, int x, int y, int w, int h, int percent) {
        gfx.setColor(0x000000);
        gfx.fillRect(x - 2, y - 3, w + 4, h + 6);
        gfx.setColor(0x5B247F);
        gfx.fillRect(x - 1, y - 1, w + 2, h + 2); // 边框
        gfx.setColor(0xEA1F00);
        gfx.fillRect(x, y, (w * percent) / 100, h);
        gfx.setColor(0xFFFFFF);
        gfx.fillRect(x - 2, y - 3, w + 4, 1);
    }

    /**
     * Plays the type-1 hit flash stored in EXTRA, one explosion frame per call for frames 0 to 2,
     * then clears EXTRA. Any other effect type is left untouched.
     */
    private void drawExplosion(Graphics gfx, int x, int y, int[] data) {
        int effectType = data[IDX_EXTRA] >> (8 << 1);
        int effectFrame = data[IDX_EXTRA] & ((1 << (8 << 1)) - 1);
        if (effectType == 1) { // 受击特效
            explosionSprite.frameTable.paint(gfx, ANIM_IDLE, effectFrame, x, y, explosionSprite);
            effectFrame += 1;
            if (effectFrame >= KIND_A + KIND_B) {
                data[IDX_EXTRA] = 0;
            } else {
                data[IDX_EXTRA] = (effectType << (8 << 1)) | effectFrame;
            }
        }
    }

    /**
     * Draws one row and, for animated kinds, also advances its frame inside FLAGS, so it must run
     * exactly once per frame per row. Kind 2 cycles four frames while falling until its frame
     * count passes AUX, then becomes kind 3 and stops. Kind 3 plays five frames, then becomes kind
     * 4 with a velocity aimed at the player. Kind 4 loops two frames and kind 5 cycles four gauge
     * cells. Kind 6 and every other kind draw a static image.
     */
    private void drawEntity(Graphics gfx, int[] entity) {
        if (entity == null || isDead(entity)) {
            return;
        }
        int effectType = 0;
        int x = (entity[IDX_POS] >> (8 << 1)) & ((1 << (8 << 1)) - 1);
        int y = entity[IDX_POS] & ((1 << (8 << 1)) - 1);
        int kind = (entity[IDX_FLAGS] >> (8 + 8)) & ((1 << (8)) - 1); // 敌人类型
        int state = (entity[IDX_FLAGS] >> 8) & ((1 << 8) - 1); // 敌人动画状态
        int animLen = 0;
        // Only 7-wide bullet rows carry AUX and EXTRA. Shot rows are 5 wide, so for them animLen
        // and effectType stay 0.
        if (entity.length == IDX_STATE) {
            animLen = entity[IDX_AUX] & ((1 << (8)) - 1); // 动画长度
            effectType = (entity[IDX_EXTRA] >> (8 << 1)) & ((1 << (8 << 1)) - 1);
        }

        // A kind 2 to 4 row whose EXTRA type is 2 has been shot down and plays its destruction
        // animation instead.
        if ((kind >= KIND_B && kind <= KIND_D) && effectType == 2) { // 被击毁
            drawBossHit(gfx, x, y, entity);
            return;
        }

        Image image = flameSprite;

        if (kind == KIND_B) {
            enemySprite.frameTable.paint(gfx, 3, state % 4, x, y, enemySprite);
            state += 1;
            if (state > animLen) {
                // Clearing bits 8 to 23 resets frame and kind together, then 0x30000 sets kind 3
                // and DY 0 halts the fall. E.g. AUX 6 gives seven drawn frames, 0 to 6, before the
                // switch.
                entity[IDX_FLAGS] &= ~0xffff00;
                entity[IDX_FLAGS] |= 0x30000;
                entity[IDX_DY] = LANE_FIRST;
            } else {
                entity[IDX_FLAGS] &= ~0xff00;
                entity[IDX_FLAGS] = (state << 8) | entity[IDX_FLAGS];
            }
            drawExplosion(gfx, x, y, entity);
            return;
        } else if (kind == KIND_C) {
            enemySprite.frameTable.paint(gfx, KIND_D, state, x, y, enemySprite);
            state += 1;
            if (state >= KIND_D + KIND_A) {
                entity[IDX_FLAGS] &= ~0xffff00;
                entity[IDX_FLAGS] |= 0x40000;
                // Dividing the offset by 10 makes the dive cover the distance to the player's
                // current position in about ten frames; e.g. x 20 with centerX 120 gives DX 10. HP
                // stays positive, so moveEntity keeps this straight-line velocity.
                entity[IDX_DX] = (centerX - x) / 10;
                entity[IDX_DY] = (centerY - y) / 10;
            } else {
                entity[IDX_FLAGS] &= ~0xff00;
                entity[IDX_FLAGS] = state << 8 | entity[IDX_FLAGS];
            }
            drawExplosion(gfx, x, y, entity);
            return;
        } else if (kind == KIND_D) {
            enemySprite.frameTable.paint(gfx, KIND_D + KIND_A, state, x, y, enemySprite);
            state += 1;
            // Kind 4 alternates frames 0 and 1.
            if (state >= 2) {
                state = 0;
            }
            entity[IDX_FLAGS] &= ~0xff00;
            entity[IDX_FLAGS] = state << 8 | entity[IDX_FLAGS];
            drawExplosion(gfx, x, y, entity);
            return;
        } else if (kind == IDX_HP + 4) {
            image = gaugeSprite;
            // gaugeSprite holds four square cells side by side. The cell width also serves as the
            // height, and the cell is centred on the entity point.
            int oneWidth = image.getWidth() / 4;
            int halfWidth = oneWidth >> 1;

            GfxUtil.drawImageClipped(gfx, image, x - halfWidth, y - halfWidth, state * oneWidth, 0, oneWidth, oneWidth);

            state += 1;
            // Cycles cells 0 to 3.
            if (state >= KIND_A + KIND_C) {
                state = 0;
            }
            entity[IDX_FLAGS] &= ~0xff00;
            entity[IDX_FLAGS] = state << 8 | entity[IDX_FLAGS];
            return;
        } else if (kind == IDX_HP + 5) {
            image = gaugeFillSprite;
        }

        // Anchor 17 is Graphics.HCENTER | Graphics.TOP; lifting y by the image height puts the
        // image's bottom centre on the entity point.
        gfx.drawImage(image, x, y - image.getHeight(), 17);
    }

    // 绘制某个范围内的实体
    private void drawRange(Graphics gfx, int[][] entities, int first, int last) {
        // Once the boss death animation has finished, no entities are drawn at all.
        if (bossMode && bossDone) {
            return;
        }
        if (rangeLength(entities, first, last) == 0) {
            return;
        }
        for (int i = first; i <= last; i++) {
            drawEntity(gfx, entities[i]);
        }
    }

    // 更新某个范围内的实体
    private void updateRange(int[][] entities, int first, int last) {
        if (rangeLength(entities, first, last) == 0) {
            return;
        }
        for (int i = first; i <= last; i++) {
            moveEntity(entities[i]);
        }
    }

    // 判断两个点是否足够近
    private boolean isNear(int x1, int y1, int x2, int y2, int type) {
        return Math.abs(x1 - x2) < 10 && Math.abs(y1 - y2) < 10;
    }

    // 处理碰撞：弹幕伤害玩家，或玩家子弹伤害boss和敌人
    private boolean handleTouch(int x, int y, boolean hostile) {
        // Returns whether (x, y) touched something, and updateCollisions then kills the row that
        // touched. A hostile point is tested against the player box. A friendly point is tested
        // first against the boss box and otherwise against the first live bullet row within isNear
        // range.
        boolean hit = false;
        if (hostile) { // 弹幕对玩家造成伤害
            if (bossMode) {
                hit = hitArea.contains(x, y);
            } else {
                // Outside boss stages the point is tested with y shifted up by 16 px.
                hit = hitArea.contains(x, y - 16);
            }
            if (hit) {
                // While the hero is stunned the touch is still reported, so the bullet dies, but
                // it costs no HP. drawHud ends the stun once buffDuration ticks have passed.
                if (!Game.hero.stunned) {
                    int hurt = touchLimit - defenseBase;
                    if (hurt > 0) {
                        Game.hero.curHp -= hurt;
                    }
                    progressPercent = (Game.hero.curHp * 100) / Game.hero.maxHpCur;
                    // In mode 6 a fatal hit ends the level at once with 1 HP left instead of
                    // offering a revive, and it reports no hit.
                    if (Game.hero.curHp <= 0 && mode == 6) {
                        if (Game.gameScreen.currentLevel != null) {
                            running = false;
                            Game.gameScreen.currentLevel.onEvent(0, 0, null);
                            Game.gameScreen.currentLevel = null;
                            Game.hero.curHp = 1;
                        }
                        return false;
                    }
                    checkGameOver();
                }
            }
        } else if (!bossAimBox.isEmpty() && bossAimBox.contains(x, y)) { // boss受到伤害
            hit = true;
            // Example: hitDamage 150 minus 50 gives 100, so 60000 HP drops to 59900 and the bar
            // shows 99 percent.
            int reduction = bulletDamage >> 1;
            int injury = hitDamage - reduction;

            if(injury < 0){
                injury = 0;
            }
            bossHealth -= injury;
            // Dropping below zero starts the death animation at the boss position.
            if (bossHealth < 0) {
                bossHealth = 0;
                bossPhase = 2;
                bulletSprite.worldX = bossX;
                bulletSprite.worldY = bossY;
            } else {
                bossHealthPercent = (bossHealth * 100) / bossHealthMax;
                bossPhase = 1;
            }
        } else {
            // Player shots can also destroy hostile rows. Rows with 0 HP, such as all boss
            // projectiles, are skipped, so only drops can be shot down.
            if (rangeLength(bullets, bulletFirst, bulletLast) == 0) {
                return false;
            }
            int bx, by, hp, kind;
            for (int i = bulletFirst; i <= bulletLast; i++) {
                if (isDead(bullets[i])) {
                    continue;
                }
                bx = (bullets[i][IDX_POS] >> (8 << 1)) & ((1 << (8 << 1)) - 1);
                by = bullets[i][IDX_POS] & ((1 << (8 << 1)) - 1);
                // Only the low 20 bits count as hit points. The top 4 bits are kept when HP is
                // rewritten below.
                hp = bullets[i][IDX_HP] & ((1 << 20) - 1);
                kind = (bullets[i][IDX_FLAGS] >> (8 + 8)) & ((1 << (8)) - 1);
                if (hp == 0) {
                    continue;
                }
                if (isNear(x, y, bx, by, kind)) {
                    hit = true;
                    // E.g. 500 HP hit for 150 leaves 350, and the fourth such hit reaches -100 and
                    // destroys it.
                    int health = hp - hitDamage;
                    if (health <= 0) {
                        bullets[i][IDX_HP] = 0;
                        // Kinds 2 to 4 get EXTRA type 2, so drawBossHit plays their destruction
                        // and counts the kill afterwards. Other kinds die and count at once.
                        if (kind >= KIND_B && kind <= KIND_D) {
                            bullets[i][IDX_EXTRA] = 0x20000;
                        } else {
                            bullets[i][IDX_FLAGS] &= ((1 << 24) - 1);
                            killCount += 1;
                        }
                    } else {
                        // A survivor keeps its top 4 HP bits, stores the reduced value and gets
                        // the type-1 hit flash.
                        bullets[i][IDX_HP] &= 0xF0000000;
                        bullets[i][IDX_HP] |= health;
                        bullets[i][IDX_EXTRA] = 0x10000;
                    }
                    // Stops at the first row touched, so one shot damages at most one row.
                    return hit;
                }
            }
        }

        return hit; // 是否触碰到了子弹
    }

    /**
     * Counts live rows from head to tail inclusive. head < tail gives tail - head + 1, so 0 and 3
     * give 4. Equal indices give 1 or 0 depending on whether that single slot is alive, because an
     * emptied table still points at slot 0. head > tail counts a range that wraps past the array
     * end.
     */
    private int rangeLength(int[][] entities, int head, int tail) {
        return head < tail ? (tail - head) + 1 : (head == tail ? (isDead(entities[head]) ? 0 : 1)
                : (entities.length - 1 - head + 1 + tail));
    }

    /**
     * Fills the sky colour, then draws the background sprites. Kinds 0 and 1 use enemySpriteA and
     * kinds 2 and 3 use enemySpriteB, with transform 2 for odd kinds. Bonus sprites use transform
     * 2 when their kind is 0.
     */
    private void drawBackground(Graphics gfx) {
        gfx.setColor(0x185E9C);
        gfx.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        for (int i = 0; i < enemyCount; ++i) {
            int transform = 0;

            Image image = enemyKind[i] / 2 == 0 ? enemySpriteA : enemySpriteB;
            transform = (enemyKind[i] + 1) % 2 == 0 ? 2 : 0;

            GfxUtil.drawImageRegion(gfx, image, 0, 0, image.getWidth(), image.getHeight(), transform, enemyX[i], enemyY[i], 0);
        }
        for (int i = 0; i < 5; ++i) {
            int transform = 0;

            transform = bonusKind[i] == 0 ? 2 : 0;
            GfxUtil.drawImageRegion(gfx, bonusSprite, 0, 0, bonusSprite.getWidth(), bonusSprite.getHeight(), transform, bonusX[i], bonusY[i], 0);
        }
    }

    /**
     * Destruction animation for a shot-down drop: bulletSprite frames 0 to 4, one per draw, with
     * the frame kept in EXTRA's low 16 bits beside type 2. After the last frame the row is marked
     * dead and the kill is counted.
     */
    private void drawBossHit(Graphics gfx, int x, int y, int[] bullet) {
        int effectFrame = bullet[IDX_EXTRA] & ((1 << (8 << 1)) - 1);
        bulletSprite.frameTable.paint(gfx, 0, effectFrame, x, y, bulletSprite);
        effectFrame += 1;
        if (effectFrame >= KIND_D + KIND_A) {
            bullet[IDX_FLAGS] &= ((1 << 24) - 1);
            killCount += 1;
        } else {
            bullet[IDX_EXTRA] = effectFrame | 0x20000;
        }
    }

    /**
     * Moves a row by one frame. Non-negative HP means straight-line motion by DX and DY. Negative
     * HP means homing: the row steps up to DX and DY pixels toward the player and snaps onto the
     * player when within one step. Kinds 2 to 4 with 0 HP stay put while their destruction plays.
     */
    private void moveEntity(int[] entity) {
        if (isDead(entity)) { // 死亡
            return;
        }
        if (isActive(entity)) {
            if (entity[IDX_HP] == 0) {
                return;
            }
        }
        int x = (entity[IDX_POS] >> (8 << 1)) & ((1 << (8 << 1)) - 1);
        int y = entity[IDX_POS] & ((1 << (8 << 1)) - 1);
        int dx = entity[IDX_DX];
        int dy = entity[IDX_DY];
        boolean homing = (entity[IDX_HP] >= 0) ? false : true;

        if (!homing) {
            // & binds tighter than |, so only y is masked to 16 bits. A row moving above the top
            // wraps to a large y; e.g. y 5 with DY -30 gives 65511, which isOutOfBounds then
            // removes.
            entity[IDX_POS] = (x + dx) << (8 << 1) | (y + dy) & ((1 << (8 << 1)) - 1);
        } else { // 追向玩家
            // Example: x 100, centerX 120 and DX 6 move to 106. At x 117 the gap of 3 is within
            // one step, so x becomes 120.
            if (Math.abs(x - centerX) <= dx) {
                x = centerX;
            } else if (x > centerX) {
                x -= dx;
            } else if (x < centerX) {
                x += dx;
            }
            if (Math.abs(y - centerY) <= dy) {
                y = centerY;
            } else if (y > centerY) {
                y -= dy;
            } else if (y < centerY) {
                y += dy;
            }
            entity[IDX_POS] = x << (8 << 1) | (y & ((1 << (8 << 1)) - 1));
        }
    }

    // 子弹角度
    private void spawnBullet(int angle) {
        // Emits one bullet from 40 px below the boss with a velocity taken from a 16-entry table.
        // Entries 0 to 14 go round the compass starting straight down at a speed near 7. Entry 15
        // is null, which insertEntity ignores. FLAGS 0x01050001 makes these hostile kind-5 rows
        // with 0 HP.
        int posX = bossX << (8 << 1);
        int posY = (bossY + 40) & ((1 << (8 << 1)) - 1);
        int[][] stepValues = {
                {posX | posY, 0, 0, 7, 0x01050001, 0, 0},
                {posX | posY, 0, 5, 5, 0x01050001, 0, 0},
                {posX | posY, 0, 6, 3, 0x01050001, 0, 0},
                {posX | posY, 0, 6, 0, 0x01050001, 0, 0},
                {posX | posY, 0, 6, -3, 0x01050001, 0, 0},
                {posX | posY, 0, 5, -5, 0x01050001, 0, 0},
                {posX | posY, 0, 3, -6, 0x01050001, 0, 0},
                {posX | posY, 0, 0, -7, 0x01050001, 0, 0},
                {posX | posY, 0, -3, -6, 0x01050001, 0, 0},
                {posX | posY, 0, -5, -5, 0x01050001, 0, 0},
                {posX | posY, 0, -6, -3, 0x01050001, 0, 0},
                {posX | posY, 0, -7, 0, 0x01050001, 0, 0},
                {posX | posY, 0, -6, 3, 0x01050001, 0, 0},
                {posX | posY, 0, -5, 5, 0x01050001, 0, 0},
                {posX | posY, 0, -3, 6, 0x01050001, 0, 0},
                null
        };
        // angle & 0x0F keeps the index within 0 to 15, so callers may pass any counter.
        insertEntity(bullets, stepValues[angle & 0x0F], bulletFirst, bulletLast);
    }

    /**
     * Shown only on regular stages.
     */
    private void drawKillCount(Graphics gfx) {
        if (mode == modeIdle || bossMode) {
            return;
        }
        gfx.setColor(0xFF0000);
        TextRenderer.getInstance().drawAligned(gfx, "杀死个数:" + killCount, 20, 50, 0);
    }

    // 碰撞检查
    private void updateCollisions(int[][] entities, int head, int tail) {
        // Hostile rows (owner byte 1) are tested against the player, and friendly rows against the
        // boss or bullets. Any row that touched is marked dead by clearing its alive byte.
        if (rangeLength(entities, head, tail) == 0) {
            return;
        }
        for (int i = head; i <= tail; i++) {
            if (isDead(entities[i])) {
                continue;
            }
            if (isActive(entities[i])) {
                if (entities[i][IDX_HP] == 0) {
                    continue;
                }
            }
            int x = (entities[i][IDX_POS] >> (8 << 1)) & ((1 << (8 << 1)) - 1);
            int y = entities[i][IDX_POS] & ((1 << (8 << 1)) - 1);
            boolean hostile = ((entities[i][IDX_FLAGS] & ((1 << 8) - 1)) == KIND_A);
            if (hostile && !canHurtPlayer(entities[i])) { // 不伤害玩家的类型跳过
                continue;
            }
            if (handleTouch(x, y, hostile)) {
                entities[i][IDX_FLAGS] &= ((1 << 24) - 1);
            }
        }
    }

    // 判断实体是否死亡
    private boolean isDead(int[] entity) {
        // Dead means the top FLAGS byte is 0. Killing a row clears only that byte with & 0xFFFFFF
        // and leaves its other data.
        return ((entity[IDX_FLAGS] >> (8 + 8 + 8)) & ((1 << (8)) - 1)) == 0;
    }

    private void drawProgress(Graphics gfx) {
        if (mode == modeIdle || !bossMode) {
            return;
        }
        // The bar sits 30 px above the bottom with 30 px side margins, and the boss name is drawn
        // 20 px above it.
        int gaugeY = GameScreen.screenHeight - 30;
        drawBar(gfx, 30, gaugeY, GameScreen.screenWidth - 60, 5, bossHealthPercent);
        TextRenderer.getInstance().drawShadowedText(gfx, bossName, 30, gaugeY - 20, 0xEA1F00, 0);
    }

    // 类型2、3的实体不会伤害玩家
    private boolean canHurtPlayer(int[] entity) {
        // Kinds 2 and 3 are the falling and paused drop stages, so only the diving kind 4, the
        // projectiles and any other kind can hurt.
        int type = (entity[IDX_FLAGS] >> (8 + 8)) & ((1 << 8) - 1);
        return !(type == KIND_B || type == KIND_C);
    }

    /**
     * Stacks background sprites upward from the bottom. Each new y lies between one sprite height
     * above the screen and one sprite height above the current top. The loop stops once a sprite
     * is placed above the screen top, so enemyCount may end below maxEnemies. The five bonus
     * sprites are scattered over the whole screen.
     */
    private void initEnemies() {
        enemyX = new int[maxEnemies];
        enemyY = new int[maxEnemies];
        enemyKind = new int[maxEnemies];
        for (int i = 0; i < maxEnemies; i++) {
            int enemyType = Game.randomRange(0, 5);
            // Values above 3 fold back by 4, so 4 and 5 become 0 and 1.
            enemyKind[i] = enemyType > 3 ? (enemyType - 4) : enemyType;
            enemyX[i] = Game.randomRange(0, GameScreen.screenWidth);
            enemyY[i] = Game.randomRange(-enemySpriteA.getHeight(), topY - enemySpriteA.getHeight());
            topY = enemyY[i];
            enemyCount += 1;
            if (topY < LANE_FIRST) {
                break;
            }
        }
        bonusX = new int[5];
        bonusY = new int[5];
        bonusKind = new int[5];
        for (int i = 0; i < 5; i++) {
            bonusKind[i] = Game.randomRange(0, 1);
            bonusX[i] = Game.randomRange(0, GameScreen.screenWidth);
            bonusY[i] = Game.randomRange(0, GameScreen.screenHeight);
        }
    }

    /**
     * Draws the wheel, shadow and player sprites at offsets from the player centre, hiding the
     * shadow in mode 6. It also runs the stun timer: fpsCounter advances only while stunned and no
     * dialog or purchase screen is open, so menus pause the countdown.
     */
    private void drawHud(Graphics gfx) {
        wheelSprite.render(gfx, -centerX, (-centerY) - 75);
        wheelSprite.tick();
        if (mode != 6) {
            shadowSprite.render(gfx, -centerX - 4, 20 - centerY);
        }

        playerSprite.render(gfx, -centerX + 4, -centerY);
        if (Game.hero.stunned && !Game.purchaseScreen.isOpen() && !hudState.isActive()) {
            GameCanvas.fpsCounter++;
            if (GameCanvas.fpsCounter - Game.hero.buffStartTick >= Game.hero.buffDuration) {
                Game.hero.stunned = false;
                Game.hero.buffStartTick = 0;
                Game.hero.buffDuration = 0;
            }
        }
    }

    /**
     * True for kinds 2 to 4, the drop stages that have a destruction animation. Such rows with 0
     * HP are being destroyed and are skipped by movement and collision.
     */
    private boolean isActive(int[] entity) {
        int kind = (entity[IDX_FLAGS] >> (8 + 8)) & ((1 << (8)) - 1);
        return kind >= KIND_B && kind <= KIND_D;
    }

    /**
     * Allocates fresh zeroed tables, so every row starts with FLAGS 0 and counts as dead. It also
     * recentres the player and enables the on-screen pad.
     */
    private void resetLevel() {
        shots = new int[50][IDX_WIDTH];
        shotLast = shotFirst = LANE_FIRST;

        bullets = new int[200][IDX_WIDTH + 2];
        bulletLast = bulletFirst = LANE_FIRST;
        centerX = GameScreen.screenWidth >> 1;
        centerY = GameScreen.screenHeight - 50;
        Game.gameScreen.controller.padEnabled = true;
    }

    /**
     * Phase 2 plays bulletSprite once and then sets bossDone, after which nothing more is drawn.
     * Phase 1 overlays the hit sprite until it ends, then returns to phase 0. The body animation
     * loops in both living phases.
     */
    private void drawBoss(Graphics gfx) {
        if (!bossMode) { // 不是boss关则不需要boss
            return;
        }
        if (bossPhase == 2) { // 拥有boss，被击败。播放销毁动画
            if (!bossDone) {
                bulletSprite.render(gfx, 0, 0);
                if (bulletSprite.isAtLastTick()) { // 播放完毕
                    bossDone = true;
                } else {
                    bulletSprite.advanceTick();
                }
            }
            return;
        }
        bossSprite.render(gfx, 0, 0);
        if (bossPhase == 1) {
            bossShotSprite.render(gfx, -bossX, -bossY);
            if (bossShotSprite.isAtLastTick()) { // 播放完毕
                bossShotSprite.resetAnim();
                bossPhase = LANE_FIRST;
            } else {
                bossShotSprite.advanceTick();
            }
        }

        if (bossSprite.isAtLastTick()) { // 循环播放        
            bossSprite.resetAnim();
        } else {
            bossSprite.advanceTick();
        }

    }

    /**
     * Binds the player, wheel and shadow animations and loads the background and flame images. An
     * exception is printed and swallowed, so anything after the failing step stays unloaded.
     */
    private void loadImages() {
        ImageBank imageBank = ImageBank.getInstance();
        try {
            AnimManager.getInstance().bindAnim((short) 42, playerSprite);
            playerSprite.animId = 0;
            playerSprite.reset();

            AnimManager.getInstance().bindAnim((short) 92, wheelSprite);
            wheelSprite.animId = 1;
            wheelSprite.reset();

            AnimManager.getInstance().bindAnim((short) 101, shadowSprite);
            shadowSprite.animId = 0;
            shadowSprite.reset();
            enemySpriteA = imageBank.getImage((short) 186);
            enemySpriteB = imageBank.getImage((short) 187);

            byte[] powerImageData = imageBank.readRaw(192);
            // The bonus image is built from raw bytes, then passed through GfxUtil.tint with
            // white.
            bonusSprite = Image.createImage(powerImageData, 0, powerImageData.length);
            bonusSprite = GfxUtil.tint(bonusSprite, 0xFFFFFF);
            flameSprite = imageBank.getImage((short) 209);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces enemySprite with a fresh instance before binding it. It then binds the explosion
     * and destruction animations that drawEntity uses. Errors are only printed.
     */
    private void loadMidSprites() {
        try {
            enemySprite = new AnimatedSprite();
            AnimManager.getInstance().bindAnim((short) 56, enemySprite);
            enemySprite.reset();

            AnimManager.getInstance().bindAnim((short) 135, explosionSprite);
            explosionSprite.animId = 0;
            explosionSprite.reset();

            AnimManager.getInstance().bindAnim((short) 122, bulletSprite);
            bulletSprite.animId = 0;
            bulletSprite.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places the boss sprite at the boss position and loads the two gauge images used to draw boss
     * projectiles of kinds 5 and 6.
     */
    private void loadBossSprites() {
        ImageBank imageBank = ImageBank.getInstance();
        try {
            AnimManager.getInstance().bindAnim((short) 77, bossSprite);
            bossSprite.animId = 7;
            bossSprite.reset();
            bossSprite.worldX = bossX;
            bossSprite.worldY = bossY;

            AnimManager.getInstance().bindAnim((short) 107, bossShotSprite);
            bossShotSprite.animId = 0;
            bossShotSprite.reset();

            gaugeSprite = imageBank.getImage((short) 207);
            gaugeFillSprite = imageBank.getImage((short) 208);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 方向键或数字键2/4/6/8移动主角
    private void handleKeys() {

        // The negative codes match what onTap sends for its pad triangles, so a touch and a key
        // move the player the same way.
        switch (pendingKey) {

            case -4:
            case 54:
                moveRight();
                break;
            case -3:
            case 52:
                moveLeft();
                break;
            case -2:
            case 56:
                moveDown();
                break;
            case -1:
            case 50:
                moveUp();
                break;
            default:
                break;
        }
    }

    /**
     * Vertical range: moveDown stops once y reaches screenHeight - 10, and moveUp once y is 160 or
     * less. The test comes before the 10 px step, so from y 165 moveUp still goes to 155.
     */
    private void moveDown() {
        if (centerY < GameScreen.screenHeight - 10) {
            centerY += 10;
        }
    }

    /**
     * Horizontal moves are also tested before the step; e.g. from x 15 moveLeft still goes to 5.
     */
    private void moveLeft() {
        if (centerX > 10) {
            centerX -= 10;
        }
    }

    private void moveRight() {
        if (centerX < GameScreen.screenWidth - 10) {
            centerX += 10;
        }
    }

    private void moveUp() {
        if (centerY > 160) {
            centerY -= 10;
        }
    }

    /**
     * Scrolls the background every frame, even while play is paused. Sprites move down 1 px and
     * those leaving the screen are swap-removed. Bonus sprites fall 4 px and respawn above the
     * top. Every tenth tick a new sprite is added above the current topmost one.
     */
    private void updateEnemies() {
        tickCount += 1;
        // Every sprite moves down 1 px, so the remembered top follows them before being
        // re-minimised in the loop.
        topY += 1;
        for (int i = 0; i < enemyCount; i++) {
            enemyY[i] += 1;
            if (enemyY[i] < topY) {
                topY = enemyY[i];
            }
            if (enemyY[i] >= GameScreen.screenHeight) { // 超出屏幕  
                enemyCount -= 1;
                if (i < enemyCount) {
                    enemyX[i] = enemyX[enemyCount];
                    enemyY[i] = enemyY[enemyCount];
                    enemyKind[i] = enemyKind[enemyCount];
                    // Steps back so the entry swapped into slot i is checked in this pass.
                    i--;
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            bonusY[i] += 4;
            if (bonusY[i] >= GameScreen.screenHeight) {
                bonusKind[i] = Game.randomRange(0, 1);
                bonusX[i] = Game.randomRange(0, GameScreen.screenWidth);
                bonusY[i] = Game.randomRange(-(bonusSprite.getHeight() << 1), -bonusSprite.getHeight());
            }
        }
        if (tickCount % 10 == 0 && enemyCount < maxEnemies) { // 新增敌人
            if (topY > LANE_FIRST) {
                // Clamping to 0 makes a new sprite start above the screen even when every current
                // sprite is lower.
                topY = LANE_FIRST;
            }
            int enemyType = Game.randomRange(0, 5);
            enemyKind[enemyCount] = enemyType > 3 ? (enemyType - 4) : enemyType;
            enemyX[enemyCount] = Game.randomRange(0, GameScreen.screenWidth);
            enemyY[enemyCount] = Game.randomRange(topY - (enemySpriteA.getHeight() << 1), topY - enemySpriteA.getHeight());
            topY = enemyY[enemyCount];
            enemyCount += 1;
        }
    }

    /**
     * Advances one frame of play. It ends the level when the win condition holds. Otherwise it
     * fires shots, schedules attacks, moves both tables, refreshes hit boxes, resolves collisions
     * and boss contact, and compacts the tables. The boxes are refreshed after movement and before
     * collisions, so the tests use this frame's positions.
     */
    private void updateGame() {
        progressPercent = (Game.hero.curHp * 100) / Game.hero.maxHpCur;
        if (!running) {
            return;
        }
        // && binds tighter than ||. A boss stage ends when the boss is at 0 HP and its death
        // animation has finished, and a regular stage ends after maxHits kills.
        if (bossMode && bossHealth <= 0 && bossDone || !bossMode && killCount >= maxHits) { // 游戏结束
            if (Game.gameScreen.currentLevel != null) {
                running = false;
                Game.addCounter("游戏结束", 1);
                Game.gameScreen.currentLevel.onEvent(0, 0, null);
                Game.gameScreen.currentLevel = null;
            }
        } else {
            // Fires on even frames. E.g. centerX 120 and centerY 270 put the side shots at x 110
            // and 130 with y 260, and the middle shot at x 120 with y 250. Each insert reads
            // shotLast again, so the three shots take consecutive slots.
            if ((frameCount & 1) == LANE_FIRST) {
                // 从主角位置发射子弹
                shotLeftX = (centerX - playerWidth) << (8 << 1);
                shotRightX = (centerX + playerWidth) << (8 << 1);
                shotTopY = centerY - 20;
                shotBottomY = centerY - 10;
                shotLeft[IDX_POS] = shotLeftX | shotBottomY;
                shotRight[IDX_POS] = shotRightX | shotBottomY;
                shotMiddle[IDX_POS] = (centerX << (8 << 1)) | shotTopY;
                insertEntity(shots, shotLeft, shotFirst, shotLast);
                insertEntity(shots, shotMiddle, shotFirst, shotLast);
                insertEntity(shots, shotRight, shotFirst, shotLast);
            }
            scheduleAttacks(); // boss攻击调度 
            frameCount += 1;
            updateRange(bullets, bulletFirst, bulletLast); // 子弹更新
            updateRange(shots, shotFirst, shotLast); // 玩家子弹更新
            wheelSprite.setFrameBounds(hitArea);
            // The offset of 75 matches the -75 used when drawHud renders the wheel sprite, so the
            // box follows the drawn wheel.
            hitArea.translate(centerX, centerY + 75); // 玩家受击区域
            if (!bossAimBox.isEmpty()) {
                bossSprite.setFrameBounds(bossAimBox);
                bossAimBox.translate(bossX, bossY);
                bossSprite.fillFrameBounds(bossPathBox);
                bossPathBox.translate(bossX, bossY);
            }
            updateCollisions(bullets, bulletFirst, bulletLast); // 碰撞检查
            updateCollisions(shots, shotFirst, shotLast); // 碰撞检查            
            checkBossContact();
            cleanupArrays(); // 清理死亡实体
            Game.hero.useHealItem();
        }
    }

    /**
     * While the boss lives, overlap between its body box and the player box costs touchDamage
     * minus defense on every frame it lasts, unless the hero is stunned. E.g. defense 40 loses 60
     * HP per frame.
     */
    private void checkBossContact() {
        boolean intersects;
        if (bossMode && !bossDone) {
            intersects = bossPathBox.intersects(hitArea);
            if (intersects && !Game.hero.stunned) { // 主角被boss撞到
                int hurt = touchDamage - defenseBase;
                if (hurt > 0) {
                    Game.hero.curHp -= hurt;
                }
                progressPercent = (Game.hero.curHp * 100) / Game.hero.maxHpCur;
                checkGameOver();
            }
        }
    }

    /**
     * Only opens the revive prompt. Tagging hudState.keyCode with 109 lets onEnter and onExit
     * recognise the answer. The free-revive text is used on difficulty 2 without storyBought, and
     * a looked-up string otherwise.
     */
    private void checkGameOver() {
        if (Game.hero.curHp <= 0) {
            hudState.keyCode = 109; // 标记为复活对话框
            if (Game.difficulty == 2 && !PurchaseScreen.storyBought) {
                hudState.showPrompt("您还未开启关卡，是否免费原地复活？".toCharArray());
            } else {
                hudState.showPrompt(PointTextLookup.getInstance().getChars((short) 132));
            }
        }
    }

    /**
     * Compacts each table in place. A dead or off-screen row is overwritten by the last row, the
     * last slot is marked dead, the range shrinks, and the same index is checked again. A dead row
     * at the end is only marked, so last never drops below first. Row order is not preserved.
     */
    private void cleanupArrays() {
        int i, j;
        for (i = shotFirst; i <= shotLast; i++) { // 清理玩家子弹数组
            if (isDead(shots[i]) || isOutOfBounds(shots[i])) {
                if (i < shotLast) {
                    System.arraycopy(shots[shotLast], 0, shots[i], LANE_FIRST, shots[i].length);
                    shots[shotLast][IDX_FLAGS] &= ((1 << 24) - 1);
                    shotLast -= 1;
                    i -= 1;
                } else {
                    shots[shotLast][IDX_FLAGS] &= ((1 << 24) - 1);
                }
            }
        }
        for (j = bulletFirst; j <= bulletLast; j++) { // 清理攻击数组
            if (isDead(bullets[j]) || isOutOfBounds(bullets[j])) {
                if (j < bulletLast) {
                    System.arraycopy(bullets[bulletLast], 0, bullets[j], LANE_FIRST, bullets[j].length);
                    bullets[bulletLast][IDX_FLAGS] &= ((1 << 24) - 1);
                    bulletLast -= 1;
                    j -= 1;
                } else {
                    bullets[bulletLast][IDX_FLAGS] &= ((1 << 24) - 1);
                }
            }
        }
    }

    /**
     * Regular stages get a drop every 16 frames. Boss stages wait 20 frames, then each 100-frame
     * cycle opens with 10 frames of four-shot volleys sliding left and 10 sliding right. Otherwise
     * the first 64 of every 256 frames fire one radial bullet each. Failing that, a five-way fan
     * fires on even frames among the first 8 of every 32. E.g. frame 40 fires radial entry 8,
     * frame 196 a fan, and frame 150 nothing.
     */
    private void scheduleAttacks() {
        if (!bossMode) { // 非boss关：定时生成敌人
            if (frameCount % 16 == 0) {
                spawnBonus();
            }
            return;
        }
        if (bossDone) {
            return;
        }
        if (frameCount < 20) { // boss开场等待
            return;
        }
        if (frameCount % 100 < 10) {
            spawnPatternA();
            shiftBossLeft();
        } else if (frameCount % 100 < 20) {
            spawnPatternA();
            shiftBossRight();
        } else if (((frameCount) & 255) < 64) {
            spawnBullet(frameCount & 0x1f);
        } else if ((((frameCount) & 31) < 8) && (((frameCount) & 1) == 0)) {
            spawnPatternB();
        }
    }

    // 四发下落弹幕
    private void spawnPatternA() {
        // Builds four rows at 35 and 45 px on either side of the boss and 16 px below it. Each
        // falls 20 px per frame with 0 HP and FLAGS 0x01060001, hostile kind 6. The six template
        // values are copied into columns 1 to 6.
        int x[] = {bossX - 45, bossX - 35, bossX + 45, bossX + 35};

        int y = bossY + 16;
        int bullet[] = {0, 0, 20, 0x01060001, 0, 0}; // 子弹
        int list[][] = new int[4][IDX_WIDTH + 2];

        for (int j = LANE_FIRST; j < x.length; j++) {
            list[j][IDX_POS] = x[j] << (8 << 1) | y;
            System.arraycopy(bullet, 0, list[j], 1, bullet.length);
        }
        for (int i = 0; i < list.length; i++) {
            insertEntity(bullets, list[i], bulletFirst, bulletLast);
        }
    }

    // 扇形弹幕
    private void spawnPatternB() {
        // Five hostile kind-5 rows start 40 px below the boss, all falling 20 px per frame. Their
        // DX values of -20, -10, 0, 10 and 20 spread them into a fan.
        int posX = bossX << (8 << 1);
        int posY = bossY + 40;
        int[][] stepValues = {
                {posX | posY, 0, 0, 20, 0x01050001, 0, 0},
                {posX | posY, 0, 20, 20, 0x01050001, 0, 0},
                {posX | posY, 0, -20, 20, 0x01050001, 0, 0},
                {posX | posY, 0, 10, 20, 0x01050001, 0, 0},
                {posX | posY, 0, -10, 20, 0x01050001, 0, 0}
        };
        for (int i = 0; i < stepValues.length; i++) {
            insertEntity(bullets, stepValues[i], bulletFirst, bulletLast);
        }
    }

    /**
     * Steps 5 px, clamps to 50 px either side of screen centre and keeps the sprite in step.
     */
    private void shiftBossLeft() {
        bossX -= 5;
        if (bossX < (GameScreen.screenWidth >> 1) - 50) {
            bossX = (GameScreen.screenWidth >> 1) - 50;
        }
        bossSprite.worldX = bossX;
    }

    private void shiftBossRight() {
        bossX += 5;
        if (bossX > (GameScreen.screenWidth >> 1) + 50) {
            bossX = (GameScreen.screenWidth >> 1) + 50;
        }
        bossSprite.worldX = bossX;
    }

    /**
     * Fills the shared template with a random x between 2 and screenWidth - 2, y between 0 and 30,
     * fall speed 5, and an animation length between 4 and 16 for the kind-2 stage. insertEntity
     * copies the values, so the template can be reused.
     */
    private void spawnBonus() {
        dropSlot[IDX_POS] = (Game.randomRange(KIND_B, GameScreen.screenWidth - KIND_B) << (8 << 1)) | Game.randomRange(0, 30);
        dropSlot[IDX_DY] = 5;
        dropSlot[IDX_AUX] = Game.randomRange(KIND_D, 16);
        insertEntity(bullets, dropSlot, bulletFirst, bulletLast);
    }

    @Override
    public void onEnter() {
        switch (hudState.keyCode) { // 游戏死亡
            case 109:
                if (Game.difficulty == 2 && !PurchaseScreen.storyBought) {
                    Game.hero.startBuff(50);
                    Game.hero.curHp = Game.hero.maxHpCur;
                    Game.addCounter("复活一次", 1);
                } else if (Game.gameScreen != null) {
                    Game.gameScreen.setState(2);
                }
                break;
            default:
        }
    }

    /**
     * Switches the stage mode and rerolls shot damage. Ids 0 and 4 stop play with empty tables.
     * Ids 1 and 6 start a regular stage, and 2 starts the boss stage with its sprites and hit box
     * seeded. Any other id only sets running.
     */
    public void setLevel(int id) {
        mode = id;
        hitDamage = Game.hero.rollCrit();
        // With this limit, handleTouch's touchLimit - defenseBase is always 30.
        touchLimit = defenseBase + 30;
        // A negative roll keeps only its low 24 bits.
        if (hitDamage < 0) {
            hitDamage &= ((1 << 24) - 1);
        }
        if (id == modeIdle || id == modeFlee) {
            MusicPlayer.getInstance().play("outside.mid", true);
            resetLevel();
            running = false;
            bossMode = false;

        } else {
            running = true;
            if (id == modeInit || id == modeDead) {
                MusicPlayer.getInstance().play("outside.mid", true);
                resetLevel();
                loadMidSprites();
                wheelSprite.setFrameBounds(hitArea);
            } else if (id == modeBoss) {
                MusicPlayer.getInstance().play("boss.mid", true);
                bossName = "火鸦".toCharArray();
                resetLevel();
                bossMode = true;
                bossDone = false;
                loadBossSprites();
                bossSprite.setFrameBounds(bossAimBox);
                bossPhase = LANE_FIRST;
            }
        }

    }

    /**
     * Ignored unless the pad is enabled and padSlide is at least 3. A 120 px square centred on
     * (screenWidth - 55, screenHeight - 55) sends -5, and a 160 px square at the lower left is the
     * direction pad.
     */
    public void onTap(int x, int y) {
        if (!Game.gameScreen.controller.padEnabled
                || Game.gameScreen.controller.padSlide < 3) {
            return;
        }

        int btnX = GameScreen.screenWidth - 55;
        int btnY = GameScreen.screenHeight - 55;

        if (Game.isInRect(x, y, btnX - 60, btnY - 60, 120, 120)) {
            Game.gameScreen.controller.tappedPadPart = 14;
            onKeyAction(-5);
        }
        btnX = 10;
        btnY = GameScreen.screenHeight - 72;
        if (Game.isInRect(x, y, btnX, btnY - 80, 160, 160)) {
            // The 160x160 pad is split by its diagonals into four triangles that map to up, right,
            // left and down. tappedPadPart records which triangle was pressed.
            if (x - btnX >= y - (btnY - 80) && 170 - x >= y - (btnY - 80)) {
                // With dx = x - 10 and dy measured from the pad top, a tap at dx 80, dy 10 passes
                // both tests and goes up. A tap at dx 150, dy 60 fails 170 - x >= dy and goes
                // right.
                Game.gameScreen.controller.tappedPadPart = 11;
                onKeyAction(-1);
            } else if (x - btnX >= y - (btnY - 80)) {
                Game.gameScreen.controller.tappedPadPart = 12;
                onKeyAction(-4);
            } else if (x - btnX < y - (btnY - 80) && 170 - x >= y - (btnY - 80)) {
                Game.gameScreen.controller.tappedPadPart = 10;
                onKeyAction(-3);
            } else if (x - btnX <= y - (btnY - 80) && 170 - x <= y - (btnY - 80)) {
                Game.gameScreen.controller.tappedPadPart = 13;
                onKeyAction(-2);
            }
        }
    }

    /**
     * Called once per frame. Input and background scrolling always run. Gameplay runs only when no
     * dialog, purchase screen, text mode or game over is showing. Layers are then drawn back to
     * front, and drawEntity advances animations while drawing.
     */
    public void render(Graphics gfx) {
        handleKeys();
        updateEnemies();
        if (!hudState.isActive() && !Game.purchaseScreen.isOpen()) {
            if (!Game.gameScreen.textMode && !Game.gameScreen.gameOver) {
                updateGame();
            }
        }
        drawBackground(gfx);
        drawBoss(gfx);
        drawRange(gfx, bullets, bulletFirst, bulletLast);
        drawRange(gfx, shots, shotFirst, shotLast);
        drawHud(gfx);
        drawKillCount(gfx);
        drawProgress(gfx);

        if (hudState.isActive()) {
            hudState.update();
            hudState.draw(gfx);
        }
        if (Game.purchaseScreen.isOpen()) {
            Game.purchaseScreen.draw(gfx);
            if (hudState.isActive()) {
                hudState.update();
                hudState.draw(gfx);
            }
        } else {
            Game.gameScreen.controller.drawPad(gfx); // the touch pad and fire button, which onTap hit-tests
        }
    }

    /**
     * Appends item after tail, or overwrites slot head when the range is a single dead slot. The
     * list it updates is chosen by the item's low FLAGS byte: 1 updates bulletFirst/bulletLast,
     * anything else updates shotFirst/shotLast. The head and tail passed in must therefore belong
     * to that same list, or the other list's bounds get clobbered.
     */
    public void insertEntity(int[][] entities, int[] item, int head, int tail) {
        int owner = KIND_A;
        if (item == null) {
            return;
        }
        if ((item[IDX_FLAGS] & ((1 << 8) - 1)) == KIND_A) {
            owner = KIND_A;
        } else {
            owner = 0;
        }
        // A single dead slot at head is reused instead of appending after it. This is how the
        // first insert into an empty table lands in slot 0.
        if (head == tail && (entities[head][IDX_FLAGS] >> (8 + 8 + 8)) == 0) {
            System.arraycopy(item, LANE_FIRST, entities[head], LANE_FIRST, item.length);
        } else {
            tail += 1;
            if (tail < entities.length - 1) {
                System.arraycopy(item, LANE_FIRST, entities[tail], LANE_FIRST, item.length);
            }
        }
        if(owner == KIND_A){
            bulletFirst = head;
            bulletLast = tail;
        }else{
            shotFirst = head;
            shotLast = tail;
        }      
    }

    /**
     * Coordinates unpack as unsigned 16-bit values, so positions that went negative show up as
     * large values and fail the width and height tests.
     */
    boolean isOutOfBounds(int[] entity) {
        int x = (entity[IDX_POS] >> (8 << 1)) & ((1 << (8 << 1)) - 1);
        int y = entity[IDX_POS] & ((1 << (8 << 1)) - 1);
        return x < LANE_FIRST || x >= GameScreen.screenWidth || y < LANE_FIRST || y >= GameScreen.screenHeight;
    }

    @Override
    public void onExit() {
        // When the revive prompt closes, a transition is started with keyOk.
        switch (hudState.keyCode) {
            case 109:
                Game.gameScreen.startTransition(InputEvent.keyOk);
                break;
            default:
        }
    }

    /**
     * Sends a key to the dialog first. If no purchase screen is open the key is stored for
     * handleKeys, and otherwise the purchase screen gets it.
     */
    public void onKeyAction(int key) {
        if (hudState.isActive()) {
            hudState.handleKey(key);
        } else if (Game.purchaseScreen == null || !Game.purchaseScreen.isOpen()) {
            pendingKey = key;
        } else {
            Game.purchaseScreen.handleKey(key);
        }
    }

    /**
     * Same routing as onKeyAction; taps inside the screen go to onTap.
     */
    public void onPointer(int x, int y) {
        if (hudState.isActive()) {
            hudState.handlePointer(x, y);
        } else if (Game.purchaseScreen == null || !Game.purchaseScreen.isOpen()) {
            if (Game.isInRect(x, y, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight)) {
                onTap(x, y);
            }
        } else {
            Game.purchaseScreen.handlePointer(x, y);
        }
    }

    @Override
    public ScriptRunner getTarget() {
        return null;
    }

    /**
     * Releasing the pointer stops movement by clearing the held key.
     */
    public void onRelease(int x, int y) {
        pendingKey = 0;
    }

    /**
     * Evicts the images loaded by loadImages and loadBossSprites from ImageBank and calls register
     * on four of the sprites.
     */
    public void releaseImages() {
        ImageBank bank = ImageBank.getInstance();
        bank.evictImage(enemySpriteA);
        bank.evictImage(enemySpriteB);
        bank.evictImage(bonusSprite);
        bank.evictImage(flameSprite);
        bank.evictImage(gaugeSprite);
        bossSprite.register();
        bossShotSprite.register();
        wheelSprite.register();
        shadowSprite.register();
    }
}
