package com.game.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkillScreen {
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
    boolean confirmed;
    Quest selectedItem;
    boolean hasDetail;
    char[] effectLabel;
    char[] descLabel;
    char[] levelLabel;
    char[] costLabel;
    char[] helpLabel;
    Image buttonEquip;
    Image buttonSell;
    Image buttonBuy;
    Image buttonClose;
    Image buttonNext;
    Image bottomButton;
    Image buttonTab7;
    char[] statLabelA;
    char[] mpLabel;
    char[] statLabelC;
    char[] statLabelF;
    char[] playerName;
    char[] levelText;
    char[] statLabelK;
    char[] itemName;
    char[] bodyText;
    boolean active;
    int equipCount;
    int[] modeSequence;
    int mode;
    public String[] labels;
    public int selected;
    boolean inDetailView;
    boolean autoCraft;
    private int cursorTargetX;
    private int cursorTargetY;
    private int gridPage;
    private ItemInstance[] gridItems;
    private ItemInstance selectedItem3;
    private boolean browsingRows;
    private boolean categoryConfirmed;
    private int gridIndex;
    private char[] detailChars2;
    boolean shown;
    final byte[] levelCosts = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    final String[] bookNames = {"\u5929\u4e66", "\u9752\u5143", "\u7384\u5929"};
    final int tabCount;
    final int tabWidth;
    final int tabHeight;
    final int listRows;
    final int gridColumns;
    final int gridRows;
    final int cellSize;
    final int rowSpacing;
    final int pageSize;
    boolean backPressed;
    int mode2;
    final int maxLevel;
    private boolean active3;
    private int iconSize;
    private ItemInstance[] items;
    private boolean detailFocus;
    private int refineMode;
    private int cursorIndex3;
    private int pageOffset;
    public boolean busy2;
    int drawCount;
    int offsetX;
    FontRenderer textRenderer;
    PointTextLookup localizer;
    Pausable controller;
    DialogView dialogBox;

    /**
     * Builds the list shown for one item category and returns null instead of an empty array when
     * nothing qualifies. Category 1 holds three groups of six slots each, and the unfilled slots
     * are padded with placeholder ids 528, 529 and 530. Category 2 lists owned ids 507 to 527 and
     * skips the bag scan. Any other category takes only bag entries whose template id is 200.
     */
    private ItemInstance[] buildItems(int category) {
        int freeSecond = 6;
        int outer = 0;
        int bagSize = Game.hero.getBagSize();
        ItemInstance[] buffer = new ItemInstance[bagSize];
        int freeFirst;
        int freeThird;
        int count;
        if (category == 1) {
            count = 0;
            freeFirst = 6;
            // Ids 500 to 502 fill the first group, and each owned one uses up one of its six
            // slots.
            for (int j = 0; j < 3; j++) {
                if (Game.hero.getItemCount((short) (500 + j)) != 0) {
                    buffer[count] = new ItemInstance((short) (500 + j));
                    count++;
                    freeFirst--;
                }
            }
            freeSecond = 6;
            for (int j = 0; j < 3; j++) {
                if (Game.hero.getItemCount((short) (j + 503)) != 0) {
                    buffer[count] = new ItemInstance((short) (j + 503));
                    count++;
                    freeSecond--;
                }
            }
            freeThird = 6;
            for (int j = 0; j < 1; j++) {
                if (Game.hero.getItemCount((short) (j + 506)) != 0) {
                    buffer[count] = new ItemInstance((short) (j + 506));
                    count++;
                    freeThird--;
                }
            }
            // Owned ids 201 to 206, 207 to 212 and 213 to 218 also use up slots in the first,
            // second and third groups. They are counted here but not added to the list.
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
            for (int j = 0; j < 21; j++) {
                if (Game.hero.getItemCount((short) (j + 507)) != 0) {
                    buffer[count] = new ItemInstance((short) (j + 507));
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
        // The bag scan runs only when category is not 2. For category 0, each matching entry also
        // lowers freeSecond, but that count is read only when category is 1.
        for (int j = 0; j < bagSize && category != 2; j++) {
            ItemInstance entry = (ItemInstance) Game.hero.bag.get(j);
            if (category == 0 && entry.template.id == 200) {
                buffer[count] = entry;
                count++;
                freeSecond--;
            } else if (category == 1 && entry.template.isEquippable() && entry.template.id != 200) {
                buffer[count] = entry;
                count++;
            }
        }
        // The loops run zero times when a group is already full. If the owned ids in a group
        // exceed six, the counter goes negative and the loop still runs zero times.
        if (category == 1) {
            // fill the remaining slots of each group with placeholder entries
            for (int j = 0; j < freeFirst; j++) {
                buffer[count] = new ItemInstance((short) 528);
                count++;
            }
            for (int j = 0; j < freeSecond; j++) {
                buffer[count] = new ItemInstance((short) 529);
                count++;
            }
            for (int j = 0; j < freeThird; j++) {
                buffer[count] = new ItemInstance((short) 530);
                count++;
            }
        }
        ItemInstance[] result;
        if (count == 0) {
            result = null;
        } else {
            result = new ItemInstance[count];
            System.arraycopy(buffer, 0, result, 0, count);
            int length = result.length;
            // This exchange sort orders entries by ascending equipState. An entry whose equipState
            // is 10 never swaps out of its position toward the back, so equipState 10 is treated
            // as unordered.
            for (; outer < length; outer++) {
                for (int inner = outer + 1; inner < length; inner++) {
                    if (result[outer].template.equipState > result[inner].template.equipState
                            && result[outer].template.equipState != 10) {
                        ItemInstance temp = result[outer];
                        result[outer] = result[inner];
                        result[inner] = temp;
                    }
                }
            }
            prepareItemList(result);
        }
        return result;
    }

    private void refreshRow(int type) {
        gridItems = getSortedItems(type);
    }

    /**
     * The tab strip is 420 px wide, centred on screen, and split into seven 60 px tabs. On a 480
     * px wide screen, left is 30, and a tap at x = 400 gives (400 - 30) / 60 = 6. Tapping the tab
     * that is already selected enters it, while tapping any other tab only selects it.
     */
    private final void handleTabClick(int x, int y) {
        int left = GameScreen.screenWidth - 420 >> 1;
        int hit;
        if (Game.isInRect(x, y, left, 7, 420, buttonEquip.getHeight())) {
            hit = (x - left) / 60;
            // The clamp keeps a tap on the strip's last pixels from giving index 7.
            if (hit > 6) {
                hit = 6;
            }
        } else {
            hit = -1;
        }
        if (hit == mode2) {
            backPressed = true;
            enterTab();
        } else if (hit != -1) {
            mode2 = hit;
        }
    }

    /**
     * Draws the selected quest: the name with a completed or unfinished label, the description
     * scrolled to fit above the requirement block, and one row per reward in the right panel.
     */
    private final void paintItemDetail(Graphics g) {
        g.setColor(10063436);
        drawTintedBox(g, 14, 45, 200, 164, 0);
        char[] unfinishedLabel = descLabel;
        char[] nameChars = selectedItem.completed ? effectLabel : unfinishedLabel;
        g.setColor(16736546);
        textRenderer.drawText(g, nameChars, 28, 48);
        g.setColor(911787);
        textRenderer.drawText(g, selectedItem.title, 68, 49);
        g.setColor(16121788);
        textRenderer.drawText(g, helpLabel, 28, 67);
        // The description gets whatever height the requirement block leaves out of 127 px.
        int maxHeight = 127 - selectedItem.getRequirementHeight(190);
        g.setColor(16121788);
        int textHeight = textRenderer.drawScrolling(g, selectedItem.description, 28, 82, 190, maxHeight, 1);
        g.setColor(977321);
        selectedItem.drawQuest(g, 28, textHeight + 82, 190);
        int y = 57;
        drawTintedBox(g, 220, 57, 120, 152, 0);
        g.setColor(16736801);
        textRenderer.drawText(g, levelLabel, 228, 45);
        int[] rewards = selectedItem.rewards;
        // hasDetail is set again on each paint. It becomes true only when an item reward is
        // listed, and handleListKey reads it to allow the confirm step.
        hasDetail = false;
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
                        itemName = item.nameChars;
                        // Items with equipState 1 or 2 show one stat value in place of their
                        // description: index 0 for state 1 and index 1 for state 2.
                        if (item.equipState != 1 && item.equipState != 2) {
                            bodyText = item.descChars;
                        } else {
                            StringBuffer statText = new StringBuffer();
                            if (item.equipState == 1) {
                                statText.append(statLabelC);
                                statText.append(new ItemInstance(item).getStats(1)[0]);
                            } else {
                                statText.append(statLabelF);
                                statText.append(new ItemInstance(item).getStats(1)[1]);
                            }
                            bodyText = statText.toString().toCharArray();
                        }
                        g.drawImage(buttonNext, 228, y, 0);
                        StringBuffer label = new StringBuffer();
                        label.append(item.nameChars).append(" ").append('X').append(amount);
                        item.draw(g, 230, y + 1);
                        textRenderer.drawText(g, label.toString().toCharArray(), buttonNext.getWidth() + 230, y + 3);
                        break;
                    }
                case 3:
                    {
                        g.setColor(16304407);
                        buffer.append(statLabelA).append(':').append(rewards[index] & 0xffff);
                        textRenderer.drawText(g, buffer.toString().toCharArray(), 228, y + 6);
                        break;
                    }
                default:
                    break;
            }
            // Every reward row moves y down by one icon height plus 1 px, including kinds that
            // draw nothing.
            y += buttonNext.getHeight() + 1;
        }
        drawHeader(g);
    }

    /**
     * Moves through the refine list. The visible window holds seven entries starting at
     * pageOffset, and the cursor wraps at both ends.
     */
    private final void handleSkillKey(int keyCode) {
        int firstPage = 0;
        switch (keyCode) {
            // The back key returns to tab 1, resets the cursor and window, and closes any overlay.
            case -7:
                mode2 = 1;
                cursorIndex3 = 0;
                pageOffset = 0;
                if (Game.gameScreen.overlay != null) {
                    Game.gameScreen.overlay.setState(200, 0, null);
                    Game.gameScreen.overlay = null;
                }
                break;
            case -6:
            case -5:
            case 53:
                // With autoCraft set, the confirm key finishes the refine directly and skips the
                // condition check.
                if (autoCraft) {
                    completeRefine();
                    break;
                }
                checkRefineConditions();
                break;
            case -4:
            case 54:
                cursorIndex3++;
                if (cursorIndex3 - pageOffset >= 7) {
                    pageOffset++;
                }
                // Going past the last entry wraps to the first entry and resets the window to the
                // top.
                if (cursorIndex3 > items.length - 1) {
                    cursorIndex3 = 0;
                    pageOffset = 0;
                }
                buildItemLines(items[cursorIndex3]);
                break;
            case -3:
            case 52:
                cursorIndex3--;
                if (cursorIndex3 < pageOffset) {
                    pageOffset--;
                }
                // Going before the first entry jumps to the last entry. The window is placed so
                // that the last entry is its seventh row, or at 0 when the list has seven entries
                // or fewer. With 10 entries, this gives pageOffset 10 - 7 = 3.
                if (cursorIndex3 < 0) {
                    cursorIndex3 = items.length - 1;
                    pageOffset = items.length > 7 ? cursorIndex3 - 7 + 1 : firstPage;
                }
                buildItemLines(items[cursorIndex3]);
                break;
            default:
                break;
        }
    }

    /**
     * Passes a touch to the handler for the current tab. Tabs 0, 5 and 7 ignore touches here.
     */
    private final void handleTouchByState(int x, int y) {
        switch (mode2) {
            case 1:
                handleItemTouch(x, y);
                break;
            case 2:
                handleCategoryTouch(x, y);
                break;
            case 3:
                handleSkillTouch(x, y);
                break;
            case 4:
                handleListTouch(x, y);
                break;
            case 6:
                handleSubTouch(x, y);
                break;
            case 8:
                handleRefineTouch(x, y);
                break;
            default:
                break;
        }
    }

    private void paintTabs(Graphics g) {
        drawIconRow(g);
        int tabImageHeight = buttonEquip.getHeight();
        // buttonBuy and buttonClose are vertical strips of seven icons, one per tab. The selected
        // tab draws from buttonClose and the others draw from buttonBuy.
        int sliceHeight = buttonClose.getHeight() / 7;
        int sliceWidth = buttonClose.getWidth();
        int left = GameScreen.screenWidth - 420 >> 1;
        int iconX = left + 16;
        for (int tab = 0; tab < 7; tab++) {
            if (tab == mode2) {
                g.setColor(12881228);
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
     * Loads the mission lists. dragX moves to the first accepted mission, and dragY is the top of
     * a four-row window kept so that it does not run past the end.
     */
    private final void loadLists() {
        equipSlots = MissionManager.getInstance().getVisibleMissions();
        dragX = 0;
        dragY = 0;
        int length = equipSlots.length;
        for (int i = 0; i < length; i++) {
            if (equipSlots[i].accepted) {
                dragY = i;
                dragX = i;
                break;
            }
        }
        // With 10 missions, if the first accepted mission is at 8, the window starts at 6 so that
        // rows 6 to 9 fill the view.
        if (dragY >= equipSlots.length - 4 + 1) {
            dragY = equipSlots.length - 4;
        }
        bagSlots = MissionManager.getInstance().getSortedMissions();
        itemCount = 0;
        cursorIndex = 0;
        actionOpen = false;
        busy = false;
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

    /**
     * Handles touches in one of two stages. Until a category is confirmed, touches pick one of
     * three category icons spaced 65 px apart, and tapping the selected icon again confirms it.
     * After confirmation, touches pick a cell in a 3 by 3 grid or the detail button.
     */
    private void handleCategoryTouch(int x, int y) {
        if (!categoryConfirmed) {
            int buttonWidth = bottomButton.getWidth();
            int buttonHeight = bottomButton.getHeight() + 4;
            int buttonY = GameScreen.screenHeight - buttonHeight;
            // The bottom button covers the full image width plus 4 px of height at the foot of the
            // screen, and a tap on it sends the confirm key.
            if (Game.isInRect(x, y, GameScreen.screenWidth - buttonWidth >> 1, buttonY, buttonWidth, buttonHeight)) {
                Game.gameScreen.sendKey(-5, 0);
            }
            int iconX = offsetX + 12;
            for (int index = 0; index <= 2; index++) {
                if (Game.isInRect(x, y, iconX, index * 65 + 64, 30, 41)) {
                    if (selected == index) {
                        categoryConfirmed = true;
                        return;
                    }
                    selected = index;
                    gridIndex = 0;
                    selectGridEntry(gridIndex);
                    return;
                }
            }
            return;
        }
        if (Game.isInRect(x, y, offsetX + 80, 150, 132, 28)) {
            inDetailView = true;
            detailChars2 = new StringBuffer("\u5f53\u79d8\u7c4d\u7684\u6240\u6709\u6280\u80fd\u5168\u90e8\u5b66\u4f1a\u4e4b\u540e\u5c31\u53ef\u4ee5\u5f97\u5230\u8fd9\u4ef6\u88c5\u5907\u56fe\u7eb8\u3002")
                    .toString().toCharArray();
        } else {
            // Grid cells sit 53 px apart across and 30 px apart down, but only the top-left 28 by
            // 28 px of each cell is a target. A tap in the gap between cells is ignored. For
            // example, x = gridX + 40 falls in column 0 but past 28 px, so it returns.
            int gridX = offsetX + 79;
            int cell;
            if (Game.isInRect(x, y, gridX, 60, 159, 90)) {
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
                // Tapping the cell that is already selected acts like the confirm key.
                if (cell == gridIndex) {
                    Game.gameScreen.pressKey(-5);
                } else {
                    gridIndex = cell;
                    selectGridEntry(gridIndex);
                }
            }
        }
    }

    private final void paintTitle(Graphics g) {
        offsetX = GameScreen.screenWidth - buttonTab7.getWidth() >> 1;
        drawTitle(g, mode2);
    }

    private final void loadPlayerTexts() {
        Hero hero = Game.hero;
        playerName = hero.skillName.toCharArray();
        StringBuffer buffer = new StringBuffer();
        localizer.appendText((short) 35, buffer);
        levelText = buffer.append(':').append(hero.getLevelFactor()).toString().toCharArray();
    }

    /**
     * Three levels for the quest tab. With no list open, up and down choose between list 0 and
     * list 1. With a list open, they move its cursor within a four-row window. With the action
     * panel open, back closes it and the left soft key confirms, but only when hasDetail is set.
     */
    private final void handleListKey(int keyCode) {
        if (actionOpen && !confirmed) {
            if (keyCode == -7) {
                actionOpen = false;
            }
            if (keyCode == -6 && hasDetail) {
                confirmed = true;
            }
        } else if (actionOpen && confirmed) {
            if (keyCode == -7) {
                confirmed = false;
            }
        } else {
            switch (keyCode) {
                case -7:
                    // When no list is open, back leaves the tab. Otherwise back closes the open
                    // list and resets its cursor and window.
                    if (!dirty && !busy) {
                        backPressed = false;
                        return;
                    }
                    if (!dirty && !busy) {
                        return;
                    }
                    dirty = false;
                    busy = false;
                    cursorIndex = 0;
                    itemCount = 0;
                    return;
                case -6:
                case -5:
                case 53:
                    break;
                case -2:
                case 56:
                    if (!busy && !dirty) {
                        tabIndex++;
                        if (tabIndex > 1) {
                            tabIndex = 1;
                        }
                        return;
                    }
                    // busy means list 0 (equipSlots, indexed by dragX) is open. dirty means list 1
                    // (bagSlots, indexed by cursorIndex) is open.
                    if (busy) {
                        if (dragX < equipSlots.length - 1) {
                            dragX++;
                            if (dragY + 4 - 1 < dragX) {
                                dragY++;
                                return;
                            }
                        }
                        return;
                    }
                    if (dirty && bagSlots != null) {
                        if (cursorIndex < bagSlots.length - 1) {
                            cursorIndex++;
                            if (itemCount + 4 - 1 < cursorIndex) {
                                itemCount++;
                                return;
                            }
                        }
                        return;
                    }
                    break;
                case -1:
                case 50:
                    if (!busy && !dirty) {
                        tabIndex--;
                        if (tabIndex < 0) {
                            tabIndex = 0;
                        }
                        return;
                    }
                    if (busy && dragX > 0) {
                        dragX--;
                        if (dragX < dragY) {
                            dragY = dragX;
                        }
                        return;
                    }
                    if (dirty && bagSlots != null && cursorIndex > 0) {
                        cursorIndex--;
                        if (cursorIndex < itemCount) {
                            itemCount = cursorIndex;
                            return;
                        }
                    }
                    return;
                default:
                    return;
            }
            // Confirm keys reach this point. They open the chosen list, or they open the action
            // panel only for a mission that is accepted or finished.
            textRenderer.resetScroll();
            if (!busy && !dirty) {
                if (tabIndex == 0) {
                    busy = true;
                }
                // List 1 cannot be opened while bagSlots is null.
                if (tabIndex == 1 && bagSlots != null) {
                    dirty = true;
                }
            } else if (busy) {
                selectedItem = equipSlots[dragX];
                if (selectedItem.accepted || selectedItem.finished) {
                    actionOpen = true;
                }
            } else if (dirty) {
                selectedItem = bagSlots[cursorIndex];
                if (selectedItem.accepted || selectedItem.finished) {
                    selectedItem = bagSlots[cursorIndex];
                    actionOpen = true;
                }
            } else if (selectedItem == null) {}
        }
    }

    /**
     * Handles touches on the refine tab. While detailFocus is set, three 75 px-spaced buttons pick
     * refineMode, and tapping the current mode releases focus once items have been loaded.
     * Otherwise, in a mode other than 0, a row of seven 26 px cells and two arrows move the
     * selection.
     */
    private void handleSkillTouch(int x, int y) {
        if (!busy2) {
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
                    Game.gameScreen.pressKey(-3);
                } else if (Game.isInRect(x, y, offsetX + 213, 88, 15, 15)) {
                    Game.gameScreen.pressKey(-4);
                } else {
                    int rowX = offsetX + 30;
                    int index;
                    if (Game.isInRect(x, y, rowX, 82, 182, 26)) {
                        // Cell indexes are relative to pageOffset. Tapping the selected cell
                        // confirms it, and tapping any other cell selects it.
                        index = (x - rowX) / 26;
                        if (index > 6) {
                            index = 6;
                        }
                    } else {
                        index = -1;
                    }
                    if (index != -1) {
                        if (index == cursorIndex3 - pageOffset) {
                            Game.gameScreen.pressKey(-5);
                        } else {
                            cursorIndex3 = index + pageOffset;
                            loadRecipe(items[cursorIndex3]);
                        }
                    }
                }
            }
        }
    }

    /**
     * In mode 0, the choice list is drawn and execution falls through, so the loading indicator is
     * drawn over it as well.
     */
    private final void paintScreen(Graphics g) {
        switch (mode) {
            case 0:
                drawChoiceList(g);
            default:
                drawLoadingIndicator(g);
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
     * Applies the chosen action to selectedItem3 according to the current step in modeSequence.
     * When a message dialog is shown and the method returns early, active stays true.
     */
    private final void useSelected() {
        if (selectedItem3 != null) {
            Hero hero = Game.hero;
            ItemInstance[] equip = hero.equip;
            // getCount is used as a one-based equipment slot number, so the item goes into
            // equip[slot - 1].
            int slot = selectedItem3.getCount();
            short type = selectedItem3.getType();
            switch (modeSequence[equipCount]) {
                case 0:
                    if (cursorTargetX == 0) {
                        active3 = true;
                    } else if (cursorTargetX == 1) {
                        active3 = false;
                    }
                    // Refining needs a non-empty list for the current side. Otherwise a message is
                    // shown and the action stays open.
                    if (getItemList(active3) != null && getItemList(active3).length != 0) {
                        mode2 = 8;
                        break;
                    }
                    dialogBox.show("\u6ca1\u6709\u7b26\u7b93\uff0c\u65e0\u6cd5\u6dec\u70bc");
                    return;
                case 2:
                    {
                        ItemInstance previous = equip[slot - 1];
                        // Equipping the item that is already in the slot does nothing. A template
                        // category above the hero's level factor blocks equipping with a message.
                        // Otherwise, the previous item's effect is removed before the new one is
                        // applied, and stats are recalculated.
                        if (previous != selectedItem3) {
                            if (selectedItem3.template.category > Game.hero.getLevelFactor()) {
                                StringBuffer buffer = new StringBuffer();
                                buffer.append(selectedItem3.template.nameChars).append("\u9700\u8981\u7b49\u7ea7").append(selectedItem3.template.category)
                                        .append("\u60a8\u5f53\u524d\u7b49\u7ea7").append(Game.hero.getLevelFactor());
                                StringBuffer message = buffer.append("\uff0c\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907\u3002");
                                dialogBox.showText(message.toString().toCharArray());
                                break;
                            }
                            if (previous != null) {
                                previous.unapply();
                            }
                            selectedItem3.apply();
                            slot--;
                            equip[slot] = selectedItem3;
                            hero.recalcStats();
                        }
                        break;
                    }
                case 3:
                    startAction(selectedItem3.template.id);
                    break;
                case 5:
                    // Types 0 and 2 are refused when curHp is already at maxHpCur. Types 1 and 3
                    // are refused when hp is already at maxHpBase. Other types are always used.
                    if (type != 0 && type != 2 || hero.curHp != hero.maxHpCur) {
                        if (type != 1 && type != 3 || hero.hp != hero.maxHpBase) {
                            hero.removeOne(selectedItem3.getType());
                            selectedItem3.use();
                            if (ItemInstance.isRecoveryEffect(type)) {
                                hero.rebindSlots();
                            }
                            // After use, the row is reselected so the list reflects the reduced
                            // count, and missions are updated.
                            selectSlot(cursorTargetX);
                            Game.gameScreen.refreshScreen();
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
     * iconSize category rows, and confirm enters the current row's grid. Inside a grid, back
     * returns to the rows, and the arrows move through the grid.
     */
    private final void handleItemKey(int keyCode) {
        if (active) {
            handleKey(keyCode);
        } else if (browsingRows) {
            cursorTargetY = 0;
            switch (keyCode) {
                case -7:
                    backPressed = false;
                    if (Game.gameScreen.overlay != null) {
                        Game.gameScreen.overlay.setState(0, 0, null);
                        Game.gameScreen.overlay = null;
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    // A row whose grid is empty cannot be entered.
                    if (gridItems.length != 0) {
                        browsingRows = false;
                        refreshRow(cursorTargetX);
                        selectedItem3 = gridItems[cursorTargetY];
                        textRenderer.resetScroll();
                    }
                    break;
                case -4:
                case 54:
                    if (cursorTargetX < iconSize - 1) {
                        cursorTargetX++;
                        refreshRow(cursorTargetX);
                    }
                    break;
                case -3:
                case 52:
                    if (cursorTargetX > 0) {
                        cursorTargetX--;
                        refreshRow(cursorTargetX);
                    }
                    break;
                default:
                    break;
            }
        } else if (keyCode == -7) {
            textRenderer.resetScroll();
            selectedItem3 = null;
            cursorTargetY = 0;
            gridPage = 0;
            browsingRows = true;
        } else if (gridItems.length != 0) {
            // the grid is five entries wide and shows forty entries per page
            switch (keyCode) {
                case -6:
                case -5:
                case 53:
                    buildOptions(selectedItem3);
                    break;
                case -4:
                case 54:
                    if (cursorTargetY < gridItems.length - 1) {
                        cursorTargetY++;
                        // gridPage counts rows of five entries that have scrolled off the top. The
                        // view scrolls down by one row when the cursor goes 40 entries past the
                        // first visible entry.
                        if (cursorTargetY - gridPage * 5 >= 40) {
                            gridPage++;
                        }
                    }
                    break;
                case -3:
                case 52:
                    if (cursorTargetY > 0) {
                        cursorTargetY--;
                        if (cursorTargetY < gridPage * 5) {
                            gridPage--;
                        }
                    }
                    break;
                case -2:
                case 56:
                    // Moving down jumps one row of five. If the cursor is already in the last five
                    // entries, it moves to the final entry.
                    if (cursorTargetY < gridItems.length - 5) {
                        cursorTargetY += 5;
                    } else if (gridItems.length - cursorTargetY <= 5) {
                        cursorTargetY = gridItems.length - 1;
                    }
                    if (cursorTargetY - gridPage * 5 >= 40) {
                        gridPage++;
                    }
                    break;
                case -1:
                case 50:
                    if (cursorTargetY >= 5) {
                        cursorTargetY -= 5;
                        if (cursorTargetY < gridPage * 5) {
                            gridPage--;
                        }
                    }
                    break;
                default:
                    break;
            }
            // selectedItem3 follows the cursor after every key, including keys that do not move
            // it.
            selectedItem3 = gridItems[cursorTargetY];
            textRenderer.resetScroll();
        }
    }

    /**
     * Same layout as the refine row in handleSkillTouch, placed 22 px higher. A tap on a new cell
     * reloads the item lines, not the recipe.
     */
    private void handleRefineTouch(int x, int y) {
        int leftArrowX = offsetX + 14;
        int rightArrowX = offsetX + 213;
        if (Game.isInRect(x, y, leftArrowX, 66, 15, 15)) {
            Game.gameScreen.pressKey(-3);
        } else if (Game.isInRect(x, y, rightArrowX, 66, 15, 15)) {
            Game.gameScreen.pressKey(-4);
        } else {
            int rowX = offsetX + 30;
            int index;
            if (Game.isInRect(x, y, rowX, 60, 182, 26)) {
                index = (x - rowX) / 26;
                if (index > 6) {
                    index = 6;
                }
            } else {
                index = -1;
            }
            if (index != -1) {
                if (index == cursorIndex3 - pageOffset) {
                    Game.gameScreen.pressKey(-5);
                } else {
                    cursorIndex3 = index + pageOffset;
                    buildItemLines(items[cursorIndex3]);
                }
            }
        }
    }
}
