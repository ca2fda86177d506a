/*
 * Runs the pause menu, its shop and the battle HUD overlay. paint, onMenuKey and onPointerPressed
 * branch first on inShop, then on backPressed (false: the tab strip or shop tabs have focus; true:
 * a page body or the shop grid), then on activePage. They reach per-page draw, key and touch
 * handlers that share fields such as items, itemCursor and pageOffset. A confirmation stores a
 * code in dialogBox.keyCode before showPrompt, and onDialogConfirm acts on that code when the
 * player accepts. A guide script runs beside all this through startGuide, runScript, consumeKey
 * and handleGuideTouch. loadImages and loadTexts must run before the first paint.
 */
package com.game.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;

public class SkillScreen {
    char[] titleChars;
    int scrollOffset;
    int contentHeight;
    boolean topListOpen;
    boolean bottomListOpen;
    /**
     * Which quest list caption has focus while neither list is open: 0 for the top list and 1 for
     * the bottom list. handleQuestKey clamps it to that range.
     */
    int questListIndex;
    /**
     * Shared cursor with two uses: the selected index into itemCodes in the shop grid, and the
     * selected row of the bottom quest list (sortedMissions). loadLists and the shop tab switches
     * each set it back to 0.
     */
    int cursorIndex;
    /**
     * First row shown in the bottom quest list's four-row window; handleQuestKey moves it so
     * cursorIndex stays inside the window.
     */
    int sortedMissionTop;
    /**
     * Selected row and first shown row of the top quest list (visibleMissions). loadLists starts
     * both on the first dirty mission, and the touch handler maps taps through missionCursor -
     * missionTop.
     */
    int missionCursor;
    int missionTop;
    Quest[] sortedMissions;
    Quest[] visibleMissions;
    /**
     * True while the quest detail panel replaces the two lists. handleQuestKey opens it only for a
     * mission that is dirty or done.
     */
    boolean questDetailOpen;
    boolean flagR;
    Quest selectedMission;
    boolean hasDetail;
    char[] nameLabel;
    char[] descLabel;
    char[] effectLabel;
    char[] textEquip;
    char[] levelLabel;
    char[] costLabel;
    char[] priceLabel;
    char[] hintLabel;
    char[] loadingLabel;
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
    javax.microedition.lcdui.Image bagCellImage;
    javax.microedition.lcdui.Image goldMark;
    javax.microedition.lcdui.Image buttonTab2;
    javax.microedition.lcdui.Image buttonTab3;
    javax.microedition.lcdui.Image buttonTab4;
    javax.microedition.lcdui.Image buttonTab5;
    javax.microedition.lcdui.Image arrowImage;
    javax.microedition.lcdui.Image buttonTab7;
    javax.microedition.lcdui.Image buttonTab8;
    javax.microedition.lcdui.Image hudBox;
    javax.microedition.lcdui.Image tabImageFocused;
    javax.microedition.lcdui.Image tabImagePlain;
    javax.microedition.lcdui.Image buttonTab12;
    char[] essenceLabel;
    char[] mpLabel;
    char[] rewardAttackLabel;
    char[] statLabelD;
    char[] statLabelE;
    char[] rewardDefenseLabel;
    char[] playerName;
    char[] levelText;
    char[] statLabelI;
    char[] statLabelJ;
    char[] hereText;
    char[] targetText;
    char[] enabledLabel;
    char[] lockedLabel;
    char[] statLabelO;
    char[] emptyLabel;
    char[] disabledLabel;
    char[] statLabelR;
    char[] sideQuestsLabel;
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
    /**
     * True while an item's pop-up action list is open on the bag page. handleItemKey then sends
     * keys to handleKey, and handleBagTouch sends taps to selectListItem.
     */
    boolean active;
    int equipIndex;
    /**
     * Highlighted row of the pop-up action list. drawTextBox highlights it and useSelected reads
     * rowActions at this index.
     */
    int actionRow;
    char[] listBoxHeader;
    char[] actionListText;
    /**
     * Inner size of the pop-up list box, copied from buildActionMenu's menuHeight and menuWidth.
     * drawTextBox pads it by 6 and 8 px, and drawMinimap centres it.
     */
    int listBoxHeight;
    int listBoxWidth;
    /**
     * Action codes of the pop-up list rows in display order, copied from menuActions by
     * buildOptions. loadImages gives it six entries.
     */
    int[] rowActions;
    javax.microedition.lcdui.Image buttonBack;
    AnimatedSprite listWidget;
    /**
     * System page sub-mode, read by paintScreen, handleSystemKey and onSystemPointer: 0 is the
     * choice list, 3 the volume gauge and 4 the help text. activateChoice and handleKeyAction
     * switch between them.
     */
    int mode;
    char[] glyphsDefault;
    char[] glyphsB1;
    char[] glyphsD;
    /**
     * Texts of the banners that drawAchievementBanners shows one after another. It is null when
     * none are queued.
     */
    public String[] labels;
    boolean hasPrereq;
    int prereqIndex;
    boolean hasCooldown;
    int cooldownTicks;
    /**
     * Minimap edges read by loadMinimap: start node index, end node index and line style for each
     * edge. drawMap reads the styles through edgeStyle.
     */
    short[] edgeFrom;
    short[] edgeTo;
    byte[] edgeType;
    /**
     * Frame row of barFrame for each refine level bar, built by loadRecipe. The lowest third of
     * the levels uses 3 and the highest third uses 1.
     */
    int[] skillCosts;
    /** 当前法诀系别：0-2 */
    public int selected;
    public String skillName;
    boolean inDetailView;
    boolean inShop;
    boolean closing;
    /**
     * Item ids shown in the shop grid: the stock given to openShop on the buy page, or the
     * player's sellable ids from rebuildSellList on the sell page.
     */
    short[] itemCodes;
    /**
     * The buy page's stock as given to openShop. It is kept so that switching back from the sell
     * page can restore itemCodes.
     */
    short[] allItems;
    /**
     * Minimap nodes from loadMinimap, in file order: scene id, name and centre position for each
     * node. drawMap reads the same arrays as nodeSceneIds, nodeNames, nodeX and nodeY.
     */
    short[] mapNodeIds;
    char[][] mapNodeNames;
    short[] mapNodeXs;
    short[] mapNodeYs;
    int hpBarWidth;
    int minimapNodeWidth;
    int camX;
    int minimapNodeHeight;
    /**
     * Largest node x and y read by loadMinimap, plus a 20 px margin. handleScroll limits panning
     * with them.
     */
    int mapMaxX;
    int mapMaxY;
    javax.microedition.lcdui.Image bannerImage;
    /**
     * Step counter of the loading dots in drawLoading, wrapping 0 to 3. pause, resume and held
     * keys at the top level set it back to 0.
     */
    int idleTicks;
    /**
     * True from startGuide until the script's last command has run. While it is set, the refine
     * and temper confirm keys skip their checks and go straight to the result.
     */
    boolean guideRunning;
    /**
     * Key code and touch rectangle that script command 204 waits for. consumeKey compares keys
     * against guideKey, and handleGuideTouch compares taps against the area.
     */
    int guideKey;
    int guideAreaX;
    int guideAreaY;
    int guideAreaWidth;
    int guideAreaHeight;
    ByteReader guideScript;
    /**
     * Set by script commands that wait for the player. runScript does nothing while it is set; the
     * key and touch handlers clear it and advance guideCommandIndex themselves.
     */
    boolean guidePaused;
    /**
     * Number of commands in the loaded script and the index of the next one to run.
     */
    int guideCommandCount;
    int guideCommandIndex;
    /**
     * Opcode of the last script command run. consumeKey and handleGuideTouch use it to decide
     * which input resumes the script.
     */
    int dialogState;
    /**
     * Highlight box of script command 201, drawn by drawEffect while boxShown is true. Command 202
     * clears it.
     */
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    boolean boxShown;
    int actionType;
    int listOffset;
    int listLength;
    int listCursor;
    javax.microedition.lcdui.Image padImage;
    javax.microedition.lcdui.Image padArrow;
    javax.microedition.lcdui.Image padButtonGlow;
    javax.microedition.lcdui.Image padButton;
    /**
     * True while the shop's count selector is open. shopKey then sends keys to handleCountKey,
     * onPointerPressed sends taps to handleTouchArrows, and drawShop draws the selector.
     */
    boolean confirmPending;
    /**
     * Titles and captions of the count selector, plus the price caption. openShop loads them on
     * its first call, and drawCountSelector picks the sell pair when activePage is 10.
     */
    char[] buyCountTitle;
    char[] sellCountTitle;
    char[] buyCountLabel;
    char[] sellCountLabel;
    char[] priceCaption;
    /**
     * Quantity shown in the count selector. handleCountKey keeps it between 0 and its limit, and
     * buyItem and sellItem use it as the count.
     */
    int countValue;
    int hintCount;
    /**
     * Pixel width of countValue's digits, from updateCountWidth. drawCountSelector and
     * handleTouchArrows both place the right arrow after this width.
     */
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
    private String skillLevelText;
    private char[] skillDesc;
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
    /**
     * Skill-set names indexed by selected, used in the equip, blueprint and learned-all messages.
     */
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
    /**
     * Focus level of the menu. false shows the tab strip (paintTabs, handleMenuKey,
     * handleTabClick) and true shows the open page, or the grid when in the shop. Most back-key
     * handlers clear it to return one level.
     */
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
    /**
     * Entries listed on the refine or temper page: buildItems fills it for refine and
     * loadTemperList for temper. It is null when a refine group is empty, and itemCursor and
     * pageOffset index into it.
     */
    private ItemInstance[] items = null;
    final int optionCount = 7;
    private boolean firstShow = true;
    private int listScroll = 0;
    private final int viewAll = 0;
    private final int viewEquip = 1;
    private final int viewOther = 2;
    private int itemIndex = 0;
    private int itemScroll = 0;
    /**
     * True while a refine animation plays. handleRefineKey, handleRefineTouch and tryRefine ignore
     * input until the animation's last step clears it.
     */
    public boolean refineRunning = false;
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
    /**
     * Left edge of the centred menu content. drawFrame sets it from stripImage's width on every
     * paint, and most draw and touch code places things relative to it.
     */
    int offsetX = 0;
    int active2 = 1;
    /**
     * Captions of the bag page's three tabs; refreshRow's item groups follow the same order.
     */
    final String[] cellLabels = { "装备", "物品", "材料" };
    final int subCategoryCount = 5;
    final int subCategoryLimit = 8;
    /**
     * Runs as a field initialiser, before the constructor body. selectMode still holds its default
     * 0 at that point.
     */
    int[] categoryItems = AchievementStore.getInstance().getSortedIds(selectMode);
    final int skillRowCount = 6;
    final int skillColCount = 5;
    boolean inDetail = true;
    /**
     * Captions of the refine page's three tabs, indexed by refineMode.
     */
    final String[] bookNames = { "仙剑", "装备", "符箓" };
    final int bookCount = 2;
    final int bookIndex = 3;
    /**
     * Icon numbers for the skill grid, one per cell index. drawSkillsPage reads entries 0, 3 and 6
     * for the three rows, and loadSkillInfo replaces the whole table for each skill set.
     */
    private int[] levelTable = { 0, 0, 0, 1, 2, 3, 4, 4, 4 };
    /**
     * Blueprint item given for learning all nine skills of a set, indexed by selected.
     * drawSkillsPage shows it under the grid.
     */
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
    char[] shopItemText = null;
    /**
     * Pad part pressed by another screen, or -1. drawPad moves it into pressedPad once and resets
     * it.
     */
    int tappedPadPart = -1;
    /**
     * Whether the touch pad should show. drawPad copies it into padVisible every paint and slides
     * the pad in or out to match.
     */
    boolean padEnabled = true;
    /**
     * drawOrb draws menuButton when this is 0 and centerRingAlt for any other value.
     */
    public int lastSelectedIndex = -1;
    int skillButtonX = 0;
    int skillButtonY = 0;
    int altX = 0;
    int altY = 0;
    int actionListX = 0;
    int actionListY = 0;
    int actionListWidth = 0;
    int actionRowCount = 0;
    /**
     * With 0, drawOrb recomputes the skill button positions every frame and draws their icons.
     * Other values draw an extra button pair at altX and altY, and 1 also leaves out the icons.
     */
    public int displayMode = 0;
    /**
     * These singletons and the purchase screen are fetched once, when the object is built.
     * gameContext therefore holds whatever Game.purchaseScreen was at that moment.
     */
    TextRenderer textRenderer = TextRenderer.getInstance();
    PointTextLookup localizer = PointTextLookup.getInstance();
    PurchaseScreen gameContext = Game.purchaseScreen;
    WorldManager gameState = WorldManager.getInstance();
    ImageBank imageLoader = ImageBank.getInstance();
    AnimManager actorHost = AnimManager.getInstance();
    /**
     * Collaborators from the constructor. controller gets onHide when a page is opened from a
     * script or an item, keys holds the key state read for map panning, and dialogBox shows every
     * message and prompt.
     */
    Pausable controller;
    KeyState keys;
    DialogView dialogBox;

    /**
     * Only keeps the three collaborators. Images, texts and map data come later from loadImages
     * and loadTexts.
     */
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
    private void handleSkillsKey(int key) {
        // Whether the missing prerequisite's name in the refusal message gets a level suffix. It
        // is set below for rows 0 and 2 only.
        boolean withLevel = false;
        // Set mode moves the cursor over the three set tabs. Grid mode (categoryConfirmed) moves
        // it over the 3 x 3 skill cells, with the blueprint detail view reachable past the last
        // cell or below the bottom row.
        if (!categoryConfirmed) {
            switch (key) {
                // Back in set mode leaves the page for the tab strip.
                case -7:
                    backPressed = false;
                    break;
                case -6:
                    // Equipping set 1 needs book item 126 and set 2 needs item 127. Set 0 has no
                    // such check.
                    if ((selected == 1 && !Game.hero.hasItem((short) 126, 1))
                            || (selected == 2 && !Game.hero.hasItem((short) 127, 1))) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("还未得到").append(elementNames[selected]).append("秘籍，无法装备。");
                        Game.gameScreen.camera.show(buffer.toString());
                        return;
                    }
                    // Makes the chosen set the hero's stage, then rebuilds skills and stats.
                    // drawSkillsPage marks the stage with iconFrame, and drawOrb picks the skill
                    // icons by it.
                    Game.hero.needsReload = true;
                    Game.hero.stage = selected;
                    dialogBox.show("法诀更换为" + elementNames[selected]);
                    Game.hero.recomputeSkills();
                    Game.hero.recalcStats();
                    break;
                case -5:
                case 53:
                    // Confirm enters grid mode on the current set.
                    categoryConfirmed = true;
                    break;
                case -2:
                case 56:
                    // Down selects the next set, wrapping from 2 to 0, and returns to the first
                    // cell. Up below does the reverse, wrapping from 0 to 2.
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
                case -7:
                    // Back leaves grid mode and returns the cursor and the texts to cell 0.
                    categoryConfirmed = false;
                    inDetailView = false;
                    gridPage = 0;
                    loadSkillInfo(gridPage);
                    break;
                case -6:
                case -5:
                case 53:
                    // Nothing is learned from the blueprint detail view.
                    if (!inDetailView) {
                        // learned holds nine flags per set at index selected * 9 + gridPage, so
                        // set 1, cell 4 is index 13. Text 228 is shown when that skill is already
                        // learned.
                        if (Game.hero.learned[selected * 3 * 3 + gridPage]) {
                            dialogBox.showText(localizer.getChars((short) 228));
                            return;
                        }

                        // While learned[0] is still false, the first row of set 0 is refused.
                        if (selected == 0 && gridPage < 3 && !Game.hero.learned[0]) {
                            dialogBox.show("教学过程中不能学习技能。");
                            return;
                        }
                        // Each set's book must be held. Set 0 needs item 125 from its second row
                        // on; sets 1 and 2 need items 126 and 127 for every cell.
                        if (selected == 0 && Game.hero.getItemCount((short) 125) == 0 && gridPage >= 3) {
                            dialogBox.show("没有{天书秘籍}无法习得此技能。");
                            return;
                        }
                        if (selected == 1 && Game.hero.getItemCount((short) 126) == 0) {
                            dialogBox.show("没有{青元秘籍}无法习得此技能。");
                            return;
                        }
                        if (selected == 2 && Game.hero.getItemCount((short) 127) == 0) {
                            dialogBox.show("没有{玄天秘籍}无法习得此技能。");
                            return;
                        }

                        // Set 2 must also be activated first. Prompt 15 is answered in
                        // onDialogConfirm, which takes 10 essence.
                        if (selected == 2 && Game.getVariable("激活玄天") == 0) {
                            dialogBox.keyCode = 15;
                            dialogBox.showPrompt("激活玄天法诀需要10个真元，是否激活？".toCharArray());
                            return;
                        }

                        // 非每行首个技能需先学会前一级
                        if (gridPage % 3 != 0) {
                            // Rows 0 and 2 have names with levels (see getSkillName); row 1 names
                            // are shown bare. For gridPage 7 the check reads index selected * 9 +
                            // 6 and names it with its level; for gridPage 4 it reads selected * 9
                            // + 3 without a level.
                            if (gridPage < 3 || gridPage >= 6) {
                                withLevel = true;
                            }
                            int prevIndex = selected * 3 * 3 + gridPage - 1;
                            if (!Game.hero.learned[prevIndex]) {
                                dialogBox.show(new StringBuilder().append("您未学习技能{").append(getSkillName(prevIndex, withLevel)).append("}不能习得").append(skillName)
                                        .append(withLevel ? skillLevelText : "").toString());
                                return;
                            }
                        }

                        // learnCost uses the same nine-per-set index. Text 190 reports too little
                        // spiritStone.
                        if (Game.hero.learnCost[selected * 3 * 3 + gridPage] > Game.hero.spiritStone) {
                            dialogBox.showText(localizer.getChars((short) 190));
                            return;
                        }

                        // The pending skill index is stored on the hero. Prompt 9 is answered in
                        // onDialogConfirm, which calls learnSubSkill, reports the skill and checks
                        // for the full-set reward.
                        Game.hero.setSubSkill(selected * 3 * 3 + gridPage);
                        StringBuffer buffer = (new StringBuffer("是否学习技能{")).append(skillName).append("}？");
                        dialogBox.keyCode = 9;
                        dialogBox.showPrompt(buffer.toString().toCharArray());
                    }
                    break;
                case -4:
                case 54:
                    // Right steps through cells 0 to 8 across the rows. From cell 8 it stays on 8
                    // and opens the blueprint detail view instead of wrapping.
                    ++gridPage;
                    if (gridPage > 8) {
                        gridPage = 8;
                        inDetailView = true;
                        skillDesc = (new StringBuffer("需要习得{")).append(elementNames[selected])
                                .append("秘籍上的全部技能}才可获得此神器图纸。").toString().toCharArray();
                    } else {
                        loadSkillInfo(gridPage);
                    }
                    break;
                case -3:
                case 52:
                    // Left decrements first. From the detail view (gridPage 8) it both closes the
                    // view and lands on cell 7; from cell 0 it wraps to 8.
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
                    // Down moves a whole row (+3). From the bottom row (cells 6 to 8) it opens the
                    // detail view and keeps gridPage.
                    if (gridPage < 6) {
                        gridPage += 3;
                        loadSkillInfo(gridPage);
                    } else {
                        inDetailView = true;
                        skillDesc = (new StringBuffer("需要习得{")).append(elementNames[selected])
                                .append("秘籍上的全部技能}才可获得此神器图纸。").toString().toCharArray();
                    }
                    break;
                case -1:
                case 50:
                    // Up from the detail view only closes it and reloads the current cell.
                    // Otherwise it moves up a row unless already on the top row.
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
        // Panel frame and item row at y 84. handleRefineTouch's row area (y 82 to 108) matches
        // this row.
        drawPanelFrame(graphics, 84);
        itemIndex = itemCursor; // the entry under the cursor, as drawRefineDetail shows it
        drawItemList(graphics, 84, items[itemIndex]);

        // While a refine runs, drawRefineSteps draws its next animation step over the panel; each
        // paint advances it by one step.
        if (refineRunning) {
            drawRefineSteps(graphics);
        }

        // Detail text in an 84 px tall scroll area under the preview box.
        drawDetailLines(graphics, offsetX + 74, 213, 84);
    }

    /**
     * These ids are the ones buyAndUse handles by buying, and by using at once where it does
     * so.
     */
    private boolean isConsumable() {
        // handleShopKey sends these ids to prompt 113 (buyAndUse) instead of to the count
        // selector.
        return buyItemId == 4 || buyItemId == 5 || buyItemId == 6 || buyItemId == 7 || buyItemId == 400;
    }

    private void loadSkillInfo(int slot) {
        // Icon numbers by cell for the current set. drawSkillsPage turns icon n into source (n % 5
        // * 20, n / 5 * 20) in itemIcons, so set 1's middle row (icon 6) reads from (20, 20).
        if (selected == 0)
            levelTable = new int[] { 0, 0, 0, 1, 2, 3, 4, 4, 4 };
        if (selected == 1)
            levelTable = new int[] { 5, 5, 5, 6, 7, 8, 9, 9, 9 };
        if (selected == 2)
            levelTable = new int[] { 10, 10, 10, 11, 12, 13, 14, 14, 14 };
        // Each skill text is 'name|description', from loadSkillTexts, which must run first. For
        // example, set 2, slot 5 reads skillTexts[23].
        String[] parts = GfxUtil.splitString(skillTexts[selected * 3 * 3 + slot], '|');
        skillName = parts[0];
        skillDesc = parts[1].toCharArray();
        // Levels cycle 1 to 3 along a row, so slot 5 gives level 3.
        skillLevelText = "等级" + (slot % 3 + 1);
        // The cost line is text 230, a colon and learnCost at the same nine-per-set index.
        costText = (new StringBuffer()).append(localizer.getChars((short) 230)).append(":")
                .append(Game.hero.learnCost[selected * 3 * 3 + slot]).toString();
    }

    /**
     * 绘制各项最高纪录
     *
     * @param graphics 绘制上下文
     */
    private void paintRecords(javax.microedition.lcdui.Graphics graphics) {
        // Labels pair by index with AchievementStore's summary values, so getSummary must return
        // at least nine entries.
        String[] names = new String[] { "最高伤害", "最高财富", "最高等级", "杀死敌人数量", "击败巨妖时间", "击败虎头狮身兽时间",
                "击败摆渡人时间", "击败冥将时间", "击败火狐时间" };
        String[] values = AchievementStore.getInstance().getSummary();
        int x = offsetX + 69;
        int count = names.length;

        // Rows are 25 px apart from y 49. Each has a filled 210 x 20 bar, the label 6 px in, and
        // the value drawn against the bar's right end.
        for (int row = 0; row < count; ++row) {
            graphics.setColor(2970690);
            graphics.fillRect(x, row * 25 + 49, 210, 20);
            graphics.setColor(16769157);
            TextRenderer.getInstance().drawAligned(graphics, names[row], x + 6, row * 25 + 49 + 2, 0);
            TextRenderer.getInstance().drawAligned(graphics, values[row], x + 210, row * 25 + 49 + 2, 24);
        }
    }

    /**
     * 购买当前物品，消耗品立即使用。
     *
     * @return 买下后未立即使用时为 false，其余情况为 true
     */
    private boolean buyAndUse() {
        boolean result = true;
        // ItemInstance.emptyItem is a shared scratch instance. Setting its template here changes
        // it for every other user until something sets it again.
        Item item = Game.getItemTemplate(buyItemId);
        ItemInstance instance = ItemInstance.emptyItem;
        instance.template = item;
        int value = item.getValue();
        Hero hero = Game.hero;

        // Too little gold shows the shortage message and returns true. Only a purchase without
        // immediate use returns false.
        if (!hero.canAfford(value)) {
            showNotEnoughMoney("");
        } else {
            switch (item.id) {
                // Ids 4 to 7 are paid for and used on the spot, and each bumps its own static
                // ItemInstance counter. Every one of these cases returns before result is cleared.
                case 4:
                    hero.payGold(value);
                    instance.use();
                    ItemInstance.slotA++;
                    hero.recalcStats();
                    // Stats are recalculated before the refill, so curHp fills to the new
                    // maxHpCur.
                    hero.curHp = hero.maxHpCur;
                    dialogBox.showText("龙涎草购买并已使用, 生命上限增加".toCharArray());
                    return result;
                case 5:
                    hero.payGold(value);
                    instance.use();
                    hero.recalcStats();
                    // hp holds the qi value (drawHeader draws it against maxQi), so this refills
                    // qi to the raised maximum.
                    hero.hp = hero.maxQi;
                    ItemInstance.slotB++;
                    dialogBox.showText("玉蟾液购买并已使用, 真气上限增加".toCharArray());
                    return result;
                case 6:
                    hero.payGold(value);
                    instance.use();
                    ItemInstance.slotC++;
                    dialogBox.showText("罗汉果购买并已使用,攻击力增加10点".toCharArray());
                    return result;
                case 7:
                    hero.payGold(value);
                    instance.use();
                    ItemInstance.slotD++;
                    dialogBox.showText("强身丸购买并已使用, 防御增加5点".toCharArray());
                    return result;
                // Id 400 goes into the bag instead of being used, and the method then returns
                // false.
                case 400:
                    hero.payGold(value);
                    Game.hero.giveItemOnce(item.id, true);
                    dialogBox.show(new StringBuffer("获得一个").append(item.nameChars).toString());
                    break;
            }
            // Reached by id 400 and by any id without a case; an id without a case pays nothing.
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
        // Linear search for the first entry equal to 115; found becomes 1 when one is present.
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

        if (found != 0) {
            // Copies every other entry, in order, into an array one shorter, then reloads the shop
            // selection for the new list.
            short[] kept = new short[itemCodes.length - 1];
            int len = itemCodes.length;
            for (int k = 0; k < len; ++k) {
                if (itemCodes[k] != 115) {
                    kept[count] = itemCodes[k];
                    ++count;
                }
            }
            itemCodes = kept;
            refreshCurrent();
        }
    }

    char[] nameBuffer;
    int posX;
    int posY;
    boolean enabled;
    int state;
    char[] titleText;
    boolean arrowPressed;
    boolean leftArrowPressed;
    /**
     * Top visible row of the shop grid, with six items per row. The grid shows rows firstRow to
     * firstRow + 3.
     */
    int firstRow;
    int shopCursor;
    /**
     * Bag entry under the sell cursor, or null when the sell list is empty. sellItem,
     * handleCountKey and handleShopKey read it.
     */
    ItemInstance shopItem;
    /**
     * Template id under the buy cursor, set by loadBuyItem. buyItem, buyAndUse, isConsumable and
     * handleShopKey act on it.
     */
    short buyItemId;
    char[] shopItemName;
    /**
     * Price shown for the cursor item: the full value when buying, and value / 4 when selling.
     */
    int shopItemPrice;
    private Image dialogPlate;
    Image iconFrame;
    private Image blankTile;
    private Image barFrame;
    private Image[] levelBars;
    private Image iconMoon;
    private AnimatedSprite bgLayerA;
    private AnimatedSprite bgLayerB;
    private AnimatedSprite bgLayerC;
    private ItemInstance selectedBagItem;
    private Image categoryTabTop;
    private Image categoryTabMiddle;
    private Image categoryTabBottom;
    private Image categoryLabels;
    private Image cursorIcon;
    private Image panelBg;
    private Image cellConnector;
    private Image itemIcons;
    /**
     * Skill cell (0 to 8) that drawSkillsPage outlines and handleCategoryTouch moves.
     * resetPageState sets it to 0.
     */
    private int gridIndex;
    /**
     * Item that a recipe (itemKind 10) produces, built by parseRecipe from the recipe's first
     * field.
     */
    private ItemInstance craftItem;
    private AnimatedSprite bgLayerBase;
    private AnimatedSprite bgLayerD;
    // Current step of the running refine animation
    private int animStep;
    /**
     * Essence cost of the current refine, from the recipe or from the item's upgrade table. It is
     * 0 for itemKind 7.
     */
    private int craftLevel;
    /**
     * Ingredient list of the current refine. It is parallel by index with entryIds (required
     * counts), curCounts (owned counts) and entryNames.
     */
    private int ingredientCount;
    private ItemInstance[] ingredients;
    private int[] entryIds;
    private int[] curCounts;
    /**
     * Frame count for drawDialog's banner. Its callers increment it before each call and reset it
     * to 0 when a banner starts.
     */
    private int animTick;
    /**
     * Hero level needed to refine item 200, indexed by the item's current level: levels 0 to 4
     * need 1, 5 and 6 need 40, and 7 and 8 need 50.
     */
    final byte[] levelCosts = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    final int columnWidth;
    final int pageSize;
    int activePage;
    final int listTop;
    final int listLeft;
    final int lineHeight;
    /**
     * Refine page focus: true while the three mode tabs have focus, false while the item row does.
     */
    private boolean detailFocus;
    /**
     * Refine tab and buildItems group, 0 to 2. Mode 0 uses the animated single-item view
     * (drawSwordRefine, drawRefineAnim).
     */
    private int refineMode;
    /**
     * Index into items of the selected refine or temper entry. pageOffset is the first of the
     * seven slots shown.
     */
    private int itemCursor;
    private int pageStart;
    int scrollIndex;

    /**
     * Refine animation, one step per frame, driven by animStep. Most steps draw once and move on.
     * Step 1 waits until bgLayerC reaches its last tick. Step 13 never advances, so it repeats
     * every frame until animStep is reset elsewhere.
     */
    private void drawRefineAnim(Graphics g) {
        // Left edge of a 26 px bar centred on the screen, used by steps 6 and 7.
        int barX = GameScreen.screenWidth - 26 >> 1;
        g.setColor(16777215);
        switch (animStep) {
            case 0:
            case 3:
            case 5:
            case 12:
                animStep++;
                break;
            case 1:
                bgLayerC.render(g, 0, 0);
                bgLayerC.advanceTick();
                if (bgLayerC.isAtLastTick()) {
                    animStep++;
                }
                break;
            case 2:
                for (int i = 0; i < 4; i++) {
                    // Step 2 draws four vertical streaks, the last two 42 px further right. Each
                    // ends at 180 minus a randomRange(0, 18) value, because the y terms cancel:
                    // 180 - y - r + y.
                    int x = Game.randomRange(0, 18) + 90 + 0 + offsetX;
                    if (i >= 2) {
                        x += 42;
                    }
                    int y = Game.randomRange(0, 12) + 70;
                    g.drawLine(x, y, x, 180 - y - Game.randomRange(0, 18) + y);
                }
                animStep++;
                break;
            case 4:
                // Step 4 flashes the whole screen white, then restarts the sword layers.
                // bgLayerB's animation is 10 minus the item's level, so level 3 plays animation 7.
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                bgLayerA.animId = 2;
                bgLayerA.reset();
                bgLayerB.animId = (short) (10 - items[itemCursor].level);
                bgLayerB.reset();
                animStep++;
                break;
            case 6:
            case 7:
                // Steps 6 and 7 both draw the white bar with three coloured edge lines on each
                // side, so it stays up for two frames.
                g.fillRect(barX, 83, 26, 104);
                g.setColor(16688792);
                g.drawLine(barX - 1, 83, barX - 1, 187);
                g.drawLine(barX + 26, 83, barX + 26, 187);
                g.setColor(15406885);
                g.drawLine(barX - 2, 83, barX - 2, 186);
                g.drawLine(barX + 26 + 1, 83, barX + 26 + 1, 186);
                g.setColor(7144714);
                g.drawLine(barX - 3, 83, barX - 3, 185);
                g.drawLine(barX + 26 + 2, 83, 26 + barX + 2, 185);
                animStep++;
                break;
            case 8:
                for (int i = 0; i < 3; i++) {
                    int x = Game.randomRange(0, 44) + 97 + 0 + offsetX;
                    g.drawLine(x - 1, 83, x - 1, 187);
                }
                for (int i = 0; i < 6; i++) {
                    g.fillRoundRect(Game.randomRange(0, 46) + 92 + offsetX + 0, Game.randomRange(0, 40) + 136, 4, 4, 2, 2);
                }
                animStep++;
                break;
            case 9:
                g.drawLine(offsetX + 104, 155, offsetX + 104, 187);
                g.drawLine(offsetX + 105, 154, offsetX + 105, 187);
                g.drawLine(offsetX + 125, 162, offsetX + 126, 187);
                g.drawLine(offsetX + 126, 163, offsetX + 126, 187);
                g.drawLine(offsetX + 134, 156, offsetX + 134, 187);
                animStep++;
                break;
            case 10:
                g.drawLine(offsetX + 104, 118, offsetX + 104, 150);
                g.drawLine(offsetX + 105, 116, offsetX + 105, 153);
                g.drawLine(offsetX + 125, 111, offsetX + 126, 150);
                g.drawLine(offsetX + 126, 114, offsetX + 126, 151);
                g.drawLine(offsetX + 134, 120, offsetX + 134, 145);
                for (int i = 0; i < 16; i++) {
                    g.fillRect(Game.randomRange(0, 70) + 85 + offsetX, Game.randomRange(0, 60) + 90, 1, 1);
                }
                animStep++;
                break;
            case 11:
                g.drawLine(offsetX + 104, 84, offsetX + 104, 110);
                g.drawLine(offsetX + 126, 87, offsetX + 126, 103);
                g.drawLine(offsetX + 134, 84, offsetX + 134, 109);
                animStep++;
                break;
            case 13:
                {
                    // Puts the layers back to their idle animations and reloads the recipe for the
                    // new level. Clearing refineRunning stops drawSwordRefine from calling this
                    // method on later paints.
                    bgLayerBase.animId = 0;
                    bgLayerBase.reset();
                    bgLayerC.reset();
                    bgLayerA.animId = 0;
                    bgLayerA.reset();
                    loadRecipe(items[itemCursor]);
                    refineRunning = false;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("\u70bc\u5316\u6210\u529f\uff0c{\u79bb\u5929}\u8fdb\u9636\u5230").append(items[itemCursor].level)
                            .append("\u7ea7\u3002");
                    Game.gameScreen.camera.show(buffer.toString());
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Collects the template ids of inventory items whose itemKind is 9, 0 or 8. The first pass
     * only counts matches, so itemCodes can be sized exactly before the second pass fills it. Both
     * passes must test the same three states, or the fill overruns the array or leaves zero
     * entries.
     */
    private void rebuildSellList() {
        int i = 0;
        // Setting activePage to 10 selects the sell page, which refreshCurrent routes to
        // loadSellItem.
        activePage = 10;
        int count = Game.hero.itemCount();
        int index = 0;
        int matches = 0;
        // First pass: count the matches so itemCodes gets its exact length.
        while (index < count) {
            byte itemKind = ((ItemInstance) Game.hero.itemBag.valueAt(index)).template.itemKind;
            index++;
            matches = itemKind != 9 && itemKind != 0 && itemKind != 8 ? matches : matches + 1;
        }
        itemCodes = new short[matches];
        int bagSize = Game.hero.itemCount();
        int slot = 0;
        // Second pass: collect the template ids in bag order.
        for (; i < bagSize; i++) {
            byte itemKind = ((ItemInstance) Game.hero.itemBag.valueAt(i)).template.itemKind;
            if (itemKind == 9 || itemKind == 0 || itemKind == 8) {
                itemCodes[slot] = ((ItemInstance) Game.hero.itemBag.valueAt(i)).template.id;
                slot++;
            }
        }
    }

    private void drawRefineDetail(Graphics g) {
        drawPanelFrame(g, 84);
        // Two empty ingredient slots 45 px apart from y 182, where drawRefinePage places the real
        // ones.
        int slotX = offsetX + 200;
        for (int i = 0; i < 2; i++) {
            g.drawImage(panelBg, slotX, i * 45 + 182, 0);
        }
        int barX = offsetX + 19;
        int barWidth = barFrame.getWidth();
        int barHeight = barFrame.getHeight() / 4;
        // Three empty level bars 20 px apart, using the first of barFrame's four frames.
        for (int i = 0; i < 3; i++) {
            GfxUtil.drawImageClipped(g, barFrame, barX, i * 20 + 150, 0, 0, barWidth, barHeight);
        }
        int textX = offsetX + 74;
        // An itemKind 7 entry shows the item row and its name. With no list, a fixed message is
        // drawn instead.
        if (items != null && items[itemCursor].template.itemKind == 7) {
            drawItemList(g, 84, items[itemCursor]);
            textRenderer.drawFlowed(g, items[itemCursor].template.nameChars, textX, 213, 90, 6409452, 0);
        } else {
            textRenderer.drawFlowed(g, "\u6ca1\u6709\u53ef\u70bc\u5316\u7684\u7269\u54c1".toCharArray(), textX, 213, 90, 6409452, 0);
        }
    }

    /**
     * Second refine animation, also one step per animStep value per frame. Steps 0 and 10 restart
     * animTick. Step 9 waits for bgLayerD to finish. Step 11 waits until drawDialog reports it is
     * done.
     */
    private void drawRefineSteps(Graphics g) {
        int index = 0;
        int frameX = offsetX + 82;
        int barWidth = levelBars[0].getWidth();
        // The beam steps below start at y 114, the top of the preview box, and reach down by this
        // image height.
        int barHeight = levelBars[0].getHeight();
        g.setColor(5111807);
        switch (animStep) {
            case 0:
            case 10:
                animStep++;
                animTick = 0;
                break;
            case 1:
                // Steps 1 to 4 widen a beam from the screen's centre line to the preview's full
                // width: a line, then a 14 px band, then two 18 px edges with random streaks, then
                // the edge lines.
                g.drawLine(GameScreen.screenWidth >> 1, 114, GameScreen.screenWidth >> 1, barHeight + 114);
                animStep++;
                break;
            case 2:
                g.fillRect(GameScreen.screenWidth - 14 >> 1, 114, 14, barHeight);
                animStep++;
                break;
            case 3:
                {
                    g.fillRect(frameX, 114, 18, barHeight);
                    for (int i = 0; i < 3; i++) {
                        g.fillRect(frameX + 18, Game.randomRange(0, 70) + 118, Game.randomRange(0, 8) + 15, 1);
                    }
                    int rightX = levelBars[0].getWidth() + frameX - 18;
                    g.fillRect(rightX, 114, 18, barHeight);
                    for (int i = 0; i < 3; i++) {
                        int length = Game.randomRange(0, 8) + 15;
                        g.fillRect(rightX - length, Game.randomRange(0, 70) + 118, length, 1);
                    }
                    animStep++;
                    break;
                }
            case 4:
                g.drawLine(frameX, 114, frameX, barHeight + 114 - 1);
                g.drawLine(frameX + barWidth - 1, 114, barWidth + frameX - 1, barHeight + 114 - 1);
                animStep++;
                break;
            case 5:
                // Steps 5 to 8 flash the preview white, then a horizontal band through its middle
                // that narrows from 20 px to 8 px and then to a single line.
                g.setColor(16777215);
                g.fillRect(frameX, 114, barWidth, barHeight);
                animStep++;
                break;
            case 6:
                g.setColor(16777215);
                g.fillRect(frameX, (barHeight >> 2) + 114, barWidth, barHeight >> 1);
                g.fillRect(0, (barHeight >> 1) + 114 - 10, GameScreen.screenWidth, 20);
                animStep++;
                break;
            case 7:
                g.setColor(16777215);
                g.fillRect(0, (barHeight >> 1) + 114 - 4, GameScreen.screenWidth, 8);
                animStep++;
                break;
            case 8:
                g.setColor(16777215);
                g.drawLine(0, (barHeight >> 1) + 114, GameScreen.screenWidth, (barHeight >> 1) + 114);
                animStep++;
                break;
            case 9:
                // Step 9 plays itemRefineAnim (bgLayerD is the same sprite) until it reaches its
                // last tick.
                bgLayerD.render(g, 0, 0);
                bgLayerD.advanceTick();
                if (bgLayerD.isAtLastTick()) {
                    animStep++;
                }
                break;
            case 11:
                // Step 11 draws the result banner with the item's name until drawDialog's sequence
                // ends.
                animTick++;
                if (drawDialog(g, dialogPlate, iconMoon, new String(items[itemCursor].template.nameChars), 100, 104, 136)) {
                    animStep++;
                }
                break;
            case 12:
                {
                    refineRunning = false;
                    StringBuffer buffer = new StringBuffer();
                    // itemKind 10 marks a recipe that makes a different item, craftItem. Any
                    // other item is refined in place and reports its new level.
                    if (items[itemCursor].template.itemKind == 10) {
                        buffer.append("\u70bc\u5316{").append(craftItem.template.nameChars).append("}\u6210\u529f");
                    } else {
                        buffer.append("\u70bc\u5316\u6210\u529f\uff0c{").append(items[itemCursor].template.nameChars)
                                .append("}\u8fdb\u9636\u5230").append(items[itemCursor].level).append("\u7ea7\u3002");
                    }
                    // The list is rebuilt after crafting, so itemCursor may now point at a
                    // different entry.
                    // The entry that was refined is kept to check which kind of refine ran.
                    ItemInstance refined = items[itemCursor];
                    // The list is rebuilt so used-up recipes and new items show. pageStart below
                    // is the start of the page of seven that holds itemCursor; for example, 9
                    // gives 7.
                    items = buildItems(refineMode);
                    // Keep the cursor on the item that was just crafted
                    if (refined.template.itemKind == 10 && craftItem.template.itemKind != 8) {
                        for (; index < items.length; index++) {
                            if (items[index].template.id == craftItem.template.id) {
                                itemCursor = index;
                                break;
                            }
                        }
                        // A crafted item this tab does not list leaves the cursor where the used-up
                        // recipe was, on the entry before it when that was the last.
                        if (itemCursor >= items.length) {
                            itemCursor = items.length - 1;
                        }
                        pageStart = itemCursor / 7 * 7;
                    }
                    // Reloads the costs and detail text for the entry now under the cursor.
                    loadRecipe(items[itemCursor]);
                    Game.gameScreen.camera.show(buffer.toString());
                    break;
                }
            default:
                break;
        }
    }

    private final boolean refreshCurrent() {
        // activePage 9 shows a single item by code; any other mode rebuilds the sell list.
        return activePage == 9 ? loadBuyItem() : loadSellItem();
    }

    private void drawRefinePage(Graphics g) {
        int tabX = offsetX + 15;
        int[] tabOrder = {3, 0, 4};
        g.setColor(2119086);
        // Three mode tabs 75 px apart. Only the current mode's tab gets an image, and it is the
        // focused image while the tabs have focus.
        for (int i = 0; i < 3; i++) {
            drawFrame(g, i * 75 + tabX, 42, 64);
            if (i == refineMode) {
                g.drawImage(detailFocus ? tabImageFocused : tabImagePlain, i * 75 + tabX + 8, 51, 0);
            }
            textRenderer.drawAligned(g, bookNames[i], (tabImageFocused.getWidth() >> 1) + (i * 75 + tabX + 8), 50, 17);
        }
        int costX = offsetX + 92;
        g.setColor(10223589);
        // Essence cost of the current refine, at the top right.
        textRenderer.drawAligned(g, "\u771f\u5143\u6d88\u8017", costX + 120, 80, 0);
        g.setColor(16769043);
        textRenderer.drawAligned(g, "" + craftLevel, costX + 195, 80, 0);
        // The detail view is used when there is no list outside mode 0, or when the selected item
        // has itemKind 7. With no list in mode 0 the buy panel is shown.
        if (items == null && refineMode != 0 || items != null && items[itemCursor].template.itemKind == 7) {
            drawRefineDetail(g);
            drawHeader(g);
        } else if (items == null) {
            drawSwordPanel(g);
            drawHeader(g);
        } else {
            if (refineMode == 0) {
                drawSwordRefine(g);
            } else {
                paintDetailPanel(g);
            }
            // Ingredient slots 45 px apart from y 182. Each has its icon, its name and an
            // owned/required count below it.
            int slotX = offsetX + 230;
            for (int i = 0; i < ingredientCount; i++) {
                int textY = i * 45 + 182 + panelBg.getHeight() + 2;
                int textX = (panelBg.getWidth() >> 1) + slotX - 6;
                g.drawImage(panelBg, slotX, i * 45 + 182, 0);
                ingredients[i].template.draw(g, slotX + 5, i * 45 + 182 + 3);
                g.setColor(5099435);
                textRenderer.drawAligned(g, entryNames[i], textX - 10, textY, 24);
                textRenderer.drawAligned(g, ":", textX - 13, textY, 20);
                g.setColor(16777213);
                // The count turns red when fewer are owned than needed.
                if (curCounts[i] < entryIds[i]) {
                    g.setColor(16714284);
                }
                // Ingredient 400 counts as met while item 424 is held, and tryRefine accepts it
                // the same way. The owned count is then replaced by '-'.
                if (ingredients[i].template.id == 400 && Game.hero.hasItem((short) 424, 1)) {
                    g.setColor(16777213);
                    textRenderer.drawAligned(g, "-", textX + 1, textY, 0);
                    int slashX = textX + (textRenderer.stringWidth("-") - 1);
                    g.setColor(16777213);
                    textRenderer.drawAligned(g, "/", slashX, textY, 0);
                    int requiredX = slashX + (textRenderer.stringWidth("/") - 2);
                    textRenderer.drawAligned(g, "" + entryIds[i], requiredX, textY, 0);
                } else {
                    textRenderer.drawAligned(g, "" + curCounts[i], textX + 1, textY, 0);
                    int slashX = textX + (textRenderer.stringWidth("" + curCounts[i]) - 1);
                    g.setColor(16777213);
                    textRenderer.drawAligned(g, "/", slashX, textY, 0);
                    int requiredX = slashX + (textRenderer.stringWidth("/") - 2);
                    textRenderer.drawAligned(g, "" + entryIds[i], requiredX, textY, 0);
                }
            }
            // One bar per level. For a recipe, the bars are those of the item it makes.
            int levelCount = items[itemCursor].getLevelCount();
            if (items[itemCursor].template.itemKind == 10) {
                levelCount = craftItem.getLevelCount();
            }
            if (refineMode != 2) {
                int barX = offsetX + 19;
                // Bars stack upwards 20 px apart, and the bottom bar's y depends on the count.
                // With 9 levels it is 4 * 20 + 165 - 20 = 225, putting the top bar at 65; with 4
                // levels it is 2 * 20 + 224 - 20 = 244.
                int barY = (levelCount >= 8 ? (levelCount >> 1) * 20 + 165 : (levelCount >> 1) * 20 + 224) - 20;
                int barWidth = barFrame.getWidth();
                int barHeight = barFrame.getHeight() / 4;
                for (int i = 0; i < levelCount; i++) {
                    // Reached levels use the frame that skillCosts gives for that level. Unreached
                    // levels, and every bar of a recipe, use the empty frame 0.
                    if (items[itemCursor].template.itemKind != 10 && i < items[itemCursor].level) {
                        GfxUtil.drawImageClipped(g, barFrame, barX, barY - i * 20, 0, barHeight * skillCosts[i], barWidth, barHeight);
                    } else {
                        GfxUtil.drawImageClipped(g, barFrame, barX, barY - i * 20, 0, 0, barWidth, barHeight);
                    }
                }
                // Blink the bar of the level being refined
                if (refineRunning && (GameCanvas.frameCount & 1) == 1) {
                    // Targets the bar of the level just reached (level - 1) and draws it empty on
                    // odd frames.
                    GfxUtil.drawImageClipped(g, barFrame, barX, barY - (items[itemCursor].level - 1) * 20, 0, 0, barWidth, barHeight);
                }
            }
            if (detailFocus) {
                drawHeader(g);
            } else {
                drawHeader(g);
            }
        }
    }

    /**
     * Fills the detail and name text for itemCodes[cursorIndex]. It returns false and clears both
     * texts when the cursor is past the end, including when the list is empty.
     */
    private final boolean loadBuyItem() {
        int index = this.cursorIndex;
        boolean loaded;
        if (index >= itemCodes.length) {
            shopItemText = null;
            shopItemName = null;
            loaded = false;
        } else {
            Item item = Game.getItemTemplate(itemCodes[index]);
            // Uses the shared ItemInstance.emptyItem as scratch so that describe() can format the
            // template's stats.
            ItemInstance instance = ItemInstance.emptyItem;
            instance.template = item;
            // Items outside kinds 9, 0 and 8, other than ids 165 and 152, add their stat text.
            // When category is not zero they also add the level required.
            if (item.itemKind != 9 && item.itemKind != 0 && item.itemKind != 8 && item.id != 165 && item.id != 152) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(item.descChars);
                buffer.append(instance.describe()).append(instance.template.category != 0 ? "(\u4e3b\u89d2" + instance.template.category + "\u7ea7\u53ef\u7528)" : "");
                shopItemText = buffer.toString().toCharArray();
            } else {
                shopItemText = item.descChars;
            }
            shopItemName = item.nameChars;
            buyItemId = item.id;
            // The buy price is the full value; loadSellItem shows a quarter.
            shopItemPrice = item.getValue();
            loaded = true;
        }
        return loaded;
    }

    private void drawTemperPage(Graphics g) {
        // The temper list is drawn at y 62, 22 px higher than the refine row, matching
        // handleTemperTouch.
        drawPanelFrame(g, 62);
        drawItemList(g, 62, selectedBagItem);
        // The slot at the right shows selectedBagItem, which must not be null here, with its name
        // centred under it.
        int slotX = offsetX + 198;
        g.drawImage(panelBg, slotX, 140, 0);
        selectedBagItem.template.draw(g, slotX + 5, 143);
        // The mark is drawn only when this exact instance is in the slot for its itemKind;
        // itemKind values are 1-based slot numbers.
        if (selectedBagItem.template.isEquipped() && Game.hero.equip[selectedBagItem.template.itemKind - 1] == selectedBagItem) {
            g.drawImage(iconFrame, panelBg.getWidth() + slotX - 2, panelBg.getHeight() + 140 - 3, 40);
        }
        g.setColor(16742224);
        int nameX = slotX + (panelBg.getWidth() - textRenderer.textWidth(selectedBagItem.template.nameChars) >> 1);
        textRenderer.drawAlignedChars(g, selectedBagItem.template.nameChars, nameX, 140 + panelBg.getHeight() + 2, 0);
        // Detail lines for the list entry under itemCursor, as built by buildItemLines.
        drawDetailLines(g, offsetX + 74, 210, 70);
        drawBottomBar(g, GameScreen.screenHeight - 20);
        drawHeader(g);
    }

    /**
     * Always returns true, even when the list is empty and shopItem is null.
     */
    private final boolean loadSellItem() {
        rebuildSellList();
        // An empty list leaves shopItem null and the previous texts in place.
        if (itemCodes.length == 0) {
            shopItem = null;
        } else {
            // After a sale removes the last entry, the cursor steps back one. The grid scrolls up
            // when the cursor leaves the top visible row.
            if (cursorIndex >= itemCodes.length) {
                cursorIndex--;
                if (cursorIndex < firstRow * 6) {
                    firstRow--;
                }
            }
            shopItem = Game.hero.getItem(itemCodes[cursorIndex]);
            if (shopItem.template.itemKind != 9 && shopItem.template.itemKind != 0 && shopItem.template.itemKind != 8 && shopItem.template.id != 165 && shopItem.template.id != 152) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(shopItem.template.descChars);
                buffer.append(shopItem.describe()).append(shopItem.template.category != 0 ? "(\u4e3b\u89d2" + shopItem.template.category + "\u7ea7\u53ef\u7528)" : "");
                shopItemText = buffer.toString().toCharArray();
            } else {
                shopItemText = shopItem.template.descChars;
            }
            shopItemName = shopItem.template.nameChars;
            // The sell price is a quarter of the value (>> 2): a value of 150 sells for 37.
            shopItemPrice = shopItem.template.getValue() >> 2;
        }
        return true;
    }

    private final void advanceAnimFrame() {
        // Cycles actionType through 0 to 3, once per drawEffect call while the script box is
        // shown.
        actionType++;
        if (actionType > 3) {
            actionType = 0;
        }
    }

    private void drawSkillsPage(Graphics g) {
        int panelX = offsetX + 66;
        // Outlined panel, 210 x 240, at offsetX + 66.
        drawTitleBar(g, panelX, 45, 210, 240);
        int tabX = offsetX + 12;
        int labelWidth = categoryLabels.getWidth();
        // categoryLabels stacks three labels vertically; each tab clips out one third of it.
        int labelHeight = categoryLabels.getHeight() / 3;
        // Three set tabs 65 px apart from y 62, each with one slice of categoryLabels.
        g.drawImage(categoryTabTop, tabX, 62, 0);
        GfxUtil.drawImageClipped(g, categoryLabels, tabX + 8, 67, 0, 0, labelWidth, labelHeight);
        g.drawImage(categoryTabMiddle, tabX, 127, 0);
        GfxUtil.drawImageClipped(g, categoryLabels, tabX + 8, 132, 0, labelHeight, labelWidth, labelHeight);
        g.drawImage(categoryTabBottom, tabX, 192, 0);
        GfxUtil.drawImageClipped(g, categoryLabels, tabX + 8, 197, 0, labelHeight << 1, labelWidth, labelHeight);
        // iconFrame marks the equipped set (hero.stage), whatever set the cursor is on.
        g.drawImage(iconFrame, tabX + 22, Game.hero.stage * 65 + 62 + 32, 0);
        // Both cursor arrows move 1 px outwards on odd frames while the set tabs have focus, and
        // hold still in grid mode.
        int blink = GameCanvas.frameCount & 1;
        if (categoryConfirmed) {
            blink = 0;
        }
        g.drawImage(cursorIcon, tabX - 3 - blink, selected * 65 + 62 + 2, 24);
        // The right arrow is cursorIcon again, drawn through drawImageRegion with transform 2 just
        // right of the tab.
        GfxUtil.drawImageRegion(g, cursorIcon, 0, 0, cursorIcon.getWidth(), cursorIcon.getHeight(), 2, tabX + categoryTabTop.getWidth() + 3 + blink, selected * 65 + 64, 0);
        g.setColor(3881789);
        g.fillRect(panelX, 193, 210, 1);
        g.setColor(2434642);
        int gridX = panelX + 3;
        // Grid background, with light separators at y 60, 90 and 120 and dark lines at 87, 117 and
        // 147.
        g.fillRect(gridX, 56, 200, 130);
        g.setColor(6513847);
        g.drawRect(gridX - 1, 55, 202, 132);
        g.setColor(0);
        g.drawRect(gridX + 3, 59, 194, 122);
        g.setColor(6448054);
        int lineX = gridX + 4;
        g.fillRect(lineX, 60, 192, 1);
        g.fillRect(lineX, 90, 192, 1);
        g.fillRect(lineX, 120, 192, 1);
        g.setColor(3096710);
        g.fillRect(lineX, 87, 192, 1);
        g.fillRect(lineX, 117, 192, 1);
        g.fillRect(lineX, 147, 192, 1);
        int cellStartX = gridX + 11;
        int cellX = cellStartX;
        // Three columns of cells 53 px apart with connectors between them, in three rows 30 px
        // apart from y 62.
        for (int col = 0; col <= 2; col++) {
            g.drawImage(panelBg, cellX, 62, 0);
            g.drawImage(panelBg, cellX, 92, 0);
            g.drawImage(panelBg, cellX, 122, 0);
            if (col < 2) {
                g.drawImage(cellConnector, cellX + 30, 66, 0);
                g.drawImage(cellConnector, cellX + 30, 96, 0);
                g.drawImage(cellConnector, cellX + 30, 126, 0);
            }
            cellX += 53;
        }
        int iconStartX = cellStartX + 3;
        int rowY = 63;
        for (int row = 0; row < 9; row += 3) {
            int iconX = iconStartX;
            for (int col = 0; col < 3; col++) {
                // Every cell in a row shares the row's icon. Unlearned cells get the translucent
                // blankTile drawn over it.
                GfxUtil.drawImageClipped(g, itemIcons, iconX, rowY, levelTable[row] % 5 * 20, levelTable[row] / 5 * 20, 20, 20);
                if (!Game.hero.learned[selected * 9 + row + col]) {
                    g.drawImage(blankTile, iconX, rowY, 0);
                }
                iconX += 53;
            }
            rowY += 30;
        }
        // The set's blueprint item sits under the grid. While the detail view is open, it is the
        // item outlined.
        Item item = Game.getItemTemplate(itemIdsShort[selected]);
        int itemX = offsetX + 125;
        g.setColor(16151297);
        g.drawImage(panelBg, itemX - 30, 153, 0);
        item.draw(g, itemX - 25, 157);
        textRenderer.drawText(g, item.nameChars, itemX, 158);
        if (categoryConfirmed && !inDetailView) {
            g.setColor(16775768);
            // The outline for gridIndex is at column gridIndex % 3 and row gridIndex / 3, so cell
            // 5 is 106 px right of the first cell at y 92.
            g.drawRect(gridIndex % 3 * 53 + cellStartX + 2, gridIndex / 3 * 30 + 62, 22, 22);
        } else if (inDetailView) {
            g.setColor(16775768);
            g.drawRect(itemX - 30, 153, 22, 22);
        }
        int textX = gridX + 6;
        g.setColor(193016);
        if (inDetailView) {
            textRenderer.drawMarkupWrapped(g, skillDesc, 147, textX, 220, 16760146, 16711680, -1);
            drawHeader(g);
        } else {
            textRenderer.drawAligned(g, skillName, textX, 200, 0);
            // The cost is shown only for rows 0 and 2, the rows that handleSkillsKey names with a
            // level.
            if (gridIndex < 3 || gridIndex > 5) {
                textRenderer.drawAligned(g, costText, textX + 147, 200, 24);
            }
            // The level text goes under the wrapped description, however tall that came out.
            int textHeight = textRenderer.drawMarkupWrapped(g, skillDesc, 147, textX, 220, 16760146, 16711680, -1);
            int spiritX = offsetX - 25;
            g.setColor(16777215);
            textRenderer.drawAligned(g, "\u771f\u5143\uff1a" + Game.hero.spirit, spiritX, 257, 0);
            g.setColor(193016);
            textRenderer.drawAligned(g, skillLevelText, textX, textHeight + 220 + 20, 0);
            if (!categoryConfirmed) {
                drawHeader(g);
            } else {
                drawHeader(g);
            }
        }
    }

    private void resetRefineState() {
        // Ends the guide; runScript calls this after the last command. It returns to the tab
        // strip, stops the guide, hides the controller, disables the pad, and sends event 0 to any
        // open level view before dropping it.
        backPressed = false;
        guideRunning = false;
        controller.onHide();
        padEnabled = false;
        if (Game.gameScreen.currentLevel != null) {
            Game.gameScreen.currentLevel.onEvent(0, 0, null);
            Game.gameScreen.currentLevel = null;
        }
    }

    private final void drawCountSelector(Graphics g) {
        int boxX = offsetX + 17;
        // Box of 200 x 33 at y 144, with the title centred and the caption at the left.
        DialogView.drawBox(g, boxX, 144, 200, 33);
        g.setColor(0);
        // activePage 10 uses the alternate title and description texts.
        char[] title = activePage == 10 ? sellCountTitle : buyCountTitle;
        textRenderer.drawCentered(g, title, GameScreen.screenWidth >> 1, 148);
        char[] description = activePage == 10 ? sellCountLabel : buyCountLabel;
        boxX += 25;
        textRenderer.drawText(g, description, boxX, 160);
        int arrowX = offsetX + 112;
        int leftX;
        // A pressed arrow is drawn shifted outwards for one frame
        if (arrowPressed && leftArrowPressed) {
            leftX = arrowX - 3;
            arrowPressed = false;
        } else {
            leftX = arrowX;
        }
        textRenderer.drawGlyph(g, '<', leftX, 160);
        // The number starts 10 px right of the left arrow, and the right arrow follows countWidth
        // + 2 px later. handleTouchArrows uses the same spacing.
        int numberX = arrowX + 10;
        textRenderer.drawNumber(g, countValue, numberX, 160);
        int rightX = numberX + countWidth + 2;
        if (arrowPressed && !leftArrowPressed) {
            rightX += 3;
            arrowPressed = false;
        }
        textRenderer.drawGlyph(g, '>', rightX, 160);
    }

// Skill and refine screen: item list, item detail panel, dialog box and refine flow.
	private String[] skillTexts;
	private int pageOffset; // Index where the visible window starts.

	public String[] itemLines2;
	char[] labelChars;

	final int maxItems;
	int cursorRow;





	private javax.microedition.lcdui.Image frameCorner;
	private javax.microedition.lcdui.Image frameTopMark;
	private javax.microedition.lcdui.Image countImage; // Item count digits.
	javax.microedition.lcdui.Image gaugeFrame; // Orb gauge frame image.
	javax.microedition.lcdui.Image menuButton;
	javax.microedition.lcdui.Image centerRingAlt;
	javax.microedition.lcdui.Image buttonIcon;
	javax.microedition.lcdui.Image skillIcons;
	javax.microedition.lcdui.Image fillImage; // Gauge fill image.

	private int bagRow;
	private String[] lines;
	private int lineCount;


	private final void readMessage() {
		// Script command 203 reads a text and a short for dialogBox.scrollY. The script then waits
		// until the confirm key (consumeKey) or a tap inside the dialog (handleGuideTouch) closes
		// it.
		String msg = guideScript.readString();
		short once = guideScript.readShort();
		dialogBox.show(msg);
		dialogBox.scrollY = once;
		guidePaused = true;
	}

	// Draw the orb and action buttons in the bottom-right corner.
	private void drawOrb(javax.microedition.lcdui.Graphics g) {
		// The orb sits 50 px from the right edge and 145 px from the bottom, the same spot
		// handleButtonTouch tests for key 57.
		int x = GameScreen.screenWidth - 50;
		int y = GameScreen.screenHeight - 145;

		int w = gaugeFrame.getWidth();
		int h = gaugeFrame.getHeight();
		g.drawImage(buttonIcon, x - 7, y - 7, 0);
		// The gauge fill rises from the bottom in proportion to spirit: spirit 40 on a 50 px frame
		// draws the lowest 20 px of fillImage. From 100 up only gaugeFrame is drawn.
		if (Game.hero.hasSpirit) {
			if (Game.hero.spirit < 100) {
				int p = Game.hero.spirit * h / 100;
				g.drawImage(gaugeFrame, x, y, 0);
				GfxUtil.drawImageClipped(g, fillImage, x, y + h - p, 0, h - p, w, p);
			} else {
				g.drawImage(gaugeFrame, x, y, 0);
			}
		}

		if (lastSelectedIndex == 0) {
			g.drawImage(menuButton, GameScreen.screenWidth - 140, GameScreen.screenHeight - 140, 0);
		} else {
			g.drawImage(centerRingAlt, GameScreen.screenWidth - 135, GameScreen.screenHeight - 135, 0);
		}
		// Mode 0 places both skill buttons 160 px from the right edge and 5 px above the bottom.
		// Other modes draw an extra pair at altX and altY, as last computed in mode 0.
		if (displayMode == 0) {
			skillButtonX = GameScreen.screenWidth - 160;
			skillButtonY = GameScreen.screenHeight - buttonIcon.getHeight() - 5;
			altX = GameScreen.screenWidth - 160;
			altY = GameScreen.screenHeight - buttonIcon.getHeight() - 5;
		} else {
			g.drawImage(buttonIcon, altX, altY, 0);
			g.drawImage(buttonIcon, altX - buttonIcon.getWidth() - 5, altY, 0);
		}
		g.drawImage(buttonIcon, skillButtonX, skillButtonY, 0);
		g.drawImage(buttonIcon, skillButtonX - buttonIcon.getWidth() - 5, skillButtonY, 0);
		int stage = Game.hero.stage;
		// The icon sheet holds six equal columns, two per skill set, so skillSet is expected to be
		// 0..2. The right button (key 1) uses column 2*stage and the left one (key 7) 2*stage+1.
		int iconW = skillIcons.getWidth() / 6;
		int iconH = skillIcons.getHeight();

		if (displayMode != 1) {
			int iconX = GameScreen.screenWidth - 160 + 7;
			int iconY = GameScreen.screenHeight - buttonIcon.getHeight() - 5 + 7;
			// With scripts disabled and stage 0, both buttons show slices of fillImage instead of
			// skill icons.
			if (!ScriptRunner.enabled && stage == 0) {
				// 右侧
				GfxUtil.drawImageClipped(g, fillImage, iconX, iconY, iconW * (stage * 2 + 1), 0, iconW, iconH);
				// 左侧
				GfxUtil.drawImageClipped(g, fillImage, iconX - buttonIcon.getWidth() - 5, iconY, iconW * (stage * 2), 0, iconW,
						iconH);
			} else {
				// A skill not yet learned gets fillImage's first slice over its icon. Flag 0 is
				// checked for the right button and flag 6 for the left.
				if (Game.hero.learned[0]) {
					GfxUtil.drawImageClipped(g, skillIcons, iconX, iconY, iconW * (stage * 2), 0, iconW, iconH);
				} else {
					GfxUtil.drawImageClipped(g, skillIcons, iconX, iconY, iconW * (stage * 2), 0, iconW, iconH);
					GfxUtil.drawImageClipped(g, fillImage, iconX, iconY, 0, 0, iconW, iconH);
				}

				if (Game.hero.learned[6]) {
					GfxUtil.drawImageClipped(g, skillIcons, iconX - buttonIcon.getWidth() - 5, iconY, iconW * (stage * 2 + 1), 0,
							iconW, iconH);
				} else {
					GfxUtil.drawImageClipped(g, skillIcons, iconX - buttonIcon.getWidth() - 5, iconY, iconW * (stage * 2 + 1), 0,
							iconW, iconH);
					GfxUtil.drawImageClipped(g, fillImage, iconX - buttonIcon.getWidth() - 5, iconY, 0, 0, iconW, iconH);
				}

				// Cooldown shading covers the lower part of an icon: 30 ticks left of 60 on a 40
				// px icon shades 20 px. cooldownLeftB shades the right button and cooldownLeftA
				// the left.
				if (Game.hero.cooldownLeftB != 0) {
					int shadeH = Game.hero.cooldownLeftB * iconH / Game.hero.getSkillCooldownB();
					GfxUtil.drawImageClipped(g, fillImage, iconX, iconY + (iconH - shadeH), 0, iconH - shadeH, iconW, shadeH);
				}
				if (Game.hero.cooldownLeftA != 0) {
					int shadeH = Game.hero.cooldownLeftA * iconH / Game.hero.getSkillCooldownA();
					GfxUtil.drawImageClipped(g, fillImage, iconX - buttonIcon.getWidth() - 5, iconY + (iconH - shadeH), 0,
							iconH - shadeH, iconW, shadeH);
				}

			}
		}
	}

	private final void readBox() {
		// Script command 201 reads the x, y, width and height of the box that drawEffect draws
		// while boxShown is true.
		boxX = guideScript.readShort();
		boxY = guideScript.readShort();
		boxWidth = guideScript.readShort();
		boxHeight = guideScript.readShort();
		boxShown = true;
	}

	final int barX;
	final int barHeight;

	private final void openPageFromScript() {
		// Script command 200 opens a menu page by id: 0 refine, 2 quest, 3 map, 4 skills. Each one
		// resets its page and sets backPressed so the page body, not the tab strip, shows. Id 41
		// only confirms the skill set.
		short id = guideScript.readShort();
		dialogBox.reset();
		switch (id) {
		case 0:
			controller.onHide();
			activePage = tabRefine;

			resetPageState();
			backPressed = true;
			break;

		case 2:
			controller.onHide();
			activePage = tabQuest;

			resetPageState();
			backPressed = true;
			break;

		case 3:
			controller.onHide();
			activePage = tabMap;

			resetPageState();
			backPressed = true;
			centerMinimap();
			// The map is centred on the current scene, then moved a further 50 px right.
			mapScrollX += 50;

			break;
		case 4:
			controller.onHide();
			activePage = tabSkills;

			resetPageState();
			backPressed = true;
			break;
		case 41:
			categoryConfirmed = true;
			break;
		}
	}

	private void readKeyWait() {
		// Script command 204 makes the script wait for the key named by guideKey, or for a tap
		// inside the given area.
		guidePaused = true;
		guideKey = guideScript.readShort();
		guideAreaX = guideScript.readShort();
		guideAreaY = guideScript.readShort();
		guideAreaWidth = guideScript.readShort();
		guideAreaHeight = guideScript.readShort();

	}

	private void readInfoPage() {
		// Script command 8 reads a title, a text, an image id, an image type and a flag for the
		// game screen's info page. A tap in its bottom band later presses confirm
		// (handleGuideTouch).
		guidePaused = true;
		GameScreen2 gs = Game.gameScreen;
		gs.titleChars = guideScript.readString().toCharArray();
		gs.textChars = guideScript.readString().toCharArray();
		gs.imageId = guideScript.readShort();
		gs.imageType = (short) guideScript.readByte();
		gs.enabled = guideScript.readBoolean();
		gs.needsRefresh = true;
		gs.keys.reset();

	}

	private final void handleScroll() {

		// Each held direction pans 10 px per call. Left and up stop at 0.
		if (keys.isPressed(10) || keys.isPressed(4)) {
			mapScrollX -= 10;
			if (mapScrollX < 0) {
				mapScrollX = 0;
			}
		}
		// Panning right only works when the map is wider than the screen, and stops at mapMaxX -
		// screenWidth + 20. For example, 700 on a 500 px screen stops at 220.
		if ((keys.isPressed(12) || keys.isPressed(6)) && mapMaxX > GameScreen.screenWidth) {
			mapScrollX += 10;
			if (mapScrollX > mapMaxX - GameScreen.screenWidth + 20) {
				mapScrollX = mapMaxX - GameScreen.screenWidth + 20;
			}
		}
		if (keys.isPressed(11) || keys.isPressed(2)) {
			mapScrollY -= 10;
			if (mapScrollY < 0) {
				mapScrollY = 0;
			}
		}
		// Panning down works the same way, stopping at mapMaxY - screenHeight + 80.
		if ((keys.isPressed(13) || keys.isPressed(8)) && mapMaxY > GameScreen.screenHeight) {
			mapScrollY += 10;
			if (mapScrollY > mapMaxY - GameScreen.screenHeight + 80) {
				mapScrollY = mapMaxY - GameScreen.screenHeight + 80;
			}
		}
	}

	private void loadOrbImages() {
		menuButton = imageLoader.getImage((short) 286);
		centerRingAlt = imageLoader.getImage((short) 285);
		buttonIcon = imageLoader.getImage((short) 287);
		skillIcons = imageLoader.getImage((short) 288);
		fillImage = imageLoader.getImage((short) 289);
		gaugeFrame = imageLoader.getImage((short) 290);
	}

	private void startForcedRefine() {
		int energy = Game.hero.spiritStone;
		// Answers prompt 130. The check asks for twice craftLevel, so a refine costing 15 needs 30
		// essence.
		if (energy < craftLevel << 1) {
			showInsufficientEnergy("无法炼化");
		} else {
			refineRunning = true;
			this.animStep = 0;
			// The same animation start as beginRefine: the sword layers in mode 0, itemRefineAnim
			// otherwise.
			if (refineMode == 0) {
				bgLayerBase.animId = 3;
				bgLayerBase.reset();
				bgLayerC.reset();
				bgLayerA.animId = 1;
				bgLayerA.reset();
			} else {
				itemRefineAnim.reset();
			}
			ItemInstance base = items[itemCursor];
			int kinds = ingredients.length;

			// Removes each ingredient's required count. tryRefine only offers this path when at
			// least one ingredient is short.
			for (int ci = 0; ci < kinds; ci++) {

				Game.hero.removeItem(ingredients[ci].template.id, entryIds[ci]);
			}
			// craftLevel is deducted, then use() carries out the refine on the item.
			Game.hero.spiritStone -= this.craftLevel;
			base.use();
			// A recipe whose product is not itemKind 8 also removes one of the recipe from the
			// bag.
			if (base.template.itemKind == 10 && craftItem.template.itemKind != 8) {

				Game.hero.removeOne(base.getType());

			}
		}
	}

	/**
	 * skillTexts entries are '|'-separated and only the first field is used. The level shown cycles
	 * 1 to 3 with slot, so slot = 4 gives level 2.
	 */
	private String getSkillName(int slot, boolean withLevel) {
		String[] parts = GfxUtil.splitString(skillTexts[slot], '|');
		return withLevel ? new StringBuffer(parts[0]).append("等级").append((slot % 3 + 1)).toString()
				: new StringBuffer(parts[0]).toString();
	}

	private void loadRecipe(ItemInstance item) {
		// Three cases by itemKind. Kind 10 is a recipe: its fields are parsed and its product
		// previewed. Kind 7 has no refine cost and clears the ingredient state. Anything else uses
		// its upgrade table for the next level.
		if (item.template.itemKind == 10) {
			parseRecipe(item);
			buildCraftPreview(item);
		} else if (item.template.itemKind == 7) {
			craftLevel = 0;
			ingredientCount = 0;
			ingredients = null;
			entryIds = null;
			entryNames = null;
			lines = null;
			lineCount = 0;
		} else {
			// Mode 0 shows the sword at its current level (animation 10 - level) with the idle
			// glow.
			if (refineMode == 0) {
				bgLayerB.animId = (short) (10 - items[itemCursor].level);
				bgLayerB.reset();
				bgLayerA.animId = 0;
				bgLayerA.reset();
			}
			// getUpgradeCost is read as craftLevel, ingredient count, then id/count pairs. {20, 2,
			// 300, 3, 301, 1} means 20 essence, three of item 300 and one of item 301.
			int[] stats = item.getUpgradeCost();
			craftLevel = stats[0];
			ingredientCount = stats[1];
			ingredients = new ItemInstance[ingredientCount];
			entryIds = new int[ingredientCount];
			curCounts = new int[ingredientCount];
			entryNames = new String[ingredientCount];
			for (int ei = 0; ei < ingredientCount; ei++) {

				int templateId = stats[ei * 2 + 2];
				ingredients[ei] = new ItemInstance((short) templateId);
				entryIds[ei] = stats[ei * 2 + 3];
				curCounts[ei] = Game.hero.getItemCount((short) templateId);
				StringBuffer name = new StringBuffer().append(ingredients[ei].template.nameChars);
				entryNames[ei] = name.toString();
			}

			// Reads items[itemCursor] rather than item; every caller here passes that same entry.
			buildItemDetail(items[itemCursor]);
			int total = items[itemCursor].getLevelCount();
			int steps;
			// Level bars fall into three bands using frames 3, 2 and 1. Each band is total / 3
			// bars, rounded up when the remainder is 2. Nine levels give 3,3,3,2,2,2,1,1,1, five
			// give 3,3,2,2,1, and one level gives 0, which is raised to 1.
			if (total % 3 == 2) {
				steps = (total + 1) / 3;
			} else {
				steps = total / 3;
			}
			if (steps <= 0) {
				steps = 1;
			}
			skillCosts = new int[total];
			for (int ci = 0; ci < total; ci++) {
				skillCosts[ci] = 3 - ci / steps;
				if (skillCosts[ci] < 1) {
					skillCosts[ci] = 1;
				}
			}
		}
	}

	private void drawFrame(javax.microedition.lcdui.Graphics g, int x, int y, int w) {
		// Draws the left half of barImage at x, clipped to w / 2, then a transformed copy anchored
		// TOP | RIGHT (24) at x + w. A width of 64 takes 32 px from each half.
		GfxUtil.drawImageClipped(g, barImage, x, y, 0, 0, w >> 1, barImage.getHeight());
		GfxUtil.drawImageRegion(g, barImage, 0, 0, w >> 1, barImage.getHeight(), 2, x + w, y, 24);
	}

	private final void drawTitleBar(javax.microedition.lcdui.Graphics g, int x, int y, int width, int titleHeight) {
		int cornerW = frameCorner.getWidth();
		int cornerH = frameCorner.getHeight();
		g.setColor(4276288);

		// Outlines the panel, centres the top mark on its top edge, and adds a corner piece at
		// each side. The right corner is a transformed copy anchored at its right edge, 6 px
		// outside.
		g.drawRect(x, y, width, titleHeight);
		g.drawImage(frameTopMark, (width >> 1) + x - (frameTopMark.getWidth() >> 1), y, 0);
		GfxUtil.drawImageClipped(g, frameCorner, x - 5, y - 3, 0, 0, cornerW, cornerH);
		GfxUtil.drawImageRegion(g, frameCorner, 0, 0, cornerW, cornerH, 2, x + width + 6, y - 3, 24);
	}

	private final void drawRepeated(javax.microedition.lcdui.Graphics g, int value, javax.microedition.lcdui.Image numImage, int slotW, int x, int middleY, int alignment) {
		// Forwards its parameters to GfxUtil.drawNumber in order, adding digitCount(value) * slotW
		// to the sixth argument. drawHeader passes 0 as x and a screen x as middleY, so it is the
		// level's x that moves right by one slot per digit.
		GfxUtil.drawNumber(g, value, numImage, slotW, x, middleY + GfxUtil.digitCount(value) * slotW, alignment);
	}

	private void drawItemList(javax.microedition.lcdui.Graphics g, int listY, ItemInstance item) {
		int listX = offsetX + 30;
		// countImage holds the digits 0 to 9 side by side.
		int characterW = countImage.getWidth() / 10; // Digit width.

		// At most seven slots are shown, 26 pixels apart, starting at pageOffset. The highlight
		// below assumes itemCursor lies within pageOffset..pageOffset+6.
		for (int i = 0; i < 7 && pageOffset + i < items.length; i++) {
			ItemInstance row = items[pageOffset + i];
			row.template.draw(g, i * 26 + listX + 5, listY + 3);
			// An entry gets the badge when the hero wears an item with the same template id in
			// slot itemKind - 1. Anchor 40 is BOTTOM | RIGHT at the slot's corner.
			if (row.template.isEquipped() && Game.hero.equip[row.template.itemKind - 1] != null) {
				ItemInstance alt = Game.hero.equip[row.template.itemKind - 1];
				if (alt.template.id == row.template.id) {
					g.drawImage(iconFrame, i * 26 + listX + panelBg.getWidth() - 2, panelBg.getHeight() + listY - 3, 40);
				}
			}

			// Stack sizes above one are drawn at the slot's lower right.
			if (row.stackCount > 1) {
				GfxUtil.drawNumber(g, row.stackCount, countImage, characterW, 0,
						i * 26 + listX + panelBg.getWidth() - 2, panelBg.getHeight() + listY - 8);
			}
		}

		// The cursor box is hidden only while the refine tabs have focus.
		if (!detailFocus || activePage != tabRefine) {
			g.setColor(16187238);
			g.drawRect((itemCursor - pageOffset) * 26 + listX + 2, listY, 21, 21);
		}

		// Picks the preview image for the item's kind. Kind 7 uses its category, a recipe (kind
		// 10) its product's kind, and kind 8 the last image; any index past the four images also
		// uses the last. A recipe for a kind 2 item shows levelBars[1].
		if (item.template.id != 0) {

			int levelBarX = offsetX + 82;
			int idx = item.template.itemKind - 1;
			if (idx == 6) {
				idx = item.template.category;
			} else if (idx == 9) {
				idx = craftItem.template.itemKind - 1;
			} else if (idx == 7) {
				idx = levelBars.length - 1;
			}
			if (idx >= levelBars.length) {
				idx = levelBars.length - 1;
			}
			g.drawImage(levelBars[idx], levelBarX, 114, 0);

		}
	}

	private void drawItemDetail(javax.microedition.lcdui.Graphics g, ItemInstance item, int x, int y, int w, int h) {
		int currentY = y + 11; // Text cursor y.
		int textX = x + 6;
		// describe() is read as space-separated name/value pairs.
		String[] tokens = GfxUtil.splitString(item.describe(), ' ');
		if (tokens != null) {
			// The box grows to fit. For example, 8 tokens are 4 pairs, giving 8 rows with the four
			// fixed ones, so a 128 px box becomes 166.
			int panelRows = (tokens.length >> 1) + 4;
			if (h <= panelRows * 20) {
				h = panelRows * 20 + 6;
			}
		}
		drawTintedBox(g, x, y, w, h, 526370);
		// The name is drawn in the quality colour, followed by one 20 px line per row.
		g.setColor(ItemInstance.colorFor(item.template.quality));
		textRenderer.drawText(g, item.template.nameChars, textX, currentY);

		currentY += 20;
		// Kinds 1 to 6 list their stats, quality and required level (category). Other kinds get
		// their scrolling description instead.
		if (item.template.itemKind < 7 && item.template.itemKind != 0) {
			if (tokens != null) {
				int len = tokens.length;
				for (int i = 0; i < len; i += 2) {
					g.setColor(16747793);
					textRenderer.drawAligned(g, tokens[i], textX, currentY, 0);
					g.setColor(14156801);
					textRenderer.drawAligned(g, tokens[i + 1], textX + textRenderer.stringWidth(tokens[i]), currentY, 0);
					currentY += 20;
				}
			}

			g.setColor(16747793);// 物品等级
			textRenderer.drawAligned(g, "物品等级", textX, currentY, 0);
			g.setColor(item.template.getQualityColor());
			textRenderer.drawAligned(g, item.template.getQualityName(), textX + 70, currentY, 0);
			currentY += 20;

			g.setColor(16747793);// 使用等级
			textRenderer.drawAligned(g, "使用等级", textX, currentY, 0);
			g.setColor(15007602);
			textRenderer.drawAligned(g, item.template.category + "", textX + 70, currentY, 0);
			currentY += 20;

			// The temper line appears only on the equipment tab and never for kind 3. It names the
			// applied item in that item's quality colour.
			if (bagRow == 0 && item.template.itemKind != 3) {
				g.setColor(16747793);// 淬炼
				textRenderer.drawAligned(g, "淬炼", textX, currentY, 0);

				g.setColor(15007602);

				if (!item.isActive()) {
					textRenderer.drawAligned(g, "无", textX + (textRenderer.stringWidth("淬炼 ") - 4), currentY, 0);
				} else {
					g.setColor(ItemInstance.colorFor(Game.getItemTemplate(item.appliedItemId).quality));
					textRenderer.drawAlignedChars(g, Game.getItemTemplate(item.appliedItemId).nameChars,
							textX + (textRenderer.stringWidth("淬炼 ") - 4), currentY, 20);
				}
			}

		} else {

			g.setColor(15007602);
			textRenderer.drawScrolling(g, item.template.descChars, textX, currentY, w - 5, h - 40, 1);

		}

	}

	private final void drawTextBox(javax.microedition.lcdui.Graphics g, char[] entryText, int cursorX, int cursorY) {
		if (entryText != null) {
			int boxW = listBoxWidth + 8;
			int boxH = listBoxHeight + 6;

			// A box that would pass the right screen edge moves to the left of the cursor, boxW +
			// 5 px back.
			if (cursorX + boxW > GameScreen.screenWidth) {
				cursorX -= boxW + 5;
			}
			g.setColor(7303767);
			g.fillRect(cursorX, cursorY, boxW, boxH);
			g.setColor(10418462);
			g.drawLine(cursorX, cursorY - 1, cursorX + boxW - 1, cursorY - 1);
			g.drawLine(cursorX, cursorY + boxH, cursorX + boxW - 1, cursorY + boxH);
			g.drawLine(cursorX - 1, cursorY, cursorX - 1, cursorY + boxH - 1);
			g.drawLine(cursorX + boxW, cursorY, cursorX + boxW,
					boxH + cursorY - 1);

			int textY = cursorY + 3;
			if (listBoxHeader != null) {
				textRenderer.drawText(g, listBoxHeader, cursorX + 4 + 1, textY);
				textY += 18;
			}

			// Stores the rows' hit area for selectListItem and onPageDrag.
			actionListX = cursorX + 4;
			actionListY = textY;
			actionListWidth = boxW - 8;
			actionRowCount = entryText.length;
			int textlen = entryText.length;

			int row = 0;
			int wordLen = 0;
			// Entries are separated by spaces; each one is drawn centred on its own row.
			for (int start = 0; start < textlen;) {
				wordLen = 0;
				for (int i = start; i < entryText.length; i++) {
					char ch = entryText[i];
					if (ch == ' ') {
						break;
					}
					wordLen++;
				}
				// The actionRow row gets a dark band and light text.
				if (row == actionRow) {
					g.setColor(3026981);
					g.fillRect(cursorX, textY - 1, boxW, 18);
					g.setColor(16711422);
				} else {
					g.setColor(15129624);
				}

				int wordWidth = textRenderer.measureWidth(entryText, start, wordLen);
				// The subtraction binds before the shift, so this centres as (listBoxWidth - wordWidth) / 2.
				// A word wider than listBoxWidth gets a negative offset.
				textRenderer.drawChars(g, entryText, start, wordLen, cursorX + 4 + 1 + ((listBoxWidth - wordWidth >> 1)), textY);

				textY += 21;
				// Skips the separating space. Rows are 21 px apart, the height selectListItem
				// divides by.
				start += wordLen + 1;
				row++;

			}
			// The row count hit-tested is the number of words drawn, not of characters.
			actionRowCount = row;
		}

	}

	private void showSkillLearned(char[] learnedName) {
		// Does nothing until all nine skills of the set are learned.
		for (int slot = selected * 9, end = slot + 9; slot < end; slot++) {
			if (!Game.hero.learned[slot]) {
				return;
			}
		}
		// selected also indexes itemIdsShort and the three-entry elementNames, so it must stay within
		// 0..2.
		Item learnedItem = Game.getItemTemplate(itemIdsShort[selected]); // The learned item.
		// giveItemOnce receives the blueprint's id. The message then names the blueprint and says
		// where it is refined.
		Game.hero.giveItemOnce(learnedItem.id, true);

		StringBuffer skill = new StringBuffer();

		skill.append(learnedName).append("&").append("习得所有").append(elementNames[selected]).append("技能,获得{")
				.append(learnedItem.nameChars).append("}");

		skill.append("&").append("剑谱、图纸可以炼化出相应的装备，威力无穷。进入{炼化}界面中，选择{装备}选项，可以找到获得的剑谱、图纸进行炼化。");

		dialogBox.show(skill.toString());
	}

	/**
	 * Moves every entry that hasEquipped accepts at its level to the front, keeping both groups in
	 * their original order. With B and D accepted, [A, B, C, D] becomes [B, D, A, C].
	 */
	private void sortItems(ItemInstance[] bag) {

		int len = bag.length;
		for (int i = 0; i < len; i++) {
			ItemInstance item = bag[i];
			boolean usable = Game.hero.hasEquipped(item.template, item.level);
			if (usable) {
				int dest = i;
				findSlot: {
					// Shifts unaccepted entries one place right until an accepted entry or the
					// start is reached, then drops the item into the gap.
					for (; dest > 0; dest--) {
						boolean prevUsable = Game.hero.hasEquipped(bag[dest - 1].template, bag[dest - 1].level);
						if (prevUsable) {
							break findSlot;
						}
						bag[dest] = bag[dest - 1];
					}
					dest = 0;
				}
				bag[dest] = item;
			}
		}
	}

	/**
	 * Banner animation keyed by animTick, which callers increment before each call. Ticks 1 to 7
	 * build the banner, ticks 8 to 29 hold it, and any other value, including 0, returns true to
	 * say it is done.
	 */
	private boolean drawDialog(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image frameImg, javax.microedition.lcdui.Image titleImg, String title, int frameY, int titleY, int btnY) {
		int midOffset = 30;
		g.setColor(14970120);
		// Tick 1 draws two short lines at the screen edges, at the banner's middle height (frameY
		// + 30).
		if (animTick == 1) {
			g.fillRect(0, frameY + 30, 65, 1);
			g.fillRect(GameScreen.screenWidth - 65, frameY + 30, 65, 1);
			return false;
		} else if (animTick == 2) {
			// Ticks 2 and 3 draw a growing cross-shaped flash at the centre.
			g.fillRect((GameScreen.screenWidth >> 1) - 37, frameY - 9 + midOffset, 74, 19);
			g.fillRect((GameScreen.screenWidth >> 1) - 11, frameY - 16 + midOffset, 23, 32);
			return false;
		} else if (animTick == 3) {
			g.fillRect((GameScreen.screenWidth >> 1) - 14, frameY - 37 + midOffset, 28, 75);
			return false;
		} else if (animTick == 4) {
			g.drawImage(dialogPlate, GameScreen.screenWidth >> 1, frameY, 17);
			return false;

		} else if (animTick == 5) {
			// Tick 5 draws a white plate with two outline rectangles and arrow ornaments at both
			// ends; the right ornament is a transformed copy.
			g.setColor(0xffffff);

			int plateX = (GameScreen.screenWidth >> 1) - (dialogPlate.getWidth() >> 1);
			int plateW = dialogPlate.getWidth();
			g.fillRect(plateX, frameY, dialogPlate.getWidth(), dialogPlate.getHeight());

			g.setColor(7962016);
			g.fillRect(plateX - 1, frameY - 1, dialogPlate.getWidth() + 2, dialogPlate.getHeight() + 2);
			g.setColor(4803933 + 14);
			g.fillRect(plateX - 2, frameY - 2, dialogPlate.getWidth() + 4, dialogPlate.getHeight() + 4);
			g.drawImage(arrowImage, plateX + 12, frameY, 24);
			GfxUtil.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, (plateW + plateX - 12), frameY,
					0);

			return false;

		} else if (animTick == 6) {

			// Ticks 6 and 7 show the frame, the title image and a red band under the title, as
			// wide as the title's character count times the line height. Tick 7 widens the band by
			// 30 and lifts the title image 5 px.
			int barW = title.length() * textRenderer.getLineHeight();
			int plateX = (GameScreen.screenWidth >> 1) - (dialogPlate.getWidth() >> 1);

			g.drawImage(frameImg, GameScreen.screenWidth >> 1, frameY, 17);

			g.drawImage(titleImg, GameScreen.screenWidth >> 1, titleY, 17);

			g.setColor(0xff0000);

			g.fillRect((GameScreen.screenWidth >> 1) - (barW >> 1), btnY, barW, textRenderer.getLineSpacing());
			g.setColor(16513383);
			textRenderer.drawAligned(g, title, (GameScreen.screenWidth >> 1), btnY + 1, 17);

			g.drawImage(arrowImage, plateX + 12, frameY, 24);
			GfxUtil.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2,
					(dialogPlate.getWidth() + plateX - 12), frameY, 0);

			return false;

		} else if (animTick == 7) {

			int barW = title.length() * textRenderer.getLineHeight() + 30;
			int plateX = (GameScreen.screenWidth >> 1) - (dialogPlate.getWidth() >> 1);

			g.drawImage(frameImg, GameScreen.screenWidth >> 1, frameY, 17);

			g.drawImage(titleImg, GameScreen.screenWidth >> 1, titleY - 5, 17);

			g.setColor(0xff0000);
			g.fillRect((GameScreen.screenWidth >> 1) - (barW >> 1), btnY, barW, textRenderer.getLineSpacing());

			g.setColor(16513383);
			textRenderer.drawAligned(g, title, (GameScreen.screenWidth >> 1), btnY + 1, 17);

			g.drawImage(arrowImage, plateX + 12, frameY, 24);
			GfxUtil.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2,
					(dialogPlate.getWidth() + plateX - 12), frameY, 0);
			return false;

		} else if (animTick >= 8 && animTick < 30) {
			// Ticks 8 to 29 hold the finished banner, with a band 4 px narrower than dialogPlate.
			int barW = dialogPlate.getWidth() - 4;
			int plateX = (GameScreen.screenWidth >> 1) - (dialogPlate.getWidth() >> 1);

			g.drawImage(frameImg, GameScreen.screenWidth >> 1, frameY, 17);
			g.drawImage(titleImg, GameScreen.screenWidth >> 1, titleY, 17);
			g.setColor(0xff0000);
			g.fillRect((GameScreen.screenWidth >> 1) - (barW >> 1), btnY, barW, textRenderer.getLineSpacing());
			g.setColor(16513383);
			textRenderer.drawAligned(g, title, (GameScreen.screenWidth >> 1), btnY + 1, 17);
			g.drawImage(arrowImage, plateX + 12, frameY, 24);
			GfxUtil.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2,
					(dialogPlate.getWidth() + plateX - 12), frameY, 0);
			return false;

		}

		return true;
	}


    char[] infoText;
    char[] actionText4;
    char[] actionText5;
    char[] actionText2;
    boolean menuVisible;
    int menuItemCount;
    int menuCursor;
    char[] menuTitle;
    char[] menuText;
    int menuHeight;
    int menuWidth;
    int[] menuActions;
    // Labels of the item actions, looked up by action code in getActionLabel
    char[] actionText0;
    char[] actionText1;
    char[] actionText3;
    public String[] fields;
    int margin;
    private Image cancelButton;
    private int craftCount;
    private int[] requiredCounts;
    private int[] ownedCounts;
    private String[] ingredientNames;
    final byte[] LEVEL_EXP = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    final String[] NAMES = {"\u5929\u4e66", "\u9752\u5143", "\u7384\u5929"};
    final int viewMain;
    final int viewStatus;
    final int viewRefine;
    final int viewBag;
    final int viewSkill;
    final int viewTask;
    final int viewSystem;
    final int viewHelp;
    final int viewShop;
    final int viewRefineList;
    final int viewCount;
    private int linesScrollY;
    private boolean fullyLeveled;

    private void buildItemDetail(ItemInstance item) {
        this.lineCount = 0;
        this.lines = null;
        // Starting at -21 makes the scrolling detail text begin one line below its top, because
        // drawDetailLines draws at y minus this value.
        this.linesScrollY = -21;
        StringBuffer buffer = new StringBuffer();
        String[] currentStats = GfxUtil.splitString(item.describe(), ' ');
        // Reads the stats one level up by raising item.level, calling describe() and putting the
        // level back. At the top level nothing changes and fullyLeveled is set.
        if (item.level >= item.getLevelCount()) {
            this.fullyLeveled = true;
        } else {
            this.fullyLeveled = false;
            ++item.level;
        }

        // Stats one level higher, shown as a preview
        String[] nextStats = GfxUtil.splitString(item.describe(), ' ');
        if (!this.fullyLeveled) {
            --item.level;
        }

        // Lines are joined with '|'. Each stat line has the form 'name value', which
        // drawDetailLines splits at the space.
        buffer.append(item.template.nameChars).append('|');
        if (this.fullyLeveled) {
            buffer.append("(\u5df2\u8fbe\u5230\u6700\u9ad8\u7ea7)").append('|');
        }

        // Types 0 and 7 and above get a wrapped description instead of stat lines. drawDetailLines
        // makes the same type test to choose how to draw them, so the two must stay in step.
        if (item.template.itemKind >= 7 || item.template.itemKind == 0) {
            buffer.append(item.template.descChars).append('|');
            this.lines = GfxUtil.splitString(buffer.toString(), '|');
            // Wrapped text gets its line count from the measured height at 21 px per line, plus
            // two.
            this.lineCount = this.textRenderer.measureHeight(buffer.toString().toCharArray(), 100) / 21;
            this.lineCount += 2;
        } else if (currentStats != null && nextStats != null) {
            int count = nextStats.length;

            for (int index = 0; index < count; index += 2) {
                if (this.fullyLeveled) {
                    buffer.append(currentStats[index]).append(' ');
                    buffer.append(currentStats[index + 1]);
                    buffer.append('|');
                } else {
                    buffer.append(nextStats[index]).append(' ');
                    // Each next-level stat is matched by name to a current one, and a name with no
                    // current entry counts as 0. A current 30 with a next 35 gives 'name 30+5';
                    // equal values show no plus part.
                    int nextValue = Integer.parseInt(nextStats[index + 1]);
                    int currentValue = 0;

                    for (int other = 0; other < currentStats.length; other += 2) {
                        if (nextStats[index].equals(currentStats[other])) {
                            currentValue = Integer.parseInt(currentStats[other + 1]);
                        }
                    }

                    buffer.append(currentValue);
                    if (nextValue != currentValue) {
                        buffer.append("+");
                        buffer.append(nextValue - currentValue);
                    }

                    buffer.append('|');
                }
            }

            // Quality name and required level (category) follow the stats.
            buffer.append("\u7269\u54c1\u7b49\u7ea7").append(' ').append(item.template.getQualityName()).append('|');
            buffer.append("\u4f7f\u7528\u7b49\u7ea7").append(' ').append(item.template.category).append('|');
            // The refining line checks the item under itemCursor, not the item passed in.
            if (this.items[this.itemCursor].template.isRefinable() && this.items[this.itemCursor].template.itemKind != 3) {
                buffer.append("\u6dec\u70bc").append(' ');
                if (!this.items[this.itemCursor].isActive()) {
                    buffer.append("\u65e0").append('|');
                } else {
                    buffer.append(Game.getItemTemplate(this.items[this.itemCursor].appliedItemId).nameChars).append('|');
                }
            }

            this.lines = GfxUtil.splitString(buffer.toString(), '|');
            this.lineCount = this.lines.length;
        } else {
            this.lines = GfxUtil.splitString(buffer.toString(), '|');
            this.lineCount = this.lines.length;
        }
    }

    private final void drawHeader(Graphics graphics, int y) {
        // Gold counter at the screen's horizontal centre, at y; drawFooter uses 303.
        graphics.setColor(16445858);
        this.drawBar(graphics, GameScreen.screenWidth >> 1, y);
    }

    private final void drawBar(Graphics graphics, int x, int y) {
        graphics.setColor(16445858);
        // Gold amount left-aligned at x, with the gold mark 25 px to its left.
        this.textRenderer.drawLeftAlignedNumber(graphics, Game.hero.getGold(), x, y);
        graphics.drawImage(this.goldMark, x - 25, y, 0);
    }

    private void drawSlotPanel(Graphics graphics, int x, int y, int width) {
        // A 20 px strip inset 5 px on each side, with dark inner lines and grey outer lines. The
        // top mark goes on both edges and corner pieces on both sides, the right one transformed
        // and anchored at its right.
        graphics.setColor(1315860);
        graphics.fillRect(x + 5, y, width - 10, 20);
        graphics.setColor(0);
        graphics.drawLine(x + 5, y + 1, x + width - 5, y + 1);
        graphics.drawLine(x + 5, y + 18, x + width - 5, y + 18);
        graphics.setColor(4276288);
        graphics.drawLine(x + 5, y, x + width - 5, y);
        graphics.drawLine(x + 5, y + 19, x + width - 5, y + 19);
        graphics.drawImage(this.frameTopMark, (width >> 1) + x - (this.frameTopMark.getWidth() >> 1), y, 0);
        graphics.drawImage(this.frameTopMark, (width >> 1) + x - (this.frameTopMark.getWidth() >> 1), y + 19, 0);
        graphics.drawImage(this.frameCorner, x, y - 3, 0);
        GfxUtil.drawImageRegion(graphics, this.frameCorner, 0, 0, this.frameCorner.getWidth(), this.frameCorner.getHeight(), 2, x + width, y - 3, 24);
    }

    private final void drawRedFrame(Graphics graphics, int x, int y, int width, int height) {
        // Two nested red rectangles, inset by margin on every side; x is relative to offsetX.
        int left = this.margin + x + this.offsetX;
        int top = this.margin + y;
        int innerWidth = width - (this.margin << 1);
        int innerHeight = height - (this.margin << 1);
        graphics.setColor(16711680);
        graphics.drawRect(left, top, innerWidth, innerHeight);
        graphics.drawRect(left + 1, top + 1, innerWidth - 2, innerHeight - 2);
    }

    private final void drawCentredNumber(Graphics graphics, int value, Image digits, int digitWidth, int digitHeight, int x, int y) {
        int digitCount = GfxUtil.digitCount(value);
        // Moves x right by half the number's width: three digits of width 6 give x + 6 + 3 = x +
        // 9. drawBagPage relies on drawNumber ending the digits at its x, so the number comes out
        // centred on x.
        int centerX = (digitCount >> 1) * digitWidth + x + digitCount % 2 * (digitWidth >> 1);
        GfxUtil.drawNumber(graphics, value, digits, digitWidth, digitHeight, centerX, y);
    }

    private void buildCraftPreview(ItemInstance item) {
        this.lineCount = 0;
        this.lines = null;
        this.fullyLeveled = false;
        StringBuffer buffer = new StringBuffer();
        // Three lines: the recipe's name, a caption with the product's name, and the recipe's
        // description.
        buffer.append(item.template.nameChars).append('|');
        buffer.append("\u751f\u6210\u7269\u54c1").append(' ').append(this.craftItem.template.nameChars).append('|');
        buffer.append(item.template.descChars).append('|');
        this.lines = GfxUtil.splitString(buffer.toString(), '|');
        // linesScrollY starts at 0 here, so the preview begins scrolling from its top rather than
        // from one line below.
        this.lineCount = this.textRenderer.measureHeight(buffer.toString().toCharArray(), 100) / 21;
        this.linesScrollY = 0;
    }

    private void drawPanelFrame(Graphics graphics, int y) {
        int tileX = this.offsetX + 30;

        // Seven item slots 26 px apart from offsetX + 30, the grid that drawItemList fills and the
        // touch handlers hit-test.
        for (int tile = 0; tile < 7; ++tile) {
            graphics.drawImage(this.panelBg, tile * 26 + tileX, y, 0);
        }

        int buttonX = this.offsetX + 17;
        int buttonY = y + 5;
        // cancelButton at the left and a transformed copy at the fixed x 218.
        graphics.drawImage(this.cancelButton, buttonX, buttonY, 0);
        GfxUtil.drawImageRegion(graphics, this.cancelButton, 0, 0, this.cancelButton.getWidth(), this.cancelButton.getHeight(), 2, 218, buttonY, 0);
        // Preview box of 73 x 85 at (offsetX + 82, 114), with a two-tone frame and corner marks.
        // drawItemList's preview image and drawRefineSteps' beam use the same origin.
        int boxX = this.offsetX + 82;
        graphics.setColor(857117);
        graphics.fillRect(boxX, 114, 73, 85);
        graphics.setColor(4096705);
        graphics.drawLine(boxX - 1, 114, boxX - 1, 198);
        graphics.drawLine(boxX + 73, 114, boxX + 73, 198);
        graphics.setColor(2707845);
        graphics.drawLine(boxX, 113, boxX + 73 - 1, 113);
        graphics.drawLine(boxX, 199, boxX + 73 - 1, 199);
        graphics.drawLine(boxX - 4, 111, boxX - 4, 201);
        graphics.drawLine(boxX + 73 + 3, 111, boxX + 73 + 3, 201);
        graphics.drawLine(boxX - 3, 110, boxX + 5, 110);
        graphics.drawLine(boxX - 3, 202, boxX + 6, 202);
        graphics.drawLine(boxX + 73 - 6, 110, boxX + 73 + 2, 110);
        graphics.drawLine(boxX + 73 - 6, 202, boxX + 73 + 2, 202);
    }

    // Draws the detail lines, scrolling them when they are taller than clipH
    private void drawDetailLines(Graphics graphics, int x, int y, int clipH) {
        if (this.lines != null) {
            int lineY = y;
            // Text taller than the area scrolls up 2 px per paint. When the offset passes the text
            // height it jumps to minus that height, so the text re-enters from below: 6 lines (126
            // px) in an 84 px area wrap from 127 to -126.
            if (this.lineCount * 21 > clipH) {
                lineY = y - this.linesScrollY;
                this.linesScrollY += 2;
                if (this.linesScrollY > this.lineCount * 21)
                    this.linesScrollY = -this.lineCount * 21;
            }
            // Clips to a band across the full screen width; the clip is reset to the whole screen
            // afterwards.
            graphics.setClip(0, y, GameScreen.screenWidth, clipH);
            this.textRenderer.drawShadowedAligned(graphics, this.lines[0], x, lineY, 0, 6278127, 0);
            lineY += 21;
            int endLine = 1;
            if (this.fullyLeveled) {
                // When fullyLeveled is set, the second line holds buildItemDetail's max-level
                // notice.
                this.textRenderer.drawShadowedAligned(graphics, this.lines[1], x, lineY, 0, 6278127, 0);
                lineY += 21;
                endLine = 2;
            }
            // Reads items[itemCursor], so items must be non-null here.
            if (this.items[this.itemCursor].template.itemKind >= 7 || this.items[this.itemCursor].template.itemKind == 0) {
                for (int i = endLine; i < this.lines.length; i++) {
                    graphics.setColor(12616516);
                    lineY += this.textRenderer.drawWrappedText(graphics, this.lines[i].toCharArray(), x, lineY, 100);
                }
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            } else {
                for (int i = endLine; i < this.lines.length; i++) {
                    // Each stat line must contain a space. The name is drawn in one colour and the
                    // value 6 px after it in another.
                    String[] parts = GfxUtil.splitString(this.lines[i], ' ');
                    this.textRenderer.drawShadowedAligned(graphics, parts[0], x, lineY, 0, 12616516, 0);
                    this.textRenderer.drawShadowedAligned(graphics, parts[1], this.textRenderer.stringWidth(parts[0]) + x + 6, lineY, 0, 13632012, 0);
                    lineY += 21;
                }
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
        }
    }

    /**
     * Same layout as buildItemDetail but without the next-level comparison; the temper page uses
     * it for its list.
     */
    private void buildItemLines(ItemInstance item) {
        this.fullyLeveled = false;
        this.lineCount = 0;
        this.lines = null;
        this.linesScrollY = -21;
        StringBuffer buffer = new StringBuffer();
        buffer.append(item.template.nameChars).append('|');
        // Kinds 1 to 6 get stat lines, quality and required level, plus a temper line when
        // items[itemCursor] can be refined and is not kind 3.
        if (item.template.itemKind < 7 && item.template.itemKind != 0) {
            String[] stats = GfxUtil.splitString(item.describe(), ' ');
            if (stats != null) {
                int count = stats.length;

                for (int index = 0; index < count; index += 2) {
                    buffer.append(stats[index]).append(' ');
                    buffer.append(stats[index + 1]);
                    buffer.append('|');
                }
            }

            buffer.append("\u7269\u54c1\u7b49\u7ea7").append(' ').append(item.template.getQualityName()).append('|');
            buffer.append("\u4f7f\u7528\u7b49\u7ea7").append(' ').append(item.template.category).append('|');
            if (this.items[this.itemCursor].template.isRefinable() && this.items[this.itemCursor].template.itemKind != 3) {
                buffer.append("\u6dec\u70bc").append(' ');
                if (!this.items[this.itemCursor].isActive()) {
                    buffer.append("\u65e0").append('|');
                } else {
                    buffer.append(Game.getItemTemplate(this.items[this.itemCursor].appliedItemId).nameChars).append('|');
                }
            }

            this.lines = GfxUtil.splitString(buffer.toString(), '|');
            this.lineCount = this.lines.length;
        } else {
            buffer.append(item.template.descChars).append('|');
            this.lines = GfxUtil.splitString(buffer.toString(), '|');
            this.lineCount = this.textRenderer.measureHeight(buffer.toString().toCharArray(), 100) / 21;
            this.lineCount += 2;
        }
    }

    private final void buildActionMenu(ItemInstance item) {
        int count = 1;
        // Null, category 30 and itemKind 7 get no list; menuVisible then stays as buildOptions set
        // it.
        if (item != null && item.template.category != 30 && item.template.itemKind != 7) {
            this.menuTitle = null;
            // Labels are joined into one space-separated string, one word per row for drawTextBox.
            // menuActions gets the matching codes for useSelected: 0 temper, 2 equip, 3 refine, 5
            // use.
            int kind = item.getCategory();
            this.menuVisible = true;
            this.menuCursor = 0;
            StringBuffer buffer = new StringBuffer();
            switch (kind) {
            case 0:
                this.localizer.appendText((short) 54, buffer);
                buffer.append(' ');
                this.menuActions[0] = 5;
                break;
            // Categories 1 and 2 get equip, refine and temper; 3 to 5 get equip and refine; 8 gets
            // temper only.
            case 1:
            case 2:
                this.localizer.appendText((short) 52, buffer);
                buffer.append(' ');
                this.menuActions[0] = 2;
                this.localizer.appendText((short) 231, buffer);
                buffer.append(' ');
                this.menuActions[1] = 3;
                this.localizer.appendText((short) 50, buffer);
                buffer.append(' ');
                this.menuActions[2] = 0;
                count = 3;
                break;
            case 3:
            case 4:
            case 5:
                this.localizer.appendText((short) 52, buffer);
                buffer.append(' ');
                this.menuActions[0] = 2;
                this.localizer.appendText((short) 231, buffer);
                buffer.append(' ');
                this.menuActions[1] = 3;
                count = 2;
                break;
            case 8:
                this.localizer.appendText((short) 50, buffer);
                buffer.append(' ');
                this.menuActions[0] = 0;
                break;
            // Category 9 gets no list at all.
            case 9:
                this.menuVisible = false;
                return;
            default:
                // Unlisted categories keep only the closing entry.
                count = 0;
                break;
            }
            // Every menu ends with action 4
            this.localizer.appendText((short) 53, buffer);
            // Category 1 ends as actions {2, 3, 0, 4}: four rows, 84 px tall.
            this.menuActions[count] = 4;
            count++;
            this.menuItemCount = count;
            this.menuText = buffer.toString().toCharArray();
            this.menuHeight = this.menuItemCount * 21;
            this.menuWidth = this.textRenderer.getLineHeight() << 1;
            this.listBoxWidth = this.menuWidth; // the size drawTextBox and drawMinimap give the list
            this.listBoxHeight = this.menuHeight;
        }
    }

    private void parseRecipe(ItemInstance item) {
        // A recipe's describe() is 'product level count n' followed by n id/count pairs. '520 30 1
        // 2 300 5 301 2' makes item 520 for 30 essence from five of item 300 and two of item 301.
        String[] parts = GfxUtil.splitString(item.describe(), ' ');
        this.craftItem = new ItemInstance((short) Integer.parseInt(parts[0]));
        this.craftLevel = Integer.parseInt(parts[1]);
        this.craftCount = Integer.parseInt(parts[2]);
        this.ingredientCount = Integer.parseInt(parts[3]);
        int pos = 4;
        this.ingredients = new ItemInstance[this.ingredientCount];
        this.requiredCounts = new int[this.ingredientCount];
        this.ownedCounts = new int[this.ingredientCount];
        this.ingredientNames = new String[this.ingredientCount];
        for (int index = 0; index < this.ingredientCount; index++) {
            short code = (short) Integer.parseInt(parts[pos]);
            this.ingredients[index] = new ItemInstance(code);
            pos++;
            this.requiredCounts[index] = (short) Integer.parseInt(parts[pos]);
            pos++;
            // Owned counts are read once here; the panel shows them until the recipe is loaded
            // again.
            this.ownedCounts[index] = (short) Game.hero.getItemCount(code);
            StringBuffer buffer = new StringBuffer().append(this.ingredients[index].template.nameChars);
            this.ingredientNames[index] = buffer.toString();
        }
        // The names the ingredient panel, tryRefine and payAndRefine read for the same lists.
        this.entryIds = this.requiredCounts;
        this.curCounts = this.ownedCounts;
        this.entryNames = this.ingredientNames;
    }

    private final void handleTextScrollKey(int key) {
        switch (key) {
        case -7:
            this.dialogState = 0;
            break;
        case -2:
        case 56:
            // Only text taller than 170 px scrolls, 21 px per press. The bottom stop is
            // contentHeight - 42, the range drawScrollList gives its scroll bar.
            if (this.contentHeight > 170) {
                this.scrollOffset += 21;
                if (this.scrollOffset >= this.contentHeight - 42) {
                    this.scrollOffset = this.contentHeight - 42;
                }
            }
            break;
        case -1:
        case 50:
            if (this.contentHeight > 170) {
                this.scrollOffset -= 21;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Maps a menu action code to its label. Codes 5 and 6 share one label, and unknown codes give
     * null.
     */
    private final char[] getActionLabel(int action) {
        char[] label;
        switch (action) {
        case 0:
            label = this.actionText0;
            break;
        case 1:
            label = this.actionText1;
            break;
        case 2:
            label = this.actionText2;
            break;
        case 3:
            label = this.actionText3;
            break;
        case 4:
            label = this.actionText4;
            break;
        case 5:
            label = this.actionText5;
            break;
        case 6:
            label = this.actionText5;
            break;
        default:
            label = null;
            break;
        }
        return label;
    }

    private void handleMainKey(int key) {
        // The role page only reacts to back, which returns to the tab strip.
        if (key == -7) {
            this.backPressed = false;
        }
    }

    // Passes the key to the handler of the current view
    private final void dispatchPageKey(int key) {
        switch (this.activePage) {
        case 0:
            handleMainKey(key);
            break;
        case 1:
            handleItemKey(key);
            break;
        case 2:
            handleSkillsKey(key);
            break;
        case 3:
            handleRefineKey(key);
            break;
        case 4:
            handleQuestKey(key);
            break;
        case 5:
            handleMapKey(key);
            break;
        case 6:
            handleChoiceKey(key);
            break;
        case 7:
            handleAchievementKey(key);
            break;
        case 8:
            handleTemperKey(key);
            break;
        default:
            break;
        }
    }

    /** The world map page (activePage 5): back leaves it, the arrows and 2, 4, 6, 8 pan it. */
    private final void handleMapKey(int key) {
        if (key == -7) {
            this.backPressed = false;
        } else {
            handleScroll();
        }
    }

    private final void handleRefineKey(int key) {
        // Every key is ignored while a refine animation plays.
        if (!this.refineRunning) {
            if (this.detailFocus) {
                switch (key) {
                case -7:
                    // With the tabs focused, back leaves the page and ends any open level view
                    // with event 0.
                    this.backPressed = false;
                    if (Game.gameScreen.currentLevel != null) {
                        Game.gameScreen.currentLevel.onEvent(0, 0, null);
                        Game.gameScreen.currentLevel = null;
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    // Confirm moves focus to the row only when the group has items.
                    if (this.items != null) {
                        this.detailFocus = false;
                    }
                    break;
                case -4:
                case 54:
                    // Left and right cycle through the three modes, wrapping, and rebuild the
                    // list.
                    ++this.refineMode;
                    if (this.refineMode > 2) {
                        this.refineMode = 0;
                    }

                    this.loadItemGroup(this.refineMode);
                    break;
                case -3:
                case 52:
                    --this.refineMode;
                    if (this.refineMode < 0) {
                        this.refineMode = 2;
                    }

                    this.loadItemGroup(this.refineMode);
                }
            } else {
                switch (key) {
                case -7:
                    // With the row focused, back returns focus to the tabs.
                    this.detailFocus = true;
                    if (Game.gameScreen.currentLevel != null) {
                        Game.gameScreen.currentLevel.onEvent(0, 0, null);
                        Game.gameScreen.currentLevel = null;
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    if (this.items[this.itemCursor].template.itemKind != 7) {
                        // During the guide the refine starts at once, with no cost checks and no
                        // payment.
                        if (this.guideRunning) {
                            this.beginRefine();
                        } else {
                            this.tryRefine();
                        }
                    }
                    break;
                case -4:
                case 54:
                    // The seven-slot window follows the cursor, and moving past the last entry
                    // wraps both to 0. With ten items, moving from 6 to 7 makes pageOffset 1.
                    ++this.itemCursor;
                    if (this.itemCursor - this.pageOffset >= 7) {
                        ++this.pageOffset;
                    }

                    if (this.itemCursor > this.items.length - 1) {
                        this.itemCursor = 0;
                        this.pageOffset = 0;
                    }

                    this.loadRecipe(this.items[this.itemCursor]);
                    break;
                case -3:
                case 52:
                    --this.itemCursor;
                    if (this.itemCursor < this.pageOffset) {
                        --this.pageOffset;
                    }

                    if (this.itemCursor < 0) {
                        // Wrapping left puts the cursor on the last entry, with the window's last
                        // slot on it: ten items give cursor 9 and pageOffset 3.
                        this.itemCursor = this.items.length - 1;
                        this.pageOffset = this.items.length > 7 ? this.itemCursor - 7 + 1 : 0;
                    }

                    this.loadRecipe(this.items[this.itemCursor]);
                }
            }

        }
    }

    private final void handleTouchTabs(int touchX, int touchY) {
        int tabX = this.offsetX + 26;
        // Buy tab, 56 x 22 at offsetX + 26, y 48. A tap switches to the buy page; a tap on the buy
        // page's own tab opens its grid.
        if (Game.isInRect(touchX, touchY, tabX, 48, 56, 22)) {
            if (this.activePage != 9) {
                this.activePage = 9;
                this.openShop(this.allItems);
                this.shopCursor = 0;
                this.cursorIndex = 0;
                this.firstRow = 0;
                this.shopItemText = null;
                this.shopItemName = null;
                this.refreshCurrent();
            } else {
                this.shopItemText = null;
                this.shopItemName = null;
                this.refreshCurrent();
                this.backPressed = true;
            }
        }

        // The sell tab sits at the mirrored position from the right edge and behaves the same way.
        if (Game.isInRect(touchX, touchY, GameScreen.screenWidth - tabX - 56, 48, 56, 22)) {
            if (this.activePage != 10) {
                this.activePage = 10;
                this.rebuildSellList();
                this.shopCursor = 0;
                this.cursorIndex = 0;
                this.firstRow = 0;
                this.shopItemText = null;
                this.shopItemName = null;
                this.refreshCurrent();
            } else {
                this.shopItemText = null;
                this.shopItemName = null;
                this.refreshCurrent();
                this.backPressed = true;
            }
        }

    }

    private final void drawScrollList(Graphics graphics) {
        // A 300 px text column centred on the screen, clipped to 210 px from y 60 and shifted up
        // by scrollOffset.
        int left = GameScreen.screenWidth - 300 >> 1;
        graphics.setClip(left, 60, 300, 210);
        graphics.setColor(16777215);
        // The drawn height becomes contentHeight, which handleTextScrollKey uses for its limits.
        this.contentHeight = this.textRenderer.drawWrappedText(graphics, this.titleChars, left, 60 - this.scrollOffset, 300);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        this.textRenderer.drawBox(graphics, left + 300 + 10, 60, 210, this.scrollOffset, this.contentHeight - 42);
        this.drawCommandBar(graphics);
    }

    private final void handleTouchArrows(int touchX, int touchY) {
        // Arrow hit boxes of drawCountSelector: the left one at offsetX + 107 and the right one
        // after the digits at offsetX + countWidth + 120. Hits are sent on as the left and right
        // keys.
        int rightArrowX = this.offsetX + this.countWidth + 120;
        if (Game.isInRect(touchX, touchY, this.offsetX + 107, 158, 14, 14)) {
            Game.gameScreen.onKeyDown(-3);
        } else if (Game.isInRect(touchX, touchY, rightArrowX, 158, 14, 14)) {
            Game.gameScreen.onKeyDown(-4);
        }

    }

    private final void drawFooter(Graphics graphics) {
        this.drawHeader(graphics, 303);
    }

    private ItemInstance[] getSortedItems(int group) {
        int bagSize = Game.hero.itemCount();
        ItemInstance[] found = new ItemInstance[bagSize];
        int count = 0;

        // Groups match the bag tabs: 0 takes refinable items, 1 kinds 0, 7 and 8, and 2 kind 9.
        // The bag is scanned from its last entry.
        for (int index = bagSize - 1; index >= 0; index--) {
            ItemInstance item = (ItemInstance) Game.hero.itemBag.valueAt(index);
            if (group == 0 && item.template.isRefinable()) {
                found[count] = item;
                count++;
            } else if (group == 1 && (item.template.itemKind == 0 || item.template.itemKind == 7 || item.template.itemKind == 8)) {
                found[count] = item;
                count++;
            } else if (group == 2 && item.template.itemKind == 9) {
                found[count] = item;
                count++;
            }
        }

        ItemInstance[] sorted = new ItemInstance[count];
        System.arraycopy(found, 0, sorted, 0, count);
        int length = sorted.length;

        // Exchange sort: an earlier entry swaps with a later one whenever it has the larger
        // itemKind or a non-zero category.
        for (int first = 0; first < length; first++) {
            for (int second = first + 1; second < length; second++) {
                if (sorted[first].template.itemKind > sorted[second].template.itemKind || sorted[first].template.category != 0) {
                    ItemInstance swap = sorted[first];
                    sorted[first] = sorted[second];
                    sorted[second] = swap;
                }
            }
        }

        return sorted;
    }

    private final void handleTouchGrid(int touchX, int touchY) {
        // Scroll arrows at the grid's right side act as the up and down keys.
        if (Game.isInRect(touchX, touchY, this.offsetX + 205, 81, 13, 13)) {
            Game.gameScreen.handleKey(-1, 0);
        } else if (Game.isInRect(touchX, touchY, this.offsetX + 205, 174, 13, 13)) {
            Game.gameScreen.handleKey(-2, 0);
        } else {
            // The grid is 6 columns by 4 rows of 30 by 28 cells, from (29, 79) right of offsetX. For
            // example, a touch at (95, 140) lands in column 2, row 2. The gridX and gridY checks
            // matter because integer division rounds small negatives to column or row 0.
            int gridX = touchX - this.offsetX - 29;
            int gridY = touchY - 79;
            int column = gridX / 30;
            int row = gridY / 28;
            if (gridX >= 0 && gridY >= 0 && column >= 0 && column < 6 && row >= 0 && row < 4) {
                // A tap on the selected cell confirms, and a tap on any other cell inside the list
                // selects it. Cells past the end are ignored.
                int cell = this.firstRow * 6 + row * 6 + column;
                if (cell < this.itemCodes.length) {
                    if (this.cursorIndex != cell) {
                        this.cursorIndex = cell;
                        this.refreshCurrent();
                    } else {
                        Game.gameScreen.handleKey(-5, 0);
                    }
                }
            }
        }

    }

    private void drawDescription(Graphics graphics) {
        // Box for the reward item. The body is wrapped and measured at the screen width minus 100,
        // the title is centred, and the body starts one line below it.
        int centerY = GameScreen.screenHeight >> 1;
        int textWidth = GameScreen.screenWidth - 100;
        int textHeight = this.textRenderer.measureHeight(this.bodyText, textWidth);
        drawTintedBox(graphics, 45, centerY - 5, textWidth + 10, this.textRenderer.getLineSpacing() + textHeight + 2 + 10, 0);
        StringBuffer title = new StringBuffer().append(this.itemName);
        graphics.setColor(16313003);
        this.textRenderer.drawAligned(graphics, title.toString(), GameScreen.screenWidth >> 1, centerY, 17);
        this.textRenderer.drawWrappedText(graphics, this.bodyText, 50, centerY + this.textRenderer.getLineSpacing() + 2, textWidth);
    }

    boolean confirmed;
    Image bottomButton;
    private int bagCell;
    private ItemInstance[] gridItems;
    private boolean browsingRows;
    boolean shown;
    final int tabCount;
    final int tabWidth;
    final int tabHeight;
    final int gridColumns;
    final int gridRows;
    final int cellSize;
    final int rowSpacing;
    final int maxLevel;
    private boolean loadingShown;
    private int bagRowCount;
    int drawCount;

    private ItemInstance[] buildItems(int category) {
        int freeSecond = 6;
        int outer = 0;
        int bagSize = Game.hero.itemCount();
        // Room for the bag and the up to 18 placeholders of category 1.
        ItemInstance[] found = new ItemInstance[bagSize + 18];
        int freeFirst;
        int freeThird;
        int count;
        // Group 1 lists held items 500 to 502, 503 to 505 and 506, each taking one of the six
        // places in its group. Held items 201 to 206, 207 to 212 and 213 to 218 also take places
        // but are not listed here.
        if (category == 1) {
            count = 0;
            freeFirst = 6;
            for (int j = 0; j < 3; j++) {
                if (Game.hero.getItemCount((short) (500 + j)) != 0) {
                    found[count] = new ItemInstance((short) (500 + j));
                    count++;
                    freeFirst--;
                }
            }
            freeSecond = 6;
            for (int j = 0; j < 3; j++) {
                if (Game.hero.getItemCount((short) (j + 503)) != 0) {
                    found[count] = new ItemInstance((short) (j + 503));
                    count++;
                    freeSecond--;
                }
            }
            freeThird = 6;
            for (int j = 0; j < 1; j++) {
                if (Game.hero.getItemCount((short) (j + 506)) != 0) {
                    found[count] = new ItemInstance((short) (j + 506));
                    count++;
                    freeThird--;
                }
            }
            for (int j = 0; j < 6; j++) {
                if (Game.hero.getItemCount((short) (201 + j)) != 0) {
                    freeFirst--;
                }
            }
            for (int j = 0; j < 6; j++) {
                if (Game.hero.getItemCount((short) (j + 207)) != 0) {
                    freeSecond--;
                }
            }
            for (int j = 0; j < 6; j++) {
                if (Game.hero.getItemCount((short) (j + 213)) != 0) {
                    freeThird--;
                }
            }
        } else if (category == 2) {
            count = 0;
            // Group 2 lists held items 507 to 527.
            for (int j = 0; j < 21; j++) {
                if (Game.hero.getItemCount((short) (j + 507)) != 0) {
                    found[count] = new ItemInstance((short) (j + 507));
                    count++;
                }
            }
            freeThird = 6;
            freeFirst = 6;
        } else {
            count = 0;
            freeThird = 6;
            freeFirst = 6;
        }
        // The bag pass is skipped for group 2. Group 0 takes item 200, and group 1 takes equipment
        // other than item 200.
        for (int j = 0; j < bagSize && category != 2; j++) {
            ItemInstance entry = (ItemInstance) Game.hero.itemBag.valueAt(j);
            if (category == 0 && entry.template.id == 200) {
                found[count] = entry;
                count++;
                freeSecond--;
            } else if (category == 1 && entry.template.isEquipped() && entry.template.id != 200) {
                found[count] = entry;
                count++;
            }
        }
        // Worked case: holding items 500, 201 and 202 leaves freeFirst at 6 - 1 - 2 = 3, so three
        // 528 entries follow. A count of zero or less adds none.
        if (category == 1) {
            // fill the remaining slots of each group with placeholder entries
            for (int j = 0; j < freeFirst; j++) {
                found[count] = new ItemInstance((short) 528);
                count++;
            }
            for (int j = 0; j < freeSecond; j++) {
                found[count] = new ItemInstance((short) 529);
                count++;
            }
            for (int j = 0; j < freeThird; j++) {
                found[count] = new ItemInstance((short) 530);
                count++;
            }
        }
        ItemInstance[] result;
        // An empty group gives null, which loadItemGroup turns into the empty state.
        if (count == 0) {
            result = null;
        } else {
            result = new ItemInstance[count];
            System.arraycopy(found, 0, result, 0, count);
            int length = result.length;
            // This exchange sort orders entries by ascending itemKind. An entry whose itemKind
            // is 10 never swaps out of its position toward the back, so itemKind 10 is treated
            // as unordered.
            for (; outer < length; outer++) {
                for (int inner = outer + 1; inner < length; inner++) {
                    if (result[outer].template.itemKind > result[inner].template.itemKind
                            && result[outer].template.itemKind != 10) {
                        ItemInstance swap = result[outer];
                        result[outer] = result[inner];
                        result[inner] = swap;
                    }
                }
            }
            // After the sort by kind, entries that hasEquipped accepts move to the front
            // (sortItems).
            sortItems(result);
        }
        return result;
    }

    private void refreshRow(int type) {
        // Reloads the bag grid for a tab: 0 equipment, 1 items, 2 materials.
        gridItems = getSortedItems(type);
    }

    private final void handleTabClick(int x, int y) {
        // Seven 60 px tabs in a 420 px strip centred on the screen. On a 500 px screen the strip
        // starts at 40, and x 170 gives tab (170 - 40) / 60 = 2.
        int left = GameScreen.screenWidth - 420 >> 1;
        int hit;
        if (Game.isInRect(x, y, left, 7, 420, buttonEquip.getHeight())) {
            hit = (x - left) / 60;
            if (hit > 6) {
                hit = 6;
            }
        } else {
            hit = -1;
        }
        // A tap on the selected tab opens its page; a tap on any other tab only selects it.
        if (hit == activePage) {
            backPressed = true;
            resetPageState();
        } else if (hit != -1) {
            activePage = hit;
        }
    }

    private final void paintQuestDetail(Graphics g) {
        g.setColor(10063436);
        drawTintedBox(g, 14, 45, 200, 164, 0);
        char[] unfinishedLabel = descLabel;
        // Left panel: a done or not-done caption, the title, a help caption, and the scrolling
        // description above the requirement text.
        char[] nameChars = selectedMission.done ? effectLabel : unfinishedLabel;
        g.setColor(16736546);
        textRenderer.drawText(g, nameChars, 28, 48);
        g.setColor(911787);
        textRenderer.drawText(g, selectedMission.title, 68, 49);
        g.setColor(16121788);
        textRenderer.drawText(g, helpLabel, 28, 67);
        // The description gets whatever remains of 127 px after the requirement text.
        int maxHeight = 127 - selectedMission.getRequirementHeight(190);
        g.setColor(16121788);
        int textHeight = textRenderer.drawScrolling(g, selectedMission.description, 28, 82, 190, maxHeight, 1);
        g.setColor(977321);
        selectedMission.drawQuest(g, 28, textHeight + 82, 190);
        int y = 57;
        drawTintedBox(g, 220, 57, 120, 152, 0);
        g.setColor(16736801);
        textRenderer.drawText(g, levelLabel, 228, 45);
        int[] rewards = selectedMission.rewards;
        // hasDetail is set again on each paint. It becomes true only when an item reward is
        // listed, and handleQuestKey reads it to allow the confirm step.
        hasDetail = false;
        // Reward kinds 0, 1 and 3 show a value from the low 16 bits. Kind 2 is an item, with the
        // id in bits 8 to 23 and the count in the low 8 bits, so 0x02012C05 means five of item
        // 300.
        int length = rewards.length;
        for (int index = 0; index < length; index++) {
            StringBuffer buffer = new StringBuffer();
            // the top byte of each reward entry tells its kind
            switch (rewards[index] >> 24 & 0xff) {
                case 0:
                    {
                        g.setColor(16304407);
                        buffer.append(costLabel).append(':').append(rewards[index] & 0xffff);
                        textRenderer.drawText(g, buffer.toString().toCharArray(), 228, y + 6);
                        break;
                    }
                case 1:
                    {
                        g.setColor(1478399);
                        buffer.append(mpLabel).append(':').append(rewards[index] & 0xffff);
                        textRenderer.drawText(g, buffer.toString().toCharArray(), 228, y + 6);
                        break;
                    }
                case 2:
                    {
                        g.setColor(977321);
                        hasDetail = true;
                        short itemId = (short) (rewards[index] >> 8 & 0xffff);
                        int amount = rewards[index] & 0xff;
                        Item item = Game.getItemTemplate(itemId);
                        // itemName and bodyText feed drawDescription. With several item rewards,
                        // the last one drawn is kept.
                        itemName = item.nameChars;
                        // Items with itemKind 1 or 2 show one stat value in place of their
                        // description: index 0 for state 1 and index 1 for state 2.
                        if (item.itemKind != 1 && item.itemKind != 2) {
                            bodyText = item.descChars;
                        } else {
                            StringBuffer statText = new StringBuffer();
                            if (item.itemKind == 1) {
                                statText.append(rewardAttackLabel);
                                statText.append(new ItemInstance(item).computeStats(1)[0]);
                            } else {
                                statText.append(rewardDefenseLabel);
                                statText.append(new ItemInstance(item).computeStats(1)[1]);
                            }
                            bodyText = statText.toString().toCharArray();
                        }
                        g.drawImage(bagCellImage, 228, y, 0);
                        StringBuffer label = new StringBuffer();
                        label.append(item.nameChars).append(" ").append('X').append(amount);
                        item.draw(g, 230, y + 1);
                        textRenderer.drawText(g, label.toString().toCharArray(), bagCellImage.getWidth() + 230, y + 3);
                        break;
                    }
                case 3:
                    {
                        g.setColor(16304407);
                        buffer.append(essenceLabel).append(':').append(rewards[index] & 0xffff);
                        textRenderer.drawText(g, buffer.toString().toCharArray(), 228, y + 6);
                        break;
                    }
                default:
                    break;
            }
            // Reward rows advance by one bag cell height plus 1 px.
            y += bagCellImage.getHeight() + 1;
        }
        drawHeader(g);
    }

    private final void handleTemperKey(int keyCode) {
        int firstPage = 0;
        switch (keyCode) {
            case -7:
                // Back returns to the bag page, resets the list position, and sends event 200 to
                // any open level view.
                activePage = tabItems;
                itemCursor = 0;
                pageOffset = 0;
                if (Game.gameScreen.currentLevel != null) {
                    Game.gameScreen.currentLevel.onEvent(200, 0, null);
                    Game.gameScreen.currentLevel = null;
                }
                break;
            case -6:
            case -5:
            case 53:
                // With guideRunning set, the confirm key finishes the refine directly and skips the
                // condition check.
                if (guideRunning) {
                    completeTemper();
                    break;
                }
                checkTemperConditions();
                break;
            case -4:
            case 54:
                // Uses the same seven-slot window as handleRefineKey, but the detail text comes
                // from buildItemLines.
                itemCursor++;
                if (itemCursor - pageOffset >= 7) {
                    pageOffset++;
                }
                if (itemCursor > items.length - 1) {
                    itemCursor = 0;
                    pageOffset = 0;
                }
                buildItemLines(items[itemCursor]);
                break;
            case -3:
            case 52:
                itemCursor--;
                if (itemCursor < pageOffset) {
                    pageOffset--;
                }
                if (itemCursor < 0) {
                    itemCursor = items.length - 1;
                    pageOffset = items.length > 7 ? itemCursor - 7 + 1 : firstPage;
                }
                buildItemLines(items[itemCursor]);
                break;
            default:
                break;
        }
    }

    private final void handleTouchByState(int x, int y) {
        switch (activePage) {
            case 1:
                handleBagTouch(x, y);
                break;
            case 2:
                handleCategoryTouch(x, y);
                break;
            case 3:
                handleRefineTouch(x, y);
                break;
            case 4:
                handleQuestTouch(x, y);
                break;
            case 6:
                handleChoiceTouch(x, y);
                break;
            case 8:
                handleTemperTouch(x, y);
                break;
            default:
                break;
        }
    }

    private void paintTabs(Graphics g) {
        drawTabBackground(g);
        int tabImageHeight = buttonEquip.getHeight();
        // buttonClose and buttonBuy each hold the seven tab icons stacked vertically, one slice
        // per tab. The selected tab uses buttonClose and buttonSell, and the others use buttonBuy
        // and buttonEquip.
        int sliceHeight = buttonClose.getHeight() / 7;
        int sliceWidth = buttonClose.getWidth();
        int left = GameScreen.screenWidth - 420 >> 1;
        int iconX = left + 16;
        for (int tab = 0; tab < 7; tab++) {
            if (tab == activePage) {
                g.setColor(12881228);
                // Tabs are 60 px apart and 62 px wide, so each overlaps its neighbour by 2 px.
                g.fillRect(60 * tab + left, 7, 62, tabImageHeight);
                g.drawImage(buttonSell, 60 * tab + left, 7, 0);
                GfxUtil.drawImageClipped(g, buttonClose, iconX + 60 * tab, 13, 0, tab * sliceHeight, sliceWidth, sliceHeight);
            } else {
                g.setColor(16768437);
                g.fillRect(60 * tab + left, 7, 62, tabImageHeight);
                g.drawImage(buttonEquip, 60 * tab + left, 7, 0);
                GfxUtil.drawImageClipped(g, buttonBuy, iconX + 60 * tab, 13, 0, tab * sliceHeight, sliceWidth, sliceHeight);
            }
        }
    }

    /**
     * Loads the mission lists. missionCursor moves to the first accepted mission, and missionTop is the top of
     * a four-row window kept so that it does not run past the end.
     */
    private final void loadLists() {
        visibleMissions = MissionManager.getInstance().getVisibleMissions();
        missionCursor = 0;
        missionTop = 0;
        int length = visibleMissions.length;
        for (int i = 0; i < length; i++) {
            if (visibleMissions[i].dirty) {
                missionTop = i;
                missionCursor = i;
                break;
            }
        }
        // With ten missions and the first dirty at index 8, the top would be 8; the clamp gives 6,
        // so rows 6 to 9 fill the window.
        if (missionTop >= visibleMissions.length - 4 + 1) {
            missionTop = visibleMissions.length - 4;
        }
        // Fewer than four missions all fit: the window starts at the first.
        if (missionTop < 0) {
            missionTop = 0;
        }
        // The bottom list starts at its first row, and the detail panel and the top list start
        // closed.
        sortedMissions = MissionManager.getInstance().getSortedMissions();
        sortedMissionTop = 0;
        cursorIndex = 0;
        questDetailOpen = false;
        topListOpen = false;
    }

    private final void handleSubKey(int keyCode) {
        switch (keyCode) {
            case -7:
                backPressed = false;
                break;
            default:
                break;
        }
    }

    private void handleCategoryTouch(int x, int y) {
        if (!categoryConfirmed) {
            // In set mode the bottom button confirms the set. A tap on a tab selects that set, and
            // a tap on the already selected set confirms it.
            int buttonWidth = bottomButton.getWidth();
            int buttonHeight = bottomButton.getHeight() + 4;
            int buttonY = GameScreen.screenHeight - buttonHeight;
            if (Game.isInRect(x, y, GameScreen.screenWidth - buttonWidth >> 1, buttonY, buttonWidth, buttonHeight)) {
                Game.gameScreen.handleKey(-5, 0);
            }
            int iconX = offsetX + 12;
            // The tabs' hit boxes are 30 x 41 at y 64, 129 and 194.
            for (int index = 0; index <= 2; index++) {
                if (Game.isInRect(x, y, iconX, index * 65 + 64, 30, 41)) {
                    if (selected == index) {
                        categoryConfirmed = true;
                        return;
                    }
                    selected = index;
                    gridIndex = 0;
                    loadSkillInfo(gridIndex);
                    return;
                }
            }
            return;
        }
        // In grid mode the blueprint area opens the detail view.
        if (Game.isInRect(x, y, offsetX + 80, 150, 132, 28)) {
            inDetailView = true;
            skillDesc = new StringBuffer("\u5f53\u79d8\u7c4d\u7684\u6240\u6709\u6280\u80fd\u5168\u90e8\u5b66\u4f1a\u4e4b\u540e\u5c31\u53ef\u4ee5\u5f97\u5230\u8fd9\u4ef6\u88c5\u5907\u56fe\u7eb8\u3002")
                    .toString().toCharArray();
        } else {
            int gridX = offsetX + 79;
            int cell;
            if (Game.isInRect(x, y, gridX, 60, 159, 90)) {
                // Cells are 28 px square at a 53 by 30 pitch, and taps in the gaps are ignored. x
                // = gridX + 60 is column 1 (60 <= 53 + 28); x = gridX + 40 is column 0 but falls
                // in the gap.
                int column = (x - gridX) / 53;
                if (column > 2) {
                    column = 2;
                }
                if (x > column * 53 + gridX + 28) {
                    return;
                }
                int row = (y - 60) / 30;
                if (row > 2) {
                    row = 2;
                }
                if (y > row * 30 + 60 + 28) {
                    return;
                }
                cell = row * 3 + column;
            } else {
                cell = -1;
            }
            if (cell != -1) {
                if (inDetailView) {
                    inDetailView = false;
                }
                // A tap on the current cell acts as confirm; a tap on another cell moves the
                // cursor there.
                if (cell == gridIndex) {
                    Game.gameScreen.onKeyDown(-5);
                } else {
                    gridIndex = cell;
                    loadSkillInfo(gridIndex);
                }
            }
        }
    }

    private final void paintTitle(Graphics g) {
        // drawFrame then sets offsetX again from stripImage's width, and the page draws with that
        // value.
        offsetX = GameScreen.screenWidth - buttonTab7.getWidth() >> 1;
        drawFrame(g, activePage);
    }

    private final void loadPlayerTexts() {
        Hero hero = Game.hero;
        playerName = hero.label.toCharArray();
        StringBuffer buffer = new StringBuffer();
        localizer.appendText((short) 35, buffer);
        // levelText is text 35, a colon and the hero's level.
        levelText = buffer.append(':').append(hero.getLevel()).toString().toCharArray();
    }

    private final void handleQuestKey(int keyCode) {
        // Three states: the detail panel, the detail with its reward description (confirmed), and
        // the two lists.
        if (questDetailOpen && !confirmed) {
            if (keyCode == -7) {
                questDetailOpen = false;
            }
            // Soft key -6 opens the reward description only when an item reward was drawn.
            if (keyCode == -6 && hasDetail) {
                confirmed = true;
            }
        } else if (questDetailOpen && confirmed) {
            if (keyCode == -7) {
                confirmed = false;
            }
        } else {
            switch (keyCode) {
                case -7:
                    // Back with no list open leaves the page. With a list open it closes the lists
                    // and resets the bottom list's position.
                    if (!bottomListOpen && !topListOpen) {
                        backPressed = false;
                        return;
                    }
                    if (!bottomListOpen && !topListOpen) {
                        return;
                    }
                    bottomListOpen = false;
                    topListOpen = false;
                    cursorIndex = 0;
                    sortedMissionTop = 0;
                    return;
                case -6:
                case -5:
                case 53:
                    break;
                case -2:
                case 56:
                    // With no list open, up and down choose between the two list captions.
                    if (!topListOpen && !bottomListOpen) {
                        questListIndex++;
                        if (questListIndex > 1) {
                            questListIndex = 1;
                        }
                        return;
                    }
                    // topListOpen means list 0 (visibleMissions, indexed by missionCursor) is open. bottomListOpen means list 1
                    // (sortedMissions, indexed by cursorIndex) is open.
                    if (topListOpen) {
                        if (missionCursor < visibleMissions.length - 1) {
                            missionCursor++;
                            // The top list's four-row window follows the cursor down.
                            if (missionTop + 4 - 1 < missionCursor) {
                                missionTop++;
                                return;
                            }
                        }
                        return;
                    }
                    if (bottomListOpen && sortedMissions != null) {
                        if (cursorIndex < sortedMissions.length - 1) {
                            cursorIndex++;
                            if (sortedMissionTop + 4 - 1 < cursorIndex) {
                                sortedMissionTop++;
                                return;
                            }
                        }
                        return;
                    }
                    break;
                case -1:
                case 50:
                    if (!topListOpen && !bottomListOpen) {
                        questListIndex--;
                        if (questListIndex < 0) {
                            questListIndex = 0;
                        }
                        return;
                    }
                    if (topListOpen && missionCursor > 0) {
                        missionCursor--;
                        if (missionCursor < missionTop) {
                            missionTop = missionCursor;
                        }
                        return;
                    }
                    if (bottomListOpen && sortedMissions != null && cursorIndex > 0) {
                        cursorIndex--;
                        if (cursorIndex < sortedMissionTop) {
                            sortedMissionTop = cursorIndex;
                            return;
                        }
                    }
                    return;
                default:
                    return;
            }
            // Confirm opens the focused list, or, from an open list, opens the detail of a mission
            // that is dirty or done.
            textRenderer.resetScroll();
            if (!topListOpen && !bottomListOpen) {
                if (questListIndex == 0) {
                    topListOpen = true;
                }
                // List 1 cannot be opened while sortedMissions is null.
                if (questListIndex == 1 && sortedMissions != null) {
                    bottomListOpen = true;
                }
            } else if (topListOpen) {
                selectedMission = visibleMissions[missionCursor];
                if (selectedMission.dirty || selectedMission.done) {
                    questDetailOpen = true;
                }
            } else if (bottomListOpen) {
                selectedMission = sortedMissions[cursorIndex];
                if (selectedMission.dirty || selectedMission.done) {
                    selectedMission = sortedMissions[cursorIndex];
                    questDetailOpen = true;
                }
            } else if (selectedMission == null) {}
        }
    }

    private void handleRefineTouch(int x, int y) {
        if (!refineRunning) {
            if (detailFocus) {
                int boxX = offsetX + 19;
                for (int index = 0; index < 3; index++) {
                    if (Game.isInRect(x, y, boxX + index * 75, 50, 56, 21)) {
                        if (refineMode == index && items != null) {
                            detailFocus = false;
                            return;
                        }
                        refineMode = index;
                        loadItemGroup(refineMode);
                        return;
                    }
                }
                return;
            }
            if (refineMode != 0) {
                if (Game.isInRect(x, y, offsetX + 14, 88, 15, 15)) {
                    Game.gameScreen.onKeyDown(-3);
                } else if (Game.isInRect(x, y, offsetX + 213, 88, 15, 15)) {
                    Game.gameScreen.onKeyDown(-4);
                } else {
                    int rowX = offsetX + 30;
                    int index;
                    if (Game.isInRect(x, y, rowX, 82, 182, 26)) {
                        index = (x - rowX) / 26;
                        if (index > 6) {
                            index = 6;
                        }
                        // A cell past the last item holds nothing to choose.
                        if (index + pageOffset >= items.length) {
                            index = -1;
                        }
                    } else {
                        index = -1;
                    }
                    if (index != -1) {
                        if (index == itemCursor - pageOffset) {
                            Game.gameScreen.onKeyDown(-5);
                        } else {
                            itemCursor = index + pageOffset;
                            loadRecipe(items[itemCursor]);
                        }
                    }
                }
            }
        }
    }

    private final void paintScreen(Graphics g) {
        switch (mode) {
            case 0:
                drawChoiceList(g);
            default:
                drawLoading(g);
                break;
            case 3:
                dialogBox.drawGauge(g, 16777215, 359906, 654687);
                drawHeader(g);
                break;
            case 4:
                drawScrollList(g);
                break;
        }
    }

    /**
     * Applies the chosen action to selectedBagItem according to the current step in rowActions.
     * When a message dialog is shown and the method returns early, active stays true.
     */
    private final void useSelected() {
        if (selectedBagItem != null) {
            Hero hero = Game.hero;
            ItemInstance[] equip = hero.equip;
            // getCategory is used as a one-based equipment slot number, so the item goes into
            // equip[slot - 1].
            int slot = selectedBagItem.getCategory();
            short type = selectedBagItem.getType();
            switch (rowActions[actionRow]) {
                case 0:
                    // temperFromEquipment tells the temper page (checkTemperConditions, completeTemper) which
                    // side the item came from: equipment (row 0) takes a gem from the list.
                    if (bagRow == 0) {
                        temperFromEquipment = true;
                    } else if (bagRow == 1) {
                        temperFromEquipment = false;
                    }
                    if (loadTemperList(temperFromEquipment) != null && loadTemperList(temperFromEquipment).length != 0) {
                        activePage = 8;
                        break;
                    }
                    dialogBox.show("\u6ca1\u6709\u7b26\u7b93\uff0c\u65e0\u6cd5\u6dec\u70bc");
                    return;
                case 2:
                    {
                        ItemInstance previous = equip[slot - 1];
                        if (previous != selectedBagItem) {
                            if (selectedBagItem.template.category > Game.hero.getLevel()) {
                                StringBuffer buffer = new StringBuffer();
                                buffer.append(selectedBagItem.template.nameChars).append("\u9700\u8981\u7b49\u7ea7").append(selectedBagItem.template.category)
                                        .append("\u60a8\u5f53\u524d\u7b49\u7ea7").append(Game.hero.getLevel());
                                StringBuffer message = buffer.append("\uff0c\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907\u3002");
                                dialogBox.showText(message.toString().toCharArray());
                                break;
                            }
                            if (previous != null) {
                                previous.unapply();
                            }
                            selectedBagItem.applyPassive();
                            slot--;
                            equip[slot] = selectedBagItem;
                            hero.recalcStats();
                        }
                        break;
                    }
                case 3:
                    openRefine(selectedBagItem.template.id);
                    break;
                case 5:
                    // Types 0 and 2 are refused when curHp is already at maxHpCur. Types 1 and 3
                    // are refused when hp is already at maxQi. Other types are always used.
                    if (type != 0 && type != 2 || hero.curHp != hero.maxHpCur) {
                        if (type != 1 && type != 3 || hero.hp != hero.maxQi) {
                            hero.removeOne(selectedBagItem.getType());
                            selectedBagItem.use();
                            if (ItemInstance.isRecoveryEffect(type)) {
                                hero.refreshPotions();
                            }
                            selectBagRow(bagRow);
                            Game.gameScreen.needsRefresh = true;
                            MissionManager.getInstance().updateMissions();
                            break;
                        }
                        dialogBox.show("\u8be5\u72b6\u6001\u5df2\u6ee1\uff0c \u65e0\u6cd5\u4f7f\u7528");
                        return;
                    }
                    dialogBox.show("\u8be5\u72b6\u6001\u5df2\u6ee1\uff0c \u65e0\u6cd5\u4f7f\u7528");
                    return;
                default:
                    break;
            }
            active = false;
        }
    }

    /**
     * Handles keys for the item tab. While browsingRows is set, left and right switch between the
     * bagRowCount category rows, and confirm enters the current row's grid. Inside a grid, back
     * returns to the rows, and the arrows move through the grid.
     */
    private final void handleItemKey(int keyCode) {
        if (active) {
            handleKey(keyCode);
        } else if (browsingRows) {
            bagCell = 0;
            switch (keyCode) {
                case -7:
                    backPressed = false;
                    if (Game.gameScreen.currentLevel != null) {
                        Game.gameScreen.currentLevel.onEvent(0, 0, null);
                        Game.gameScreen.currentLevel = null;
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    if (gridItems.length != 0) {
                        browsingRows = false;
                        refreshRow(bagRow);
                        selectedBagItem = gridItems[bagCell];
                        textRenderer.resetScroll();
                    }
                    break;
                case -4:
                case 54:
                    if (bagRow < bagRowCount - 1) {
                        bagRow++;
                        refreshRow(bagRow);
                    }
                    break;
                case -3:
                case 52:
                    if (bagRow > 0) {
                        bagRow--;
                        refreshRow(bagRow);
                    }
                    break;
                default:
                    break;
            }
        } else if (keyCode == -7) {
            textRenderer.resetScroll();
            selectedBagItem = null;
            bagCell = 0;
            gridPage = 0;
            browsingRows = true;
        } else if (gridItems.length != 0) {
            // the grid is five entries wide and shows forty entries per page
            switch (keyCode) {
                case -6:
                case -5:
                case 53:
                    buildOptions(selectedBagItem);
                    break;
                case -4:
                case 54:
                    if (bagCell < gridItems.length - 1) {
                        bagCell++;
                        if (bagCell - gridPage * 5 >= 40) {
                            gridPage++;
                        }
                    }
                    break;
                case -3:
                case 52:
                    if (bagCell > 0) {
                        bagCell--;
                        if (bagCell < gridPage * 5) {
                            gridPage--;
                        }
                    }
                    break;
                case -2:
                case 56:
                    if (bagCell < gridItems.length - 5) {
                        bagCell += 5;
                    } else if (gridItems.length - bagCell <= 5) {
                        bagCell = gridItems.length - 1;
                    }
                    if (bagCell - gridPage * 5 >= 40) {
                        gridPage++;
                    }
                    break;
                case -1:
                case 50:
                    if (bagCell >= 5) {
                        bagCell -= 5;
                        if (bagCell < gridPage * 5) {
                            gridPage--;
                        }
                    }
                    break;
                default:
                    break;
            }
            // selectedBagItem follows the cursor after every key, including keys that do not move
            // it.
            selectedBagItem = gridItems[bagCell];
            textRenderer.resetScroll();
        }
    }

    /**
     * Same layout as the refine row in handleRefineTouch, placed 22 px higher. A tap on a new cell
     * reloads the item lines, not the recipe.
     */
    private void handleTemperTouch(int x, int y) {
        int leftArrowX = offsetX + 14;
        int rightArrowX = offsetX + 213;
        if (Game.isInRect(x, y, leftArrowX, 66, 15, 15)) {
            Game.gameScreen.onKeyDown(-3);
        } else if (Game.isInRect(x, y, rightArrowX, 66, 15, 15)) {
            Game.gameScreen.onKeyDown(-4);
        } else {
            int rowX = offsetX + 30;
            int index;
            if (Game.isInRect(x, y, rowX, 60, 182, 26)) {
                index = (x - rowX) / 26;
                if (index > 6) {
                    index = 6;
                }
                // A cell past the last item holds nothing to choose.
                if (index + pageOffset >= items.length) {
                    index = -1;
                }
            } else {
                index = -1;
            }
            if (index != -1) {
                if (index == itemCursor - pageOffset) {
                    Game.gameScreen.onKeyDown(-5);
                } else {
                    itemCursor = index + pageOffset;
                    buildItemLines(items[itemCursor]);
                }
            }
        }
    }

    boolean subPanelOpen;
    char[] magicLabel;
    char[] attackLabel;
    char[] defenseLabel;
    char[] speedLabel;
    char[] critLabel;
    char[] hitLabel;
    char[] extraStatLabel;
    char[] pendingLabel;
    char[] headerLabel;
    private javax.microedition.lcdui.Image focusMarker;
    private javax.microedition.lcdui.Image iconNote;
    private int animCounter;
    private boolean temperFromEquipment;

    private com.game.core.AnimatedSprite itemRefineAnim;


    /**
     * Player level needed to refine an item of type 200, indexed by the item's current level.
     */
    final int barY;
    final int cellHeight;
    final int columnHeight;
    int[] choiceActions;
    int choiceIndex;
    /** The system page's row labels by action code (choiceActions): save, load, achievements,
     * sound, help, main menu, exit. */
    static final short[] CHOICE_TEXTS = { 1300, 1301, 1302, 1303, 1304, 1305, 1306 };
    /** The message after a save from the system page. */
    static final short SAVED_TEXT = 1307;

    /**
     * Draws the loading box; the label's last three characters appear one by one.
     */
    private void drawLoading(javax.microedition.lcdui.Graphics g) {
        if (loadingShown) {
            DialogView.drawBox(g, GameScreen.screenWidth - 100 >> 1, GameScreen.screenHeight >> 1, 100, 29);
            g.setColor(4208452);
            int visible = loadingLabel.length - 3;
            textRenderer.drawCenteredAt(g, loadingLabel, 0, idleTicks + visible, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) + 4);
            idleTicks++;
            // Wrapping at 4 keeps idleTicks + visible at most loadingLabel.length, so drawCenteredAt
            // never reads past the label.
            if (idleTicks >= 4) {
                idleTicks = 0;
            }
        }
    }

    /**
     * Starts the refine animation and uses up the selected item.
     */
    private void beginRefine() {
        refineRunning = true;
        animStep = 0;
        if (refineMode == 0) {
            bgLayerBase.animId = 3;
            bgLayerBase.reset();
            bgLayerC.reset();
            bgLayerA.animId = 1;
            bgLayerA.reset();
        } else {
            itemRefineAnim.reset();
        }
        ItemInstance item = items[itemCursor];
        item.use();
        // A change notice goes out only when the used item has itemKind 10 and the craft item's
        // itemKind is not 8.
        if (item.template.itemKind == 10 && craftItem.template.itemKind != 8) {
            Game.hero.removeOne(item.getType());
        }
    }

    /**
     * Routes a key press to the handler of the current mode.
     */
    private final void handleSystemKey(int keyCode) {
        switch (mode) {
        case 0:
            handleChoiceKey(keyCode);
            break;
        case 1:
        case 2:
            handleKeyNoop(keyCode);
            break;
        case 3:
            handleKeyAction(keyCode);
            break;
        case 4:
            handleTextScrollKey(keyCode);
            break;
        default:
            break;
        }
    }

    /**
     * Handles a tap on the tabs or on the item grid.
     */
    private final void handleBagTouch(int x, int y) {
        if (active) {
            selectListItem(x, y);
        } else if (browsingRows) {
            bagCell = 0;
            int rowX = offsetX + 19;
            for (int tab = 0; tab < 3; tab++) {
                if (Game.isInRect(x, y, rowX + tab * 75, 50, 56, 21)) {
                    // A second tap on the current tab leaves tab browsing and selects the grid
                    // item at bagCell. An empty tab stays in browsing, because gridItems[0]
                    // would not exist.
                    if (bagRow == tab && gridItems.length != 0) {
                        browsingRows = false;
                        refreshRow(bagRow);
                        selectedBagItem = gridItems[bagCell];
                        return;
                    }
                    bagRow = tab;
                    refreshRow(bagRow);
                    return;
                }
            }
        } else if (gridItems.length != 0) {
            // The cells as drawBagPage draws them: 23 px apart from offsetX + 74.
            int gridX = offsetX + 74;
            int pageBase = gridPage * 5;
            int dx = x - gridX;
            int dy = y - 86;
            int col = dx / 23;
            int row = dy / 24;
            if (dx >= 0 && dy >= 0 && col >= 0 && col < 5 && row >= 0 && row < 8) {
                int index = row * 5 + pageBase + col;
                if (index < gridItems.length) {
                    if (bagCell != index) {
                        bagCell = index;
                        selectedBagItem = gridItems[bagCell];
                    } else {
                        buildOptions(selectedBagItem);
                    }
                }
            }
        }
    }

    private final void drawChoiceList(javax.microedition.lcdui.Graphics g) {
        int length = choiceActions.length;
        int y = 60;
        // The last entry of choiceActions is never drawn. handleChoiceKey stops the cursor at the
        // same bound.
        int count = length - 1;
        int x = GameScreen.screenWidth - 146 >> 1;
        for (int i = 0; i < count; i++) {
            drawTintedBox(g, x, y, 146, 28, 0);
            if (i == choiceIndex) {
                GfxUtil.drawFrame(g, x + 6, y + 6 - 4, 132, 23, 16765295);
            }
            g.setColor(14540766);
            char[] text = localizer.getChars((short) choiceActions[i]);
            text = localizer.getChars(CHOICE_TEXTS[choiceActions[i]]); // the action code's own label
            int width = textRenderer.textWidth(text);
            textRenderer.drawText(g, text, GameScreen.screenWidth - width >> 1, y + 6 + 1);
            y += 36;
        }
        drawHeader(g);
    }

    /**
     * Checks that the selected item can be refined (level ceiling, essence, player level
     * and ingredients) and shows the matching message or confirmation prompt.
     */
    private void tryRefine() {
        if (!refineRunning) {
            // Items with itemKind 10 skip the max-level check.
            if (items[itemCursor].template.itemKind != 10
                    && !items[itemCursor].isBelowTopLevel()) {
                dialogBox.show("\u5df2\u8fbe\u5230\u6700\u9ad8\u7ea7");
            } else if (Game.hero.spiritStone < craftLevel) {
                showInsufficientEnergy("\u65e0\u6cd5\u70bc\u5316");
            } else {
                if (items[itemCursor].template.id != 200 || levelCosts[items[itemCursor].level] <= Game.hero.getLevel()) {
                    int i = 0;
                    while (i < ingredientCount) {
                        if (curCounts[i] >= entryIds[i] || (ingredients[i].template.id == 400 && Game.hero.hasItem((short) 424, 1))) {
                            i++;
                        } else {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("\u7f3a\u5c11\u8db3\u591f\u7684").append(ingredients[i].template.nameChars).append("\uff0c\u65e0\u6cd5\u70bc\u5316\u3002&").append("\u662f\u5426\u6d88\u8017{\u53cc\u500d\u771f\u5143}\u5f3a\u884c\u70bc\u5316\uff1f&\u9700\u8981\u6d88\u8017").append(craftLevel << 1).append("\u70b9}\u771f\u5143\u3002");
                            dialogBox.keyCode = 130;
                            dialogBox.showPrompt(buffer.toString().toCharArray());
                            return;
                        }
                    }
                    dialogBox.keyCode = 119;
                    dialogBox.showPrompt("\u786e\u8ba4\u662f\u5426\u7acb\u523b\u8fdb\u884c\u70bc\u5316".toCharArray());
                    return;
                }
                StringBuffer message = new StringBuffer("\u70bc\u5316").append(items[itemCursor].level + 1).append("\u7b49\u7ea7\u7684\u79bb\u5929\u4e3b\u89d2\u9700\u8981\u8fbe\u5230").append(levelCosts[items[itemCursor].level]).append("\u7ea7");
                dialogBox.show(message.toString());
            }
        }
    }

    private final void handleKeyNoop(int keyCode) {
    }

    private final void handleQuestTouch(int x, int y) {
        int hit = 0;
        if (topListOpen) {
            handleTopListClick(x, y);
        } else if (bottomListOpen) {
            handleBottomListClick(x, y);
        } else {
            if (!Game.isInRect(x, y, 0, 40, 240, 130)) {
                if (Game.isInRect(x, y, 0, 170, 240, 135)) {
                    hit = 1;
                } else {
                    hit = -1;
                }
            }
            if (hit != -1) {
                if (hit == questListIndex) {
                    Game.gameScreen.onKeyDown(-5);
                } else {
                    questListIndex = hit;
                }
            }
        }
    }

    private final void drawRolePage(javax.microedition.lcdui.Graphics g) {
        drawBackground(g, 0, 39);
        int x = GameScreen.screenWidth - iconNote.getWidth() >> 1;
        int y = 178 - iconNote.getHeight();
        g.drawImage(iconNote, x, y, 0);
        Game.hero.frameTable.paint(g, 1, (animCounter >> 1) % 4, GameScreen.screenWidth >> 1, 160, Game.hero);
        animCounter++;
        char[][] labels = { attackLabel, defenseLabel, magicLabel, speedLabel, critLabel, hitLabel };
        int[] values = { Game.hero.atkPower, Game.hero.defense, Game.hero.maxQi, Game.hero.speed, Game.hero.critBonus, Game.hero.dodgeBonus };
        int[] xs = { 5, 157, 5, 157, 5, 157 };
        int[] ys = { 86, 86, 120, 120, 154, 154 };
        StringBuffer numBuffer = new StringBuffer();
        for (int k = 0; k < labels.length; k++) {
            g.drawImage(barImage, xs[k] + offsetX, ys[k], 0);
            g.setColor(15980846);
            textRenderer.drawText(g, labels[k], xs[k] + 12 + offsetX, ys[k] - 9);
            g.setColor(14374958);
            numBuffer.delete(0, numBuffer.length());
            numBuffer.append(values[k]);
            if (k > labels.length >> 1) {
                numBuffer.append("%");
            }
            textRenderer.drawAligned(g, numBuffer.toString(), offsetX + xs[k] + 44, ys[k] - 9, 0);
        }
        int slotX = offsetX + 21;
        int bagX = offsetX + 68;
        for (int slot = 0; slot < 3; slot++) {
            g.setColor(4276288);
            g.drawRect(slotX, 32 * slot + 192, 20, 20);
            ItemInstance item = Game.hero.equip[slot];
            drawSlotPanel(g, bagX, 32 * slot + 192, 180);
            if (item != null) {
                item.template.draw(g, slotX + 2, 32 * slot + 192 + 2);
                g.setColor(ItemInstance.colorFor(item.template.quality));
                textRenderer.drawText(g, item.template.nameChars, bagX + 35, 32 * slot + 192 + 3);
            }
        }
        int rightEdge = GameScreen.screenWidth - 50;
        int bottomEdge = GameScreen.screenHeight - 130;
        g.setColor(16776960);
        int left = offsetX + 60;
        int valueX = offsetX + 120;
        drawBar(g, left, 303);
        textRenderer.drawAligned(g, "\u771f\u5143\uff1a" + Game.hero.spiritStone, valueX, 303, 0);
        drawHeader(g);
    }

    /**
     * Applies the material to the item, keeps the equipped slot and the player's stats
     * up to date, reselects the item in the grid and reports success.
     */
    private void completeTemper() {
        ItemInstance source;
        if (temperFromEquipment) {
            source = selectedBagItem;
        } else {
            source = items[itemCursor];
        }
        ItemInstance target;
        if (!temperFromEquipment) {
            target = selectedBagItem;
        } else {
            target = items[itemCursor];
        }
        // The equipment slot is getCategory() - 1. The source is compared by identity with what is
        // worn in that slot.
        ItemInstance item = Game.hero.equip[source.getCategory() - 1];
        if (source == item) {
            source.unapply();
            Game.hero.equip[source.getCategory() - 1] = null;
        }
        if (source.isActive()) {
            source.reset();
        }
        target.applyTo(source);
        if (source == item) {
            source.applyPassive();
            Game.hero.equip[source.getCategory() - 1] = source;
            Game.hero.recalcStats();
        }
        Game.hero.removeOne(target.getType());
        // temperFromEquipment chooses which tab holds the refined item: tab 0 when set, tab 1 otherwise.
        bagRow = temperFromEquipment ? 0 : 1;
        refreshRow(bagRow);
        for (int i = 0; i < gridItems.length; i++) {
            if (gridItems[i] == source) {
                bagCell = i;
            }
        }
        if (bagCell >= gridItems.length) {
            bagCell = gridItems.length - 1;
        }
        selectedBagItem = gridItems[bagCell];
        textRenderer.resetScroll();
        // The grid shows 8 rows of 5, that is 40 cells. For bagCell 47, gridPage becomes (47
        // - 40) / 5 + 1 = 2. That page shows indices 10 to 49, which includes 47.
        if (bagCell >= 40) {
            gridPage = (bagCell - 40) / 5 + 1;
        }
        if (Game.gameScreen.currentLevel != null) {
            Game.gameScreen.inDetailView = false;
            // While the level view is open it is closed first, and activePage is left unchanged.
            Game.gameScreen.currentLevel.onEvent(200, 0, null);
            Game.gameScreen.currentLevel = null;
            StringBuffer buffer = new StringBuffer().append(source.template.nameChars).append("\u6dec\u70bc\u6210\u529f");
            dialogBox.show(buffer.toString());
            itemCursor = 0;
            pageOffset = 0;
        } else {
            activePage = tabItems;
            StringBuffer buffer = new StringBuffer().append(source.template.nameChars).append("\u6dec\u70bc\u6210\u529f");
            dialogBox.show(buffer.toString());
            itemCursor = 0;
            pageOffset = 0;
        }
    }

    private final void handleChoiceKey(int keyCode) {
        // lastIndex is decremented before the compare below, so choiceIndex tops out at
        // choiceActions.length - 2. That matches the entries drawChoiceList draws.
        int lastIndex = choiceActions.length - 1;
        switch (keyCode) {
        case -7:
            backPressed = false;
            break;
        case -6:
        case -5:
        case 53:
            activateChoice();
            break;
        case -2:
        case 56:
            if (choiceIndex < --lastIndex) {
                choiceIndex++;
                return;
            }
            return;
        case -1:
        case 50:
            if (choiceIndex > 0) {
                choiceIndex--;
                return;
            }
            return;
        default:
            return;
        }
    }

    private final void handleTopListClick(int x, int y) {
        int arrowX = offsetX + 217;
        if (Game.isInRect(x, y, arrowX, 66, 13, 13)) {
            Game.gameScreen.onKeyDown(-1);
        } else if (Game.isInRect(x, y, arrowX, 132, 13, 13)) {
            Game.gameScreen.onKeyDown(-2);
        } else {
            int row;
            if (Game.isInRect(x, y, offsetX + 13, 68, 204, 88)) {
                row = (y - 68) / 22;
                if (row >= 3) {
                    row = 3;
                }
            } else {
                row = -1;
            }
            if (row != -1) {
                // missionCursor - missionTop is the selected row's position within the visible rows. Tapping it
                // again confirms, and tapping another row moves the selection.
                if (row == missionCursor - missionTop) {
                    Game.gameScreen.onKeyDown(-5);
                } else {
                    missionCursor = row + missionTop;
                }
            }
        }
    }

    private final void drawQuestPage(javax.microedition.lcdui.Graphics g) {
        if (questDetailOpen) {
            paintQuestDetail(g);
            if (confirmed) { // the reward item's description, opened by handleQuestKey
                drawDescription(g);
            }
        } else {
            int x = offsetX + 10;
            // top list
            drawTintedBox(g, x, 60, 220, 95, 0);
            g.setClip(x, 60, 220, 95);
            int index = missionTop;
            int length = visibleMissions.length;
            int y = 68;
            while (index < length) {
                Quest quest = visibleMissions[index];
                // The row highlight appears only while the top list has focus (topListOpen).
                if (backPressed && topListOpen && index == missionCursor) {
                    GfxUtil.drawFrame(g, x + 3, y + 4 - 3, 203, 18, 16765299);
                }
                g.setColor(15919300);
                if (!quest.dirty && !quest.isDone() && !quest.locked) {
                    g.setColor(15546624);
                    textRenderer.drawText(g, emptyLabel, x + 12 + 1, y + 4 + 1);
                } else {
                    if (!quest.dirty && quest.isDone()) {
                        g.setColor(1412863);
                    }
                    if (quest.dirty) {
                        g.setColor(11599380);
                    }
                    textRenderer.drawText(g, quest.title, x + 12 + 1, y + 4 + 1);
                }
                char[] label = enabledLabel;
                if (!quest.dirty && !quest.isDone()) {
                    label = pendingLabel;
                }
                if (quest.dirty && !quest.isDone()) {
                    label = lockedLabel;
                }
                if (quest.locked) {
                    label = disabledLabel;
                }
                int width = textRenderer.textWidth(label);
                textRenderer.drawText(g, label, x + 220 - 12 - width - 12, y + 4 + 1);
                index++;
                y += 22;
            }
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            int listX = offsetX + 220;
            textRenderer.drawBox(g, listX, 68, 75, missionCursor, visibleMissions.length);
            // bottom list
            drawTintedBox(g, x, 192, 220, 95, 0);
            if (sortedMissions != null) {
                g.setClip(x, 192, 220, 95);
                int missionIndex = sortedMissionTop;
                int missionCount = sortedMissions.length;
                int rowY = 200;
                for (; missionIndex < missionCount; missionIndex++) {
                    Quest quest = sortedMissions[missionIndex];
                    // The bottom list gets its highlight only while it has focus (bottomListOpen).
                    if (backPressed && bottomListOpen && missionIndex == cursorIndex) {
                        GfxUtil.drawFrame(g, x, rowY + 4 - 1, 203, 18, 16765299);
                    }
                    g.setColor(15919300);
                    if (!quest.dirty && !quest.isDone() && !quest.locked) {
                        g.setColor(15546624);
                        textRenderer.drawText(g, emptyLabel, x + 12 + 1, rowY + 4 + 1);
                    } else {
                        if (!quest.dirty && quest.isDone()) {
                            g.setColor(1412863);
                        }
                        if (quest.dirty) {
                            g.setColor(11599380);
                        }
                        textRenderer.drawText(g, quest.title, x + 12 + 1, rowY + 4 + 1);
                    }
                    char[] label = enabledLabel;
                    if (!quest.isDone()) {
                        label = lockedLabel;
                    }
                    if (!quest.dirty && !quest.isDone()) {
                        label = pendingLabel;
                    }
                    if (quest.locked) {
                        label = disabledLabel;
                    }
                    int width = textRenderer.textWidth(label);
                    textRenderer.drawText(g, label, x + 220 - 12 - width - 15, rowY + 4 + 1);
                    rowY += 22;
                }
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                textRenderer.drawBox(g, listX, 200, 75, cursorIndex, sortedMissions.length);
            }
            g.setColor(15031595);
            textRenderer.drawText(g, headerLabel, x + 10, 45);
            g.setColor(15505948);
            textRenderer.drawText(g, sideQuestsLabel, x + 10, 177);
            if (!topListOpen && !bottomListOpen && backPressed) {
                g.setColor(16765299);
                if (questListIndex == 0) {
                    g.drawImage(focusMarker, x + 45, 50, 0);
                }
                if (questListIndex == 1) {
                    g.drawImage(focusMarker, x + 45, 182, 0);
                }
            }
            drawHeader(g);
        }
    }

    /**
     * Checks that the material fits the item's type and level, then asks for confirmation.
     */
    private void checkTemperConditions() {
        ItemInstance source;
        if (temperFromEquipment) {
            source = selectedBagItem;
        } else {
            source = items[itemCursor];
        }
        ItemInstance target;
        if (!temperFromEquipment) {
            target = selectedBagItem;
        } else {
            target = items[itemCursor];
        }
        // The material's itemKind must equal the item's quality + 1.
        if (source.template.itemKind != target.template.quality + 1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(target.template.nameChars).append("\u53ea\u80fd\u7ed9{").append(Item.typeName(target.template.quality + 1)).append("}\u6dec\u70bc\u3002");
            dialogBox.show(buffer.toString());
        } else if (source.level < target.template.category) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(source.template.nameChars).append("\u7684\u7269\u54c1\u7b49\u7ea7\u6ca1\u6709\u8fbe\u5230{").append(target.template.category).append("\u7ea7}\uff0c\u65e0\u6cd5\u6dec\u70bc\u3002");
            dialogBox.show(buffer.toString());
        } else {
            dialogBox.keyCode = 111;
            if (source.isActive()) {
                dialogBox.showPrompt("\u9009\u62e9\u6dec\u70bc\u4f1a{\u8986\u76d6\u539f\u6709\u7684\u6dec\u70bc\u6548\u679c}\uff0c\u662f\u5426\u7ee7\u7eed".toCharArray());
            } else {
                dialogBox.showPrompt("\u786e\u8ba4\u662f\u5426\u7acb\u523b\u8fdb\u884c\u6dec\u70bc".toCharArray());
            }
        }
    }

    /**
     * Switches the grid to the given tab and reselects an item in it.
     */
    private void selectBagRow(int index) {
        refreshRow(index);
        selectedBagItem = null;
        // The cursor is clamped to the new tab's length. An empty tab gives -1 and leaves
        // selectedBagItem null.
        if (bagCell >= gridItems.length) {
            bagCell = gridItems.length - 1;
        }
        if (bagCell != -1) {
            selectedBagItem = gridItems[bagCell];
            textRenderer.resetScroll();
        }
    }

    /**
     * Handles a tap on the bottom list or its scroll buttons.
     */
    private final void handleBottomListClick(int x, int y) {
        int arrowX = offsetX + 217;
        if (Game.isInRect(x, y, arrowX, 198, 13, 13)) {
            Game.gameScreen.onKeyDown(-1);
        } else if (Game.isInRect(x, y, arrowX, 264, 13, 13)) {
            Game.gameScreen.onKeyDown(-2);
        } else {
            int row;
            if (Game.isInRect(x, y, offsetX + 13, 200, 204, 88)) {
                row = (y - 200) / 22;
                if (row >= 3) {
                    row = 3;
                }
            } else {
                row = -1;
            }
            if (row != -1) {
                if (row == cursorIndex - sortedMissionTop) {
                    Game.gameScreen.onKeyDown(-5);
                } else {
                    cursorIndex = row + sortedMissionTop;
                }
            }
        }
    }

    /**
     * Draws the three tabs, the 8 x 5 item grid and the details of the selected item.
     */
    private final void drawBagPage(javax.microedition.lcdui.Graphics g) {
        int x = offsetX + 15;
        g.setColor(2119086);
        for (int col = 0; col < 3; col++) {
            drawFrame(g, col * 75 + x, 46, 64);
            if (col == bagRow) {
                g.drawImage(browsingRows ? tabImageFocused : tabImagePlain, col * 75 + x + 8, 55, 0);
            }
            textRenderer.drawAligned(g, cellLabels[col], (tabImageFocused.getWidth() >> 1) + (col * 75 + x + 8), 54, 17);
        }
        int gridLeft = offsetX + 7 + 64;
        drawTintedBox(g, gridLeft, 83, 120, 200, 0);
        int gridX = gridLeft + 3;
        // position of the selected cell, used for the text bubble
        int markX = 0;
        int markY = 0;
        int slot = gridPage * 5;
        int digitWidth = countImage.getWidth() / 10;
        for (int row = 0; row < 8; row++) {
            int col = 0;
            while (col < 5) {
                int cellX = gridX + col * 23;
                int cellY = row * 24 + 89;
                g.drawImage(bagCellImage, cellX, cellY, 0);
                if (gridItems != null && slot < gridItems.length) {
                    ItemInstance item = gridItems[slot];
                    item.template.draw(g, cellX + 2, cellY + 2);
                    // itemKind - 1 is the equipment slot. The frame is drawn only when the worn
                    // item has the same template id.
                    if (item.template.isEquipped() && Game.hero.equip[item.template.itemKind - 1] != null && Game.hero.equip[item.template.itemKind - 1].template.id == item.template.id) {
                        g.drawImage(iconFrame, bagCellImage.getWidth() + cellX - 2, bagCellImage.getHeight() + cellY - 2, 40);
                    }
                    if (item.stackCount > 1) {
                        int badgeW = (item.stackCount / 10 >= 1 ? 2 : 1) * (countImage.getWidth() / 10 + 1);
                        g.setColor(0);
                        g.fillRect(cellX + 18 - badgeW, cellY + 11, badgeW, countImage.getHeight() + 2);
                        GfxUtil.drawNumber(g, item.stackCount, countImage, digitWidth, 0, cellX + 18, cellY + 12);
                    }
                }
                if (!browsingRows && slot == bagCell) {
                    g.setColor(15662901);
                    g.drawRect(cellX + 1, cellY + 1, bagCellImage.getWidth() - 3, bagCellImage.getHeight() - 3);
                    markX = cellX;
                    markY = cellY;
                }
                slot++;
                col++;
            }
        }
        drawBar(g, offsetX + 100, 305);
        if (selectedBagItem == null) {
            drawHeader(g);
        } else {
            int detailX = offsetX + 140 + 64;
            drawItemDetail(g, selectedBagItem, detailX, 83, 150, 128);
            if (backPressed) {
                if (bagRow == 2) {
                    drawHeader(g);
                    return;
                } else if (active) {
                    drawTextBox(g, actionListText, markX + 15, markY + 8);
                }
            }
            drawHeader(g);
        }
    }

    private void activateChoice() {
        if (!loadingShown) {
            // The values in choiceActions select the action. Cases 5 and 6 both show the same prompt
            // with keyCode 4.
            switch (choiceActions[choiceIndex]) {
            case 0: {
                char[] text = localizer.getChars((short)185);
                if (gameState.activeEntity != null && gameState.activeEntity.ready && gameState.activeEntity.enabled) {
                    dialogBox.showText(text);
                    Game.gameScreen.currentLevel = null;
                } else if (Game.gameScreen.controlDisabled) {
                    dialogBox.showText(text);
                } else {
                    dialogBox.keyCode = 10;
                    char[] prompt = localizer.getChars((short)182);
                    dialogBox.showPrompt(prompt);
                }
                break;
            }
            case 1: {
                // Loading asks for confirmation only when a save exists. Game.gameScreen is set
                // as the listener for that answer.
                if (!Game.hasSaveData()) {
                    dialogBox.showText("\u60a8\u6ca1\u6709\u5b58\u6863".toCharArray());
                    break;
                } else {
                    dialogBox.listener = Game.gameScreen;
                    dialogBox.keyCode = 6;
                    char[] text = localizer.getChars((short)104);
                    dialogBox.showPrompt(text);
                    break;
                }
            }
            case 2: {
                activePage = 7;
                // The list the page opens on (resetPageState case 7 fills categoryItems, which
                // nothing draws); -7 then moves to the tabs.
                achievementIds = AchievementStore.getInstance().getSortedIds(achievementTab);
                break;
            }
            case 3: {
                mode = 3;
                break;
            }
            case 4: {
                mode = 4;
                break;
            }
            case 5: {
                char[] text = localizer.getChars((short)70);
                dialogBox.keyCode = 4;
                dialogBox.showPrompt(text);
                break;
            }
            case 6: {
                char[] text = localizer.getChars((short)70);
                dialogBox.keyCode = 4;
                dialogBox.showPrompt(text);
                break;
            }
            }
        }
    }


	int phase;
	int targetSceneId;
	javax.microedition.lcdui.Image targetMarkerImage;
	javax.microedition.lcdui.Image headerImage;
	javax.microedition.lcdui.Image titleImage;
	javax.microedition.lcdui.Image topBarImage;
	javax.microedition.lcdui.Image stripImage;
	javax.microedition.lcdui.Image titleTextImage;
	javax.microedition.lcdui.Image currentMarkerImage;
	char[] currentSceneLabel;
	char[] targetSceneLabel;
	boolean listVisible;
	int listCount;
	char[] listText;
	int screenMode;
	byte[] edgeStyle;
	boolean mapLoaded;
	short[] nodeSceneIds;
	char[][] nodeNames;
	short[] nodeX;
	short[] nodeY;
	int nodeWidth;
	int nodeHeight;
	int mapScrollX;
	int mapScrollY;
	int messageX;
	int messageY;
	int messageWidth;
	int maxCount;
	boolean countChanged;
	boolean countDecreasing;
	private javax.microedition.lcdui.Image tabImage;
	private javax.microedition.lcdui.Image rowImage;
	private javax.microedition.lcdui.Image selectedTabImage;
	private javax.microedition.lcdui.Image claimedDigitsImage;
	private javax.microedition.lcdui.Image lockedDigitsImage;
	private javax.microedition.lcdui.Image cursorImage;
	private javax.microedition.lcdui.Image buyPanelIcon;
	private int dialogIndex;
	private int achievementTab;
	private int firstVisibleRow;
	private int selectedRow;
	boolean subPageActive;
	int page;
	final int barWidth;
	final int frameCount;
	final int borderWidth;
	final int marginX;
	final int marginY;
	public boolean refineActive;
	int columnX;
	int openState;
	int[] achievementIds;
	boolean tabFocused;
	char[] messageChars;

	private void handleAchievementKey(int key) {
		if (tabFocused) {
			switch (key) {
			case -1:
			case 50:
				if (achievementTab > 0) {
					achievementTab--;
				}

				achievementIds = AchievementStore.getInstance().getSortedIds(achievementTab);
				firstVisibleRow = 0;
				selectedRow = 0;
				break;

			case -2:
			case 56:
				if (achievementTab < 4) {
					achievementTab++;
				}

				// the last tab has no achievement list
				if (achievementTab == 4) {
					achievementIds = null;
				} else {
					achievementIds = AchievementStore.getInstance().getSortedIds(achievementTab);
				}

				firstVisibleRow = 0;
				selectedRow = 0;
				break;

			case -5:
			case 53:
			case -6:
				if (achievementIds != null) {
					tabFocused = false;
					firstVisibleRow = 0;
					selectedRow = 0;
				}
				break;

			case -7:
				achievementTab = 0;
				achievementIds = AchievementStore.getInstance().getSortedIds(achievementTab);
				firstVisibleRow = 0;
				selectedRow = 0;
				page = 6;
				break;
			}
		} else {
			switch (key) {
			case -7:
				tabFocused = true;
				return;

			default:
				return;

			case -1:
			case 50:
				if (achievementIds != null && selectedRow > 0) {
					if (firstVisibleRow == selectedRow) {
						firstVisibleRow--;
					}

					selectedRow--;
				}
				return;

			case -2:
			case 56:
				break;
			}

			// six rows are visible at a time
			if (achievementIds != null && selectedRow < achievementIds.length - 1) {
				if (selectedRow - firstVisibleRow >= 5) {
					firstVisibleRow++;
				}

				selectedRow++;
			}
		}
	}

	private final void handleTouch(int x, int y) {
		switch (screenMode) {
		case 0:
			handleChoiceTouch(x, y);
			break;
		case 3:
			handleAchievementTouch(x, y);
			break;
		case 4:
			handleScrollTouch(x, y);
			break;
		default:
			break;
		}
	}

	private final void drawMap(javax.microedition.lcdui.Graphics g) {
		g.setClip(0, 45, GameScreen.screenWidth, GameScreen.screenHeight - 45 - 35);
		g.setColor(6842697);
		int edgeCount = edgeFrom.length;

		for (int n = 0; n < edgeCount; n++) {
			short from = edgeFrom[n];
			short to = edgeTo[n];
			int x1 = nodeX[from] - mapScrollX;
			int y1 = nodeY[from] - mapScrollY + 45;
			int x2 = nodeX[to] - mapScrollX;
			int y2 = nodeY[to] - mapScrollY + 45;

			// 0: straight line, 1 and 2: elbow lines bending at opposite corners
			switch (edgeStyle[n]) {
			case 0:
				g.drawLine(x1, y1, x2, y2);
				break;
			case 1:
				if (y1 < y2) {
					g.drawLine(x1, y1, x2, y1);
					g.drawLine(x2, y1, x2, y2);
					break;
				}
				g.drawLine(x1, y1, x1, y2);
				g.drawLine(x1, y2, x2, y2);
				break;
			case 2:
				if (y1 < y2) {
					g.drawLine(x1, y1, x1, y2);
					g.drawLine(x1, y2, x2, y2);
					break;
				}
				g.drawLine(x1, y1, x2, y1);
				g.drawLine(x2, y1, x2, y2);
				break;
			default:
				break;
			}
		}

		int width = this.nodeWidth;
		int height = this.nodeHeight;
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		int currentId = Game.tileMap.mapId;
		int nodeCount = nodeSceneIds.length;

		for (int n = 0; n < nodeCount; n++) {
			short sceneId = nodeSceneIds[n];
			int centerLeft = nodeX[n] - halfWidth;
			int centerTop = nodeY[n] - halfHeight;
			int left = centerLeft - mapScrollX;
			int top = centerTop - mapScrollY;

			if (left + width >= 0 && top + height >= 0 && left <= GameScreen.screenWidth
					&& top <= GameScreen.screenHeight) {
				javax.microedition.lcdui.Image marker;

				if (sceneId == currentId) {
					marker = this.currentMarkerImage;
					g.setColor(14024559);
				} else {
					g.setColor(4006191);
					marker = null;
				}

				int y = top + 45;
				g.fillRect(left, y, width, height);
				g.setColor(6842697);
				g.drawRect(left, y, width, height);

				if (sceneId == currentId) {
					g.setColor(6892544);
				} else {
					g.setColor(13422851);
				}

				// names longer than two characters are split over two lines
				char[] name = nodeNames[n];
				int nameLength = name.length;

				if (nameLength < 3) {
					int textWidth = textRenderer.textWidth(name);
					textRenderer.drawText(g, nodeNames[n], (width - textWidth >> 1) + left, y + 14);
				} else {
					int textWidth = textRenderer.measureWidth(name, 0, 3);
					textRenderer.drawChars(g, name, 0, 3, left + (width - textWidth >> 1), y + 2);
					int restWidth = textRenderer.measureWidth(name, 3, nameLength - 3);
					textRenderer.drawChars(g, name, 3, nameLength - 3, left + (width - restWidth >> 1), y + 16);
				}

				if (marker != null && sceneId == targetSceneId) {
					g.drawImage(marker, left + width - 15, y + height - 5, 3);
					g.drawImage(targetMarkerImage, left + width - 4, y + height - 5, 3);
				} else {
					if (marker == null && sceneId == targetSceneId) {
						marker = targetMarkerImage;
					}

					if (marker != null) {
						g.drawImage(marker, left + width - 7, y + height - 5, 3);
					}
				}
			}
		}

		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		int legendX = offsetX + 63;
		int legendY = GameScreen.screenHeight - 20;
		g.setColor(13488384);
		g.drawImage(this.currentMarkerImage, legendX - 18, legendY - 3, 0);
		textRenderer.drawText(g, currentSceneLabel, legendX, legendY);
		int targetLegendX = offsetX + 150;
		g.drawImage(targetMarkerImage, targetLegendX - 11, legendY - 2, 0);
		textRenderer.drawText(g, targetSceneLabel, targetLegendX, legendY);

		if (!subPageActive) {
			drawHeader(g);
		} else {
			drawHeader(g);
		}
	}

	private void buyItem() {
		Item item = Game.getItemTemplate(buyItemId);
		int cost = countValue * item.getValue();
		Hero hero = Game.hero;

		if (cost > hero.getGold()) {
			showNotEnoughMoney("");
			return;
		}

		hero.payGold(cost);
		hero.giveItem(buyItemId, countValue, true);
		StringBuffer message = new StringBuffer();
		message.append("物品购买成功, 共花费");
		message.append(cost);
		message.append("金");
		dialogBox.showText(message.toString().toCharArray());
		refreshCurrent();
		Game.gameScreen.needsRefresh = true;
		MissionManager.getInstance().updateMissions();
	}

	private final void handleMenuKey(int key) {
		switch (key) {
			case -3:
			case 52:
				if (page > 0) {
					page--;
				} else {
					page = 6;
				}
				break;
			case -4:
			case 54:
				if (page < 6) {
					page++;
				} else {
					page = 0;
				}
				break;
			case -5:
			case 53:
			case -6:
				resetPageState();
				subPageActive = true;
				break;
			case -7:
				Game.gameScreen.menuOpen = false;
				break;
		}
	}

	private final void handleChoiceTouch(int x, int y) {
		int row;
		int pressedRow = -1;

		// The menu is 146 pixels wide, centred, with 36-pixel rows from y = 60. The hit area spans
		// only choiceActions.length - 1 rows, and the row is clamped to the last of them.
		int left = (GameScreen.screenWidth - 146) >> 1;
		int rowMax = choiceActions.length - 1;

		if (Game.isInRect(x, y, left, 60, 146, rowMax * 36)) {
			row = (y - 60) / 36;

			if (row >= rowMax - 1) {
				row = rowMax - 1;
			}

			// touches in the gap below a row are ignored
			if (y <= 60 + row * 36 + 28) {
				pressedRow = row;
			}
		}

		if (pressedRow != -1) {
			if (pressedRow == choiceIndex) {
				activateChoice();
			} else {
				choiceIndex = pressedRow;
			}
		}
	}

	private void drawAchievements(javax.microedition.lcdui.Graphics g) {
		int x = offsetX + 69;
		int height = 170;

		if (achievementIds == null || achievementIds.length == 0) {
			height = 210;
		}

		drawTintedBox(g, x - 4, 42, height, 240, -1);

		int rowGap = rowImage.getHeight() >> 1;
		int tabX = offsetX + 15;

		String[] tabLabels = new String[] { "成长", "收集", "任务", "行动", "记录" };
		int tabCount = tabLabels.length;

		for (int counter = 0; counter < tabCount; counter++) {
			int tabY = counter * 20 + 50;
			boolean highlighted = achievementTab == counter && subPageActive;

			g.setColor(highlighted ? 6106211 : 1912142);
			g.fillRect(tabX, tabY, 30, 15);

			if (achievementTab == counter) {
				g.drawImage(selectedTabImage, tabX + 4, tabY, 24);
				GfxUtil.drawImageRegion(g, selectedTabImage, 0, 0, selectedTabImage.getWidth(),
						selectedTabImage.getHeight(), 2, tabX + 30 - 4, tabY, 0);
			} else {
				g.drawImage(tabImage, tabX + 12, tabY, 24);
				GfxUtil.drawImageRegion(g, tabImage, 0, 0, tabImage.getWidth(),
						tabImage.getHeight(), 2, tabX + 30 - 12, tabY, 0);
			}

			g.setColor(highlighted ? 16711679 : 5600165);
			TextRenderer.getInstance().drawAligned(g, tabLabels[counter],
					tabX, tabY, 0);
		}

		int headerColor;
		int trackColor;

		if (tabFocused && subPageActive) {
			headerColor = 4079427;
			trackColor = 3224118;
		} else {
			if (subPageActive) {
				headerColor = 15850876;
				trackColor = 12883028;
			} else {
				headerColor = 4079427;
				trackColor = 3224118;
			}
		}

		drawHeader(g);

		int pointsX = tabX - 80;
		g.setColor(14852120);
		TextRenderer.getInstance().drawAligned(g, "成就点", pointsX, 50, 0);
		g.setColor(16642469);
		TextRenderer.getInstance().drawAligned(g,
				"" + AchievementStore.getInstance().points, pointsX,
				TextRenderer.getInstance().getLineSpacing() + 50, 0);

		if (achievementIds != null && achievementIds.length != 0) {
			int descX = offsetX + 148;
			int digitW = claimedDigitsImage.getWidth() / 10;

			for (int row = firstVisibleRow; row < firstVisibleRow + 6; row++) {
				if (row < achievementIds.length) {
					int visibleIndex = row - firstVisibleRow;
					boolean isClaimed = AchievementStore.getInstance().claimed[achievementIds[row]];

					g.setColor(isClaimed ? 14721048 : 3093837);

					int rowY = (rowGap + 2) * visibleIndex + 55;
					int iconW = rowImage.getWidth();
					int halfH = rowImage.getHeight() >> 1;

					// the upper half of the row image is the claimed state
					if (isClaimed) {
						GfxUtil.drawImageClipped(g, rowImage, x, rowY + 1, 0,
								0, iconW, halfH);
					} else {
						GfxUtil.drawImageClipped(g, rowImage, x, rowY + 1, 0,
								halfH, iconW, halfH);
					}

					g.setColor(isClaimed ? 14611787 : 12105912);
					TextRenderer.getInstance().drawAligned(g,
							AchievementStore.getInstance().titles[achievementIds[row]],
							descX, rowY + 4, 17);

					short cost = AchievementStore.getInstance().costs[achievementIds[row]];
					GfxUtil.drawNumber(g, cost, isClaimed ? claimedDigitsImage
							: lockedDigitsImage, digitW, 0, x + 153 - 9 + (cost == 100 ? 2 : 0), rowY + 11);

					if (row == selectedRow && !tabFocused) {
						g.drawImage(cursorImage, x + 153, rowY + rowGap, 40);
					}
				}
			}

			TextRenderer.getInstance().drawScrollBar(g, x + height - 15, 52,
					(rowGap + 2) * 6, selectedRow, achievementIds.length, trackColor,
					4214630, headerColor);
			AchievementStore.getInstance().showDescription(achievementIds[selectedRow]);
		} else {
			paintRecords(g);
		}
	}

	private void sellItem() {
		int price;
		if (shopItem != null) {
			shopItemName = null;
			shopItemText = null;
			Hero hero = Game.hero;
			int quantity = 1;

			if (shopItem.stackCount > 1) {
				quantity = countValue;
			}

			// items sell for a quarter of their value
			price = (shopItem.template.getValue() >> 2) * quantity;
			hero.addStat(price);
			StringBuffer message = new StringBuffer();
			message.append("物品卖出成功, 获得");
			message.append(price);
			message.append("金");
			dialogBox.showText(message.toString().toCharArray());
			// The price is computed before removal, because removal may drop the stack that
			// shopItem refers to.
			hero.removeItem(shopItem.getType(), quantity);
			hero.refreshPotions();
			Game.gameScreen.needsRefresh = true;
			MissionManager.getInstance().updateMissions();

			if (!refreshCurrent()) {
				if (firstRow == 0 && cursorIndex == 0) {
					return;
				}

				cursorIndex--;

				if (cursorIndex < 0) {
					cursorIndex = 5;
					firstRow--;
					refreshCurrent();
				}
			}
		}
	}

	private void handleCountKey(int key) {
		switch (key) {
			case -3:
			case 52:
				countDecreasing = true;
				if (countValue > 0) {
					countValue--;
					updateCountWidth();
					countChanged = true;
				}
				break;
			case -4:
			case 54:
				countDecreasing = false;
				if (page == 10) {
					// in sell mode the count is limited by the stack size
					if (countValue < shopItem.stackCount) {
						countValue++;
						updateCountWidth();
						countChanged = true;
					}
				} else if (countValue < maxCount) {
					countValue++;
					updateCountWidth();
					countChanged = true;
				}
				break;
			case -5:
			case 53:
			case -6:
				confirmPending = false;
				if (countValue == 0) {
					return;
				}
				if (page == 9) {
					buyItem();
					return;
				}
				dialogBox.keyCode = 5;
				dialogBox.showPrompt("确认卖出吗?".toCharArray());
				break;
			case -7:
				confirmPending = false;
				break;
		}
	}

	private final void handleScrollTouch(int x, int y) {
		int buttonX = offsetX + 222;
		int buttonY = 55;
		int buttonWidth = 16;
		int buttonHeight = 16;

		if (Game.isInRect(x, y, buttonX, buttonY, buttonWidth, buttonHeight)) {
			Game.gameScreen.onKeyDown(-1);
		} else if (Game.isInRect(x, y, buttonX, 258, 16, 16)) {
			Game.gameScreen.onKeyDown(-2);
		}
	}

	private void drawSwordRefine(javax.microedition.lcdui.Graphics g) {
		int x = offsetX + 74;
		int y;

		bgLayerBase.render(g, 0, 0);
		bgLayerBase.tick();

		g.drawImage(buyPanelIcon, GameScreen.screenWidth >> 1, 168, 40);
		GfxUtil.drawImageRegion(g, buyPanelIcon, 0, 0, buyPanelIcon.getWidth(),
				buyPanelIcon.getHeight(), 2, GameScreen.screenWidth >> 1, 168, 36);

		bgLayerB.render(g, 0, 0);
		bgLayerB.tick();
		bgLayerA.render(g, 0, 0);
		bgLayerA.tick();

		refineActive = refineRunning; // the refine's running flag (beginRefine, drawRefineAnim)
		if (refineActive) {
			y = 254;
			drawDetailLines(g, x, y, 60);
			drawRefineAnim(g);
		} else {
			bgLayerC.render(g, 0, 0);
			bgLayerC.tick();
			y = 254;
			drawDetailLines(g, x, y, 60);
		}
	}

	private void updateCountWidth() {
		countWidth = GfxUtil.digitCount(countValue) * (textRenderer.narrowCellWidth + 2);
	}

	private void handleShopKey(int key) {
		switch (key) {
			case -1:
			case 50:
				if (cursorIndex < 6) {
					cursorIndex = 0;
					refreshCurrent();
				} else {
					cursorIndex -= 6;

					if (cursorIndex < firstRow * 6) {
						firstRow--;
					}

					refreshCurrent();
				}
				break;
			case -2:
			case 56:
				if (itemCodes.length == 0) {
					return;
				}

				if (itemCodes.length - cursorIndex > 6) {
					cursorIndex += 6;
				} else {
					cursorIndex = itemCodes.length - 1;
				}

				// rows hold six items and four rows are visible
				if (cursorIndex / 6 - firstRow >= 4) {
					firstRow++;
				}

				refreshCurrent();
				break;
			case -3:
			case 52:
				if (firstRow == 0 && cursorIndex == 0) {
					return;
				}

				cursorIndex--;

				if (cursorIndex < firstRow * 6) {
					firstRow--;
				}

				refreshCurrent();
				break;
			case -4:
			case 54:
				if (itemCodes.length == 0) {
					return;
				}

				if (cursorIndex < itemCodes.length - 1) {
					cursorIndex++;

					if (cursorIndex / 6 - firstRow >= 4) {
						firstRow++;
					}

					refreshCurrent();
				}
				break;
			case -5:
			case 53:
			case -6:
				if (page == 10) {
					if (shopItem == null) {
						return;
					}

					if (shopItem.template.quality >= 3) {
						dialogBox.show("此物品不能卖出。");
						return;
					}

					if (shopItem.stackCount > 1) {
						confirmPending = true;
						countValue = shopItem.stackCount;
						updateCountWidth();
					} else {
						dialogBox.keyCode = 5;
						dialogBox.showPrompt("确认卖出吗?".toCharArray());
					}
				} else {
					ItemInstance entry = Game.hero.getItem(buyItemId);

					if (entry != null && entry.template.itemKind >= 1
							&& entry.template.itemKind <= 5) {
						StringBuffer text = new StringBuffer();
						text.append("您已经购买了");
						text.append(entry.template.nameChars);
						dialogBox.show(text.toString());
					} else if (isConsumable()) {
						StringBuffer text = new StringBuffer();
						Item item = Game.getItemTemplate(buyItemId);
						text.append("购买");
						text.append(item.nameChars);
						text.append("需花费");
						text.append(item.getValue());
						text.append(", 确认购买吗");
						dialogBox.keyCode = 113;
						dialogBox.showPrompt(text.toString().toCharArray());
					} else {
						Item item = Game.getItemTemplate(buyItemId);

						// equipment can only be bought once
						if (item.itemKind >= 1 && item.itemKind <= 5) {
							maxCount = 1;
						} else {
							maxCount = 1000;
						}

						confirmPending = true;
						countValue = 1;
						updateCountWidth();
					}
				}
				break;
			case -7:
				subPageActive = false;
				shopItemText = null;
				shopItemName = null;
				break;
		}
	}

	private void drawSwordPanel(javax.microedition.lcdui.Graphics g) {
		int x;
		int y;
		int barW;
		int segmentH;

		bgLayerBase.render(g, 0, 0);
		bgLayerBase.tick();
		bgLayerA.render(g, 0, 0);
		bgLayerA.tick();

		x = offsetX + 19;
		y = 115;
		barW = barFrame.getWidth();
		segmentH = barFrame.getHeight() / 4;

		for (int row = 0; row < 9; row++) {
			GfxUtil.drawImageClipped(g, barFrame, x, y + row * 20, 0, 0,
					barW, segmentH);
		}

		x = offsetX + 74;
		g.setColor(6409452);
		textRenderer.drawAligned(g, "还未获得仙剑", x, 263, 0);
	}

	public void reset() {
		openState = 1;
		centerMinimap();
		subPageActive = false;
		page = 0;
		screenMode = 0;
		enterState();
	}

	public final void handlePopupListKey(int key) {
		switch (key) {
			case -7:
				listVisible = false;
				listText = null;
				break;
			case -6:
			case -5:
			case 53:
				confirmListSelection();
				break;
			case -2:
			case 56:
				if (listCursor < listCount - 1) {
					listCursor++;
				}
				break;
			case -1:
			case 50:
				if (listCursor > 0) {
					listCursor--;
				}
				break;
			default:
				break;
		}
	}

	public final void setSelection(int index, int extra) {
		hasPrereq = true;
		prereqIndex = index;
	}

	public void setItems(int count, String itemNames[]) {
		dialogIndex = 0;
		animTick = 0;
		labels = new String[count];
		System.arraycopy(itemNames, 0, this.labels, 0, count);
	}

	public void showNotEnoughMoney(String reason) {
		StringBuffer message = new StringBuffer("金钱不足");

		if (!reason.equals("")) {
			message.append("，");
		}

		message.append(reason);

		if (Game.platformType == 2 && !PurchaseScreen.storyBought) {
			dialogBox.show(message.toString());
		} else {
			// offer to buy coins
			dialogBox.keyCode = 8;
			StringBuffer prompt = message.append("，是否购买金币？");
			dialogBox.showPrompt(prompt.toString().toCharArray());
		}
	}

	public void setMessage(String msg, int param) {
		if (msg == null || msg.length() == 0) {
			messageChars = null;
			return;
		}

		messageY = GameScreen.screenHeight - param;
		messageChars = msg.toCharArray();
		messageWidth = textRenderer.stringWidth(msg);
		messageX = GameScreen.screenWidth;
	}

	public void drawHeader(javax.microedition.lcdui.Graphics g) {
		int y = headerImage.getHeight() << 1;
		g.drawImage(headerImage, GameScreen.screenWidth - headerImage.getWidth(), y, 0);
	}

	public final void drawFrame(javax.microedition.lcdui.Graphics g, int titleIndex) {
		offsetX = GameScreen.screenWidth - stripImage.getWidth() >> 1;
		GfxUtil.fillBackground(g, 0);
		g.drawImage(titleImage, GameScreen.screenWidth >> 1, 71, 24);
		GfxUtil.drawImageRegion(g, titleImage, 0, 0, titleImage.getWidth(),
				titleImage.getHeight(), 2, GameScreen.screenWidth >> 1, 71, 0);

		if (titleIndex != 10) {
			// the top bar is drawn as two mirrored halves
			int topWidth = topBarImage.getWidth();
			g.drawImage(topBarImage, (GameScreen.screenWidth >> 1) - topWidth, 0, 24);
			GfxUtil.drawImageRegion(g, topBarImage, 0, 0, topBarImage.getWidth(),
					topBarImage.getHeight(), 2, (GameScreen.screenWidth >> 1) + topWidth, 0, 0);

			int textWidth = titleTextImage.getWidth();
			int textHeight = titleTextImage.getHeight() / 10;
			GfxUtil.drawImageClipped(g, titleTextImage, (GameScreen.screenWidth >> 1) - (textWidth >> 1), 5,
					0, titleIndex * textHeight, textWidth, textHeight);

			int bottomY = GameScreen.screenHeight - 31;

			for (int n = 0; n < 4; n++) {
				g.drawImage(stripImage, stripImage.getWidth() * n + 0, 32, 0);
			}

			if (titleIndex != 4 && titleIndex != 3) {
				for (int n = 0; n < 2; n++) {
					g.drawImage(stripImage, stripImage.getWidth() * n + 0, bottomY, 0);
				}
			}
		}
	}


	char[] promptText;

	int tickCount;

	int frameCounter;


	boolean waiting;





	int pageCount;

	int evolutionLevel;


	javax.microedition.lcdui.Image slotImage;

	javax.microedition.lcdui.Image backButtonImage;


	javax.microedition.lcdui.Image tabImageIdle;

	javax.microedition.lcdui.Image tabImageActive;





	char[] itemDesc;

	char[] itemEffect;














	boolean tradeOpen;













	javax.microedition.lcdui.Image backgroundTile;

























	int itemPrice;

	private javax.microedition.lcdui.Image dialogFrame;

	private javax.microedition.lcdui.Image digitsImage;



	private javax.microedition.lcdui.Image hudBars;

	private javax.microedition.lcdui.Image dialogArrow;

	private int detailScroll;




	private boolean itemChanged;

	private boolean gridFocus;



	private int ingredientTotal;




	private int lastBarValue;


	private int animX;

	private int animY;

	private int dialogTicks;

	int frameIndex;

	boolean suspended;







	final int iconWidth;

	final int colCount;

	final int cellWidth;



	final int bottomY2;

	final int gridY;

	final int gap;















	int slotRow;

	int slotColumn;

	int contentLeft;















	public void drawHeader(javax.microedition.lcdui.Graphics g, int x, int y) {
		g.drawImage(hudBox, x, y, 0);
		int healIconX = (GameScreen.screenWidth >> 1) + x - 54;
		int iconY = y + 8;
		int spiritIconX = (GameScreen.screenWidth >> 1) + x - 24;
		int unitW = countImage.getWidth() / 10;
		if (Game.hero.healItem != null) {
			Game.hero.healItem.template.draw(g, healIconX, iconY);
			drawCentredNumber(g, Game.hero.healItem.stackCount, countImage, unitW, 0, healIconX + 8, iconY + 18);
		}
		if (Game.hero.qiPotion != null) {
			Game.hero.qiPotion.template.draw(g, spiritIconX, iconY);
			drawCentredNumber(g, Game.hero.qiPotion.stackCount, countImage, unitW, 0, spiritIconX + 8, iconY + 18);
		}
		int hpMax = Game.hero.maxHpCur;
		int mpMax = Game.hero.maxQi;
		// Bars are 88 px wide. With hp 30 of 120, hpWidth = 30*88/120 = 22. Integer division assumes
		// maxHp and maxMp are nonzero.
		int hpWidth = Game.hero.curHp * 88 / hpMax;
		int mpWidth = Game.hero.hp * 88 / mpMax;
		if (hpWidth < 0) {
			hpWidth = 0;
		}
		if (hpWidth > 88) {
			hpWidth = 88;
		}
		int mpWidthClamped = mpWidth > 88 ? 88 : mpWidth;
		int barH = hudBars.getHeight();
		if (lastBarValue == 0) {
			lastBarValue = Game.hero.hp;
		}
		if (lastBarValue >= Game.hero.maxHp) {
			lastBarValue = Game.hero.hp;
		}
		// the white part shows recent damage and shrinks a little every frame
		if (lastBarValue > Game.hero.hp) {
			g.setColor(16777215);
			g.fillRect(x + 50 + hpWidth, y + 17, lastBarValue * 88 / Game.hero.maxHp - hpWidth, barH);
			lastBarValue -= 15;
			if (lastBarValue < Game.hero.hp) {
				lastBarValue = Game.hero.hp;
			}
		} else {
			lastBarValue = Game.hero.hp;
		}
		// The HP bar colour is picked by fill: below 27 px, below 54 px, or above. Each colour is
		// a different source x in hudBars.
		if (hpWidth < 27) {
			GfxUtil.drawImageClipped(g, hudBars, x + 50, y + 17, 142, 0, hpWidth, barH);
		} else if (hpWidth < 54) {
			GfxUtil.drawImageClipped(g, hudBars, x + 50, y + 17, 88, 0, hpWidth, barH);
		} else {
			GfxUtil.drawImageClipped(g, hudBars, x + 50, y + 17, 0, 0, hpWidth, barH);
		}
		GfxUtil.drawImageClipped(g, hudBars, x + 50, y + 29, 169, 0, mpWidthClamped, barH);
		int digitW = digitsImage.getWidth() / 10;
		int digits = GfxUtil.digitCount(Game.hero.getLevel());
		drawRepeated(g, Game.hero.getLevel(), digitsImage, digitW, 0, x + (new int[]{38, 36, 34})[digits - 1], y + 40);
		if (Game.hero.exp != 0) {
			int bx = x + 47;
			int by = y + 41;
			int bw = (int) (Game.hero.exp * 145 / Game.hero.expNeeded);
			g.setColor(16776090);
			g.drawLine(bx, by, bx + bw, by);
			int midLineY = by + 1;
			g.setColor(15583595);
			g.drawLine(bx, midLineY, bx + bw, midLineY);
			int lowLineY = midLineY + 1;
			g.setColor(14061852);
			g.drawLine(bx, lowLineY, bw + bx, lowLineY);
		}
	}

	public void drawTintedBox(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h, int color) {
		if (color > 0) {
			g.setColor(color);
			g.fillRect(x, y, w, h);
		}
		drawTitleBar(g, x, y, w, h);
	}

	public void selectItemById(short id) {
		int tab = 2;
		int index = 0;
		ItemInstance item = Game.hero.getItem(id);
		if (id == 200) {
			tab = 0;
		} else if (item.template.itemKind != 8 && (item.template.itemKind != 10 || id < 507 || id >= 528)) {
			tab = 1;
		}
		refineMode = tab;
		items = buildItems(tab);
		for (; index < items.length; index++) {
			if (id == items[index].template.id) {
				itemCursor = index;
				pageOffset = itemCursor / 7 * 7;
				break;
			}
		}
	}

	public void openShop(short[] codes) {
		activePage = 9;
		inShop = true;
		Game.gameScreen.menuOpen = true; // the game screen gives the menu its keys and paints it
		itemCodes = codes;
		allItems = codes;
		firstRow = 0;
		shopCursor = 0;
		cursorIndex = 0; // the shop's cursor
		refreshCurrent();
		if (buyCountTitle == null) {
			buyCountTitle = localizer.getChars((short) 77);
			buyCountLabel = localizer.getChars((short) 78);
			sellCountTitle = localizer.getChars((short) 79);
			sellCountLabel = localizer.getChars((short) 80);
			priceCaption = localizer.getChars((short) 32);
		}
		shopItemText = null;
		shopItemName = null;
		refreshCurrent();
	}

	public ItemInstance[] loadTemperList(boolean forEquipment) {
		itemCursor = 0;
		pageOffset = 0;
		if (forEquipment) {
			items = Game.hero.getItemsOfType(8);
		} else {
			items = getSortedItems(0);
		}
		ItemInstance[] result;
		if (items == null || items.length == 0) {
			result = null;
		} else {
			buildItemLines(items[itemCursor]); // the temper page's detail, as handleTemperKey moves it
			result = items;
		}
		return result;
	}

	public final void loadMinimap() {
		int i = 0;
		arrowIcon = imageLoader.getImage((short) 43);
		bagCellImage = imageLoader.getImage((short) 44);
		hereText = localizer.getChars((short) 74);
		targetText = localizer.getChars((short) 158);
		currentSceneLabel = hereText; // drawMap's legend: the here and the target markers
		targetSceneLabel = targetText;
		DataInputStream stream;
		try {
			stream = new DataInputStream(GfxUtil.openResource("/minimap"));
			minimapNodeWidth = stream.readByte();
			minimapNodeHeight = stream.readByte();
			short count = stream.readShort();
			mapNodeIds = new short[count];
			mapNodeXs = new short[count];
			mapNodeYs = new short[count];
			mapNodeNames = new char[count][];
			for (int n = 0; n < count; n++) {
				mapNodeIds[n] = stream.readShort();
				short xPos = stream.readShort();
				short yPos = stream.readShort();
				mapNodeNames[n] = stream.readUTF().toCharArray();
				mapNodeXs[n] = xPos;
				mapNodeYs[n] = yPos;
				if (mapMaxX < xPos) {
					mapMaxX = xPos;
				}
				if (mapMaxY < yPos) {
					mapMaxY = yPos;
				}
			}
			// Adds a 20 px margin past the farthest node. mapMaxX and mapMaxY are not reset, so
			// loading again grows them from the old maximum.
			mapMaxX += 20;
			mapMaxY += 20;
			short edgeCount = stream.readShort();
			edgeFrom = new short[edgeCount];
			edgeTo = new short[edgeCount];
			edgeType = new byte[edgeCount];
			for (; i < edgeCount; i++) {
				edgeFrom[i] = stream.readShort();
				edgeTo[i] = stream.readShort();
				edgeType[i] = stream.readByte();
			}
			// drawMap's names for the same data
			nodeWidth = minimapNodeWidth;
			nodeHeight = minimapNodeHeight;
			nodeSceneIds = mapNodeIds;
			nodeX = mapNodeXs;
			nodeY = mapNodeYs;
			nodeNames = mapNodeNames;
			edgeStyle = edgeType;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			stream.close();
		} catch (Exception e) {
		}
	}

	public final void handleKeyAction(int key) {
		switch (key) {
			case -7: {
				mode = 0;
			}
			break;
			case -6:
			case -4:
			case 54: {
				MusicPlayer.getInstance().volumeUp();
			}
			break;
			case -3:
			case 52: {
				MusicPlayer.getInstance().volumeDown();
			}
			break;
			default:
		}
	}

	public final void setPendingChoice(int cooldown, int value) {
		hasCooldown = true;
		cooldownTicks = cooldown;
	}

	public void showInsufficientEnergy(String text) {
		StringBuffer buffer = new StringBuffer("\u771f\u5143\u4e0d\u8db3\uff0c").append(text);
		dialogBox.show(buffer.toString());
	}

	public final void drawMinimap(javax.microedition.lcdui.Graphics g) {
		// Centres a box of listBoxWidth by listBoxHeight on the screen. The shift binds after the
		// subtraction.
		int x = GameScreen.screenWidth - listBoxWidth >> 1;
		int y = GameScreen.screenHeight - listBoxHeight >> 1;
		drawTextBox(g, actionListText, x - 8, y);
	}

	void openRefine(short id) {
		selectItemById(id);
		loadRecipe(items[itemCursor]);
		detailFocus = false;
		Game.gameScreen.needsRefresh = true;
		backPressed = true;
		activePage = tabRefine;
		controller.onHide(); // the game screen shows the menu and gives it the keys
	}

	public void pause() {
		suspended = true;
		idleTicks = 0;
	}

	public void handleKeyHeld(int key) {
		if (!backPressed) {
			onTopLevelKeyHeld(key);
		} else if (Game.transition == null || Game.transition.isFinished()) {
			onPageKeyHeld(key);
		}
	}

	public final void startGuide(String name) {
		guideRunning = true;
		byte[] data = GfxUtil.loadBytes("/scripts/" + name);
		guideScript = new ByteReader(data);
		guideScript.readShort();
		// number of script commands to run
		guideCommandCount = guideScript.readShort();
		guideCommandIndex = 0;
	}

	void drawBackground(javax.microedition.lcdui.Graphics g) {
		for (int i = 0; i < 10; i++) {
			g.drawImage(backgroundTile, backgroundTile.getWidth() * i, 0, 0);
		}
	}

	void openTemper(short id) {
		// loadTemperList runs twice here, and each call resets the cursor and reloads the first
		// item's detail.
		if (loadTemperList(false) != null && loadTemperList(false).length != 0) {
			temperFromEquipment = false;
			selectedBagItem = Game.hero.getItem(id);
			Game.gameScreen.needsRefresh = true;
			backPressed = true;
			activePage = 8;
			controller.onHide(); // the game screen shows the menu and gives it the keys
		} else {
			dialogBox.show("\u6ca1\u6709\u6dec\u70bc\u7269\u54c1\uff0c\u65e0\u6cd5\u6dec\u70bc");
		}
	}

	public void resume() {
		suspended = false;
		idleTicks = 0;
	}

	public void loadItemGroup(int group) {
		itemCursor = 0;
		pageOffset = 0;
		items = buildItems(group);
		if (items == null) {
			ingredientCount = 0;
			ingredientTotal = 0;
			ingredients = null;
			entryIds = null;
			entryNames = null;
			state = 2;
			Game.gameScreen.refresh(); // the menu's host draws the page again (drawRefinePage's empty state)
		} else {
			loadRecipe(items[itemCursor]);
		}
	}

	public final void onPointerPressed(int x, int y) {
		handleBackTouch(x, y);
		if (inShop) { // the shop's taps, as onMenuKey hands on its keys
			if (!backPressed) {
				handleTouchTabs(x, y);
			} else if (gameContext.isOpen()) {
				gameContext.handlePointer(x, y);
			} else if (dialogBox.isActive()) {
				dialogBox.handlePointer(x, y);
			} else if (confirmPending) {
				handleTouchArrows(x, y);
			} else {
				handleTouchGrid(x, y);
			}
		} else if (!backPressed) {
			handleTabClick(x, y);
		} else if (gameContext.isOpen()) {
			gameContext.handlePointer(x, y);
		} else if (categoryConfirmed) {
			onSystemPointer(x, y);
		} else if (dialogBox.isActive()) {
			dialogBox.handlePointer(x, y);
		} else {
			handleTouchByState(x, y);
		}
	}

	public void paint(javax.microedition.lcdui.Graphics g) {
		if (inShop) {
			drawShop(g);
			return;
		}
		if (!backPressed) {
			paintTabs(g);
			return;
		}
		if (!backPressed) {
			paintScreen(g);
		} else {
			paintTitle(g);

			switch (activePage) {
				case 0:
					drawRolePage(g);
					break;
				case 1:
					drawBagPage(g);
					break;
				case 2:
					drawSkillsPage(g);
					break;
				case 3:
					drawRefinePage(g);
					break;
				case 4:
					drawQuestPage(g);
					break;
				case 5:
					drawMap(g);
					break;
				case 6:
					drawChoiceList(g);
					break;
				case 7:
					drawAchievements(g);
					break;
				case 8:
					drawTemperPage(g);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Resets the per-page state for the current activePage before that page is shown.
	 */
	public final void resetPageState() {
		switch (activePage) {
			case 0:

				loadPlayerTexts();
				break;
			case 1:

				itemChanged = true;
				selectedBagItem = null;
				itemName = null;
				itemDesc = null;
				itemEffect = null;
				detailScroll = 0;
				textRenderer.resetScroll();
				selectBagRow(0);
				break;
			case 2:

				selected = 0;
				gridIndex = 0;
				gridFocus = false;
				loadSkillInfo(gridIndex);

				break;
			case 3:
				detailFocus = true;
				refineMode = 0;
				loadItemGroup(0);
				break;
			case 4:

				listCursor = 0;
				textRenderer.resetScroll();
				loadLists();
				break;
			case 5:

				keys.reset();
				keys.clearSnapshot();
				targetSceneId = MissionManager.getInstance().getActiveMissionId(); // the current main quest's target map, marked by drawMap
				break;
			case 6:

				mode = 0;
				frameIndex = 0;
				choiceIndex = 0;
				break;
			case 7:

				selectMode = 0;
				categoryItems = AchievementStore.getInstance().getSortedIds(selectMode);
				break;
			default:
				break;
		}
	}

	public void onMenuKey(int key) {
		if (!inShop) {
			menuKey(key);
			return;
		}
		if (!backPressed) {
			switch (key) {
				case -7: {
					inShop = false;
					activePage = tabRole; // the menu opens on its first tab next time, not on the shop's
					Game.gameScreen.menuOpen = false;
					tradeOpen = false;
					if (Game.gameScreen.currentLevel != null) {
						Game.gameScreen.currentLevel.onEvent(100, 0, null);
					}
				}
				break;
				case -6:
				case -5:
				case 53: {
					backPressed = true;
					shopItemText = null;
					shopItemName = null;
					refreshCurrent();
				}
				break;
				case -4:
				case -3:
				case 52:
				case 54: {
					// switch between the buy and the sell tab
					if (activePage == 9) {
						activePage = 10;
						rebuildSellList();
					} else {
						activePage = 9;
						openShop(allItems);
					}
					firstRow = 0;
					shopCursor = 0;
					cursorIndex = 0;
					shopItemText = null;
					shopItemName = null;
					refreshCurrent();
				}
				break;
				default:
					break;
			}
		} else if (gameContext.isOpen()) {
			gameContext.handleKey(key);
		} else if (categoryConfirmed) {
			handleSystemKey(key);
		} else if (dialogBox.isActive()) {
			dialogBox.handleKey(key);
		} else {
			handleKeyNoop(key);
			shopKey(key);
		}
	}

	/**
	 * Keys in the shop's item grid: the count entry while confirmPending, else the grid. Those
	 * handlers name the page (9 buy, 10 sell) page and the grid's open flag subPageActive.
	 */
	private void shopKey(int key) {
		page = activePage;
		subPageActive = true;
		if (confirmPending) {
			handleCountKey(key);
		} else {
			handleShopKey(key);
		}
		backPressed = subPageActive;
		subPageActive = false;
	}

	public void drawShop(javax.microedition.lcdui.Graphics g) {
		drawFrame(g, 9);
		int left = offsetX + 22;
		int right = GameScreen.screenWidth - left - 64;
		drawFrame(g, left, 42, 64);
		drawFrame(g, right, 42, 64);
		g.setColor(2119086);
		javax.microedition.lcdui.Image tabImage;
		if (backPressed) {
			tabImage = this.tabImageActive;
		} else {
			tabImage = tabImageIdle;
		}
		if (activePage == 9) {
			g.drawImage(tabImage, left + 8, 51, 0);
		} else {
			g.drawImage(tabImage, right + 8, 51, 0);
		}
		TextRenderer renderer = this.textRenderer;
		right += 8;
		renderer.drawAligned(g, "\u5356\u51fa", (tabImageIdle.getWidth() >> 1) + right, 51, 17);
		this.textRenderer.drawAligned(g, "\u4e70\u5165", (tabImageIdle.getWidth() >> 1) + (left + 8), 51, 17);
		int gridLeft = offsetX + 33;
		int row = 0;
		this.textRenderer.drawBox(g, gridLeft + 180 - 5, 83, 102, cursorIndex, itemCodes.length);
		int digitW = digitsImage.getWidth() / 10;
		int index = firstRow * 6;
		int column = 0;
		int cellX = gridLeft;
		int cellY = 83;
		// four rows of six cells starting at the top visible row
		for (; index < firstRow * 6 + 24; index++) {
			g.drawImage(slotImage, cellX, cellY, 0);
			if (itemCodes.length != 0 && index < itemCodes.length) {
				Game.getItemTemplate(itemCodes[index]).draw(g, cellX + 1, cellY + 1);
				if (activePage == 10) {
					int count = Game.hero.getItemCount(itemCodes[index]);
					if (count > 1) {
						int labelW = (count / 10 >= 1 ? 2 : 1) * (countImage.getWidth() / 10 + 1);
						g.setColor(0);
						g.fillRect(cellX + 18 - labelW, cellY + 11, labelW, countImage.getHeight() + 2);
						GfxUtil.drawNumber(g, count, countImage, digitW, 0, cellX + 18, cellY + 12);
					}
				}
			}
			if (backPressed && cursorIndex == index) {
				g.setColor(16777215);
				g.drawImage(cursorImage, cellX + 15, cellY + 15, 0);
			}
			cellX += 30;
			column++;
			if (column >= 6) {
				column = 0;
				cellY += 28;
				row++;
				cellX = gridLeft;
			}
		}
		g.setColor(10063438);
		g.drawRect(left, 75, 198, 120);
		g.drawRect(left, 205, 198, 80);
		if (shopItemName != null) {
			g.setColor(10640858);
			this.textRenderer.drawText(g, shopItemName, left + 5, 207);
			int priceX = offsetX + 158;
			this.textRenderer.drawText(g, priceCaption, priceX - 16, 207);
			itemPrice = shopItemPrice; // the price refreshCurrent keeps
			this.textRenderer.drawNumber(g, itemPrice, priceX + 32, 207);
		}
		if (shopItemText != null) {
			g.setColor(15038212);
			this.textRenderer.drawWrappedText(g, shopItemText, left + 5, 225, 188);
		}
		if (categoryConfirmed) {
			paintScreen(g);
		}
		if (confirmPending) { // the count entry (handleCountKey names its pressed arrow countChanged, countDecreasing)
			arrowPressed |= countChanged;
			leftArrowPressed = countDecreasing;
			countChanged = false;
			drawCountSelector(g);
		}
		drawHeader(g);
		drawSoftKeys(g);
		drawFooter(g); // the gold the player holds
	}

	public boolean handleBackTouch(int x, int y) {
		int width = backButtonImage.getWidth();
		int height = backButtonImage.getHeight() + 4;
		boolean handled;
		if (Game.isInRect(x, y, GameScreen.screenWidth - width, height << 1, width, height)) {
			Game.gameScreen.handleKey(-7, 0);
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	// scrolls the minimap so that the current map is in the middle of the screen
	public final void centerMinimap() {
		int mapId = Game.tileMap.mapId;
		int length = mapNodeIds.length;
		int i = 0;
		while (i < length) {
			if (mapNodeIds[i] != mapId) {
				i++;
				continue;
			}
			mapScrollX = mapNodeXs[i] - (GameScreen.screenWidth >> 1);
			if (mapScrollX < 0) {
				mapScrollX = 0;
			}
			mapScrollY = mapNodeYs[i] - (GameScreen.screenHeight >> 1);
			if (mapScrollY < 0) {
				mapScrollY = 0;
			}
			break;
		}
	}

	public final void onPointerDragged(int x, int y) {
		if (!backPressed) {
			onTopLevelDrag(x, y);
		} else if (Game.transition == null || Game.transition.isFinished()) {
			onPageDrag(x, y);
		}
	}

	public void drawAchievementBanners(javax.microedition.lcdui.Graphics g) {
		if (labels != null) {
			animTick++;
			if (drawDialog(g, dialogFrame, dialogArrow, labels[dialogIndex], 143, 159, 190)) {
				if (dialogIndex < labels.length - 1) {
					animTick = 0;
					dialogIndex++;
				} else {
					keys.reset();
					keys.clearSnapshot();
					labels = null;
				}
			}
		}
	}

	public boolean consumeKey(int key) {
		// Back reaches the switch too, so state 204 can wait for it (guideKey 12).
		boolean consumed = key != -7;
  switch (dialogState) {
  case 8:
   consumed = false;
   break;
  case 203:
   if (key == -5 || key == 53) {
    dialogBox.close();
    guidePaused = false;
    guideCommandIndex++;
   }
   break;
  case 204:
   // Under state 204 only the key matching guideKey resumes the script (0 up, 1 down, 2 left, 3
   // right, 10 fire, 11 fire or left soft key, 12 right soft key). The key is then passed on so
   // the game still acts on it, and the key buffer is replaced with an empty one.
   if (guideKey == 0 && (key == -1 || key == 50)) {
    Game.gameScreen.keyBuffer = new int[100];
    guidePaused = false;
    guideCommandIndex++;
    consumed = false;
   } else if (guideKey == 1 && (key == -2 || key == 56)) {
    Game.gameScreen.keyBuffer = new int[100];
    guidePaused = false;
    guideCommandIndex++;
    consumed = false;
   } else if (guideKey == 2 && (key == -3 || key == 52)) {
    Game.gameScreen.keyBuffer = new int[100];
    guidePaused = false;
    guideCommandIndex++;
    consumed = false;
   } else if (guideKey == 3 && (key == -4 || key == 54)) {
    Game.gameScreen.keyBuffer = new int[100];
    guidePaused = false;
    guideCommandIndex++;
    consumed = false;
   } else if (guideKey == 10 && (key == -5 || key == 53)) {
    Game.gameScreen.keyBuffer = new int[100];
    guidePaused = false;
    guideCommandIndex++;
    consumed = false;
   } else if (guideKey == 11 && (key == -5 || key == 53 || key == -6)) {
    Game.gameScreen.keyBuffer = new int[100];
    guidePaused = false;
    guideCommandIndex++;
    consumed = false;
   } else if (guideKey == 12 && key == -7) {
    Game.gameScreen.keyBuffer = new int[100];
    guidePaused = false;
    guideCommandIndex++;
    consumed = false;
   }
   break;
  default:
   consumed = false;
  }
		return consumed;
	}

	public final void enterState() {
		switch (activePage) {
			case 0:

				loadPlayerTexts();
				break;
			case 1:

				backPressed = true;
				slotColumn = 0;
				slotRow = 0;
				break;
			case 2:

				backPressed = true;
				break;
			case 4:

				backPressed = true;
				break;
			case 5:

				backPressed = true;
				centerMinimap();
				break;
			case 6:

				choiceIndex = 0;
				backPressed = true;
				break;
			case 7:

				selectMode = 0;
				animY = 0;
				animX = 0;
				backPressed = true;
				break;
			default:
				break;
		}
	}

	public final void selectListItem(int x, int y) {
		int index;
		if (Game.isInRect(x, y, actionListX, actionListY, actionListWidth, actionRowCount * 21)) {
			index = (y - actionListY) / 21;
			if (index >= actionRowCount - 1) {
				index = actionRowCount - 1;
			}
		} else {
			index = -1;
		}
		if (index != -1) {
			// a second tap on the selected row confirms it
			if (index == actionRow) {
				Game.gameScreen.onKeyDown(-5);
			} else {
				actionRow = index;
			}
		}
	}

	public void drawEffect(javax.microedition.lcdui.Graphics g) {
		if (boxShown) {
			drawBubble(g, boxX, boxY, boxWidth, boxHeight);
			advanceAnimFrame();
		}
	}

	/**
	 * Runs script commands from guideCommandIndex up to guideCommandCount; each command is a short that is read
	 * and skipped, then an opcode byte kept in dialogState so consumeKey can check it. When a
	 * command sets guidePaused the loop returns without advancing guideCommandIndex, and the key handler
	 * advances it instead.
	 */
	public void runScript() {
		if (guideRunning && !guidePaused) {
			while (guideCommandIndex < guideCommandCount) {
				guideScript.readShort();
				dialogState = guideScript.readByte() & 0xFF;
				switch (dialogState) {
					case 200: {
						openPageFromScript();
					}
					break;
					case 201: {
						readBox();
					}
					break;
					case 202: {
						boxShown = false;
						boxX = 0;
						boxY = 0;
						boxWidth = 0;
						boxHeight = 0;
					}
					break;
					case 203: {
						readMessage();
					}
					break;
					case 204: {
						readKeyWait();
					}
					break;
					case 8: {
						readInfoPage();
					}
					break;
					default:
						break;
				}
				// a command may stop the script until the player reacts
				if (guidePaused) {
					return;
				}
				++guideCommandIndex;
			}
			resetRefineState();
		}
	}

    char[] defaultText;
    int cursorColumn;
    boolean changed;
    char[] titleLabel;
    javax.microedition.lcdui.Image shadeTile;
    javax.microedition.lcdui.Image colorBlock;
    char[] noticeLabel;
    char[] learnLabel;
    char[] upgradeLabel;
    char[] maxLevelLabel;
    char[] statusLabel;
    char[] confirmLabel;
    char[] cancelLabel;
    char[] useLabel;
    char[] equipLabel;
    char[] unequipLabel;
    char[] sellLabel;
    char[] buyLabel;
    char[] pageLabel;
    char[] backLabel;
    char[] menuLabel;
    char[] resetLabel;
    char[] costCaption;
    char[] activateLabel;
    char[] schoolLabel;
    char[] techniqueLabel;
    char[] hpLabel;
    char[] attackStatLabel;
    char[] defenseStatLabel;
    int tapAreaX;
    int tapAreaY;
    int tapAreaWidth;
    int tapAreaHeight;
    boolean guideWaiting;
    int guideStep;
    int guideMode;
    /** Set while the dialog shows a branch list (DialogView.showChoice), cleared when it closes. */
    boolean listOpen;
    boolean tutorialMode;

    /** Ends the touch guide: no guide mode and nothing waited for. */
    void clearTutorial() {
        guideMode = -1;
        guideWaiting = false;
    }

    /** Drops held keys and the last pad touch. */
    void resetInput() {
        keys.reset();
        pressedPad = 0;
    }
    int tickerX;
    int tickerY;
    int tickerWidth;
    int scrollPosition;
    private javax.microedition.lcdui.Image iconLock;
    private javax.microedition.lcdui.Image iconTab1;
    private javax.microedition.lcdui.Image iconTab2;
    private javax.microedition.lcdui.Image dialogImage2;
    private javax.microedition.lcdui.Image dialogImage;
    private javax.microedition.lcdui.Image iconKey;
    javax.microedition.lcdui.Image topButton;
    javax.microedition.lcdui.Image cornerButton;
    javax.microedition.lcdui.Image leftButton;
    javax.microedition.lcdui.Image rightButton;
    private javax.microedition.lcdui.Image skillLabelA;
    private javax.microedition.lcdui.Image skillLabelB;
    private javax.microedition.lcdui.Image skillLabelC;
    private javax.microedition.lcdui.Image skillLabelD;
    private javax.microedition.lcdui.Image skillLabelE;
    private javax.microedition.lcdui.Image skillLabelF;
    private int popFrame;
    final int bottomY;
    int screenState;
    char[] tickerText;
    int pressedPad;
    boolean padVisible;
    public int padSlide;
    public int menuPage;
    int popX;
    int popY;
    int popWidth;
    int popHeight;
    public int popState;

    public void drawTicker(javax.microedition.lcdui.Graphics g) {
        if (tickerText != null) {
            g.setColor(3086097);
            g.fillRect(0, tickerY, GameScreen.screenWidth, textRenderer.getLineSpacing());
            textRenderer.drawShadowedText(g, tickerText, tickerX, tickerY + 2, 4849460, 16267311);
            // scroll left and wrap around once the text has left the screen
            tickerX -= 3;
            if (tickerX < -tickerWidth) {
                tickerX = GameScreen.screenWidth;
            }
        }
    }

    public boolean handlePadTouch(int x, int y) {
        boolean handled;
        if (padVisible && padSlide >= 3) {
            int size = padButton.getWidth() + 10;
            // The button hit box is a square one padButton width plus 10 wide, centred on
            // (screenWidth - 55, screenHeight - 55). drawPad draws padButton centred on that same
            // point.
            if (Game.isInRect(x, y, GameScreen.screenWidth - 55 - (size >> 1), GameScreen.screenHeight - 55 - (size >> 1), size, size)) {
                keys.reset();
                Game.gameScreen.handleKey(-5, 0);
                pressedPad = 14;
                handled = true;
            } else {
                // The pad square is 140 x 140 from x 20. Its centre (90, screenHeight - 72) is
                // where drawPad puts padImage when fully slid in, so padTop is that centre
                // minus 70.
                int padTop = GameScreen.screenHeight - 72 - 70;
                if (!Game.isInRect(x, y, 20, padTop, 140, 140)) {
                    handled = false;
                } else {
                    // the pad square is split along its diagonals into four direction areas
                    if (x - 20 >= y - padTop && 160 - x >= y - padTop) {
                        keys.reset();
                        Game.gameScreen.handleKey(-1, 0);
                        pressedPad = 11;
                    } else if (x - 20 >= y - padTop) {
                        keys.reset();
                        Game.gameScreen.handleKey(-4, 0);
                        pressedPad = 12;
                    } else if (x - 20 < y - padTop && 160 - x >= y - padTop) {
                        keys.reset();
                        Game.gameScreen.handleKey(-3, 0);
                        pressedPad = 10;
                    } else if (x - 20 <= y - padTop && 160 - x <= y - padTop) {
                        keys.reset();
                        Game.gameScreen.handleKey(-2, 0);
                        pressedPad = 13;
                    }
                    handled = true;
                }
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Reads 27 consecutive text ids, 196 through 222, into skillTexts in order.
     */
    public void loadSkillTexts() {
        skillTexts = new String[27];
        int id = 196;
        for (int line = 0; line < 27; line++) {
            skillTexts[line] = new String(PointTextLookup.getInstance().getChars((short) id));
            id++;
        }
    }

    public final void handleButtonTouch(int x, int y) {
        if (!Game.hero.stunned && popState != 1) {
            if (Game.isInRect(x, y, GameScreen.screenWidth - 50, GameScreen.screenHeight - 145, topButton.getWidth(), topButton.getHeight())) {
                Game.gameScreen.handleKey(57, 0);
            } else {
                int buttonX = GameScreen.screenWidth - 153;
                int buttonY = GameScreen.screenHeight - leftButton.getHeight() - 5 + 7;
                int width = rightButton.getWidth();
                int height = rightButton.getHeight();
                if (Game.isInRect(x, y, buttonX, buttonY, width, height)) {
                    Game.gameScreen.handleKey(49, 0);
                } else if (Game.isInRect(x, y, buttonX - leftButton.getWidth() - 5, buttonY, width, height)) {
                    Game.gameScreen.handleKey(55, 0);
                } else {
                    int size;
                    if (Game.isInRect(x, y, GameScreen.screenWidth - 140, GameScreen.screenHeight - 140, size = cornerButton.getWidth(), size)) {
                        menuPage = 0;
                        Game.gameScreen.handleKey(51, 0);
                    }
                }
            }
        }
    }

    public void drawOverlay(javax.microedition.lcdui.Graphics g) {
        if (Game.activeDialog == null) {
            drawScreen(g);
        }
        drawPad(g);
    }

    /**
     * The action to run comes from dialogBox.keyCode, which was set when the confirm dialog was
     * opened. Codes with no case are ignored.
     */
    public void onDialogConfirm() {
        switch (dialogBox.keyCode) {
            case 4:
                Game.gameScreen.exitRequested = true;
                break;
            case 6: {
                // Load: the saved game replaces this one on a new game screen, as Continue does.
                GameCanvas.popScreen();
                GameScreen2 gs = new GameScreen2();
                GameCanvas.pushScreen(gs);
                Game.gameScreen = gs;
                gs.loadSavedGame();
                break;
            }
            case 10:
                Game.store.save();
                dialogBox.showText(localizer.getChars(SAVED_TEXT));
                break;
            case 5:
                sellItem();
                break;
            case 8:
                if (Game.gameScreen.currentLevel != null) {
                    Game.gameScreen.currentLevel.onEvent(0, 0, null);
                }
                if (gameContext != null) {
                    gameContext.startPurchase(1);
                }
                break;
            case 9:
                {
                    Game.hero.learnSubSkill();
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(localizer.getChars((short) 229)).append("{").append(skillName).append("}");
                    dialogBox.showText(buffer.toString().toCharArray());
                    // The general event is always recorded. Only selected values 0, 1 and 2 also
                    // record a selected-specific event.
                    Game.addCounter("\u6240\u6709\u6280\u80fd", 1);
                    if (selected == 0) {
                        Game.addCounter("\u5929\u4e66\u6280\u80fd", 1);
                    }
                    if (selected == 1) {
                        Game.addCounter("\u9752\u5143\u6280\u80fd", 1);
                    }
                    if (selected == 2) {
                        Game.addCounter("\u7384\u5929\u6280\u80fd", 1);
                    }
                    showSkillLearned(buffer.toString().toCharArray());
                    break;
                }
            case 11:
                if (gameContext != null) {
                    gameContext.startPurchase(3);
                }
                break;
            case 15:
                {
                    if (Game.hero.spiritStone >= 10) {
                        Game.hero.spiritStone -= 10;
                        Game.addCounter("\u6fc0\u6d3b\u7384\u5929", 1);
                        dialogBox.showMessage("\u7384\u5929\u6cd5\u8bc0\u5df2\u7ecf\u6fc0\u6d3b\uff01".toCharArray());
                        break;
                    }
                    StringBuffer buffer = new StringBuffer("\u771f\u5143\u4e0d\u8db3\uff0c\u65e0\u6cd5\u6fc0\u6d3b");
                    dialogBox.showMessage(buffer.toString().toCharArray());
                    if (Game.platformType == 2 && !PurchaseScreen.storyBought) {
                        dialogBox.showMessage(buffer.toString().toCharArray());
                        break;
                    }
                    dialogBox.keyCode = 11;
                    StringBuffer prompt = buffer.append("\uff0c\u662f\u5426\u8d2d\u4e70\u771f\u5143\uff1f");
                    dialogBox.showPrompt(prompt.toString().toCharArray());
                    break;
                }
            case 111:
                completeTemper();
                break;
            case 113:
                {
                    int savedPosition = this.scrollPosition;
                    buyAndUse();
                    refreshCurrent();
                    this.scrollPosition = savedPosition;
                    break;
                }
            case 119:
                payAndRefine();
                break;
            case 130:
                startForcedRefine();
                break;
            default:
                break;
        }
    }

    public void drawPad(javax.microedition.lcdui.Graphics g) {
        padVisible = padEnabled; // the name the other files show and hide the pad by
        if (tappedPadPart >= 0) { // ShooterScreen.onTap's name for the part pressed
            pressedPad = tappedPadPart;
            tappedPadPart = -1;
        }
        // slide the pad in or out over three frames
        if (!padVisible && padSlide > 0) {
            padSlide--;
        } else if (padVisible && padSlide < 3) {
            padSlide++;
        }
        if (padSlide != 0) {
            int offset;
            if (padSlide == 1) {
                offset = 45;
            } else {
                offset = 0;
            }
            int centerX = 90 - offset;
            int centerY = GameScreen.screenHeight - 72;
            g.drawImage(padImage, centerX - (padImage.getWidth() >> 1), (padImage.getHeight() >> 1) + centerY, 36);
            javax.microedition.lcdui.Image arrow = this.padArrow;
            // pressedPad selects the arrow from the last pad touch: 10 left, 11 up, 12 right, 13
            // down. It is drawn 34 px from the pad centre, with the drawRegion transform turning
            // the single padArrow image.
            switch (pressedPad) {
                case 10:
                    GfxUtil.drawImageRegion(g, arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 6, centerX - 34, centerY - (arrow.getWidth() >> 1), 24);
                    break;
                case 11:
                    g.drawImage(arrow, centerX - (arrow.getWidth() >> 1), centerY - 34, 36);
                    break;
                case 12:
                    GfxUtil.drawImageRegion(g, arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 5, centerX + 34, centerY - (arrow.getWidth() >> 1), 0);
                    break;
                case 13:
                    {
                        int width = arrow.getWidth();
                        int height = arrow.getHeight();
                        int left = centerX - (arrow.getWidth() >> 1);
                        centerY += 34;
                        GfxUtil.drawImageRegion(g, arrow, 0, 0, width, height, 3, left, centerY, 0);
                        break;
                    }
                default:
                    break;
            }
            int buttonX = GameScreen.screenWidth - 55 + offset;
            int buttonY = GameScreen.screenHeight - 55;
            g.drawImage(padButton, buttonX, buttonY, 3);
            if (pressedPad == 14) {
                g.drawImage(padButtonGlow, buttonX, buttonY, 3);
            }
        }
    }

    public boolean handleGuideTouch(int x, int y) {
        boolean handled = false;
        switch (dialogState) {
            case 8:
                if (Game.isInRect(x, y, 0, 253, GameScreen.screenWidth, GameScreen.screenHeight - 253)) {
                    keys.reset();
                    keys.press(-5);
                }
                handled = true;
                break;
            case 203:
                if (!dialogBox.contains(x, y)) {
                    handled = true;
                    break;
                }
                dialogBox.close();
                guidePaused = false;
                guideCommandIndex++;
                handled = true;
                break;
            case 204:
                if (Game.isInRect(x, y, guideAreaX, guideAreaY, guideAreaWidth, guideAreaHeight)) {
                    dialogState = -1;
                    guidePaused = false;
                    guideCommandIndex++;
                    break;
                }
                handled = true;
                break;
            default:
                handled = true;
                break;
        }
        return handled;
    }

    public void update() {
        if (Game.transition != null) {
            Game.transition.update();
            if (Game.transition.isFinished()) {
                Game.transition = null;
            }
        }
        switch (screenState) {
            case 5:
                updatePopAnimation();
                break;
            default:
                break;
        }
    }

    void loadPadImages() {
        this.padImage = this.imageLoader.getImage((short)269);
        this.padArrow = this.imageLoader.getImage((short)270);
        this.padButtonGlow = this.imageLoader.getImage((short)268);
        this.padButton = this.imageLoader.getImage((short)271);
    }

    public void updatePopAnimation() {
        if (popState != 0) {
            popFrame++;
            switch (popFrame) {
                case 1:
                    popX -= 5;
                    popY += 5;
                    popWidth += 5;
                    popHeight -= 5;
                    break;
                case 2:
                    popX += 10;
                    popY += 5;
                    popWidth -= 10;
                    popHeight -= 5;
                    break;
                case 3:
                    popState = 0;
                    popFrame = 0;
                    break;
                default:
                    break;
            }
        }
    }

    public void loadTexts() {
        menuLabel = localizer.getChars((short) 28);
        pageLabel = localizer.getChars((short) 195);
        activateLabel = localizer.getChars((short) 194);
        hpLabel = localizer.getChars((short) 61);
        attackStatLabel = localizer.getChars((short) 62);
        defenseStatLabel = localizer.getChars((short) 63);
        speedLabel = localizer.getChars((short) 64);
        critLabel = localizer.getChars((short) 65);
        schoolLabel = localizer.getChars((short) 225);
        techniqueLabel = localizer.getChars((short) 226);
        titleLabel = localizer.getChars((short) 68);
        defaultText = Game.defaultText;
        upgradeLabel = localizer.getChars((short) 136);
        learnLabel = localizer.getChars((short) 137);
        disabledLabel = localizer.getChars((short) 133);
        emptyLabel = localizer.getChars((short) 134);
        enabledLabel = localizer.getChars((short) 138);
        maxLevelLabel = localizer.getChars((short) 139);
        pendingLabel = localizer.getChars((short) 140); // a quest not yet taken (text id assumed: 140 is unused)
        headerLabel = localizer.getChars((short) 141); // the quest page's two list captions (text ids assumed: unused)
        sideQuestsLabel = localizer.getChars((short) 144);
        helpLabel = localizer.getChars((short) 142);
        backLabel = localizer.getChars((short) 27);
        resetLabel = localizer.getChars((short) 231);
        mpLabel = localizer.getChars((short) 106);
        costCaption = localizer.getChars((short) 52);
        hintLabel = localizer.getChars((short) 50);
        nameLabel = localizer.getChars((short) 56);
        descLabel = localizer.getChars((short) 96);
        levelLabel = localizer.getChars((short) 57);
        costLabel = localizer.getChars((short) 52);
        effectLabel = localizer.getChars((short) 157);
        priceLabel = localizer.getChars((short) 83);
        noticeLabel = localizer.getChars((short) 232);
        lockedLabel = localizer.getChars((short) 135);
        confirmLabel = localizer.getChars((short) 21);
        cancelLabel = localizer.getChars((short) 22);
        useLabel = localizer.getChars((short) 98);
        unequipLabel = localizer.getChars((short) 192);
        equipLabel = localizer.getChars((short) 97);
        loadingLabel = localizer.getChars((short) 146);
        sellLabel = localizer.getChars((short) 223);
        buyLabel = localizer.getChars((short) 224);
        applyTexts();
    }

    public void loadImages() {
        int[] rgb;
        this.buttonTab7 = this.imageLoader.getImage((short)16);
        this.bannerImage = Game.createFilledImage(GameScreen.screenWidth / 10 + 2, GameScreen.screenHeight, 0, 65);
        this.focusMarker = this.imageLoader.getImage((short)29);
        this.dialogImage = this.imageLoader.getImage((short)65);
        this.rowActions = new int[6];
        this.buttonTab4 = this.imageLoader.getImage((short)45);
        this.iconTab1 = this.imageLoader.getImage((short)33);
        this.iconTab2 = this.imageLoader.getImage((short)34);
        this.digitsImage = this.imageLoader.getImage((short)60);
        this.countImage = this.imageLoader.getImage((short)60);
        this.iconFrame = this.imageLoader.getImage((short)73);
        this.categoryTabTop = this.imageLoader.getImage((short)20);
        this.categoryTabMiddle = this.imageLoader.getImage((short)21);
        this.categoryTabBottom = this.imageLoader.getImage((short)22);
        this.categoryLabels = this.imageLoader.getImage((short)28);
        this.cursorIcon = this.imageLoader.getImage((short)49);
        this.panelBg = this.imageLoader.getImage((short)24);
        // translucent black cover the size of the panel background
        rgb = new int[this.panelBg.getWidth() * this.panelBg.getHeight()];
        int coverPixels = rgb.length;
        int i = 0;
        while (i < coverPixels) {
            rgb[i] = 1677721600;
            ++i;
        }
        this.blankTile = javax.microedition.lcdui.Image.createRGBImage(rgb, this.panelBg.getWidth(), this.panelBg.getHeight(), true);
        this.cellConnector = this.imageLoader.getImage((short)23);
        this.itemIcons = this.imageLoader.getImage((short)214);
        this.skillLabelC = this.imageLoader.getImage((short)25);
        this.skillLabelB = this.imageLoader.getImage((short)26);
        this.skillLabelA = this.imageLoader.getImage((short)27);
        this.skillLabelD = this.imageLoader.getImage((short)58);
        this.skillLabelE = this.imageLoader.getImage((short)59);
        this.skillLabelF = this.imageLoader.getImage((short)230);
        this.iconLock = this.imageLoader.getImage((short)35);
        this.colorBlock = this.imageLoader.getImage((short)64);
        this.buttonTab5 = this.imageLoader.getImage((short)32);
        this.tabImageFocused = this.imageLoader.getImage((short)63);
        this.buttonPrev = this.imageLoader.getImage((short)47);
        this.buttonLearn = this.imageLoader.getImage((short)40);
        this.buttonClose = this.imageLoader.getImage((short)62);
        this.tabImagePlain = this.imageLoader.getImage((short)278);
        this.buttonEquip = this.imageLoader.getImage((short)279);
        this.buttonSell = this.imageLoader.getImage((short)280);
        this.buttonBuy = this.imageLoader.getImage((short)281);
        // translucent black 18x18 tile
        rgb = new int[18 * 18];
        int pixelCount = rgb.length;
        i = 0;
        while (i < pixelCount) {
            rgb[i] = 1677721600;
            ++i;
        }
        this.shadeTile = javax.microedition.lcdui.Image.createRGBImage(rgb, 18, 18, true);
        this.badgeImage = this.imageLoader.getImage((short)50);
        this.buttonTab2 = this.imageLoader.getImage((short)18);
        this.buttonTab3 = this.imageLoader.getImage((short)282);
        this.frameCorner = ImageBank.getInstance().getImage((short)38);
        this.frameTopMark = ImageBank.getInstance().getImage((short)37);
        this.barImage = this.imageLoader.getImage((short)30);
        this.hudBox = this.imageLoader.getImage((short)31);
        this.buttonTab8 = this.imageLoader.getImage((short)266);
        this.arrowImage = this.imageLoader.getImage((short)67);
        this.pointerImage = this.imageLoader.getImage((short)68);
        this.dialogImage2 = this.imageLoader.getImage((short)17);
        this.iconMoon = this.imageLoader.getImage((short)39);
        this.barFrame = this.imageLoader.getImage((short)51);
        this.cancelButton = this.imageLoader.getImage((short)69);
        this.levelBars = new javax.microedition.lcdui.Image[4];
        int slot = 0;
        while (slot < 4) {
            this.levelBars[slot] = this.imageLoader.getImage((short)(slot + 53));
            ++slot;
        }
        this.buyPanelIcon = this.imageLoader.getImage((short)52);
        this.iconKey = this.imageLoader.getImage((short)72);
        this.bgLayerA = new AnimatedSprite();
        // Each sprite is bound to its animation before action and position are set, and refresh is
        // called last so the first frame uses them. bgLayerC, bgLayerBase and itemRefineAnim share
        // animation 13 with different actions.
        this.actorHost.bindAnim((short)12, this.bgLayerA);
        this.bgLayerA.animId = 0;
        this.bgLayerA.worldX = GameScreen.screenWidth / 2;
        this.bgLayerA.worldY = 200;
        this.bgLayerA.reset();
        this.bgLayerB = new AnimatedSprite();
        this.actorHost.bindAnim((short)128, this.bgLayerB);
        this.bgLayerB.animId = 0;
        this.bgLayerB.worldX = GameScreen.screenWidth / 2;
        this.bgLayerB.worldY = 176;
        this.bgLayerB.reset();
        this.bgLayerC = new AnimatedSprite();
        this.actorHost.bindAnim((short)13, this.bgLayerC);
        this.bgLayerC.animId = 2;
        this.bgLayerC.worldX = GameScreen.screenWidth / 2;
        this.bgLayerC.worldY = 265;
        this.bgLayerC.reset();
        this.bgLayerBase = new AnimatedSprite();
        this.actorHost.bindAnim((short)13, this.bgLayerBase);
        this.bgLayerBase.animId = 0;
        this.bgLayerBase.worldX = GameScreen.screenWidth / 2;
        this.bgLayerBase.worldY = 265;
        this.bgLayerBase.reset();
        this.itemRefineAnim = new AnimatedSprite();
        this.actorHost.bindAnim((short)13, this.itemRefineAnim);
        this.itemRefineAnim.animId = 1;
        this.itemRefineAnim.worldX = GameScreen.screenWidth / 2 - 10;
        this.itemRefineAnim.worldY = 180;
        this.itemRefineAnim.reset();
        this.bgLayerD = this.itemRefineAnim; // drawRefineSteps' name for it
        this.hudBars = this.imageLoader.getImage((short)61);
        this.listWidget = new AnimatedSprite();
        this.actorHost.bindAnim((short)146, this.listWidget);
        this.listWidget.animId = 0;
        this.listWidget.reset();
        // initPanels and loadPadImages run last, after every image above has been loaded.
        this.initPanels();
        this.loadPadImages();
    }

    /** Set by the script's control-mode command: false while the script has taken the controls. */
    public boolean battleMode = true;
    /** Appended to a quest title in the completion notice. */
    public String questSuffix = "完成";

    /** Keys of the pop-up action list (while active): up and down move the row in actionRow, confirm runs the action, back closes. */
    void handleKey(int key) {
        switch (key) {
            case -1: case 50: if (--actionRow < 0) actionRow = actionRowCount - 1; break;
            case -2: case 56: if (++actionRow >= actionRowCount) actionRow = 0; break;
            case -6: case -5: case 53: useSelected(); break;
            case -7: active = false; break;
        }
    }

    /** Opens the pop-up action list of an item: the actions and labels of buildActionMenu. */
    private void buildOptions(ItemInstance item) {
        menuVisible = false;
        buildActionMenu(item);
        if (!menuVisible) return;
        System.arraycopy(menuActions, 0, rowActions, 0, menuItemCount);
        actionListText = menuText;
        actionRow = 0;
        active = true;
    }

    /** Script command: stores a named value and updates the missions that count it. */
    public void setCounter(String name, int value) {
        Game.setVariable(name, value);
        MissionManager.getInstance().updateMissions();
    }

    /**
     * Answer to prompt 119, the normal refine: every ingredient is held; craftLevel essence is
     * paid and the refine starts. The item's own use (its tier table, or its recipe) uses up the
     * ingredients and pays the gold.
     */
    private void payAndRefine() {
        Game.hero.spiritStone -= craftLevel;
        beginRefine();
    }

    /** Back button plus the confirm and cancel soft-key labels. */
    private void drawCommandBar(Graphics g) {
        drawHeader(g);
        drawSoftKeys(g);
    }

    /** Action codes of the system page, read by activateChoice; the last entry is not listed. */
    private void initPanels() {
        choiceActions = new int[] { 0, 1, 2, 3, 4, 5, 6 };
        loadMenuArt();
    }

    /**
     * The menu's keys outside the shop: an open prompt or the item's action list first, then the
     * tab strip (handleMenuKey) or the open page (dispatchPageKey). page and subPageActive are
     * the tab-strip code's names for activePage and backPressed.
     */
    private void menuKey(int key) {
        int before = page = activePage;
        if (gameContext.isOpen()) {
            gameContext.handleKey(key);
        } else if (dialogBox.isActive()) {
            dialogBox.handleKey(key);
        } else if (!backPressed) {
            handleMenuKey(key);
        } else {
            dispatchPageKey(key);
        }
        if (page != before) {
            activePage = page;
        }
        if (subPageActive) {
            subPageActive = false;
            backPressed = true;
        }
    }

    /** Menu art and labels nothing else assigns: images and texts of menu_data.py (ids from 1200). */
    private void loadMenuArt() {
        ImageBank bank = ImageBank.getInstance();
        titleImage = bank.getImage((short) 1200);
        topBarImage = bank.getImage((short) 1201);
        titleTextImage = bank.getImage((short) 1202);
        stripImage = bank.getImage((short) 1203);
        slotImage = bank.getImage((short) 1204);
        tabImageIdle = bank.getImage((short) 1205);
        tabImage = tabImageIdle; // drawAchievements' name for the idle tab
        tabImageActive = bank.getImage((short) 1206);
        rowImage = bank.getImage((short) 1207);
        cursorImage = bank.getImage((short) 1208);
        dialogPlate = bank.getImage((short) 1209);
        selectedTabImage = bank.getImage((short) 1210);
        headerImage = bank.getImage((short) 1211);
        backButtonImage = bank.getImage((short) 1212);
        bottomButton = bank.getImage((short) 1213);
        iconNote = bank.getImage((short) 1214);
        targetMarkerImage = bank.getImage((short) 1215);
        currentMarkerImage = bank.getImage((short) 1216);
        claimedDigitsImage = bank.getImage((short) 1217);
        lockedDigitsImage = bank.getImage((short) 1218);
        backgroundTile = bank.getImage((short) 1219);
        dialogFrame = bank.getImage((short) 1220);
        dialogArrow = bank.getImage((short) 1221);
        topButton = bank.getImage((short) 1222);
        cornerButton = bank.getImage((short) 1223);
        leftButton = bank.getImage((short) 1224);
        rightButton = bank.getImage((short) 1225);
        goldMark = bank.getImage((short) 1226);
        loadMinimap();
        loadOrbImages();
        loadSkillTexts();
        menuActions = new int[6]; // buildActionMenu: at most three actions and close
        browsingRows = true; // the bag page opens on its category rows
        bagRowCount = 3; // its rows: equipment, items, materials (drawBagPage's three labels)
    }

    /** The bottom strip of drawFrame, drawn at y. */
    private void drawBottomBar(Graphics g, int y) {
        for (int n = 0; n < 2; n++) {
            g.drawImage(stripImage, stripImage.getWidth() * n, y, 0);
        }
    }

    /** Background and top strip behind the seven category tabs. */
    private void drawTabBackground(Graphics g) {
        GfxUtil.fillBackground(g, 0);
        for (int n = 0; n < 4; n++) {
            g.drawImage(stripImage, stripImage.getWidth() * n, 32, 0);
        }
    }

    /** Achievements page taps: a tab selects it as handleAchievementKey does, a row selects that row. */
    private void handleAchievementTouch(int x, int y) {
        int tabX = offsetX + 15;
        for (int tab = 0; tab < 5; tab++) {
            if (Game.isInRect(x, y, tabX, tab * 20 + 50, 30, 15)) {
                achievementTab = tab;
                achievementIds = tab == 4 ? null : AchievementStore.getInstance().getSortedIds(tab);
                firstVisibleRow = 0;
                selectedRow = 0;
                tabFocused = true;
                return;
            }
        }
        int rowH = (rowImage.getHeight() >> 1) + 2;
        if (achievementIds != null && Game.isInRect(x, y, offsetX + 69, 55, 170, rowH * 6)) {
            int row = firstVisibleRow + (y - 55) / rowH;
            if (row < achievementIds.length) {
                selectedRow = row;
                tabFocused = false;
            }
        }
    }

    /** Closes the pop-up list and reports the chosen row to the running script. */
    private void confirmListSelection() {
        listVisible = false;
        listText = null;
        if (Game.gameScreen.currentLevel != null) {
            Game.gameScreen.currentLevel.onEvent(listCursor, 0, null);
        }
    }

    /** A held key at the top level only keeps the screen awake. */
    private void onTopLevelKeyHeld(int key) {
        idleTicks = 0;
    }

    /** Held up and down repeat on the open page, as pressing them again would. */
    private void onPageKeyHeld(int key) {
        if (key == -1 || key == -2 || key == 50 || key == 56) {
            onMenuKey(key);
        }
    }

    /** Touch counterpart of handleSystemKey: the system choice list and the scrolled text. */
    private void onSystemPointer(int x, int y) {
        switch (mode) {
            case 0:
                handleChoiceTouch(x, y);
                break;
            case 4:
                handleScrollTouch(x, y);
                break;
            default:
                break;
        }
    }

    /** Confirm label at the bottom left, cancel label at the bottom right. */
    private void drawSoftKeys(Graphics g) {
        int y = GameScreen.screenHeight - textRenderer.getLineSpacing() - 2;
        g.setColor(16777215);
        textRenderer.drawText(g, confirmLabel, 4, y);
        textRenderer.drawText(g, cancelLabel, GameScreen.screenWidth - textRenderer.textWidth(cancelLabel) - 4, y);
    }

    /** Dragging over the tabs moves the selection like a tap on another tab. */
    private void onTopLevelDrag(int x, int y) {
        int left = GameScreen.screenWidth - 420 >> 1;
        if (Game.isInRect(x, y, left, 7, 420, buttonEquip.getHeight())) {
            activePage = (x - left) / 60;
        }
    }

    /** Dragging over the pop-up list or the achievement rows selects the row under the finger. */
    private void onPageDrag(int x, int y) {
        if (screenMode == 3) {
            handleAchievementTouch(x, y);
        } else if (Game.isInRect(x, y, actionListX, actionListY, actionListWidth, actionRowCount * 21)) {
            actionRow = Math.min((y - actionListY) / 21, actionRowCount - 1);
        }
    }

    /** The script's text box: a tinted panel with a blinking frame. */
    private void drawBubble(Graphics g, int x, int y, int w, int h) {
        drawTintedBox(g, x, y, w, h, 526370);
        if ((animCounter >> 2 & 1) == 0) {
            GfxUtil.drawFrame(g, x + 2, y + 2, w - 4, h - 4, 16765295);
        }
    }

    /** The message set by setMessage, scrolling right to left on a band until it has passed. */
    public void drawMessageBand(Graphics g) {
        if (messageChars != null) {
            g.setColor(3086097);
            g.fillRect(0, messageY, GameScreen.screenWidth, textRenderer.getLineSpacing());
            textRenderer.drawShadowedText(g, messageChars, messageX, messageY + 2, 4849460, 16267311);
            messageX -= 3;
            if (messageX < -messageWidth) {
                messageChars = null;
            }
        }
    }

    /** The in-game layer under the pad: the HUD's touch buttons and the skill ticker. */
    private void drawScreen(Graphics g) {
        drawOrb(g);
        drawTicker(g);
        drawMessageBand(g);
    }

    /** Labels of the status panel that loadTexts reads under other names. */
    private void applyTexts() {
        attackLabel = attackStatLabel;
        defenseLabel = defenseStatLabel;
        magicLabel = mpLabel;
        hitLabel = localizer.getChars((short) 66);
        rewardAttackLabel = attackStatLabel; // paintQuestDetail's names for a reward's attack and defence
        rewardDefenseLabel = defenseStatLabel;
        essenceLabel = localizer.getChars((short) 230); // and for its essence (the caption of the costs)
    }

    /** The frame of page titleIndex, with its panel strip again at y. */
    void drawBackground(Graphics g, int titleIndex, int y) {
        drawFrame(g, titleIndex);
        drawBottomBar(g, y);
    }

    /** Layout constants never read; the drawing code uses its own numbers. */
    {
        columnWidth=pageSize=listTop=listLeft=lineHeight=maxItems=barX=barHeight=viewMain=viewStatus=viewRefine=viewBag=viewSkill=viewTask=viewSystem=viewHelp=viewShop=viewRefineList=viewCount=tabCount=tabWidth=tabHeight=gridColumns=gridRows=cellSize=rowSpacing=maxLevel=barY=cellHeight=columnHeight=barWidth=frameCount=borderWidth=marginX=marginY=iconWidth=colCount=cellWidth=bottomY2=gridY=gap=bottomY=0;
    }
}
