/*
 * Controls the player character: its stats, item bag, skills, combat and the per-frame loop that
 * ties them together. onTick does the periodic work in a fixed order: regeneration, cooldowns,
 * automatic potions, status effects, input, movement and then tile scripts. tick calls update and,
 * when the frame index changes, runs the screen command the mover gives for that frame; restart
 * decides what follows, such as the next combo step or a return to phase 2. Stats are rebuilt in
 * two steps that must run in order: recomputeSkills turns learned passives into percent bonuses,
 * then recalcStats adds equipment to the base values and applies those percents. writeState and
 * readState stream the same fields in the same order, and loadState fills the animation matrix and
 * skill lists from a role file.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Hero extends RoutedSprite {

    public static String introText = "\u7f18\u8d77\uff0c\u7f18\u5c3d\uff0c\u4f55\u65f6\u4e86\u2026\u2026||\u83ab\u975e\u8c22\u65e0\u534e\u53c8\u8981\u8eab\u9694\u4e24\u754c\u4e0d\u80fd\u518d\u7eed\u524d\u7f18\u4e86\u5417?|\u6267\u4ed9\u5251\uff0c\u8bdb\u5996\u9b54|\u91cd\u8fd4\u4fee\u771f\u754c|\u6253\u7834\u56e0\u679c\u8f6e\u56de\u7684\u67b7\u9501\uff01";
    public static int maxHp = 1000;
    public static int maxMp = 1000;
    /**
     * Current qi. Skill casts in updateSkillInput subtract their cost from it; changeQi, potions
     * and gainLevel refill it, and recalcStats clamps it to maxQi.
     */
    int hp;
    // life and its cap; hp and maxQi are the qi (mana) pool
    int curHp;
    /**
     * Life cap: equipMaxLife + baseMaxLife, raised by maxLifePercent in recalcStats. useHealItem
     * fires once curHp falls below half of it.
     */
    int maxHpCur;
    /**
     * Derived in recalcStats. It is the base for skill damage in calcSkillPower and fireAttack,
     * for rollCrit, and for the super sprite's attack, which is three times this value.
     */
    int atkPower;
    // equipment effects 13 (speed), 21 (spirit recovery), 22 and 24, added and removed by ItemInstance
    int speed;
    int spiritRecovery;
    int equipSpecial;
    int equipEffectValue;

    /**
     * Qi change applied every 32 frames by tickQiRecovery, summed with passiveQiRegen. It is
     * stored in the save stream.
     */
    int qiRecovery;

    /**
     * Filled by recomputeSkills from passive kind 9 and zeroed by resetPassiveBonuses.
     */
    int passiveQiRegen;

    int hpBonus;

    /**
     * Qi cap: equipMaxQi + baseMaxQi, raised by maxQiPercent. useQiPotion refills hp while it is
     * below a third of this.
     */
    int maxQi;

    int hitBonus;

    /**
     * recalcStats fills it with the critical sum (equipCritical + baseCritical + critExtra).
     * rollCrit reads it: a crit chance of 10 + dodgeBonus/5 percent.
     */
    int dodgeBonus;

    /**
     * recalcStats fills it with the dodge sum (equipDodge + baseDodge + dodgeExtra). In both hitBy
     * overloads a roll below 10 + critBonus/5 skips the damage entirely.
     */
    int critBonus;

    /**
     * Experience toward expNeeded. addExp subtracts expNeeded once for each level gained, so the
     * remainder carries over.
     */
    long exp;

    /**
     * Percent cut applied after defense in both hitBy overloads; 10 removes a tenth of the damage
     * left after defense.
     */
    int armor;

    /**
     * Indexed [form][phase]. onStart takes animations[form][phase] as the mover, and getSkillAt
     * reads row 0.
     */
    MotionPattern[][] animations;
    /**
     * In form 1 canBeAttacked returns false. Spirit skills and the super can only be cast in form
     * 0.
     */
    public int form;

    public MotionPattern currentAnim;
    /**
     * Read by readSkillLists. castSkill uses entries 0 to 2 and castSuper uses entry 3; the
     * visible flags of both lists go into the save stream.
     */
    SkillAction[] skillsA;
    SkillAction[] skillsB;
    /**
     * Equipment sums. recalcStats adds each one to its base counterpart, and all of them are
     * saved.
     */
    int equipMaxLife;

    int equipMaxQi;

    int equipAttack;

    int equipDefense;

    int equipCritical;

    int equipHit;

    int equipDodge;

    int rankA;

    public int rankB;
    /**
     * Built by createAura with animation 84. render draws it 30 px below the hero's position while
     * stunned, and startBuff resets it, so loadState must have run before startBuff.
     */
    public AnimatedSprite aura;
    int critDamageBonus;
    /**
     * Set while a spirit skill or the super is running. It blocks updateSkillInput and onKey until
     * restart or endSuperSkill clears it.
     */
    boolean casting;
    /**
     * True from castSuper until endSuperSkill. onTick sends input to updateSuperSkill instead of
     * updateSkillInput, and render hides the hero once superTimer is 0 or more.
     */
    boolean inSuperSkill;
    /**
     * Set by castSkill and cleared in restart. While it is set, hitBy still takes life but skips
     * the hit reaction.
     */
    boolean inAttackSkill;
    /**
     * Copied from the attacker's attackEffect in hitBy. It is applied every tick and painted in
     * render; startBuff deactivates and clears it.
     */
    public StatusEffect pendingAction;
    /**
     * The hero's own effect; hitBy applies it to the attacker, and tickStatusEffects marks it
     * active each tick.
     */
    public StatusEffect attackEffect;
    /**
     * Percent of the exp already held, not of the amount gained, that addExp adds on each call.
     */
    public int expRate;
    public int dropRate;
    /**
     * Quick-use stacks chosen by refreshPotions. Each reference is nulled when its stack reaches
     * zero, and refreshPotions then looks for another id.
     */
    ItemInstance healItem;
    ItemInstance qiPotion;
    ItemInstance spiritPotion;
    /**
     * Regeneration per 16 frames, applied in onTick only while no script is running.
     */
    int lifeRegen;
    int qiRegen;
    /**
     * Set by interact when there is nothing to talk to. restart treats it like a held attack key
     * and advances the combo one step.
     */
    boolean attackQueued;

    /**
     * Frame stamp and length of the stun window opened by startBuff. tickInvulnerability ends the
     * window once fpsCounter - buffStartTick reaches buffDuration.
     */
    int buffStartTick;
    int buffDuration;

    boolean moved;
    /**
     * Entity names that onTick removes from the world before starting a tile script. The field is
     * cleared each time such a script starts.
     */
    String[] pendingSkills;
    /**
     * Dirty flag: loadSkillSheets reloads the stage's effect sprites only while it is set, then
     * clears it.
     */
    public boolean needsReload;
    /**
     * Skill whose bonuses are in effect. Every path that drops it calls revertBonuses first, so
     * its bonuses are not left applied.
     */
    public SkillAction currentSkill;
    /**
     * Percent applied to attack in recalcStats before passiveAttackPercent, so the two compound.
     */
    public int atkPercent;
    int critExtra;

    int dodgeExtra;

    /**
     * Set by useHealItem. render plays sweepSprite once over the hero and clears the flag on its
     * last tick.
     */
    public boolean showHealFlash;

    /**
     * Life before the latest hit. recalcStats and gainLevel set it equal to curHp, and useHealItem
     * raises it when healing lifts curHp above it.
     */
    int lastHp;

    private int passiveAttackPercent;

    /**
     * One-slot deferred message. flushMessage shows it once no script is running; a second
     * setMessage before that replaces the first.
     */
    private boolean hasMsg;
    private char[] msgChars;
    /**
     * Key-7 index into the 27-entry tables. recomputeSkills sets it to the highest learned of
     * stage*9+6 to +8, or to +6 when none of them is learned.
     */
    private int spiritSkillA;
    /**
     * Key-1 index, chosen the same way from stage*9+0 to +2.
     */
    private int spiritSkillB;
    /**
     * The percent and flat passive bonuses below are zeroed by resetPassiveBonuses and rebuilt by
     * recomputeSkills from the learned passive slots.
     */
    private int maxLifePercent;

    private int maxQiPercent;
    /**
     * Value passed to getSkillAt(1).onSelect. resetPassiveBonuses passes its negative to undo it
     * before zeroing it.
     */
    private int speedBonus;
    /**
     * Assigned, not summed, from passive kind 7. fireAttack adds it to the power percentage.
     */
    private int skillDamageBonus;
    private int defensePercent;

    /**
     * Created on the first attack press and cleared whenever an attack starts or resetBattle runs.
     */
    IntRowBuffer comboTracker;
    /**
     * Latched by onDeath so the death prompt opens once. onTick clears it on any tick with curHp
     * above 0, and readState clears it.
     */
    boolean dead;
    /**
     * Set for the scripted moves of phases 6 and 9. updateMove then walks straight to the computed
     * target without world.resolveMove.
     */
    boolean forcedMove;
    /**
     * When set outside phase 6, updateSkillInput starts startMapEvent. It is never set while the
     * hero has a parent.
     */
    boolean onSpecialTileB;
    /**
     * When set outside phase 9, updateSkillInput starts a phase-9 walk to the tile from
     * probeForward.
     */
    boolean onSpecialTileA;
    /**
     * Packed tile position from probeForward, column in the high 16 bits and row in the low 16.
     * For example, column 5 and row 7 pack as 0x00050007.
     */
    int targetTile;
 
    /**
     * Item ids placed at mapX, mapY by loadMapObjects. That method nulls the array, so it must be
     * set again before another call.
     */
    short[] mapObjs;
    int mapX;

    int mapY;
    /**
     * One-shot script run instead of dying. onDeath leaves the hero at 1 life, runs the script and
     * clears this field.
     */
    ScriptRunner pendingMap;

    /**
     * Points spent by learnSubSkill through learnCost and raised by 1 per level. It is saved as
     * one unsigned byte, so only 0 to 255 survive a save.
     */
    int spiritStone;
    int subSkillIdx;

    /**
     * Frames until key 1 (B) or key 7 (A) may cast again. tickCooldowns lowers them once per
     * onTick, and key 3 refuses to switch stage while either is non-zero.
     */
    int cooldownLeftB;
    int cooldownLeftA;
    /**
     * Step sizes for phase 6, indexed by frameIndex. onTick copies skillSeq[frameIndex] into
     * stepSize while the mover is bypassed.
     */
    int[] skillSeq;
    // startMapEvent fills four steps of 10 and the remainder
    final int seqLength = 5;
    /**
     * Countdown of 10-px steps for phase 6 and its starting value. updateDirStep derives dirOffset
     * and frameIndex from the two.
     */
    byte dirStep;
    byte dirCounter;
    /**
     * Sideways nudge passed to computeTarget during a forced move. It can be non-zero only when
     * facing direction 2 or 3.
     */
    int dirOffset; 
    /**
     * Subtracted from incoming damage in hitBy before the random spread and armor are applied.
     */
    int defense;
    final int STATE_IDLE   = 0;
    final int STATE_MOVE   = 1;
    final int STATE_ATTACK = 2;

    final int STATE_HIT    = 2;

    private int level = 1;

    /**
     * Rebuilt as level·level·150 by recalcStats and gainLevel; 150 is the value for level 1.
     */
    long expNeeded = 150L;

    /**
     * Base stats. gainLevel raises attack, defense, critical and dodge, and recalcStats adds
     * equipment on top.
     */
    int baseMaxLife = 300;
    int baseMaxQi = 260;

    int baseAttack = 25;

    int baseDefense = 5;

    int baseCritical = 10;

    int baseHit = 20;

    int baseDodge = 10;

    /**
     * Invulnerability flag: both hitBy overloads return at once and changeQi ignores losses. It is
     * set by startBuff, castSuper and startSuper, and the aura is drawn while it holds.
     */
    boolean stunned = false;
    /** Scripts test it; nothing in the maps lifts the hero off the ground. */
    boolean onGround = true;

    /**
     * Passed to the ShortSortedMap constructor for the item bag.
     */
    final int maxSpirit = 60;
    /**
     * Six equipment slots. removeItem maps an item to slot itemKind-1, and grantRank writes slots
     * 0 and 1.
     */
    ItemInstance[] equip = new ItemInstance[6];
    final int maxSkill = 100;
    /**
     * Skill book 0 to 2. It selects the nine-entry block stage*9 of the skill tables and the
     * effect sprites in loadSkillSheets; key 3 cycles it.
     */
    public int stage = 0;
    /**
     * The key that started the current cast, 7 or 1. It selects spiritSkillA or spiritSkillB and
     * the effect sprite.
     */
    public int castKey = 0;
    /**
     * Index of the next super sprite in gameScreen.effects. Sprites are named "superSkill" plus
     * this index, so the live one has superIndex-1.
     */
    int superIndex = 0;
    /**
     * Number of super rounds, and of role files loaded by refreshSpiritSprites.
     */
    int superCount = 3;

    /**
     * Key the player must press during a super round, rolled by randomRange(0, 9); -1 when no
     * round is running. bloodBurst shows animation superKind+10.
     */
    int superKind = -1;
    /**
     * Frames since the current super round began, -1 when idle. updateSuperSkill ends the round
     * once it passes superLimit.
     */
    int superTimer = -1;
    final int superLimit=30;

    /**
     * True while a super round waits for input after nextSuper opened it. updateSuperSkill only
     * checks input while it is set.
     */
    boolean superActive = false;
    final int spiritMax = 8;
    final int spiritMax2 = 9;

    private int hpCapBonus = -1;
    private int gold = 0;
    int iron = 0;
    int stat1 = 0;
    WorldManager world = null;
    /**
     * Gates the super on key 9, the automatic spirit potion, and refreshSpiritSprites.
     */
    public boolean hasSpirit = false;
    /**
     * Super gauge from 0 to 100. addSpirit caps it, and the super needs exactly 100 and sets it
     * back to 0.
     */
    int spirit = 0;
    /**
     * Gauge still to be added gradually: onTick moves 2 per frame into spirit. While it is
     * non-zero the spirit potion is not used and key 9 shows a recovery message instead of the
     * purchase prompt.
     */
    int spiritRefill = 0;
    /**
     * Touch point for this frame, -1 when there is none. onTick resets both after handling input,
     * so a tap counts for one frame only.
     */
    public int tapX = -1;
    public int tapY = -1;
    final int baseDelay= 25;
 
    /**
     * Centre of the 50×50 tap target for the current super round. nextSuper places it at random in
     * the middle half of the screen.
     */
    int superX = 0;
    int superY = 0;
    /**
     * 27 slots: three stages of nine. Per stage, offsets 0 to 2 are key-1 tiers, 3 to 5 are
     * passives, and 6 to 8 are key-7 tiers.
     */
    public  int[] learnCost;
    
    public  boolean[] learned;

    /**
     * Passive kind for slot stage*3+i. Kinds: 0 attack %, 1 defense %, 2 qi cap %, 3 crit damage,
     * 4 life cap %, 5 dodge, 6 crit, 7 skill damage, 8 speed.
     */
    final byte[] spiritKind ;

    /**
     * Qi cost per slot; passive slots cost 0.
     */
    final short[] skillCost ;
    
    /**
     * Cooldown per slot, counted in onTick calls.
     */
    final byte[] skillCd ;
 
    /**
     * For active slots, percent of atkPower, except slots 9 to 11, which calcSkillPower uses as
     * flat damage. For passive slots, the bonus amount.
     */
    final int[] skillPower ;

    ImageBank imageBank;
    AnimManager animManager;
    ShortSortedMap itemBag;

    /**
     * All skill tables share the 27-slot layout. The bag starts empty, and the potion references
     * are bound later by refreshPotions.
     */
    public Hero() {
    	this.learnCost  = new int[] { 0, 2, 5, 3, 6, 9, 5, 8, 12, 0, 2, 5, 3, 6, 9, 5, 8, 12,0, 2, 5, 3, 6, 9, 5, 8, 12 };
        this.learned    = new boolean[ this.learnCost.length ];
    	this.spiritKind = new byte[]
    		{ 0, 2, 3, 1, 4, 5, 6, 7, 8 };

    	this.skillCost = new short[]
    		{ 20, 40, 70, 0, 0, 0, 80, 100, 120, 50, 65, 85, 0, 0, 0, 80, 100, 120,95, 110, 125, 0, 0, 0, 120, 130, 150 };
    	this.skillCd = new byte[]
    		{ 10, 10, 10, 0, 0, 0, 30, 30, 30, 10, 10, 10, 0, 0, 0, 50, 50, 50, 20, 20, 20, 0, 0, 0, 30, 30, 30 };
    	this.skillPower = new int[] 
    			
    		{ 200, 180, 150, 10, 10, 50, 200, 240, 280, 1000, 1200, 1600, 10, 10, 5, 200, 240, 280,200, 250, 300, 5, 10, 2, 200, 250, 300 };
    	
            this.imageBank = ImageBank.getInstance();
    	this.world = WorldManager.getInstance();
    	this.animManager = AnimManager.getInstance();
    	this.itemBag = new ShortSortedMap(maxSpirit);
    }

    /**
     * Uses one item of type 8 (spiritPotion) per tick while the spirit gauge is below 100, no refill
     * is running and the hero has a spirit. When the stack reaches zero it is removed from the bag
     * and the reference cleared, so the next tick stops.
     */
    private void useSpiritPotion() {
	if ((spirit != 100) && (spiritPotion != null) && (spiritRefill == 0) && hasSpirit) {
	    spiritPotion.use();
	    spiritPotion.stackCount -= 1;
	    StringBuffer buffer = new StringBuffer().append("自动使用").append(spiritPotion.template.nameChars)
		    .append("恢复灵气");
	    Game.gameScreen.addMessage(buffer.toString().toCharArray());
	    if (spiritPotion.stackCount == 0) {
		itemBag.remove(spiritPotion.getType());
		spiritPotion = null;
	    }
	}
    }

    /**
     * Runs once every 32 frames (fpsCounter & 31). The sum of qiRecovery and passiveQiRegen goes through
     * changeQi, so a negative sum drains and a positive sum restores.
     */
    private void tickQiRecovery() {
	if ((qiRecovery != 0 || passiveQiRegen != 0) && (GameCanvas.fpsCounter & 31) == 0) {
	    // Example: qiRecovery -5 with passiveQiRegen 0 removes 5 qi every 32 frames, unless
	    // stunned.
	    changeQi(qiRecovery + passiveQiRegen);
	}
    }

    private void createAura() {
	aura = new AnimatedSprite();
	AnimManager.getInstance().bindAnim((short) 84, aura);
	aura.reset();
    }


    /**
     * Drinks one potion when hp falls below a third of maxQi, then calls itself again. It
     * keeps drinking until hp reaches the threshold or potions run out. Each call consumes one, so
     * the recursion depth is bounded by the stack count. It does nothing while a script is still
     * running.
     */
    private void useQiPotion() {
	if ((Game.currentScript != null) && !Game.currentScript.isDone()) {
	    return;
	}

	// hp is the qi pool here. With maxQi 300, potions are drunk while hp is below 100.
	if (hp >= maxQi / 3 || qiPotion == null || qiPotion.stackCount <= 0) {
	    return;
	}

	qiPotion.use();
	qiPotion.stackCount--;
	StringBuffer buffer = new StringBuffer().append("自动使用").append(qiPotion.template.nameChars)
		.append("恢复真气");
	Game.gameScreen.addMessage(buffer.toString().toCharArray());
	if (qiPotion.stackCount == 0) {
	    itemBag.remove(qiPotion.getType());
	    qiPotion = null;
	    // refreshPotions binds the next qi potion id, so the recursive call below can keep
	    // drinking from another stack.
	    refreshPotions();
	} 

	useQiPotion();
	// releaseEffects and updateMissions run once per potion drunk, after the deeper calls return.
	Game.gameScreen.releaseEffects();
	MissionManager.getInstance().updateMissions();
    }

    private void tickStatusEffects() {
	if (pendingAction != null) {
	    pendingAction.applyEachTick(this);
	}

	if (attackEffect != null) {
	    attackEffect.active = true;
	}
    }

    /**
     * In forcedMove the target comes from the scripted step offset and is walked to directly.
     * Otherwise moveToward proposes a target and resolveMove decides between a tile move and a
     * walk. When the walker is used no tile-flag refresh happens this tick.
     */
    private void updateMove() {
	// Runs only when there is a step to take or hasParent() is true.
	if (stepSize != 0 || hasParent()) {
	    if (forcedMove) {
		computeTarget(direction, stepSize, dirOffset);
	    } else {
		moveToward(this, direction, stepSize);
	    }

	    if (forcedMove) {
		Game.groundLayer.moveTo(this, targetX, targetY);
	    } else {
		if (world.resolveMove(this, targetX, targetY)) {
		    Game.tileMap.moveEntity(this, direction, worldX, worldY, targetX, targetY, false, false);
		} else {
		    // No distance to walk, so the tile-flag refresh below is skipped too.
		    if (worldX == targetX && worldY == targetY) {
			return;
		    }
		    Game.groundLayer.moveTo(this, targetX, targetY);

		    return;
		}
	    }

	    // Tile flags are refreshed only after a forced move or a tile move.
	    onSpecialTileB = Game.tileMap.isOnSpecialTileB() && !hasParent();
	    onSpecialTileA = Game.tileMap.isOnSpecialTileA();
	    Game.gameScreen.updateFollow();
	}
    }

    /**
     * Ends an attack chain: the combo is cleared, the skill's bonuses are reverted, progress
     * returns to 0, and phase 2 restarts.
     */
    private void resetBattle() {
	if (comboTracker != null) {
	    comboTracker.clear();
	}

	if (currentSkill != null) {
	    currentSkill.revertBonuses();
	    currentSkill = null;
	}

	progress = 0;
	Game.gameScreen.runCommand(0);
	phase = 2;
	start();
	casting = false;
    }

    // 自动转向周围敌人最多的方向
    private void updateTargetDir() {
	// Counts hostile, live monsters up to 48 px away and within 16 px sideways. Direction 0 is
	// toward smaller y, 1 larger y, 2 smaller x and 3 larger x.
	byte[] enemiesByDir = new byte[4];

	// entityList is read up to entityByName.size(), so both must hold the same entities.
	int count = world.entityByName.size();
	int found = 0;

	for (int i = 0; i < count; ++i) {
	    Monster sprite = world.entityList[i];
	    if (!sprite.hostile || !sprite.inWorld || sprite.isFrozen() || sprite.removed) {
		continue;
	    }

	    int diffX = sprite.worldX - worldX;
	    int diffY = sprite.worldY - worldY;
	    boolean alignedX = Math.abs(diffX) <= 16;
	    boolean alignedY = Math.abs(diffY) <= 16;
	    // The tests run in order, so a monster exactly on the hero (diff 0, 0) counts only toward
	    // direction 2.
	    if (diffX <= 0 && diffX >= -48 && alignedY) {
		enemiesByDir[2]++;
		found = 1;
	    } else if (diffX >= 0 && diffX <= 48 && alignedY) {
		enemiesByDir[3]++;
		found = 1;
	    } else if (diffY <= 0 && diffY >= -48 && alignedX) {
		enemiesByDir[0]++;
		found = 1;
	    } else if (diffY >= 0 && diffY <= 48 && alignedX) {
		enemiesByDir[1]++;
		found = 1;
	    }
	}

	// The hero turns only when nothing is in the current facing. The strict > keeps the lowest
	// index on a tie: counts {0,2,2,0} while facing 3 turn the hero to 1.
	if (enemiesByDir[direction] == 0 && found != 0) {
	    int bestDir = -1;
	    byte bestCount = 0;
	    for (int dir = 0; dir < enemiesByDir.length; dir++) {
		if (enemiesByDir[dir] > bestCount) {
		    bestCount = enemiesByDir[dir];
		    bestDir = dir;
		}
	    } 
	    if (bestDir != direction) {
		direction = bestDir;
		updateDirection();
	    }
	} 
    }

    /**
     * Builds a sideways ramp that sums to zero. With dirCounter 6, rampSteps is 3: dirStep 6, 5, 4
     * give -5, -10, -20; 3 gives 0; 2, 1, 0 give +20, +10, +5. With dirCounter 5, rampSteps is 1:
     * -5 first, +5 last.
     */
    private void updateDirStep() {
	int[] neg = new int[] { -5, -10, -20 };
	int[] pos = new int[] { 5, 10, 20 };
	int rampSteps = dirCounter >> 1;

	if ((dirCounter & 1) == 1) {
	    rampSteps--;
	}

	if (rampSteps >= 3) {
	    rampSteps = 3;
	}

	int stepsTaken = dirCounter - dirStep;
	dirOffset = 0;
	if ((Game.hero.direction == 2) || (Game.hero.direction == 3)) {
	    if (stepsTaken < rampSteps) {
		dirOffset = neg[stepsTaken];
	    } else if ((dirStep < rampSteps) && (dirStep >= 0)) {
		dirOffset = pos[dirStep];
	    }
	}

	// Keeps the animation on the 10-px entries of skillSeq while steps remain. With three or more
	// steps left it loops back to frame 1, so the remainder at index 4 comes last.
	if (frameIndex == 3) {
	    if (dirStep >= 3) {
		frameIndex = 1;
	    } else if (dirStep == 2) {
		frameIndex = 2;
	    } else if (dirStep == 1) {
		frameIndex = 3;
	    }
	}

	// Drops below zero after the last step; the dirStep >= 0 test above keeps pos from being
	// indexed then.
	dirStep--;
    }

    /**
     * Starts phase 6 over probeDistance pixels, split into 10-px steps plus a remainder. Distance
     * 47 gives dirStep 4 and skillSeq {10,10,10,10,7}.
     */
    private void startMapEvent() {
	int distance = Game.tileMap.probeDistance();
	phase = 6;
	onStart();
	activate(true);
	reset();
	mover.select(direction);
	mover.apply(this);
	dirStep = (byte) (distance / 10);
	dirCounter = dirStep;
	skillSeq = new int[seqLength];
	skillSeq[0] = 10;
	skillSeq[1] = 10;
	skillSeq[2] = 10;
	skillSeq[3] = 10;
	skillSeq[4] = distance % 10;
	stepSize = skillSeq[0];
	forcedMove = true;
    }

    private void updateSkillInput() {
	// No input is read while the controller shows labels, during phases 5, 6 and 9, or off-world.
	if ((Game.gameScreen.controller.labels != null) || (phase == 6) ||

	    (phase == 9) || (phase == 5) || !inWorld) {
	    return;
	}

	KeyState keys = Game.gameScreen.keys;
	// Key 1 casts the spiritSkillB group and key 7 casts the spiritSkillA group. Both draw their
	// cost from hp, which is the mana pool here (see the "真气不足" message). Each key has its own
	// cooldown: cooldownLeftB for key 1, cooldownLeftA for key 7.
	if ((Game.hero.form == 0 && !Game.gameScreen.hasSaved) && (phase == 0 || phase == 4 || phase == 1 || phase == 2)) {
		boolean key1  = keys.isPressed(1);
		boolean key7 = keys.isPressed(7);
	    if (key1 || key7) { 

		// At stage 0, casting needs ScriptRunner.enabled; recomputeSkills likewise skips stage 0
		// without that flag.
		if (stage == 0 && !ScriptRunner.enabled) {
		    Game.gameScreen.camera.showText("目前不能使用天书法诀");
		    return;
		} 

		if (!learned[spiritSkillA] && !learned[spiritSkillB]) {
		    return;
		} 

		if (!learned[spiritSkillA] && key7) {
		    return;
		} 

		if (!learned[spiritSkillB] && key1) {
		    return;
		} 


		if (key1 && (cooldownLeftB != 0)) {
		    return;
		}

		if (key7 && (cooldownLeftA != 0)) {
		    return;
		} 

		// Qi potions are drunk up to the cost before the cast is refused.
		if (skillCost[spiritSkillA] > hp && key7) { 
		    useQiPotionsFor(skillCost[spiritSkillA]);
		    if (skillCost[spiritSkillA] > hp) { 
			Game.gameScreen.camera.showText("真气不足");
			return;
		    } 
		}

		if (skillCost[spiritSkillB] > hp && key1) {
		    useQiPotionsFor(skillCost[spiritSkillB]);
		    if (skillCost[spiritSkillB] > hp) {
			Game.gameScreen.camera.showText("真气不足");
			return;
		    }
		}

		castKey = keys.isPressed(7) ? 7 : 1;
		hp -= (key7) ? skillCost[spiritSkillA] : skillCost[spiritSkillB];
		// With both keys down key 7 casts (the cost above), so its cooldown is the one that starts.
		if (!key7) {
		    cooldownLeftB = skillCd[spiritSkillB];
		} else {
		    cooldownLeftA = skillCd[spiritSkillA];
		}

		castSkill();
		keys.reset();
		keys.clearSnapshot();
		return;
	    }
	    else if (keys.isPressed(9) && hasSpirit) {
			// The super needs a full gauge. Below 100 the message depends on difficulty, purchase
			// state and whether a refill is running.
			if (spirit < 100) {
			    if ((Game.difficulty == 2) && !PurchaseScreen.storyBought) {
				Game.gameScreen.camera.showText("灵气不足无法发动必杀技。");
			    } else { 
				if (spiritRefill == 0) {
				    Game.gameScreen.camera.keyCode = 116;
				    Game.gameScreen.camera
					.showPrompt("灵气不足，是否购买神仙茶补充灵气？".toCharArray());
				} else if (spiritRefill != 0) {
				    Game.gameScreen.camera.showText("灵气正在恢复");
				}
			    }

			    return;
			}

			spirit = 0;
			castSuper();
			keys.reset();
			keys.clearSnapshot();
			return;
	    }
	}

	// Cycles stage 0 → 1 → 2 → 0. Leaving 0 needs item 126; going from 1 to 2 needs item 127, and
	// without it the stage returns to 0. From 2 the increment gives 3, which wraps to 0 below.
	if (keys.isPressed(3)) { 
	    if (inSuperSkill) {
		return;
	    }
	    if (cooldownLeftB != 0 || cooldownLeftA != 0) { 
		Game.gameScreen.camera.showText("法诀冷却中，无法切换技能。");
		return;
	    }

	    else if (stage == 0 && !hasItem((short) 126, 1)) {
		Game.gameScreen.camera.showText("还未得到青元秘籍，无法切换技能。");
		return;
	    } else if (stage == 1 && !hasItem((short) 127, 1)) {
		stage = 0;
	    } else {
		stage++;
	    }

	    needsReload = true;
	    Game.gameScreen.controller.displayMode = 1;
	    	    
	    if (stage > 2 ) {
		stage = 0;
	    }  

	    // recomputeSkills must come first so that the new stage's passive percents reach
	    // recalcStats.
	    recomputeSkills();
	    recalcStats();

		  } 

	// Attack keys 5 and 14 start phase 0 from any other phase, turning toward enemies first. In
	// phase 0 itself, restart advances the combo instead.
	if ((keys.isPressed(5) || keys.isPressed(14)) && (phase != 0) && !Game.gameScreen.hasSaved) {
		attackQueued = false;
		phase = 0;
		start();
		updateTargetDir();
		if (comboTracker == null) {
		    comboTracker = new IntRowBuffer(3);
		}

		comboTracker.clear(); 

		return;
	} 

	// During an attack or phase 4 the direction keys are ignored.
	if ((phase == 0) || (phase == 4)) {
	    return;
	} else if ((phase != 6) && onSpecialTileB) {
	    startMapEvent();
	} else if ((phase != 9) && onSpecialTileA) {
	    targetTile = Game.tileMap.probeForward();
	    phase = 9;
	    onStart();
	    activate(true);
	    reset();
	    mover.select(direction);
	    mover.apply(this);
	    forcedMove = true;
	} else if (keys.isPressed(11) || keys.isPressed(2)) {
	    setActState(1, 0); 
	    return;
	} else if (keys.isPressed(13) || keys.isPressed(8)) {
	    setActState(1, 1);
	    return;
	} else if (keys.isPressed(10) || keys.isPressed(4)) {
	    setActState(1, 2); 
	    return;
	} else if (keys.isPressed(12) || keys.isPressed(6)) {
	    setActState(1, 3); 
	    return;
	} else {
	    if (phase == 2) {
		keys.reset();
		keys.clearSnapshot();
		return;
	    }

	    if (keys.isPressed(11) || keys.isPressed(2) || keys.isPressed(13) || keys.isPressed(8)
		|| keys.isPressed(10) || keys.isPressed(4) || keys.isPressed(12)
		    || keys.isPressed(6)) {
		return;
	    }
	    // No direction key is held, so the hero returns from walking to phase 2.
	    phase = 2;
	    start();
	    keys.reset();
	    keys.clearSnapshot();
	}
    }

    /**
     * Role-file attribute ids: 0 life and its cap, 1 defense, 2 attack, 3 qi and its cap, 5
     * dodgeBonus, 6 hitBonus, 7 critBonus. Any other id reads no value, so the stream stays
     * aligned only when every id is one of these.
     */
    private void readStat(DataInputStream dis, int id) throws IOException {
	switch (id) {
	    case 0:
	            curHp = dis.readShort();
	            maxHpCur = curHp;
		break;
	    case 1:
	        defense = dis.readShort();
	        break;

	    case 2:
	            atkPower = dis.readShort();
	            break;

	    case 3:
	            hp = dis.readShort();
	            maxQi = hp;
	            break;

	    case 5:
	            dodgeBonus = dis.readShort();
	            break;
	    case 6:
	            hitBonus = dis.readShort();
	            break;
	    case 7:
	            critBonus = dis.readShort();
	            break;
	    default:
	            break;
	}

    }

    /**
     * While a round waits, it ends after 30 frames. Input matching superKind (key or tap) fires
     * the next effect; no input keeps waiting; any other input ends the super.
     */
    private void updateSuperSkill() {
		if (superActive) {
		    ++superTimer;
		    if (superTimer < 0) {
				return;
		    }
		    if (superTimer > superLimit) { 
				endSuperSkill();
		    } else if ((Game.gameScreen.keys.keyMask == 0) && ((tapX == -1) || (tapY == -1))
			   || canSuper(superKind)) {
				if ((Game.gameScreen.keys.keyMask != 0) || (tapX != -1) || (tapY != -1)) {
				    startSuper();
				}
		    } else {
				endSuperSkill();
		    }
		}
    }

    /**
     * Removes the last super sprite, resets all super state and re-enables the pad. With
     * superIndex back at 0, the next super starts from the first effect.
     */
    private void endSuperSkill() {
		Game.gameScreen.keys.reset();
		Game.gameScreen.keys.clearSnapshot();
		Monster spr = world.getEntityByName("superSkill" + (superIndex - 1));
	
		if (spr != null) {
		    spr.deactivate();
		    spr.inWorld = false;
		    world.removeEntity(spr); 
		}

		phase = 2;
		start();
		inSuperSkill = false;
		casting = false;
		stunned = false;
		superKind = -1;
		superTimer = -1;
		superIndex = 0;
		forcedMove = false;
		onSpecialTileB = false;
		Game.gameScreen.superSkillActive = false;

		Game.gameScreen.controller.padEnabled = true;
		superActive = false;
    }

    /**
     * Stages 1 and 2 only; stage 0 uses fireAttack. Damage comes from calcSkillPower for the slot
     * of the key used.
     */
    private void spawnAttackEffect() {
	if (stage >= 1) {
	    int damage;
	    if (castKey == 7) {
		damage = calcSkillPower(spiritSkillA);
	    } else {
		damage = calcSkillPower(spiritSkillB);
	    }

	    Monster skill = new Monster();
	    skill.setHidden(false);
	    // effectA serves key 7 and effectD key 1, as loadSkillSheets set them for the current
	    // stage.
	    skill.template = (castKey == 7) ? Game.gameScreen.effectA : Game.gameScreen.effectD;
	    skill.label = "attackSkill" + Game.randomRange(0, 1000);
	    skill.direction = direction;
	    skill.attack = damage;
	    skill.phase = 2;
	    skill.start();
	    skill.updateDirection();
	    skill.setHidden(false);
	    if ((stage == 1) && (castKey == 1)) {
		switch (direction) {
		    case 0:
			skill.placeAt(worldX, worldY - 60);
			break;
		    case 1:
			skill.placeAt(worldX, worldY + 50);
			break;
		    case 2:
			skill.placeAt(worldX - 60, worldY - 15);
			break;
		    case 3:
			skill.placeAt(worldX + 60, worldY - 15);
			break;
		    default:
			break;
		}
	    } else if ((stage == 1) && (castKey == 7)) {
		skill.placeAt(worldX, worldY - 30);
	    } else if ((stage == 2) && (castKey == 1)) {
		skill.placeAt(worldX, worldY);
	    } else if ((stage == 2) && (castKey == 7)) { 
		if (direction == 1) {
		    skill.placeAt(worldX, worldY - 60);
		} else {
		    skill.placeAt(worldX, worldY);
		}
	    }

	    world.addEntity(skill);
	    // Stage 1 key 7 adds a second sprite from role78.dat 26 px below the hero with the same
	    // damage; the first sits 30 px above.
	    if ((stage == 1) && (castKey == 7)) {
		skill = new Monster();
		skill.template = new RoleDefinition();
		RoleDefinition definition = skill.template;
		definition.load("role78.dat");
		skill.setHidden(false);
		skill.label = "attackSkill" + Game.randomRange(0, 1000);
		skill.direction = direction;
		skill.attack = damage;
		skill.phase = 2;
		skill.start();
		skill.updateDirection();
		skill.placeAt(worldX, worldY + 26);
		world.addEntity(skill);
	    } 
	} 
    }

    /**
     * Priority: an interaction script in range, then an NPC with a script. If neither exists, the
     * press is queued as an attack step through attackQueued, which restart consumes.
     */
    private void interact() {
	// Ignored while a fade or NPC dialog is already pending.
	if (Game.gameScreen.pendingFade || Game.gameScreen.dialogActive) {
	    return;
	}

	if ((Game.currentScript == null) || Game.currentScript.isDone()) {
	    ScriptRunner script = world.findInteraction();
	    if (script != null) {
		// pendingFade tells the screen a script is starting. The keys are reset so this press does
		// not carry into the script.
		Game.gameScreen.pendingFade = true;
		Game.currentScript = script;
		Game.gameScreen.keys.reset();
		Game.gameScreen.keys.clearSnapshot();
	    } else { 

		NpcActor npcActor = world.findNearbyItem();
		if (npcActor != null) {
		    script = npcActor.getTarget();
		    if (script != null) {
			Game.gameScreen.dialogActive = true;
			script.reset();
			Game.currentScript = script; 
			Game.gameScreen.currentBox = npcActor;
			Game.gameScreen.keys.reset();
			Game.gameScreen.keys.clearSnapshot();
			return;
		    }
		}

		if (!attackQueued) {
		    attackQueued = true;
		} 
	    }
	} 
    }

    private void onDeath() {
		if (pendingMap != null) { 
		    curHp = 1;
		    pendingMap.reset();
		    Game.currentScript = pendingMap;
		    pendingMap = null;
		    Game.currentScript.run();
		    return;
		}

		// dead latches so later ticks with curHp ≤ 0 do not reopen the prompt. Any running script
		// is finished and the level cleared before the revive prompt appears.
		if (!dead) {   
		    curHp = 0;
		    dead = true;
	
		    if (Game.currentScript != null) {
			Game.currentScript.finish();
		    }	    
		    Game.gameScreen.inputBlocked = false;
		    Game.currentScript = null;
		    Game.gameScreen.currentLevel = null;
		    Game.gameScreen.camera.keyCode = 109;
	
		    if ((Game.difficulty == 2) && !PurchaseScreen.storyBought) {
				Game.gameScreen.camera.showPrompt("您还未开启关卡，是否免费原地复活？".toCharArray());
		    } else {
				Game.gameScreen.camera.showPrompt(PointTextLookup.getInstance()
				    .getChars((short) 132));
		    }
		}
    }



    /**
     * Ends the stun once buffDuration frames have passed. Started at frame 1000 for 90, it clears
     * on the first tick at frame 1090 or later.
     */
    private void tickInvulnerability() {
	if (!stunned) {
	    return;
	}

	if (GameCanvas.fpsCounter - buffStartTick >= buffDuration) {
	    stunned = false;
	    buffStartTick = 0;
	    buffDuration = 0;
	}
    }

    /**
     * Clears every passive bonus before recomputeSkills re-adds them. speedBonus is also reverted on
     * the animation it was applied to.
     */
    private void resetPassiveBonuses() {
	passiveAttackPercent = 0;
	defensePercent = 0;
	skillDamageBonus = 0;
	critExtra = 0;
	maxLifePercent = 0;
	maxQiPercent = 0;
	dodgeExtra = 0;
	critDamageBonus = 0;
	passiveQiRegen = 0;

	if (speedBonus != 0) {
	    (Game.hero.getSkillAt(1)).onSelect(-speedBonus);
	    speedBonus = 0;
	}

	// refreshSpiritSprites returns at once when effects already exist, so the super sprites are
	// loaded once.
	refreshSpiritSprites();
    }

    private void tickCooldowns() {
	if (cooldownLeftB > 0) {
	    --cooldownLeftB;
	}

	if (cooldownLeftA > 0) {
	    --cooldownLeftA;
	}
    }

    private void flushMessage() {
	if (hasMsg && (Game.currentScript == null)) {
	    hasMsg = false;
	    Game.gameScreen.camera.showText(msgChars);
	}
    }

    private void setMessage(String msg) {
	hasMsg = true;
	msgChars = msg.toCharArray();
    }

    /**
     * start() runs only on a change, so holding a direction does not restart the walk each frame.
     */
    private void setActState(int newPhase, int newDirection) {
	if ((phase != newPhase) || (direction != newDirection)) {
	    phase = newPhase;
	    direction = newDirection;
	    start();
	}
    }

    /**
     * The stream must hold as many ids as getImageIds returns, the count writeImageSlots wrote. A
     * changed id evicts the old image and loads the new one, and unchanged ids keep their frames.
     * The array belongs to the AnimEntry, so the new ids are written into that shared table.
     */
    private void readImageSlots(DataInputStream dis) throws IOException {
	short[] imageIds = getImageIds();
	int length = imageIds.length;

	for (int i = 0; i < length; i++) {
		short id = dis.readShort();
		if (id != imageIds[i]) {
			ImageBank.getInstance().evict(imageIds[i]);
			frames[i] = ImageBank.getInstance().getImage(id);
			imageIds[i] = id;
		}
	}
    }

    private void writeImageSlots(DataOutputStream dos) throws IOException {
	short[] imageIds = getImageIds();

	for (short slot : imageIds) {
	    dos.writeShort(slot);
	}
    }

    /**
     * Row and column counts are single bytes. dis.read() returns -1 at end of stream, which makes
     * the row array allocation throw.
     */
    private void readSkillMatrix(DataInputStream dis) throws IOException {
	int rows = dis.read();
	animations = new MotionPattern[rows][];

	for (int i = 0; i < rows; i++) {
	    int cols = dis.read() & 0xFF;
	    animations[i] = new MotionPattern[cols];
	    for (int j = 0; j < cols; j++) {
		MotionPattern pattern = MotionPattern.read(dis);
		animations[i][j] = pattern;
	    }
	}

	if (dis.readBoolean()) {
	    currentAnim = MotionPattern.read(dis);
	}
    }

    private void readAttrTable(DataInputStream dis) throws IOException {
	short count = dis.readShort();
	for (int i = 0; i < count; i++) {
	    short id = dis.readShort();
	    readStat(dis, id);
	}
    }

    /**
     * One byte between the two lists is read and skipped.
     */
    private void readSkillLists(DataInputStream dis) throws IOException {
	skillsA = readSkillArray(dis);
	dis.readByte();
	skillsB = readSkillArray(dis);
    }

    /**
     * Each skill's tier is its position in the list; the count is an unsigned byte, 0 to 255.
     */
    private SkillAction[] readSkillArray(DataInputStream dis) throws IOException {
	int len = dis.readByte() & 0xFF;
	SkillAction[] arr = new SkillAction[len];

	for (int i = 0; i < len; i++) {
	    SkillAction skill = new SkillAction();
	    skill.readFull(dis);
	    skill.tier = i;
	    arr[i] = skill;
	}

	return arr;
    }

    private void readStringTable(DataInputStream dis) throws IOException {
	int count = dis.readByte() & 0xFF;
	String[] strings = new String[count];

	for (int i = 0; i < count; i++) {
	    strings[i] = dis.readUTF();
	}
    }

    /**
     * Same recursive potion use as useQiPotion, but the target is the required cost instead of
     * a third of maxQi.
     */
    private void useQiPotionsFor(int required) {
	// Example: cost 70 and hp 30 with a potion that restores 50 gives one drink, reaching 80, and
	// stops.
	if ((hp < required) && (qiPotion != null) && (qiPotion.stackCount > 0)) {
	    qiPotion.use();
	    qiPotion.stackCount--; 
	    StringBuffer buffer = new StringBuffer().append("自动使用").append(qiPotion.template.nameChars)
		    .append("恢复真气");
	    Game.gameScreen.addMessage(buffer.toString().toCharArray());
	    if (qiPotion.stackCount == 0) {
		itemBag.remove(qiPotion.getType());
		qiPotion = null;
		refreshPotions();
	    } 

	    useQiPotionsFor(required); 
	    Game.gameScreen.releaseEffects();

	    MissionManager.getInstance().updateMissions();
	} 
    }

    /**
     * The required key is held, or this frame's tap falls in the 50×50 box centred on superX,
     * superY.
     */
    private boolean canSuper(int vkey) {
	return ((Game.gameScreen.keys.isPressed(vkey)) || Game.isInRect(tapX, tapY, superX - 25,
	    superY - 25 + 0, 50, 50));
    }

    /**
     * Slots 9 to 11 give flat damage; all others are percent of atkPower. Unlike fireAttack,
     * skillDamageBonus is not added. Example: atkPower 120 at slot 6 (200) gives 240, and slot 10
     * gives 1200 at any attack.
     */
    private int calcSkillPower(int factorIndex) {
	if ((factorIndex < 9) || (factorIndex >= 12)) {
	    return (atkPower * skillPower[factorIndex]) / 100;
	}

	return skillPower[factorIndex];
    }

    /**
     * Progress 3, the fourth combo step, doubles the base damage. A crit sets bit 31, which makes
     * the value negative, so callers strip that bit before using the number: 160 becomes 160 |
     * 0x80000000.
     */
    public int rollCrit() {
	int damage = atkPower;
	if (progress == 3) {
	    damage = atkPower << 1;
	}

	// 最高位标记暴击
	return Game.randomRange(0, 100) < (10 + (dodgeBonus / 5)) ? (damage | 0x80000000) : damage;
    }

    public boolean canBeAttacked() {
	return form != 1;
    }

    /**
     * The caller checks spiritStone against learnCost[subSkillIdx]; here the cost is deducted
     * without a check.
     */
    void learnSubSkill() {
	needsReload = true;
	learned[subSkillIdx] = true;
	spiritStone -= learnCost[subSkillIdx];
	recomputeSkills();
	recalcStats();
    } 

    /**
     * Grants slot 0, the first key-1 tier of stage 0, at no cost.
     */
    public void onStartGame() {
	Game.addCounter("天书技能", 1);
	Game.addCounter("所有技能", 1);
	needsReload = true;
	learned[0] = true;
	recomputeSkills();
	recalcStats();
    }

    public final void recomputeSkills() {
	resetPassiveBonuses();
	// At stage 0 without ScriptRunner.enabled, only the reset above happens and the spirit indices
	// keep their previous values.
	if ((stage != 0) || ScriptRunner.enabled) {
	    // 取每组中已学会的最高一级法诀
	    int indexB = spiritSkillB = stage * 3 * 3;
	    int indexA = spiritSkillA = stage * 3 * 3 + 6;

	    // A group with no learned tier keeps its first index; updateSkillInput then refuses that
	    // key because learned[] is false there.
	    int i;
	    for (i = 0; i < 3; i++) {

		if (learned[indexB]) {
		    spiritSkillB = indexB;
		}

		if (learned[indexA]) {
		    spiritSkillA = indexA;
		}

		indexB++;
		indexA++;
	    }

	    // Passive slot stage*9+3+i uses kind spiritKind[stage*3+i]. Stage 1, i 0: slot 12, kind
	    // spiritKind[3] = 1, so defensePercent rises by skillPower[12] = 10.
	    for (i = 0; i < 3; i++) {
		int allIndex = ((stage * 3) * 3) + 3 + i;
		System.out.println("isLearn[allIndex]="+learned[allIndex]);
		System.out.println("allIndex="+allIndex);
		if (learned[allIndex]) {
		    switch (spiritKind[(stage * 3) + i]) {
			case 0:
			    passiveAttackPercent += skillPower[allIndex];
			    break;
			case 1:
			    defensePercent += skillPower[allIndex];
			    break;
			case 2:
			    maxQiPercent += skillPower[allIndex];
			    break;
			case 3:
			    critDamageBonus += skillPower[allIndex];
			    break;
			case 4:
			    maxLifePercent += skillPower[allIndex];
			    break;
			case 5:
		    	    dodgeExtra +=  skillPower[allIndex];
			    break;
			case 6:
			    critExtra += skillPower[allIndex];
			    break;
			case 7:
			    skillDamageBonus = skillPower[allIndex];
			    break;
			case 8:
			    speedBonus =  skillPower[allIndex];
			    (Game.hero.getSkillAt(1)).onSelect(speedBonus);
			    break;
			case 9:
			    passiveQiRegen += skillPower[allIndex];
			    break;
			default:
			    break;
		    }

		} 
	    }

	    refreshSpiritSprites();
	} 
    }

    /**
     * Loads superCount role files starting at role104.dat, with each kind set to its file number.
     * It also builds bloodBurst with animation 129, which nextSuper moves onto the tap target.
     */
    public void refreshSpiritSprites() {
	if (!hasSpirit || Game.gameScreen.effects != null) {
	    return;
	}

	Game.gameScreen.effects = new RoleDefinition[superCount];
	for (int i = 0; i < superCount; i++) {
	    Game.gameScreen.effects[i] = new RoleDefinition();
	    Game.gameScreen.effects[i].load(("role" + (i + 104) + ".dat"));
	    Game.gameScreen.effects[i].kind = ((short) (i + 104));
	}

	Game.gameScreen.bloodBurst = new AnimatedSprite();
	animManager.bindAnim((short) 129, Game.gameScreen.bloodBurst);
    }

    public int getSkillCooldownB() {
	return skillCd[spiritSkillB];
    }

    public int getSkillCooldownA() {
	return skillCd[spiritSkillA];
    }

    public ItemInstance getItem(short itemType) {
	return (ItemInstance) itemBag.get(itemType);
    }

    /**
     * Adds straight to gold without the spending counter that addBaseStat(9) and payGold keep.
     */
    public void addStat(int value) {
	gold += value;
    }

    /**
     * A non-stackable item is stored by type, replacing any entry of the same type. A stackable
     * one adds 1 to an existing stack and is not itself kept; a new stack triggers refreshPotions.
     */
    public void addItem(ItemInstance item) {
	if (!item.isConsumable()) {
	    itemBag.put(item.getType(), item);
	    if (item.template.itemKind == 2) {
		Game.addCounter("获得防具", 1);
	    }
	    if (item.template.itemKind == 1) {
		Game.addCounter("获得武器", 1);
	    }
	    if (item.template.itemKind == 9) {
		Game.addCounter("升级材料", 1);
	    }
	} else {
	    ItemInstance bagItem = (ItemInstance) itemBag.get(item.getType());
	    if (bagItem != null) {
		bagItem.stackCount++;
	    } else {
		itemBag.put(item.getType(), item);
		refreshPotions();
	    }

	}

    }

    /**
     * Order: stun check, status transfer, reaction facing, avoid roll, then damage.
     */
    public void hitBy(Monster spr) {
	if (stunned) {
	    return;
	}

	if (spr.attackEffect != null) {
	    // The effect moves from the attacker to the hero: it is copied, then cleared on the
	    // monster, so it lands once.
	    pendingAction = spr.attackEffect.copy();
	    spr.attackEffect = null;
	}

	if (attackEffect != null) {
	    attackEffect.applyDamage(spr);
	}

	moved = true;
	// Outside phase 0 the hero turns to face the attacker: 0 and 1 swap, as do 2 and 3.
	if (phase != 0) {
	    if ((spr.direction == 0) || (spr.direction == 2))
	    {
		direction = spr.direction + 1;
	    } else {
		direction = spr.direction - 1;
	    }
	}

	int damage = spr.getBonusAttack();
	int roll = Game.randomRange(0, 100);

	if (((10 + (critBonus / 5)) <= roll)) {
	    // Example: damage 100 and defense 20 leave 80. A spread of 25 adds 25·80/500 = 4, giving
	    // 84; armor 10 removes 8, leaving 76.
	    int taken = damage - defense;
	    taken += Game.randomRange(-50, 50) * taken / 500;

	    taken -= armor * taken / 100;

	    // A negative result becomes 1, while exactly 0 stays 0.
	    if (taken < 0) {
		taken = 1;
	    }

	    lastHp = curHp;
	    curHp -= taken & 0xFFFFFF;
	    // The automatic heal runs before the death test, so a potion can lift curHp back above 0.
	    useHealItem();
	    if (curHp <= 0) {
		onDeath();
	    } else {
		if (currentSkill != null) {
		    currentSkill.revertBonuses();
		    currentSkill = null;
		}

		// Skills keep playing through the hit; only the life loss applies.
		if (inAttackSkill || inSuperSkill) {
		    return;
		}

		Game.gameScreen.runCommand(0);
		// Phase 5 if the attacker is dying, otherwise phase 4.
		if (spr.isDying()) {
		    phase = 5;
		    start();
		} else {
		    phase = 4;
		    start();
		}

	    }
	}
    }

    /**
     * A shot hits once: started latches it, unless its def is hidden. A shot meeting a stunned
     * hero is still marked started.
     */
    public void hitBy(ChaseSprite enemy) {
	if ((enemy.started) && !enemy.def.hidden) {
	    return;
	}
	enemy.started = true;
	if (stunned) {
	    return;
	}

	enemy.handleInput(this);
	moved = true;
	if (phase != 0) {

	    if ((enemy.direction == 0) || (enemy.direction == 2)) {
		direction = enemy.direction + 1;
	    } else {
		direction = enemy.direction - 1;
	    }
	}

	int damage = enemy.getShotDamage();
	if (((10 + (critBonus / 5)) <= Game.randomRange(0, 100))) {
	    int spread = Game.randomRange(-50, 50);
	    damage -= defense;
	    damage += spread * damage / 500;

	    damage -= armor * damage / 100;

	    if (damage < 0) {
		damage = 1;
	    }

	    lastHp = curHp;
	    curHp -= damage & 0xFFFFFF;
	    useHealItem();
	    if (curHp <= 0) {
		onDeath();
	    } else {
		if (currentSkill != null) {
		    currentSkill.revertBonuses();
		    currentSkill = null;
		}

		if (inAttackSkill || inSuperSkill) {
		    return;
		}

		Game.gameScreen.runCommand(0);

		phase = 4;
		start();
	    }

	}

    }

    /**
     * Every read mirrors a write in writeState at the same position and width; changing one side
     * needs the same change on the other.
     */
    public void readState(DataInputStream dis) throws IOException {
	dead = false;
	stunned = false;
	attackEffect = null;

	int n = skillsA.length;
	for (int i = 0; i < n; ++i) {
	    skillsA[i].visible = dis.readBoolean();
	}
	n = skillsB.length;
	for (int i = 0; i < n; ++i) {
	    skillsB[i].visible = dis.readBoolean();
	}

	// learned is reallocated to learnCost.length, so a save holds 27 flags.
	learned = new boolean[learnCost.length];
	n = learned.length;
	for (int i = 0; i < n; ++i) {
	    learned[i] = dis.readBoolean();
	}

	label = dis.readUTF();
	moveTo(dis.readShort(), dis.readShort());
	direction = dis.readByte();
	spiritStone = dis.readByte() & 255;  
	hasSpirit = dis.readBoolean();
	ScriptRunner.enabled = dis.readBoolean();
	stage = dis.readByte() & 255;
	animations[form][1].onReset(dis.readShort());

	passiveAttackPercent = dis.readShort();

	dropRate = dis.readShort();
	expRate = dis.readShort();
	hpCapBonus = dis.readShort();

	qiRecovery = dis.readShort();
	hpBonus = dis.readShort();
	curHp = dis.readShort();

	defense = dis.readInt();
	armor = dis.readShort();
	hp = dis.readInt();
	maxQi = dis.readInt();

	hitBonus = dis.readShort();
	dodgeBonus = dis.readShort();
	critBonus = dis.readShort();
	level = dis.readShort();
	exp = dis.readLong();
	equipMaxLife = dis.readShort();
	equipMaxQi = dis.readShort();
	equipAttack = dis.readShort();
	equipDefense = dis.readShort();
	equipCritical = dis.readShort();
	equipHit = dis.readShort();
	equipDodge = dis.readShort();
	rankB = dis.readByte() & 255;
	rankA = dis.readByte() & 255;
	baseMaxLife = dis.readShort();
	baseMaxQi = dis.readShort();
	baseAttack = dis.readInt();
	baseDefense = dis.readInt();
	baseCritical = dis.readShort();
	baseHit = dis.readShort();
	baseDodge = dis.readShort();
	lifeRegen = dis.readShort();
	qiRegen = dis.readShort();
	gold = dis.readInt();
	speedBonus = dis.readByte();

	readImageSlots(dis);
	readItems(dis);
	ItemInstance.slotA = dis.readShort();
	ItemInstance.slotB = dis.readShort();
	ItemInstance.slotC = dis.readShort();
	ItemInstance.slotD = dis.readShort();

	// recomputeSkills begins with resetPassiveBonuses, which zeroes the loaded
	// passiveAttackPercent and reverts the loaded speedBonus before re-adding the learned
	// passives; recalcStats then rebuilds the derived stats.
	updateDirection();
	recomputeSkills();
	recalcStats();

	// Each equipped item is unapplied and re-applied, so its effect counts once after loading.
	for ( n =0; n < equip.length; n++) {
	    ItemInstance item = equip[n];
	    if (item == null) {
		continue;
	    }

	    item.unapply();
	    item.applyPassive();
	}

	mover.apply(Game.hero);
	// Forces loadSkillSheets, at the end, to load the sprites for the saved stage.
	needsReload = true;
	superActive = false;
	inSuperSkill = false;
	superIndex = 0;
	superTimer = -1;
	loadSkillSheets();
	
    }

    public void writeState(DataOutputStream dos) throws IOException {
	int size = skillsA.length;
	for (int i = 0; i < size; i++) {
	    dos.writeBoolean(skillsA[i].visible);
	}

	size = skillsB.length;
	for (int i = 0; i < size; i++) {
	    dos.writeBoolean(skillsB[i].visible);
	}

	size = learned.length;

	for (int i = 0; i < size; i++) {
	    dos.writeBoolean(learned[i]);
	}

	dos.writeUTF(label);
	dos.writeShort(worldX);
	dos.writeShort(worldY);
	dos.writeByte(direction);
	// writeByte keeps the low 8 bits, so spiritStone above 255 wraps.
	dos.writeByte(spiritStone);
	dos.writeBoolean(hasSpirit);
	dos.writeBoolean(ScriptRunner.enabled);
	dos.writeByte(stage);
	dos.writeShort(animations[form][1].select(0));
	dos.writeShort(passiveAttackPercent);
	dos.writeShort(dropRate);
	dos.writeShort(expRate);
	dos.writeShort(hpCapBonus);

	dos.writeShort(qiRecovery);
	dos.writeShort(hpBonus);
	dos.writeShort(curHp);
	dos.writeInt(defense);
	dos.writeShort(armor);
	dos.writeInt(hp);
	dos.writeInt(maxQi);

	dos.writeShort(hitBonus);
	dos.writeShort(dodgeBonus);
	dos.writeShort(critBonus);
	dos.writeShort(level);
	dos.writeLong(exp);
	dos.writeShort(equipMaxLife);
	dos.writeShort(equipMaxQi);
	dos.writeShort(equipAttack);
	dos.writeShort(equipDefense);
	dos.writeShort(equipCritical);
	dos.writeShort(equipHit);
	dos.writeShort(equipDodge);
	dos.writeByte(rankB);
	dos.writeByte(rankA);
	dos.writeShort(baseMaxLife);
	dos.writeShort(baseMaxQi);
	dos.writeInt(baseAttack);
	dos.writeInt(baseDefense);
	dos.writeShort(baseCritical);
	dos.writeShort(baseHit);
	dos.writeShort(baseDodge);
	dos.writeShort(lifeRegen);
	dos.writeShort(qiRegen);
	dos.writeInt(gold);
	dos.writeByte(speedBonus);

	writeImageSlots(dos);
	writeItems(dos);
	dos.writeShort(ItemInstance.slotA);
	dos.writeShort(ItemInstance.slotB);
	dos.writeShort(ItemInstance.slotC);
	dos.writeShort(ItemInstance.slotD);
    
    }

    /**
     * A leading short is skipped, then come the attribute pairs, the animation matrix, the skill
     * lists and the strings. Exceptions are printed and swallowed, which can leave the fields
     * partly loaded.
     */
    public void loadState(String role) {
	try {
	    DataInputStream dis = world.openRoleStream(role);
	    dis.readShort();
	    readAttrTable(dis);
	    readSkillMatrix(dis);
	    direction = 1;
	    start();
	    readSkillLists(dis);
	    readStringTable(dis);
	    dis.close();
	    recalcStats();
	    createAura();
	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    @Override
    public void render(javax.microedition.lcdui.Graphics g, int x, int y) {
	if (pendingAction != null) {
	    pendingAction.paint(g, this);
	}

	// pendingAction is painted even when the hero is not: off-world, or during a super round with
	// superTimer at 0 or more.
	if (!inWorld || ((inSuperSkill) && (superTimer > -1))) {
	    return;
	}

	super.render(g, x, y);
	if ((Game.gameScreen.sweepSprite != null) && showHealFlash) {
	    Game.gameScreen.sweepSprite.worldX = worldX;
	    Game.gameScreen.sweepSprite.worldY = worldY;
	    Game.gameScreen.sweepSprite.render(g, x, y);
	    if (Game.gameScreen.sweepSprite.isAtLastTick()) {
		showHealFlash = false;
		Game.gameScreen.sweepSprite.resetAnim();
		// Returns on the flash's last tick, so the aura is skipped that frame.
		return;
	    } else {
		Game.gameScreen.sweepSprite.advanceTick();
	    }

	}

	if ((aura != null) && stunned) {
	    aura.worldX = worldX;
	    aura.worldY = worldY + 30;
	    aura.render(g, x, y);
	    if (aura.isAtLastTick()) {
		aura.resetAnim();
	    } else {
		aura.advanceTick();
	    }
	}

    }

    /**
     * Stat ids follow getStatName. Id 8 (experience) goes through addExp, which applies expRate
     * and handles level-ups.
     */
    public void addBaseStat(int statId, int amount) {
	switch (statId) {
	    case 0: {
		// Not capped here; the recalcStats call at the end clamps curHp to maxHpCur.
		curHp += amount;
		break;
	    }
	    case 1: {
		baseDefense += amount; 
		break;
	    }
	    case 9: {
		if (amount < 0) {
		    // Only losses count toward the spending counter.
		    Game.addCounter("花费金钱", -amount);
		}    
		gold += amount;
		break;
	    }

	    case 11: {
		spiritStone += amount;
		break;
	    }

	    case 8: {
		Game.hero.addExp(amount);
		break;
	    }

	    case 10: {
		iron += amount;
		break;
	    }
	    default:
		break;
	}

	recalcStats();
    }

    /**
     * Stackable types add to stackCount. A non-stackable item already in the bag is not duplicated.
     */
    public void giveItem(short type, int count, boolean notify) {
	Item template = Game.getItemTemplate(type);
	if (template == null) {
	    return;
	}

	// Upgrade materials are counted by the amount given, but only when notify is set.
	if (template.itemKind == 9 && notify) {
	    Game.addCounter("升级材料", count);
	}

	ItemInstance item = (ItemInstance) itemBag.get(type);
	if (ItemInstance.isConsumableType(template.itemKind)) {

	    if (item == null) {
		item = new ItemInstance(type);
		item.stackCount = count;
		itemBag.put(type, item);
		refreshPotions();
	    } else {
		item.stackCount += count;
	    }
	} else if (item == null) {
	    if ((template.itemKind == 1) && notify) {   
		Game.addCounter("获得武器", 1);
	    }

	    if ((template.itemKind == 2) && notify) {
		Game.addCounter("获得防具", 1);
	    }

	    item = new ItemInstance(template);
	    itemBag.put(type, item);
	}

    }

    public void giveItemOnce(short type, boolean notify) {
	giveItem(type, 1, notify);
    }

    /**
     * Matches by template id and checks only the first slot holding it. A levelled item must reach
     * the given level; an unlevelled one matches at any level.
     */
    public boolean hasEquipped(Item template, int level) {
	if (template == null) {
	    return false;
	}

	int n = equip.length;
	for (int i = 0; i < n; ++i) {
	    ItemInstance item = equip[i];
	    if ((item != null) && (item.template.id == template.id)) {
		if (item.isLevelled() && (item.level >= level)) {
		    return true;
		}

		boolean result = false;
		if (!(item.isLevelled())) {
		    result = true;
		}

		return result;
	    }
	}

	return false;
    }

    public boolean hasItem(short type, int count) {
	ItemInstance item = (ItemInstance) itemBag.get(type);
	return (item != null) ? item.stackCount >= count : false;
    }

    public int itemCount() {
	return itemBag.size();
    }

    public int getGold() {
	return gold;
    }

    public int getItemCount(short type) {
	ItemInstance item = (ItemInstance) itemBag.get(type);
	return (item == null) ? 0 : item.stackCount;
    }

    /**
     * No funds check here; callers use canAfford, and gold can go negative.
     */
    public void payGold(int amount) {
	Game.addCounter("花费金钱", amount);
	gold -= amount;
    }

    public void moveTo(int x, int y) {
	Game.groundLayer.moveTo(this, x, y);
    }

    /**
     * Slots are restored by type lookup in the bag just loaded, so equipped items are the same
     * instances as bag entries. A type missing from the bag leaves its slot null.
     */
    public void readItems(DataInputStream dis) throws IOException {
	itemBag.clear();
	short count = dis.readShort();
	for (int i = 0; i < count; i++) {
	    ItemInstance item = new ItemInstance();
	    item.readFrom(dis);
	    itemBag.put(item.getType(), item);
	}

	int length = equip.length;
	for (int i = 0; i < length; i++) {
	    equip[i] = null;
	    if (dis.readBoolean()){
		short type = dis.readShort();
		equip[i] = getItem(type);
	    }
	}
    }

    public void writeItems(DataOutputStream dos) throws IOException {
	int size = itemCount();
	dos.writeShort(size);

	for (int i = 0; i < size; i++) {
	    ItemInstance item = (ItemInstance) itemBag.valueAt(i);
	    item.writeTo(dos);
	}

	int length = equip.length;
	for (int i = 0; i < length; i++) {
	    if (equip[i] == null) {
		dos.writeBoolean(false);
	    } else {
		dos.writeBoolean(true);
		dos.writeShort(equip[i].template.id);
	    }

	}

    }

    /**
     * Type 400 is never removed while item 424 is held. An equipped item is unequipped from slot
     * itemKind-1 before it leaves the bag.
     */
    public void removeItem(short type, int count) {
	if ((type == 400) && hasItem((short) 424, 1)) {
	    return;
	}

	ItemInstance item = (ItemInstance) itemBag.get(type);
	if (item == null) {
	    return;
	}

	// Consumables shrink by count, and the entry leaves the bag at zero or below.
	if (item.isConsumable()) {
	    item.stackCount -= count;
	    if (item.stackCount <= 0) {
		itemBag.remove(type);
	    }
	} else {
	    if ((item.template.isEquipped()) && (equip[item.template.itemKind - 1] != null)
		&& (equip[item.template.itemKind - 1].template.id == type)) {
		equip[item.template.itemKind - 1].unapply();
		equip[item.template.itemKind - 1] = null;
	    }

	    if (item.template.itemKind == 1) {
		// The counters raised for kinds 1 and 2 on gaining an item are lowered here.
		Game.setVariable("获得武器", Game.getVariable("获得武器") - 1);
	    }

	    if (item.template.itemKind == 2) {
		Game.setVariable("获得防具", Game.getVariable("获得防具") - 1);
	    }

	    itemBag.remove(type);
	} 
    }

    public int getLevel() {
	return level;
    }

    public void removeOne(short type) {
	removeItem(type, 1);
    }

    public boolean canAfford(int amount) {
	return gold >= amount;
    }

    /**
     * Picks the skill animation: skillsA[0] by default, [2] for stage 1 key 1 and [1] for stage 2
     * key 1. Its icon becomes the mover.
     */
    public void castSkill() {
	if (stage < 0) return;
	
	currentSkill = this.skillsA[0];
	
	if ((stage == 1) && (castKey == 1)) {
	    currentSkill = this.skillsA[2];
	} else if ((stage == 2) && (castKey == 1)) {
	    currentSkill = this.skillsA[1];
	}
	
	inAttackSkill = true;
	casting = true;
	phase = 0;
	currentSkill.applyBonuses();
	mover = currentSkill.icon;
	activate(true);
	mover.apply(this);
		
	if (stage == 0) fireAttack(); // stage 0 throws its sword and effect sprites; stages 1 and 2 spawnAttackEffect's
	// spawnAttackEffect returns at once for stage 0, so each stage spawns from one place.
	spawnAttackEffect();
    }

    /**
     * Ids with a template become effects at their draw offsets. A negative id with no template
     * adds effect 1400 once per 50 below zero: -120 adds three, ending at 30.
     */
    public void loadMapObjects() {
	TileMap map = Game.tileMap;
	int count = mapObjs.length;

	for (int i = 0; i < count; i++) {
	    Item template = Game.getItemTemplate(mapObjs[i]);
	    if (template == null) {
		while (mapObjs[i] < 0) {
		    map.addEffect((short) 1400, mapX, mapY, 96, 80);
		    mapObjs[i] += 50;
		}
	    } else {
		System.out.println("添加地图物品:" + (int) template.id);

		map.addEffect(template.id, mapX, mapY, template.drawX, template.drawY);
	    }

	}

	mapObjs = null;
    }

    public void levelUp(int levels) {
	for (int i = 0; i < levels; i++) {
	    gainLevel();
	}
    }

    public void addSpirit(int amount) {
	spirit += amount;
	if (spirit >= 100) {
	    spirit = 100;
	}
    }

    /**
     * An entry without ids yields a fresh empty array; otherwise the AnimEntry's own array is
     * returned.
     */
    public short[] getImageIds() {
	return ((AnimEntry) AnimManager.getInstance().table.get(frameTable.animId)
	    ).imageIds == null ? new short[0] : ((AnimEntry) AnimManager
	    .getInstance().table.get(frameTable.animId)).imageIds;
    }

    /**
     * Each level gives 1 spiritStone, +10 baseAttack and +5 baseDefense, then refills both pools.
     * expNeeded is level²·150, so level 3 needs 1350.
     */
    public void gainLevel() {
	level++;
	if ((level == 40 ) || (level == 50 )) {
	    setMessage("修为提升，可以继续炼化仙剑离天了！");
	    
	}
	AchievementStore.getInstance().setStage(level);
	spiritStone++;
	baseAttack += 10;
	baseDefense += 5;

	// Below level 10, critical and dodge rise every level. After that, while both are under 25,
	// they rise when level % (level/10+1) equals level/10: level 15 gives 15 % 2 = 1 and rises,
	// level 21 gives 21 % 3 = 0 and does not.
	if (level < 10) {
	    baseCritical++;
	    baseDodge++;
	} else if ((baseCritical < 25) && (baseDodge < 25)) {
	    int base = level / 10 + 1;
	    if ((level % base) == (base - 1)) {
		baseCritical++;
		baseDodge++;
	    }
	}
	expNeeded = (level * 150) * level;

	Game.gameScreen.refreshEntities();
	recalcStats();
	// The pools refill after recalcStats, so they fill to the new caps.
	curHp = maxHpCur;
	hp = maxQi;
	lastHp = curHp;
    }
    /**
     * Mode 99 puts a level-9 item 200 in slot 0 without adding it to the bag. Mode 1 clears slots
     * 0 and 1, equips item 201 and adds it to the bag. Other modes do nothing.
     */
    void grantRank(int mode) {
        if(mode == 99) {
            if(this.equip[0] != null) {
        	this.equip[0].unapply();
        	this.equip[0] = null;
            }

            final ItemInstance item = new ItemInstance(Game.getItemTemplate((short)200));
            item.level = 9;
            this.equip[0] = item;
            this.equip[0].applyPassive();
            this.recalcStats();
        }
        else if(mode == 1) {
            if(this.equip[0] != null) {
            	this.equip[0].unapply();
            	this.equip[0] = null;
                }

            if(this.equip[1] != null) {
            	this.equip[1].unapply();
            	this.equip[1] = null;
                }

            this.equip[0] = new ItemInstance(Game.getItemTemplate((short)201));
            this.equip[0].applyPassive();
            this.addItem(this.equip[0]);
            this.recalcStats();
        }
    }
    /**
     * Starting numbers differ from the field initialisers: baseDefense 10, critical and dodge 12.
     * Items 507 to 527 are granted without counters, and recalcStats clamps curHp and hp to the
     * rebuilt caps.
     */
    public void resetStats() {
	level = 1;
	stage = 0;
	maxLifePercent = 0;
	maxQiPercent = 0;
	defensePercent = 0;
	passiveAttackPercent = 0;

	dropRate = 0;
	expRate = 0;
	hpCapBonus = (-1);

	curHp = 300;
	hp = 260;
	defense = 0;
	maxQi = 300;
	maxHpCur = 260;
	hitBonus = 0;
	dodgeBonus = 0;
	critBonus = 0;
	exp = 0L;
	expNeeded = 150L;
	equipMaxLife = 0;
	equipMaxQi = 0;
	equipAttack = 0;
	equipDefense = 0;
	equipCritical = 0;
	equipHit = 0;
	equipDodge = 0;

	baseAttack = 25;
	baseDefense = 10;
	baseCritical = 12;
	baseHit = 20;
	baseDodge = 12;

	attackEffect = null;
	currentSkill = null;
	dead = false;

	for (int i = 507; i <= 527; i++) {
	    giveItem((short) i, 1, false);
	}

	Game.clearWorldState();
	AchievementStore.getInstance().reset();
	resetPassiveBonuses();
	recalcStats();
    }

    /**
     * Example: exp 100, expRate 10, amount 50 gives 160, which is 150 or more at level 1. The hero
     * reaches level 2 with 10 left, and expNeeded becomes 600.
     */
    public void addExp(int amount) {
	exp += (exp * expRate) / 100L;
	exp += amount;
	while (exp >= expNeeded) {
	    exp -= expNeeded;
	    gainLevel();
	} 
    }

    public String getStatName(int key) {
	switch (key) {
	    case 0:
		return "生命";
	    case 1:
		return "防御力";
	    case 2:
		return "攻击力";
	    case 3:
		return "怒气";
	    case 5:
		return "暴击";
	    case 6:
		return "命中";
	    case 7:
		return "闪避";
	    case 8:
		return "经验";
	    case 9:
		return "金钱";
	    case 10:
		return "精铁";
	    case 11:
		return "真元";
	}

	return "不知道";
    }

    /**
     * curHp and hp are clamped to the new caps. Example: equipMaxLife 0, baseMaxLife 300 and maxLifePercent 10
     * give maxHpCur 330.
     */
    public void recalcStats() {
	expNeeded = (level * 150) * level;
	maxHpCur = (equipMaxLife + baseMaxLife);
	maxQi = (equipMaxQi + baseMaxQi);

	maxHpCur += maxHpCur * maxLifePercent / 100;
	maxQi += maxQi * maxQiPercent / 100;

	curHp = curHp > maxHpCur ? maxHpCur : curHp;
	lastHp = curHp;
	hp = hp > maxQi ? maxQi : hp;

	atkPower = (equipAttack + baseAttack);
	// atkPercent and passiveAttackPercent compound: a base of 100 with 10 and 20 gives 110, then
	// 132.
	atkPower += (atkPower * atkPercent) / 100;

	defense = (equipDefense + baseDefense);
	defense += (defense * defensePercent) / 100;

	atkPower += (atkPower * passiveAttackPercent) / 100;
	dodgeBonus = (equipCritical + baseCritical + critExtra);
	critBonus = (equipDodge + baseDodge + dodgeExtra);
    }

    public void restoreFullLife() {
	curHp = maxHpCur;
    }

    public void healLife(int amount) {
	curHp += amount;
	if (curHp >= maxHpCur) {
	    curHp = maxHpCur;
	}
    }

    public void restoreFullQi() {
	hp = maxQi;
    }

    /**
     * While stunned, losses are ignored and gains still apply. hp stays in 0..maxQi.
     */
    public void changeQi(int amount) {
	if ((amount < 0) && (stunned)) {
	    return;
	}

	hp += amount;
	if (hp >= maxQi) {
	    hp = maxQi;
	}

	if (hp <= 0) {
	    hp = 0;
	}

    }

    /**
     * Reads form 0 whatever the current form.
     */
    public MotionPattern getSkillAt(int index) {
	return animations[0][index];
    }

    /**
     * While recording is enabled, a colliding entity is taken as parent once; when recording is
     * off, the parent is dropped.
     */
    public void refreshBind() {
	if (WorldManager.recordingEnabled && ((parentNode == null))) {
	    parentNode = world.findCollidingEntity(this);
	} else if (!WorldManager.recordingEnabled) {
	    parentNode = null;
	}

    }

    @Override
    public void onStart() {
	// form and phase must index inside the matrix read by readSkillMatrix.
	mover = animations[form][phase];
    }

    public void setForm(int newForm) {
	if (form != newForm) {
	    form = newForm;
	    start();
	    hasSaved = false;
	    start();
	}
    }

    @Override
    public void onTick() {
	if (!inWorld) {
	    return;
	}

	if (curHp <= 0) {
	    onDeath();
	    return;
	}

	flushMessage();
	// Cleared on every living tick, so a later death opens the prompt again.
	dead = false;
	
	if (((GameCanvas.fpsCounter & 15) == 0) && (Game.currentScript == null || Game.currentScript.isDone())) {
	    healLife(lifeRegen);
	    changeQi(qiRegen);
	}

	if (spiritRefill != 0) {
	    addSpirit(2);
	    spiritRefill -= 2;
	}

	tickCooldowns();
	tickQiRecovery();
	useHealItem();
	useQiPotion();
	useSpiritPotion();
	tickStatusEffects();
	loadSkillSheets();

	// Menus and text mode stop the frame after the passive updates, so regeneration and cooldowns
	// keep running.
	if (Game.gameScreen.menuOpen) {
	    return;
	}

	if (Game.gameScreen.textMode) {
	    return;
	}

	if (inSuperSkill) {
	    updateSuperSkill();
	} else if (!Game.gameScreen.inputBlocked && !casting) {
	    updateSkillInput();
	}

	tapX = -1;
	tapY = -1;
	// Phase 6 bypasses the mover and takes its step size from skillSeq.
	if ((mover != null) && (phase != 6)) {
	    try {
		mover.apply(this);
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	} else {
	    stepSize = 0;
	    updateDirStep();
	    if (frameIndex < skillSeq.length) {
		stepSize = skillSeq[frameIndex];
	    }

	}

	refreshBind();

	if (routing) {
	    steer(false, false);
	    Game.gameScreen.updateFollow();
	} else if (segmentsSet) {
	    mover.apply(this);
	    advance(false, false);
	    Game.gameScreen.updateFollow();
	} else {
	    updateMove();
	}

	// While a script runs, the parent node is marked inactive; it is released once the script is
	// done.
	if (hasParent() && !(Game.gameScreen.fading)) {
	    parentNode.inactive = true;
	}

	tickInvulnerability();
	if ((Game.currentScript != null) && (!Game.currentScript.isDone())) {
	    return;
	}

	if (hasParent()) {
	    parentNode.inactive = false;
	}

	int px = worldX;
	int py = worldY;

	if (hasParent()) {
	    px = parentNode.worldX;
	    py = parentNode.worldY;
	}

	// A script page under the hero, or under its parent, starts here; pendingSkills entities are
	// removed first, and a script that finishes at once is cleared.
	ScriptRunner script = Game.tileMap.getPageAt(px, py);
	if (script == null) {
	    return;
	}

	if (pendingSkills != null) {
	    for (int i = 0;i < pendingSkills.length; ++i) {
		Monster entity = world.getEntityByName(pendingSkills[i]);
		if (entity != null) {
		    entity.deactivate();
		    world.removeEntity(entity);
		}
	    }
	}
pendingSkills = null;
script.reset();
Game.currentScript = script;
script.run();
    if (Game.currentScript.isDone()) {
    Game.currentScript = null;
    }

    }

    public void onKey(int key) {
	if (casting) {
	    return;
	}

	switch (key) {
	case -5:
	case 53:
	    interact();
	    break;
	default:
	    break;
	}

    }



    /**
     * After update(), a changed frame asks mover.nextIndex(progress, frameIndex) for a screen
     * command; a negative result means none.
     */
    @Override
    public void tick() {
	if (!inWorld) {
	    return;
	}

	byte prev = frameIndex;
	update();
	if (prev != frameIndex) {
	    int cmd = mover.nextIndex(progress, frameIndex);
	    if (cmd >= 0) {
		Game.gameScreen.runCommand(cmd);
	    }

	}

    }

    public void onAux(int key) {
	if (casting || Game.gameScreen.pendingFade || !Game.gameScreen.dialogActive) {
	    return;
	}
    }

    /**
     * Phases 4, 5 and 6 return to phase 2. Phase 9 replays until the hero's tile matches
     * targetTile. Other non-attack phases loop. In phase 0 a skill ends, a super waits, or a held
     * or queued attack advances the combo; otherwise resetBattle ends it.
     */
    @Override
    void restart() {
	if ((phase == 4) || (phase == 5) || (phase == 6)) {
	    phase = 2;
	    start();
	    casting = false;
	    forcedMove = false;
	    onSpecialTileB = false;
	    return;
	}

	if (phase == 9) {
	    // With targetTile 0x00050007 the walk ends only when worldX >> 4 is 5 and worldY >> 4 is
	    // 7.
	    if ((worldX >> 4) != ((targetTile >> 16) & 0xFFFF) || (worldY >> 4) != (targetTile & 0xFFFF)) {
		resetAnim();
		return;
	    }

	    phase = 2;
	    start();
	    forcedMove = false;
	    onSpecialTileA = false;
	    return;
	}

	if (phase != 0) {
	    resetAnim();
	    return;
	}

	if (inAttackSkill) {
	    inAttackSkill = false;
	    phase = 2;
	    start();
	    casting = false;
	    forcedMove = false;
	    onSpecialTileB = false;
	    return;
	}

	if (inSuperSkill) {
	    return;
	}

	KeyState keys = Game.gameScreen.keys;
	if (keys.isPressed(5) || keys.isPressed(14) || attackQueued) {
	    attackQueued = false;
	    progress++;
	    // Progress wraps: with mover.count 4, the step after 3 is 0.
	    if (progress >= mover.count) {
		progress = 0;
	    }

	    animId = mover.lookup(direction, progress);
	    resetAnim();
	    mover.apply(this);
	    return;
	}

	resetBattle();
    }
    /**
     * aura must exist, which createAura in loadState provides. The hero is made invulnerable,
     * returned to the world, and freed of pendingAction.
     */
    public void startBuff(int tick) {
		stunned = true;
		aura.reset();
		buffStartTick = GameCanvas.fpsCounter;
		buffDuration = tick;
	
		Game.hero.inWorld = true;
	
		if (Game.hero.pendingAction != null) {
		    Game.hero.pendingAction.deactivate(Game.hero);
		    Game.hero.pendingAction = null;
		}
    }

    public boolean isIdle() {
	return (form == 0) && (phase == 0);
    }



    /**
     * Returns the bag items whose itemKind equals category, in bag order.
     */
    public ItemInstance[] getItemsOfType(int category) {
    	ItemInstance[] items = new ItemInstance[itemCount()];
    	int len = itemCount();
    	int count = 0;
	for (int i = 0; i < len; i ++ ) {
	    ItemInstance item = (ItemInstance) itemBag.valueAt(i);
	    if (item.template.itemKind == category) {
		items[count] = item;
		++count;
	    } 
	}

	ItemInstance[] returned = new ItemInstance[count];
	System.arraycopy(items, 0, returned, 0, count);

	return returned;
    }

    /**
     * The super starts on skillsA[3]'s animation with the hero invulnerable. superTimer stays -1,
     * so render still draws the hero until fireSuper sets it to 0.
     */
    public void castSuper() {
	Game.addCounter("发必杀技", 1);
	inSuperSkill = true;
	casting = true;
	stunned = true;
	superActive = false;
	superKind = Game.randomRange(0, 9);
	Game.gameScreen.bloodBurst.animId = (short) (superKind + 10);
	Game.gameScreen.bloodBurst.resetAnim();
	currentSkill = skillsA[3];
	phase = 0;
	currentSkill.applyBonuses();
	mover = currentSkill.icon;
	activate(true);
	mover.apply(this);

    }

   
    void setSubSkill(int index) {
	subSkillIdx = index;
    }

    /**
     * A correct answer: the previous round's sprite is removed, a new superKind is rolled, and the
     * next effect fires.
     */
    public void startSuper() {
	Game.gameScreen.keys.reset();
	Game.gameScreen.keys.clearSnapshot();

	Monster sprite = world.getEntityByName(("superSkill" + (superIndex - 1)));
	if (sprite != null) {
	    sprite.deactivate();
	    sprite.inWorld = false;
	    world.removeEntity(sprite);
	}

	inSuperSkill = true;
	casting = true;
	stunned = true;
	superActive = false;
	superKind = Game.randomRange(0, 9);
	Game.gameScreen.bloodBurst.animId = ((short) (superKind + 10));
	Game.gameScreen.bloodBurst.resetAnim();
	fireSuper();
    }

    /**
     * The sprite uses effects[superIndex], so refreshSpiritSprites must have filled them. It is
     * placed at the screen centre, 55 px lower, and the pad stays off until endSuperSkill.
     */
    public void fireSuper() {
	superTimer = 0;
	Monster spr = new Monster();
	spr.setHidden(false);
	spr.template = Game.gameScreen.effects[superIndex];
	spr.label = ("superSkill" + superIndex);
	spr.direction = direction;
	spr.attack = atkPower * 3;
	spr.phase = 2;
	spr.start();
	spr.updateDirection();

	spr.placeAt((GameCanvas.screenWidth >> 1) + Game.gameScreen.scrollX,
		    (GameCanvas.screenHeight >> 1) + 55 + Game.gameScreen.scrollY);

	world.addEntity(spr);
	Game.gameScreen.controller.padEnabled = false;
    }

    /**
     * Does nothing while a script runs or a round is waiting. Starting from 0, the first two calls
     * raise superIndex to 1 and 2 and each opens a round; with superCount 3, the third call
     * reaches 3 and ends the super.
     */
    public void nextSuper() {
	if (((Game.currentScript != null) && !Game.currentScript.isDone())
	    || superActive) {
	    return;
	}

	superIndex++;
	if (superIndex == superCount) {
	    endSuperSkill();
	    return;
	}

	superActive = true;
	superX = Game.randomRange(GameCanvas.screenWidth >> 2, GameCanvas.screenWidth
	    - (GameCanvas.screenWidth >> 2));
	superY = Game.randomRange(GameCanvas.screenHeight >> 2, GameCanvas.screenHeight
	    - (GameCanvas.screenHeight >> 2)) + 0;
	Game.gameScreen.bloodBurst.worldX = superX;
	Game.gameScreen.bloodBurst.worldY = superY;
	superTimer = 0;
    }

    /**
     * Stage 0 key 1 fires extra sprites by tier: tier 2 → 7, tier 1 → 4, tier 0 → 2. The trails
     * indices used below must stay within those counts.
     */
    public void fireAttack() {
    	int damage ;
		if (castKey == 7) {
		    // Every slot scales with atkPower here, and skillDamageBonus is added to the
		    // percentage: atkPower 100, power 200 and bonus 20 give 220.
		    damage = (atkPower * (skillPower[spiritSkillA] + skillDamageBonus)) / 100;
		} else {
		    damage = (atkPower * (skillPower[spiritSkillB]  + skillDamageBonus)) / 100;
		}
	
		Monster spr = new Monster();
	
		spr.setHidden(false);
		spr.template = (castKey == 7) ? Game.gameScreen.effectA
		    : Game.gameScreen.effectD;
		spr.label = ("attackSkill" + Game.randomRange(0, 1000));
		spr.direction = direction;
		spr.attack = damage;
		spr.phase = 2;
		spr.start();
		spr.updateDirection();
		spr.setHidden(false);
	
		if ((stage == 0) && (castKey == 1)) {
		    int count;
	    
		    if (learned[2]) {
				count = 7;
		    } else if (learned[1]) {
				count = 4;
		    } else if (learned[0]) {
				count = 2;
		    } else {
				count = 0;
		    } 
	
		    Monster[] trails = new Monster[count];
		    for (int trail = 0; trail < count; trail ++ ) {
				trails[trail] = new Monster();
				trails[trail].label = (spr.label + trail);
				trails[trail].template = spr.template;
				trails[trail].direction = direction;
				trails[trail].attack = damage;
				trails[trail].phase = 2;
				trails[trail].start();
				trails[trail].updateDirection();
				trails[trail].setHidden(false);
				world.addEntity(trails[trail]);
		    } 
	
		    // Tier 2 surrounds the hero with eight sprites 1 px off: effectC in the four straight
		    // directions and effectB on the diagonals.
		    if (learned[2]) {
			spr.placeAt(worldX, worldY - 1);
			spr.template = Game.gameScreen.effectC;
			spr.direction = 0;
			spr.phase = 2;
			spr.start();
			spr.updateDirection();
		
			trails[1].placeAt(worldX, worldY + 1);
        	        trails[1].template = Game.gameScreen.effectC;
			trails[1].direction = 1;
			trails[1].phase = 2;
			trails[1].start();
			trails[1].updateDirection();
	
			trails[5].placeAt(worldX - 1, worldY);
			trails[5].template = Game.gameScreen.effectC;
			trails[5].direction = 2;
			trails[5].phase = 2;
			trails[5].start();
			trails[5].updateDirection();
	
			trails[6].placeAt(worldX + 1, worldY);
			trails[6].template = Game.gameScreen.effectC;
			trails[6].direction = 3;
			trails[6].phase = 2;
			trails[6].start();
			trails[6].updateDirection();
	
			trails[0].placeAt(worldX + 1, worldY + 1);
			trails[0].template = Game.gameScreen.effectB;
			trails[0].direction = 1;
			trails[0].phase = 2;
			trails[0].start();
			trails[0].updateDirection();
	
			trails[2].placeAt(worldX - 1, worldY - 1);
			trails[2].template = Game.gameScreen.effectB;
			trails[2].direction = 0;
			trails[2].phase = 2;
			trails[2].start();
			trails[2].updateDirection();
	
			trails[3].placeAt(worldX + 1, worldY - 1);
			trails[3].template = Game.gameScreen.effectB;
			trails[3].direction = 3;
			trails[3].phase = 2;
			trails[3].start();
			trails[3].updateDirection();
	
			trails[4].placeAt(worldX - 1, worldY + 1);
			trails[4].template = Game.gameScreen.effectB;
			trails[4].direction = 2;
			trails[4].phase = 2;
			trails[4].start();
			trails[4].updateDirection();
		    } else if (learned[1]) {
			switch (direction) {
			    case 0:
	        			spr.placeAt(worldX, worldY - 50);
	        			trails[0].placeAt(worldX - 40, worldY - 10);
	        			trails[1].placeAt(worldX + 40, worldY - 10);
	        			trails[2].placeAt(worldX - 30, worldY + 40);
	        			trails[3].placeAt(worldX + 30, worldY + 40);
	        			break;
		        	case 1:
					spr.placeAt(worldX, worldY + 50);
					trails[0].placeAt(worldX - 40, worldY + 10);
					trails[1].placeAt(worldX + 40, worldY + 10);
					trails[2].placeAt(worldX + 30, worldY - 40);
					trails[3].placeAt(worldX - 30, worldY - 40);
							break;
	        		case 2:
	        		    spr.placeAt(worldX - 50, worldY);
	        		    trails[0].placeAt(worldX - 10, worldY - 40);
	        		    trails[1].placeAt(worldX - 10, worldY + 40);
	        		    trails[2].placeAt(worldX + 40, worldY - 30);
	        		    trails[3].placeAt(worldX + 40, worldY + 30);
	        		    break;
			        case 3:
			            spr.placeAt(worldX + 50, worldY);
			            trails[0].placeAt(worldX + 10, worldY - 40);
			            trails[1].placeAt(worldX + 10, worldY + 40);
			            trails[2].placeAt(worldX - 40, worldY - 30);
			            trails[3].placeAt(worldX - 40, worldY + 30);
			            break;
			        default:
			            break;
			}
		    } else if (learned[0]) {
			switch (direction) {
	        		case 0:
	        		    spr.placeAt(worldX, worldY - 40);
	        		    trails[0].placeAt(worldX - 40, worldY + 30);
	        		    trails[1].placeAt(worldX + 40, worldY + 30);
	        		    break;
			        case 1:
			        	spr.placeAt(worldX, worldY + 40);
			        	trails[0].placeAt(worldX - 40, worldY - 30);
			        	trails[1].placeAt(worldX + 40, worldY - 30);
			        	break;
	        		case 2:
	        		    spr.placeAt(worldX - 40, worldY);
	        		    trails[0].placeAt(worldX + 30, worldY - 40);
	        		    trails[1].placeAt(worldX + 30, worldY + 40);
	        		    break;
			        case 3:
			        	spr.placeAt(worldX + 40, worldY);
			        	trails[0].placeAt(worldX - 30, worldY - 40);
			        	trails[1].placeAt(worldX - 30, worldY + 40);
			        	break;
			        default:
			        	break;
			}
		    }
		} else if ((stage == 0) && (castKey == 7)) {
		    switch (direction) {
		    	case 0:
		    	    spr.placeAt(worldX, Game.gameScreen.scrollY + GameCanvas.screenHeight + 20);
		    	    break;
		    	case 1:
		    	    spr.placeAt(worldX, Game.gameScreen.scrollY - 20);
		    	    break;
		    	case 2:
		    	    spr.placeAt(Game.gameScreen.scrollX + GameCanvas.screenWidth + 20, worldY);
		    	    break;
		    	case 3:
		    	    spr.placeAt(Game.gameScreen.scrollX - 20, worldY);
		    	    break;
		    	default:
		    	    break;
		    }
		}	
		world.addEntity(spr);
	
    }

    /**
     * Stage 0 also loads effectB and effectC for the tier-2 pattern; stages 1 and 2 set only
     * effectA and effectD.
     */
    public void loadSkillSheets() {
	if (!needsReload) return;
	needsReload = false;
	Game.gameScreen.reset();

    if (stage == 0) {
        Game.gameScreen.effectA = world.getSpriteByName("role75.dat");
        Game.gameScreen.effectD = world.getSpriteByName("role74.dat");
        Game.gameScreen.effectB = world.getSpriteByName("role108.dat");
        Game.gameScreen.effectC = world.getSpriteByName("role109.dat");
    } else if (stage == 1) {
        Game.gameScreen.effectA = world.getSpriteByName("role76.dat");
        Game.gameScreen.effectD = world.getSpriteByName("role35.dat");
    } else if (stage == 2) {
        Game.gameScreen.effectA = world.getSpriteByName("role77.dat");
        Game.gameScreen.effectD = world.getSpriteByName("role34.dat");
    }

    }

    @Override
    public void onEnd() {
	Game.groundLayer.moveTo(this, worldX, worldY);
    }

    /**
     * Drinks while curHp is below half of maxHpCur, one potion per call, recursing until that
     * threshold is met or the potions run out. With maxHpCur 300 it drinks below 150.
     */
    public void useHealItem() {
	if ((healItem == null) || (curHp >= (maxHpCur >> 1))) {
	    return;
	}

	healItem.use();
	healItem.stackCount--;
	if (lastHp < curHp) {
	    lastHp = curHp;
	}

	StringBuffer buffer = new StringBuffer().append("自动使用").append(healItem.template.nameChars)
		.append("恢复生命");
	Game.gameScreen.addMessage(buffer.toString().toCharArray());
	if (healItem.stackCount == 0) {
	    itemBag.remove(healItem.getType());
	    healItem = null;
	    refreshPotions();
	} 

	showHealFlash = true;

	useHealItem();
	Game.gameScreen.releaseEffects();
	MissionManager.getInstance().updateMissions();
    }

    /**
     * Life potion ids are tried in the order 2, then 0; qi ids 1, then 3. The spirit potion is id
     * 8. Both id arrays hold two entries, and the qi loop counts with lifePotionIds.length.
     */
    public void refreshPotions() {
	healItem = null;
	qiPotion = null;
	spiritPotion = null;
	short[] lifePotionIds = new short[] { 2, 0 };

	for (short id:lifePotionIds){
	    ItemInstance potion = getItem(id);
	    if (potion != null) { 
		healItem = potion;
		Game.gameScreen.refreshQuickItems();
		break;
	    }

	}

	short[] qiPotionIds = new short[] { 1, 3 };
	int length = lifePotionIds.length;
	for (int i = 0; i < length; ++i) {
	    ItemInstance potion = getItem(qiPotionIds[i]);
	    if (potion != null) { 
		qiPotion = potion;
		Game.gameScreen.refreshQuickItems();
		break;
	    }
	}
	spiritPotion = getItem((short) 8);
    }
}
