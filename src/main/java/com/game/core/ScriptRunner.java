/*
 * Runs a compiled level script. The constructor loads the bytes from /scripts/, reads a table of
 * label names with their instruction indexes, then reads the instruction count. After that, run()
 * executes length-prefixed instructions in order until one of them sets blocked or pos reaches
 * codeLength. An instruction that waits on the screen, camera, sprites or a prompt calls block()
 * and registers this runner, usually as gameScreen.currentLevel or as a sprite listener; the later
 * onEvent call routes by the opcode field to a completion handler that ends in continueRun. The
 * scratch fields mode, step, counter and text carry data from an instruction to its callback, so a
 * callback must arrive while its opcode is still the last one executed. A scene instruction starts
 * a nested subScript that takes over run, isRunning and continueRun until it finishes, and the
 * static replacements table is shared by every runner and emptied by reset.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

// 关卡脚本处理器
// 支持脚本的加载、调用和重置。
public class ScriptRunner {
    /**
     * Static, so the number keeps growing across every runner and every createChest call, whether
     * or not the chest is named; unnamed chests use it as a suffix so their names differ.
     */
    private static int boxCounter; // 宝箱计数

    /**
     * Keys map to replacement text; opcodes 110 and 111 fill it, translate and translateAll read
     * it, and reset() of any runner empties it for all of them.
     */
    public static Hashtable replacements = new Hashtable(); // 全局字符串替换表

    /**
     * Static switch set by applyState mode 8, true only when its step is 1; turning it off also
     * puts the hero at stage 1 and sets needsReload.
     */
    public static boolean enabled = true;

    /**
     * While true, run() stops after the current instruction and isRunning() reports false;
     * continueRun, gotoLabel, reset and finish are the methods here that clear it.
     */
    boolean blocked; // 暂停运行，等待回调
    /**
     * Counts instructions, not bytes; run() adds one after each instruction, so the jump helpers
     * leave it one short of their target.
     */
    public int pos; // 当前位置
    public String scriptName;// 脚本名称
    /**
     * Raw script bytes; copy() shares this array with the new runner, which reads it through its
     * own ByteReader.
     */
    byte[] data;
    /**
     * Scene script started by opcode 27; while it is running, run, isRunning and continueRun act
     * on it instead of this runner.
     */
    ScriptRunner subScript;
    /**
     * Scratch register reused by many opcodes: applyState's sub-command, the mover count for
     * opcodes 7 and 107, the finished-sprite count for animations, the image id for showImage, the
     * packed item id and amount for giveItem, and the attribute for changeAttr.
     */
    int mode;
    /**
     * Second scratch register: applyState's argument, the arrival count for movers and segments,
     * the sprite total for playAnimation, and the display style for giveItem.
     */
    int step;
    /**
     * Tracks progress through the multi-step prompts in onItemGained and onStateEvent;
     * throwProjectiles also stores its projectile count here.
     */
    int counter;
    int spawned;
    /**
     * Set by showPortrait, where it decides whether the instruction blocks, and by giveItem, where
     * true gives the item and false takes it away.
     */
    boolean flag;
    /**
     * Holds applyState's string argument and, for opcode 28, the name of the variable that
     * onBranchChosen fills with the chosen key.
     */
    String text;// 文本
    /**
     * Copied from playAnimation's operand; onAnimationDone wakes the runner only when it is true.
     */
    private boolean awaitAnimations;
    /**
     * Last opcode read by executeOp; onEvent dispatches on it, and ifCondition uses it to tell 12
     * (IF) from 13 (ELSEIF).
     */
    int opcode = 0;
    /**
     * Maps a label name to its Integer instruction index; readLabels rebuilds it each time the
     * reader is rewound.
     */
    Hashtable labels = new Hashtable();
    ByteReader reader;
    /**
     * Number of instructions after the header; once pos is at or past it, the script has ended.
     */
    int codeLength;

    /**
     * Leaves data, reader and labels unset; copy() is its caller and fills them in before
     * returning.
     */
    public ScriptRunner() {
    }

    // 根据脚本文件名读取脚本并解析头部
    public ScriptRunner(String scriptFileName) {
        // The header order is fixed: label table first, then the instruction count. Afterwards the
        // reader sits at the first instruction and pos is 0.
        loadScript(scriptFileName);
        reader = new ByteReader();
        reader.setData(data);
        readLabels();
        codeLength = reader.readShort();// 指令数
    }

    /**
     * Clearing first lets gotoLabel and reset call this again after rewinding without keeping
     * stale names; each entry is a string name followed by a short instruction index.
     */
    private void readLabels() {
        labels.clear();
        short labelCount = reader.readShort();
        for (int i = 0; i < labelCount; i++) {
            // 标签
            labels.put(reader.readString(), new Integer(reader.readShort()));
        }
    }

    private void applyState() {
        // Operands are a short sub-command into mode, a short argument into step and a string into
        // text; the fields stay set for onStateEvent, which this opcode's callback reaches.
        mode = reader.readShort();
        step = reader.readShort();
        text = reader.readString();
        if (mode == 0) {
            Game.hero.onStartGame();
        } else if (mode == 1) {
            // Writes 0 to 3 into the variable named by text: the index of the first of 丁当, 苏婉, 小玉,
            // 玉莲, in that order, that holds the highest 好感度 value. Exactly one branch matches,
            // because the last branch is reached only when none of the first three is a maximum.
            // Example: values 3, 7, 7, 2 give 1, since 苏婉 ties 小玉 and comes first.
            if (Game.getVariable("好感度_丁当") >= Game.getVariable("好感度_苏婉") && Game.getVariable("好感度_丁当") >= Game.getVariable("好感度_小玉") && Game.getVariable("好感度_丁当") >= Game.getVariable("好感度_玉莲"))
                Game.setVariable(text, 0);
            else if (Game.getVariable("好感度_苏婉") >= Game.getVariable("好感度_丁当") && Game.getVariable("好感度_苏婉") >= Game.getVariable("好感度_小玉") && Game.getVariable("好感度_苏婉") >= Game.getVariable("好感度_玉莲"))
                Game.setVariable(text, 1);
            else if (Game.getVariable("好感度_小玉") >= Game.getVariable("好感度_苏婉") && Game.getVariable("好感度_小玉") >= Game.getVariable("好感度_丁当") && Game.getVariable("好感度_小玉") >= Game.getVariable("好感度_玉莲"))
                Game.setVariable(text, 2);
            else if (Game.getVariable("好感度_玉莲") > Game.getVariable("好感度_丁当") && Game.getVariable("好感度_玉莲") > Game.getVariable("好感度_小玉") && Game.getVariable("好感度_玉莲") > Game.getVariable("好感度_苏婉"))
                Game.setVariable(text, 3);
        } else {
            if (mode == 2)
            {
                // Shows text as a dialog and stays blocked; the callback goes through
                // onStateEvent, which for this mode just continues.
                block();
                char[] chars = text.toCharArray();
                GameScreen2 screen = Game.gameScreen;
                screen.currentLevel = this;
                screen.showDialog(chars, 0, 0xffffff);
                screen.dialogWaiting = true;
                screen.bgScroll = true;
            }
            if (mode == 3)
            {
                // Step 0 marks the scene ready and loads the overlay image; step 1 only clears the
                // flag, and any other step does nothing.
                if (step == 0) {
                    Game.gameScreen.sceneReady = true;
                    Game.gameScreen.loadOverlayImage();
                } else if (step == 1) {
                    Game.gameScreen.sceneReady = false;
                }
            }
            if (mode == 4)
            {
                if (step == 0)
                {
                    // Skills are recomputed after hasSpirit is set, and spirit is then filled to
                    // 100; any step other than 0 only clears hasSpirit.
                    Game.hero.hasSpirit = true;
                    Game.hero.recomputeSkills();
                    Game.hero.spirit = 100;
                } else {
                    Game.hero.hasSpirit = false;
                }
            }
            if (mode == 5)
            {
                // glowIndex restarts at 0 whether the glow is turned on or off.
                Game.gameScreen.glowOn = step == 0;
                Game.gameScreen.glowIndex = 0;
            }
            if (mode == 6)
            {
                if (step == 0) {
                    // Step 0 gives item 200 without waiting. Step 1 blocks and calls onEvent at
                    // once, so onStateEvent shows the equip prompt and the runner waits for its
                    // answer.
                    Game.hero.giveItem((short) 200, 1, true);
                } else if (step == 1) {
                    block();
                    onEvent(0, 0, null);
                }
            }
            if (mode == 7)
            {
            }
            if (mode == 8)
            {
                // Skills and stats are rebuilt whichever way the switch is set.
                enabled = step == 1;
                if (!enabled) {
                    Game.hero.stage = 1;
                    Game.hero.needsReload = true;
                }
                Game.hero.recomputeSkills();
                Game.hero.recalcStats();
            }
        }
    }

    private void showSprite() {
        // Blocks until onSpriteDone; the operands are anim id, animation, x, y, then the width and
        // height handed to setFaceSprite.
        block();
        short id = reader.readShort(); // 动画ID
        short anim = reader.readShort();
        short x = reader.readShort();
        short y = reader.readShort();
        short w = reader.readShort();
        short h = reader.readShort();
        AnimatedSprite sprite = new AnimatedSprite();
        AnimManager.getInstance().bindAnim(id, sprite);
        sprite.animId = anim;
        sprite.worldX = x;
        sprite.worldY = y;
        sprite.reset();
        Game.gameScreen.currentLevel = this;
        ImageBank.getInstance().evictImage(sprite.image);
        Game.gameScreen.setFaceSprite(sprite, true, w, h);
    }

    private void onSpriteDone() {
        continueRun();
    }

    private void setPath() {
        int x = reader.readShort();
        int y = reader.readShort();
        byte count = reader.readByte();
        // A negative x or y takes both coordinates from the BOSSX and BOSSY variables. Example:
        // (-1, 40) yields (BOSSX, BOSSY), not (BOSSX, 40).
        if (x < 0 || y < 0) {
            x = Game.getVariable("BOSSX");
            y = Game.getVariable("BOSSY");
        }
        // The id list replaces hero.mapObjs as a whole; a count of 0 leaves an empty array,
        // whereas setRoleDisplay's false case sets the field to null.
        short[] ids = new short[count];
        for (int i = 0; i < count; i++) {
            ids[i] = reader.readShort();
        }
        Game.hero.mapObjs = ids;
        Game.hero.mapX = x;
        Game.hero.mapY = y;
    }

    private void clearDialog() {
        // Opcode 104 removes the face sprite that opcode 103 put up, and it does not wait.
        Game.gameScreen.setFaceSprite(null, false, 0, 0);
    }

    private void setOverlay() {
        boolean on = reader.readBoolean();
        byte kind = reader.readByte();
        int value = reader.readInt();
        Game.gameScreen.setOverlay(on, kind, value);
    }

    private void showMessage() {
        String message = reader.readString();
        Game.gameScreen.showMenu(message);
    }

    // 全局的字符替换
    public static String translate(String s) {
        // Looks up the whole string only: with "A" mapped to "B", "A" becomes "B" but "xA" is
        // returned unchanged; substrings are handled by translateAll.
        if (!replacements.isEmpty()) {
            String mapped = (String) replacements.get(s);
            if (mapped != null) {
                s = mapped;
            }
        }
        return s;
    }

    private String translatePart(String key, String s) {
        // Hands s, the key and the key's mapped text to GfxUtil.replaceAll; translateAll calls
        // this once per key.
        return s.indexOf(s) != -1 ? GfxUtil.replaceAll(s, key,
                (String) replacements.get(key)) : s;
    }

    // 跳到指定的指令
    private void skipTo(int target) {
        // Starts from the instruction after the current one, reads each length prefix and skips
        // that many bytes until pos reaches target, then steps back one because run() adds one.
        // Example: at pos 3 with target 6, instructions 4 and 5 are skipped, pos ends at 5, and
        // run executes 6. A target at or behind the current instruction never matches, so the walk
        // runs to codeLength and the script ends.
        pos++;
        while (pos != target && pos < codeLength) {
            short len = reader.readShort();
            reader.skip(len);
            pos++;
        }
        pos--;
    }

    private void onMinigameDone(int key, int value) {
        // Opcode 86 callback; the key and value are not used.
        continueRun();
    }

    private void resumeFromMenu(int a, int b, int c) {
        // Clears the purchase screen's actionListener, which askConfirm pointed at this runner,
        // before waking.
        Game.purchaseScreen.actionListener = null;
        continueRun();
    }

    // 移动摄像机，instant 为真时直接定位
    private void moveTo(int x, int y, boolean instant, int speed) {
        // The instant path finishes inside the same instruction: the caller has already blocked,
        // so continueRun lets run() go straight on. Otherwise startMove receives this runner, and
        // the wait ends when onEvent reaches onCameraDone (18) or onMoveDone (48).
        if (instant) {
            Game.gameScreen.setCameraTarget(x, y);
            Game.gameScreen.snapCamera();
            continueRun();
        } else {
            Game.gameScreen.startMove(this, x, y, speed);
        }
    }

    // 判断物品类型是否为装备
    private boolean isEquipment(short id) {
        // Item kinds 1 to 3 count as equipment; onItemGained later uses that kind as a one-based
        // slot number.
        Item item = Game.getItemTemplate(id);
        return item.itemKind > 0 && item.itemKind <= 3;
    }

    private void playEffect() {
        AnimManager.getInstance();
        // Adds an event record of the given type at (x, y) on the tile map; the instruction does
        // not block.
        short x = reader.readShort();
        short y = reader.readShort();
        byte type = reader.readByte();
        Game.tileMap.addEventRecord(x, y, type);
    }

    // 值为0时取1到8的随机数
    private void playRandom() {
        block();
        // Blocks until onRandomDone; the screen receives the operand unless that operand is 0.
        int value = this.reader.nextByte();
        GameScreen2 screen = Game.gameScreen;
        screen.currentLevel = this;
        int number = value == 0 ? Game.randomRange(1, 8) : value;
        screen.playRandom(number);
    }

    private void onRandomDone() {
        continueRun();
    }

    private void showText() {
        // Unlike applyState mode 2, x and y come from the script as ints; the wait ends in
        // onTextShown.
        block();
        int x = reader.readInt();
        int y = reader.readInt();
        char[] chars = reader.readString().toCharArray();
        GameScreen2 screen = Game.gameScreen;
        screen.currentLevel = this;
        screen.showDialog(chars, x, y);
    }

    private void onTextShown() {
        continueRun();
    }

    private void handleFade() {
        block();
        // Reads the sub-command as unsigned. Sub-commands 2, 3 and 4 continue at once, and so does
        // 0 when no fade is active. Sub-command 1, 0 during a fade, and any other value keep the
        // runner blocked until onFadeDone.
        int subcode = reader.readByte() & 0xff;
        Game.gameScreen.currentLevel = this;
        Game.gameScreen.prepareFade();
        if (subcode == 1) {
            Game.gameScreen.pauseFade();
        } else if (subcode == 0) {
            if (Game.gameScreen.fading)
                Game.gameScreen.stopFade();
            else {
                Game.gameScreen.startFade();
                continueRun();
            }
        } else if (subcode == 2) {
            Game.gameScreen.startFadeIn();
            continueRun();
        } else if (subcode == 3) {
            Game.gameScreen.startFade();
            continueRun();
        } else if (subcode == 4) {
            Game.gameScreen.holdFade();
            // Sets the camera position to (screenWidth, screenHeight) after the fade is held.
            Game.gameScreen.setCameraPos(GameCanvas.screenWidth,
                    GameCanvas.screenHeight);
            continueRun();
        }
    }

    private void onFadeDone() {
        continueRun();
    }

    private void setActorState() {
        // Passes this runner to the screen and waits for onActorStateDone.
        block();
        short id = reader.readShort();
        Game.gameScreen.setActorState(this, id);
    }

    private void setWorldActive() {
        boolean on = reader.readBoolean();
        WorldManager world = WorldManager.getInstance();
        // true calls flushTimed and false calls clearAllEntities; neither waits.
        if (on) {
            world.flushTimed();
        } else {
            world.clearAllEntities();
        }
    }

    private void showTalk() {
        String name = reader.readString();
        Game.gameScreen.setSlotSprite(null, name, true, false, false);
    }

    private void showPortrait() {
        String name = reader.readString();
        short id = reader.readShort();
        short anim = reader.readShort();
        short x = reader.readShort();
        short y = reader.readShort();
        boolean on = reader.readBoolean();
        // The second flag goes into the field. It decides whether the runner blocks for
        // onPortraitDone and is also passed to setSlotSprite; when it is false, the instruction
        // does not wait.
        flag = reader.readBoolean();
        if (flag) {
            block();
        }
        boolean flag2 = reader.readBoolean();

        AnimatedSprite sprite = new AnimatedSprite();
        AnimManager.getInstance().bindAnim(id, sprite);
        sprite.animId = anim;
        sprite.worldX = x;
        sprite.worldY = y;
        sprite.reset();
        Game.gameScreen.currentLevel = this;
        Game.gameScreen.setSlotSprite(sprite, name, on, flag, flag2);
    }

    // 恢复被动画替换前的图像
    private void restoreAnimations() {
        short count = reader.readShort();
        WorldManager world = WorldManager.getInstance();
        for (int i = 0; i < count; i++) {
            RoutedSprite sprite = world.getEntityByName(reader.readString());
            // A name that matches no entity falls back to the hero, so an unknown name restores
            // the hero's sheet if one was saved.
            if (sprite == null)
            {
                sprite = Game.hero;
            }

            // savedSheet is set only on sprites that playAnimation changed; clearing it afterwards
            // lets the next playAnimation save the current sheet again.
            if (sprite.savedSheet != null) {
                sprite.frameTable = sprite.savedSheet;
                sprite.animId = sprite.savedAnim;
                sprite.reset();
                sprite.savedSheet = null;
                sprite.start();
                sprite.hasSaved = false;
            }
        }
    }

    private void setFlash() {
        boolean on = reader.readBoolean();
        Game.gameScreen.setFlash(on);
    }

    // 按当前进度恢复NPC等级
    private void loadProgress() {
        int index = 0;
        // Saved data is keyed by the current map id as a string; without an entry nothing changes.
        byte[] saved = (byte[]) Game.saves.get("" + Game.tileMap.mapId);
        if (saved != null) {
            // Example: a value of 250 gives page 2, so one record is skipped and the second is
            // read. Values 0 to 199 both read the first record, because the skip loop runs zero
            // times for pages 0 and 1.
            int page = Game.getVariable("progess") / 100; // 当前进度
            if (page <= Game.maxProgress)
            {
                // Any read failure ends the update silently; levels set before the failure stay in
                // place.
                try {
                    DataInputStream input = new DataInputStream(
                            new ByteArrayInputStream(saved));
                    // Each record starts with a short byte length; skipped records are passed over
                    // by that length, and a zero length skips nothing.
                    for (int i = 0; i < page - 1; i++) {
                        short length = input.readShort();
                        if (length != 0) {
                            input.skip(length);
                        }
                    }
                    // A record whose length is 0 applies nothing. Otherwise it holds a default
                    // level, an override count, then that many pairs of UTF name and short level.
                    if (input.readShort() != 0) {
                        short level = input.readShort();
                        short count = input.readShort();
                        WorldManager world = WorldManager.getInstance();
                        // The default level goes to every non-null monster in the first
                        // entityByName.size() slots of entityList that is an ally or has a visible
                        // template; the named overrides come afterwards, so they win.
                        for (int i = 0; i < world.entityByName.size(); i++) {
                            Monster monster = world.entityList[i];
                            if (monster != null
                                    && (monster.ally || monster.template.visible)) {
                                monster.level = level;
                                monster.applyStats();
                            }
                        }
                        if (count == 0) {
                            input.close();
                        } else {
                            for (; index < count; index++) {
                                String npcName = input.readUTF();
                                short npcLevel = input.readShort();
                                Monster monster = (Monster) world.entityByName
                                        .get(npcName);
                                // A name not present in the world still has its pair read, so the
                                // stream stays on the next pair.
                                if (monster != null) {
                                    monster.level = npcLevel;
                                    monster.applyStats();
                                }
                            }
                            input.close();
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    private void startScene() {
        // Blocks this runner and starts a nested runner for the named script. run() then drives
        // the subScript and, once it is done, routes onEvent through opcode 27 to onSceneDone,
        // which drops it and resumes here. autoSave stays on for the whole scene.
        block();
        TipScreen.autoSave = true;
        Game.gameScreen.overlayOn = false;
        String name = reader.readString();
        String rowText = reader.readString();
        // An empty or null row text stores null; switchLayer later shows a non-empty one and
        // blocks on it.
        if (rowText != null && rowText.length() > 0)
            Game.gameScreen.rowText = rowText.toCharArray();
        else
            Game.gameScreen.rowText = null;
        subScript = new ScriptRunner(name);
    }

    // 设置NPC的附加脚本
    private void setNpcScript() {
        String name = reader.readString(); // 角色名称
        // kind selects which attachment slot on the monster receives the script.
        byte kind = reader.nextByte();
        String file = reader.readString(); // 文件
        WorldManager world = WorldManager.getInstance();
        // Loaded once; each matching monster gets its own copy(), so every attachment keeps its
        // own position.
        ScriptRunner shared = new ScriptRunner(file);
        if (name.startsWith("所有"))
        {
            String[] excluded;
            int excludedCount;
            // Exactly "所有NPC" or "所有npc" excludes nobody. Any other name starting with "所有" is cut
            // at index 6 and split at '^' into fragments, and monsters whose label contains any
            // fragment are skipped. Example: six prefix characters followed by "a^b" exclude
            // labels containing "a" or "b".
            if (!name.equals("所有NPC") && !name.equals("所有npc")) {
                excluded = GfxUtil.splitString(name.substring(6), '^');
                excludedCount = excluded.length;
            } else {
                excluded = null;
                excludedCount = 0;
            }
            for (int i = 0; i < world.entityByName.size(); i++) {
                Monster monster = world.entityList[i];
                if (monster != null) {
                    boolean ok = true;
                    for (int j = 0; j < excludedCount; j++) {
                        if (monster.label.indexOf(excluded[j]) != -1) {
                            ok = false;
                            break;
                        }
                    }
                    // A monster that already holds a script of this kind with the same scriptName
                    // is left alone, so repeating the instruction does not replace its runner.
                    if (ok && (monster.getAttachment(kind) == null || !monster.getAttachment(kind).scriptName.equals(shared.scriptName))) {
                        monster.setAttachment(shared.copy(), kind);
                    }
                }
            }
        } else {
            Monster monster = world.getEntityByName(name);
            // The single-name case loads the file again instead of copying shared. When no monster
            // has that name but it equals the hero's label, the runner goes to hero.pendingMap;
            // otherwise it is attached to the monster under kind.
            ScriptRunner runner = new ScriptRunner(file);
            if (monster == null && name.equals(Game.hero.label))
                Game.hero.pendingMap = runner;
            else
                monster.setAttachment(runner, kind);
        }
    }

    private final void setNpcStates() {
        short count = reader.readShort();
        for (int i = 0; i < count; i++) {
            String name = reader.readString();
            short value = reader.readShort();
            WorldManager world = WorldManager.getInstance();
            Monster npc = world.getEntityByName(name);
            // A name with no entity is acted on only when it is exactly "所有NPC", which sets the
            // level on every slot of entityList up to entityByName.size(); other unknown names are
            // read and ignored.
            if (npc == null) {
                if (name.equals("所有NPC")) {
                    int size = world.entityByName.size();
                    for (int j = 0; j < size; j++) {
                        Monster other = world.entityList[j];
                        other.level = value;
                        other.applyStats();
                    }
                }
            } else {
                npc.level = value;
                npc.applyStats();
            }
        }
    }

    private final void setNpcLevel() {
        String name = reader.readString();
        short level = reader.readShort();
        // The trailing string operand is read and discarded, which keeps the reader on the next
        // instruction. This sets levelIndex, not level, and does not call applyStats.
        reader.readString();
        Monster monster = WorldManager.getInstance().getEntityByName(name);
        if (monster != null) {
            monster.levelIndex = level;
        }
    }

    private final void setNpcDialog() {
        String name = reader.readString();
        boolean triggerFlag = reader.readBoolean();
        short kind = reader.readShort();
        String scriptFile = reader.readString();
        Monster npc = WorldManager.getInstance().getEntityByName(name);
        if (npc != null) {
            // An empty or null file name gives a null triggerScript; the three trigger fields are
            // set only when the NPC exists.
            ScriptRunner script = scriptFile != null && scriptFile.length() != 0 ? new ScriptRunner(scriptFile) : null;
            npc.triggerFlag = triggerFlag;
            npc.triggerKind = kind;
            npc.triggerScript = script;
        }
    }

    private final void setNpcVisible() {
        String name = reader.readString();
        boolean on = reader.readBoolean();
        Monster monster = WorldManager.getInstance().getEntityByName(name);
        // ally and hostile always get the same value. Turning on also clears routing and
        // segmentsSet, then restarts the monster in phase 2.
        monster.ally = on;
        monster.hostile = on;
        if (monster.ally) {
            monster.routing = false;
            monster.segmentsSet = false;
            monster.phase = 2;
            monster.start();
        }
    }

    private void askConfirm() {
        block();
        byte kind = reader.readByte();
        // The variable name comes from text 113 of PointTextLookup. The variable is set to 1 when
        // the runner goes on at once and to 0 when the prompt is shown.
        String key = new String(PointTextLookup.getInstance()
                .getChars((short) 113));
        Game.purchaseScreen.actionListener = this;
        // A nonzero kind, or storyBought, continues without a prompt. Otherwise a prompt with
        // keyCode 20 is shown, and the runner waits for opcode 61's callback, resumeFromMenu.
        if (kind != 0) {
            Game.setVariable(key, 1);
            continueRun();
        } else if (PurchaseScreen.storyBought) {
            Game.setVariable(key, 1); // 已经解锁剧情
            continueRun();
        } else {
            Game.setVariable(key, 0);
            StringBuffer sb = new StringBuffer();
            // This branch is reached only with kind 0, so the message is always built here.
            if (kind == 0) {
                sb.append("开启全部后续剧情，享受游戏乐趣！并赠送{20000金，3个长生丹，3个天香露，3个神仙茶}。");
                sb.append("&是否立即开启全部后续剧情？");
            }
            Game.gameScreen.camera.keyCode = 20;
            Game.gameScreen.camera.showPrompt(sb.toString().toCharArray());
            Game.purchaseScreen.actionType = kind;
        }
    }

    private void throwProjectiles() {
        String track = reader.readString();
        // The group id is the number between index 4 and the first '.'; for example, a track named
        // "abcd12.x" gives 12. A name without a dot, or without a number there, makes substring or
        // parseInt throw, and run() catches it.
        int index = Integer.parseInt(track.substring(4,
                track.indexOf(".")));
        int count = reader.readByte() & 0xff;
        short[] offsetX = new short[count];
        short[] offsetY = new short[count];
        short[] dir = new short[count];
        for (int i = 0; i < count; i++) {
            offsetX[i] = reader.readShort();
            offsetY[i] = reader.readShort();
            dir[i] = reader.readShort();
        }
        System.out.print("CreateThrow " + index);
        for (int i = 0; i < count; i++)
            System.out.print(" (" + offsetX[i] + ", " + offsetY[i]);
        // Each projectile starts from its group, turns to its direction, is moved by its offset on
        // the top layer and is added as an effect; the instruction does not block.
        for (int i = 0; i < count; i++) {
            ChaseSprite proj = new ChaseSprite();
            proj.startTime = GameCanvas.drawCount;
            proj.init(WorldManager.getInstance().getGroupById(
                    (short) index));

            proj.setDirection(dir[i]);
            Game.topLayer.moveTo(proj, proj.worldX + offsetX[i], proj.worldY
                    + offsetY[i]);
            proj.adjustSpeed();

            WorldManager.getInstance().addEffect(proj);
        }

        // counter records how many projectiles were thrown and spawned restarts at 0;
        // onProjectileEvent does nothing with either.
        counter = count;
        spawned = 0;
    }

    private void createChest() {
        boxCounter++;
        String animName = reader.readString();
        String xExpr = reader.readString();
        String yExpr = reader.readString();
        String openScript = reader.readString();
        String closeScript = reader.readString();
        String chestName = reader.readString();
        // An empty name becomes "宝箱名称" plus the running box count; for example, the third
        // createChest call in the run gives suffix 3.
        if (chestName.length() == 0)
            chestName = "宝箱名称" + boxCounter;
        StringBuffer name = new StringBuffer(chestName);
        name.append(Game.gameScreen.playerName);
        WorldManager world = WorldManager.getInstance();

        AnimationSet animation = world.getObjectByName(animName);
        // A leading digit makes the text a literal number; anything else, including "-5", is
        // looked up as a variable name. An empty expression throws at charAt(0).
        int x = Character.isDigit(xExpr.charAt(0)) ? Integer
                .parseInt(xExpr) : Game.getVariable(xExpr);
        int y = Character.isDigit(yExpr.charAt(0)) ? Integer
                .parseInt(yExpr) : Game.getVariable(yExpr);
        NpcActor item = new NpcActor(chestName, x, y);
        item.animation = animation;
        AnimManager.getInstance().bindAnim(animation.imageId, item);
        // Empty text or the literal "null" means there is no script for that event.
        if ((openScript.length() <= 0) || openScript.equals("null"))
            openScript = null;
        if ((closeScript.length() <= 0) || closeScript.equals("null"))
            closeScript = null;
        item.setTargets(openScript != null ? new ScriptRunner(openScript)
                : null,
                closeScript != null ? new ScriptRunner(closeScript) : null);
        // The chest is started and reset before it is added to the ground layer and to the world's
        // item list.
        item.onStart();
        item.reset();
        Game.groundLayer.add(item);
        world.addItem(item);
    }

    private void setRecording() {
        boolean on = reader.readBoolean();
        WorldManager world = WorldManager.getInstance();
        // Bitmaps are cleared whichever way the switch is set; only turning recording on rebinds
        // the hero.
        world.clearBitmaps();
        WorldManager.recordingEnabled = on;

        if (on) {

            Game.hero.refreshBind();
        }
    }

    private void setHeroForm() {
        int form = reader.readByte() & 0xff;
        Game.hero.setForm(form);
    }

    private void toggleMapLayer() {
        if (reader.readBoolean()) {
            Game.tileMap.popPages();
        } else {
            Game.tileMap.pushPages();
        }
    }

    private void setRandomValue() {
        // Example for the bound below: min 10, max 50 and hpBonus 5 give randomRange(10, 45); with
        // hpBonus 0 it is randomRange(10, 50).
        String name = reader.readString();
        short min = reader.readShort();
        int max = reader.readShort();
        // Draws a random value between min and max and stores it. A nonzero hpBonus
        // lowers the upper bound by that bonus.
        Game.setVariable(name, Game.randomRange(min, Game.hero.hpBonus != 0 ? max - Game.hero.hpBonus : max));
    }

    private void setRoleDisplay() {
        // false drops the hero's map objects without waiting. true registers this runner and loads
        // them, but the runner is not blocked, so run() goes on past this instruction.
        if (!reader.readBoolean()) {
            Game.hero.mapObjs = null;
        } else {
            Game.gameScreen.currentLevel = this;
            Game.hero.loadMapObjects();
        }
    }

    private void onMapObjectsLoaded() {
        continueRun();
    }

    private void setQuiet() {
        boolean on = reader.readBoolean();
        String name = reader.readString();
        Game.gameScreen.setQuiet(on, name);
    }

    private void setSegments()
    {
        block();
        // mode takes the sprite count and step restarts at 0; advanceCounter counts one call per
        // finished sprite and continues once step reaches mode.
        short count = (short) (mode = reader.readShort());
        step = 0;
        for (int i = 0; i < count; i++) {
            String name = reader.readString();
            int segmentCount = reader.readByte() & 0xff;
            int[] xs = new int[segmentCount];
            int[] ys = new int[segmentCount];
            int[] actions = new int[segmentCount];
            boolean[] flags = new boolean[segmentCount];

            for (int j = 0; j < segmentCount; j++) {

                // Each segment has four fields: unsigned byte x, unsigned byte y, unsigned byte
                // action and a boolean, so coordinates range from 0 to 255.
                xs[j] = reader.readByte() & 0xff;
                ys[j] = reader.readByte() & 0xff;
                actions[j] = reader.readByte() & 0xff;
                flags[j] = reader.readBoolean();
            }

            RoutedSprite sprite = WorldManager.getInstance().getEntityByName(name);
            // An unknown name gives the segments to the hero.
            if (sprite == null)
                sprite = Game.hero;
            sprite.setSegments(xs, ys, actions, flags);
            Game.gameScreen.currentLevel = this;
        }
    }

    private void advanceCounter() {
        // Example: with mode 3, the third call makes step 3 and wakes the runner; any later call
        // calls continueRun again.
        step++;
        if (step >= mode) {
            continueRun();
        }
    }

    private void ignoreOp() {
    }

    private void ignoreOpDone() {
    }

    // 读取并执行一条指令
    private void executeOp() {
        // The length prefix is read and discarded, since each handler reads its own operands;
        // opcode is kept in the field for onEvent.
        reader.readShort();
        opcode = reader.readByte();
        switch (opcode) {
        case 2:
            createRole();
            break;
        case 3:
            createNpc();
            break;
        case 4:
            setNpcPose();
            break;
        case 5:
            setNpcPosition();
            break;
        case 6:
            setNpcActive();
            break;
        case 7:
            moveRoles();
            break;
        case 8:
            showDialogue();
            break;
        case 9:
            setControlMode();
            break;
        case 10:
            setInputLock();
            break;
        case 11:
            loadMap();
            break;
        case 12:
            ifCondition();
            break;
        case 13:
            elseIf();
            break;
        case 14:
        // These read no operands and do nothing here.
        case 15:
        case 63:
            break;
        case 16:
            assignVar();
            break;
        case 17:
            addVar();
            break;
        case 18:
            moveCamera();
            break;
        case 19:
            setNpcVisible();
            break;
        case 20:
            playAnimation();
            break;
        case 21:
            setEvent();
            break;
        case 22:
            setNpcScript();
            break;
        case 23:
            refreshMissions();
            break;
        case 24:
            showImage();
            break;
        case 25:
            activateQuest();
            break;
        case 27:
            startScene();
            break;
        case 28:
            branchEvent();
            break;
        case 29:
            // Ends the script: after run() adds one, pos is past codeLength, so isDone becomes
            // true.
            pos = codeLength;
            break;
        case 30:
            giveItem();
            break;
        case 32:
            createChest();
            break;
        case 33:
            switchLayer();
            break;
        case 34:
            learnSkill();
            break;
        case 36:
            setFlash();
            break;
        case 37:
            playMusic();
            break;
        case 38:
            toggleSound();
            break;
        case 39:
            restoreAnimations();
            break;
        case 42:
            setActorState();
            break;
        case 43:
            changeAttr();
            break;
        case 45:
            showMessageDelayed();
            break;
        case 46:
            setHeroState();
            break;
        case 48:
            moveToSpot();
            break;
        case 49:
            setNpcSwimming();
            break;
        case 50:
            showSaler();
            break;
        case 51:
            showPortrait();
            break;
        case 52:
            showTalk();
            break;
        case 53:
            showFaces();
            break;
        case 55:
            showScrollWord();
            break;
        case 57:
            setWorldActive();
            break;
        case 58:
            setHeroForm();
            break;
        case 60:
            grantRank();
            break;
        case 61:
            askConfirm();
            break;
        case 62:
            gotoLabel();
            break;
        case 64:
            throwProjectiles();
            break;
        case 66:
            ignoreOp();
            break;
        case 67:
            setRecording();
            break;
        case 75:
            jumpTo();
            break;
        case 76:
            playEffect();
            break;
        case 78:
            handleFade();
            break;
        case 79:
            showText();
            break;
        case 80:
            removeObject();
            break;
        case 81:
            playRandom();
            break;
        case 82:
            markObject();
            break;
        case 83:
            setCameraLock();
            break;
        case 84:
            waitKey();
            break;
        case 85:
            setMapIndex();
            break;
        case 86:
            runMinigame();
            break;
        case 87:
            setNpcDialog();
            break;
        case 88:
            setNpcLevel();
            break;
        case 89:
            setNpcStates();
            break;
        case 90:
            skipEmpty();
            break;
        case 91:
            showBlackScreen();
            break;
        case 92:
            showMessage();
            break;
        case 93:
            skipStmt();
            break;
        case 94:
            setOverlay();
            break;
        case 95:
            showSubtitle();
            break;
        case 96:
            setQuiet();
            break;
        case 97:
            setNpcFace();
            break;
        case 98:
            updateQuest();
            break;
        case 99:
            showPointEffect();
            break;
        case 100:
            setPath();
            break;
        case 101:
            setRoleDisplay();
            break;
        case 102:
            setRandomValue();
            break;
        case 103:
            showSprite();
            break;
        case 104:
            clearDialog();
            break;
        case 105:
            applyState();
            break;
        case 106:
            removeItemsByName();
            break;
        case 107:
            setSegments();
            break;
        case 108:
            toggleMapLayer();
            break;
        case 109:
            showBubble();
            break;
        case 110:
            registerTranslation();
            break;
        case 111:
            appendTranslation();
            break;
        case 112:
            setCounter();
            break;
        case 113:
            skipInt();
            break;
        case 114:
            skipString();
            break;
        case 115:
            showTalkLines();
            break;
        case 116:
            showMenu();
            break;
        default:
            // An unknown opcode throws; run() catches and prints it, then moves pos on without
            // reading that instruction's operands.
            throw new RuntimeException("这个脚本尚未实现:" + opcode);
        }

    }

    private void showPointEffect() {
        byte type = reader.readByte();
        StringBuffer sb = new StringBuffer();
        // Types 0, 2 and 4 give "t1_point", "t3_point" and "t5_point"; any other type gives just
        // "_point". The runner waits for onPointDone.
        switch (type) {
        case 0:
            sb.append("t1");
            break;
        case 2:
            sb.append("t3");
            break;
        case 4:
            sb.append("t5");
            break;
        default:
            break;
        }
        StringBuffer kind = sb.append("_point");
        block();

        Game.gameScreen.currentLevel = this;
        Game.gameScreen.controller.startGuide(kind.toString());
    }

    private void onPointDone() {
        continueRun();
    }

    // 移除指定脚本名的事件
    private void removeItemsByName() {
        String name = reader.readString();
        // Matching keys are collected first and removed in a second pass, so removal does not
        // disturb the index-based scan over currentPages.
        short[] ids = new short[((Game.tileMap.currentPages.size()))];
        int count = Game.tileMap.currentPages.size();
        int index = 0;
        for (int i = 0; i < count; i++) {
            if (((ScriptRunner) Game.tileMap.currentPages.valueAt(i)).scriptName
                    .equals(name))
            {
                ids[index] = Game.tileMap.currentPages.keyAt(i);
                index++;
            }
        }
        for (int i = 0; i < index; i++) {
            Game.tileMap.currentPages.remove(ids[i]);
        }
    }

    private void updateQuest() {
        short id = reader.readShort();
        // This local step shadows the field, which stays untouched.
        short step = reader.readShort();
        Quest quest = MissionManager.getInstance().getMission(id);
        switch (step) {
        // Case 0 locks the quest, marks it and every quest after it in the nextQuest chain done,
        // shows its title with the controller's suffix, and refreshes missions. Case 1 marks the
        // same chain done and adds 1 to 任务 and to 主线任务 or 支线任务. Other values do nothing.
        case 0:
            quest.dirty = false;
            quest.locked = true;

            quest.dirty = false;

            for (Quest node = quest; node != null; node = node.nextQuest) {
                node.done = true;
            }

            Game.gameScreen.camera.showText(new StringBuffer().append(quest.title).append(" ")
                    .append(Game.gameScreen.controller.questSuffix).toString().toCharArray());
            Game.gameScreen.resetLevels();
            MissionManager.getInstance().updateMissions();
            break;
        case 1:
            quest.dirty = false;

            for (Quest node = quest; node != null; node = node.nextQuest) {
                node.done = true;
            }

            if (quest.mainQuest)
                Game.addCounter("主线任务", 1);
            else
                Game.addCounter("支线任务", 1);

            Game.addCounter("任务", 1);
            break;
        default:
            break;
        }

    }

    private void setNpcFace() {
        boolean on = reader.readBoolean();
        short id = reader.readShort();
        int x = reader.readInt();
        int y = reader.readInt();
        Game.gameScreen.showFaceAt(id, on, x, y);

    }

    private final void showSubtitle() {
        String subtitle = reader.readString();
        Game.gameScreen.showSubtitle(subtitle.toCharArray());
    }

    private void skipEmpty() {
    }

    private void runMinigame() {
        // 游戏结束 is reset to 0 at the start of every call, in both modes.
        Game.setVariable("游戏结束", 0);
        mode = reader.readByte();
        step = reader.readByte();
        // Mode 0: a step other than 1 builds a new RouteController for that step and enters battle
        // mode; a step other than 0 blocks, resets keys and puts the controller in state 1. So
        // step 0 only sets up, step 1 only starts the existing controller, and any other step does
        // both.
        if (mode == 0) {
            if (step != 1) {
                Game.routeController = new RouteController();
                Game.routeController.selectRoutes(step);
                Game.gameScreen.battleMode = true;
            }
            if (step != 0) {
                block();
                Game.gameScreen.keys.reset();
                Game.gameScreen.keys.clearSnapshot();
                Game.routeController.setState(1);
            }
        }
        // Mode 1: step 0 creates the shooter without waiting, 2 and 4 change its level, 5 tears it
        // down and leaves battle mode, 6 creates it at that level and waits, and any other step
        // waits at that level. The wait ends in onMinigameDone.
        if (mode == 1) {
            Game.gameScreen.controller.battleMode = true;
            if (step == 0) {
                Game.shooter = new ShooterScreen();
                Game.gameScreen.inGame = true;
            } else if (step == 2 || step == 4) {
                Game.shooter.setLevel(step);
            } else if (step == 5) {
                Game.gameScreen.inGame = false;
                Game.shooter.releaseImages();
                Game.shooter = null;
                Game.gameScreen.controller.battleMode = false;
            } else if (step == 6) {
                Game.gameScreen.currentLevel = this;
                Game.shooter = new ShooterScreen();
                Game.gameScreen.inGame = true;
                Game.shooter.setLevel(step);
                block();
            } else {
                block();
                Game.shooter.setLevel(step);
            }
        }
    }

    private void showBlackScreen() {
        block();
        Game.gameScreen.currentLevel = this;
        Game.gameScreen.setBlackScreen(true);
    }

    private void grantRank() {
        short id = reader.readShort();
        Game.hero.grantRank(id);
    }

    private void setMapIndex() {
        short id = reader.readShort();
        // lookupPlayerName runs after mapId has changed, so it sees the new id.
        Game.tileMap.mapId = id;
        Game.gameScreen.lookupPlayerName();
    }

    private void showImage() {
        block();
        Game.gameScreen.currentLevel = this;
        // mode keeps the image id until the callback: releaseAnim, reached through opcode 24,
        // evicts that id from ImageBank and continues.
        mode = reader.readShort();
        javax.microedition.lcdui.Image image = ImageBank.getInstance().getImage((short) mode);
        Game.gameScreen.showImage(image);
    }

    private void skipStmt() {
    }

    private void waitKey() {
        // Values 0 to 9 return at once without waiting; any other value, such as 10 or -1, starts
        // a key wait.
        switch (reader.readByte()) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            break;
        default:
            block(); // the instructions after it wait for the key (the 84 callback)
            Game.gameScreen.waitingKey = true;
            Game.gameScreen.keyTimer = 0;
            Game.gameScreen.currentLevel = this;
            break;
        }
    }

    private void finishKeyWait() {
        continueRun();
    }

    private void setCameraLock() {
        boolean on = reader.readBoolean();
        Game.gameScreen.moving = on;
    }

    // "curbox" 表示当前宝箱
    private void markObject() {
        String name = reader.readString();
        byte state = reader.readByte();
        String target = name.equals("curbox") ? Game.gameScreen.currentBox.label : name;
        Game.gameScreen.setObjectState(target, state);
    }

    private String translateAll(String s) {
        // Applies every key in the table's enumeration order, so when keys overlap, the result
        // depends on Hashtable order, which is not defined.
        if (!replacements.isEmpty()) {
            Enumeration enumeration = replacements.keys();
            while (enumeration.hasMoreElements()) {
                s = translatePart((String) enumeration.nextElement(), s);
            }
        }
        return s;
    }

    private void showBubble() {
        boolean on = reader.readBoolean();
        int value = reader.readInt();
        String name = reader.readString();
        Game.gameScreen.showBubble(name, value, on);
    }

    private void registerTranslation() {
        String key = reader.readString();
        String value = reader.readString();
        // A later value for the same key replaces the earlier one.
        replacements.put(key, value);
    }

    private void appendTranslation() {
        String key = reader.readString();
        // The appended text first goes through translate, so a value that is itself a key is
        // replaced before joining. Example: key "k" holding "ab" plus "c" gives "abc".
        String value = translate(reader.readString());
        if (!replacements.containsKey(key)) {
            replacements.put(key, ""); // nothing to append to yet
        }
        String joined = (String) replacements.get(key) + value;
        replacements.put(key, joined);
    }

    private void setCounter() {
        String name = reader.readString();
        short value = reader.readShort();
        Game.gameScreen.controller.setCounter(name, value);
    }

    private void ignoreCallback() {
    }

    private void skipInt() {
        reader.readInt();
    }

    private void skipString() {
        reader.readString();
    }

    // 从头重新扫描到标签所在的指令
    private void gotoLabel() {
        String label = translate(reader.readString());
        // A missing label makes the unboxing throw before the reader is rewound; run() catches it
        // and goes on with the next instruction.
        int target = (Integer) labels.get(label);
        // Rewinds to the header and walks forward from instruction 0: the label table is read
        // again and the two-byte instruction count is skipped.
        reader.reset();
        blocked = false;
        pos = 0;
        readLabels();
        reader.skip(2);
        // Skips instructions 0 through target, then steps back one for run(). Example: target 2
        // skips 0, 1 and 2, pos ends at 2, and run executes 3. Each skip reads the length, then
        // the opcode byte, then skips the remaining length minus one bytes.
        while (pos <= target) {
            short len = reader.readShort();
            System.out.println("\u8df3\u8fc7\u7684\u7c7b\u578b=" + (int) reader.readByte());
            reader.skip(len - 1);
            pos++;
        }
        pos--;
    }

    private void showTalkLines() {
        int i = 0;
        block();
        // talkIndex starts at 0, and onTalkLineChosen overwrites it with the chosen value before
        // continuing.
        Game.setVariable("talkIndex", 0);
        GameScreen2 screen = Game.gameScreen;
        screen.speakerName = reader.readString().toCharArray();
        screen.faceId = reader.readShort();
        byte count = reader.readByte();
        char[][] lines = new char[count][];
        for (; i < count; i++) {
            lines[i] = reader.readString().toCharArray();
        }
        screen.setTalkLines(lines);
        screen.currentLevel = this;
        screen.keys.reset();
    }

    private void showMenu() {
        block();
        short count = reader.readShort();
        // Each entry is a name plus a short x and y; the trailing short is the preselected entry.
        // onMenuDone continues without storing the choice.
        String[] names = new String[count];
        int[] xs = new int[count];
        int[] ys = new int[count];
        for (int i = 0; i < count; i++) {
            names[i] = reader.readString();
            xs[i] = reader.readShort();
            ys[i] = reader.readShort();
        }
        short selected = reader.readShort();
        Game.gameScreen.showChoiceMenu(count, names, xs, ys, selected);
    }

    private void loadScript(String name) {
        scriptName = name;
        try {
            // A load failure is printed and leaves data as it was, which is null for a new runner.
            data = GfxUtil.loadBytes("/scripts/" + scriptName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onStateEvent(int key, int value, Object source) {
        // Only applyState mode 6 step 1 prompts here. With counter 0 it shows the equip prompt for
        // item 200 with keyCode 7, bumps counter and stays blocked. At counter 1, key 200 puts a
        // new item 200 into equip[0], undoing the old item first. Any other answer or state just
        // continues.
        if (mode == 6 && step == 1) {
            if (counter == 0) {
                Game.gameScreen.currentLevel = this;
                Item item = Game.getItemTemplate((short) 200);
                StringBuffer buffer = new StringBuffer("\u83b7\u5f97{").append(item.nameChars).append("}\uff0c")
                        .append("\u662f\u5426\u7acb\u523b\u88c5\u5907?");
                counter++;
                Game.gameScreen.camera.keyCode = 7;
                Game.gameScreen.camera.showPrompt(buffer.toString().toCharArray());
                return;
            }
            if (counter == 1 && key == 200) {
                ItemInstance old = Game.hero.equip[0];
                ItemInstance gear = new ItemInstance((short) 200);
                if (old != null) {
                    old.unapply();
                }
                gear.applyPassive();
                Game.hero.equip[0] = gear;
                Game.hero.recalcStats();
                continueRun();
                return;
            }
        }
        continueRun();
    }

    private void onBlackScreenDone(int key, int value, Object source) {
        Game.gameScreen.setBlackScreen(false);
        continueRun();
    }

    private void onActorStateDone(int key, int value, Object source) {
        continueRun();
    }

    private void onSceneDone(int key, int value, Object source) {
        // Turns off the autoSave that startScene set and drops the nested runner, so isRunning
        // reports this runner's own state again.
        TipScreen.autoSave = false;
        this.subScript = null;
        continueRun();
    }

    private void onQuestKey(int key, int value, Object source) {
        // After refreshMissions, keys routed here while opcode is still 23 feed pendingQuest. When
        // processStep returns true, the runner continues and the screen's currentLevel and
        // pendingQuest are cleared.
        Quest quest = Game.gameScreen.pendingQuest;
        if (quest != null && quest.processStep(key)) {
            continueRun();
            Game.gameScreen.currentLevel = null;
            Game.gameScreen.pendingQuest = null;
        }
    }

    private void onProjectileEvent(int key, int value, Object source) {
    }

    private void onTalkLineChosen(int key, int value, Object source) {
        Game.setVariable("talkIndex", value);
        continueRun();
    }

    private void onMenuDone(int key, int value, Object source) {
        continueRun();
    }

    public void activateQuest() {
        short id = reader.readShort();
        Quest quest = MissionManager.getInstance().getMission(id);
        if (!quest.dirty) { // only the message of a quest not yet taken stops the script
            block();
            quest.dirty = true;
            quest.reset();
            // The message is text 23 of PointTextLookup, a colon and the quest title;
            // onQuestActivated then continues and refreshes missions.
            StringBuffer buffer = new StringBuffer();
            PointTextLookup.getInstance().appendText((short) 23, buffer);
            StringBuffer message = buffer.append(":").append(quest.title);
            Game.gameScreen.currentLevel = this;
            Game.gameScreen.camera.showText(message.toString().toCharArray());
        }
    }

    /**
     * With awaitAnimations set and not in layer 2, the runner waits until every listed sprite has finished.
     * mode counts the finished awaited sprites and step holds the total number of sprites.
     */
    public void playAnimation() {
        awaitAnimations = reader.readBoolean();
        step = reader.readShort();
        // Inside layer 2 the runner never waits, though sprites are still marked awaited.
        if (awaitAnimations && !Game.gameScreen.inLayer2) {
            mode = 0;
            block();
        }
        System.out.print("PlayAnimation " + awaitAnimations + " " + step);
        WorldManager world = WorldManager.getInstance();
        AnimManager anims = AnimManager.getInstance();
        for (int i = 0; i < step; i++) {
            String name = reader.readString();
            short id = reader.readShort();
            short anim = reader.readShort();
            boolean first = reader.readBoolean();
            boolean second = reader.readBoolean();
            System.out.print(" " + name + " " + (int) id + " " + (int) anim);
            // Lookup order is world entity, then world item, then the hero.
            RoutedSprite sprite = world.getEntityByName(name);
            if (sprite == null) {
                sprite = world.findItemByName(name);
            }
            if (sprite == null) {
                sprite = Game.hero;
            }
            // The original sheet is saved only the first time. Repeated animations on one sprite
            // therefore still restore the original in restoreAnimations.
            if (sprite.savedSheet == null) {
                sprite.savedSheet = sprite.frameTable;
                sprite.savedAnim = sprite.animId;
            }
            // The end flags are cleared before binding, so a sprite reused from an earlier
            // animation starts without its old settings.
            sprite.hasSaved = false;
            sprite.frozen = false;
            sprite.autoMove = false;
            sprite.removeOnEnd = false;
            anims.bindAnim(id, sprite);
            sprite.animId = anim;
            sprite.awaited = awaitAnimations;
            sprite.reset();
            // onAnimationDone clears this listener again and expects the sprite as its source.
            sprite.listener = this;
            // Neither flag sets hasSaved; the second alone sets frozen; the first alone leaves
            // both off; both set removeOnEnd, which onAnimationDone uses to take the sprite out of
            // the world.
            if (!first && !second) {
                sprite.hasSaved = true;
                sprite.frozen = false;
            } else if (!first && second) {
                sprite.hasSaved = false;
                sprite.frozen = true;
            } else if (first && !second) {
                sprite.hasSaved = false;
                sprite.frozen = false;
            } else if (first && second) {
                sprite.removeOnEnd = true;
            }
        }
    }

    public void refreshMissions() {
        // Does not block but leaves this runner registered, so onQuestKey receives keys while
        // opcode 23 is the last one run.
        Game.gameScreen.currentLevel = this;
        Game.gameScreen.resetLevels();
        MissionManager.getInstance().updateMissions();
    }

    public void setEvent() {
        String name = reader.readString();
        System.out.print("SetEvent " + name + " ");
        // One runner is shared by every listed cell.
        ScriptRunner runner = new ScriptRunner(name);
        byte count = reader.readByte();
        for (int i = 0; i < count; i++) {
            short x = reader.readShort();
            short y = reader.readShort();
            // Coordinates are divided by 16 with >> 4, so (40, 70) goes to cell (2, 4).
            Game.tileMap.putPage(runner, x >> 4, y >> 4);
            System.out.print((int) x + " " + (int) y + " ");
        }
    }

    public void moveCamera() {
        // Blocks before reading, so the instant path in moveTo can unblock again within this same
        // instruction.
        block();
        short x = reader.readShort();
        short y = reader.readShort();
        byte speed = reader.readByte();
        moveTo(x, y, reader.readBoolean(), speed);
    }

    public void addVar() {
        Game.addCounter(reader.readString(), reader.readInt());
    }

    public void assignVar() {
        Game.setVariable(reader.readString(), reader.readInt());
    }

    public void loadMap() {
        String name = reader.readString();
        if (Game.tileMap != null) {
            Game.tileMap.releaseAll(); // the last map's tile sheets and buffer
        }
        Game.tileMap = new TileMap(name);
        Game.gameScreen.lookupPlayerName();
    }

    public void setInputLock() {
        boolean on = reader.readBoolean();
        Game.gameScreen.inputLocked = on;
    }

    public void setControlMode() {
        boolean on = reader.readBoolean();
        // true disables control, leaves battle mode and hides the HUD; false restores all three,
        // turns off autoPlay and clears the hero's casting.
        if (!on) {
            Game.gameScreen.autoPlay = false;
        }
        Game.gameScreen.controlDisabled = on;
        Game.gameScreen.controller.battleMode = !on;
        Game.gameScreen.hudVisible = !on;
        if (!on) {
            Game.hero.casting = false;
        }
    }

    public void showDialogue() {
        block();
        GameScreen2 screen = Game.gameScreen;
        screen.speakerName = reader.readString().toCharArray();
        // Only the dialogue text passes through translateAll; the speaker name is used as read.
        screen.dialogText = translateAll(reader.readString()).toCharArray();
        screen.faceId = reader.readShort();
        screen.facePos = (short) reader.readByte();
        screen.faceLeft = reader.readBoolean();
        screen.startDialogue();
        screen.currentLevel = this;
        screen.keys.reset();
    }

    /**
     * Works the same way as setSegments: mode is the number of movers and onRoleMoved counts
     * their arrivals in step. Coordinates are read as unsigned 16-bit values, 0 to 65535. A name
     * that is not found moves the hero.
     */
    public void moveRoles() {
        block();
        short count = reader.readShort();
        WorldManager world = WorldManager.getInstance();
        System.out.print("MoveRole ");
        for (int i = 0; i < count; i++) {
            String name = reader.readString();
            int pointCount = reader.readByte() & 0xff;
            int[] xs = new int[pointCount];
            int[] ys = new int[pointCount];
            for (int j = 0; j < pointCount; j++) {
                xs[j] = reader.readShort() & 0xffff;
                ys[j] = reader.readShort() & 0xffff;
            }
            System.out.print(name + " " + xs + " " + ys + " ");
            Monster npc = world.getEntityByName(name);
            if (npc != null) {
                npc.setRoute(this, xs, ys);
            } else {
                Game.hero.setRoute(this, xs, ys);
            }
        }
        // mode and step are set after all routes are handed out; onRoleMoved counts arrivals
        // against them.
        mode = count;
        step = 0;
    }

    public void setNpcActive() {
        String name = reader.readString();
        boolean on = reader.readBoolean();
        WorldManager world = WorldManager.getInstance();
        Monster npc = world.getEntityByName(name);
        if (npc != null) {
            // Turning off deactivates the monster and marks it out of the world but does not
            // remove it from a layer. Turning on is ignored for one already in the world;
            // otherwise it is re-added and placed on the top layer for playerSide templates, the
            // middle layer for enemySide, else the ground layer.
            if (!on) {
                npc.deactivate();
                npc.inWorld = false;
            } else if (!npc.inWorld) {
                npc.inWorld = true;
                world.addEntity(npc);
                npc.start();
                if (npc.template.playerSide) {
                    Game.topLayer.add(npc);
                } else if (npc.template.enemySide) {
                    Game.middleLayer.add(npc);
                } else {
                    Game.groundLayer.add(npc);
                }
            }
        } else {
            // Items and the hero are only added to or removed from the ground layer.
            NpcActor item = world.findItemByName(name);
            if (item != null) {
                if (!on) {
                    item.inWorld = false;
                    Game.groundLayer.remove(item);
                } else {
                    item.inWorld = true;
                    Game.groundLayer.add(item);
                }
            } else if (name.equals(Game.hero.label)) {
                if (!on) {
                    Game.groundLayer.remove(Game.hero);
                    Game.hero.inWorld = false;
                } else if (!Game.hero.inWorld) {
                    Game.hero.inWorld = true;
                    Game.groundLayer.add(Game.hero);
                }
            }
        }
    }

    public void removeObject() {
        String name = reader.readString();
        WorldManager world = WorldManager.getInstance();
        Monster npc = world.getEntityByName(name);
        if (npc != null) {
            npc.deactivate();
            npc.inWorld = false;
            world.removeEntity(npc);
            npc.register();
        } else {
            NpcActor item = world.findItemByName(name);
            if (item != null) {
                item.inWorld = false;
                world.removeItem(item);
                Game.groundLayer.remove(item);
                item.register();
            } else if (name.equals(Game.hero.label)) {
                Game.groundLayer.remove(Game.hero);
                Game.hero.inWorld = false;
            } else {
                world.clearWorld();
            }
        }
    }

    public void createRole() {
        String name = reader.readString();
        // Runs only while no hero exists; later calls read the name and do nothing else.
        if (Game.hero == null) {
            Hero player = new Hero();
            player.label = name;
            Game.hero = player;
            player.loadState("role1.dat");
            player.resetStats();
            Game.purchaseScreen.resetState();
            player.phase = 1;
            player.start();
            player.stage = 0;
            // Stats are recalculated before skills, and both before hp and curHp are filled from
            // maxQi and maxHpCur.
            player.recalcStats();
            player.recomputeSkills();
            player.hp = player.maxQi;
            player.curHp = player.maxHpCur;
        }
    }

    public void createNpc() {
        String templateName = reader.readString();
        String name = reader.readString();
        byte level = reader.readByte();
        WorldManager world = WorldManager.getInstance();
        RoleDefinition template = world.getSpriteByName(templateName);
        // All three operands are read before the duplicate check, so after run() catches the
        // exception, the reader is already at the next instruction.
        if (world.entityByName.containsKey(name)) {
            throw new RuntimeException("\u54e5\u4eec\uff0c\u4e3a\u5565\u53cd\u590d\u521b\u5efa\u8fd9\u4e2anpc\u5440,\u540d\u5b57\u662f\uff1a"
                    + name);
        }
        Monster npc = new Monster();
        npc.setTemplate(template);
        npc.label = name;
        npc.level = level;
        npc.setState(template.behavior);
        // ally and hostile follow template.visible; templates of type 1 also get triggerFlag off
        // and are unhidden.
        npc.ally = template.visible;
        npc.hostile = npc.ally;
        npc.phase = 2;
        if (template.type == 1) {
            npc.triggerFlag = false;
            npc.setHidden(false);
        }
        npc.start();
        npc.applyStats();
        world.addEntity(npc);
    }

    public void setNpcPose() {
        String name = reader.readString();
        // The pose is read unsigned, 0 to 255; the lookup order is entity, hero label, then item.
        int pose = reader.nextByte() & 0xff;
        WorldManager world = WorldManager.getInstance();
        Monster npc = world.getEntityByName(name);
        if (npc != null) {
            npc.phase = pose;
            npc.start();
        } else if (name.equals(Game.hero.label)) {
            Game.hero.phase = pose;
            Game.hero.start();
        } else {
            NpcActor item = world.findItemByName(name);
            if (item != null) {
                item.phase = pose;
                item.onStart();
            }
        }
    }

    public void setNpcPosition() {
        String name = reader.readString();
        short mapX = reader.readShort();
        short mapY = reader.readShort();
        boolean on = reader.readBoolean();
        WorldManager world = WorldManager.getInstance();
        Monster obj = world.getEntityByName(name);
        if (obj != null) {
            obj.setHomePosition(mapX, mapY);
            obj.chaseAt(mapX, mapY);
            // The flag applies only to a monster that is currently hidden; a visible one stays
            // visible.
            if (obj.isHidden())
                obj.setHidden(on);
        } else if (name.equals(Game.hero.label)) {
            // The hero is moved directly and the camera is made to follow it.
            Game.hero.moveTo((int) mapX, (int) mapY);
            Game.gameScreen.updateFollow();
            Game.gameScreen.followPlayer();
        } else {
            NpcActor item = world.findItemByName(name);
            if (item != null) {
                item.moveTo(mapX, mapY);
            }
        }
    }

    public ScriptRunner copy() {
        // Returns a runner at instruction 0 with its own reader, labels and scratch state; only
        // scriptName and the byte array come from this one.
        ScriptRunner runner = new ScriptRunner();
        runner.scriptName = scriptName;
        runner.data = data; // a copy can be copied again
        runner.reader = new ByteReader();
        runner.reader.setData(data);
        runner.readLabels();
        runner.codeLength = runner.reader.readShort();
        return runner;
    }

    public void onPortraitDone(int key, int value, Object source) {
        continueRun();
    }

    // 指令完成后的回调
    public void onEvent(int key, int value, Object source) {
        // Unlisted opcodes ignore the event. Case 61 passes value for both of resumeFromMenu's
        // last two ints.
        switch (opcode) {
        case 7:
            onRoleMoved(key, value, source);
            break;
        case 8:
            onDialogueDone(key, value, source);
            break;
        case 18:
            onCameraDone(key, value, source);
            break;
        case 20:
            onAnimationDone(key, value, source);
            break;
        case 23:
            onQuestKey(key, value, source);
            break;
        case 24:
            releaseAnim();
            break;
        case 25:
            onQuestActivated(key, value, source);
            break;
        case 27:
            onSceneDone(key, value, source);
            break;
        case 28:
            onBranchChosen(key, value, source);
            break;
        case 30:
            onItemGained(key, value, source);
            break;
        case 33:
            onLayerSwitched(key, value, source);
            break;
        case 34:
            onSkillGained(key, value, source);
            break;
        case 42:
            onActorStateDone(key, value, source);
            break;
        case 43:
            onAttrDone(key, value, source);
            break;
        case 45:
            onMessageDone(key, value, source);
            break;
        case 48:
            onMoveDone(key, value, source);
            break;
        case 50:
            onSalerClosed(key, value, source);
            break;
        case 51:
            onPortraitDone(key, value, source);
            break;
        case 53:
            onFacesDone(key, value, source);
            break;
        case 55:
            onScrollDone(key, value, source);
            break;
        case 61:
            resumeFromMenu(key, value, value);
            break;
        case 64:
            onProjectileEvent(key, value, source);
            break;
        case 66:
            ignoreOpDone();
            break;
        case 78:
            onFadeDone();
            break;
        case 79:
            onTextShown();
            break;
        case 81:
            onRandomDone();
            break;
        case 84:
            finishKeyWait();
            break;
        case 86:
            onMinigameDone(key, value);
            break;
        case 91:
            onBlackScreenDone(key, value, source);
            break;
        case 99:
            onPointDone();
            break;
        case 101:
            onMapObjectsLoaded();
            break;
        case 103:
            onSpriteDone();
            break;
        case 105:
            onStateEvent(key, value, source);
            break;
        case 107:
            advanceCounter();
            break;
        case 113:
            ignoreCallback();
            break;
        case 115:
            onTalkLineChosen(key, value, source);
            break;
        case 116:
            onMenuDone(key, value, source);
            break;
        default:
            break;
        }
    }

    public boolean isRunning() {
        // While a subScript is present, only its state counts.
        return subScript != null ? subScript.isRunning() : !isDone() && !blocked;
    }

    public void reset() {
        // Rewinds to instruction 0 like gotoLabel, and also empties the shared replacements table
        // for every runner.
        reader.reset();
        blocked = false;
        pos = 0;
        readLabels();
        reader.skip(2);
        replacements.clear();
    }

    public void onScrollDone(int key, int value, Object source) {
        continueRun();
    }

    @Override
    public Object clone() {
        return copy();
    }

    public void finish() {
        blocked = false;
        pos = codeLength;
    }

    public void onFacesDone(int key, int value, Object source) {
        continueRun();
    }

    public void block() {
        blocked = true;
    }

    public void onSalerClosed(int key, int value, Object source) {
        // Only key 100 ends the shop wait; other keys leave the runner blocked.
        if (key == 100) {
            continueRun();
        }
    }

    public void continueRun() {
        // A running subScript takes the wake; otherwise this runner's blocked flag is cleared.
        if (subScript != null && subScript.isRunning()) {
            subScript.continueRun();
        } else {
            blocked = false;
        }
    }

    public void onMoveDone(int key, int value, Object source) {
        continueRun();
    }

    // 执行脚本直到阻塞或结束
    public void run() {
        // Does nothing while blocked or done. With no running subScript it executes instructions
        // until one blocks or pos reaches codeLength; an exception from one instruction is printed
        // and execution moves on. With a running subScript it runs that instead, and once the
        // scene is done it reports this through onEvent, where opcode is still 27.
        if (isRunning()) {
            if (subScript == null || !subScript.isRunning()) {
                do {
                    if (pos >= codeLength) {
                        return;
                    }
                    try {
                        executeOp();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    pos++;
                } while (!blocked);
                return;
            }
            subScript.run();
            if (subScript.isDone()) {
                onEvent(0, 0, null);
            }
        }
    }

    public void onMessageDone(int key, int value, Object source) {
        continueRun();
    }

    public void onAttrDone(int key, int value, Object source) {
        continueRun();
    }

    public boolean isDone() {
        // A blocked runner at the end is not done until its wait ends.
        return pos >= codeLength && !blocked;
    }

    public void jumpTo() {
        // Moves forward only: a target at or behind the current instruction runs skipTo to the end
        // and finishes the script.
        skipTo((int) reader.readShort());
    }

    public void onSkillGained(int key, int value, Object source) {
        // When hints are disabled, the runner stays blocked. Otherwise, if the hint variable (text
        // 118) is 0, it is set to 1 and the runner waits for another callback; once it is nonzero,
        // the callback continues.
        if (!Game.gameScreen.hintsDisabled) {
            String hintKey = new String(PointTextLookup.getInstance().getChars((short) 118));
            if (Game.getVariable(hintKey) == 0) {
                Game.setVariable(hintKey, 1);
            } else {
                continueRun();
            }
        }
    }

    public void releaseAnim() {
        ImageBank.getInstance().evict((short) mode);
        continueRun();
    }

    public void onLayerSwitched(int key, int value, Object source) {
        continueRun();
    }

    public void elseIf() {
        ifCondition();
    }

    // mode 的高16位为物品ID，低16位为数量
    public void onItemGained(int key, int value, Object source) {
        counter++;
        // Example: item 300 with amount 2 packs to 19660802; shifting right by 16 and masking
        // gives back 300.
        short itemId = (short) (mode >> 16 & 0xffff);
        // counter 1 is the first callback after the gain box. Equipment prompts to equip (keyCode
        // 7), itemKind 10 prompts to refine (keyCode 120), itemKind 8 prompts to temper (keyCode
        // 118), and anything else continues.
        if (counter == 1) {
            if (isEquipment(itemId)) {
                Game.gameScreen.currentLevel = this;
                Item item = Game.getItemTemplate(itemId);
                StringBuffer buffer = new StringBuffer("\u83b7\u5f97{").append(item.nameChars).append("}\uff0c")
                        .append("\u662f\u5426\u7acb\u523b\u88c5\u5907?");
                Game.gameScreen.camera.keyCode = 7;
                Game.gameScreen.camera.showPrompt(buffer.toString().toCharArray());
                return; // the script waits for the answer (counter 2)
            } else {
                if (Game.getItemTemplate(itemId).itemKind == 10) {
                    Game.gameScreen.currentLevel = this;
                    Item item = Game.getItemTemplate(itemId);
                    String itemName = new String(item.nameChars);
                    // The product name is the item name without its last two characters; for
                    // example, a five-character name leaves three.
                    String product = itemName.substring(0, itemName.length() - 2);
                    StringBuffer buffer = new StringBuffer("\u83b7\u5f97{").append(itemName)
                            .append("}\uff0c\u53ef\u4ee5\u70bc\u5316\uff1a").append(product.toCharArray())
                            .append("\u662f\u5426\u7acb\u523b\u70bc\u5316?");
                    Game.gameScreen.camera.keyCode = 120;
                    Game.gameScreen.camera.showPrompt(buffer.toString().toCharArray());
                    return;
                }
                if (Game.getItemTemplate(itemId).itemKind == 8) {
                    Game.gameScreen.currentLevel = this;
                    Item item = Game.getItemTemplate(itemId);
                    StringBuffer buffer = new StringBuffer("\u83b7\u5f97{").append(item.nameChars)
                            .append("}\uff0c\u529f\u80fd\uff1a").append(item.descChars)
                            .append("\u662f\u5426\u7acb\u523b\u6dec\u70bc?");
                    Game.gameScreen.camera.keyCode = 118;
                    Game.gameScreen.camera.showPrompt(buffer.toString().toCharArray());
                    return;
                }
                continueRun();
            }
        } else {
            if (counter == 2) {
                if (key == 200 && Game.gameScreen.camera.keyCode == 7) {
                    // An item whose category is above the hero's level is refused with text 34,
                    // and counter 3 makes the next callback continue.
                    if (Game.getItemTemplate(itemId).category > Game.hero.getLevel()) {
                        Game.gameScreen.camera.showText(PointTextLookup.getInstance().getChars((short) 34));
                        counter = 3;
                        return;
                    }
                    // itemKind 1..3 is the slot number, so the array index is one less. Example:
                    // itemKind 2 goes to equipment[1].
                    int slot = Game.getItemTemplate(itemId).itemKind;
                    ItemInstance old = Game.hero.equip[slot - 1];
                    ItemInstance gear = new ItemInstance(itemId);
                    if (old != null) {
                        old.unapply();
                    }
                    gear.applyPassive();
                    ItemInstance[] equipment = Game.hero.equip;
                    slot--;
                    equipment[slot] = gear;
                    Game.hero.recalcStats();
                    continueRun(); // equipped: the script that gave the item goes on
                    return;
                }
                if (key == 200 && Game.getItemTemplate(itemId).itemKind == 10) {
                    Game.gameScreen.currentLevel = this; // the page's close (or the temper) goes on here at counter 3
                    Game.gameScreen.controller.openRefine(itemId);
                    return;
                }
                if (key != 200 && Game.getItemTemplate(itemId).itemKind == 10) {
                    Game.gameScreen.camera.showText("\u5251\u8c31\u3001\u56fe\u7eb8\u53ef\u4ee5\u70bc\u5316\u51fa\u76f8\u5e94\u7684\u88c5\u5907\uff0c\u5a01\u529b\u65e0\u7a77\u3002\u8fdb\u5165{\u70bc\u5316}\u754c\u9762\u4e2d\uff0c\u9009\u62e9{\u88c5\u5907}\u9009\u9879\uff0c\u53ef\u4ee5\u627e\u5230\u83b7\u5f97\u7684\u5251\u8c31\u3001\u56fe\u7eb8\u8fdb\u884c\u70bc\u5316\u3002");
                    counter = 3;
                    return;
                }
                if (key == 200 && Game.getItemTemplate(itemId).itemKind == 8) {
                    Game.gameScreen.currentLevel = this; // the page's close (or the temper) goes on here at counter 3
                    Game.gameScreen.controller.openTemper(itemId);
                    return;
                }
                continueRun();
                return;
            }
            // counter 3 clears the refining flag and continues.
            if (counter == 3) {
                Game.gameScreen.refining = false;
                continueRun();
                return;
            }
        }
        continueRun();
    }

    public void ifCondition() {
        if (opcode == 12) {
            System.out.print("IF ");
        } else {
            System.out.print("ELSEIF ");
        }
        Condition condition = new Condition();
        condition.apply(reader);
        short target = reader.readShort();
        System.out.print(condition + " jump " + (int) target);
        // When condition.count() is 0, execution jumps to target through skipTo; otherwise it
        // falls through to the next instruction.
        if (condition.count() == 0) {
            skipTo((int) target);
        }
    }

    public void onBranchChosen(int key, int value, Object source) {
        // The key is stored in the variable that branchEvent named in text.
        Game.setVariable(text, key);
        continueRun();
    }

    public void showScrollWord() {
        block();
        Game.hero.phase = 2;
        Game.hero.start();
        Game.gameScreen.startTransition(0);
        GameScreen2 screen = Game.gameScreen;
        System.out.print("ShowScrollUpWord ");
        screen.scrollOn = true;
        // The hero is restarted in phase 2 and transition 0 begins before the scroll starts at
        // scrollY -200; onScrollDone continues.
        screen.scrollY = -200;
        screen.scrollText = reader.readString().toCharArray();
        screen.currentLevel = this;
        block();
    }

    public void onQuestActivated(int key, int value, Object source) {
        // continueRun comes first, then missions are refreshed and the popup flag is cleared.
        continueRun();
        Game.gameScreen.resetLevels();
        MissionManager.getInstance().updateMissions();
        Game.gameScreen.questPopup = false;
    }

    public void showFaces() {
        block();
        System.out.print("ShowRoleFaces ");
        byte count = reader.readByte();
        AnimatedSprite[] faces = new AnimatedSprite[count];
        AnimManager anims = AnimManager.getInstance();
        WorldManager world = WorldManager.getInstance();
        Rect box = new Rect();
        for (int i = 0; i < count; i++) {
            String name = reader.readString();
            short anim = (short) reader.readByte();
            System.out.print(name + " " + (int) anim + " ");
            RoutedSprite sprite = world.getEntityByName(name);
            AnimatedSprite face = new AnimatedSprite();
            faces[i] = face;
            // Faces sit above their owner: 50 above the hero, or the hit-box height above an
            // entity. Example: an entity at worldY 300 with a 40-high box gets a face at 260. An
            // unknown name uses the hero.
            if (sprite == null) {
                sprite = Game.hero;
                sprite.fillHitBounds(box);
                faces[i].worldY = sprite.worldY - 50;
            } else {
                sprite.fillHitBounds(box);
                faces[i].worldY = sprite.worldY - box.height();
            }
            anims.bindAnim((short) 34, face);
            face.animId = anim;
            face.reset();
            face.worldX = sprite.worldX;
        }
        Game.gameScreen.showFaces(faces, this);
    }

    public void onAnimationDone(int key, int value, Object source) {
        RoutedSprite sprite = (RoutedSprite) source;
        if (source != null) {
            // A null source is ignored. Each awaited sprite adds one to mode, so with step 3 the
            // third awaited sprite brings mode to 3.
            if (sprite.awaited) {
                mode++;
            }
            sprite.listener = null;
            boolean awaited = sprite.awaited;
            // removeOnEnd takes the monster of that label out of the world, or otherwise takes the
            // item of that label out of the world and off the ground layer.
            if (sprite.removeOnEnd) {
                Monster npc = WorldManager.getInstance().getEntityByName(sprite.label);
                if (npc != null) {
                    WorldManager.getInstance().removeEntity(npc);
                    npc.deactivate();
                    npc.register();
                } else {
                    NpcActor item = WorldManager.getInstance().findItemByName(sprite.label);
                    WorldManager.getInstance().removeItem(item);
                    item.register();
                    Game.groundLayer.remove(item);
                }
            }
            // mode is zeroed after continuing so the next awaited animation counts from zero.
            // Without awaitAnimations the runner never blocked here, so there is nothing to wake.
            if (mode >= step && awaitAnimations) {
                continueRun();
                mode = 0;
            }
        }
    }

    public void showSaler() {
        int i = 0;
        block();
        // The shop opens with these item ids; onSalerClosed continues only on key 100.
        short count = reader.readShort();
        short[] ids = new short[count];
        for (int j = 0; j < count; j++) {
            ids[j] = reader.readShort();
        }
        System.out.print("ShowSaler ");
        for (; i < ids.length; i++) {
            System.out.print(ids[i]);
            System.out.print(" ");
        }
        Game.gameScreen.currentLevel = this;
        Game.gameScreen.controller.openShop(ids);
    }

    public void onCameraDone(int key, int value, Object source) {
        continueRun();
    }

    public void setNpcSwimming() {
        String name = reader.readString();
        boolean on = reader.readBoolean();
        Monster npc = WorldManager.getInstance().getEntityByName(name);
        if (npc != null) {
            npc.setSwimming(on);
        }
    }

    public void onDialogueDone(int key, int value, Object source) {
        continueRun();
    }

    public void moveToSpot() {
        block();
        boolean instant = reader.readBoolean();
        byte speed = reader.readByte();
        int x = Game.hero.worldX;
        int y = Game.hero.worldY;
        // With an active entity and the hero at or below the camera limit, the target y is lowered
        // by the limit minus half the view height. Example: limit 400, viewHeight 320 and y 500
        // give 500 - (400 - 160) = 260.
        moveTo(x, WorldManager.getInstance().activeEntity != null && y >= Game.gameScreen.getCameraLimit()
                ? y - (Game.gameScreen.getCameraLimit() - (Game.gameScreen.viewHeight >> 1)) : y, instant, speed);
    }

    public void onRoleMoved(int key, int value, Object source) {
        // Counts the same way as advanceCounter: the runner continues once the arrivals in step
        // reach the mover count in mode.
        step++;
        if (step >= mode) {
            continueRun();
        }
    }

    public void setHeroState() {
        byte state = reader.readByte();
        // State 2 also starts transition 0; every state clears casting and forced movement, resets
        // the form to 0 and clears key state.
        if (state == 2) {
            Game.gameScreen.startTransition(0);
        }
        Game.hero.casting = false;
        Game.hero.forcedMove = false;
        Game.hero.phase = state;
        Game.hero.start();
        Game.hero.setForm(0);
        Game.gameScreen.keys.reset();
        Game.gameScreen.keys.clearSnapshot();
    }

    public void showMessageDelayed() {
        block();
        String message = translateAll(reader.readString());
        boolean timed = reader.readBoolean();
        Game.gameScreen.currentLevel = this;
        // When timed is set, a long delay follows the flag and the text is shown with it;
        // otherwise showText is used. Both wait for onMessageDone.
        if (timed) {
            long delay = reader.readLong();
            Game.gameScreen.camera.showTextWithKey(message.toCharArray(), delay);
        } else {
            Game.gameScreen.camera.showText(message.toCharArray());
        }
    }

    public void changeAttr() {
        block();
        boolean gain = reader.readBoolean();
        short attr = reader.readShort();
        int amount = reader.readShort();
        // Gaining attribute 8 with exp3xBought triples the amount; the tripled value is both
        // applied and shown, so 50 becomes 150.
        if (gain && attr == 8 && PurchaseScreen.exp3xBought) {
            amount *= 3;
        }
        StringBuffer buffer = new StringBuffer();
        if (gain) {
            buffer.append(PointTextLookup.getInstance().getChars((short) 24));
        } else {
            buffer.append(PointTextLookup.getInstance().getChars((short) 25));
        }
        System.out.print("ChangeActorAttr ");
        if (gain) {
            System.out.print("\u589e\u52a0 ");
        } else {
            System.out.print("\u51cf\u5c11 ");
        }
        Game.hero.addBaseStat((int) attr, gain ? amount : -amount);
        Game.gameScreen.currentLevel = this;
        buffer.append(Game.hero.getStatName(attr)).append(amount);
        Game.gameScreen.camera.showText(buffer.toString().toCharArray());
        // mode keeps the attribute; onAttrDone just continues.
        mode = attr;
    }

    public void toggleSound() {
        boolean on = reader.readBoolean();
        int value = reader.readInt();
        Game.gameScreen.setSoundOption(on, value);
        if (on) {
            MusicPlayer.getInstance().enable();
        } else {
            MusicPlayer.getInstance().disable();
        }
    }

    public void playMusic() {
        boolean repeat = reader.readBoolean();
        String name = reader.readString();
        MusicPlayer.getInstance().play(name, repeat);
    }

    public void learnSkill() {
        block();
        boolean gain = reader.readBoolean();
        short type = reader.readShort();
        short index = reader.readShort();
        SkillAction skill = null;
        // Type 0 picks from skillsA; type 2 picks from skillsB and also sets the hero's stage to
        // the index.
        switch (type) {
        case 0:
            skill = Game.hero.skillsA[index];
            break;
        case 2:
            skill = Game.hero.skillsB[index];
            Game.hero.stage = index;
            break;
        default:
            break;
        }
        if (!gain) {
            skill.visible = false;
            continueRun();
        } else {
            if (!skill.visible) {
                // Skill 0 of type 0 gets level 0 and stays hidden instead of becoming visible.
                if (type == 0 && index == 0) {
                    skill.level = 0;
                } else {
                    skill.visible = true;
                }
            }
            // After the text is shown, the runner waits for onSkillGained.
            StringBuffer buffer = new StringBuffer().append("\u83b7\u5f97\u6280\u80fd\uff1a").append(skill.name);
            Game.gameScreen.currentLevel = this;
            Game.hero.recomputeSkills();
            Game.gameScreen.camera.showText(buffer.toString().toCharArray());
        }
    }

    public void switchLayer() {
        boolean enter = reader.readBoolean();
        GameScreen2 screen = Game.gameScreen;
        if (enter) {
            // Entering closes layer 2 first if it is open, then refreshes missions and restores
            // NPC levels through loadProgress. A non-empty rowText from startScene is shown and
            // blocks until onLayerSwitched; without one, the instruction does not wait.
            TipScreen.running = false;
            if (screen.inLayer2) {
                screen.closeLayer();
            }
            screen.enterLayer();
            Game.gameScreen.resetLevels();
            MissionManager.getInstance().updateMissions();
            loadProgress();
            if (screen.rowText != null && screen.rowText.length != 0) {
                screen.currentLevel = this;
                screen.camera.showMessage(screen.rowText);
                block();
            }
        } else {
            // Leaving stops the music and, only when not already in layer 2, saves the layer and
            // opens it.
            MusicPlayer.getInstance().stop();
            if (!screen.inLayer2) {
                screen.saveLayer();
                screen.openLayer();
            }
        }
    }

    public void giveItem() {
        block();
        // flag false removes the item and continues; true shows the item and adds it.
        flag = this.reader.readBoolean();
        short itemId = this.reader.readShort();
        int amount = this.reader.nextByte();
        byte style = this.reader.nextByte();
        if (!flag) {
            Game.hero.removeItem(itemId, amount);
            continueRun();
        } else {
            Game.gameScreen.currentLevel = this;
            // Items with itemKind 7 are added quietly and do not block. All other items show the
            // gain box and wait for the 30 callback.
            if (Game.getItemTemplate(itemId).itemKind != 7) {
                Game.gameScreen.camera.showItemInfo(flag, Game.getItemTemplate(itemId), style, amount);
            } else if (Game.getItemTemplate(itemId).itemKind == 7 && flag) {
                Game.hero.giveItem(itemId, amount, true);
                continueRun();
                return;
            }
            if (flag) {
                // For equipment, store() is called on one ItemInstance once per unit of amount;
                // other items go through hero.giveItem.
                if (isEquipment(itemId)) {
                    ItemInstance gear = new ItemInstance(itemId);
                    for (; amount > 0; amount--) {
                        gear.store();
                    }
                } else {
                    Game.hero.giveItem(itemId, amount, true);
                }
            }
            // mode, step and counter feed onItemGained, which this opcode's callback reaches.
            mode = amount & 0xffff | itemId << 16;
            step = style;
            counter = 0;
        }
    }

    public void branchEvent() {
        int i = 0;
        block();
        String title = translateAll(this.reader.readString());
        text = this.reader.readString();
        // The result variable is reset to 0 before the choice is shown.
        Game.setVariable(text, 0);
        System.out.print("BranchEvent " + text);
        byte count = this.reader.nextByte();
        StringBuffer buffer = new StringBuffer();
        int[] lengths = new int[count];
        // The options are joined into one text with their lengths kept separately; for example,
        // "Yes" and "No" give "YesNo" with lengths 3 and 2.
        for (; i < count; i++) {
            String option = this.reader.readString();
            buffer.append(option);
            lengths[i] = option.length();
            System.out.print(" " + option + " ");
        }
        Game.gameScreen.currentLevel = this;
        Game.gameScreen.camera.showChoice(buffer.toString().toCharArray(), title.toCharArray(), lengths);
    }
}
