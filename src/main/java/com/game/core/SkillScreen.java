package com.game.core;

public class SkillScreen {
    char[] titleChars;
    int scrollOffset;
    int contentHeight;
    boolean busy;
    boolean dirty;
    int tabIndex;
    int cursorIndex;
    int itemCount;
    int dragX;
    int dragY;
    Quest[] bagSlots;
    Quest[] equipSlots;
    boolean actionOpen;
    boolean flagR;
    Quest selectedItem;
    boolean hasDetail;
    char[] nameLabel;
    char[] descLabel;
    char[] effectLabel;
    char[] textEquip;
    char[] levelLabel;
    char[] costLabel;
    char[] priceLabel;
    char[] hintLabel;
    char[] footerLabel;
    char[] helpLabel;
    javax.microedition.lcdui.Image barImage;
    int buttonFocus;
    javax.microedition.lcdui.Image arrowIcon;
    javax.microedition.lcdui.Image buttonLearn;
    javax.microedition.lcdui.Image buttonEquip;
    javax.microedition.lcdui.Image buttonSell;
    javax.microedition.lcdui.Image buttonBuy;
    javax.microedition.lcdui.Image buttonClose;
    javax.microedition.lcdui.Image buttonPrev;
    javax.microedition.lcdui.Image buttonNext;
    javax.microedition.lcdui.Image buttonTab1;
    javax.microedition.lcdui.Image buttonTab2;
    javax.microedition.lcdui.Image buttonTab3;
    javax.microedition.lcdui.Image buttonTab4;
    javax.microedition.lcdui.Image buttonTab5;
    javax.microedition.lcdui.Image arrowImage;
    javax.microedition.lcdui.Image buttonTab7;
    javax.microedition.lcdui.Image buttonTab8;
    javax.microedition.lcdui.Image buttonTab9;
    javax.microedition.lcdui.Image buttonTab10;
    javax.microedition.lcdui.Image buttonTab11;
    javax.microedition.lcdui.Image buttonTab12;
    char[] statLabelA;
    char[] mpLabel;
    char[] statLabelC;
    char[] statLabelD;
    char[] statLabelE;
    char[] statLabelF;
    char[] playerName;
    char[] levelText;
    char[] statLabelI;
    char[] statLabelJ;
    char[] statLabelK;
    char[] hintText;
    char[] enabledLabel;
    char[] lockedLabel;
    char[] statLabelO;
    char[] emptyLabel;
    char[] disabledLabel;
    char[] statLabelR;
    char[] footerLabel2;
    char[] statLabelT;
    char[] statLabelU;
    char[] statLabelV;
    char[] statLabelW;
    char[] statLabelX;
    char[] statLabelY;
    char[] statLabelZ;
    char[] glyphsA;
    char[] glyphsB;
    char[] glyphsC;
    char[] textAttrB;
    char[] itemName;
    char[] bodyText;
    char[] priceText;
    boolean active;
    int equipIndex;
    int equipCount;
    char[] extraLabelA;
    char[] bubbleText;
    int bagIndex;
    int bagCount;
    int[] modeSequence;
    javax.microedition.lcdui.Image buttonBack;
    AnimatedSprite listWidget;
    int mode;
    char[] glyphsDefault;
    char[] glyphsB1;
    char[] glyphsD;
    public String[] labels;
    boolean hasPrereq;
    int prereqIndex;
    boolean hasCooldown;
    int cooldownTicks;
    short[] edgeFrom;
    short[] edgeTo;
    byte[] edgeType;
    int[] skillCosts;
    /** 当前法诀系别：0-2 */
    public int selected;
    public String skillName;
    boolean inDetailView;
    boolean inShop;
    boolean closing;
    short[] itemCodes;
    short[] allItems;
    short[] itemFlags;
    char[][] itemNames;
    short[] itemIds;
    short[] itemCounts;
    int hpBarWidth;
    int mapHeight;
    int camX;
    int camY;
    int mapMaxX;
    int mapHeight2;
    javax.microedition.lcdui.Image bannerImage;
    int idleTicks;
    boolean autoCraft;
    int animFrame;
    int animSpeed;
    int animStart;
    int animEnd;
    int animDelay;
    ByteReader effectPlayer;
    boolean isBlinking;
    int blinkTimer;
    int blinkRate;
    int dialogState;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    boolean boxShown;
    int actionType;
    int listOffset;
    int listLength;
    int listCursor;
    javax.microedition.lcdui.Image bubbleFrame;
    javax.microedition.lcdui.Image bubbleTail;
    javax.microedition.lcdui.Image bubbleGlow;
    javax.microedition.lcdui.Image bubbleCore;
    boolean confirmPending;
    char[] hintText1;
    char[] hintText2;
    char[] descText;
    char[] descTextAlt;
    char[] hintText5;
    int countValue;
    int hintCount;
    int countWidth;
    boolean showingPopup;
    boolean popupReady;
    int popupX;
    int popupY;
    ItemInstance currentItem;
    short currentItemId;
    char[] popupTitle;
    char[] popupText;
    int popupLines;
    private javax.microedition.lcdui.Image panelImage1;
    private javax.microedition.lcdui.Image panelImage2;
    private javax.microedition.lcdui.Image panelImage3;
    private javax.microedition.lcdui.Image panelImage4;
    private javax.microedition.lcdui.Image panelImage5;
    private javax.microedition.lcdui.Image panelImage6;
    private javax.microedition.lcdui.Image panelImage7;
    private javax.microedition.lcdui.Image panelImage8;
    private javax.microedition.lcdui.Image panelImage9;
    private javax.microedition.lcdui.Image panelImage10;
    private javax.microedition.lcdui.Image panelImage11;
    private javax.microedition.lcdui.Image panelImage12;
    private javax.microedition.lcdui.Image panelImage13;
    private javax.microedition.lcdui.Image panelImage14;
    private javax.microedition.lcdui.Image panelImage15;
    private int panelX;
    private int panelY;
    private int panelStep;
    private javax.microedition.lcdui.Image pointerImage;
    private javax.microedition.lcdui.Image frameImage;
    private javax.microedition.lcdui.Image[] iconImages;
    private javax.microedition.lcdui.Image markImage;
    private javax.microedition.lcdui.Image badgeImage;
    private AnimatedSprite cursorSprite;
    private AnimatedSprite effectSprite;
    private AnimatedSprite glowSprite;
    javax.microedition.lcdui.Image backgroundImage1;
    javax.microedition.lcdui.Image backgroundImage2;
    javax.microedition.lcdui.Image backgroundImage3;
    javax.microedition.lcdui.Image backgroundImage4;
    javax.microedition.lcdui.Image backgroundImage5;
    javax.microedition.lcdui.Image backgroundImage6;
    private int listStart;
    private int listEnd;
    private ItemInstance[] itemList;
    private ItemInstance pickedItem;
    private boolean itemPicked;
    private javax.microedition.lcdui.Image uiImage1;
    private javax.microedition.lcdui.Image uiImage2;
    private javax.microedition.lcdui.Image uiImage3;
    private javax.microedition.lcdui.Image uiImage4;
    private javax.microedition.lcdui.Image uiImage5;
    private javax.microedition.lcdui.Image uiImage6;
    private javax.microedition.lcdui.Image uiImage7;
    private javax.microedition.lcdui.Image uiImage8;
    private javax.microedition.lcdui.Image uiImage9;
    private javax.microedition.lcdui.Image uiImage10;
    private javax.microedition.lcdui.Image uiImage11;
    private javax.microedition.lcdui.Image uiImage12;
    private javax.microedition.lcdui.Image uiImage13;
    private javax.microedition.lcdui.Image uiImage14;
    /** 已选定法诀系别，正在技能格中选择 */
    private boolean categoryConfirmed;
    /** 技能格索引：0-8 */
    private int gridPage;
    private String[] entryNames;
    private String costText;
    private String hintText3;
    private char[] detailChars2;
    private ItemInstance focusItem;
    private int focusIndex;
    private int focusCount;
    private AnimatedSprite listSprite;
    private AnimatedSprite markSprite;
    private int layoutX;
    private int layoutY;
    private int layoutGap;
    private ItemInstance[] slotItems;
    private int[] slotXs;
    private int[] slotYs;
    private String[] slotNames;
    private int selectRow;
    private int selectMode;
    private int selectCol;
    private int selectTop;
    private int selectCount;
    int tick;
    boolean visible;
    final byte[] levelSteps = { 1, 1, 1, 1, 1, 40, 40, 50, 50 };
    final String[] elementNames = { "天书", "青元", "玄天" };
    final int pageRole = 0;
    final int pageItems = 1;
    final int pageSkills = 2;
    final int pageRefine = 3;
    final int pageQuest = 4;
    final int pageStats = 7;
    final int pageShop = 8;
    final int pageRecords = 10;
    final int pageHelp = 9;
    final int pageAbout = 10;
    final int pageMap = 5;
    final int pageTree = 7;
    final int pageStore = 8;
    final int pageExit = 11;
    boolean backPressed = false;
    int menuLevel = 1;
    final int tabRole = 0;
    final int tabItems = 1;
    final int tabSkills = 2;
    final int tabRefine = 3;
    final int tabQuest = 4;
    final int tabMap = 5;
    final int tabSystem = 6;
    private boolean initialized = false;
    final int maxColumns = 4;
    private int rowCount = 3;
    final int equipSlot0 = 0;
    final int equipSlot1 = 1;
    final int equipSlot2 = 2;
    final int equipSlot3 = 3;
    final int equipSlot4 = 4;
    final int equipSlot5 = 5;
    final int equipSlot6 = 6;
    int[] tabOrder = { 0, 1, 2, 3, 4, 5, 6 };
    int tabCursor = 0;
    final int step2 = 2;
    final int step3 = 3;
    final int step4 = 4;
    final int option0 = 0;
    final int option1 = 1;
    final int option2 = 2;
    final int option3 = 3;
    final int option4 = 4;
    final int option5 = 5;
    final int option6 = 6;
    private ItemInstance[] items = null;
    final int optionCount = 7;
    private boolean firstShow = true;
    private int listScroll = 0;
    private final int viewAll = 0;
    private final int viewEquip = 1;
    private final int viewOther = 2;
    private int itemIndex = 0;
    private int itemScroll = 0;
    public boolean busy2 = false;
    final int screenWidth = 500;
    final int marginTop = 3;
    final int marginLeft = 3;
    final int lineGap = 1;
    final int screenHeight = 507;
    final int rowHeight = 21;
    final int padTop = 6;
    final int padLeft = 6;
    final int padRight = 6;
    final int panelBottom = 528;
    int frame = 0;
    int mapTickY = 0;
    private String[] lines2 = null;
    private int lineCount2 = 0;
    private int pendingEnd2 = 0;
    private boolean fullyLeveled2 = false;
    final String[] categoryNames = { "角色", "物品", "法诀", "炼化", "任务", "地图", "系统" };
    final int categoryCount = 10;
    int offsetX = 0;
    int active2 = 1;
    final String[] cellLabels = { "装备", "物品", "材料" };
    final int subCategoryCount = 5;
    final int subCategoryLimit = 8;
    int[] categoryItems = AchievementStore.getInstance().getRecordValues(selectMode);
    final int skillRowCount = 6;
    final int skillColCount = 5;
    boolean inDetail = true;
    final String[] bookNames = { "仙剑", "装备", "符箓" };
    final int bookCount = 2;
    final int bookIndex = 3;
    private int[] levelTable = { 0, 0, 0, 1, 2, 3, 4, 4, 4 };
    final short[] itemIdsShort = { 502, 505, 506 };
    final short[] dropIdsValue = { 21, 30, 127, 30, 115, 125, 34, 35, 36, 38 };
    final int dropLimitValue = 6;
    final int dropRowsValue = 4;
    final int codeAValue = 200;
    final int codeBValue = 201;
    final int codeCValue = 202;
    final int codeDValue = 203;
    final int codeEValue = 204;
    final int codeFValue = 205;
    char[] detailCharsValue = null;
    int popupKindValue = -1;
    boolean hasSelectedItemValue = true;
    public int panelAnimValue = 0;
    public int lastSelectedIndexValue = -1;
    int borderX1Value = 0;
    int borderY1Value = 0;
    int altXValue = 0;
    int altYValue = 0;
    int equipCountAValue = 0;
    int equipCountBValue = 0;
    int dropCountValue = 0;
    int listRowsValue = 0;
    public int displayModeValue = 0;
    FontRenderer textRenderer = FontRenderer.getInstance();
    PointTextLookup localizer = PointTextLookup.getInstance();
    PurchaseScreen gameContext = Game.purchaseScreen;
    WorldManager gameState = WorldManager.getInstance();
    ImageBank imageLoader = ImageBank.getInstance();
    AnimManager actorHost = AnimManager.getInstance();
    Pausable controller;
    KeyState keys;
    DialogView dialogBox;

    public SkillScreen(Pausable controller, DialogView dialogBox, KeyState keys) {
        this.controller = controller;
        this.keys = keys;
        this.dialogBox = dialogBox;
    }

    /**
     * 法诀界面按键处理：未选定系别时切换系别，选定后在技能格中移动并学习技能
     *
     * @param key 键码（软键、方向键及对应的数字键）
     */
    private void onKeyPressed(int key) {
        // Set only for skills in the first or last row of the grid (0-2 and 6-8); it makes the
        // prerequisite message name the level and append the level text.
        boolean flag = false;
        // Two input states: before confirmation the keys pick the category in `selected`; after
        // confirmation they move over the 3x3 skill grid held in `gridPage`.
        if (!categoryConfirmed) {
            switch (key) {
                // Right soft key in the category state only clears backPressed; leaving the grid
                // is handled by the same key in the confirmed branch.
                case -7:
                    backPressed = false;
                    break;
                // Changing the active category needs the matching manual for categories 1 and 2
                // (items 126 and 127); category 0 needs none here.
                case -6:
                    if ((selected == 1 && !Game.hero.hasItem((short) 126, 1))
                            || (selected == 2 && !Game.hero.hasItem((short) 127, 1))) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("还未得到").append(elementNames[selected]).append("秘籍，无法装备。");
                        Game.gameScreen.dialog.show(buffer.toString());
                        return;
                    }
                    // needsReload is set and the stage switched before the skills and stats are
                    // rebuilt, so both recompute calls see the new category.
                    Game.hero.needsReload = true;
                    Game.hero.stage = selected;
                    dialogBox.show("法诀更换为" + elementNames[selected]);
                    Game.hero.recomputeSkills();
                    Game.hero.recalcStats();
                    break;
                // Centre key or keypad 5 only enters the grid; no skill info is reloaded because
                // the current slot is kept.
                case -5:
                case 53:
                    categoryConfirmed = true;
                    break;
                // Down and up cycle through the three categories and wrap, 2 to 0 and 0 to 2. The
                // grid cursor resets to slot 0 so the loaded info matches the new category.
                case -2:
                case 56:
                    gridPage = 0;
                    ++selected;
                    if (selected > 2) {
                        selected = 0;
                    }
                    loadSkillInfo(gridPage);
                    break;
                case -1:
                case 50:
                    gridPage = 0;
                    --selected;
                    if (selected < 0) {
                        selected = 2;
                    }
                    loadSkillInfo(gridPage);
                    break;
            }
        } else {
            switch (key) {
                // Back from the grid returns to category choice, leaves the detail view and
                // reloads slot 0.
                case -7:
                    categoryConfirmed = false;
                    inDetailView = false;
                    gridPage = 0;
                    loadSkillInfo(gridPage);
                    break;
                case -6:
                case -5:
                case 53:
                    // Learning is ignored while the detail view past the last slot is open.
                    if (!inDetailView) {
                        // Skill index is selected * 9 + gridPage; category 1, slot 4 gives 13. The
                        // same index is used for learned, learnCost, entryNames and setSubSkill,
                        // so all of them must hold 27 entries in category-major order.
                        if (Game.hero.learned[selected * 3 * 3 + gridPage]) {
                            dialogBox.show(localizer.getString((short) 228));
                            return;
                        }

                        // The first row of category 0 is blocked while skill 0 is still unlearned;
                        // this check comes before the manual checks.
                        if (selected == 0 && gridPage < 3 && !Game.hero.learned[0]) {
                            dialogBox.show("教学过程中不能学习技能。");
                            return;
                        }
                        // Category 0 needs its manual (item 125) only from the second row on;
                        // categories 1 and 2 need theirs for every slot.
                        if (selected == 0 && Game.hero.countItem((short) 125) == 0 && gridPage >= 3) {
                            dialogBox.show("没有{天书秘籍}无法习得此技能。");
                            return;
                        }
                        if (selected == 1 && Game.hero.countItem((short) 126) == 0) {
                            dialogBox.show("没有{青元秘籍}无法习得此技能。");
                            return;
                        }
                        if (selected == 2 && Game.hero.countItem((short) 127) == 0) {
                            dialogBox.show("没有{玄天秘籍}无法习得此技能。");
                            return;
                        }

                        // Category 2 must also be activated once. Without the marker the code
                        // shows prompt type 15 and stops, and the learning checks below are never
                        // reached.
                        if (selected == 2 && Game.getVariable("激活玄天") == 0) {
                            dialogBox.promptType = 15;
                            dialogBox.showPrompt("激活玄天法诀需要10个真元，是否激活？".toCharArray());
                            return;
                        }

                        // 非每行首个技能需先学会前一级
                        if (gridPage % 3 != 0) {
                            if (gridPage < 3 || gridPage >= 6) {
                                flag = true;
                            }
                            int prevIndex = selected * 3 * 3 + gridPage - 1;
                            if (!Game.hero.learned[prevIndex]) {
                                dialogBox.show(new StringBuilder().append("您未学习技能{").append(getSkillName(prevIndex, flag)).append("}不能习得").append(skillName)
                                        .append(flag ? hintText3 : "").toString());
                                return;
                            }
                        }

                        // Cost is compared with spiritStone before anything changes. The learn
                        // prompt is reached only when every check passed.
                        if (Game.hero.learnCost[selected * 3 * 3 + gridPage] > Game.hero.spiritStone) {
                            dialogBox.show(localizer.getString((short) 190));
                            return;
                        }

                        // setSubSkill stores the target index before the prompt of type 9 is
                        // shown, so the prompt's answer can act on it.
                        Game.hero.setSubSkill(selected * 3 * 3 + gridPage);
                        StringBuffer buffer = (new StringBuffer("是否学习技能{")).append(skillName).append("}？");
                        dialogBox.promptType = 9;
                        dialogBox.showPrompt(buffer.toString().toCharArray());
                    }
                    break;
                // Right moves one slot and runs into row-major order. Stepping past slot 8 keeps
                // the cursor at 8 and opens the blueprint detail instead of wrapping.
                case -4:
                case 54:
                    ++gridPage;
                    if (gridPage > 8) {
                        gridPage = 8;
                        inDetailView = true;
                        // The detail text replaces the description loaded by loadSkillInfo;
                        // leaving the view reloads it.
                        detailChars2 = (new StringBuffer("需要习得{")).append(elementNames[selected])
                                .append("秘籍上的全部技能}才可获得此神器图纸。").toString().toCharArray();
                    } else {
                        loadSkillInfo(gridPage);
                    }
                    break;
                // Left first closes the detail view. gridPage was already decremented from 8, so
                // closing lands on slot 7, while from slot 0 it wraps to 8.
                case -3:
                case 52:
                    --gridPage;
                    if (inDetailView) {
                        inDetailView = false;
                    } else if (gridPage < 0) {
                        gridPage = 8;
                    }
                    loadSkillInfo(gridPage);
                    break;
                case -2:
                case 56:
                    // Down moves one row (plus 3) inside rows 0 and 1; from the bottom row it
                    // opens the blueprint detail instead.
                    if (gridPage < 6) {
                        gridPage += 3;
                        loadSkillInfo(gridPage);
                    } else {
                        inDetailView = true;
                        detailChars2 = (new StringBuffer("需要习得{")).append(elementNames[selected])
                                .append("秘籍上的全部技能}才可获得此神器图纸。").toString().toCharArray();
                    }
                    break;
                case -1:
                case 50:
                    // Up closes the detail view without moving. Otherwise it moves up a row when
                    // not already in the top row.
                    if (inDetailView) {
                        inDetailView = false;
                    } else if (gridPage >= 3) {
                        gridPage -= 3;
                    }
                    loadSkillInfo(gridPage);
                    break;
            }
        }
    }

    /**
     * 绘制物品列表面板
     *
     * @param graphics 绘制上下文
     */
    private void paintDetailPanel(javax.microedition.lcdui.Graphics graphics) {
        // The value 84 is passed to both the frame and the cursor draw, so the three calls share
        // one layout value.
        drawPanelFrame(graphics, 84);
        // itemIndex must be a valid index into items, which has to be filled before this is
        // painted.
        drawItemList(graphics, 84, items[itemIndex]);

        if (busy2) {
            drawRefineSteps(graphics);
        }

        drawCursor(graphics, offsetX + 74, 213, 84);
    }

    /**
     * These ids are the ones useItemFromBag handles by buying, and by using at once where it does
     * so.
     */
    private boolean isConsumable() {
        return currentItemId == 4 || currentItemId == 5 || currentItemId == 6 || currentItemId == 7 || currentItemId == 400;
    }

    /**
     * Rebuilds the level table for the current category: category 1 is category 0 plus 5, and
     * category 2 is category 0 plus 10.
     */
    private void loadSkillInfo(int slot) {
        if (selected == 0)
            levelTable = new int[] { 0, 0, 0, 1, 2, 3, 4, 4, 4 };
        if (selected == 1)
            levelTable = new int[] { 5, 5, 5, 6, 7, 8, 9, 9, 9 };
        if (selected == 2)
            levelTable = new int[] { 10, 10, 10, 11, 12, 13, 14, 14, 14 };
        // Each entry holds name and description separated by '|'; an entry without the separator
        // has no parts[1].
        String[] parts = GfxUtil.splitString(entryNames[selected * 3 * 3 + slot], '|');
        skillName = parts[0];
        detailChars2 = parts[1].toCharArray();
        // Level label is the column plus 1: slot 4 gives "等级2".
        hintText3 = "等级" + (slot % 3 + 1);
        costText = (new StringBuffer()).append(localizer.getString((short) 230)).append(":")
                .append(Game.hero.learnCost[selected * 3 * 3 + slot]).toString();
    }

    /**
     * 绘制各项最高纪录
     *
     * @param graphics 绘制上下文
     */
    private void paintShopStats(javax.microedition.lcdui.Graphics graphics) {
        // Rows are read by index from getSummary, so its order must match these nine names.
        String[] names = new String[] { "最高伤害", "最高财富", "最高等级", "杀死敌人数量", "击败巨妖时间", "击败虎头狮身兽时间",
                "击败摆渡人时间", "击败冥将时间", "击败火狐时间" };
        String[] values = AchievementStore.getInstance().getSummary();
        int x = offsetX + 69;
        int count = names.length;

        // Rows are 25 px apart with 20 px bars, so row 8 starts at 249.
        for (int row = 0; row < count; ++row) {
            graphics.setColor(2970690);
            graphics.fillRect(x, row * 25 + 49, 210, 20);
            graphics.setColor(16769157);
            FontRenderer.getInstance().drawString(graphics, names[row], x + 6, row * 25 + 49 + 2, 0);
            // Anchor 24 on the value right-aligns it to the bar's right edge at x + 210.
            FontRenderer.getInstance().drawString(graphics, values[row], x + 210, row * 25 + 49 + 2, 24);
        }
    }

    /**
     * 购买当前物品，消耗品立即使用。
     *
     * @return 买下后未立即使用时为 false，其余情况为 true
     */
    private boolean useItemFromBag() {
        // Stays true when the price can't be paid, so only a completed purchase that is not used
        // at once gives false.
        boolean result = true;
        Item item = Game.getItemTemplate(currentItemId);
        // The shared emptyItem is reused as a scratch instance, and its template is overwritten on
        // every call.
        ItemInstance instance = ItemInstance.emptyItem;
        instance.template = item;
        int value = item.getValue();
        Hero hero = Game.hero;

        // The gold check comes before the switch, so no branch pays without it.
        if (!hero.canAfford(value)) {
            showNotEnoughMoney("");
        } else {
            switch (item.id) {
                case 4:
                    hero.payGold(value);
                    instance.use();
                    ItemInstance.hpItemsUsed++;
                    hero.recalcStats();
                    // HP is refilled after recalcStats so it matches the raised maximum; setting
                    // it first would use the old maximum.
                    hero.curHp = hero.maxHpCur;
                    dialogBox.showText("龙涎草购买并已使用, 生命上限增加".toCharArray());
                    return result;
                case 5:
                    hero.payGold(value);
                    instance.use();
                    hero.recalcStats();
                    // The same order holds for MP: the cap is recalculated, then MP is filled.
                    hero.curMp = hero.maxMp;
                    ItemInstance.mpItemsUsed++;
                    dialogBox.showText("玉蟾液购买并已使用, 真气上限增加".toCharArray());
                    return result;
                case 6:
                    hero.payGold(value);
                    instance.use();
                    ItemInstance.attackItemsUsed++;
                    dialogBox.showText("罗汉果购买并已使用,攻击力增加10点".toCharArray());
                    return result;
                case 7:
                    hero.payGold(value);
                    instance.use();
                    ItemInstance.defenseItemsUsed++;
                    dialogBox.showText("强身丸购买并已使用, 防御增加5点".toCharArray());
                    return result;
                // Item 400 is added to the inventory rather than used, and falls through to return
                // false.
                case 400:
                    hero.payGold(value);
                    Game.hero.giveItemOnce(item.id, true);
                    dialogBox.show(new StringBuffer("获得一个").append(item.nameChars).toString());
                    break;
            }
            // Also reached for an id not in the switch: nothing is paid, and false is returned.
            result = false;
        }
        return result;
    }

    /**
     * 从 itemCodes 中移除编号为 115 的项
     */
    private void removeCode115() {
        int count = 0;
        int length = itemCodes.length;
        int idx = 0;
        int found;
        // Linear search whose only purpose is to decide whether a copy is needed; found is 1 on
        // the first 115.
        while (true) {
            if (idx >= length) {
                found = 0;
                break;
            }
            if (itemCodes[idx] == 115) {
                found = 1;
                break;
            }
            idx++;
        }

        // When 115 is absent, itemCodes keeps the same array and refreshCurrent is not called.
        if (found != 0) {
            // The copy is one shorter and keeps the order of the other codes; with codes {21, 115,
            // 30} it gives {21, 30}.
            short[] kept = new short[itemCodes.length - 1];
            int len = itemCodes.length;
            for (int k = 0; k < len; ++k) {
                if (itemCodes[k] != 115) {
                    kept[count] = itemCodes[k];
                    ++count;
                }
            }
            itemCodes = kept;
            // Called after itemCodes is replaced, so the refresh sees the shorter list.
            refreshCurrent();
        }
    }
}
