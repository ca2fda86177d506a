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
    public int serial = 1;

    /** Id of the item whose effects were applied to this instance (-1 = none) */
    short turnsLeft = -1;

    /** Per-instance bonus attributes */
    int attackBonus;       // added to hero equipAttack
    int defenseBonus;      // added to hero equipDefense
    int critBonus;         // added to hero equipCritical
    int dodgeBonus;        // added to hero equipDodge
    int magicBonus;        // added to hero qiRecovery
    int lifeBonus;         // added to hero dropRate (2/5 of it)
    int levelBonus;        // added to hero spiritRecovery
    int spiritBonus;       // added to hero qiRegen

    /** Number of extra effects and their encoded data */
    public int extraLength;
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
    final short[] paramSizes = {0, 0, 2, 0, 0, 1};

    /** Empty constructor for deserialization. */
    public ItemInstance() {
    }

    public void onFrame(int cur) {}

    /** Construct with an explicit item template. */
    public ItemInstance(Item prototype) {
        this.template = prototype;
    }

    /** Construct by looking up the item template from Game. */
    public ItemInstance(short type) {
        this.template = Game.getItemTemplate(type);
    }

    // ==========================================================
    // Effect dispatch methods

    private String describeQiGain(ByteReader var1) {
        return "增加真气 " + var1.readInt();
    }

    private void increaseQi(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.attrInt += var2;
    }

    private void decreaseQi(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.attrInt -= var2;
    }

    private void increaseBaseAttack(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.hpBase2 += var2;
    }

    private String describeAttack(ByteReader var1) {
        return "攻击力 " + (var1.readInt() + attackBonus);
    }

    private void increaseEquipDefense(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.attrCon += var2;
    }

    private void decreaseEquipDefense(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.attrCon -= var2;
    }

    private void increaseBaseDefense(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.attrGold += var2;
    }

    private String describeDefense(ByteReader var1) {
        return "防御力 " + (var1.readInt() + defenseBonus);
    }

    private void increaseEquipCritical(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.equipCritical += var2;
    }

    private void decreaseEquipCritical(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.equipCritical -= var2;
    }

    private void increaseBaseCritical(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.attrA += var2;
    }

    private String describeCritical(ByteReader var1) {
        return "增加暴击 " + (var1.readInt() + critBonus);
    }

    private void increaseEquipHit(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.attrLuk += var2;
    }

    private void decreaseEquipHit(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.attrLuk -= var2;
    }

    private void increaseBaseHit(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.attrB += var2;
    }

    private String describeHit(ByteReader var1) {
        return "增加命中 " + var1.readInt();
    }

    private void increaseEquipDodge(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.equipDodge += var2;
    }

    private void decreaseEquipDodge(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.equipDodge -= var2;
    }

    private void setDivinePower(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.spirit = var2;
    }

    private String describeSpirit(ByteReader var1) {
        return "增加神力 " + var1.readInt();
    }

    private String describeMind(ByteReader var1) {
        return "增加灵力 " + var1.readInt();
    }

    private void increaseBaseDodge(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.dex += var2;
        // Base dodge is capped at 100 and has no lower clamp.
        if (Game.hero.dex > 100) {
            Game.hero.dex = 100;
        }
    }

    private String describeDodge(ByteReader var1) {
        return "增加闪避 " + var1.readInt();
    }

    private void increaseSpeed(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.getSkillAt(1).onSelect(var2);
        Game.hero.mover.apply(Game.hero);
        Hero var3 = Game.hero;
        var3.speed += var2;
    }

    private void decreaseSpeed(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.getSkillAt(1).onSelect(-var2);
        Game.hero.mover.apply(Game.hero);
        Game.hero.speed -= var2;
    }

    private String describeDropRate(ByteReader var1) {
        return "掉宝率+ " + var1.readInt();
    }

    private String describeEffect(ByteReader var1, int type, int var3) {
        String result;
        switch(type) {
            case 0:
                result = describeHealLife(var1);
                break;
            case 1:
                result = describeFullLife();
                break;
            case 2:
                result = describeRestoreQi(var1);
                break;
            case 3:
                result = describeFullQi();
                break;
            case 4:
                result = describeMaxLife(var1);
                break;
            case 5:
                result = describeQiGain(var1);
                break;
            case 6:
                result = describeAttack(var1);
                break;
            case 7:
                result = describeDefense(var1);
                break;
            case 8:
                result = describeCritical(var1);
                break;
            case 9:
                result = describeHit(var1);
                break;
            case 10:
                result = describeDodge(var1);
                break;
            case 11:
                result = describeClearDebuff();
                break;
            case 12:
                result = "";
                break;
            case 13:
                result = describeSpeed(var1);
                break;
            case 14:
                result = skipString(var1);
                break;
            case 15:
                result = describeInstall(var1);
                break;
            case 16:
            case 17:
            default:
                // Types 16, 17 and any unlisted code throw, naming the item.
                throw new RuntimeException("没有找到这个属性的描述:" + type + ";name" + this.template.nameChars);
            case 18:
                result = describeSkillData(var1);
                break;
            case 19:
                // Same skip rule as in applyStatEffect: entry size minus the type short already
                // read.
                var1.skip(var3 - 2);
                result = null;
                break;
            case 20:
                result = describeRevive();
                break;
            case 21:
                result = describeSpiritRecovery(var1);
                break;
            case 23:
                result = describeMind(var1);
                break;
            case 25:
                result = describeQiRegen(var1);
                break;
            case 26:
                result = describeSpirit(var1);
                break;
            case 27:
                result = describeQiRecovery(var1);
                break;
            case 28:
                result = describeDropRate(var1);
        }
        
        return result;
    }

    /**
     * Iterate through an effect op-list and invoke a per-effect callback on each entry.
     */
    private void applyTargetEffects(ItemInstance target, ByteReader reader, int count) {
        // Each entry begins with a size short that is read and ignored here; the handler must
        // consume exactly the entry's bytes.
        for (int i = 0; i < count; ++i) {
            reader.readShort();
            applyTargetEffect(reader, target);
        }

    }

    private void applyEffects(ByteReader var1, int var2) {
        for (int var3 = 0; var3 < var2; var3++) {
            var1.readShort();
            applyUseEffect(var1);
        }
    }

    private void appendDescriptions(ByteReader var1, int var2, StringBuffer var3) {
        int var4 = var2 - 1;
        for (int var5 = 0; var5 < var2; var5++) {
            // Here the size short is passed on so case 19 can skip the rest of the entry.
            String var6 = describeWithCode(var1, var1.readShort());
            if (var6 != null) {
                var3.append(var6);
                // Empty descriptions get no trailing space; a separator is never added after the
                // last entry.
                if (var6.length() > 0 && var5 != var4) {
                    var3.append(" ");
                }
            }
        }

    }

    /**
     * Iterate through an effect op-list and accumulate stats into the stat array.
     */
    private void collectStats(ByteReader reader, int count, int[] statArray) {
        for (int i = 0; i < count; ++i) {
            int effectCode = reader.readShort();
            applyStatEffect(reader, statArray, effectCode);
        }

    }

    // ===== stat-array effect handlers =====
    private void addStat2(ByteReader var1, int[] var2) {
        var2[2] = var1.readInt() + var2[2];
    }

    private void applyStatEffect(ByteReader var1, int[] var2, int var3) {
        // The effect type is read here; var3 is the entry size from the caller, and unknown types
        // skip size minus the 2 bytes of the type.
        switch(var1.readShort()) {
            case 4:
                this.addStat2(var1, var2);
                break;
            case 5:
                this.addStat3(var1, var2);
                break;
            case 6:
                this.addStat0(var1, var2);
                break;
            case 7:
                this.addStat1(var1, var2);
                break;
            case 8:
                this.addStat5(var1, var2);
                break;
            case 9:
                this.addStat4(var1, var2);
                break;
            case 10:
                this.addStat6(var1, var2);
                break;
            case 15:
                this.collectStatsSkip(var1, var2);
                break;
            default:
                var1.skip(var3 - 2);
        }

    }

    private void collectEffectStats(int[] var1) {
        reader.setData(this.template.payload);
        short var2 = reader.readShort();
        this.collectStats(reader, var2, var1);
    }

    /**
     * Check if an effect code is in the range 4-7.
     */
    public static boolean isStatEffect(short type) {
        // Codes 4 to 7 are max life, max qi, attack and defense in the handlers above.
        return type >= 4 && type <= 7;
    }

    private String describeSpeed(ByteReader var1) {
        return "增加速度 " + var1.readInt();
    }

    private void applyBuff(ByteReader var1) {
        StatusEffect var2 = new StatusEffect();
        var2.readFromBuffer(var1);
        // Replaces any current status effect on the hero.
        Game.hero.followAction = var2;
    }

    private void clearBuff(ByteReader var1) {
        StatusEffect var2 = new StatusEffect();
        var2.readFromBuffer(var1);
        // The effect is still read so the reader moves past its bytes.
        Game.hero.followAction = null;
    }

    private void activateUnit(ByteReader var1) {
        String var2 = var1.readString();
        // The named script must exist in Game.scripts; an unfinished one is kept as pendingScript.
        ScriptRunner var3 = (ScriptRunner) Game.scripts.get(var2);
        var3.reset();
        var3.run();
        if (!var3.isDone()) {
            Game.currentScript = var3;
        }
    }

    /**
     * Read a string from the buffer and discard it.
     */
    private String skipString(ByteReader var1) {
        var1.readString();
        return "";
    }

    private void applyInstall(ByteReader var1) {
        applyToSlots(var1, 0);
    }

    private void applyUninstall(ByteReader var1) {
        applyToSlots(var1, 1);
    }

    private String describeInstall(ByteReader var1) {
        return applyToSlots(var1, 2);
    }

    /**
     * Apply one install (equip) effect.
     */
    private void applyInstallEffect(ByteReader var1) {
        short type = var1.readShort();
        switch(type) {
            case 4:
                increaseEquipMaxLife(var1);
                break;
            case 5:
                increaseEquipMaxQi(var1);
                break;
            case 6:
                increaseQi(var1);
                break;
            case 7:
                increaseEquipDefense(var1);
                break;
            case 8:
                increaseEquipCritical(var1);
                break;
            case 9:
                increaseEquipHit(var1);
                break;
            case 10:
                increaseEquipDodge(var1);
                break;
            case 11:
            case 14:
            case 16:
            case 17:
            case 21:
            case 23:
            case 26:
            default:
                // Install codes not listed here throw with the item's category and name.
                throw new RuntimeException("没有找到这个物品的安装效果:" + this.template.equipState + ";效果=" + type + ";name=" + new String(this.template.nameChars));
            case 12:
                applyBuff(var1);
                break;
            case 13:
                increaseSpeed(var1);
                break;
            case 15:
                applyInstall(var1);
                break;
            case 19:
                applyPaletteChange(var1);
                break;
            case 22:
                increaseEquipSpecial(var1);
                break;
            case 24:
                setEquipEffect(var1);
                break;
            case 25:
                increaseQiRegen(var1);
                break;
            case 27:
                increaseQiRecovery(var1);
                break;
            case 28:
                increaseDropRate(var1);
        }
    }

    private void increaseEquipSpecial(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.equipSpecial += var2;
    }

    /**
     * Apply use-mode effects (called when player uses item).
     */
    private void applyUseEffect(ByteReader var1) {
        short type = var1.readShort();
        switch(type) {
            case 0:
                restoreLife(var1);
                break;
            case 1:
                refreshEffects();
                break;
            case 2:
                restoreSpirit(var1);
                break;
            case 3:
                resetState();
                break;
            case 4:
                increaseBaseMaxLife(var1);
                break;
            case 5:
                increaseBaseMaxQi(var1);
                break;
            case 6:
                increaseBaseAttack(var1);
                break;
            case 7:
                increaseBaseDefense(var1);
                break;
            case 8:
                increaseBaseCritical(var1);
                break;
            case 9:
                increaseBaseHit(var1);
                break;
            case 10:
                increaseBaseDodge(var1);
                break;
            case 11:
                detachUnit();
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
                // Use codes not listed here throw with the item's category.
                throw new RuntimeException("没有找到这个物品的使用效果:" + this.template.equipState + "; 效果类型=" + type);
            case 14:
                activateUnit(var1);
                break;
            case 15:
                replaceInSlot(var1);
                break;
            case 18:
                applySwap(var1);
                break;
            case 20:
                restoreMainCharacter();
                break;
            case 26:
                setDivinePower(var1);
                break;
            case 27:
                addQiRecovery(var1);
                break;
            case 28:
                addDropRate(var1);
        }
    }

    private void applyUninstallEffect(ByteReader var1) {
        short type = var1.readShort();
        switch(type) {
            case 4:
                decreaseEquipMaxLife(var1);
                break;
            case 5:
                decreaseEquipMaxQi(var1);
                break;
            case 6:
                decreaseQi(var1);
                break;
            case 7:
                decreaseEquipDefense(var1);
                break;
            case 8:
                decreaseEquipCritical(var1);
                break;
            case 9:
                decreaseEquipHit(var1);
                break;
            case 10:
                decreaseEquipDodge(var1);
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
                throw new RuntimeException("没有找到这个物品的卸载效果:" + this.template.equipState);
            case 12:
                clearBuff(var1);
                break;
            case 13:
                decreaseSpeed(var1);
                break;
            case 15:
                applyUninstall(var1);
                break;
            case 19:
                // The palette entry list is a count byte followed by that many shorts, skipped as
                // count times 2 bytes.
                var1.skip(var1.nextByte() << 1);
                break;
            case 22:
                decreaseEquipSpecial(var1);
                break;
            case 24:
                clearEquipEffect(var1);
                break;
            case 25:
                decreaseQiRegen(var1);
                break;
            case 27:
                decreaseQiRecovery(var1);
                break;
            case 28:
                decreaseDropRate(var1);
        }
    }

    private void decreaseEquipSpecial(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.equipSpecial -= var2;
    }

    private String describeSpiritRecovery(ByteReader var1) {
        return "神力恢复增加 " + var1.readInt();
    }

    private void replaceInSlot(ByteReader var1) {
        boolean var2 = false;
        // The position is saved because unapply re-seats the shared reader on the template
        // payload; it is restored before and after the upgrade walk so the caller's loop continues
        // at the right entry.
        int var3 = var1.position;
        // An equipped item is unapplied first and reapplied after the level rises, so hero stats
        // reflect the new tier rather than adding on top of the old one.
        if (Game.hero.hasEquipped(this.template, this.level)) {
            var2 = true;
            Game.hero.equip[this.template.equipState - 1].unapply();
            Game.hero.equip[this.template.equipState - 1] = null;
        }

        var1.position = var3;
        this.applyToSlots(var1, 3);
        var3 = var1.position;
        if (var2) {
            Game.hero.equip[this.template.equipState - 1] = this;
            Game.hero.equip[this.template.equipState - 1].applyPassive();
        }

        var1.position = var3;
    }

    private String describeQiRegen(ByteReader var1) {
        return "每秒回真气" + var1.readInt();
    }

    private void increaseDropRate(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.dropRate += var2;
    }

    private void applyRepeated(ByteReader var1, int var2) {
        for (int var3 = 0; var3 < var2; var3++) {
            var1.readShort();
            this.applyInstallEffect(var1);
        }
    }

    private void addMagicBonus(ByteReader var1, ItemInstance var2) {
        var2.magicBonus = var1.readInt() + var2.magicBonus;
    }

    private void addStat3(ByteReader var1, int[] var2) {
        var2[3] = var1.readInt() + var2[3];
    }

    /**
     * Check if an effect code is in the recovery range (0-3).
     */
    public static boolean isRecoveryEffect(short type) {
        // Codes 0 to 3 are the life and qi restore effects in applyUseEffect.
        return type >= 0 && type <= 3;
    }

    private void decreaseDropRate(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.dropRate -= var2;
    }

    private void applyRepeatedUninstall(ByteReader var1, int var2) {
        for (int var3 = 0; var3 < var2; var3++) {
            var1.readShort();
            this.applyUninstallEffect(var1);
        }
    }

    /**
     * Add a percentage of the target's computed attack to its attack bonus.
     */
    private void addAttackPercent(ByteReader var1, ItemInstance var2) {
        int var3 = var1.readInt();
        int var4 = var2.attackBonus;
        // Percent of the target's own computed slot-0 stat at its current level; 20 percent of 150
        // adds 30. Integer division truncates toward zero.
        // computeStats re-seats the shared reader on the target's data, so the caller's place in
        // this item's entries is put back afterwards.
        byte[] var5 = var1.data;
        int var6 = var1.position;
        var2.attackBonus = var3 * var2.computeStats((int) var2.level)[0] / 100 + var4;
        var1.data = var5;
        var1.position = var6;
    }

    private void addStat0(ByteReader var1, int[] var2) {
        var2[0] = var1.readInt() + var2[0];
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
        // Categories 5 and above share the last colour.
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
    private String describeWithCode(ByteReader var1, int var2) {
        return describeEffect(var1, var1.readShort(), var2);
    }

    private void addDropRate(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.dropRate += var2;
    }

    private void addDefenseBonus(ByteReader var1, ItemInstance var2) {
        var2.defenseBonus = var1.readInt() + var2.defenseBonus;
    }

    private void addStat1(ByteReader var1, int[] var2) {
        var2[1] = var1.readInt() + var2[1];
    }

    private String describeQiRecovery(ByteReader var1) {
        return "真气恢复 " + var1.readInt();
    }

    /**
     * Walk the upgrade table at the current level.
     * Mode 0 installs, 1 uninstalls, 2 describes, 3 describes and performs the upgrade.
     */
    private String applyToSlots(ByteReader var1, int mode) {
        // The current tier is clamped to the table's tier count, so a level past the top reads the
        // last tier.
        int var3 = this.level;
        byte var4 = var1.readByte();
        if (var3 >= var4) {
            var3 = var4;
        }

        // Tiers are stored as size-prefixed blocks; tiers before the current one are skipped by
        // their size, tiers are counted from 1.
        for (int var5 = 1; var5 < var3; ++var5) {
            short var6 = var1.readShort();
            var1.skip(var6);
        }

        var1.readShort(); // read size
        short var14 = var1.readShort();
        var1.readByte();
        byte var9 = var1.readByte();
        StringBuffer var10 = new StringBuffer();

        int var15;
        for (var15 = 0; var15 < var9; ++var15) {
            short var16 = var1.readShort();
            switch(mode) {
                case 0:
                    applyInstallEffect(var1);
                    break;
                case 1:
                    applyUninstallEffect(var1);
                    break;
                case 2:
                case 3:
                    String var13 = describeWithCode(var1, var16);
                    if (var13 != null) {
                        var10.append(var13);
                        if (var15 != var9 - 1) {
                            var10.append(" ");
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        byte var12 = var1.readByte();

        for (var15 = 0; var15 < var12; ++var15) {
            short var17 = var1.readShort();
            short var18 = var1.readShort();
            if (mode == 3) {
                Game.hero.removeItem(var17, var18);
            }
        }

        // After the current tier, the remaining blocks up to the tier count are skipped so the
        // reader ends past the whole table.
        var3 += 1;

        for (int var5 = var3; var5 < var4; ++var5) {
            short var11 = var1.readShort();
            var1.skip(var11);
        }

        // Only mode 3 charges the cost, removes required items and raises the level; modes 0 to 2
        // read the same bytes without side effects.
        if (mode == 3) {
            Game.hero.payGold(var14);
            this.level = (short) (this.level + 1);
            // Reaching the tier count means the item is at its top level.
            if (this.level >= var4) {
                Game.addCounter("武器防具神品", 1);
            }
        }

        return var10.toString();
    }

    private void addCritBonus(ByteReader param, ItemInstance var2) {
        var2.critBonus = param.readInt() + var2.critBonus;
    }


    private void addStat5(ByteReader var1, int[] var2) {
        var2[5] = var1.readInt() + var2[5];
    }

    private void increaseQiRecovery(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.qiRecovery += var2;
    }

    private void addDodgeBonus(ByteReader var1, ItemInstance var2) {
        var2.dodgeBonus = var1.readInt() + var2.dodgeBonus;
        // The target's dodge bonus is capped at 100 like base dodge.
        if (var2.dodgeBonus > 100) {
            var2.dodgeBonus = 100;
        }

    }

    private void addStat4(ByteReader var1, int[] var2) {
        var2[4] = var1.readInt() + var2[4];
    }

    private void decreaseQiRecovery(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.qiRecovery -= var2;
    }

    /**
     * Pack a status effect into the target item's extra effect data.
     */
    private void packBuff(ByteReader var1, ItemInstance var2) {
        try {
            StatusEffect var3 = new StatusEffect();
            var3.readFromBuffer(var1);
            ByteArrayOutputStream var4 = new ByteArrayOutputStream();
            DataOutputStream var5 = new DataOutputStream(var4);
            // Written as one entry with a 0 size short and type 12, the shape applyTargetEffects
            // and the use and install loops read.
            var5.writeShort(0);
            var5.writeShort(12);
            var3.write(var5);
            // Overwrites any earlier extra effects with this single entry.
            var2.extraLength = 1;
            var2.extraData = var4.toByteArray();
        } catch (Exception var6) {
            var6.printStackTrace();
        }

    }

    private void addStat6(ByteReader var1, int[] var2) {
        var2[6] = var1.readInt() + var2[6];
    }

    private void addQiRecovery(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.qiRecovery += var2;
    }

    /**
     * Apply a single target effect from the codec.
     * @param var1 effect data reader
     * @param var2 target item
     */
    private void applyTargetEffect(ByteReader var1, ItemInstance var2) {
        short var3 = var1.readShort();
        // Every target effect marks the target with this template's id, which makes isActive true
        // even if the switch then throws.
        var2.turnsLeft = this.template.id;
        switch(var3) {
            case 3:
                Game.hero.hp = Game.hero.maxHpBase;
                break;
            case 4:
                increaseBaseMaxLife(var1);
                break;
            case 5:
                increaseBaseMaxQi(var1);
                break;
            case 6:
                addAttackPercent(var1, var2);
                break;
            case 7:
                addDefenseBonus(var1, var2);
                break;
            case 8:
                addCritBonus(var1, var2);
                break;
            case 10:
                addDodgeBonus(var1, var2);
                break;
            case 12:
                packBuff(var1, var2);
                break;
            case 21:
                setLevelBonus(var1, var2);
                break;
            case 23:
                var2.onFrame(var1.readInt());
                break;
            case 25:
                addSpiritBonus(var1, var2);
                break;
            case 27:
                addMagicBonus(var1, var2);
                break;
            case 28:
                addLifeBonus(var1, var2);
                break;
            default:
                throw new RuntimeException("没有找到这个物品的使用效果:" + new String(var2.template.nameChars) + " 效果类型:" + var3);
        }

    }

    private void addLifeBonus(ByteReader var1, ItemInstance var2) {
        var2.lifeBonus = var1.readInt() + var2.lifeBonus;
    }

    private void collectStatsSkip(ByteReader var1, int[] var2) {
        // Mirrors applyToSlots so the reader stays aligned; required item pairs are read and
        // discarded.
        int var3 = this.level;
        byte var4 = var1.readByte();
        if (var3 >= var4) {
            var3 = var4;
        }

        for (int var5 = 1; var5 < var3; ++var5) {
            short var6 = var1.readShort();
            var1.skip(var6);
        }

        short var14 = var1.readShort();
        short var15 = var1.readShort();
        var1.readByte();
        byte var9 = var1.readByte();
        StringBuffer var10 = new StringBuffer();

        int var17;
        for (var17 = 0; var17 < var9; ++var17) {
            short var18 = var1.readShort();
            this.applyStatEffect(var1, var2, var18);
        }

        byte var12 = var1.readByte();

        for (var17 = 0; var17 < var12; ++var17) {
            var15 = var1.readShort();
            var15 = var1.readShort();
        }

        var3 += 1;

        for (int var5 = var3; var5 < var4; ++var5) {
            var15 = var1.readShort();
            var1.skip(var15);
        }

    }

    private void setEquipEffect(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.equipEffectValue = var2;
    }

    private void setLevelBonus(ByteReader var1, ItemInstance var2) {
        var2.levelBonus = var1.readInt();
    }

    private void clearEquipEffect(ByteReader var1) {
        var1.readInt();
        Game.hero.equipEffectValue = 0;
    }

    private void addSpiritBonus(ByteReader var1, ItemInstance var2) {
        var2.spiritBonus = var1.readInt() + var2.spiritBonus;
    }

    private void increaseQiRegen(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.mpRegen += var2;
    }

    private void decreaseQiRegen(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.mpRegen -= var2;
    }

    private void refreshEffects() {
        Game.hero.restoreHp();
    }

    private void applyPaletteChange(ByteReader var1) {
        byte var2 = var1.readByte();
        Hero var3 = Game.hero;
        ImageBank var4 = ImageBank.getInstance();
        AnimEntry var5 = (AnimEntry) AnimManager.getInstance().table.get(var3.frameTable.animId);

        for (int var6 = 0; var6 < var2; ++var6) {
            short var7 = var1.readShort();
            // The upper 4 bits of the entry pick the frame slot; the lower 12 bits are the image
            // id, with 0 replaced by 255.
            short var8 = paramSizes[var7 >> 12 & 0xF];
            // Stops at the first entry whose slot is outside frameBuf; later entries are left
            // unread.
            if (var3.frames.length <= var8) {
                break;
            }

            short var9 = (short) (var7 & 4095);
            if (var9 == 0) {
                var9 = 255;
            }

            javax.microedition.lcdui.Image var10 = var3.frames[var8];
            var3.frames[var8] = var4.getImage(var9);
            var5.imageIds[var8] = (short) var9;
            // The old image is evicted only after the new one is stored, so the slot is never
            // empty.
            var4.evictImage(var10);
        }

    }

    private String describeFullLife() {
        return "补满生命  ";
    }

    private String describeSkillData(ByteReader var1) {
        int var2 = 0;
        // The count byte is read unsigned, so up to 255 pairs.
        int var3 = var1.readByte() & 255;
        short[] var4 = new short[var3];
        int[] var5 = new int[var3];

        for (int var6 = 0; var6 < var3; ++var6) {
            var4[var6] = var1.readShort();
            var5[var6] = var1.readShort();
        }

        short var7 = var1.readShort();
        int var8 = var1.readInt();
        int var9 = var1.readByte() & 255;
        StringBuffer var10 = new StringBuffer();
        // Fields are emitted as output id, chance, cost, pair count, then each pair.
        var10.append(var7).append(" ").append(var9).append(" ").append(var8).append(" ").append(var3).append(" ");

        while (var2 < var3) {
            var10.append(var4[var2]).append(" ");
            var10.append(var5[var2]).append(" ");
            ++var2;
        }

        return var10.toString();
    }

    private void resetState() {
        Game.hero.restoreFullHp();
    }

    /**
     * Apply a swap effect: remove required items and give the swapped item.
     */
    private void applySwap(ByteReader var1) {
        int var3 = var1.readByte() & 255;
        short[] var4 = new short[var3];
        int[] var5 = new int[var3];

        int var6;
        for (var6 = 0; var6 < var3; ++var6) {
            var4[var6] = var1.readShort();
            var5[var6] = var1.readShort();
        }

        short var7 = var1.readShort();
        int var8 = var1.readInt();
        var6 = var1.readByte() & 255;
        // The chance byte is unsigned, so 0 to 255 against a 0 to 100 roll.
        boolean var9 = Game.rollChance(var6, 0, 100);
        // Money is taken before the roll outcome is used, so it is paid whether or not the swap
        // succeeds.
        Game.hero.payGold(var8);
        ItemInstance var10 = null;
        boolean var11 = false;

        for (int var12 = 0; var12 < var3; ++var12) {
            var10 = Game.hero.getItem(var4[var12]);
            // findItem is assumed to return an item for every required id; a missing one fails on
            // var10.template.
            if (Game.hero.hasEquipped(var10.template, 1)) {
                var11 = true;
            }

            // On a failed roll only items of category 9 are consumed; on success every required
            // item is removed.
            if (!var9 && var10.template.equipState == 9) {
                Game.hero.removeItem(var4[var12], var5[var12]);
            }

            if (var9) {
                Game.hero.removeItem(var4[var12], var5[var12]);
            }
        }

        if (var9) {
            Game.hero.giveItemOnce(var7, true);
            ItemInstance var14 = Game.hero.getItem(var7);
            // var10 is the last required item found in the loop, so only its bonuses carry over to
            // the new item; with zero required items var10 stays null here.
            var14.turnsLeft = var10.turnsLeft;
            var14.attackBonus = var10.attackBonus;
            var14.defenseBonus = var10.defenseBonus;
            var14.dodgeBonus = var10.dodgeBonus;
            var14.critBonus = var10.critBonus;
            var14.lifeBonus = var10.lifeBonus;
            var14.magicBonus = var10.magicBonus;
            var14.levelBonus = var10.levelBonus;
            var14.spiritBonus = var10.spiritBonus;
            if (var11) {
                Game.hero.equip[var10.template.equipState - 1] = var14;
                Game.hero.equip[var10.template.equipState - 1].applyPassive();
            }
        }

    }

    private String describeFullQi() {
        return "补满真气  ";
    }

    private void restoreLife(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.healHp(var2);
    }

    private String describeHealLife(ByteReader var1) {
        return "补充生命 " + var1.readInt();
    }

    private void detachUnit() {
        // debuff must be non-null here; it is ended once and then dropped.
        Game.hero.pendingAction.deactivate(Game.hero);
        Game.hero.pendingAction = null;
    }

    private String describeClearDebuff() {
        return "清除主角不良状态";
    }

    private void restoreSpirit(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.changeHp(var2);
    }

    private String describeRestoreQi(ByteReader var1) {
        return "补充真气 " + var1.readInt();
    }

    private void restoreMainCharacter() {
        Game.hero.healHp(Game.hero.maxHpCur);
        Game.hero.changeHp(Game.hero.maxHpBase);
    }

    private String describeRevive() {
        return "复活主角";
    }

    private void increaseEquipMaxLife(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.hpBase += var2;
    }

    private void decreaseEquipMaxLife(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.hpBase -= var2;
    }

    private void increaseBaseMaxLife(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.atkBase += var2;
    }

    private String describeMaxLife(ByteReader var1) {
        return "生命上限 " + var1.readInt();
    }

    private void increaseEquipMaxQi(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.attrDex += var2;
    }

    private void decreaseEquipMaxQi(ByteReader var1) {
        int var2 = var1.readInt();
        Game.hero.attrDex -= var2;
    }

    private void increaseBaseMaxQi(ByteReader var1) {
        int var2 = var1.readInt();
        Hero var3 = Game.hero;
        var3.defBase += var2;
    }

    // ==========================================================
    // High-level API methods

    /**
     * Apply this item's effects to the given target item.
     */
    public void applyTo(ItemInstance var1) {
        reader.setData(this.template.payload);
        short var2 = reader.readShort();
        this.applyTargetEffects(var1, reader, var2);
        if (this.extraLength > 0) {
            reader.setData(this.extraData);
            this.applyTargetEffects(var1, reader, this.extraLength);
        }

    }

    /**
     * Read an item instance from the serialized binary format.
     */
    public void readFrom(DataInputStream var1) throws IOException {
        this.readFromTyped(var1, var1.readShort());
    }

    /**
     * Read item data with an already-read type ID.
     */
    public void readFromTyped(DataInputStream var1, short var2) throws IOException {
        this.template = Game.getItemTemplate(var2);
        this.level = var1.readShort();
        this.serial = var1.readInt();
        boolean var3 = var1.readBoolean();
        if (var3) {
            // extraLength is the effect count and the next short is the byte length of extraData.
            this.extraLength = var1.readShort();
            this.extraData = new byte[var1.readShort()];
            var1.readFully(this.extraData);
        }

        this.turnsLeft = var1.readShort();
        this.attackBonus = var1.readShort();
        this.dodgeBonus = var1.readShort();
        this.critBonus = var1.readShort();
        this.defenseBonus = var1.readShort();
        this.lifeBonus = var1.readShort();
        // The last three bonuses are stored as unsigned bytes, so values are kept only in 0 to
        // 255; the others are shorts.
        this.magicBonus = var1.readByte() & 255;
        this.levelBonus = var1.readByte() & 255;
        this.spiritBonus = var1.readByte() & 255;
    }

    /**
     * Write this item's instance state to the serialized binary format.
     */
    public void writeTo(DataOutputStream var1) throws IOException {
        var1.writeShort(this.template.id);
        var1.writeShort(this.level);
        var1.writeInt(this.serial);
        // The flag depends on extraData being non-null, matching the read path in readFromTyped.
        if (this.extraData != null) {
            var1.writeBoolean(true);
            var1.writeShort(this.extraLength);
            var1.writeShort(this.extraData.length);
            var1.write(this.extraData);
        } else {
            var1.writeBoolean(false);
        }

        // Field order must match readFromTyped exactly.
        var1.writeShort(this.turnsLeft);
        var1.writeShort(this.attackBonus);
        var1.writeShort(this.dodgeBonus);
        var1.writeShort(this.critBonus);
        var1.writeShort(this.defenseBonus);
        var1.writeShort(this.lifeBonus);
        var1.writeByte(this.magicBonus);
        var1.writeByte(this.levelBonus);
        var1.writeByte(this.spiritBonus);
    }

    /**
     * Check if another item's effects have been applied to this instance.
     */
    public boolean isActive() {
        // turnsLeft is -1 when no item has been applied and otherwise holds the template id set in
        // applyTargetEffect.
        return this.turnsLeft >= 0;
    }

    /**
     * Reset the applied bonuses and extra effects.
     */
    public void reset() {
        this.turnsLeft = (short) -1;
        this.attackBonus = 0;
        this.defenseBonus = 0;
        this.lifeBonus = 0;
        this.magicBonus = 0;
        this.critBonus = 0;
        this.dodgeBonus = 0;
        // levelBonus is not cleared here, unlike the other bonuses.
        this.extraLength = 0;
        this.spiritBonus = 0;
        this.extraData = null;
    }

    /**
     * Compute the stat bonuses for displaying item stats at the given level.
     */
    public int[] computeStats(int itemType) {
        short var2 = this.level;
        // level is swapped temporarily so the upgrade-table walk in collectStatsSkip reads the
        // requested tier; it is restored before return, and an exception in between would leave it
        // changed.
        this.level = (short) itemType;
        // Seven slots, matching the indices 0 to 6 written by addStat0 through addStat6.
        int[] var3 = new int[7];
        this.collectEffectStats(var3);
        if (this.extraLength > 0) {
            reader.setData(this.extraData);
            this.collectStats(reader, this.extraLength, var3);
        }

        this.level = var2;
        return var3;
    }

    /** Puts one unit of this item into the hero's bag. */
    public void store() {
        Game.hero.addItem(this);
    }

    public short getType() {
        return this.template.id;
    }

    public int getCount() {
        // Returns the template's category, not a stack count.
        return (int) this.template.equipState;
    }

    /**
     * Apply use-mode effects of this item to the hero.
     */
    public void use() {
        // Message choice depends on fixed template ids; template 8 also sets divine power to 100
        // before the effects run.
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

        Hero var1 = Game.hero;
        // Old maxima are kept so achievements can compare them after updateStats.
        int var2 = var1.maxHpCur;
        int var3 = var1.maxHpBase;
        reader.setData(this.template.payload);
        short var4 = reader.readShort();
        this.applyEffects(reader, var4);
        if (this.extraLength > 0) {
            reader.setData(this.extraData);
            this.applyEffects(reader, this.extraLength);
        }

        var1.recalcStats();
        if (this.template.id == 4) {
            // Achievements track max-life and max-qi changes only for templates 4 and 5.
            Game.gameScreen.onMaxLifeChanged(var2, var1.maxHpCur);
        }

        if (this.template.id == 5) {
            Game.gameScreen.onMaxQiChanged(var3, var1.maxHpBase);
        }

    }

    /**
     * Apply equip (passive) stat bonuses to a hero.
     */
    public void applyPassive() {
        reader.setData(this.template.payload);
        short var1 = reader.readShort();
        this.applyRepeated(reader, var1);
        if (this.extraLength > 0) {
            reader.setData(this.extraData);
            this.applyRepeated(reader, this.extraLength);
        }

        Hero var2 = Game.hero;
        var2.attrInt += this.attackBonus;
        var2.attrCon += this.defenseBonus;
        var2.equipCritical += this.critBonus;
        // Integer division comes first, so lifeBonus below 5 adds nothing; lifeBonus 12 adds 4 and
        // 25 adds 10.
        var2.dropRate += this.lifeBonus / 5 * 2;
        var2.qiRecovery += this.magicBonus;
        var2.spiritRecovery += this.levelBonus;
        var2.mpRegen += this.spiritBonus;
        // Clamps are applied after all bonuses are added, so a capped value is not restored
        // exactly by unapply when the cap was hit.
        if (var2.equipCritical > 100) {
            var2.equipCritical = 100;
        }

        var2.equipDodge += this.dodgeBonus;
        if (var2.equipDodge > 100) {
            var2.equipDodge = 100;
        }

        if (var2.dropRate > 80) {
            var2.dropRate = 80;
        }

        if (var2.spiritRecovery > 5) {
            var2.spiritRecovery = 5;
        }

        if (var2.qiRecovery > 10) {
            var2.qiRecovery = 10;
        }

        if (this.getCount() == 3) {
        }

    }

    /**
     * Check if this item's category is one of 0, 7, 8 or 9.
     */
    public boolean isConsumable() {
        return isConsumableType(this.template.equipState);
    }

    /**
     * Read the number of upgrade levels from the upgrade effect (code 15); 1 if there is none.
     */
    public int getCooldown() {
        reader.setData(this.template.payload);
        short var1 = reader.readShort();

        for (int var5 = 0; var5 < var1; ++var5) {
            int var2 = reader.readShort();
            short var3 = reader.readShort();
            if (var3 == 15) {
                // The first byte of the code-15 entry is the tier count; it is returned as is.
                return reader.readByte();
            }

            // Skips the rest of the entry: its size minus the type short.
            reader.skip(var2 - 2);
        }

        return 1;
    }

    /**
     * Check if this item is below the top level of its upgrade effect (code 15).
     */
    public boolean hasLevelRequirement() {
        reader.setData(this.template.payload);
        short var1 = reader.readShort();

        for (int var5 = 0; var5 < var1; ++var5) {
            int var2 = reader.readShort();
            short var3 = reader.readShort();
            if (var3 == 15) {
                byte var4 = reader.readByte();
                // Only the first code-15 entry is checked; items without one never qualify.
                return this.level < var4;
            }

            reader.skip(var2 - 2);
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
        short var1 = reader.readShort();
        this.applyRepeatedUninstall(reader, var1);
        if (this.extraLength > 0) {
            // This replaces the shared static reader with a new one, so later callers use that
            // instance rather than the one created at class load.
            reader = new ByteReader(this.extraData);
            this.applyRepeatedUninstall(reader, this.extraLength);
        }

        Hero var2 = Game.hero;
        var2.attrInt -= this.attackBonus;
        var2.attrCon -= this.defenseBonus;
        // Must use the same lifeBonus / 5 * 2 rounding as applyPassive so equip and unequip
        // cancel; lifeBonus 12 gives 12/5=2, times 2 = 4.
        var2.dropRate -= this.lifeBonus / 5 * 2;
        var2.qiRecovery -= this.magicBonus;
        var2.equipCritical -= this.critBonus;
        // spiritRecovery and dropRate only get a floor here, not the ceiling applyPassive uses, so
        // an equip then unequip can leave them different from before (e.g. dropRate 70 + 30 capped
        // to 80, minus 30 gives 50).
        var2.spiritRecovery -= this.levelBonus;
        var2.mpRegen -= this.spiritBonus;
        var2.equipDodge -= this.dodgeBonus;
        if (var2.equipCritical < 0) {
            var2.equipCritical = 0;
        }

        if (var2.spiritRecovery < 0) {
            var2.spiritRecovery = 0;
        }

        if (var2.dropRate < 0) {
            var2.dropRate = 0;
        }

        if (var2.qiRecovery < 0) {
            var2.qiRecovery = 0;
        }

        if (var2.equipDodge < 0) {
            var2.equipDodge = 0;
        }

    }

    /**
     * Get the upgrade cost and required item id/count pairs for the current level.
     */
    public int[] getStatArray() {
        reader.setData(this.template.payload);
        // Unlike getCooldown, this reads the first entry's count, size and type blindly and
        // assumes the upgrade table follows.
        int statOffset = reader.readShort();
        int keyProperty = reader.readShort();
        int fixedValue = reader.readShort();
        short level = this.level;
        short maxParam = reader.readByte();
        if (level < maxParam) {
            maxParam = level;
        }

        int i;
        for (i = 1; i < maxParam; ++i) {
            short param1 = reader.readShort();
            reader.skip(param1);
        }

        reader.readShort();
        short var7 = reader.readShort();
        reader.readByte();

        // Skip the effects
        byte effectCount = reader.readByte();
        // Each effect in the tier is skipped by its size prefix.
        for (i = 0; i < effectCount; ++i) {
            short param = reader.readShort();
            reader.skip(param);
        }

        // Required item id/count pairs
        byte statCount = reader.readByte();
        // Layout: cost, pair count, then id and count for each required item; 2 pairs give 6
        // entries.
        int[] statArray = new int[(statCount << 1) + 2];
        statArray[0] = var7;
        statArray[1] = statCount;
        for (i = 0; i < statCount; ++i) {
            statArray[(i << 1) + 2] = reader.readShort();
            statArray[(i << 1) + 3] = reader.readShort();
        }

        return statArray;
    }

    /**
     * Get human-readable description of this item.
     */
    public String describe() {
        reader.setData(this.template.payload);
        StringBuffer var1 = new StringBuffer();
        int var2 = reader.readShort();
        this.appendDescriptions(reader, var2, var1);
        return var1.toString();
    }
}
