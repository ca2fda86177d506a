/*
 * Holds one owned copy of an item: a template reference, plus a level, a stored count, bonus
 * attributes granted by other items and optional extra effect entries. It turns the template's
 * binary effect list into hero stat changes, display text or stat arrays. Each method that walks
 * effects re-seats the single static reader on the template payload, reads a leading short count
 * and dispatches every entry by its type short to a handler that reads that entry's data. Entries
 * in extraData follow in the same form. Install and uninstall handlers largely mirror each other
 * so that applyPassive and unapply cancel, and readFrom and writeTo must keep the same field
 * order.
 */
package com.game.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An inventory item instance: a reference to its item template plus
 * per-instance state such as level, bonus attributes and extra effects.
 */
public class ItemInstance {

    /** Item template this instance refers to */
    public Item template;

    /** Item level (upgrade tier), starts at 1 */
    public short level = 1;

    /** Per-instance value stored with the item when saving */
    public int stackCount = 1;

    /** Id of the item whose effects were applied to this instance (-1 = none) */
    short appliedItemId = -1;

    /** Per-instance bonus attributes */
    int attackBonus;       // added to hero equipAttack
    int defenseBonus;      // added to hero equipDefense
    int critBonus;         // added to hero equipCritical
    int dodgeBonus;        // added to hero equipDodge
    /**
     * These three recovery-style bonuses are saved as one unsigned byte each, so only 0 to 255
     * survives a save and load; the other bonuses are saved as shorts.
     */
    int qiRecoveryBonus;        // added to hero qiRecovery
    int dropRateBonus;         // added to hero dropRate (2/5 of it)
    int spiritRecoveryBonus;        // added to hero spiritRecovery
    int qiRegenBonus;       // added to hero qiRegen

    /** Number of extra effects and their encoded data */
    public int extraLength;
    /**
     * Holds extraLength entries in the same size, type, data form as the template payload, without
     * a leading count; packBuff writes one such entry.
     */
    public byte[] extraData;

    // ---- static tables ----
    static final int[] effectCodes = {4, 5, 8, 9, 10};
    static final byte[][] paramBytes = {
            {0, 0, 0, 35}, {0, 0, 0, 15}, {0, 0, 0, 1}, {0, 0, 0, 1}, {0, 0, 0, 1}
    };
    static final int[] indexes = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    static boolean enabled;
    static int slotA;
    static int slotB;
    static int slotC;
    static int slotD;

    /** Shared reader for effect data. */
    private static ByteReader reader = new ByteReader();
    /** Shared empty instance. */
    static ItemInstance emptyItem = new ItemInstance();
    /** Maps the upper nibble of a palette entry to a frame slot. */
    final short[] frameSlots = {0, 0, 2, 0, 0, 1};

    /** Empty constructor for deserialization. */
    public ItemInstance() {
    }

    /**
     * Does nothing here; applyTargetEffect type 23 passes its int to this method, so that entry
     * only moves the reader past its value.
     */
    public void onFrame(int cur) {}

    /** Construct with an explicit item template. */
    public ItemInstance(Item prototype) {
        this.template = prototype;
    }

    /** Construct by looking up the item template from Game. */
    public ItemInstance(short type) {
        // Game.getItemTemplate resolves the id; readFromTyped uses the same lookup when loading a
        // saved item.
        this.template = Game.getItemTemplate(type);
    }

    // ==========================================================
    // Effect dispatch methods

    private String describeQiGain(ByteReader in) {
        // Each describe handler reads the same int its apply counterpart would, so the reader
        // advances identically whether an entry is described or applied; the result is a label
        // followed by the number.
        return "增加真气 " + in.readInt();
    }

    /**
     * Install handlers add to the hero's equip totals, and their decrease twins subtract the
     * amount read from the same entry, which is what lets unapply undo applyPassive.
     */
    private void increaseEquipAttack(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.equipAttack += amount;
    }

    private void decreaseEquipAttack(ByteReader in) {
        int amount = in.readInt();
        Game.hero.equipAttack -= amount;
    }

    /**
     * Use handlers raise base stats permanently; no uninstall path subtracts these amounts again.
     */
    private void increaseBaseAttack(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.baseAttack += amount;
    }

    private String describeAttack(ByteReader in) {
        // The template value is shown with this instance's own attackBonus added, so a base of 50
        // with a bonus of 10 displays 60; defense and critical are shown the same way with their
        // bonuses.
        return "攻击力 " + (in.readInt() + attackBonus);
    }

    private void increaseEquipDefense(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.equipDefense += amount;
    }

    private void decreaseEquipDefense(ByteReader in) {
        int amount = in.readInt();
        Game.hero.equipDefense -= amount;
    }

    private void increaseBaseDefense(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.baseDefense += amount;
    }

    private String describeDefense(ByteReader in) {
        return "防御力 " + (in.readInt() + defenseBonus);
    }

    private void increaseEquipCritical(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.equipCritical += amount;
    }

    private void decreaseEquipCritical(ByteReader in) {
        int amount = in.readInt();
        Game.hero.equipCritical -= amount;
    }

    private void increaseBaseCritical(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.baseCritical += amount;
    }

    private String describeCritical(ByteReader in) {
        return "增加暴击 " + (in.readInt() + critBonus);
    }

    private void increaseEquipHit(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.equipHit += amount;
    }

    private void decreaseEquipHit(ByteReader in) {
        int amount = in.readInt();
        Game.hero.equipHit -= amount;
    }

    private void increaseBaseHit(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.baseHit += amount;
    }

    private String describeHit(ByteReader in) {
        // Unlike attack, defense and critical, the hit and dodge descriptions show the raw
        // template value with no instance bonus added.
        return "增加命中 " + in.readInt();
    }

    private void increaseEquipDodge(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.equipDodge += amount;
    }

    private void decreaseEquipDodge(ByteReader in) {
        int amount = in.readInt();
        Game.hero.equipDodge -= amount;
    }

    private void setDivinePower(ByteReader in) {
        int amount = in.readInt();
        // Assigns rather than adds, so the most recently used item of this type decides the spirit
        // value.
        Game.hero.spirit = amount;
    }

    private String describeSpirit(ByteReader in) {
        return "增加神力 " + in.readInt();
    }

    private String describeMind(ByteReader in) {
        return "增加灵力 " + in.readInt();
    }

    private void increaseBaseDodge(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.baseDodge += amount;
        // The cap is applied after the addition: a base dodge of 95 plus 10 ends at 100.
        if (Game.hero.baseDodge > 100) {
            Game.hero.baseDodge = 100;
        }
    }

    private String describeDodge(ByteReader in) {
        return "增加闪避 " + in.readInt();
    }

    private void increaseSpeed(ByteReader in) {
        int amount = in.readInt();
        // Skill slot 1 and the mover are updated before speed itself is raised; decreaseSpeed
        // passes the negated amount in the same order so the two calls cancel.
        Game.hero.getSkillAt(1).onSelect(amount);
        Game.hero.mover.apply(Game.hero);
        Hero hero = Game.hero;
        hero.speed += amount;
    }

    private void decreaseSpeed(ByteReader in) {
        int amount = in.readInt();
        Game.hero.getSkillAt(1).onSelect(-amount);
        Game.hero.mover.apply(Game.hero);
        Game.hero.speed -= amount;
    }

    private String describeDropRate(ByteReader in) {
        return "掉宝率+ " + in.readInt();
    }

    private String describeEffect(ByteReader in, int type, int entrySize) {
        String result;
        // The type picks the label. Types 16, 17 and any type not listed throw. Type 12 yields an
        // empty string, which appendDescriptions prints without a separator. Type 19 skips
        // entrySize minus the 2 type bytes and yields null, so callers leave it out. entrySize
        // matters only for type 19.
        switch(type) {
            case 0:
                result = describeHealLife(in);
                break;
            case 1:
                result = describeFullLife();
                break;
            case 2:
                result = describeRestoreQi(in);
                break;
            case 3:
                result = describeFullQi();
                break;
            case 4:
                result = describeMaxLife(in);
                break;
            case 5:
                result = describeQiGain(in);
                break;
            case 6:
                result = describeAttack(in);
                break;
            case 7:
                result = describeDefense(in);
                break;
            case 8:
                result = describeCritical(in);
                break;
            case 9:
                result = describeHit(in);
                break;
            case 10:
                result = describeDodge(in);
                break;
            case 11:
                result = describeClearDebuff();
                break;
            case 12:
                result = "";
                break;
            case 13:
                result = describeSpeed(in);
                break;
            case 14:
                result = skipString(in);
                break;
            case 15:
                result = describeInstall(in);
                break;
            case 16:
            case 17:
            default:
                throw new RuntimeException("没有找到这个属性的描述:" + type + ";name" + this.template.nameChars);
            case 18:
                result = describeSkillData(in);
                break;
            case 19:
                in.skip(entrySize - 2);
                result = null;
                break;
            case 20:
                result = describeRevive();
                break;
            case 21:
                result = describeSpiritRecovery(in);
                break;
            case 23:
                result = describeMind(in);
                break;
            case 25:
                result = describeQiRegen(in);
                break;
            case 26:
                result = describeSpirit(in);
                break;
            case 27:
                result = describeQiRecovery(in);
                break;
            case 28:
                result = describeDropRate(in);
        }
        
        return result;
    }

    /**
     * Iterate through an effect op-list and invoke a per-effect callback on each entry.
     */
    private void applyTargetEffects(ItemInstance target, ByteReader reader, int count) {
        for (int i = 0; i < count; ++i) {
            // The size short is read and dropped because each handler knows its own data length;
            // an unknown type throws instead of being skipped, so every type in the list needs a
            // case in applyTargetEffect.
            reader.readShort();
            applyTargetEffect(reader, target);
        }

    }

    private void applyUseEffects(ByteReader in, int count) {
        for (int i = 0; i < count; i++) {
            // This is the same size-dropping loop as applyTargetEffects, but it dispatches to the
            // use handlers, which change the hero rather than a target item.
            in.readShort();
            applyUseEffect(in);
        }
    }

    private void appendDescriptions(ByteReader in, int count, StringBuffer text) {
        // A space follows a non-empty description unless it is the last entry, so types 12 and 19
        // add nothing; if the last entry yields null, the text still ends with the space added
        // after the entry before it.
        int last = count - 1;
        for (int i = 0; i < count; i++) {
            // The size short is read here and passed as entrySize; describeWithCode then reads the
            // type short that follows it.
            String description = describeWithCode(in, in.readShort());
            if (description != null) {
                text.append(description);
                if (description.length() > 0 && i != last) {
                    text.append(" ");
                }
            }
        }

    }

    /**
     * Iterate through an effect op-list and accumulate stats into the stat array.
     */
    private void collectStats(ByteReader reader, int count, int[] statArray) {
        for (int i = 0; i < count; ++i) {
            // The first short of each entry is its size, not its code; it becomes entrySize in
            // applyStatEffect, which reads the real type itself.
            int effectCode = reader.readShort();
            applyStatEffect(reader, statArray, effectCode);
        }

    }

    // ===== stat-array effect handlers =====
    private void addMaxLifeStat(ByteReader in, int[] stats) {
        // The stat slots are 0 attack, 1 defense, 2 max life, 3 max qi, 4 hit, 5 critical and 6
        // dodge, as written by the add*Stat handlers.
        stats[2] = in.readInt() + stats[2];
    }

    private void applyStatEffect(ByteReader in, int[] stats, int entrySize) {
        // The effect type is read here; entrySize is the entry size from the caller, and unknown types
        // skip size minus the 2 bytes of the type.
        switch(in.readShort()) {
            case 4:
                this.addMaxLifeStat(in, stats);
                break;
            case 5:
                this.addMaxQiStat(in, stats);
                break;
            case 6:
                this.addAttackStat(in, stats);
                break;
            case 7:
                this.addDefenseStat(in, stats);
                break;
            case 8:
                this.addCriticalStat(in, stats);
                break;
            case 9:
                this.addHitStat(in, stats);
                break;
            case 10:
                this.addDodgeStat(in, stats);
                break;
            case 15:
                // Type 15 is the upgrade table; only the tier chosen by level contributes, which
                // is how computeStats(forLevel) gives per-level numbers.
                this.collectTierStats(in, stats);
                break;
            default:
                in.skip(entrySize - 2);
        }

    }

    private void collectEffectStats(int[] stats) {
        // Only the template payload is read here; computeStats walks the extraData entries
        // afterwards with the same reader.
        reader.setData(this.template.payload);
        short count = reader.readShort();
        this.collectStats(reader, count, stats);
    }

    /**
     * Check if an effect code is in the range 4-7.
     */
    public static boolean isStatEffect(short type) {
        // In the dispatch tables above, types 4 to 7 are max life, max qi, attack and defense.
        return type >= 4 && type <= 7;
    }

    private String describeSpeed(ByteReader in) {
        return "增加速度 " + in.readInt();
    }

    private void applyBuff(ByteReader in) {
        // The whole status effect is parsed from the entry and becomes the hero's attackEffect,
        // replacing any earlier one.
        StatusEffect effect = new StatusEffect();
        effect.readFromBuffer(in);
        Game.hero.attackEffect = effect;
    }

    private void clearBuff(ByteReader in) {
        // The effect is parsed only to move the reader past its bytes; attackEffect is cleared
        // whatever it currently holds.
        StatusEffect effect = new StatusEffect();
        effect.readFromBuffer(in);
        Game.hero.attackEffect = null;
    }

    private void runScript(ByteReader in) {
        // The script named in the entry is reset and run at once; if it has not finished, it is
        // kept as Game.currentScript to continue later.
        String name = in.readString();
        ScriptRunner script = (ScriptRunner) Game.scripts.get(name);
        script.reset();
        script.run();
        if (!script.isDone()) {
            Game.currentScript = script;
        }
    }

    /**
     * Read a string from the buffer and discard it.
     */
    private String skipString(ByteReader in) {
        // Type 14 has no description text; its string is read only to keep the reader aligned with
        // the next entry.
        in.readString();
        return "";
    }

    private void applyInstall(ByteReader in) {
        // Install, uninstall and describe share one table walk, so the upgrade layout is parsed
        // the same way in each mode and only the per-effect action differs.
        walkUpgradeTier(in, 0);
    }

    private void applyUninstall(ByteReader in) {
        walkUpgradeTier(in, 1);
    }

    private String describeInstall(ByteReader in) {
        return walkUpgradeTier(in, 2);
    }

    /**
     * Apply one install (equip) effect.
     */
    private void applyInstallEffect(ByteReader in) {
        // Types 12, 13, 15 and 19 do more than add a number: they set a buff, change speed, apply
        // the current tier's install effects and swap frame images. Any type without a case
        // throws, naming the item kind and the item name.
        short type = in.readShort();
        switch(type) {
            case 4:
                increaseEquipMaxLife(in);
                break;
            case 5:
                increaseEquipMaxQi(in);
                break;
            case 6:
                increaseEquipAttack(in);
                break;
            case 7:
                increaseEquipDefense(in);
                break;
            case 8:
                increaseEquipCritical(in);
                break;
            case 9:
                increaseEquipHit(in);
                break;
            case 10:
                increaseEquipDodge(in);
                break;
            case 11:
            case 14:
            case 16:
            case 17:
            case 21:
            case 23:
            case 26:
            default:
                throw new RuntimeException("没有找到这个物品的安装效果:" + this.template.itemKind + ";效果=" + type + ";name=" + new String(this.template.nameChars));
            case 12:
                applyBuff(in);
                break;
            case 13:
                increaseSpeed(in);
                break;
            case 15:
                applyInstall(in);
                break;
            case 19:
                applyPaletteChange(in);
                break;
            case 22:
                increaseEquipSpecial(in);
                break;
            case 24:
                setEquipEffect(in);
                break;
            case 25:
                increaseQiRegen(in);
                break;
            case 27:
                increaseQiRecovery(in);
                break;
            case 28:
                increaseDropRate(in);
        }
    }

    private void increaseEquipSpecial(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.equipSpecial += amount;
    }

    /**
     * Apply use-mode effects (called when player uses item).
     */
    private void applyUseEffect(ByteReader in) {
        // Most use types change base stats or current resources. Type 15 upgrades this very item,
        // 18 converts items through a chance roll, 14 runs a script, and 26 sets spirit outright.
        short type = in.readShort();
        switch(type) {
            case 0:
                restoreLife(in);
                break;
            case 1:
                fillLife();
                break;
            case 2:
                restoreQi(in);
                break;
            case 3:
                fillQi();
                break;
            case 4:
                increaseBaseMaxLife(in);
                break;
            case 5:
                increaseBaseMaxQi(in);
                break;
            case 6:
                increaseBaseAttack(in);
                break;
            case 7:
                increaseBaseDefense(in);
                break;
            case 8:
                increaseBaseCritical(in);
                break;
            case 9:
                increaseBaseHit(in);
                break;
            case 10:
                increaseBaseDodge(in);
                break;
            case 11:
                clearDebuff();
                break;
            case 12:
            case 13:
            case 16:
            case 17:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            default:
                throw new RuntimeException("没有找到这个物品的使用效果:" + this.template.itemKind + "; 效果类型=" + type);
            case 14:
                runScript(in);
                break;
            case 15:
                upgradeLevel(in);
                break;
            case 18:
                applySwap(in);
                break;
            case 20:
                restoreMainCharacter();
                break;
            case 26:
                setDivinePower(in);
                break;
            case 27:
                addQiRecovery(in);
                break;
            case 28:
                addDropRate(in);
        }
    }

    private void applyUninstallEffect(ByteReader in) {
        // Each case undoes what the matching install case added. Type 19 has no undo and only
        // moves past its data.
        short type = in.readShort();
        switch(type) {
            case 4:
                decreaseEquipMaxLife(in);
                break;
            case 5:
                decreaseEquipMaxQi(in);
                break;
            case 6:
                decreaseEquipAttack(in);
                break;
            case 7:
                decreaseEquipDefense(in);
                break;
            case 8:
                decreaseEquipCritical(in);
                break;
            case 9:
                decreaseEquipHit(in);
                break;
            case 10:
                decreaseEquipDodge(in);
                break;
            case 11:
            case 14:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 23:
            case 26:
            default:
                throw new RuntimeException("没有找到这个物品的卸载效果:" + this.template.itemKind);
            case 12:
                clearBuff(in);
                break;
            case 13:
                decreaseSpeed(in);
                break;
            case 15:
                applyUninstall(in);
                break;
            case 19:
                // Skips twice the count byte, which is the size of that many short entries as
                // applyPaletteChange reads them: a count of 3 gives 6 bytes.
                in.skip(in.nextByte() << 1);
                break;
            case 22:
                decreaseEquipSpecial(in);
                break;
            case 24:
                clearEquipEffect(in);
                break;
            case 25:
                decreaseQiRegen(in);
                break;
            case 27:
                decreaseQiRecovery(in);
                break;
            case 28:
                decreaseDropRate(in);
        }
    }

    private void decreaseEquipSpecial(ByteReader in) {
        int amount = in.readInt();
        Game.hero.equipSpecial -= amount;
    }

    private String describeSpiritRecovery(ByteReader in) {
        return "神力恢复增加 " + in.readInt();
    }

    private void upgradeLevel(ByteReader in) {
        // If the item is worn at its current level, the old tier's bonuses are removed before the
        // level changes and reapplied after it, so the hero ends with the new tier's values
        // instead of the old values plus the new ones.
        boolean wasEquipped = false;
        // unapply and applyPassive re-seat the shared reader and move it, so the position inside
        // this use entry is saved here and put back after each of those calls.
        int position = in.position;
        if (Game.hero.hasEquipped(this.template, this.level)) {
            wasEquipped = true;
            // Equip slots are indexed by itemKind minus 1, so kind 1 uses slot 0.
            Game.hero.equip[this.template.itemKind - 1].unapply();
            Game.hero.equip[this.template.itemKind - 1] = null;
        }

        in.position = position;
        this.walkUpgradeTier(in, 3);
        position = in.position;
        if (wasEquipped) {
            Game.hero.equip[this.template.itemKind - 1] = this;
            Game.hero.equip[this.template.itemKind - 1].applyPassive();
        }

        in.position = position;
    }

    private String describeQiRegen(ByteReader in) {
        return "每秒回真气" + in.readInt();
    }

    private void increaseDropRate(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.dropRate += amount;
    }

    private void applyInstallEffects(ByteReader in, int count) {
        // This loop drops the size like applyTargetEffects and dispatches to the install handlers;
        // applyPassive calls it once for the payload and once for extraData.
        for (int i = 0; i < count; i++) {
            in.readShort();
            this.applyInstallEffect(in);
        }
    }

    private void addQiRecoveryBonus(ByteReader in, ItemInstance target) {
        // Most target handlers add into the target item's own fields, so applying a source item
        // twice stacks; setSpiritRecoveryBonus assigns instead, and addDodgeBonus caps at 100.
        target.qiRecoveryBonus = in.readInt() + target.qiRecoveryBonus;
    }

    private void addMaxQiStat(ByteReader in, int[] stats) {
        stats[3] = in.readInt() + stats[3];
    }

    /**
     * Check if an effect code is in the recovery range (0-3).
     */
    public static boolean isRecoveryEffect(short type) {
        // In applyUseEffect, types 0 to 3 are restore life, fill life, restore qi and fill qi.
        return type >= 0 && type <= 3;
    }

    private void decreaseDropRate(ByteReader in) {
        int amount = in.readInt();
        Game.hero.dropRate -= amount;
    }

    private void applyUninstallEffects(ByteReader in, int count) {
        for (int i = 0; i < count; i++) {
            in.readShort();
            this.applyUninstallEffect(in);
        }
    }

    /**
     * Add a percentage of the target's computed attack to its attack bonus.
     */
    private void addAttackPercent(ByteReader in, ItemInstance target) {
        int percent = in.readInt();
        int oldBonus = target.attackBonus;
        // Percent of the target's own computed slot-0 stat at its current level; 20 percent of 150
        // adds 30. Integer division truncates toward zero.
        // computeStats re-seats the shared reader on the target's data, so the caller's place in
        // this item's entries is put back afterwards.
        byte[] savedData = in.data;
        int savedPosition = in.position;
        target.attackBonus = percent * target.computeStats(target.level)[0] / 100 + oldBonus;
        in.data = savedData;
        in.position = savedPosition;
    }

    private void addAttackStat(ByteReader in, int[] stats) {
        stats[0] = in.readInt() + stats[0];
    }

    // ==========================================================

    /**
     * Check if a category is one of 0, 7, 8 or 9.
     */
    public static boolean isConsumableType(int type) {
        switch (type) {
            case 0:
            case 7:
            case 8:
            case 9:
                return true;
            default:
                return false;
        }
    }

    /**
     * Display color (0xRRGGBB) for an item category.
     */
    static int colorFor(int type) {
        // Categories 0 to 4 have their own colors; any other value, including negative ones, gets
        // the last color.
        switch (type) {
            case 0: return 0xB4EAC1;
            case 1: return 0x9BEC00;
            case 2: return 0x129DFF;
            case 3: return 0xC912FF;
            case 4: return 0xFE8D0D;
            default:
                return 0xF7211D;
        }
    }

    /**
     * Describe a single effect (shared by item/skill descriptions).
     */
    private String describeWithCode(ByteReader in, int entrySize) {
        // The caller has already read the size short; this reads the type short next, matching the
        // entry layout of size, type, data.
        return describeEffect(in, in.readShort(), entrySize);
    }

    private void addDropRate(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.dropRate += amount;
    }

    private void addDefenseBonus(ByteReader in, ItemInstance target) {
        target.defenseBonus = in.readInt() + target.defenseBonus;
    }

    private void addDefenseStat(ByteReader in, int[] stats) {
        stats[1] = in.readInt() + stats[1];
    }

    private String describeQiRecovery(ByteReader in) {
        return "真气恢复 " + in.readInt();
    }

    /**
     * Walk the upgrade table at the current level.
     * Mode 0 installs, 1 uninstalls, 2 describes, 3 describes and performs the upgrade.
     */
    private String walkUpgradeTier(ByteReader in, int mode) {
        // The table is a tierCount byte followed by blocks that each start with a size short. Tier
        // is level clamped to tierCount. Blocks 1 to tier-1 are skipped by their sizes, the tier's
        // block is read, and then the following blocks up to tierCount-1 are skipped. With level 2
        // and tierCount 4, one block is skipped, block 2 is read and block 3 is skipped.
        int tier = this.level;
        byte tierCount = in.readByte();
        if (tier >= tierCount) {
            tier = tierCount;
        }

        for (int tierIndex = 1; tierIndex < tier; ++tierIndex) {
            short blockSize = in.readShort();
            in.skip(blockSize);
        }

        in.readShort(); // read size
        // After the size come the gold cost, one byte that is ignored here, and the number of
        // effects in this tier.
        short cost = in.readShort();
        in.readByte();
        byte effectCount = in.readByte();
        StringBuffer text = new StringBuffer();

        int i;
        for (i = 0; i < effectCount; ++i) {
            // Each effect keeps the size, type, data form; install and uninstall ignore the size,
            // while describing passes it on for type 19's skip.
            short entrySize = in.readShort();
            switch(mode) {
                case 0:
                    applyInstallEffect(in);
                    break;
                case 1:
                    applyUninstallEffect(in);
                    break;
                case 2:
                case 3:
                    String description = describeWithCode(in, entrySize);
                    if (description != null) {
                        text.append(description);
                        // Unlike appendDescriptions, this adds the space even after an empty
                        // description.
                        if (i != effectCount - 1) {
                            text.append(" ");
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        byte pairCount = in.readByte();

        // Required item pairs are read in every mode so the reader stays aligned, but only mode 3
        // removes those items from the hero.
        for (i = 0; i < pairCount; ++i) {
            short itemId = in.readShort();
            short itemCount = in.readShort();
            if (mode == 3) {
                Game.hero.removeItem(itemId, itemCount);
            }
        }

        tier += 1;

        for (int tierIndex = tier; tierIndex < tierCount; ++tierIndex) {
            short blockSize = in.readShort();
            in.skip(blockSize);
        }

        // Mode 3 charges the cost and raises the level by one; with tierCount 4, level 3 becomes 4
        // and bumps the game counter.
        if (mode == 3) {
            Game.hero.payGold(cost);
            this.level = (short) (this.level + 1);
            if (this.level >= tierCount) {
                Game.addCounter("武器防具神品", 1);
            }
        }

        return text.toString();
    }

    private void addCritBonus(ByteReader in, ItemInstance target) {
        target.critBonus = in.readInt() + target.critBonus;
    }


    private void addCriticalStat(ByteReader in, int[] stats) {
        stats[5] = in.readInt() + stats[5];
    }

    private void increaseQiRecovery(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.qiRecovery += amount;
    }

    private void addDodgeBonus(ByteReader in, ItemInstance target) {
        target.dodgeBonus = in.readInt() + target.dodgeBonus;
        // This caps only the target's own dodgeBonus; the hero's dodge total is capped again when
        // applyPassive adds it.
        if (target.dodgeBonus > 100) {
            target.dodgeBonus = 100;
        }

    }

    private void addHitStat(ByteReader in, int[] stats) {
        stats[4] = in.readInt() + stats[4];
    }

    private void decreaseQiRecovery(ByteReader in) {
        int amount = in.readInt();
        Game.hero.qiRecovery -= amount;
    }

    /**
     * Pack a status effect into the target item's extra effect data.
     */
    private void packBuff(ByteReader in, ItemInstance target) {
        // Writes one extra entry, made of a size short of 0, the type 12 and then the effect's own
        // bytes, and sets extraLength to 1, replacing any extra entries the target held. On an
        // exception the stack trace is printed and the target keeps its previous extras, since
        // both fields are set only after writing.
        try {
            StatusEffect effect = new StatusEffect();
            effect.readFromBuffer(in);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(0);
            out.writeShort(12);
            effect.write(out);
            target.extraLength = 1;
            target.extraData = bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void addDodgeStat(ByteReader in, int[] stats) {
        stats[6] = in.readInt() + stats[6];
    }

    private void addQiRecovery(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.qiRecovery += amount;
    }

    /**
     * Apply a single target effect from the codec.
     * @param in effect data reader
     * @param target target item
     */
    private void applyTargetEffect(ByteReader in, ItemInstance target) {
        short type = in.readShort();
        // The target is stamped with this template's id for every entry, and that id is what
        // isActive checks and writeTo saves. Types 4 and 5 raise the hero's base maximums directly
        // instead of storing a bonus on the target.
        target.appliedItemId = this.template.id;
        switch(type) {
            case 3:
                Game.hero.hp = Game.hero.maxQi;
                break;
            case 4:
                increaseBaseMaxLife(in);
                break;
            case 5:
                increaseBaseMaxQi(in);
                break;
            case 6:
                addAttackPercent(in, target);
                break;
            case 7:
                addDefenseBonus(in, target);
                break;
            case 8:
                addCritBonus(in, target);
                break;
            case 10:
                addDodgeBonus(in, target);
                break;
            case 12:
                packBuff(in, target);
                break;
            case 21:
                setSpiritRecoveryBonus(in, target);
                break;
            case 23:
                target.onFrame(in.readInt());
                break;
            case 25:
                addQiRegenBonus(in, target);
                break;
            case 27:
                addQiRecoveryBonus(in, target);
                break;
            case 28:
                addDropRateBonus(in, target);
                break;
            default:
                throw new RuntimeException("没有找到这个物品的使用效果:" + new String(target.template.nameChars) + " 效果类型:" + type);
        }

    }

    private void addDropRateBonus(ByteReader in, ItemInstance target) {
        target.dropRateBonus = in.readInt() + target.dropRateBonus;
    }

    private void collectTierStats(ByteReader in, int[] stats) {
        // Mirrors walkUpgradeTier so the reader stays aligned; required item pairs are read and
        // discarded.
        int tier = this.level;
        byte tierCount = in.readByte();
        if (tier >= tierCount) {
            tier = tierCount;
        }

        for (int tierIndex = 1; tierIndex < tier; ++tierIndex) {
            short blockSize = in.readShort();
            in.skip(blockSize);
        }

        short size = in.readShort();
        short value = in.readShort();
        in.readByte();
        byte effectCount = in.readByte();
        StringBuffer text = new StringBuffer();

        int i;
        // The tier's effects go through applyStatEffect, so their sizes are honoured for unknown
        // types exactly as in the top-level walk.
        for (i = 0; i < effectCount; ++i) {
            short entrySize = in.readShort();
            this.applyStatEffect(in, stats, entrySize);
        }

        byte pairCount = in.readByte();

        for (i = 0; i < pairCount; ++i) {
            value = in.readShort();
            value = in.readShort();
        }

        tier += 1;

        for (int tierIndex = tier; tierIndex < tierCount; ++tierIndex) {
            value = in.readShort();
            in.skip(value);
        }

    }

    private void setEquipEffect(ByteReader in) {
        // Install sets a single shared value and uninstall resets it to 0, so two worn items of
        // type 24 do not add up, and removing either one clears it.
        int amount = in.readInt();
        Game.hero.equipEffectValue = amount;
    }

    private void setSpiritRecoveryBonus(ByteReader in, ItemInstance target) {
        // Assigns rather than adds, unlike the other target bonuses, so the last applied source
        // decides the value.
        target.spiritRecoveryBonus = in.readInt();
    }

    private void clearEquipEffect(ByteReader in) {
        in.readInt();
        Game.hero.equipEffectValue = 0;
    }

    private void addQiRegenBonus(ByteReader in, ItemInstance target) {
        target.qiRegenBonus = in.readInt() + target.qiRegenBonus;
    }

    private void increaseQiRegen(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.qiRegen += amount;
    }

    private void decreaseQiRegen(ByteReader in) {
        int amount = in.readInt();
        Game.hero.qiRegen -= amount;
    }

    private void fillLife() {
        Game.hero.restoreFullLife();
    }

    private void applyPaletteChange(ByteReader in) {
        // Each short packs a slot selector in its top 4 bits and an image id in its low 12 bits.
        // Entry 0x2123 gives nibble 2, then frameSlots[2] = 2, with image id 0x123. An id of 0 is
        // replaced by 255. The new image is stored in the hero's frames and the animation entry
        // before the old one is evicted, and a slot beyond the hero's frames ends the loop.
        byte count = in.readByte();
        Hero hero = Game.hero;
        ImageBank images = ImageBank.getInstance();
        AnimEntry anim = (AnimEntry) AnimManager.getInstance().table.get(hero.frameTable.animId);

        for (int i = 0; i < count; ++i) {
            short entry = in.readShort();
            short slot = frameSlots[entry >> 12 & 0xF];
            if (hero.frames.length <= slot) {
                break;
            }

            short imageId = (short) (entry & 4095);
            if (imageId == 0) {
                imageId = 255;
            }

            javax.microedition.lcdui.Image oldImage = hero.frames[slot];
            hero.frames[slot] = images.getImage(imageId);
            anim.imageIds[slot] = imageId;
            images.evictImage(oldImage);
        }

    }

    private String describeFullLife() {
        return "补满生命  ";
    }

    private String describeSkillData(ByteReader in) {
        // Layout: an unsigned pair count, id and count shorts, the output id, an int cost and an
        // unsigned chance byte, the same as applySwap. One pair (7, 2), output 40, chance 50 and
        // cost 300 produce "40 50 300 1 7 2 ".
        int pairIndex = 0;
        int pairCount = in.readByte() & 255;
        short[] itemIds = new short[pairCount];
        int[] itemCounts = new int[pairCount];

        for (int i = 0; i < pairCount; ++i) {
            itemIds[i] = in.readShort();
            itemCounts[i] = in.readShort();
        }

        short outputId = in.readShort();
        int cost = in.readInt();
        int chance = in.readByte() & 255;
        StringBuffer text = new StringBuffer();
        text.append(outputId).append(" ").append(chance).append(" ").append(cost).append(" ").append(pairCount).append(" ");

        while (pairIndex < pairCount) {
            text.append(itemIds[pairIndex]).append(" ");
            text.append(itemCounts[pairIndex]).append(" ");
            ++pairIndex;
        }

        return text.toString();
    }

    private void fillQi() {
        Game.hero.restoreFullQi();
    }

    /**
     * Apply a swap effect: remove required items and give the swapped item.
     */
    private void applySwap(ByteReader in) {
        // Reads the same recipe layout as describeSkillData: required id and count pairs, then the
        // new item id, the gold cost and the chance byte passed to Game.rollChance.
        int pairCount = in.readByte() & 255;
        short[] itemIds = new short[pairCount];
        int[] itemCounts = new int[pairCount];

        int value;
        for (value = 0; value < pairCount; ++value) {
            itemIds[value] = in.readShort();
            itemCounts[value] = in.readShort();
        }

        short newItemId = in.readShort();
        int cost = in.readInt();
        value = in.readByte() & 255;
        boolean success = Game.rollChance(value, 0, 100);
        // Gold is paid whether or not the roll succeeds.
        Game.hero.payGold(cost);
        ItemInstance required = null;
        boolean wasEquipped = false;

        // On failure only required items of kind 9 are removed; on success every required item is
        // removed, and a worn required item is remembered for the re-equip below.
        for (int i = 0; i < pairCount; ++i) {
            required = Game.hero.getItem(itemIds[i]);
            // findItem is assumed to return an item for every required id; a missing one fails on
            // required.template.
            if (Game.hero.hasEquipped(required.template, 1)) {
                wasEquipped = true;
            }

            if (!success && required.template.itemKind == 9) {
                Game.hero.removeItem(itemIds[i], itemCounts[i]);
            }

            if (success) {
                Game.hero.removeItem(itemIds[i], itemCounts[i]);
            }
        }

        if (success) {
            // The new item is given, then fetched back from the hero so that the bonuses can be
            // copied onto the stored instance.
            Game.hero.giveItemOnce(newItemId, true);
            ItemInstance newItem = Game.hero.getItem(newItemId);
            // required is the last required item found in the loop, so only its bonuses carry over to
            // the new item; with zero required items required stays null here.
            newItem.appliedItemId = required.appliedItemId;
            newItem.attackBonus = required.attackBonus;
            newItem.defenseBonus = required.defenseBonus;
            newItem.dodgeBonus = required.dodgeBonus;
            newItem.critBonus = required.critBonus;
            newItem.dropRateBonus = required.dropRateBonus;
            newItem.qiRecoveryBonus = required.qiRecoveryBonus;
            newItem.spiritRecoveryBonus = required.spiritRecoveryBonus;
            newItem.qiRegenBonus = required.qiRegenBonus;
            // If a required item was worn, the new item takes the slot of the last required item's
            // kind, and its passive effects are applied.
            if (wasEquipped) {
                Game.hero.equip[required.template.itemKind - 1] = newItem;
                Game.hero.equip[required.template.itemKind - 1].applyPassive();
            }
        }

    }

    private String describeFullQi() {
        return "补满真气  ";
    }

    private void restoreLife(ByteReader in) {
        int amount = in.readInt();
        Game.hero.healLife(amount);
    }

    private String describeHealLife(ByteReader in) {
        return "补充生命 " + in.readInt();
    }

    private void clearDebuff() {
        // debuff must be non-null here; it is ended once and then dropped.
        Game.hero.pendingAction.deactivate(Game.hero);
        Game.hero.pendingAction = null;
    }

    private String describeClearDebuff() {
        return "清除主角不良状态";
    }

    private void restoreQi(ByteReader in) {
        int amount = in.readInt();
        Game.hero.changeQi(amount);
    }

    private String describeRestoreQi(ByteReader in) {
        return "补充真气 " + in.readInt();
    }

    private void restoreMainCharacter() {
        // Heals by the current max life and changes qi by the max qi.
        Game.hero.healLife(Game.hero.maxHpCur);
        Game.hero.changeQi(Game.hero.maxQi);
    }

    private String describeRevive() {
        return "复活主角";
    }

    private void increaseEquipMaxLife(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.equipMaxLife += amount;
    }

    private void decreaseEquipMaxLife(ByteReader in) {
        int amount = in.readInt();
        Game.hero.equipMaxLife -= amount;
    }

    private void increaseBaseMaxLife(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.baseMaxLife += amount;
    }

    private String describeMaxLife(ByteReader in) {
        return "生命上限 " + in.readInt();
    }

    private void increaseEquipMaxQi(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.equipMaxQi += amount;
    }

    private void decreaseEquipMaxQi(ByteReader in) {
        int amount = in.readInt();
        Game.hero.equipMaxQi -= amount;
    }

    private void increaseBaseMaxQi(ByteReader in) {
        int amount = in.readInt();
        Hero hero = Game.hero;
        hero.baseMaxQi += amount;
    }

    // ==========================================================
    // High-level API methods

    /**
     * Apply this item's effects to the given target item.
     */
    public void applyTo(ItemInstance target) {
        // This item is the source, and the target receives the bonuses. Template entries come
        // first, then this item's extraData entries, whose count comes from extraLength instead of
        // a leading short.
        reader.setData(this.template.payload);
        short count = reader.readShort();
        this.applyTargetEffects(target, reader, count);
        if (this.extraLength > 0) {
            reader.setData(this.extraData);
            this.applyTargetEffects(target, reader, this.extraLength);
        }

    }

    /**
     * Read an item instance from the serialized binary format.
     */
    public void readFrom(DataInputStream in) throws IOException {
        // The leading short is the template id that writeTo writes first.
        this.readFromTyped(in, in.readShort());
    }

    /**
     * Read item data with an already-read type ID.
     */
    public void readFromTyped(DataInputStream in, short type) throws IOException {
        this.template = Game.getItemTemplate(type);
        // The field order must match writeTo exactly: level, stackCount, extra flag, extraLength,
        // byte length and bytes, appliedItemId, then attack, dodge, crit, defense and drop-rate
        // bonuses as shorts and the three recovery bonuses as bytes.
        this.level = in.readShort();
        this.stackCount = in.readInt();
        boolean hasExtra = in.readBoolean();
        if (hasExtra) {
            this.extraLength = in.readShort();
            // When the extra flag is false, extraLength and extraData keep whatever this instance
            // held before.
            this.extraData = new byte[in.readShort()];
            in.readFully(this.extraData);
        }

        this.appliedItemId = in.readShort();
        this.attackBonus = in.readShort();
        this.dodgeBonus = in.readShort();
        this.critBonus = in.readShort();
        this.defenseBonus = in.readShort();
        this.dropRateBonus = in.readShort();
        // The last three bonuses are read back as unsigned bytes from 0 to 255; a bonus of 300 was
        // written as its low byte and comes back as 44.
        this.qiRecoveryBonus = in.readByte() & 255;
        this.spiritRecoveryBonus = in.readByte() & 255;
        this.qiRegenBonus = in.readByte() & 255;
    }

    /**
     * Write this item's instance state to the serialized binary format.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeShort(this.template.id);
        out.writeShort(this.level);
        out.writeInt(this.stackCount);
        // The extra block is written whenever extraData is non-null, regardless of extraLength.
        if (this.extraData != null) {
            out.writeBoolean(true);
            out.writeShort(this.extraLength);
            out.writeShort(this.extraData.length);
            out.write(this.extraData);
        } else {
            out.writeBoolean(false);
        }

        out.writeShort(this.appliedItemId);
        out.writeShort(this.attackBonus);
        out.writeShort(this.dodgeBonus);
        out.writeShort(this.critBonus);
        out.writeShort(this.defenseBonus);
        out.writeShort(this.dropRateBonus);
        out.writeByte(this.qiRecoveryBonus);
        out.writeByte(this.spiritRecoveryBonus);
        out.writeByte(this.qiRegenBonus);
    }

    /**
     * Check if another item's effects have been applied to this instance.
     */
    public boolean isActive() {
        // appliedItemId is -1 when no item has been applied and otherwise holds the template id set in
        // applyTargetEffect.
        return this.appliedItemId >= 0;
    }

    /**
     * Reset the applied bonuses and extra effects.
     */
    public void reset() {
        // Clears the bonuses granted through applyTo and drops all extra entries; level and
        // stackCount are kept.
        this.appliedItemId = -1;
        this.attackBonus = 0;
        this.defenseBonus = 0;
        this.dropRateBonus = 0;
        this.qiRecoveryBonus = 0;
        this.critBonus = 0;
        this.dodgeBonus = 0;
        // spiritRecoveryBonus is not cleared here, unlike the other bonuses.
        this.extraLength = 0;
        this.qiRegenBonus = 0;
        this.extraData = null;
    }

    /**
     * Compute the stat bonuses for displaying item stats at the given level.
     */
    public int[] computeStats(int forLevel) {
        short savedLevel = this.level;
        // level is swapped temporarily so the upgrade-table walk in collectTierStats reads the
        // requested tier; it is restored before return, and an exception in between would leave it
        // changed.
        this.level = (short) forLevel;
        // Seven slots, matching the indices 0 to 6 written by addAttackStat through addDodgeStat.
        int[] stats = new int[7];
        this.collectEffectStats(stats);
        // The extra entries are walked while the level swap is still in place, so an upgrade table
        // among them also uses forLevel.
        if (this.extraLength > 0) {
            reader.setData(this.extraData);
            this.collectStats(reader, this.extraLength, stats);
        }

        this.level = savedLevel;
        return stats;
    }

    /** Puts one unit of this item into the hero's bag. */
    public void store() {
        Game.hero.addItem(this);
    }

    public short getType() {
        return this.template.id;
    }

    public int getCategory() {
        return this.template.itemKind;
    }

    /**
     * Apply use-mode effects of this item to the hero.
     */
    public void use() {
        // Template ids 0 to 3 and 8 bump named counters, and id 8 also sets spirit to 100 before
        // any effect runs.
        if (this.template.id == 0 || this.template.id == 2) {
            Game.addCounter("生命回复", 1);
        }

        if (this.template.id == 1 || this.template.id == 3) {
            Game.addCounter("真气回复", 1);
        }

        if (this.template.id == 8) {
            Game.addCounter("使用神水", 1);
            Game.hero.spirit = 100;
        }

        Hero hero = Game.hero;
        // The maximums are captured before the effects run, so the screen can be given the old and
        // new values after recalcStats; only templates 4 and 5 report.
        int oldMaxLife = hero.maxHpCur;
        int oldMaxQi = hero.maxQi;
        reader.setData(this.template.payload);
        short count = reader.readShort();
        this.applyUseEffects(reader, count);
        if (this.extraLength > 0) {
            reader.setData(this.extraData);
            this.applyUseEffects(reader, this.extraLength);
        }

        // recalcStats runs once after all entries, so base changes from every entry, extras
        // included, are folded in together.
        hero.recalcStats();
        if (this.template.id == 4) {
            Game.gameScreen.onMaxLifeChanged(oldMaxLife, hero.maxHpCur);
        }

        if (this.template.id == 5) {
            Game.gameScreen.onMaxQiChanged(oldMaxQi, hero.maxQi);
        }

    }

    /**
     * Apply equip (passive) stat bonuses to a hero.
     */
    public void applyPassive() {
        // Install effects from the payload and extras are applied first, then this instance's own
        // bonuses, then the caps. The caps act on the hero's totals, so they limit the sum over
        // all worn items, not this item's share.
        reader.setData(this.template.payload);
        short count = reader.readShort();
        this.applyInstallEffects(reader, count);
        if (this.extraLength > 0) {
            reader.setData(this.extraData);
            this.applyInstallEffects(reader, this.extraLength);
        }

        Hero hero = Game.hero;
        hero.equipAttack += this.attackBonus;
        hero.equipDefense += this.defenseBonus;
        hero.equipCritical += this.critBonus;
        // Integer division comes first, so dropRateBonus below 5 adds nothing; dropRateBonus 12 adds 4 and
        // 25 adds 10.
        hero.dropRate += this.dropRateBonus / 5 * 2;
        hero.qiRecovery += this.qiRecoveryBonus;
        hero.spiritRecovery += this.spiritRecoveryBonus;
        hero.qiRegen += this.qiRegenBonus;
        if (hero.equipCritical > 100) {
            hero.equipCritical = 100;
        }

        hero.equipDodge += this.dodgeBonus;
        if (hero.equipDodge > 100) {
            hero.equipDodge = 100;
        }

        if (hero.dropRate > 80) {
            hero.dropRate = 80;
        }

        if (hero.spiritRecovery > 5) {
            hero.spiritRecovery = 5;
        }

        if (hero.qiRecovery > 10) {
            hero.qiRecovery = 10;
        }

        if (this.getCategory() == 3) {
        }

    }

    /**
     * Check if this item's category is one of 0, 7, 8 or 9.
     */
    public boolean isConsumable() {
        return isConsumableType(this.template.itemKind);
    }

    /**
     * Read the number of upgrade levels from the upgrade effect (code 15); 1 if there is none.
     */
    public int getLevelCount() {
        // Scans the entries by size: after reading size and code, skip(size - 2) lands on the next
        // entry because size counts the code short too. The first type 15 entry decides, and its
        // tierCount byte is returned as is.
        reader.setData(this.template.payload);
        short count = reader.readShort();

        for (int i = 0; i < count; ++i) {
            int size = reader.readShort();
            short code = reader.readShort();
            if (code == 15) {
                return reader.readByte();
            }

            reader.skip(size - 2);
        }

        return 1;
    }

    /**
     * Check if this item is below the top level of its upgrade effect (code 15).
     */
    public boolean isBelowTopLevel() {
        reader.setData(this.template.payload);
        short count = reader.readShort();

        for (int i = 0; i < count; ++i) {
            int size = reader.readShort();
            short code = reader.readShort();
            if (code == 15) {
                byte tierCount = reader.readByte();
                // Levels start at 1, so with tierCount 3, levels 1 and 2 are below the top and
                // level 3 is not.
                return this.level < tierCount;
            }

            reader.skip(size - 2);
        }

        return false;
    }

    /**
     * Whether the item has levels at all, i.e. its template carries an upgrade effect (code 15);
     * Hero.hasEquipped compares the level only for such items.
     */
    public boolean isLevelled() {
        reader.setData(this.template.payload);
        short count = reader.readShort();

        for (int index = 0; index < count; ++index) {
            int length = reader.readShort();
            short code = reader.readShort();
            if (code == 15) {
                return true;
            }

            reader.skip(length - 2);
        }

        return false;
    }

    /**
     * Remove this item's passive/equip effects from a hero.
     */
    public void unapply() {
        reader.setData(this.template.payload);
        short count = reader.readShort();
        // The uninstall walk uses the same payload and extras as applyPassive, so each install
        // amount is subtracted once.
        this.applyUninstallEffects(reader, count);
        if (this.extraLength > 0) {
            reader = new ByteReader(this.extraData);
            this.applyUninstallEffects(reader, this.extraLength);
        }

        Hero hero = Game.hero;
        // The same amounts applyPassive added are subtracted, and each capped total is then
        // floored at 0.
        hero.equipAttack -= this.attackBonus;
        hero.equipDefense -= this.defenseBonus;
        // Must use the same dropRateBonus / 5 * 2 rounding as applyPassive so equip and unequip
        // cancel; dropRateBonus 12 gives 12/5=2, times 2 = 4.
        hero.dropRate -= this.dropRateBonus / 5 * 2;
        hero.qiRecovery -= this.qiRecoveryBonus;
        hero.equipCritical -= this.critBonus;
        hero.spiritRecovery -= this.spiritRecoveryBonus;
        hero.qiRegen -= this.qiRegenBonus;
        hero.equipDodge -= this.dodgeBonus;
        if (hero.equipCritical < 0) {
            hero.equipCritical = 0;
        }

        if (hero.spiritRecovery < 0) {
            hero.spiritRecovery = 0;
        }

        if (hero.dropRate < 0) {
            hero.dropRate = 0;
        }

        if (hero.qiRecovery < 0) {
            hero.qiRecovery = 0;
        }

        if (hero.equipDodge < 0) {
            hero.equipDodge = 0;
        }

    }

    /**
     * Get the upgrade cost and required item id/count pairs for the current level.
     */
    public int[] getUpgradeCost() {
        reader.setData(this.template.payload);
        // Unlike getLevelCount, this reads the first entry's count, size and type blindly and
        // assumes the upgrade table follows.
        int entryCount = reader.readShort();
        int entrySize = reader.readShort();
        int entryType = reader.readShort();
        short level = this.level;
        // The tier is the smaller of level and tierCount, the same clamp that walkUpgradeTier
        // uses.
        short tier = reader.readByte();
        if (level < tier) {
            tier = level;
        }

        int i;
        for (i = 1; i < tier; ++i) {
            short blockSize = reader.readShort();
            reader.skip(blockSize);
        }

        reader.readShort();
        short cost = reader.readShort();
        reader.readByte();

        // Skip the effects
        byte effectCount = reader.readByte();
        for (i = 0; i < effectCount; ++i) {
            short effectSize = reader.readShort();
            // Here skip takes the whole size, because the type short is skipped along with the
            // data.
            reader.skip(effectSize);
        }

        // Required item id/count pairs
        byte pairCount = reader.readByte();
        // Result layout is cost, pairCount, then id and count per pair; two pairs give a length of
        // 6 with ids at indices 2 and 4 and counts at 3 and 5.
        int[] statArray = new int[(pairCount << 1) + 2];
        statArray[0] = cost;
        statArray[1] = pairCount;
        for (i = 0; i < pairCount; ++i) {
            statArray[(i << 1) + 2] = reader.readShort();
            statArray[(i << 1) + 3] = reader.readShort();
        }

        return statArray;
    }

    /**
     * Get human-readable description of this item.
     */
    public String describe() {
        // Only template entries are described; extraData entries and the instance's own bonus
        // fields, other than those folded into attack, defense and critical, do not appear.
        reader.setData(this.template.payload);
        StringBuffer text = new StringBuffer();
        int count = reader.readShort();
        this.appendDescriptions(reader, count, text);
        return text.toString();
    }
}
