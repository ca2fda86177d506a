/*
 * Tracks achievements and play records for the game as one shared instance. Arrays indexed by
 * achievement id hold texts, point costs, claimed flags and unlock times, and four groups pair ids
 * with a counter name (or the hero's level) and a threshold; checkAll walks these groups, claiming
 * each reached id, stamping the frame time, adding its cost to points and granting any reward.
 * Record fields keep best values pushed in through setLevel, setGold, setStage and recordBossKill,
 * which getSummary formats for display. save and load use one fixed field order, so they must
 * change together. Menus read results through getSortedIds, getDescription and showDescription.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class AchievementStore {
    private static AchievementStore instance;
    public String[] titles;
    public String[] descriptions;
    public String[] rewards;
    public short[] costs;
    /**
     * Claimed flag per achievement id; its 64 slots bound the usable ids to 0–63.
     */
    public boolean[] claimed;
    public int[] levelIds;
    private short[] levelThresholds;
    public int[] skillIds;
    private int[] skillThresholds;
    private String[] skillKeys;
    public int[] taskIds;
    private int[] taskThresholds;
    private String[] taskKeys;
    public int[] killIds;
    private int[] killThresholds;
    private String[] killKeys;
    /**
     * Per-id sort key for getSortedIds; an unlock overwrites its slot with GameCanvas.frameStart.
     */
    private long[] unlockTimes;
    /**
     * Bit n is set when id n is claimed during the current checkAll pass, because checkAll clears
     * the mask first; ids up to 63 fit in the long.
     */
    long unlockedMask;
    public int points;
    public int level;
    public int gold;
    public int stage;
    public int boss1Stage;
    public int boss2Stage;
    public int boss3Stage;
    public int lastStage;
    public int rank;
    public int boss4Stage;
    public int bonusK;
    public int bonusL;
    /**
     * Linear search; an id missing from ids yields 0, so the caller reads the group's first
     * threshold and key.
     */
    private int indexOf(int id, int[] ids) {
	for (int i = 0, len = ids.length; i < len; i++) {
	    if (id == ids[i])
		return i;
	}
	return 0;
    }

    public static AchievementStore getInstance() {
	if (instance == null)
	    instance = new AchievementStore();
	return instance;
    }

    /**
     * Appends "&(current/target)" progress for unclaimed counter achievements, choosing the group
     * by id range: with the constructor's sizes, ids below 11 add nothing, 11–29 use the skill
     * tables, 30–37 the task tables and 38 and up the kill tables.
     */
    private void appendBonus(StringBuffer sb, int achievementId) {
	int index = 0;
	if (achievementId >= levelIds.length) {
	    if (achievementId < levelIds.length + skillIds.length) {
		index = indexOf(achievementId, skillIds);
		// Only targets above 2 show progress; for example id 16 (skill index 5) shows "&(n/30)"
		// from the chest-opening counter.
		if (skillThresholds[index] > 2)
		    if (!claimed[achievementId]) {
			sb.append("&");
			sb.append("(").append(Game.getVariable(skillKeys[index]))
				.append("/").append(skillThresholds[index]).append(")");
		    }
	    } else if (achievementId < levelIds.length + skillIds.length
		    + taskIds.length - 2) {
		index = indexOf(achievementId, taskIds);
		if (taskThresholds[index] > 2)
		    if (!claimed[achievementId]) {
			sb.append("&");
			sb.append("(").append(Game.getVariable(taskKeys[index]))
				.append("/").append(taskThresholds[index]).append(")");
		    }
	    } else {
		index = indexOf(achievementId, killIds);
		if (killThresholds[index] > 2)
		    if (!claimed[achievementId]) {
			sb.append("&");
			sb.append("(").append(Game.getVariable(killKeys[index]))
				.append("/").append(killThresholds[index]).append(")");
		    }
	    }
	}

    }

    /**
     * Each unclaimed id whose counter has reached its threshold is claimed once; claimed ids are
     * skipped, so points are never added twice.
     */
    private void unlockGroup(int[] ids, String[] keys, int[] thresholds) {
	for (int i = 0, len = ids.length; i < len; i++) {
	    if (!claimed[ids[i]]) {
		if (Game.getVariable(keys[i]) >= thresholds[i]) {
		    unlockTimes[ids[i]] = GameCanvas.frameStart;
		    claimed[ids[i]] = true;
		    grantReward(ids[i]);
		    // 1L keeps the shift in 64-bit arithmetic; an int shift would wrap for ids of 32 and
		    // above.
		    unlockedMask |= (1L << ids[i]);
		    points += costs[ids[i]];
		}
	    }
	}
    }

    private void unlockLevelAchievements() {
	for (int i = 0, len = levelIds.length; i < len; i++) {
	    if (!claimed[levelIds[i]]) {
		// The level thresholds (2 to 100) are compared against the hero's level here, not
		// against the level field.
		// As the titles say ("level reaches n"): compared with the gold, 100 gold unlocked them
		// all and ids 4 and 10 paid 20000 gold.
		if (Game.hero.getLevel() >= levelThresholds[i]) {
		    // Same claim steps as unlockGroup, with the hero's level in place of a counter.
		    unlockTimes[levelIds[i]] = GameCanvas.frameStart;
		    claimed[levelIds[i]] = true;
		    grantReward(levelIds[i]);
		    unlockedMask |= (1L << levelIds[i]);
		    points += costs[levelIds[i]];
		}
	    }
	}
    }

    private String formatSeconds(int seconds) {
	    return seconds + "s";
    }

    /**
     * Only ids 4 and 10, whose rewards entries read 10000 gold, call addStat(10000) and show a
     * matching message; every other id grants nothing here.
     */
    private void grantReward(int id) {
	switch (id) {
	case 4:
	case 10:
	    Game.hero.addStat(10000);
	    Game.gameScreen.camera.showText("获得10000金".toCharArray());
	    break;
	default:
	    break;
	}
    }

    /**
     * Keeps the highest level seen; a lower argument leaves level unchanged.
     */
    public void setLevel(int playerLevel) {
	if (level <= playerLevel)
	    level = playerLevel;
    }

    /**
     * Boss kinds 54, 23, 20 and 67 bump their kill counters, which the task group reads with
     * threshold 1; kind 21 records only lastStage.
     */
    public void recordBossKill(Monster monster, int stage) {
	switch (monster.template.kind) {
	case 54:
		Game.addCounter("杀boss1", 1);
	    // Keeps the smallest nonzero stage: with boss1Stage 120, stage 90 stores 90, while stage
	    // 150 keeps 120.
	    if (boss1Stage == 0 || !(boss1Stage < stage)) {
		boss1Stage = stage;
	    }
	    break;
	case 23:
	    Game.addCounter("杀boss2", 1);
	    if (boss2Stage == 0 || !(boss2Stage < stage)) {
		boss2Stage = stage;
	    }
	    break;
	case 20:
	    Game.addCounter("杀boss3", 1);
	    if (boss3Stage == 0 || !(boss3Stage < stage)) {
		boss3Stage = stage;
	    }
	    break;
	case 67:
	    Game.addCounter("杀boss4", 1);
	    if (boss4Stage == 0 || !(boss4Stage < stage)) {
		boss4Stage = stage;
	    }
	    break;
	case 21:
	    if (lastStage == 0 || !(lastStage < stage))
		lastStage = stage;
	    break;
	default:
	    break;
	}
    }

    /**
     * Reads exactly the order save writes; any exception stops reading silently and keeps the
     * fields already read.
     */
    public void load(DataInputStream dis) {
	try {
	    for (int i = 0, len = unlockTimes.length; i < len; i++) {
		unlockTimes[i] = dis.readLong();
		claimed[i] = dis.readBoolean();
	    }
	    points = dis.readInt();
	    level = dis.readInt();
	    gold = dis.readInt();
	    stage = dis.readInt();
	    boss1Stage = dis.readInt();
	    boss2Stage = dis.readInt();
	    boss3Stage = dis.readInt();
	    lastStage = dis.readInt();
	    rank = dis.readInt();
	    boss4Stage=dis.readInt();
	    bonusK = dis.readInt();
	    bonusL=dis.readInt();

	    // Counter count, then one key and short value per entry.
	    short size = dis.readShort();
	    for (int i = 0; i < size; i++) {
		String key = dis.readUTF();
		short value = dis.readShort();
		counterMap.put(key, new Integer(value));
	    }
	} catch (Exception e) {
	}
    }

    /**
     * Writes 64 time/flag pairs, twelve ints, then only positive counters.
     */
    public void save(DataOutputStream dos) {
	try {
	    for (int i = 0, len = unlockTimes.length; i < len; i++) {
		dos.writeLong(unlockTimes[i]);
		dos.writeBoolean(claimed[i]);
	    }
	    dos.writeInt(points);
	    dos.writeInt(level);
	    dos.writeInt(gold);
	    dos.writeInt(stage);
	    dos.writeInt(boss1Stage);
	    dos.writeInt(boss2Stage);
	    dos.writeInt(boss3Stage);
	    dos.writeInt(lastStage);
	    dos.writeInt(rank);
	    dos.writeInt(boss4Stage);
	    dos.writeInt(bonusK);
	    dos.writeInt(bonusL);

	    // Snapshots every statKeys variable into counterMap first, so the written counters reflect
	    // the live game values.
	    for (int i = 0, length = statKeys.length; i < length; i++) {
		int value = Game.getVariable(statKeys[i]);
		counterMap.put(statKeys[i], new Integer(value));
	    }

	    // Counts positive entries so the header matches the pairs the second loop writes; both
	    // loops walk the same unchanged table.
	    int size = 0;
	    Enumeration elements = counterMap.elements();
	    while (elements.hasMoreElements()) {
		if (((Integer) elements.nextElement()).intValue() > 0)
		    size++;
	    }
	    // Counters travel as 16-bit shorts, so load recovers a value only within 1 to 32767.
	    dos.writeShort(size);

	    Enumeration keys = counterMap.keys();
	    while (keys.hasMoreElements()) {
		String key = (String) keys.nextElement();
		int value = ((Integer) counterMap.get(key)).intValue();
		if (value > 0) {
		    dos.writeUTF(key);
		    dos.writeShort(value);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Keeps the highest stage; equal or lower arguments keep the stored value.
     */
    public void setStage(int currentStage) {
	if (stage <= currentStage)
	    stage = currentStage;
    }
    final String stores = "effortRms";

    /**
     * Game variables copied into counterMap on every save.
     */
    private String[] statKeys = { "升级", "买钱", "当前金钱", "花费金钱", "开锁", "开宝箱",
	    "支线任务", "主线任务", "任务", "杀死敌人", "复活一次", "获得武器", "获得防具", "武器防具神品", "真气回复",
	    "生命回复", "使用神水", "发必杀技", "天书技能", "青元技能", "玄天技能", "所有技能", "连击数","杀boss1","杀boss2","杀boss3","杀boss4" };

    /**
     * One array reused by every getSummary call; each call overwrites what earlier callers hold.
     */
    private String[] displayCache = new String[9];

    /**
     * Slots: level, gold, stage, kill count, then boss1, boss2, boss3, last-boss and boss4
     * records, with zero shown as "无" and others suffixed "s".
     */
    public String[] getSummary() {
	displayCache[0] = "" + level;
	displayCache[1] = "" + gold;
	displayCache[2] = "" + stage;
	displayCache[3] = "" + Game.getVariable("杀死敌人");
	displayCache[4] = boss1Stage == 0 ? "无" : formatSeconds(boss1Stage);
	displayCache[5] = boss2Stage == 0 ? "无" : formatSeconds(boss2Stage);
	displayCache[6] = boss3Stage == 0 ? "无" : formatSeconds(boss3Stage);
	displayCache[7] = lastStage == 0 ? "无" : formatSeconds(lastStage);
	displayCache[8]=boss4Stage == 0 ? "无" : formatSeconds(boss4Stage);
	return displayCache;
    }

    public void reset() {
	claimed = new boolean[64];
	unlockTimes = new long[64];
	for (int i = 0, len = unlockTimes.length; i < len; i++) {
	    // Fills 64 down to 1, so before any unlock getSortedIds keeps lower ids first.
	    unlockTimes[i] = len - i;
	}
	points = 0;
	level = 0;
	stage = 0;
	gold = 0;
	boss1Stage = 0;
	boss2Stage = 0;
	boss3Stage = 0;
	lastStage = 0;
	rank = 0;
	boss4Stage=0;
	bonusK = 0;
	bonusL=0;
	counterMap.clear();
    }

    /**
     * First resyncs the current-gold variable to the stored maximum, then raises both when newGold
     * is not lower: with gold 500, setGold(300) leaves gold 500 and the variable 500.
     */
    public void setGold(int newGold) {
	// 记录最高金钱，并同步“当前金钱”计数
	if (Game.getVariable("当前金钱") != gold) {
	    Game.setVariable("当前金钱", gold);
	}
	if (gold <= newGold) {
	    gold = newGold;
	    Game.setVariable("当前金钱", newGold);
	}
    }
    /**
     * Counter name to Integer; filled by load and save, emptied by reset.
     */
    Hashtable counterMap = new Hashtable();

    /**
     * Level achievements are checked first, then the skill, task and kill groups.
     */
    public void checkAll() {
	unlockedMask = 0;
	unlockLevelAchievements();
	unlockGroup(skillIds, skillKeys, skillThresholds);
	unlockGroup(taskIds, taskKeys, taskThresholds);
	unlockGroup(killIds, killKeys, killThresholds);
    }

    /**
     * '&' separates description, progress and reward parts; showDescription turns each into a
     * space.
     */
    public char[] getDescription(int id) {
	StringBuffer sb = new StringBuffer();
	sb.append(descriptions[id]);
	appendBonus(sb, id);
	if (rewards[id].length() > 0)
	    sb.append("&").append("奖励：").append(rewards[id]);
	return sb.toString().toCharArray();
    }

    /**
     * type must be 0 to 3; any other value leaves ids null and ids.length throws
     * NullPointerException.
     */
    public int[] getSortedIds(int type) {
	int[] ids = null;
	if (type == 0) {
	    ids = new int[levelIds.length];
	    System.arraycopy(levelIds, 0, ids, 0, ids.length);
	}
	if (type == 1) {
	    ids = new int[skillIds.length];
	    System.arraycopy(skillIds, 0, ids, 0, ids.length);
	}
	if (type == 2) {
	    ids = new int[taskIds.length];
	    System.arraycopy(taskIds, 0, ids, 0, ids.length);
	}
	if (type == 3) {
	    ids = new int[killIds.length];
	    System.arraycopy(killIds, 0, ids, 0, ids.length);
	}
	// Exchange sort into descending unlockTimes, so larger stamps come first.
	for (int i = 0, len = ids.length; i < len; i++) {
	    for (int j = i + 1; j < len; j++) {
		if (unlockTimes[ids[i]] < unlockTimes[ids[j]]) {
		    // XOR swap works here because j is always greater than i, so the two slots differ.
		    ids[i] ^= ids[j];
		    ids[j] ^= ids[i];
		    ids[i] ^= ids[j];
		}
	    }
	}
	return ids;
    }

    /**
     * Every id-indexed array shares one numbering, and each group's ids, thresholds and keys pair
     * up by position.
     */
    private AchievementStore() {
	this.titles = new String[] { "升级了！", "小试身手", "初露锋芒", "勤学苦练", "孜孜不倦",
		"小有所成", "无与伦比", "登峰造极", "武学大师", "无欲无求", "天下无双", "通晓天书", "通晓青元",
		"通晓玄天", "出神入化", "一探究竟", "探囊取宝", "寻宝狂人", "武器达人", "防具达人",
		"无懈可击", "燃眉之急", "柳暗花明", "探囊妙手", "金山银山", "富可敌国", "一掷千金",
		"散尽家财", "手到擒来", "得心应手", "心灵手巧", "随心而动", "乐于助人", "乐善好施",
		"任劳任怨", "坚定不移", "十全十美", "以一敌百", "浑身是胆", "横扫千军", "神鬼乱舞",
		"伏虎英雄", "安渡冥河", "狐假虎威", "命不该绝", "行云流水", "连绵不绝", "生生不息",
		"真气充盈", "有如神助", "毁天灭地", "青梅竹马", "师门情深", "主仆同心" };
	this.descriptions = new String[] { "等级达到2级。", "等级达到10级。", "等级达到20级。",
		"等级达到30级。", "等级达到40级。", "等级达到50级。", "等级达到60级。", "等级达到70级。",
		"等级达到80级。", "等级达到90级。", "等级达到100级。", "学习满所有天书系技能。",
		"学习满所有青元系技能。", "学习满所有玄天系技能。", "所有技能全部学习满。", "开启第一个上锁的宝箱",
		"开启三十个宝箱", "开启五十个宝箱", "获得所有武器", "获得所有防具", "所有装备全部炼化为满级",
		"第一次购买金钱", "第一次得到升级材料", "开启破宝钥匙", "财富达到10万", "财富达到50万",
		"花费金钱10万", "花费金钱50万", "第一次开锁", "打开10个上锁宝箱", "打开30个上锁宝箱", "第一个支线",
		"完成10个支线任务", "完成所有支线任务", "完成10个主线任务", "完成所有主线任务", "完成所有任务",
		"杀死100个敌人", "杀死500个敌人。", "杀死1000个敌人。", "杀掉巨妖。", "杀掉虎头狮身兽。",
		"杀掉摆渡人", "杀掉火狐", "在游戏中复活一次。", "连击数达到50", "连击数达到100",
		"使用100个回血药", "使用100个真气药", "使用30个神仙茶", "发100个必杀技",
		"所有对话后苏婉好感度最高", "所有对话后丁当好感度最高", "所有对话后小玉好感度最高" };
	rewards = new String[] { "", "", "", "", "10000金", "", "", "", "", "", "10000金",
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "", "" };
	this.costs = new short[] { 10, 15, 20, 25, 30, 40, 50, 60, 70, 80, 150,
		30, 30, 30, 50, 10, 30, 50, 100, 100, 200, 50, 50, 50, 50, 50, 50,
		50, 100, 30, 50, 10, 30, 100, 10, 20, 50, 30, 50, 100, 50, 100,
		150, 25, 50, 75, 100, 50, 20, 30, 10, 10, 100, 150, 50, 50, 50 };
	this.claimed = new boolean[64];
	// Level ids 0–10 pair with required levels 2 to 100.
	this.levelIds = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	this.levelThresholds = new short[] { 2, 10, 20, 30, 40, 50, 60, 70, 80,
		90, 100 };
	// Counter thresholds are compared with Game.getVariable of the key at the same position, e.g.
	// id 24 needs 100000 current gold.
	this.skillIds = new int[] { 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
		22, 23, 24, 25, 26, 27, 29,30};
	this.skillThresholds = new int[] { 9, 9, 9, 27, 1, 30, 50, 7, 6, 19, 1,
		1, 1, 100000, 500000, 100000, 500000, 10, 30};
	this.skillKeys = new String[] { "天书技能", "青元技能", "玄天技能", "所有技能", "开锁",
		"开宝箱", "开宝箱", "获得武器", "获得防具", "武器防具神品", "买钱", "升级材料",
		"开启仙锁决", "当前金钱", "当前金钱", "花费金钱", "花费金钱", "开锁", "开锁" };
	this.taskIds = new int[] { 31, 32, 33, 37, 38, 39, 40, 41, 42, 43 };
	this.taskThresholds = new int[] { 1, 10, 19, 100, 500, 1000, 1, 1, 1, 1 };
	this.taskKeys = new String[] { "支线任务", "支线任务", "支线任务", "杀死敌人", "杀死敌人",
		"杀死敌人", "杀boss1", "杀boss2", "杀boss3","杀boss4" };
	this.killIds = new int[] { 44, 47, 48, 49, 50 };
	this.killThresholds = new int[] { 1, 100, 100, 30, 100 };
	this.killKeys = new String[] { "复活一次", "生命回复", "真气回复", "使用神水", "发必杀技" };
	this.unlockTimes = new long[64];
    }

    /**
     * Starts at -1 so the first call with any id of 0 or more updates the message.
     */
    private int shownId = -1;

    /** Puts the description of achievement id on the menu's message line, once per new id. */
    public void showDescription(int id) {
	if (id != shownId) {
	    shownId = id;
	    Game.gameScreen.controller.setMessage(new String(getDescription(id)).replace('&', ' '), 30);
	}
    }
}
