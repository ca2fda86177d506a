package com.game.core;

public class SkillScreen {
    boolean busy;
    boolean dirty;
    int tabIndex; // which list has focus (0 = top, 1 = bottom)
    int cursorIndex; // selected row of the bottom list
    int itemCount; // first visible row of the bottom list
    int dragX; // selected row of the top list
    int dragY; // first visible row of the top list
    Quest[] bagSlots;
    Quest[] equipSlots;
    boolean actionOpen;
    boolean subPanelOpen;
    char[] footerLabel;
    javax.microedition.lcdui.Image barImage;
    javax.microedition.lcdui.Image buttonNext;
    javax.microedition.lcdui.Image buttonTab10;
    javax.microedition.lcdui.Image buttonTab11;
    char[] magicLabel;
    char[] attackLabel;
    char[] defenseLabel;
    char[] speedLabel;
    char[] critLabel;
    char[] hitLabel;
    char[] extraStatLabel;
    char[] enabledLabel;
    char[] lockedLabel;
    char[] pendingLabel;
    char[] emptyLabel;
    char[] disabledLabel;
    char[] headerLabel;
    char[] footerLabel2;
    boolean active;
    char[] bubbleText;
    int mode;
    int idleTicks;
    private javax.microedition.lcdui.Image countImage;
    private javax.microedition.lcdui.Image arrowImage3;
    private javax.microedition.lcdui.Image iconFrame;
    private javax.microedition.lcdui.Image iconNote;
    private int cursorTargetX;
    private int cursorTargetY;
    private int animFrame2;
    private com.game.core.AnimatedSprite bgLayerA;
    private com.game.core.AnimatedSprite bgLayerC;
    private int gridPage;
    private ItemInstance[] gridItems;
    private ItemInstance selectedItem3;
    private boolean browsingRows;
    private boolean drawn;
    private ItemInstance craftItem;

    private com.game.core.AnimatedSprite bgLayerBase;
    private com.game.core.AnimatedSprite fontBody;

    private ItemInstance[] items;
    private int refineMode;
    private int cursorIndex3;
    private int pageOffset;
    private int pending;

    private int craftLevel;
    private int ingredientCount;
    private ItemInstance[] ingredients;
    private int[] entryIds; // required amount of each ingredient
    private int[] curCounts; // owned amount of each ingredient
    boolean active3;
    /**
     * Player level needed to refine an item of type 200, indexed by the item's current level.
     */
    final byte[] levelCosts = { 1, 1, 1, 1, 1, 40, 40, 50, 50 };
    final int barY;
    final int panelY;
    final int barHeight;
    final int cellHeight;
    final int columnHeight;
    boolean backPressed;
    int mode2;
    int[] levelRange;
    int choiceIndex;
    public boolean busy2;
    int frame;
    int offsetX;
    final String[] cellLabels;
    FontRenderer textRenderer;
    PointTextLookup localizer;
    WorldManager gameState;
    Pausable controller;
    DialogView dialogBox;

    /**
     * Draws the loading box; the label's last three characters appear one by one.
     */
    private void drawLoading(javax.microedition.lcdui.Graphics g) {
        if (active3) {
            DialogView.drawPanel(g, GameScreen.screenWidth - 100 >> 1, GameScreen.screenHeight >> 1, 100, 29);
            g.setColor(4208452);
            // idleTicks runs from 0 to 3, so the label is drawn with its last three characters
            // held back and then shown one more per frame. A 10-character label draws 7, 8, 9 and
            // then all 10 characters before the cycle restarts.
            int visible = footerLabel.length - 3;
            textRenderer.drawSubstring(g, footerLabel, 0, idleTicks + visible, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) + 4);
            idleTicks++;
            // Wrapping at 4 keeps idleTicks + visible at most footerLabel.length, so drawSubstring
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
        busy2 = true;
        pending = 0;
        if (refineMode == 0) {
            bgLayerBase.animId = 3;
            bgLayerBase.reset();
            bgLayerC.reset();
            bgLayerA.animId = 1;
            bgLayerA.reset();
        } else {
            fontBody.reset();
        }
        ItemInstance item = items[cursorIndex3];
        item.use();
        // A change notice goes out only when the used item has equipState 10 and the craft item's
        // equipState is not 8.
        if (item.template.equipState == 10 && craftItem.template.equipState != 8) {
            game.player.notifyChange(item.getType());
        }
    }

    /**
     * Routes a key press to the handler of the current mode.
     */
    private final void handleKeyAction2(int keyCode) {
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
            handleScroll(keyCode);
            break;
        default:
            break;
        }
    }

    /**
     * Handles a tap on the tabs or on the item grid.
     */
    private final void handlePointerPress(int x, int y) {
        if (active) {
            selectListItem(x, y);
        } else if (browsingRows) {
            cursorTargetY = 0;
            int rowX = offsetX + 19;
            // The three tabs start 75 px apart and each is 56 x 21 px, at y 50.
            for (int tab = 0; tab < 3; tab++) {
                if (game.hitTest(x, y, rowX + tab * 75, 50, 56, 21)) {
                    // A second tap on the current tab leaves tab browsing and selects the grid
                    // item at cursorTargetY. An empty tab stays in browsing, because gridItems[0]
                    // would not exist.
                    if (cursorTargetX == tab && gridItems.length != 0) {
                        browsingRows = false;
                        refreshRow(cursorTargetX);
                        selectedItem3 = gridItems[cursorTargetY];
                        return;
                    }
                    cursorTargetX = tab;
                    refreshRow(cursorTargetX);
                    return;
                }
            }
        } else if (gridItems.length != 0) {
            int gridX = offsetX + 9;
            // gridPage counts rows, so the first visible index is gridPage * 5.
            int pageBase = gridPage * 5;
            int dx = x - gridX;
            int dy = y - 86;
            int col = dx / 23;
            int row = dy / 24;
            // Integer division truncates toward zero, so a tap up to 22 px left of the grid still
            // gives col 0. The dx and dy sign checks reject those taps.
            if (dx >= 0 && dy >= 0 && col >= 0 && col < 5 && row >= 0 && row < 8) {
                // The first tap on a cell only selects it. A second tap on the same cell opens its
                // options.
                int index = row * 5 + pageBase + col;
                if (index < gridItems.length) {
                    if (cursorTargetY != index) {
                        cursorTargetY = index;
                        selectedItem3 = gridItems[cursorTargetY];
                    } else {
                        buildOptions(selectedItem3);
                    }
                }
            }
        }
    }

    private final void drawChoiceList(javax.microedition.lcdui.Graphics g) {
        int length = levelRange.length;
        int y = 60;
        // The last entry of levelRange is never drawn. handleChoiceKey stops the cursor at the
        // same bound.
        int count = length - 1;
        int x = GameScreen.screenWidth - 146 >> 1;
        for (int i = 0; i < count; i++) {
            drawTintedBox(g, x, y, 146, 28, 0);
            if (i == choiceIndex) {
                // The highlight frame marks the entry at choiceIndex.
                GfxUtil.drawFrame(g, x + 6, y + 6 - 4, 132, 23, 16765295);
            }
            g.setColor(14540766);
            char[] text = getGlyphs(levelRange[i]);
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
        if (!busy2) {
            // Items with equipState 10 skip the max-level check.
            if (items[cursorIndex3].template.equipState != 10
                    && items[cursorIndex3].level >= items[cursorIndex3].getMaxLevel()) {
                dialogBox.show("\u5df2\u8fbe\u5230\u6700\u9ad8\u7ea7".toString());
            } else if (game.player.essence < craftLevel) {
                showInsufficientEnergy("\u65e0\u6cd5\u70bc\u5316");
            } else {
                // levelCosts is indexed by the item's current level, so a type-200 item must be
                // below level 9 here. All other items skip the player-level check.
                if (items[cursorIndex3].template.id != 200 || levelCosts[items[cursorIndex3].level] <= game.player.getLevel()) {
                    int i = 0;
                    while (i < ingredientCount) {
                        // Ingredient 400 also counts as satisfied when the player holds one of
                        // item 424, whatever curCounts says.
                        if (curCounts[i] >= entryIds[i] || (ingredients[i].template.id == 400 && game.player.hasItem((short) 424, 1))) {
                            i++;
                        } else {
                            StringBuffer buffer = new StringBuffer();
                            // The forced option costs twice the normal essence. craftLevel 15 asks
                            // for 30.
                            buffer.append("\u7f3a\u5c11\u8db3\u591f\u7684").append(ingredients[i].template.nameChars).append("\uff0c\u65e0\u6cd5\u70bc\u5316\u3002&").append("\u662f\u5426\u6d88\u8017{\u53cc\u500d\u771f\u5143}\u5f3a\u884c\u70bc\u5316\uff1f&\u9700\u8981\u6d88\u8017").append(craftLevel << 1).append("\u70b9}\u771f\u5143\u3002");
                            // keyCode tells the dialog's listener which prompt was answered: 130
                            // for the forced refine and 119 for the normal one.
                            dialogBox.keyCode = 130;
                            dialogBox.showPrompt(buffer.toString().toCharArray());
                            return;
                        }
                    }
                    dialogBox.keyCode = 119;
                    dialogBox.showPrompt("\u786e\u8ba4\u662f\u5426\u7acb\u523b\u8fdb\u884c\u70bc\u5316".toCharArray());
                    return;
                }
                // Reached only when the player's level is below levelCosts for the item's current
                // level.
                StringBuffer buffer2 = new StringBuffer("\u70bc\u5316").append(items[cursorIndex3].level + 1).append("\u7b49\u7ea7\u7684\u79bb\u5929\u4e3b\u89d2\u9700\u8981\u8fbe\u5230").append(levelCosts[items[cursorIndex3].level]).append("\u7ea7");
                dialogBox.show(buffer2.toString());
            }
        }
    }

    private final void handleKeyNoop(int keyCode) {
    }

    private final void handleTabClick(int x, int y) {
        int hit = 0;
        if (busy) {
            handleLeftListClick(x, y);
        } else if (dirty) {
            handleRightListClick(x, y);
        } else {
            // A tap in y 40 to 169 picks the top list (0). A tap in 170 to 304 picks the bottom
            // list (1). Anything else is ignored.
            if (!game.hitTest(x, y, 0, 40, 240, 130)) {
                if (game.hitTest(x, y, 0, 170, 240, 135)) {
                    hit = 1;
                } else {
                    hit = -1;
                }
            }
            if (hit != -1) {
                // Tapping the list that already has focus acts like the confirm key.
                if (hit == tabIndex) {
                    game.skillScreen.dispatchKey(-5);
                } else {
                    tabIndex = hit;
                }
            }
        }
    }

    private final void drawRefinePanel(javax.microedition.lcdui.Graphics g) {
        drawBackground(g, 0, 39);
        int x = GameScreen.screenWidth - iconNote.getWidth() >> 1;
        int y = 178 - iconNote.getHeight();
        g.drawImage(iconNote, x, y, 0);
        game.player.portrait.render(g, 1, (animFrame2 >> 1) % 4, GameScreen.screenWidth >> 1, 160, game.player);
        animFrame2++;
        char[][] labels = { attackLabel, defenseLabel, magicLabel, speedLabel, critLabel, hitLabel };
        int[] values = { game.player.attack, game.player.defense, game.player.magic, game.player.speed, game.player.crit, game.player.hit };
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
            // 6 >> 1 is 3, so only k 4 and 5 (crit and hit) get a percent sign.
            if (k > labels.length >> 1) {
                numBuffer.append("%");
            }
            FontRenderer fontRenderer = textRenderer;
            String text = numBuffer.toString();
            int offset = xs[k] + 44;
            fontRenderer.drawAligned(g, text, offsetX + offset, ys[k] - 9, 0);
        }
        int slotX = offsetX + 21;
        int bagX = offsetX + 68;
        for (int slot = 0; slot < 3; slot++) {
            g.setColor(4276288);
            g.drawRect(slotX, 32 * slot + 192, 20, 20);
            ItemInstance item = game.player.equipment[slot];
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
        textRenderer.drawAligned(g, "\u771f\u5143\uff1a" + game.player.essence, valueX, 303, 0);
        drawHeader(g);
    }

    /**
     * Applies the material to the item, keeps the equipped slot and the player's stats
     * up to date, reselects the item in the grid and reports success.
     */
    private void completeRefine() {
        ItemInstance source;
        if (drawn) {
            source = selectedItem3;
        } else {
            source = items[cursorIndex3];
        }
        ItemInstance target;
        if (!drawn) {
            target = selectedItem3;
        } else {
            target = items[cursorIndex3];
        }
        // The equipment slot is getCount() - 1. The source is compared by identity with what is
        // worn in that slot.
        ItemInstance item = game.player.equipment[source.getCount() - 1];
        if (source == item) {
            // The equipped item's bonuses are removed before the refine changes it. They are
            // reapplied afterwards, so its old bonuses are never counted twice.
            source.unapply();
            game.player.equipment[source.getCount() - 1] = null;
        }
        // An item that is already active is reset before the new material is applied, so the new
        // effect replaces the old one.
        if (source.isActive()) {
            source.reset();
        }
        target.applyTo(source);
        if (source == item) {
            source.applyPassive();
            game.player.equipment[source.getCount() - 1] = source;
            game.player.refreshStats();
        }
        game.player.notifyChange(target.getType());
        // drawn chooses which tab holds the refined item: tab 0 when drawn, tab 1 otherwise.
        cursorTargetX = drawn ? 0 : 1;
        refreshRow(cursorTargetX);
        // The cursor follows the refined item to its new position in the refreshed tab.
        for (int i = 0; i < gridItems.length; i++) {
            if (gridItems[i] == source) {
                cursorTargetY = i;
            }
        }
        // If the tab shrank, the cursor is clamped to the last item. An empty tab would leave -1
        // here.
        if (cursorTargetY >= gridItems.length) {
            cursorTargetY = gridItems.length - 1;
        }
        selectedItem3 = gridItems[cursorTargetY];
        textRenderer.resetScroll();
        // The grid shows 8 rows of 5, that is 40 cells. For cursorTargetY 47, gridPage becomes (47
        // - 40) / 5 + 1 = 2. That page shows indices 10 to 49, which includes 47.
        if (cursorTargetY >= 40) {
            gridPage = (cursorTargetY - 40) / 5 + 1;
        }
        if (game.skillScreen.levelText != null) {
            game.skillScreen.inDetailView = false;
            // While the level view is open it is closed first, and mode2 is left unchanged.
            game.skillScreen.levelText.handleEvent(200, 0, null);
            game.skillScreen.levelText = null;
            StringBuffer buffer = new StringBuffer().append(source.template.nameChars).append("\u6dec\u70bc\u6210\u529f");
            dialogBox.show(buffer.toString());
            cursorIndex3 = 0;
            pageOffset = 0;
        } else {
            mode2 = 1;
            StringBuffer buffer = new StringBuffer().append(source.template.nameChars).append("\u6dec\u70bc\u6210\u529f");
            dialogBox.show(buffer.toString());
            cursorIndex3 = 0;
            pageOffset = 0;
        }
    }

    private final void handleChoiceKey(int keyCode) {
        // lastIndex is decremented before the compare below, so choiceIndex tops out at
        // levelRange.length - 2. That matches the entries drawChoiceList draws.
        int lastIndex = levelRange.length - 1;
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

    private final void handleLeftListClick(int x, int y) {
        int x2 = offsetX + 217;
        if (game.hitTest(x, y, x2, 66, 13, 13)) {
            game.skillScreen.dispatchKey(-1);
        } else if (game.hitTest(x, y, x2, 132, 13, 13)) {
            game.skillScreen.dispatchKey(-2);
        } else {
            int row;
            if (game.hitTest(x, y, offsetX + 13, 68, 204, 88)) {
                // The hit area is 88 px tall and rows are 22 px, so row 4 can only come from the
                // bottom edge. It is clamped to 3, the last visible row.
                row = (y - 68) / 22;
                if (row >= 3) {
                    row = 3;
                }
            } else {
                row = -1;
            }
            if (row != -1) {
                // dragX - dragY is the selected row's position within the visible rows. Tapping it
                // again confirms, and tapping another row moves the selection.
                if (row == dragX - dragY) {
                    game.skillScreen.dispatchKey(-5);
                } else {
                    dragX = row + dragY;
                }
            }
        }
    }

    private final void drawItemLists(javax.microedition.lcdui.Graphics g) {
        if (actionOpen) {
            paintItemDetail(g);
            if (subPanelOpen) {
                drawDescription(g);
            }
        } else {
            int x = offsetX + 10;
            // top list
            drawTintedBox(g, x, 60, 220, 95, 0);
            // Clipping keeps rows scrolled past the box from drawing outside it. Line 495 restores
            // the full-screen clip.
            g.setClip(x, 60, 220, 95);
            int index = dragY;
            int length = equipSlots.length;
            int y = 68;
            while (index < length) {
                Quest quest = equipSlots[index];
                // The row highlight appears only while the top list has focus (busy).
                if (backPressed && busy && index == dragX) {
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
            textRenderer.drawBox(g, listX, 68, 75, dragX, equipSlots.length);
            // bottom list
            drawTintedBox(g, x, 192, 220, 95, 0);
            if (bagSlots != null) {
                g.setClip(x, 192, 220, 95);
                int bagIndex = itemCount;
                int length1 = bagSlots.length;
                int y2 = 200;
                for (; bagIndex < length1; bagIndex++) {
                    Quest quest = bagSlots[bagIndex];
                    // The bottom list gets its highlight only while it has focus (dirty).
                    if (backPressed && dirty && bagIndex == cursorIndex) {
                        GfxUtil.drawFrame(g, x, y2 + 4 - 1, 203, 18, 16765299);
                    }
                    g.setColor(15919300);
                    if (!quest.dirty && !quest.isDone() && !quest.locked) {
                        g.setColor(15546624);
                        textRenderer.drawText(g, emptyLabel, x + 12 + 1, y2 + 4 + 1);
                    } else {
                        if (!quest.dirty && quest.isDone()) {
                            g.setColor(1412863);
                        }
                        if (quest.dirty) {
                            g.setColor(11599380);
                        }
                        textRenderer.drawText(g, quest.title, x + 12 + 1, y2 + 4 + 1);
                    }
                    char[] label = enabledLabel;
                    // Unlike the top list, every unfinished entry here starts as lockedLabel,
                    // before the pending and disabled overrides are applied.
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
                    textRenderer.drawText(g, label, x + 220 - 12 - width - 15, y2 + 4 + 1);
                    y2 += 22;
                }
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                textRenderer.drawBox(g, listX, 200, 75, cursorIndex, bagSlots.length);
            }
            g.setColor(15031595);
            textRenderer.drawText(g, headerLabel, x + 10, 45);
            g.setColor(15505948);
            textRenderer.drawText(g, footerLabel2, x + 10, 177);
            if (!busy && !dirty && backPressed) {
                g.setColor(16765299);
                if (tabIndex == 0) {
                    g.drawImage(arrowImage3, x + 45, 50, 0);
                }
                if (tabIndex == 1) {
                    g.drawImage(arrowImage3, x + 45, 182, 0);
                }
            }
            drawHeader(g);
        }
    }

    /**
     * Checks that the material fits the item's type and level, then asks for confirmation.
     */
    private void checkRefineConditions() {
        ItemInstance source;
        if (drawn) {
            source = selectedItem3;
        } else {
            source = items[cursorIndex3];
        }
        ItemInstance target;
        if (!drawn) {
            target = selectedItem3;
        } else {
            target = items[cursorIndex3];
        }
        // The material's equipState must equal the item's quality + 1.
        if (source.template.equipState != target.template.quality + 1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(target.template.nameChars).append("\u53ea\u80fd\u7ed9{").append(Item.typeName(target.template.quality + 1)).append("}\u6dec\u70bc\u3002");
            dialogBox.show(buffer.toString());
        } else if (source.level < target.template.category) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(source.template.nameChars).append("\u7684\u7269\u54c1\u7b49\u7ea7\u6ca1\u6709\u8fbe\u5230{").append(target.template.category).append("\u7ea7}\uff0c\u65e0\u6cd5\u6dec\u70bc\u3002");
            dialogBox.show(buffer.toString());
        } else {
            // keyCode 111 marks the refine confirmation. The wording differs only when an earlier
            // effect would be overwritten.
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
    private void selectSlot(int index) {
        refreshRow(index);
        selectedItem3 = null;
        // The cursor is clamped to the new tab's length. An empty tab gives -1 and leaves
        // selectedItem3 null.
        if (cursorTargetY >= gridItems.length) {
            cursorTargetY = gridItems.length - 1;
        }
        if (cursorTargetY != -1) {
            selectedItem3 = gridItems[cursorTargetY];
            textRenderer.resetScroll();
        }
    }

    /**
     * Handles a tap on the bottom list or its scroll buttons.
     */
    private final void handleRightListClick(int x, int y) {
        int x2 = offsetX + 217;
        if (game.hitTest(x, y, x2, 198, 13, 13)) {
            game.skillScreen.dispatchKey(-1);
        } else if (game.hitTest(x, y, x2, 264, 13, 13)) {
            game.skillScreen.dispatchKey(-2);
        } else {
            int row;
            if (game.hitTest(x, y, offsetX + 13, 200, 204, 88)) {
                row = (y - 200) / 22;
                if (row >= 3) {
                    row = 3;
                }
            } else {
                row = -1;
            }
            if (row != -1) {
                if (row == cursorIndex - itemCount) {
                    game.skillScreen.dispatchKey(-5);
                } else {
                    cursorIndex = row + itemCount;
                }
            }
        }
    }

    /**
     * Draws the three tabs, the 8 x 5 item grid and the details of the selected item.
     */
    private final void drawSlotGrid(javax.microedition.lcdui.Graphics g) {
        int x = offsetX + 15;
        g.setColor(2119086);
        for (int col = 0; col < 3; col++) {
            drawFrame(g, col * 75 + x, 46, 64);
            if (col == cursorTargetX) {
                g.drawImage(browsingRows ? buttonTab10 : buttonTab11, col * 75 + x + 8, 55, 0);
            }
            textRenderer.drawAligned(g, cellLabels[col], (buttonTab10.getWidth() >> 1) + (col * 75 + x + 8), 54, 17);
        }
        int gridLeft = offsetX + 7 + 64;
        drawTintedBox(g, gridLeft, 83, 120, 200, 0);
        int gridX = gridLeft + 3;
        // position of the selected cell, used for the text bubble
        int markX = 0;
        int markY = 0;
        int slot = gridPage * 5;
        // countImage holds ten equal-width digits side by side. A 60 px strip gives 6 px digits.
        int digitWidth = countImage.getWidth() / 10;
        for (int row = 0; row < 8; row++) {
            int col = 0;
            while (col < 5) {
                int cellX = gridX + col * 23;
                int cellY = row * 24 + 89;
                g.drawImage(buttonNext, cellX, cellY, 0);
                if (gridItems != null && slot < gridItems.length) {
                    ItemInstance item = gridItems[slot];
                    item.template.draw(g, cellX + 2, cellY + 2);
                    // equipState - 1 is the equipment slot. The frame is drawn only when the worn
                    // item has the same template id.
                    if (item.template.isEquipped() && game.player.equipment[item.template.equipState - 1] != null && game.player.equipment[item.template.equipState - 1].template.id == item.template.id) {
                        g.drawImage(iconFrame, buttonNext.getWidth() + cellX - 2, buttonNext.getHeight() + cellY - 2, 40);
                    }
                    if (item.serial > 1) {
                        // The badge is sized for one or two digits, each digitWidth + 1 wide. A 6
                        // px digit makes a count of 12 take 14 px.
                        int badgeW = (item.serial / 10 >= 1 ? 2 : 1) * (countImage.getWidth() / 10 + 1);
                        g.setColor(0);
                        g.fillRect(cellX + 18 - badgeW, cellY + 11, badgeW, countImage.getHeight() + 2);
                        GfxUtil.drawNumber(g, item.serial, countImage, digitWidth, 0, cellX + 18, cellY + 12);
                    }
                }
                // The cursor is drawn only while the grid, not the tab row, has focus. Its cell is
                // kept so the bubble can be placed next to it.
                if (!browsingRows && slot == cursorTargetY) {
                    g.setColor(15662901);
                    g.drawRect(cellX + 1, cellY + 1, buttonNext.getWidth() - 3, buttonNext.getHeight() - 3);
                    markX = cellX;
                    markY = cellY;
                }
                slot++;
                col++;
            }
        }
        drawBar(g, offsetX + 100, 305);
        if (selectedItem3 == null) {
            drawHeader(g);
        } else {
            int detailX = offsetX + 140 + 64;
            drawItemDetail(g, selectedItem3, detailX, 83, 150, 128);
            if (backPressed) {
                // Tab 2 never shows the text bubble.
                if (cursorTargetX == 2) {
                    drawHeader(g);
                    return;
                } else if (active) {
                    drawTextBox(g, bubbleText, markX + 15, markY + 8);
                }
            }
            drawHeader(g);
        }
    }

    private void activateChoice() {
        if (!active3) {
            // The values in levelRange select the action. Cases 5 and 6 both show the same prompt
            // with keyCode 4.
            switch (levelRange[choiceIndex]) {
            case 0: {
                char[] text = localizer.getChars((short)185);
                // With a ready and enabled active entity, or when uiState.status is 0, only a text
                // message is shown. Otherwise the player gets a prompt with keyCode 10.
                if (gameState.activeEntity != null && gameState.activeEntity.ready && gameState.activeEntity.enabled) {
                    dialogBox.showText(text);
                    game.skillScreen.levelText = null;
                } else if (game.uiState.status == 0) {
                    dialogBox.showText(text);
                } else {
                    dialogBox.keyCode = 10;
                    char[] text2 = localizer.getChars((short)182);
                    dialogBox.showPrompt(text2);
                }
                break;
            }
            case 1: {
                // Loading asks for confirmation only when a save exists. game.skillScreen is set
                // as the listener for that answer.
                if (!game.hasSave()) {
                    dialogBox.showText("\u60a8\u6ca1\u6709\u5b58\u6863".toCharArray());
                    break;
                } else {
                    dialogBox.listener = game.skillScreen;
                    dialogBox.keyCode = 6;
                    char[] text = localizer.getChars((short)104);
                    dialogBox.showPrompt(text);
                    break;
                }
            }
            case 2: {
                mode2 = 7;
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

}
