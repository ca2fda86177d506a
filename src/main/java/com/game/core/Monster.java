/*
 * Models one map creature from spawn to death and release. applyStats derives hp, attack, defense
 * and experience from a shared static table by template row and level. Three damage paths decode a
 * packed hit value and may push the monster into a hit, knockback or death phase. onTick gates the
 * AI, then moves the monster by route, segments or a single step. When the phase-7 animation ends,
 * restart sets the frozen flag, and the next onTick pays out experience and loot and runs the
 * death script. save and load must stay field-for-field in the same order.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 怪物实体
public class Monster extends RoutedSprite {
    /**
     * Flat array of rows, statStride ints each; applyStats reads indices 0 to 9 of a row, so the
     * stride must be at least 10.
     */
    public static int[] statTable; // 等级属性数值表
    public static int statCount;   // 属性记录数
    public static int statStride;  // 每条属性记录的整型分量数

    RoleDefinition template; // 怪物模板
    public String name;
    public int level;
    int levelIndex;   // 等级

    final int unsetIndex = -1;
    public long spawnTime; // 开始行动的时间（毫秒）
    public AnimatedSprite summon; // Boss 死亡时播放的精灵
    boolean ally;
    boolean removed;

    /**
     * Starts at 1; only compared and replaced through isState and setState.
     */
    private int state = 1;
    boolean noInterrupt; // 受伤时不播放受击动作

    int hpPercent = 100; // 生命值百分比
    boolean critical; // 当前攻击是否暴击
    int defense; // 防御值，伤害减去其一半
    int expReward; // 被击杀时交给主角的经验值
    long startTime;
    long lastTick;
    boolean paused;
    int statusType; // 为 6 时攻击力按 bonusPercent 加成
    int bonusPercent; // 攻击加成百分比
    int auxValue;
    int auxCounter;
    int auxMode;
    boolean idleFlag;
    int idleTime;
    int waitTime;
    boolean blockedFlag;
    StatusEffect statusEffect; // 当前附加在自身的效果
    short extraShort;
    ScriptRunner extraPoint;
    StatusEffect attackEffect; // 攻击其他怪物时附加的效果
    ScriptRunner talkScript;
    ScriptRunner deathScript; // 死亡脚本
    ScriptRunner slotTwo;
    ScriptRunner slotThree;
    ScriptRunner slotFour;
    int homePacked; // 出生位置（x前16位，y后16位）
    int effectIndex; // 特效剩余帧数，小于 0 时特效动作结束
    boolean effectActive; // 出场特效播放中
    AnimatedSprite effectSprite; // 出场特效精灵
    int savedIndex;
    boolean ready = true;
    boolean effectIdle = true; // Boss 死亡精灵已播放完
    AnimatedSprite subSprite;
    /**
     * Bit 0 locked, 1 blocked, 2 swimming, 4 frozen, 5 hidden, 6 stunned, 7 dying. The clear masks
     * are 8 bits wide, so clearing any flag also drops bits above 7.
     */
    int flags; // 状态标志位组合
    javax.microedition.lcdui.Image statusImage; // 头顶状态图标
    int attack; // 攻击力
    boolean hostile; // 与主角为敌（非 ally）
    int delayTicks; // 当前 AI 动作的等待帧数，0 表示等动作播完
    ScriptRunner script; // AI 动作 25 启动、尚未执行完的脚本
    boolean marked; // AI 动作 9/20 设置的标记，条件 9/10 检查
    boolean customFlag; // AI 动作 26 设置的自定义标志
    int boss; // 条件 15 的一次性位标志：每一位只放行一次
    boolean triggerFlag; // 脚本 setNpcDialog 设置的对话触发开关
    short triggerKind; // 对话触发类型
    ScriptRunner triggerScript; // 对话触发时执行的脚本
    boolean summoned; // ActorGroup 召唤出的分身，死亡后不复活
    boolean solid;
    boolean offscreen; // 为 true 时不绘制

    public Monster() {
        // The entry effect sprite and the status icon sheet are bound once here and reused for the
        // monster's whole life; the monster starts hidden until load or a script shows it.
        effectSprite = new AnimatedSprite();
        savedIndex = -1;
        statusImage = ImageBank.getInstance().getImage((short) 99);
        AnimManager.getInstance().bindAnim((short) 110, effectSprite);
        effectSprite.animId = 0;
        effectSprite.reset();
        setHidden(true);
    }

    // 按模板的属性行与等级计算生命、攻击、防御和经验
    public void applyStats() {
        // Row choice: template.offsetX is used only when it lies in 0 to statCount - 2; any other
        // value, including statCount - 1 itself, falls back to the last row.
        int row = statCount - 1;
        if (template.offsetX < statCount - 1
                && template.offsetX >= 0) {
            row = template.offsetX;
        }
        row *= statStride;
        // Each stat is base + level * per-level step. Example: base hp 50, step 10, levelIndex 5
        // gives 100.
        maxHp = hp = statTable[row]
                + levelIndex * statTable[row + 1];
        attack = statTable[row + 2]
                + levelIndex * statTable[row + 3];
        defense = statTable[row + 4]
                + levelIndex * statTable[row + 5];
        expReward = statTable[row + 6]
                + levelIndex * statTable[row + 7];

        // Indices 8 and 9 hold a threshold level and a bonus per level. With threshold 3 and bonus
        // 4, level 5 adds 5 * 4 = 20, so hp 100 becomes 120, and maxHp follows it.
        if (levelIndex - statTable[row + 8] >= 0) {
            hp += levelIndex
                    * statTable[row + 9]; // 达到指定等级后的额外生命
            maxHp = hp;
        }
        hpPercent = 100;
    }

    public void setHomePosition(int x, int y) {
        // y is masked to 16 bits so a negative y cannot spill into the x half. Example: x 100, y
        // 200 packs to 0x006400C8; revive unpacks both halves as unsigned 16-bit values.
        homePacked = x << 16 | 0xffff & y;
    }

    public void setTemplate(RoleDefinition template) {
        this.template = template;
        // Templates with triggers enabled get a death sprite, created once and bound to anim set
        // 107; clearing effectIdle lets render play it during phase 7.
        if (template.triggersEnabled) {
            if (summon == null) {
                summon = new AnimatedSprite();
                AnimManager.getInstance().bindAnim((short) 107, summon);
                summon.reset();
            }
            effectIdle = false;
        }
    }

    /**
     * Only slots 0 to 3 are stored; any other slot is ignored.
     */
    public void setAttachment(ScriptRunner script, int slot) {
        switch (slot) {
            case 0:
                talkScript = script;
                return;
            case 1:
                deathScript = script;
                return;
            case 2:
                slotTwo = script;
                // Attaching slot 2 also takes the current position as the new home that revive and
                // save use.
                homePacked = worldX << 16 | worldY & 0xffff;
                return;
            case 3:
                slotThree = script;
                return;
        }
    }

    public ScriptRunner getAttachment(int slot) {
        switch (slot) {
            case 0:
                return talkScript;
            case 1:
                return deathScript;
            case 2:
                return slotTwo;
            case 3:
                return slotThree;
            default:
                return null;
        }
    }

    public void load(DataInputStream stream) throws IOException {
        // Reads fields in exactly the order save writes them; any change to one side must be
        // mirrored in the other.
        short kind = stream.readShort();
        template = WorldManager.getInstance()
                .getSpriteById(kind);
        // Masked so the byte reads back as 0 to 255, matching save, which writes only the low 8
        // bits.
        levelIndex = stream.readByte() & 255;
        worldX = stream.readShort();
        worldY = stream.readShort();
        direction = stream.readByte();
        label = stream.readUTF();
        ally = stream.readBoolean();
        hostile = ally;
        enabled = stream.readBoolean();
        setHidden(stream.readBoolean());
        // Phase 2 and start() must come before applyStats so the mover is set; home is then taken
        // from the loaded position.
        phase = 2;
        start();
        applyStats();
        homePacked = worldX << 16 | worldY & 0xffff;
        talkScript = WorldManager.readNullableUtf(stream);
        deathScript = WorldManager.readNullableUtf(stream);
        slotTwo = WorldManager.readNullableUtf(stream);
        slotThree = WorldManager.readNullableUtf(stream);
        ready = stream.readBoolean();
        savedIndex = stream.readShort();
        // Optional block: the current sheet and anim are stashed in savedSheet and savedAnim
        // before the stored set is bound, so both are held until register releases them.
        if (stream.readBoolean()) {
            short animSet = stream.readShort();
            short anim = stream.readShort();
            frozen = stream.readBoolean();
            hasSaved = stream.readBoolean();
            savedSheet = frameTable;
            savedAnim = animId;
            AnimManager.getInstance().bindAnim(animSet, this);
            animId = anim;
            reset();
        }
    }

    public void save(DataOutputStream stream) throws IOException {
        stream.writeShort(template.kind);
        stream.writeByte(levelIndex & 255);
        // Non-ally monsters whose template is not visible and has a non-empty triggers list store
        // their home instead of their current position, so they reload at their spawn point.
        if (ally || template.visible
                || template.triggers == null
                || template.triggers.length == 0) {
            stream.writeShort(worldX);
            stream.writeShort(worldY);
        } else {
            stream.writeShort(homePacked >> 16 & '\uffff');
            stream.writeShort(homePacked & '\uffff');
        }

        stream.writeByte(direction);
        stream.writeUTF(label);
        stream.writeBoolean(ally);
        stream.writeBoolean(enabled);
        stream.writeBoolean(isHidden());
        WorldManager.writeNullableUtf(stream, talkScript);
        WorldManager.writeNullableUtf(stream, deathScript);
        WorldManager.writeNullableUtf(stream, slotTwo);
        WorldManager.writeNullableUtf(stream, slotThree);
        stream.writeBoolean(ready);
        stream.writeShort(savedIndex);
        if (savedSheet != null) {
            stream.writeBoolean(true);
            stream.writeShort(owner.index); // the bound set, which load() binds again
            stream.writeShort(animId);
            stream.writeBoolean(frozen);
            stream.writeBoolean(hasSaved);
        } else {
            stream.writeBoolean(false);
        }

    }

    public void takeDamage(Hero hero) {
        // Hits are ignored while removed, while the entry effect plays, when already dying (phase
        // 7) or during knockback (phase 5).
        if (!removed && !effectActive && phase != 7
                && phase != 5) {
            // A hit of 0 means a miss. Otherwise bit 31 flags a critical and the low 24 bits hold
            // raw damage.
            int hit = hero.rollCrit();
            if (hit == 0) {
                return; // 未命中
            }

            Game.gameScreen.countCombo();
            if (hero.attackEffect != null
                    && hero.attackEffect.canApplyTo(this)) {
                statusEffect = hero.attackEffect.copy();
            }

            critical = false;
            if ((hit >> 31 & 1) == 1) { // 最高位表示暴击
                critical = true;
            }

            // Example: raw 100 with defense 40 gives 100 - 20 = 80. A random value of +50 then adds
            // 80 * 50 / 500 = 8, giving 88, and -50 gives 72.
            int damage = (hit & 0xFFFFFF) - (defense >> 1); // 扣除一半防御
            // The random term scales damage by up to one tenth either way. A negative result
            // becomes 1; a result of exactly 0 is kept.
            damage = damage + (Game.randomRange(-50, 50) * damage)
                    / 500; // 伤害浮动 ±10%
            if (damage < 0) {
                damage = 1;
            }

            // Example: 80 becomes 120 at 1.5 times (80 * 3 / 2), or 160 when the hero's
            // critDamageBonus is non-zero.
            if (critical) {
                // 暴击：1.5 倍或 2 倍
                if (hero.critDamageBonus == 0) {
                    damage = damage * 3 / 2;
                } else {
                    damage *= 2;
                }
                Game.gameScreen.addBullet(this, damage, true);
                Game.gameScreen.requestQuake();
                Game.gameScreen.resetEffect();
            } else {
                Game.gameScreen.addBullet(this, damage, false);
            }

            hp -= damage;
            AchievementStore.getInstance().setLevel(damage);
            updateHealthPercent();

            if (hp <= 0) {
                idleFlag = false;
                // A template without a behaviour for phase 7 cannot die from damage; hp is held at
                // 1.
                if (template.getBehavior(7) == null) {
                    hp = 1; // 没有死亡动作时保留1点生命
                } else {
                    phase = 7; // 进入死亡阶段
                    start();
                    // For trigger-enabled templates, the death sprite is placed on the body and
                    // restarted so render plays it from the first frame.
                    if (template.triggersEnabled && summon
                            != null) {
                        summon.worldX = worldX;
                        summon.worldY = worldY;
                        summon.reset();
                    }
                }
            } else if (!noInterrupt && !template.playerSide && !flagR
                    && phase != 4 && phase != 5 && phase != 3
                    && template.getBehavior(4)
                            != null) {
                // Knockback (phase 5) is chosen only for a knockback skill and a non-zero phase 5
                // behaviour; otherwise a plain hit reaction resets the idle timer.
                if (hero.currentSkill != null
                        && hero.currentSkill.knockback
                        && template.getBehavior(5)
                                != null && !template.getBehavior(5).isZero()) {
                    phase = 5;
                    faceAttacker(hero);
                    start();
                } else {
                    phase = 4; // 普通受击
                    faceAttacker(hero);
                    idleFlag = false;
                    idleTime = 0;
                    start();
                }
            }
        }
    }

    /**
     * Same packed-hit decoding as takeDamage, but a critical always doubles, the interrupt check
     * skips flagR, and there is no knockback.
     */
    public void takeDamageFrom(Monster attacker) {
        if (!removed && !effectActive && phase != 7
                && phase != 5) {
            int hit = attacker.getBonusAttack(); // with its status-6 bonus, as Hero.hitBy takes it
            if (hit == 0) {
                return;
            }

            Game.gameScreen.countCombo();
            if (attacker.attackEffect != null
                    && attacker.attackEffect.canApplyTo(this)) {
                statusEffect = attacker.attackEffect.copy();
            }

            critical = false;
            if ((hit >> 31 & 1) == 1) {
                critical = true;
            }

            int damage = (hit & 0xFFFFFF) - (defense >> 1);
            damage = damage + (Game.randomRange(-50, 50) * damage)
                    / 500;
            if (damage < 0) {
                damage = 1;
            }

            if (critical) {
                // 2倍暴击
                damage <<= 1;
                Game.gameScreen.addBullet(this, damage, true);
                Game.gameScreen.requestQuake();
                Game.gameScreen.resetEffect();
            } else {
                Game.gameScreen.addBullet(this, damage, false);
            }

            hp -= damage;
            AchievementStore.getInstance()
                    .setLevel(damage);
            updateHealthPercent();

            if (hp <= 0) {
                idleFlag = false;
                if (template.getBehavior(7) == null) {
                    hp = 1;
                } else {
                    // The hero gains 5 spirit for the kill unless the attacker's template kind is
                    // 104 to 106.
                    if (attacker.template.kind < 104
                            || attacker.template.kind
                                    > 106) {
                        Game.hero.addSpirit(5);
                    }

                    phase = 7;
                    start();
                    if (template.triggersEnabled && summon
                            != null) {
                        summon.worldX = worldX;
                        summon.worldY = worldY;
                        summon.reset();
                    }
                }
            } else if (!noInterrupt && !template.playerSide
                    && phase != 4 && phase != 5 && phase != 3
                    && template.getBehavior(4)
                            != null) {
                phase = 4;
                faceAttacker(attacker);
                idleFlag = false;
                idleTime = 0;
                start();
            }
        }
    }

    /**
     * Unlike the other two paths, hits in phase 5 still land, and hp at or below 0 always enters
     * phase 7 if it has a death behaviour (without one hp is held at 1, as on the other paths).
     */
    void takeProjectileHit(ChaseSprite shot) {
        if (!removed && !effectActive && phase != 7) {
            int hit = shot.getShotDamage();
            if (hit == 0) {
                return; // 没有命中
            }

            // The shot's status effect is copied before the combo count, the reverse of the order
            // in the other two paths.
            if (shot.def.bounds != null
                    && shot.def.bounds.canApplyTo(this)) {
                statusEffect = shot.def.bounds.copy();
            }

            Game.gameScreen.countCombo();
            critical = false;
            if ((hit >> 31 & 1) == 1) { // 最高位表示暴击
                critical = true;
            }

            int damage = (hit & 0xFFFFFF) - (defense >> 1);
            damage = damage + (Game.randomRange(-50, 50) * damage)
                    / 500;
            if (damage < 0) {
                damage = 1;
            }

            if (critical) {
                // 2倍暴击
                damage <<= 1;
                Game.gameScreen.addBullet(this, damage, true);
                Game.gameScreen.requestQuake();
                Game.gameScreen.resetEffect();
            } else {
                Game.gameScreen.addBullet(this, damage, false);
            }

            AchievementStore.getInstance()
                    .setLevel(damage);
            hp -= damage; // 减少生命值
            updateHealthPercent();

            if (hp <= 0) {
                idleFlag = false;
                if (template.getBehavior(7) == null) {
                    hp = 1; // as on the other paths: no death behaviour, no death
                } else {
                    phase = 7;
                    start();
                    if (template.triggersEnabled && summon
                            != null) {
                        summon.worldX = worldX;
                        summon.worldY = worldY;
                        summon.reset();
                    }
                }
            } else if (!noInterrupt && !template.playerSide
                    && phase != 4 && phase != 3
                    && template.getBehavior(4)
                            != null) {
                phase = 4;
                idleFlag = false;
                idleTime = 0;
                start();
            }
        }
    }

    // 目标点超出模板的活动范围时停在原地
    private void updateTarget() {
        // An all-zero bounds box means unlimited. Edges count as outside: with boundsX 100 and
        // boundsW 50, only targetX 101 to 149 is allowed. An out-of-range target is dropped and
        // the monster stands (phase 2).
        if ((worldX != targetX || worldY != targetY) && (template.boundsX != 0
                || template.boundsY != 0 || template.boundsW != 0
                || template.boundsH != 0) && (targetX <= template.boundsX
                || targetX >= template.boundsX + template.boundsW || targetY
                        <= template.boundsY
                || targetY >= template.boundsY + template.boundsH)) {
            targetX = worldX;
            targetY = worldY;
            phase = 2;
            start();
        }
    }

    private void performAction() {
        // The current behaviour runs first and may set stepSize; with no step and no parent there
        // is nothing to move.
        mover.apply(this);
        if (stepSize != 0 || hasParent()) {
            moveToward(this, direction, stepSize);
            // When inactive, the computed target is discarded so the monster stays put for this
            // step.
            if (inactive) {
                targetX = worldX;
                targetY = worldY;
            }
            updateTarget();
        } else {
            return;
        }
        // Invincible templates skip the world collision check and are moved straight on their draw
        // layer; others go through the tile map, which receives the side flags.
        if (!template.invincible && !WorldManager.getInstance()
                .canMoveTo(this, targetX, targetY)) {
            return;
        }
        if (template.invincible) {
            if (template.playerSide) {
                Game.topLayer.moveTo(this, targetX, targetY);
            } else if (template.enemySide) {
                Game.middleLayer.moveTo(this, targetX, targetY);
            } else {
                Game.groundLayer.moveTo(this, targetX, targetY);
            }
        } else {
            Game.tileMap.moveEntity(this, direction, worldX, worldY,
                    targetX, targetY, template.playerSide,
                    template.enemySide);
        }
    }

    // 主角贴近并面向该怪物时显示头顶提示图标
    private void updateInRange() {
        // The moving field serves here as the in-range flag for the prompt icon. It is cleared
        // while a global script runs, for ally monsters, when disabled and when no slot 0 script
        // is attached.
        if (Game.currentScript != null && !Game.currentScript.isDone()) {
            moving = false;
        } else if (!ally && enabled) {
            if (getAttachment(0) == null) {
                moving = false;
            } else {
                int facing = Game.hero.direction;
                int dx = worldX - Game.hero.worldX;
                int dy = worldY - Game.hero.worldY;
                // The monster must lie within a 16-pixel box on the side the hero faces: 0 up (dy
                // -16 to 0), 1 down (dy 0 to 16), 2 left (dx -16 to 0), 3 right (dx 0 to 16), with
                // the other axis in -16 to 15.
                if (facing == 0 && dx >= -16 && dx < 16 && dy >= -16
                        && dy <= 0
                        || facing == 1 && dx >= -16 && dx < 16 && dy <= 16
                        && dy >= 0 || facing == 2 && dy >= -16 && dy < 16
                        && dx >= -16 && dx <= 0 || facing == 3 && dy >= -16
                        && dy < 16 && dx <= 16 && dx >= 0) {
                    // The icon is placed and restarted only when the flag turns on, so it is not
                    // reset on every tick while the hero stays in range.
                    if (!moving) {
                        moving = true;
                        Rect bounds = WorldManager.getInstance().entityBounds;
                        fillHitBounds(bounds);
                        Game.gameScreen.iconSprite.worldX = worldX;
                        Game.gameScreen.iconSprite.worldY = worldY - bounds.height();
                        Game.gameScreen.iconSprite.resetAnim();
                    }
                } else {
                    moving = false;
                }

            }
        } else {
            moving = false;
        }
    }

    @Override
    public void onStart() {
        // Each phase number selects the template behaviour that drives that phase.
        mover = template.getBehavior(phase);
    }

    @Override
    public void onTick() {
        // Nothing runs while the mobile blackout is on, or for ally monsters during the hero's
        // super skill. The monster also needs to be enabled, have no saved sheet and no entry
        // effect playing.
        if ((!Game.gameScreen.mobileOption || !Game.gameScreen.blackoutOn) && (
                !ally || !Game.hero.inSuperSkill)) {
            if (enabled && savedSheet
                    == null && !effectActive) {
                // The frozen flag is set by restart when the phase-7 animation ends.
                if (isFrozen()) { // 已死亡
                    if (ally && Game.hero.attackEffect
                            != null
                            && Game.hero.attackEffect.type
                            == 4
                            && Game.hero.attackEffect.isActive()) {
                        Game.hero.attackEffect
                                .applyOnStart((RoutedSprite) null);
                    }

                    // Death handling waits while another global script runs, but only if this
                    // monster has a death script to start.
                    if (Game.currentScript == null
                            || Game.currentScript.isDone()
                            || deathScript == null) {
                        Game.gameScreen.hideHud = false;
                        if (ally) {
                            Game.addCounter("杀死敌人", 1);
                        }

                        // The dying flag is set before the death script runs, and dropLoot()
                        // runs in this same pass.
                        setDying(true);
                        // For trigger-enabled templates the kill position is stored in script
                        // variables and the time since spawnTime is recorded in whole seconds.
                        if (template.triggersEnabled) {
                            Game.setVariable("BOSSX", worldX);
                            Game.setVariable("BOSSY", worldY);
                            WorldManager.getInstance().clearWorld();
                            Game.gameScreen.endCombo();
                            AchievementStore.getInstance()
                                    .recordBossKill(this, (int) (System.currentTimeMillis() - spawnTime) / 1000);
                        }

                        dropLoot(); // 经验与掉落
                        // The death script restarts from the beginning and runs once; if it is not
                        // finished, it becomes the global script so later ticks continue it.
                        if (deathScript != null) {
                            deathScript.reset();
                            deathScript.run();
                            if (!deathScript.isDone()) { // 死亡脚本未执行完时交给全局继续执行
                                Game.currentScript = deathScript;
                            }
                        }
                    }
                } else {
                    updateInRange();

                    // Inactive status effects of type 2 or 3 are dropped; other types stay
                    // attached.
                    if (statusEffect != null && !statusEffect.active
                            && (statusEffect.type == 2 || statusEffect.type
                                    == 3)) {
                        statusEffect = null;
                    }

                    refreshParent();
                    tickStatusEffect();
                    if (!flagR) {
                        // Template AI runs in two cases. Ally monsters need the hero outside a
                        // super skill, the screen started and not loading a save, and no phase 3,
                        // 5 or 7 (non-trigger templates also exclude phase 4). Non-ally monsters
                        // need a non-visible template and not being the screen's target entity.
                        if (!Game.hero.inSuperSkill && !template.triggersEnabled
                                && Game.gameScreen.startFrame != 0L
                                && !Game.gameScreen.loadingSave && phase != 4
                                && phase != 7 && phase != 3 && phase != 5
                                && ally || !Game.hero.inSuperSkill
                                        && template.triggersEnabled
                                        && Game.gameScreen.startFrame
                                                != 0L && !Game.gameScreen.loadingSave
                                        && phase != 7 && phase != 3
                                        && phase != 5 && ally
                                || !ally && !template.visible
                                        && Game.gameScreen.targetEntity != this) {
                            // spawnTime is taken on the first AI update and later measures the
                            // boss kill time.
                            if (spawnTime == 0L) {
                                spawnTime = System.currentTimeMillis();
                            }

                            template.update(this);
                        }

                        // Movement uses one mode per tick: route steering, then segment advance,
                        // else a single step from performAction.
                        if (routing) {
                            mover.apply(this);
                            steer(template.playerSide, false);
                        } else if (segmentsSet) {
                            mover.apply(this);
                            advance(template.playerSide,
                                    false);
                        } else {
                            performAction();
                        }

                    }
                }
            }
        }
    }

    // 帧变化时执行该帧绑定的指令
    @Override
    public void tick() {
        // Commands fire only on a frame change, so a frame lasting several ticks runs its command
        // once.
        byte lastFrame = frameIndex;
        update();
        if (frameIndex != lastFrame) {
            int command = mover.nextIndex(progress, frameIndex);
            if (command >= 0) {
                Game.gameScreen.runCommand(command);
            }
        }
    }

    @Override
    void restart() {
        // Runs when an animation ends. Hit and knockback phases return to standing; other live
        // phases loop their animation.
        mover.apply(this);
        if (phase != 7 && !isFrozen()) {
            if (phase == 4 || phase == 5) {
                phase = 2; // 受击结束后恢复站立
                start();
            } else {
                resetAnim();
            }
        } else {
            // The end of the death animation, or an already frozen monster, sets the frozen flag
            // that onTick treats as dead.
            setFrozen(true);
            idleFlag = false;
        }
    }

    @Override
    void activate(boolean rebind) {
        int facingRight = 0;
        if (rebind) {
            AnimManager.getInstance().bindAnim(mover.step, this);
        }
        // Behaviours with more than one variant use variant 1 when the hero is at or to the right
        // of the monster, else 0; the animation then comes from direction and variant.
        if (mover.count > 1) {
            progress = Game.hero.worldX >= worldX ? 1 : facingRight;
        } else {
            progress = 0;
        }
        animId = mover.lookup(direction, progress);
        resetAnim();
    }

    @Override
    public void onEnd() {
        if (template.playerSide) {
            Game.topLayer.moveTo(this, worldX, worldY);
        } else if (template.enemySide) {
            Game.middleLayer.moveTo(this, worldX, worldY);
        } else {
            Game.groundLayer.moveTo(this, worldX, worldY);
        }

    }

    @Override
    public void fillFrameBounds(Rect rect) {
        if (subSprite != null) {
            subSprite.frameTable.getFrameRect(subSprite.animId,
                    subSprite.frameIndex, rect);
        } else {
            frameTable.getFrameRect(animId, frameIndex, rect);
        }
    }

    // 转向攻击者
    public void faceAttacker(RoutedSprite sprite) {
        // Flips to the opposite direction so the monster faces the attacker: 0 and 1 swap, 2 and 3
        // swap. Example: an attacker facing right (3) makes the monster face left (2).
        if (sprite.direction == 0 || sprite.direction == 2) {
            direction = sprite.direction + 1;
        } else {
            direction = sprite.direction - 1;
        }
    }

    // 离开所在的绘制层（ScriptRunner 激活时加入的那一层）
    public void deactivate() {
        if (template.playerSide) {
            Game.topLayer.remove(this);
        } else if (template.enemySide) {
            Game.middleLayer.remove(this);
        } else {
            Game.groundLayer.remove(this);
        }
    }

    // 复活并回到出生点
    public void revive() {
        statusEffect = null;
        flagR = false;
        phase = 2;
        hp = maxHp;
        // Home is unpacked as unsigned 16-bit halves, so the position is restored within 0 to
        // 65535.
        worldX = homePacked >> 16 & '\uffff';
        worldY = homePacked & '\uffff';
        setFrozen(false);
        setDying(false);
        start();
        // The layer is chosen by the same side flags as deactivate and addToLayer, so a revived
        // monster returns to the layer it left.
        if (template.playerSide) {
            Game.topLayer.add(this);
        } else if (template.enemySide) {
            Game.middleLayer.add(this);
        } else {
            Game.groundLayer.add(this);
        }

    }

    public void refreshParent() {
        // A parent is looked up only while standing in phase 2, and is kept once found until
        // recording is turned off.
        if (WorldManager.recordingEnabled && parentNode == null && phase == 2) {
            parentNode = WorldManager.getInstance().findCollidingEntity(this);
        } else if (!WorldManager.recordingEnabled) {
            parentNode = null;
        }
    }

    public void addToLayer() {
        if (template.playerSide) {
            Game.topLayer.add(this);
        } else if (template.enemySide) {
            Game.middleLayer.add(this);
        } else {
            Game.groundLayer.add(this);
        }

    }

    public void setLocked(boolean value) {
        if (value) {
            flags |= 1;
        } else {
            flags &= 0xfe;
        }

    }

    public void placeAt(int x, int y) {
        if (template.playerSide) {
            Game.topLayer.moveTo(this, x, y);
        } else if (template.enemySide) {
            Game.middleLayer.moveTo(this, x, y);
        } else {
            Game.groundLayer.moveTo(this, x, y);
        }

    }

    // 按格子寻路，找到方向时开始行走
    public void pathTo(int x, int y) {
        // Pathing works on 16-pixel tiles. A result of 10 leaves the monster as it is; any other
        // result becomes the direction and starts walking (phase 1).
        int dir = Game.tileMap.findPathDirection(this,
                worldX >> 4, worldY >> 4, x >> 4, y >> 4,
                template.invincible);
        if (dir != 10) {
            direction = dir;
            phase = 1;
            start();
        }
    }

    public void chaseAt(int x, int y) {
        if (template.playerSide) {
            Game.topLayer.moveTo(this, x, y);
        } else if (template.enemySide) {
            Game.middleLayer.moveTo(this, x, y);
        } else {
            Game.groundLayer.moveTo(this, x, y);
        }

    }

    // 向指定位置移动，距离不足一步时直接对齐
    public void moveToward(int x, int y) {
        int dx = x - worldX;
        int dy = y - worldY;
        if (dx == 0 && dy == 0) {
            if (phase != 2) {
                phase = 2;
                start();
            }
        } else {
            // An axis closer than one step is snapped to the exact target and treated as done.
            // Example: stepSize 4 and dx 3 moves straight onto x, then only dy is left.
            if (Math.abs(dx) < stepSize && dx != 0) {
                targetX = x;
                targetY = worldY;
                chaseAt(targetX, targetY);
                dx = 0;
            }

            if (Math.abs(dy) < stepSize && dy != 0) {
                targetY = y;
                targetX = worldX;
                chaseAt(targetX, targetY);
                dy = 0;
            }

            if (dx == 0 && dy == 0) {
                if (phase != 2) {
                    phase = 2;
                    start();
                }
            } else if (dx != 0) {
                int newDirection = worldX < x ? 3 : 2; // 3=右,2=左
                if (newDirection != direction) {
                    direction = newDirection;
                    updateDirection();
                }
            } else if (dy != 0) {
                int newDirection = worldY < y ? 1 : 0; // 1=下,0=上
                if (newDirection != direction) {
                    direction = newDirection;
                    updateDirection();
                }
            }

        }
    }

    boolean canReach(int dir) {
        boolean reachable = false;
        // The idle behaviour's step for the direction is 0 when that direction is not allowed. A
        // true result needs a walkable target tile and, unless invincible, a free world position.
        // targetX and targetY are left at the probed point.
        int step = template.idleBehavior.select(dir);
        if (step != 0) {
            moveToward(this, dir, step);
            if (Game.tileMap.isWalkable(targetX >> 4, targetY >> 4)) {
                reachable = template.invincible
                        ? true
                        : WorldManager.getInstance()
                                .canMoveTo(this, targetX, targetY);
            }
        }
        return reachable;
    }

    @Override
    public void moveToward(RoutedSprite sprite, int dir, int step) {
        // Facing mode 1 turns the four directions into diagonals: 0 up-left, 1 down-right, 2
        // down-left, 3 up-right. Other direction values leave the target unchanged.
        if (template.facing
                == 1) { // 斜向移动
            switch (dir) {
                case 0:
                    targetY = worldY - step;
                    targetX = worldX - step;
                    break;
                case 1:
                    targetY = worldY + step;
                    targetX = worldX + step;
                    break;
                case 2:
                    targetY = worldY + step;
                    targetX = worldX - step;
                    break;
                case 3:
                    targetY = worldY - step;
                    targetX = worldX + step;
            }
        } else {
            super.moveToward(sprite, dir, step);
        }

    }

    // 随机选择一个可走的方向
    void wander() {
        int dir = direction;
        int remaining = 4; // 未尝试的方向数量
        int tried = 0; // 已尝试方向位掩码

        int attempt;
        int pick;
        int seen;
        // Each attempt takes the current direction only if it is reachable and a 30 percent roll
        // passes. Otherwise it is marked tried and the next is chosen by rank among untried
        // directions.
        for (attempt = 0; attempt < 4; ++attempt) {
            if (canReach(dir)
                    && Game.randomRange(0, 100) < 30) {
                direction = dir;
                phase = 1;
                start();
                return;
            }

            // Example: with only direction 1 tried, pick 2 scans 0, 2, 3 and selects 2. After four
            // failed attempts the monster stands (phase 2).
            tried |= 1 << dir;
            pick = Game.randomRange(1, remaining--);
            seen = 0;

            for (int candidate = 0; candidate < 4; ++candidate) {
                if ((1 << candidate & tried) == 0
                        && ++seen == pick) {
                    dir = candidate;
                }
            }
        }

        phase = 2;
        start();
    }

    public int getBonusAttack() {
        int value = attack;
        if (statusType == 6
                && bonusPercent > 0) {
            // Example: attack 40 with statusType 6 and bonusPercent 25 gives 40 + 25 * 40 / 100 =
            // 50.
            value += bonusPercent * value / 100;
        }

        return value;
    }

    @Override
    public void render(javax.microedition.lcdui.Graphics g, int offsetX, int offsetY) {
        // A sub-sprite is drawn and ticked before the body, and effectIndex counts down once per
        // render while one is attached.
        if (subSprite != null) {
            subSprite.worldX = worldX;
            subSprite.worldY = worldY;
            subSprite.render(g, offsetX, offsetY);
            subSprite.tick();
            --effectIndex;
            fillFrameBounds(scratchRect);
        }

        if (!offscreen
                && enabled) {
            if (effectActive) { // 先播完出场特效
                effectSprite.worldX = worldX;
                effectSprite.worldY = worldY;
                effectSprite.renderAt(g, offsetX, offsetY);
                // Until the entry effect reaches its last tick, render returns after drawing it,
                // so the monster's own frame stays hidden.
                if (!effectSprite.isAtLastTick()) {
                    effectSprite.advanceTick();
                    return;
                }

                effectActive = false;
                effectSprite.resetAnim();
            }

            // A non-blocking status effect paints in place of the body. A blocking or absent
            // effect lets the body and status icon draw, with any effect painted on top.
            if (statusEffect != null
                    && !statusEffect.isBlocking()) {
                statusEffect.paint(g, this);
            } else {
                renderAt(g, offsetX, offsetY);
                drawStatus(g, offsetX, offsetY);
                if (statusEffect != null) {
                    statusEffect.paint(g, this);
                }

                // The boss death sprite plays once during phase 7; effectIdle is set when it
                // reaches its last tick, or at once if the sprite is missing.
                if (template.triggersEnabled && phase == 7 && !effectIdle) {
                    if (summon == null) {
                        effectIdle = true;
                    } else {
                        summon.render(g, offsetX, offsetY);
                        summon.advanceTick();
                        if (summon.isAtLastTick()) {
                            effectIdle = true;
                        }
                    }
                }

            }
        }
    }

    public void setDying(boolean value) {
        if (value) {
            flags |= 128;
        } else {
            flags &= 0x7f;
        }

    }

    public void setBlocked(boolean value) {
        if (value) {
            flags |= 2;
        } else {
            flags &= 0xfd;
        }

    }

    public void setSwimming(boolean value) {
        if (value) {
            flags |= 4;
        } else {
            flags &= 0xfb;
        }

    }

    public void setFrozen(boolean value) {
        if (value) {
            flags |= 0x10;
        } else {
            flags &= 0xef;
        }

    }

    public void setHealth(int value) {
        if (value <= 0) {
            hpPercent = 0;
            hp = 0;
        } else {
            // A positive value becomes both current and maximum hp, so the percentage is always
            // 100 here.
            maxHp = hp = value;
            hpPercent = hp * 100 / maxHp;
        }
    }

    public boolean isLocked() {
        return (flags & 1) == 1;
    }

    public boolean isBlocked() {
        return (flags >> 1 & 1) == 1;
    }

    // 根据当前生命值计算血量百分比
    public void updateHealthPercent() {
        if (hp < 0) {
            hpPercent = 0;
        } else {
            // Integer percentage, rounded down: 37 of 120 hp gives 30.
            hpPercent = hp * 100 / maxHp;
        }

    }

    public boolean isState(int value) {
        return state == value;
    }

    public void setState(int value) {
        if (state != value) {
            state = value;
        }

    }

    public boolean isSwimming() {
        return (flags >> 2 & 1) == 1;
    }

    // 召唤出的分身死亡后直接释放，其余怪物进入复活队列
    public boolean canRespawn() {
        return !summoned;
    }

    // AI 动作等当前动画播完一轮（最后一帧的最后一个 tick）才算完成
    public boolean isReady() {
        return isAtLastTick();
    }

    public boolean isDying() {
        return (flags >> 7 & 1) == 1;
    }

    public boolean isStunned() {
        return (flags >> 6 & 1) == 1;
    }

    public boolean isHidden() {
        return (flags >> 5 & 1) == 1;
    }

    public boolean isFrozen() {
        return (flags >> 4 & 1) == 1;
    }

    public void setHidden(boolean value) {
        if (value) {
            flags |= 32;
        } else {
            flags &= 0xdf;
        }

    }

    public void setStunned(boolean value) {
        if (value) {
            flags |= 64;
        } else {
            flags &= 0xbf;
        }

    }

    private void tickStatusEffect() {
        // Effects tick only while the monster is alive.
        if (hp > 0
                && statusEffect != null) {
            statusEffect.applyEachTick(this);
        }

    }

    // 去掉 other 仍在使用的图片编号，剩余的向前排列
    private short[] filterUnusedImages(Monster other, short[] images) {
        // The result has the same length as the input, with kept ids packed at the front and zeros
        // after. Example: {5, 7, 9} with 7 in use gives {5, 9, 0}; register treats 0 as an empty
        // slot.
        short[] kept = new short[images.length];
        // The other monster's bound anim set lists either a single image or an array of images.
        AnimEntry entry = (AnimEntry) AnimManager.getInstance().table.get((short) other.owner.index);
        if (entry.isSingle) {
            int count = 0;

            for (int index = 0, length = images.length; index < length; ++index) {
                if (images[index] != entry.imageId) {
                    kept[count] = images[index];
                    count++;
                }
            }
        } else {
            short[] used = entry.imageIds;
            int count = 0;

            for (int index = 0, length = images.length; index < length; ++index) {
                boolean free = true;

                for (int usedIndex = 0; usedIndex < used.length; ++usedIndex) {
                    if (images[index] == used[usedIndex]) {
                        free = false;
                        break;
                    }
                }

                if (free) {
                    kept[count] = images[index];
                    count++;
                }
            }
        }

        return kept;
    }

    private void drawStatus(javax.microedition.lcdui.Graphics g, int offsetX, int offsetY) {
        if (!ally) {
            // 状态图标图片横向分为 5 格
            int iconWidth = statusImage.getWidth() / 5;
            int iconHeight = statusImage.getHeight();
            Rect bounds = WorldManager.getInstance().entityBounds;
            fillHitBounds(bounds);
            int x = worldX - offsetX;
            int y = worldY - offsetY;
            if (isLocked()) {
                GfxUtil.drawImageClipped(g, statusImage, x - (iconWidth >> 1), y - bounds.height() - iconHeight, iconWidth, 0, iconWidth, iconHeight);
                return;
            }

            if (isSwimming()) {
                GfxUtil.drawImageClipped(g, statusImage, x - (iconWidth >> 1), y - bounds.height() - iconHeight, iconWidth << 1, 0, iconWidth, iconHeight);
                return;
            }

            if (isBlocked()) {
                GfxUtil.drawImageClipped(g, statusImage, x - (iconWidth >> 1), y - bounds.height() - iconHeight, 0, 0, iconWidth, iconHeight);
                return;
            }

            if (template.power != 0) {
                GfxUtil.drawImageClipped(g, statusImage, x - (iconWidth >> 1), y - bounds.height() - iconHeight, iconWidth << 2, 0, iconWidth, iconHeight);
                return;
            }

            if (template.flying) {
                GfxUtil.drawImageClipped(g, statusImage, x - (iconWidth >> 1), y - bounds.height() - iconHeight, iconWidth * 3, 0, iconWidth, iconHeight);
                return;
            }

            // With no state icon, a monster in range shows the shared prompt icon placed by
            // updateInRange, advanced one tick per frame.
            if (moving) {
                Game.gameScreen.iconSprite.worldX = worldX;
                Game.gameScreen.iconSprite.worldY = worldY - bounds.height();
                Game.gameScreen.iconSprite.render(g, offsetX, offsetY);
                Game.gameScreen.iconSprite.advanceTick();
                if (Game.gameScreen.iconSprite.isAtLastTick()) {

                }
            }
        }
    }

    // 经验与掉落
    private void dropLoot() {
        // A lootMode of 0 turns off all experience and drops.
        if (Game.tileMap.lootMode != 0) {
            Hero hero = Game.hero;
            // expReward holds the experience reward here; the exp boost triples it.
            int exp = expReward;
            if (PurchaseScreen.exp3xBought) {
                exp *= 3;
            }
            // Example: a base reward of 50 tripled to 150 gives 30 when the hero is 10 or more
            // levels above levelIndex.
            if (hero.getLevel() - levelIndex >= 10) {
                hero.addExp(exp / 5); // 等级高出 10 级以上时只得五分之一
            } else {
                hero.addExp(exp);
            }
            int coins = template.coins;
            int rest;
            // Coins gain one percent and are dropped in chunks of 400, each as effect id 1000 +
            // amount. Example: 1000 coins gives 1010, so two 1400 drops, then one of 1210.
            for (rest = coins + coins / 100; rest > 400; rest -= 400) {
                Game.tileMap.addEffect((short) 1400, worldX, worldY, 80, 160);
            }
            if (rest > 0) {
                Game.tileMap.addEffect((short) (rest + 1000), worldX, worldY, 80, 160);
            }
            // 掉落表每 5 个一组：[0]物品，[2]几率，[3]最低等级，[4]最高等级（0 表示不限）
            int length = template.hitFrames.length;
            for (int index = 0; index < length; index += 5) {
                if ((template.hitFrames[index + 3] == 0 || levelIndex >= template.hitFrames[index + 3])
                        && (template.hitFrames[index + 4] == 0 || levelIndex <= template.hitFrames[index + 4])) {
                    int roll = Game.randomRange(0, 100);
                    // The roll is reduced by the hero's dropRate percent before it is compared
                    // with the chance. Example: roll 60 with dropRate 25 gives 45, so the item
                    // drops if its chance is at least 45.
                    if (roll - Game.hero.dropRate * roll / 100 <= template.hitFrames[index + 2]) {
                        short itemId = template.hitFrames[index];
                        Item def = Game.getItemTemplate(template.hitFrames[index]);
                        Game.tileMap.addEffect(itemId, worldX, worldY, def.drawX, def.drawY);
                    }
                }
            }
        }
    }

    @Override
    public void register() {
        // The boss death sprite is registered and released first, whatever the template.
        if (summon != null) {
            summon.register();
            summon = null;
        }

        // Nothing is released for the four shared screen effect templates or for idle behaviour
        // mode 1; other monsters return to standing and free their images and animation data.
        if (template != null && template != Game.gameScreen.effectMain
                && template != Game.gameScreen.effectA
                && template != Game.gameScreen.effectB
                && template != Game.gameScreen.effectC
                && template.idleBehavior.mode != 1) {
            phase = 2;
            start();
            WorldManager world = WorldManager.getInstance();
            AnimEntry entry = (AnimEntry) AnimManager.getInstance().table.get((short) owner.index);
            short[] images;
            if (entry.isSingle) {
                images = new short[]{entry.imageId};
            } else {
                images = entry.imageIds;
            }

            // 没有其他怪物使用同一模板时才释放图片
            boolean unique = true;

            // Any other entity sharing this template keeps every image in place.
            for (int index = 0, count = world.entityByName.size(); index < count; ++index) {
                Monster other = world.entityList[index];
                if (other != this && other.template != null
                        && other.template == template) {
                    unique = false;
                    break;
                }
            }

            if (unique) {
                for (int index = 0, count = world.entityByName.size(); index < count; ++index) {
                    Monster other = world.entityList[index];
                    if (other != this
                            && other.template != null) {
                        // Images still used by any other entity's anim set are removed; once the
                        // list is empty (first slot 0) no further filtering is needed.
                        images = filterUnusedImages(other, images);
                        if (images[0] == 0) {
                            break;
                        }
                    }
                }

                for (int index = 0, length = images.length; index < length; ++index) {
                    if (images[index] != 0) {
                        ImageBank.getInstance().evict(images[index]);
                    }
                }
            }

            // The template is cleared last because the steps above still read it.
            template = null;
            AnimManager.getInstance().release(frameTable);
            if (savedSheet != null) {
                AnimManager.getInstance()
                        .releaseAnimData(savedSheet);
                AnimManager.getInstance()
                        .releaseAnimData(frameTable);
            }
        }
    }

}
