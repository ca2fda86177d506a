package com.game.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkillScreen {
    char[] nameBuffer;
    int posX;
    int posY;
    boolean visible;
    boolean enabled;
    int state;
    Image buttonTab10;
    Image buttonTab11;
    char[] titleText;
    public String[] labels;
    int[] skillCosts;
    public int selected;
    public String skillName;
    boolean inDetailView;
    short[] itemCodes;
    boolean backPressed;
    int actionType;
    char[] hintText1;
    char[] hintText2;
    char[] descText;
    char[] descTextAlt;
    int countValue;
    int countWidth;
    boolean isHintShown;
    boolean isHintLocked;
    int firstRow;
    int cursorIndex2;
    ItemInstance selectedItem2;
    short buyItemId;
    char[] detailChars;
    char[] msgBottom;
    int priceValue;
    private Image arrowImage2;
    private Image iconFrame;
    private Image blankTile;
    private Image barFrame;
    private Image[] levelBars;
    private Image iconMoon;
    private AnimatedSprite bgLayerA;
    private AnimatedSprite bgLayerB;
    private AnimatedSprite bgLayerC;
    private ItemInstance selectedItem3;
    private Image skillLabelG;
    private Image skillLabelH;
    private Image skillLabelI;
    private Image skillLabelJ;
    private Image cursorIcon;
    private Image panelBg;
    private Image skillLabelM;
    private Image itemIcons;
    private boolean categoryConfirmed;
    private int gridIndex;
    private String hintText3;
    private String costText;
    private char[] detailChars2;
    private ItemInstance craftItem;
    private AnimatedSprite bgLayerBase;
    private AnimatedSprite bgLayerD;
    // Current step of the running refine animation
    private int pending;
    private int craftLevel;
    private int ingredientCount;
    private ItemInstance[] ingredients;
    private int[] entryIds;
    private int[] curCounts;
    private String[] entryNames;
    private int animTick;
    final byte[] levelCosts = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    final int rowHeight;
    final int columnWidth;
    final int pageSize;
    boolean hasSelectedItem;
    int mode2;
    final int listTop;
    final int listLeft;
    final int lineHeight;
    private ItemInstance[] items;
    private boolean detailFocus;
    private int refineMode;
    private int cursorIndex3;
    private int pageStart;
    public boolean busy2;
    int scrollIndex;
    int offsetX;
    final String[] bookNames;
    private int[] levelTable;
    final short[] itemIdsShort;
    boolean autoCraft;
    FontRenderer textRenderer;
    Pausable controller;

    /**
     * Refine animation, one step per frame, driven by pending. Most steps draw once and move on.
     * Step 1 waits until bgLayerC reaches its last tick. Step 13 never advances, so it repeats
     * every frame until pending is reset elsewhere.
     */
    private void drawRefineAnim(Graphics g) {
        // Centres the 26-pixel bar. The shift binds looser than the minus, so a 240-pixel-wide
        // screen gives (240 - 26) >> 1 = 107.
        int barX = GameScreen.screenWidth - 26 >> 1;
        g.setColor(16777215);
        switch (pending) {
            // These steps draw nothing and only add a one-frame pause between the drawn steps.
            case 0:
            case 3:
            case 5:
            case 12:
                pending++;
                break;
            case 1:
                bgLayerC.draw(g, 0, 0);
                bgLayerC.advanceTick();
                if (bgLayerC.isAtLastTick()) {
                    pending++;
                }
                break;
            case 2:
                for (int i = 0; i < 4; i++) {
                    int x = Game.randomRange(0, 18) + 90 + 0 + offsetX;
                    if (i >= 2) {
                        x += 42;
                    }
                    int y = Game.randomRange(0, 12) + 70;
                    g.drawLine(x, y, x, 180 - y - Game.randomRange(0, 18) + y);
                }
                pending++;
                break;
            case 4:
                // White full-screen flash; the colour was set above, before the switch.
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                bgLayerA.animId = 2;
                bgLayerA.reset();
                // The animation picks its frames from the item's level: level 1 uses anim 9, level
                // 9 uses anim 1.
                bgLayerB.animId = (short) (10 - items[cursorIndex3].level);
                bgLayerB.reset();
                pending++;
                break;
            case 6:
            case 7:
                // Steps 6 and 7 both draw the same framed bar, which holds it on screen for two
                // frames.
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
                pending++;
                break;
            case 8:
                for (int i = 0; i < 3; i++) {
                    int x = Game.randomRange(0, 44) + 97 + 0 + offsetX;
                    g.drawLine(x - 1, 83, x - 1, 187);
                }
                for (int i = 0; i < 6; i++) {
                    g.fillRoundRect(Game.randomRange(0, 46) + 92 + offsetX + 0, Game.randomRange(0, 40) + 136, 4, 4, 2, 2);
                }
                pending++;
                break;
            case 9:
                g.drawLine(offsetX + 104, 155, offsetX + 104, 187);
                g.drawLine(offsetX + 105, 154, offsetX + 105, 187);
                g.drawLine(offsetX + 125, 162, offsetX + 126, 187);
                g.drawLine(offsetX + 126, 163, offsetX + 126, 187);
                g.drawLine(offsetX + 134, 156, offsetX + 134, 187);
                pending++;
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
                pending++;
                break;
            case 11:
                g.drawLine(offsetX + 104, 84, offsetX + 104, 110);
                g.drawLine(offsetX + 126, 87, offsetX + 126, 103);
                g.drawLine(offsetX + 134, 84, offsetX + 134, 109);
                pending++;
                break;
            case 13:
                {
                    bgLayerBase.animId = 0;
                    bgLayerBase.reset();
                    bgLayerC.reset();
                    bgLayerA.animId = 0;
                    bgLayerA.reset();
                    loadRecipe(items[cursorIndex3]);
                    busy2 = false;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("\u70bc\u5316\u6210\u529f\uff0c{\u79bb\u5929}\u8fdb\u9636\u5230").append(items[cursorIndex3].level)
                            .append("\u7ea7\u3002");
                    Game.gameScreen.dialog.show(buffer.toString());
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Collects the template ids of inventory items whose equipState is 9, 0 or 8. The first pass
     * only counts matches, so itemCodes can be sized exactly before the second pass fills it. Both
     * passes must test the same three states, or the fill overruns the array or leaves zero
     * entries.
     */
    private void rebuildRefinableList() {
        int i = 0;
        mode2 = 10;
        int count = Game.hero.count();
        int index = 0;
        int matches = 0;
        // The condition leaves matches unchanged for any state other than 9, 0 or 8.
        while (index < count) {
            byte equipState = ((ItemInstance) Game.hero.slots.valueAt(index)).template.equipState;
            index++;
            matches = equipState != 9 && equipState != 0 && equipState != 8 ? matches : matches + 1;
        }
        itemCodes = new short[matches];
        int count2 = Game.hero.count();
        int slot = 0;
        for (; i < count2; i++) {
            byte equipState = ((ItemInstance) Game.hero.slots.valueAt(i)).template.equipState;
            if (equipState == 9 || equipState == 0 || equipState == 8) {
                itemCodes[slot] = ((ItemInstance) Game.hero.slots.valueAt(i)).template.id;
                slot++;
            }
        }
    }

    private void drawRefineDetail(Graphics g) {
        drawPanelFrame(g, 84);
        int slotX = offsetX + 200;
        for (int i = 0; i < 2; i++) {
            g.drawImage(panelBg, slotX, i * 45 + 182, 0);
        }
        int barX = offsetX + 19;
        int barWidth = barFrame.getWidth();
        int barHeight = barFrame.getHeight() / 4;
        for (int i = 0; i < 3; i++) {
            GfxUtil.drawImageClipped(g, barFrame, barX, i * 20 + 150, 0, 0, barWidth, barHeight);
        }
        int textX = offsetX + 74;
        if (items != null && items[cursorIndex3].template.equipState == 7) {
            drawItemList(g, 84, items[cursorIndex3]);
            textRenderer.drawFlowed(g, items[cursorIndex3].template.nameChars, textX, 213, 90, 6409452, 0);
        } else {
            textRenderer.drawFlowed(g, "\u6ca1\u6709\u53ef\u70bc\u5316\u7684\u7269\u54c1".toCharArray(), textX, 213, 90, 6409452, 0);
        }
    }

    /**
     * Second refine animation, also one step per pending value per frame. Steps 0 and 10 restart
     * animTick. Step 9 waits for bgLayerD to finish. Step 11 waits until drawDialog reports it is
     * done.
     */
    private void drawRefineSteps(Graphics g) {
        int index = 0;
        int frameX = offsetX + 82;
        int barWidth = levelBars[0].getWidth();
        int barHeight = levelBars[0].getHeight();
        g.setColor(5111807);
        switch (pending) {
            case 0:
            case 10:
                pending++;
                animTick = 0;
                break;
            case 1:
                // Bars are drawn from y = 114 and are as tall as the level bar images.
                g.drawLine(GameScreen.screenWidth >> 1, 114, GameScreen.screenWidth >> 1, barHeight + 114);
                pending++;
                break;
            case 2:
                g.fillRect(GameScreen.screenWidth - 14 >> 1, 114, 14, barHeight);
                pending++;
                break;
            case 3:
                {
                    g.fillRect(frameX, 114, 18, barHeight);
                    for (int i = 0; i < 3; i++) {
                        g.fillRect(frameX + 18, Game.randomRange(0, 70) + 118, Game.randomRange(0, 8) + 15, 1);
                    }
                    // The right block mirrors the left one inside the bar width, and its streaks
                    // extend leftwards by their own length.
                    int rightX = levelBars[0].getWidth() + frameX - 18;
                    g.fillRect(rightX, 114, 18, barHeight);
                    for (int i = 0; i < 3; i++) {
                        int length = Game.randomRange(0, 8) + 15;
                        g.fillRect(rightX - length, Game.randomRange(0, 70) + 118, length, 1);
                    }
                    pending++;
                    break;
                }
            case 4:
                g.drawLine(frameX, 114, frameX, barHeight + 114 - 1);
                g.drawLine(frameX + barWidth - 1, 114, barWidth + frameX - 1, barHeight + 114 - 1);
                pending++;
                break;
            case 5:
                g.setColor(16777215);
                g.fillRect(frameX, 114, barWidth, barHeight);
                pending++;
                break;
            case 6:
                g.setColor(16777215);
                g.fillRect(frameX, (barHeight >> 2) + 114, barWidth, barHeight >> 1);
                // The white band narrows over steps 6 to 8: 20 pixels, then 8, then a single line
                // at the bar's vertical centre.
                g.fillRect(0, (barHeight >> 1) + 114 - 10, GameScreen.screenWidth, 20);
                pending++;
                break;
            case 7:
                g.setColor(16777215);
                g.fillRect(0, (barHeight >> 1) + 114 - 4, GameScreen.screenWidth, 8);
                pending++;
                break;
            case 8:
                g.setColor(16777215);
                g.drawLine(0, (barHeight >> 1) + 114, GameScreen.screenWidth, (barHeight >> 1) + 114);
                pending++;
                break;
            case 9:
                bgLayerD.draw(g, 0, 0);
                bgLayerD.advanceTick();
                if (bgLayerD.isAtLastTick()) {
                    pending++;
                }
                break;
            case 11:
                animTick++;
                if (drawDialog(g, arrowImage2, iconMoon, new String(items[cursorIndex3].template.nameChars), 100, 104, 136)) {
                    pending++;
                }
                break;
            case 12:
                {
                    busy2 = false;
                    StringBuffer buffer = new StringBuffer();
                    // equipState 10 marks a recipe that makes a different item, craftItem. Any
                    // other item is refined in place and reports its new level.
                    if (items[cursorIndex3].template.equipState == 10) {
                        buffer.append("\u70bc\u5316{").append(craftItem.template.nameChars).append("}\u6210\u529f");
                    } else {
                        buffer.append("\u70bc\u5316\u6210\u529f\uff0c{").append(items[cursorIndex3].template.nameChars)
                                .append("}\u8fdb\u9636\u5230").append(items[cursorIndex3].level).append("\u7ea7\u3002");
                    }
                    // The list is rebuilt after crafting, so cursorIndex3 may now point at a
                    // different entry.
                    items = buildItems(refineMode);
                    // Keep the cursor on the item that was just crafted
                    if (items[cursorIndex3].template.equipState == 10 && craftItem.template.equipState != 8) {
                        for (; index < items.length; index++) {
                            if (items[index].template.id == craftItem.template.id) {
                                cursorIndex3 = index;
                                break;
                            }
                        }
                        // Pages hold 7 entries; for example, cursor 16 gives pageStart 14.
                        pageStart = cursorIndex3 / 7 * 7;
                    }
                    // The recipe is reloaded after the cursor moves so the ingredient panel
                    // matches the entry now selected.
                    loadRecipe(items[cursorIndex3]);
                    Game.gameScreen.dialog.show(buffer.toString());
                    break;
                }
            default:
                break;
        }
    }

    private final boolean refreshCurrent() {
        // mode2 9 shows a single item by code; any other mode rebuilds the refinable list.
        return mode2 == 9 ? loadRefineItem() : refreshItemList();
    }

    private void drawItemGrid(Graphics g) {
        int tabX = offsetX + 15;
        int[] tabOrder = {3, 0, 4};
        g.setColor(2119086);
        for (int i = 0; i < 3; i++) {
            drawFrame(g, i * 75 + tabX, 42, 64);
            if (i == refineMode) {
                g.drawImage(detailFocus ? buttonTab10 : buttonTab11, i * 75 + tabX + 8, 51, 0);
            }
            textRenderer.drawAligned(g, bookNames[i], (buttonTab10.getWidth() >> 1) + (i * 75 + tabX + 8), 50, 17);
        }
        int costX = offsetX + 92;
        g.setColor(10223589);
        textRenderer.drawAligned(g, "\u771f\u5143\u6d88\u8017", costX + 120, 80, 0);
        g.setColor(16769043);
        textRenderer.drawAligned(g, "" + craftLevel, costX + 195, 80, 0);
        // The detail view is used when there is no list outside mode 0, or when the selected item
        // has equipState 7. With no list in mode 0 the buy panel is shown.
        if (items == null && refineMode != 0 || items != null && items[cursorIndex3].template.equipState == 7) {
            drawRefineDetail(g);
            drawHeader(g);
        } else if (items == null) {
            drawBuyPanel(g);
            drawHeader(g);
        } else {
            if (refineMode == 0) {
                drawSellPanel(g);
            } else {
                paintDetailPanel(g);
            }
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
                // Red count when the player holds fewer than required; entryIds holds the required
                // amounts here.
                if (curCounts[i] < entryIds[i]) {
                    g.setColor(16714284);
                }
                // Ingredient 400 shows "-" instead of a held count while the inventory holds item
                // 424.
                if (ingredients[i].template.id == 400 && Game.hero.hasCount((short) 424, 1)) {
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
            // For a recipe entry, the number of level bars comes from the produced item, not the
            // recipe itself.
            int levelCount = items[cursorIndex3].getCooldown();
            if (items[cursorIndex3].template.equipState == 10) {
                levelCount = craftItem.getCooldown();
            }
            if (refineMode != 2) {
                int barX = offsetX + 19;
                // Bars stack upwards 20 pixels apart from barY. For example, 8 levels give 4 * 20
                // + 165 - 20 = 225, and 6 levels give 3 * 20 + 224 - 20 = 264.
                int barY = (levelCount >= 8 ? (levelCount >> 1) * 20 + 165 : (levelCount >> 1) * 20 + 224) - 20;
                int barWidth = barFrame.getWidth();
                int barHeight = barFrame.getHeight() / 4;
                for (int i = 0; i < levelCount; i++) {
                    if (items[cursorIndex3].template.equipState != 10 && i < items[cursorIndex3].level) {
                        // barFrame holds 4 rows of equal height; skillCosts[i] picks the row for
                        // each reached level, and row 0 marks an unreached level.
                        GfxUtil.drawImageClipped(g, barFrame, barX, barY - i * 20, 0, barHeight * skillCosts[i], barWidth, barHeight);
                    } else {
                        GfxUtil.drawImageClipped(g, barFrame, barX, barY - i * 20, 0, 0, barWidth, barHeight);
                    }
                }
                // Blink the bar of the level being refined
                if (busy2 && (GameCanvas.frameCount & 1) == 1) {
                    // The bar for the current level is overdrawn with row 0 on odd frames while
                    // refining.
                    GfxUtil.drawImageClipped(g, barFrame, barX, barY - (items[cursorIndex3].level - 1) * 20, 0, 0, barWidth, barHeight);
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
     * Fills the detail and name text for itemCodes[cursorIndex2]. It returns false and clears both
     * texts when the cursor is past the end, including when the list is empty.
     */
    private final boolean loadRefineItem() {
        int index = this.cursorIndex2;
        boolean loaded;
        if (index >= itemCodes.length) {
            detailChars = null;
            msgBottom = null;
            loaded = false;
        } else {
            Item item = Game.getItemTemplate(itemCodes[index]);
            // This reuses the single shared emptyItem and overwrites its template, so any other
            // holder of emptyItem sees this item afterwards.
            ItemInstance instance = ItemInstance.emptyItem;
            instance.template = item;
            // Items outside states 9, 0 and 8, apart from ids 165 and 152, also get the instance
            // description and, when their category is non-zero, a suffix built from it.
            if (item.equipState != 9 && item.equipState != 0 && item.equipState != 8 && item.id != 165 && item.id != 152) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(item.descChars);
                buffer.append(instance.describe()).append(instance.template.category != 0 ? "(\u4e3b\u89d2" + instance.template.category + "\u7ea7\u53ef\u7528)" : "");
                detailChars = buffer.toString().toCharArray();
            } else {
                detailChars = item.descChars;
            }
            msgBottom = item.nameChars;
            buyItemId = item.id;
            priceValue = item.getValue();
            loaded = true;
        }
        return loaded;
    }

    private void drawItemInfo(Graphics g) {
        drawPanelFrame(g, 62);
        drawItemList(g, 62, selectedItem3);
        int slotX = offsetX + 198;
        g.drawImage(panelBg, slotX, 140, 0);
        selectedItem3.template.draw(g, slotX + 5, 143);
        // The mark is drawn only when this exact instance is in the slot for its equipState;
        // equipState values are 1-based slot numbers.
        if (selectedItem3.template.isEquipped() && Game.hero.equipped[selectedItem3.template.equipState - 1] == selectedItem3) {
            g.drawImage(iconFrame, panelBg.getWidth() + slotX - 2, panelBg.getHeight() + 140 - 3, 40);
        }
        g.setColor(16742224);
        // Centres the name under the slot: half of the slot width minus the text width.
        int nameX = slotX + (panelBg.getWidth() - textRenderer.textWidth(selectedItem3.template.nameChars) >> 1);
        textRenderer.drawAlignedChars(g, selectedItem3.template.nameChars, nameX, 140 + panelBg.getHeight() + 2, 0);
        drawCursor(g, offsetX + 74, 210, 70);
        drawBottomBar(g, GameScreen.screenHeight - 20);
        drawHeader(g);
    }

    /**
     * Always returns true, even when the list is empty and selectedItem2 is null.
     */
    private final boolean refreshItemList() {
        rebuildRefinableList();
        if (itemCodes.length == 0) {
            selectedItem2 = null;
        } else {
            // After the last entry leaves the list, the cursor steps back one place. The view
            // scrolls up a row, 6 entries per row, when the cursor falls above firstRow.
            if (cursorIndex2 >= itemCodes.length) {
                cursorIndex2--;
                if (cursorIndex2 < firstRow * 6) {
                    firstRow--;
                }
            }
            selectedItem2 = Game.hero.findBySerial(itemCodes[cursorIndex2]);
            if (selectedItem2.template.equipState != 9 && selectedItem2.template.equipState != 0 && selectedItem2.template.equipState != 8 && selectedItem2.template.id != 165 && selectedItem2.template.id != 152) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(selectedItem2.template.descChars);
                buffer.append(selectedItem2.describe()).append(selectedItem2.template.category != 0 ? "(\u4e3b\u89d2" + selectedItem2.template.category + "\u7ea7\u53ef\u7528)" : "");
                detailChars = buffer.toString().toCharArray();
            } else {
                detailChars = selectedItem2.template.descChars;
            }
            msgBottom = selectedItem2.template.nameChars;
            // The price shown here is a quarter of the template value; for example, 100 gives 25.
            priceValue = selectedItem2.template.getValue() >> 2;
        }
        return true;
    }

    /**
     * Cycles actionType through 0, 1, 2, 3.
     */
    private final void advanceAnimFrame() {
        actionType++;
        if (actionType > 3) {
            actionType = 0;
        }
    }

    private void drawMainPanel(Graphics g) {
        int panelX = offsetX + 66;
        drawTitleBar(g, panelX, 45, 210, 240);
        int tabX = offsetX + 12;
        int labelWidth = skillLabelJ.getWidth();
        // skillLabelJ stacks three labels vertically; each tab clips out one third of it.
        int labelHeight = skillLabelJ.getHeight() / 3;
        g.drawImage(skillLabelG, tabX, 62, 0);
        GfxUtil.drawImageClipped(g, skillLabelJ, tabX + 8, 67, 0, 0, labelWidth, labelHeight);
        g.drawImage(skillLabelH, tabX, 127, 0);
        GfxUtil.drawImageClipped(g, skillLabelJ, tabX + 8, 132, 0, labelHeight, labelWidth, labelHeight);
        g.drawImage(skillLabelI, tabX, 192, 0);
        GfxUtil.drawImageClipped(g, skillLabelJ, tabX + 8, 197, 0, labelHeight << 1, labelWidth, labelHeight);
        // Marks the active section; tabs are 65 pixels apart starting at y = 62.
        g.drawImage(iconFrame, tabX + 22, Game.hero.activeSection * 65 + 62 + 32, 0);
        // The cursor blinks by one pixel on odd frames, and holds still once a category is
        // confirmed.
        int blink = GameCanvas.frameCount & 1;
        if (categoryConfirmed) {
            blink = 0;
        }
        g.drawImage(cursorIcon, tabX - 3 - blink, selected * 65 + 62 + 2, 24);
        GfxUtil.drawImageRegion(g, cursorIcon, 0, 0, cursorIcon.getWidth(), cursorIcon.getHeight(), 2, tabX + skillLabelG.getWidth() + 3 + blink, selected * 65 + 64, 0);
        g.setColor(3881789);
        g.fillRect(panelX, 193, 210, 1);
        g.setColor(2434642);
        int gridX = panelX + 3;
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
        // A 3 by 3 grid of cells, 53 pixels apart across and 30 down, with connectors between the
        // columns only.
        for (int col = 0; col <= 2; col++) {
            g.drawImage(panelBg, cellX, 62, 0);
            g.drawImage(panelBg, cellX, 92, 0);
            g.drawImage(panelBg, cellX, 122, 0);
            if (col < 2) {
                g.drawImage(skillLabelM, cellX + 30, 66, 0);
                g.drawImage(skillLabelM, cellX + 30, 96, 0);
                g.drawImage(skillLabelM, cellX + 30, 126, 0);
            }
            cellX += 53;
        }
        int iconStartX = cellStartX + 3;
        int rowY = 63;
        // row steps by 3, so row + col covers indices 0 to 8 of the selected category's nine
        // learned flags.
        for (int row = 0; row < 9; row += 3) {
            int iconX = iconStartX;
            for (int col = 0; col < 3; col++) {
                // The icon sheet is 5 icons of 20 pixels across; for example, value 7 clips from x
                // 40, y 20. Only levelTable[row] is read, so every cell in a row shows the same
                // icon.
                GfxUtil.drawImageClipped(g, itemIcons, iconX, rowY, levelTable[row] % 5 * 20, levelTable[row] / 5 * 20, 20, 20);
                if (!Game.hero.learned[selected * 9 + row + col]) {
                    g.drawImage(blankTile, iconX, rowY, 0);
                }
                iconX += 53;
            }
            rowY += 30;
        }
        Item item = Game.getItemTemplate(itemIdsShort[selected]);
        int itemX = offsetX + 125;
        g.setColor(16151297);
        g.drawImage(panelBg, itemX - 30, 153, 0);
        item.draw(g, itemX - 25, 157);
        textRenderer.drawText(g, item.nameChars, itemX, 158);
        if (categoryConfirmed && !inDetailView) {
            g.setColor(16775768);
            // Grid cursor position: the column is gridIndex % 3 and the row is gridIndex / 3.
            g.drawRect(gridIndex % 3 * 53 + cellStartX + 2, gridIndex / 3 * 30 + 62, 22, 22);
        } else if (inDetailView) {
            g.setColor(16775768);
            g.drawRect(itemX - 30, 153, 22, 22);
        }
        int textX = gridX + 6;
        g.setColor(193016);
        if (inDetailView) {
            textRenderer.drawMarkupWrapped(g, detailChars2, 147, textX, 220, 16760146, 16711680, -1);
            drawHeader(g);
        } else {
            textRenderer.drawAligned(g, skillName, textX, 200, 0);
            // The cost is hidden for the middle row, indices 3 to 5.
            if (gridIndex < 3 || gridIndex > 5) {
                textRenderer.drawAligned(g, costText, textX + 147, 200, 24);
            }
            int textHeight = textRenderer.drawMarkupWrapped(g, detailChars2, 147, textX, 220, 16760146, 16711680, -1);
            int spiritX = offsetX - 25;
            g.setColor(16777215);
            textRenderer.drawAligned(g, "\u771f\u5143\uff1a" + Game.hero.spirit, spiritX, 257, 0);
            g.setColor(193016);
            // The hint sits 20 pixels below the wrapped description, using the height it returned.
            textRenderer.drawAligned(g, hintText3, textX, textHeight + 220 + 20, 0);
            if (!categoryConfirmed) {
                drawHeader(g);
            } else {
                drawHeader(g);
            }
        }
    }

    private void resetRefineState() {
        backPressed = false;
        autoCraft = false;
        // Clears the refine flags and stops any playing music. The music reference is nulled so it
        // is not stopped twice.
        controller.onHide();
        hasSelectedItem = false;
        if (Game.gameScreen.music != null) {
            Game.gameScreen.music.stop(0, 0, null);
            Game.gameScreen.music = null;
        }
    }

    private final void drawCountSelector(Graphics g) {
        int boxX = offsetX + 17;
        DialogView.drawBox(g, boxX, 144, 200, 33);
        g.setColor(0);
        // mode2 10 uses the alternate title and description texts.
        char[] title = mode2 == 10 ? hintText2 : hintText1;
        textRenderer.drawCentered(g, title, GameScreen.screenWidth >> 1, 148);
        char[] description = mode2 == 10 ? descTextAlt : descText;
        boxX += 25;
        textRenderer.drawText(g, description, boxX, 160);
        int arrowX = offsetX + 112;
        int leftX;
        // A pressed arrow is drawn shifted outwards for one frame
        if (isHintShown && isHintLocked) {
            leftX = arrowX - 3;
            isHintShown = false;
        } else {
            leftX = arrowX;
        }
        textRenderer.drawGlyph(g, '<', leftX, 160);
        int numberX = arrowX + 10;
        textRenderer.drawNumber(g, countValue, numberX, 160);
        // The right arrow is placed after the number using countWidth, which must match the drawn
        // width of countValue.
        int rightX = numberX + countWidth + 2;
        if (isHintShown && !isHintLocked) {
            rightX += 3;
            isHintShown = false;
        }
        textRenderer.drawGlyph(g, '>', rightX, 160);
    }
}
