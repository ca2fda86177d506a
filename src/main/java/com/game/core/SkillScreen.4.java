package com.game.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkillScreen {
    char[] titleChars;
    int scrollOffset;
    int contentHeight;
    Image buttonTab1;
    char[] infoText;
    char[] actionText4;
    char[] actionText5;
    char[] actionText2;
    char[] itemName;
    char[] bodyText;
    boolean menuVisible;
    int menuItemCount;
    int menuCursor;
    char[] menuTitle;
    char[] menuText;
    int menuHeight;
    int menuWidth;
    int[] menuActions;
    int dialogState;
    // Labels of the item actions, looked up by action code in getActionLabel
    char[] actionText0;
    char[] actionText1;
    char[] actionText3;
    public String[] fields;
    short[] itemCodes;
    short[] allItems;
    boolean autoCraft;
    int margin;
    int countWidth;
    int cursorIndex2;
    int firstRow;
    char[] detailChars;
    char[] msgBottom;
    private Image fontSmall;
    private Image fontLarge;
    private Image cancelButton;
    private Image panelBg;
    private ItemInstance craftItem;
    private int craftLevel;
    private int craftCount;
    private int ingredientCount;
    private ItemInstance[] ingredients;
    private int[] requiredCounts;
    private int[] ownedCounts;
    private String[] ingredientNames;
    final byte[] LEVEL_EXP = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    final String[] NAMES = {"\u5929\u4e66", "\u9752\u5143", "\u7384\u5929"};
    final int viewMain;
    final int viewStatus;
    final int viewEquip;
    final int viewRefine;
    final int viewBag;
    final int viewSkill;
    final int viewTask;
    final int viewSystem;
    final int viewHelp;
    final int viewShop;
    final int viewRefineList;
    boolean backPressed;
    int mode2;
    final int viewCount;
    private ItemInstance[] items;
    private boolean detailFocus;
    private int refineMode;
    private int cursorIndex3;
    private int pageOffset;
    public boolean busy2;
    private String[] lines;
    private int lineCount;
    private int pendingEnd;
    private boolean fullyLeveled;
    int offsetX;
    FontRenderer textRenderer;
    PointTextLookup localizer;
    MenuController controller;

    private void buildItemDetail(ItemInstance item) {
        this.lineCount = 0;
        this.lines = null;
        // Starting at -21 makes the scrolling detail text begin one line below its top, because
        // drawCursor draws at y minus this value.
        this.pendingEnd = -21;
        StringBuffer buffer = new StringBuffer();
        String[] currentStats = GfxUtil.splitString(item.describe(), ' ');
        // At the cap no preview is built. Otherwise the level is raised by one only long enough
        // for describe() to report the next level's stats.
        if (item.level >= item.getCooldown()) {
            this.fullyLeveled = true;
        } else {
            this.fullyLeveled = false;
            ++item.level;
        }

        // Stats one level higher, shown as a preview
        String[] nextStats = GfxUtil.splitString(item.describe(), ' ');
        // The level must be put back before anything else reads the item, or the preview level
        // would stick to the real item.
        if (!this.fullyLeveled) {
            --item.level;
        }

        buffer.append(item.template.name).append('|');
        if (this.fullyLeveled) {
            buffer.append("(\u5df2\u8fbe\u5230\u6700\u9ad8\u7ea7)").append('|');
        }

        // Types 0 and 7 and above get a wrapped description instead of stat lines. drawCursor
        // makes the same type test to choose how to draw them, so the two must stay in step.
        if (item.template.type >= 7 || item.template.type == 0) {
            buffer.append(item.template.description).append('|');
            this.lines = GfxUtil.splitString(buffer.toString(), '|');
            // The line count comes from the wrapped height at 100 pixels wide, at 21 pixels per
            // line, plus 2. For example, a height of 84 gives 4 + 2 = 6 lines.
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
                    // Stat values must be integers, or parseInt throws NumberFormatException.
                    int nextValue = Integer.parseInt(nextStats[index + 1]);
                    int currentValue = 0;

                    // The current value is found by stat name, and a later match overwrites an
                    // earlier one. A stat that is new at the next level counts as 0.
                    for (int other = 0; other < currentStats.length; other += 2) {
                        if (nextStats[index].equals(currentStats[other])) {
                            currentValue = Integer.parseInt(currentStats[other + 1]);
                        }
                    }

                    buffer.append(currentValue);
                    // The value is shown as current plus gain. For example, 100 now and 120 next
                    // gives "100+20", while an unchanged value shows as just "100".
                    if (nextValue != currentValue) {
                        buffer.append("+");
                        buffer.append(nextValue - currentValue);
                    }

                    buffer.append('|');
                }
            }

            buffer.append("\u7269\u54c1\u7b49\u7ea7").append(' ').append(item.template.getItemLevel()).append('|');
            buffer.append("\u4f7f\u7528\u7b49\u7ea7").append(' ').append(item.template.useLevel).append('|');
            // The refining line checks the item under cursorIndex3, not the item passed in.
            if (this.items[this.cursorIndex3].template.isRefinable() && this.items[this.cursorIndex3].template.type != 3) {
                buffer.append("\u6dec\u70bc").append(' ');
                if (!this.items[this.cursorIndex3].isActive()) {
                    buffer.append("\u65e0").append('|');
                } else {
                    buffer.append(Game.getItemTemplate(this.items[this.cursorIndex3].turnsLeft).name).append('|');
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
        graphics.setColor(16445858);
        this.drawBar(graphics, GameScreen.screenWidth >> 1, y);
    }

    private final void drawBar(Graphics graphics, int x, int y) {
        graphics.setColor(16445858);
        this.textRenderer.drawIcon(graphics, Game.hero.getIconId(), x, y);
        graphics.drawImage(this.buttonTab1, x - 25, y, 0);
    }

    private void drawSlotPanel(Graphics graphics, int x, int y, int width) {
        graphics.setColor(1315860);
        graphics.fillRect(x + 5, y, width - 10, 20);
        graphics.setColor(0);
        graphics.drawLine(x + 5, y + 1, x + width - 5, y + 1);
        graphics.drawLine(x + 5, y + 18, x + width - 5, y + 18);
        graphics.setColor(4276288);
        graphics.drawLine(x + 5, y, x + width - 5, y);
        graphics.drawLine(x + 5, y + 19, x + width - 5, y + 19);
        graphics.drawImage(this.fontLarge, (width >> 1) + x - (this.fontLarge.getWidth() >> 1), y, 0);
        graphics.drawImage(this.fontLarge, (width >> 1) + x - (this.fontLarge.getWidth() >> 1), y + 19, 0);
        graphics.drawImage(this.fontSmall, x, y - 3, 0);
        GfxUtil.drawImageRegion(graphics, this.fontSmall, 0, 0, this.fontSmall.getWidth(), this.fontSmall.getHeight(), 2, x + width, y - 3, 24);
    }

    private final void drawRedFrame(Graphics graphics, int x, int y, int width, int height) {
        int left = this.margin + x + this.offsetX;
        int top = this.margin + y;
        int innerWidth = width - (this.margin << 1);
        int innerHeight = height - (this.margin << 1);
        graphics.setColor(16711680);
        graphics.drawRect(left, top, innerWidth, innerHeight);
        graphics.drawRect(left + 1, top + 1, innerWidth - 2, innerHeight - 2);
    }

    /**
     * Shifts x right by half the drawn width before drawing the number. For example, 3 digits of
     * width 8 give x + 8 + 4 = x + 12.
     */
    private final void drawIconGrid(Graphics graphics, int value, Image digits, int digitWidth, int digitHeight, int x, int y) {
        int digitCount = GfxUtil.digitCount(value);
        int centerX = (digitCount >> 1) * digitWidth + x + digitCount % 2 * (digitWidth >> 1);
        GfxUtil.drawNumber(graphics, value, digits, digitWidth, digitHeight, centerX, y);
    }

    private void buildCraftPreview(ItemInstance item) {
        this.lineCount = 0;
        this.lines = null;
        this.fullyLeveled = false;
        StringBuffer buffer = new StringBuffer();
        buffer.append(item.template.name).append('|');
        buffer.append("\u751f\u6210\u7269\u54c1").append(' ').append(this.craftItem.template.name).append('|');
        buffer.append(item.template.description).append('|');
        this.lines = GfxUtil.splitString(buffer.toString(), '|');
        // pendingEnd starts at 0 here, so the preview begins scrolling from its top rather than
        // from one line below.
        this.lineCount = this.textRenderer.measureHeight(buffer.toString().toCharArray(), 100) / 21;
        this.pendingEnd = 0;
    }

    private void drawPanelFrame(Graphics graphics, int y) {
        int tileX = this.offsetX + 30;

        for (int tile = 0; tile < 7; ++tile) {
            graphics.drawImage(this.panelBg, tile * 26 + tileX, y, 0);
        }

        int buttonX = this.offsetX + 17;
        int buttonY = y + 5;
        graphics.drawImage(this.cancelButton, buttonX, buttonY, 0);
        GfxUtil.drawImageRegion(graphics, this.cancelButton, 0, 0, this.cancelButton.getWidth(), this.cancelButton.getHeight(), 2, 218, buttonY, 0);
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
    private void drawCursor(Graphics graphics, int x, int y, int clipH) {
        if (this.lines != null) {
            int ly = y;
            if (this.lineCount * 21 > clipH) {
                ly = y - this.pendingEnd;
                // Moves 2 pixels per call. Once past the last line, the offset jumps to minus the
                // full height, so the text comes back in from below. With 6 lines it runs from
                // -126 to 126.
                this.pendingEnd += 2;
                if (this.pendingEnd > this.lineCount * 21)
                    this.pendingEnd = -this.lineCount * 21;
            }
            // Clips drawing to the detail band. Both branches below reset the clip to the full
            // screen before returning.
            graphics.setClip(0, y, GameScreen.screenWidth, clipH);
            this.textRenderer.drawAlignedColored(graphics, this.lines[0], x, ly, 0, 6278127, 0);
            ly += 21;
            int endLine = 1;
            // At the cap, the second line holds the top-level note, so drawing of stat lines
            // starts one line later.
            if (this.fullyLeveled) {
                this.textRenderer.drawAlignedColored(graphics, this.lines[1], x, ly, 0, 6278127, 0);
                ly += 21;
                endLine = 2;
            }
            if (this.items[this.cursorIndex3].template.type >= 7 || this.items[this.cursorIndex3].template.type == 0) {
                for (int i = endLine; i < this.lines.length; i++) {
                    graphics.setColor(12616516);
                    ly += this.textRenderer.drawWrappedText(graphics, this.lines[i].toCharArray(), x, ly, 100);
                }
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            } else {
                for (int i = endLine; i < this.lines.length; i++) {
                    // Every stat line must contain a space, or parts[1] does not exist.
                    String[] parts = GfxUtil.splitString(this.lines[i], ' ');
                    this.textRenderer.drawAlignedColored(graphics, parts[0], x, ly, 0, 12616516, 0);
                    this.textRenderer.drawAlignedColored(graphics, parts[1], this.textRenderer.stringWidth(parts[0]) + x + 6, ly, 0, 13632012, 0);
                    ly += 21;
                }
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
        }
    }

    private void buildItemLines(ItemInstance item) {
        this.fullyLeveled = false;
        this.lineCount = 0;
        this.lines = null;
        this.pendingEnd = -21;
        StringBuffer buffer = new StringBuffer();
        buffer.append(item.template.name).append('|');
        if (item.template.type < 7 && item.template.type != 0) {
            String[] stats = GfxUtil.splitString(item.describe(), ' ');
            if (stats != null) {
                int count = stats.length;

                for (int index = 0; index < count; index += 2) {
                    buffer.append(stats[index]).append(' ');
                    buffer.append(stats[index + 1]);
                    buffer.append('|');
                }
            }

            buffer.append("\u7269\u54c1\u7b49\u7ea7").append(' ').append(item.template.getItemLevel()).append('|');
            buffer.append("\u4f7f\u7528\u7b49\u7ea7").append(' ').append(item.template.useLevel).append('|');
            if (this.items[this.cursorIndex3].template.isRefinable() && this.items[this.cursorIndex3].template.type != 3) {
                buffer.append("\u6dec\u70bc").append(' ');
                if (!this.items[this.cursorIndex3].isActive()) {
                    buffer.append("\u65e0").append('|');
                } else {
                    buffer.append(Game.getItemTemplate(this.items[this.cursorIndex3].turnsLeft).name).append('|');
                }
            }

            this.lines = GfxUtil.splitString(buffer.toString(), '|');
            this.lineCount = this.lines.length;
        } else {
            buffer.append(item.template.description).append('|');
            this.lines = GfxUtil.splitString(buffer.toString(), '|');
            this.lineCount = this.textRenderer.measureHeight(buffer.toString().toCharArray(), 100) / 21;
            this.lineCount += 2;
        }
    }

    private final void buildActionMenu(ItemInstance item) {
        int count = 1;
        // Items of category 30 or type 7 open no menu and leave menuVisible as it was.
        if (item != null && item.template.category != 30 && item.template.type != 7) {
            this.menuTitle = null;
            int kind = item.getKind();
            this.menuVisible = true;
            this.menuCursor = 0;
            StringBuffer buffer = new StringBuffer();
            switch (kind) {
            case 0:
                this.localizer.appendText((short) 54, buffer);
                buffer.append(' ');
                this.menuActions[0] = 5;
                break;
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
            case 9:
                // Kind 9 hides the menu and returns before any action list is built.
                this.menuVisible = false;
                return;
            default:
                // Unknown kinds get a menu with only the closing action.
                count = 0;
                break;
            }
            // Every menu ends with action 4
            this.localizer.appendText((short) 53, buffer);
            this.menuActions[count] = 4;
            count++;
            this.menuItemCount = count;
            this.menuText = buffer.toString().toCharArray();
            this.menuHeight = this.menuItemCount * 21;
            // The menu width is set to two character widths, whatever the label lengths.
            this.menuWidth = this.textRenderer.getCharWidth() << 1;
        }
    }

    private void parseRecipe(ItemInstance item) {
        // The recipe text is: result code, level, count, ingredient count, then one code and
        // required-count pair per ingredient. For example, "12 1 1 2 5 3 6 1" gives two
        // ingredients: 3 of item 5 and 1 of item 6.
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
            // The cast to short wraps values above 32767.
            this.requiredCounts[index] = (short) Integer.parseInt(parts[pos]);
            pos++;
            // The owned amount is read from the bag at parse time and is not refreshed later.
            this.ownedCounts[index] = (short) Game.hero.countItem(code);
            StringBuffer buffer = new StringBuffer().append(this.ingredients[index].template.name);
            this.ingredientNames[index] = buffer.toString();
        }
    }

    private final void handleTextScrollKey(int key) {
        switch (key) {
        case -7:
            this.dialogState = 0;
            break;
        case -2:
        case 56:
            // Scrolling is enabled only when the content is taller than 170 pixels. It stops 42
            // pixels short of the end, so content 300 pixels high scrolls to at most 258.
            // drawScrollList gives the scroll bar the same limit.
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
            // Action 6 reuses the label of action 5.
            label = this.actionText5;
            break;
        default:
            label = null;
            break;
        }
        return label;
    }

    private void handleMainKey(int key) {
        if (key == -7) {
            this.backPressed = false;
        }
    }

    // Passes the key to the handler of the current view
    private final void handleKey(int key) {
        switch (this.mode2) {
        case 0:
            handleMainKey(key);
            break;
        case 1:
            handleStatusKey(key);
            break;
        case 2:
            handleEquipKey(key);
            break;
        case 3:
            handleListKey(key);
            break;
        case 4:
            handleBagKey(key);
            break;
        case 5:
            handleSkillKey(key);
            break;
        case 6:
            handleTaskKey(key);
            break;
        case 7:
            handleSystemKey(key);
            break;
        case 8:
            handleHelpKey(key);
            break;
        default:
            break;
        }
    }

    private final void handleListKey(int key) {
        if (!this.busy2) {
            if (this.detailFocus) {
                switch (key) {
                case -7:
                    this.backPressed = false;
                    if (Game.gameScreen.levelText != null) {
                        Game.gameScreen.levelText.setContent(0, 0, null);
                        Game.gameScreen.levelText = null;
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    if (this.items != null) {
                        this.detailFocus = false;
                    }
                    break;
                case -4:
                case 54:
                    ++this.refineMode;
                    // refineMode cycles through the three groups 0 to 2 in both directions, and
                    // each change reloads the item list.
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
                    this.detailFocus = true;
                    if (Game.gameScreen.levelText != null) {
                        Game.gameScreen.levelText.setContent(0, 0, null);
                        Game.gameScreen.levelText = null;
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    // Type 7 items cannot be refined from here.
                    if (this.items[this.cursorIndex3].template.type != 7) {
                        if (this.autoCraft) {
                            this.beginRefine();
                        } else {
                            this.tryRefine();
                        }
                    }
                    break;
                case -4:
                case 54:
                    ++this.cursorIndex3;
                    // The list shows 7 rows. The page moves down once the cursor passes the last
                    // visible row.
                    if (this.cursorIndex3 - this.pageOffset >= 7) {
                        ++this.pageOffset;
                    }

                    // Going past the end wraps to the first item and the first page.
                    if (this.cursorIndex3 > this.items.length - 1) {
                        this.cursorIndex3 = 0;
                        this.pageOffset = 0;
                    }

                    this.loadRecipe(this.items[this.cursorIndex3]);
                    break;
                case -3:
                case 52:
                    --this.cursorIndex3;
                    if (this.cursorIndex3 < this.pageOffset) {
                        --this.pageOffset;
                    }

                    // Going before the start wraps to the last item and shows the final full page.
                    // For example, 10 items give cursor 9 and pageOffset 3.
                    if (this.cursorIndex3 < 0) {
                        this.cursorIndex3 = this.items.length - 1;
                        this.pageOffset = this.items.length > 7 ? this.cursorIndex3 - 7 + 1 : 0;
                    }

                    this.loadRecipe(this.items[this.cursorIndex3]);
                }
            }

        }
    }

    private final void handleTouchTabs(int touchX, int touchY) {
        int tabX = this.offsetX + 26;
        if (Game.isInRect(touchX, touchY, tabX, 48, 56, 22)) {
            // A first tap on a tab switches to it and resets the cursor and row. A tap on the tab
            // already open only refreshes and sets backPressed.
            if (this.mode2 != 9) {
                this.mode2 = 9;
                this.openShop(this.allItems);
                this.cursorIndex2 = 0;
                this.firstRow = 0;
                this.detailChars = null;
                this.msgBottom = null;
                this.refreshCurrent();
            } else {
                this.detailChars = null;
                this.msgBottom = null;
                this.refreshCurrent();
                this.backPressed = true;
            }
        }

        if (Game.isInRect(touchX, touchY, GameScreen.screenWidth - tabX - 56, 48, 56, 22)) {
            if (this.mode2 != 10) {
                this.mode2 = 10;
                this.rebuildRefinableList();
                this.cursorIndex2 = 0;
                this.firstRow = 0;
                this.detailChars = null;
                this.msgBottom = null;
                this.refreshCurrent();
            } else {
                this.detailChars = null;
                this.msgBottom = null;
                this.refreshCurrent();
                this.backPressed = true;
            }
        }

    }

    private final void drawScrollList(Graphics graphics) {
        // Centers the 300-pixel-wide text column. The clip keeps scrolled text inside the
        // 210-pixel band.
        int left = GameScreen.screenWidth - 300 >> 1;
        graphics.setClip(left, 60, 300, 210);
        graphics.setColor(16777215);
        // The drawn height is stored so that handleTextScrollKey can limit scrolling.
        this.contentHeight = this.textRenderer.drawWrappedText(graphics, this.titleChars, left, 60 - this.scrollOffset, 300);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        this.textRenderer.drawBox(graphics, left + 300 + 10, 60, 210, this.scrollOffset, this.contentHeight - 42);
        this.drawCommandBar(graphics);
    }

    private final void handleTouchArrows(int touchX, int touchY) {
        int rightArrowX = this.countWidth + 120;
        if (Game.isInRect(touchX, touchY, 107, 158, 14, 14)) {
            Game.gameScreen.dispatchKey(-3);
        } else if (Game.isInRect(touchX, touchY, rightArrowX, 158, 14, 14)) {
            Game.gameScreen.dispatchKey(-4);
        }

    }

    private final void drawFooter(Graphics graphics) {
        this.drawHeader(graphics, 303);
    }

    /**
     * found is sized to the whole bag, then trimmed to the number of matches. The bag is walked
     * from its last slot to its first.
     */
    private ItemInstance[] getSortedItems(int group) {
        int bagSize = Game.hero.getBagSize();
        ItemInstance[] found = new ItemInstance[bagSize];
        int count = 0;

        for (int index = bagSize - 1; index >= 0; index--) {
            ItemInstance item = (ItemInstance) Game.hero.bag.get(index);
            if (group == 0 && item.template.isRefinable()) {
                found[count] = item;
                count++;
            } else if (group == 1 && (item.template.type == 0 || item.template.type == 7 || item.template.type == 8)) {
                found[count] = item;
                count++;
            } else if (group == 2 && item.template.type == 9) {
                found[count] = item;
                count++;
            }
        }

        ItemInstance[] sorted = new ItemInstance[count];
        System.arraycopy(found, 0, sorted, 0, count);
        int length = sorted.length;

        for (int first = 0; first < length; first++) {
            for (int second = first + 1; second < length; second++) {
                // This pairwise swap orders items by type. It also swaps whenever the earlier item
                // has a nonzero category, which tends to push those items toward the end.
                if (sorted[first].template.type > sorted[second].template.type || sorted[first].template.category != 0) {
                    ItemInstance swap = sorted[first];
                    sorted[first] = sorted[second];
                    sorted[second] = swap;
                }
            }
        }

        return sorted;
    }

    private final void handleTouchGrid(int touchX, int touchY) {
        if (Game.isInRect(touchX, touchY, 205, 81, 13, 13)) {
            Game.gameScreen.setSelection(-1, 0);
        } else if (Game.isInRect(touchX, touchY, 205, 174, 13, 13)) {
            Game.gameScreen.setSelection(-2, 0);
        } else {
            // The grid is 6 columns by 4 rows of 30 by 28 cells, starting at (29, 79). For
            // example, a touch at (95, 140) lands in column 2, row 2. The gridX and gridY checks
            // matter because integer division rounds small negatives to column or row 0.
            int gridX = touchX - 29;
            int gridY = touchY - 79;
            int column = gridX / 30;
            int row = gridY / 28;
            if (gridX >= 0 && gridY >= 0 && column >= 0 && column < 6 && row >= 0 && row < 4) {
                // firstRow scrolls the grid by whole rows of 6. Cells past the end of itemCodes
                // are ignored.
                int cell = this.firstRow * 6 + row * 6 + column;
                if (cell < this.itemCodes.length) {
                    // A second tap on the selected cell acts as a confirm by sending selection -5.
                    if (this.cursorIndex2 != cell) {
                        this.cursorIndex2 = cell;
                        this.refreshCurrent();
                    } else {
                        Game.gameScreen.setSelection(-5, 0);
                    }
                }
            }
        }

    }

    private void drawDescription(Graphics graphics) {
        int centerY = GameScreen.screenHeight >> 1;
        int textWidth = GameScreen.screenWidth - 100;
        int textHeight = this.textRenderer.measureHeight(this.bodyText, textWidth);
        // The frame height fits one title line, the wrapped body and 12 pixels of padding.
        drawDialogFrame(graphics, 45, centerY - 5, textWidth + 10, this.textRenderer.getLineSpacing() + textHeight + 2 + 10, 0);
        StringBuffer title = new StringBuffer().append(this.itemName);
        graphics.setColor(16313003);
        this.textRenderer.drawAligned(graphics, title.toString(), GameScreen.screenWidth >> 1, centerY, 17);
        this.textRenderer.drawWrappedText(graphics, this.bodyText, 50, centerY + this.textRenderer.getLineSpacing() + 2, textWidth);
    }
}
