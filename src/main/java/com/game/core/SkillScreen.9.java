package com.game.core;

public class SkillScreen {
    char[] defaultText;
    int cursorRow;
    int cursorColumn;
    Quest[] equipSlots;
    Quest[] bagSlots;
    boolean changed;
    char[] descLabel;
    char[] nameLabel;
    char[] levelLabel;
    char[] costLabel;
    char[] effectLabel;
    char[] priceLabel;
    char[] hintLabel;
    char[] helpLabel;
    char[] titleLabel;
    char[] footerLabel;
    javax.microedition.lcdui.Image barImage;
    javax.microedition.lcdui.Image buttonLearn;
    javax.microedition.lcdui.Image buttonTab11;
    javax.microedition.lcdui.Image buttonEquip;
    javax.microedition.lcdui.Image buttonSell;
    javax.microedition.lcdui.Image buttonBuy;
    javax.microedition.lcdui.Image buttonPrev;
    javax.microedition.lcdui.Image arrowImage;
    javax.microedition.lcdui.Image badgeImage;
    javax.microedition.lcdui.Image buttonTab2;
    javax.microedition.lcdui.Image buttonTab3;
    javax.microedition.lcdui.Image shadeTile;
    javax.microedition.lcdui.Image buttonTab4;
    javax.microedition.lcdui.Image buttonTab10;
    javax.microedition.lcdui.Image buttonTab5;
    javax.microedition.lcdui.Image colorBlock;
    javax.microedition.lcdui.Image buttonTab7;
    javax.microedition.lcdui.Image buttonTab9;
    javax.microedition.lcdui.Image buttonTab8;
    char[] noticeLabel;
    char[] lockedLabel;
    char[] enabledLabel;
    char[] disabledLabel;
    char[] emptyLabel;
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
    char[] mpLabel;
    char[] costCaption;
    char[] activateLabel;
    char[] speedLabel;
    char[] critLabel;
    char[] schoolLabel;
    char[] techniqueLabel;
    int[] modeSequence;
    javax.microedition.lcdui.Image buttonClose;
    AnimSprite listWidget;
    char[] hpLabel;
    char[] attackStatLabel;
    char[] defenseStatLabel;
    public int school;
    public String skillName;
    javax.microedition.lcdui.Image bannerImage;
    int tapAreaX;
    int tapAreaY;
    int tapAreaWidth;
    int tapAreaHeight;
    boolean guideWaiting;
    int guideStep;
    int guideMode;
    int tickerX;
    int tickerY;
    int tickerWidth;
    javax.microedition.lcdui.Image bubbleFrame;
    javax.microedition.lcdui.Image bubbleTail;
    javax.microedition.lcdui.Image bubbleGlow;
    javax.microedition.lcdui.Image bubbleCore;
    int scrollPosition;
    private javax.microedition.lcdui.Image arrowImage3;
    private javax.microedition.lcdui.Image fontSmall;
    private javax.microedition.lcdui.Image fontLarge;
    private javax.microedition.lcdui.Image iconLock;
    private javax.microedition.lcdui.Image iconTab1;
    private javax.microedition.lcdui.Image iconTab2;
    private javax.microedition.lcdui.Image fontSmall2;
    private javax.microedition.lcdui.Image countImage;
    private javax.microedition.lcdui.Image pointerImage;
    private javax.microedition.lcdui.Image iconFrame;
    private javax.microedition.lcdui.Image blankTile;
    private javax.microedition.lcdui.Image barImage2;
    private javax.microedition.lcdui.Image iconMoon;
    private javax.microedition.lcdui.Image dialogImage2;
    private javax.microedition.lcdui.Image dialogImage;
    private javax.microedition.lcdui.Image barFrame;
    private javax.microedition.lcdui.Image cancelButton;
    private javax.microedition.lcdui.Image[] levelBars;
    private javax.microedition.lcdui.Image buyPanelIcon;
    private javax.microedition.lcdui.Image iconKey;
    private AnimSprite bgLayerA;
    private AnimSprite bgLayerB;
    private AnimSprite bgLayerC;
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
    private javax.microedition.lcdui.Image skillLabelG;
    private javax.microedition.lcdui.Image skillLabelH;
    private javax.microedition.lcdui.Image skillLabelI;
    private javax.microedition.lcdui.Image skillLabelJ;
    private javax.microedition.lcdui.Image cursorIcon;
    private javax.microedition.lcdui.Image panelBg;
    private javax.microedition.lcdui.Image skillLabelM;
    private javax.microedition.lcdui.Image itemIcons;
    private String[] itemLines;
    private int popFrame;
    private AnimSprite bgLayerBase;
    private AnimSprite fontBody;
    boolean visible;
    /**
     * Nine entries, indexed by level.
     */
    final byte[] levelCosts = new byte[]{1, 1, 1, 1, 1, 40, 40, 50, 50};
    final int panelY;
    final int barHeight;
    final int iconWidth;
    final int colCount;
    final int cellWidth;
    final int cellHeight;
    final int columnHeight;
    final int bottomY;
    int screenState;
    final int frameCount;
    char[] tickerText;
    /**
     * Last pad part touched: 10 to 13 are the directions, 14 the round button.
     */
    int pressedPad;
    boolean padVisible;
    /**
     * Ranges 0 (hidden) to 3 (fully shown). drawPad moves it by one per frame toward padVisible.
     */
    public int padSlide;
    public int menuPage;
    int popX;
    int popY;
    int popWidth;
    int popHeight;
    /**
     * When non-zero, updatePopAnimation runs its frames. A value of 1 also blocks
     * handleButtonTouch.
     */
    public int popState;
    GameFont font;
    PointTextLookup localizer;
    PurchaseScreen gameContext;
    ImageBank imageLoader;
    AnimManager actorHost;
    Pausable controller;
    KeyState keys;
    DialogView dialog;

    /**
     * Draws only while tickerText is set. The band is one font line high and is cleared with a
     * solid colour each frame before the text is drawn.
     */
    public void drawTicker(javax.microedition.lcdui.Graphics g) {
        if (tickerText != null) {
            g.setColor(3086097);
            g.fillRect(0, tickerY, GameScreen.screenWidth, font.getHeight());
            font.drawOutlined(g, tickerText, 0, tickerText.length, tickerX, tickerY + 2, 4849460, 16267311);
            // scroll left and wrap around once the text has left the screen
            tickerX -= 3;
            // The text moves 3 px per frame. Once it is fully off the left edge it restarts at the
            // right edge, so tickerWidth must be the drawn width of the text.
            if (tickerX < -tickerWidth) {
                tickerX = GameScreen.screenWidth;
            }
        }
    }

    /**
     * Touches count only once the pad has fully slid in (padSlide 3). Every accepted touch clears
     * the held keys before sending a key, so only one pad direction is ever active at a time.
     */
    public boolean handlePadTouch(int x, int y) {
        boolean handled;
        if (padVisible && padSlide >= 3) {
            int size = bubbleCore.getWidth() + 10;
            // The button hit box is a square one bubbleCore width plus 10 wide, centred on
            // (screenWidth - 55, screenHeight - 55). drawPad draws bubbleCore centred on that same
            // point.
            if (Game.isInRect(x, y, GameScreen.screenWidth - 55 - (size >> 1), GameScreen.screenHeight - 55 - (size >> 1), size, size)) {
                keys.reset();
                Game.gameScreen.handleKey(-5, 0);
                pressedPad = 14;
                handled = true;
            } else {
                // The pad square is 140 x 140 from x 20. Its centre (90, screenHeight - 72) is
                // where drawPad puts bubbleFrame when fully slid in, so padTop is that centre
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
                    // A touch anywhere inside the pad square is consumed.
                    handled = true;
                }
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Reads 27 consecutive text ids, 196 through 222, into itemLines in order.
     */
    public void loadItemLines() {
        itemLines = new String[27];
        int id = 196;
        for (int line = 0; line < 27; line++) {
            itemLines[line] = new String(PointTextLookup.getInstance().getChars((short) id));
            id++;
            id = (short) id;
        }
    }

    /**
     * Ignored while the player is locked or while popState is 1.
     */
    public final void handleButtonTouch(int x, int y) {
        if (!Game.hero.locked && popState != 1) {
            if (Game.isInRect(x, y, GameScreen.screenWidth - 50, GameScreen.screenHeight - 145, topButton.getWidth(), topButton.getHeight())) {
                Game.gameScreen.handleKey(57, 0);
            } else {
                int buttonX = GameScreen.screenWidth - 153;
                int buttonY = GameScreen.screenHeight - leftButton.getHeight() - 5 + 7;
                int width = rightButton.getHeight();
                int height = rightButton.getHeight();
                // The two bottom buttons share one hit size taken from rightButton. The second
                // button sits one leftButton width plus 5 px to the left of the first.
                if (Game.isInRect(x, y, buttonX, buttonY, width, height)) {
                    Game.gameScreen.handleKey(49, 0);
                } else if (Game.isInRect(x, y, buttonX - leftButton.getWidth() - 5, buttonY, width, height)) {
                    Game.gameScreen.handleKey(55, 0);
                } else {
                    int size;
                    if (Game.isInRect(x, y, GameScreen.screenWidth - 140, GameScreen.screenHeight - 140, size = cornerButton.getWidth(), size)) {
                        // menuPage is reset before the key is sent, so key 51 always starts from
                        // page 0.
                        menuPage = 0;
                        Game.gameScreen.handleKey(51, 0);
                    }
                }
            }
        }
    }

    /**
     * The screen is skipped while a dialog is active, but the pad is always drawn over it.
     */
    public void drawOverlay(javax.microedition.lcdui.Graphics g) {
        if (Game.activeDialog == null) {
            drawScreen(g);
        }
        drawPad(g);
    }

    /**
     * The action to run comes from dialog.pendingAction, which was set when the confirm dialog was
     * opened. Codes with no case are ignored.
     */
    public void onDialogConfirm() {
        switch (dialog.pendingAction) {
            case 4:
                GameFlow.returnToMenu();
                break;
            case 5:
                confirmExit();
                break;
            case 8:
                if (Game.gameScreen.popup != null) {
                    Game.gameScreen.popup.setContent(0, 0, null);
                }
                if (gameContext != null) {
                    gameContext.open(1);
                }
                break;
            case 9:
                {
                    // Clears learned skills and skill points together, then recalculates the
                    // player from the cleared values before the result text is built.
                    Game.hero.learnedSkills = 0;
                    Game.hero.skillPoints = 0;
                    Game.hero.recalculate();
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(localizer.getChars((short) 229)).append("{").append(skillName).append("}");
                    dialog.setText(buffer.toString().toCharArray());
                    // The general event is always recorded. Only school values 0, 1 and 2 also
                    // record a school-specific event.
                    Game.addCounter("\u6240\u6709\u6280\u80fd", 1);
                    if (school == 0) {
                        Game.addCounter("\u5929\u4e66\u6280\u80fd", 1);
                    }
                    if (school == 1) {
                        Game.addCounter("\u9752\u5143\u6280\u80fd", 1);
                    }
                    if (school == 2) {
                        Game.addCounter("\u7384\u5929\u6280\u80fd", 1);
                    }
                    showSkillNotice(buffer.toString().toCharArray());
                    break;
                }
            case 11:
                if (gameContext != null) {
                    gameContext.open(3);
                }
                break;
            case 15:
                {
                    // Activation costs 10 essence. With exactly 10 the player is left with 0.
                    if (Game.hero.essence >= 10) {
                        Game.hero.essence -= 10;
                        Game.addCounter("\u6fc0\u6d3b\u7384\u5929", 1);
                        dialog.showMessage("\u7384\u5929\u6cd5\u8bc0\u5df2\u7ecf\u6fc0\u6d3b\uff01");
                        break;
                    }
                    StringBuffer buffer = new StringBuffer("\u771f\u5143\u4e0d\u8db3\uff0c\u65e0\u6cd5\u6fc0\u6d3b");
                    dialog.showMessage(buffer.toString());
                    // On channel 2 with no purchase available, only the shortage message is shown.
                    if (Game.platformType == 2 && !PurchaseScreen.available) {
                        dialog.showMessage(buffer.toString());
                        break;
                    }
                    // Setting pendingAction before showConfirm routes the next confirm to case 11,
                    // which opens page 3 of the purchase screen.
                    dialog.pendingAction = 11;
                    StringBuffer prompt = buffer.append("\uff0c\u662f\u5426\u8d2d\u4e70\u771f\u5143\uff1f");
                    dialog.showConfirm(prompt.toString().toCharArray());
                    break;
                }
            case 111:
                confirmLearn();
                break;
            case 113:
                {
                    // The scroll position is saved before the list is rebuilt and refreshed.
                    // Whatever those calls set, it is written back afterwards, so the list stays
                    // where the player was.
                    int savedPosition = this.scrollPosition;
                    rebuildList();
                    refreshList();
                    this.scrollPosition = savedPosition;
                    break;
                }
            case 119:
                confirmSell();
                break;
            case 130:
                confirmUpgrade();
                break;
            default:
                break;
        }
    }

    /**
     * This steps padSlide every frame it is called, so the slide animation only advances while
     * drawPad keeps being called. drawOverlay calls it even while a dialog hides the screen.
     */
    public void drawPad(javax.microedition.lcdui.Graphics g) {
        // slide the pad in or out over three frames
        if (!padVisible && padSlide > 0) {
            padSlide--;
        } else if (padVisible && padSlide < 3) {
            padSlide++;
        }
        if (padSlide != 0) {
            int offset;
            // Frame 1 draws the pad shifted 45 px off its resting place: the left pad moves left
            // and the right button moves right. Frames 2 and 3 draw it in place.
            if (padSlide == 1) {
                offset = 45;
            } else {
                offset = 0;
            }
            int centerX = 90 - offset;
            int centerY = GameScreen.screenHeight - 72;
            g.drawImage(bubbleFrame, centerX - (bubbleFrame.getWidth() >> 1), (bubbleFrame.getHeight() >> 1) + centerY, 36);
            javax.microedition.lcdui.Image arrow = this.bubbleTail;
            // pressedPad selects the arrow from the last pad touch: 10 left, 11 up, 12 right, 13
            // down. It is drawn 34 px from the pad centre, with the drawRegion transform turning
            // the single bubbleTail image.
            switch (pressedPad) {
                case 10:
                    ImageUtil.drawRegion(g, arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 6, centerX - 34, centerY - (arrow.getWidth() >> 1), 24);
                    break;
                case 11:
                    g.drawImage(arrow, centerX - (arrow.getWidth() >> 1), centerY - 34, 36);
                    break;
                case 12:
                    ImageUtil.drawRegion(g, arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 5, centerX + 34, centerY - (arrow.getWidth() >> 1), 0);
                    break;
                case 13:
                    {
                        int width = arrow.getWidth();
                        int height = arrow.getHeight();
                        int left = centerX - (arrow.getWidth() >> 1);
                        centerY += 34;
                        ImageUtil.drawRegion(g, arrow, 0, 0, width, height, 3, left, centerY, 0);
                        break;
                    }
                default:
                    break;
            }
            int buttonX = GameScreen.screenWidth - 55 + offset;
            int buttonY = GameScreen.screenHeight - 55;
            g.drawImage(bubbleCore, buttonX, buttonY, 3);
            // Value 14 means the round button was the last touch; the glow is drawn over it with
            // the same centre anchor.
            if (pressedPad == 14) {
                g.drawImage(bubbleGlow, buttonX, buttonY, 3);
            }
        }
    }

    /**
     * Returns true to consume the touch. The only false result is in mode 204 when the tap lands
     * in the highlighted area, which lets that touch through and ends the guide mode.
     */
    public boolean handleGuideTouch(int x, int y) {
        boolean handled = false;
        switch (guideMode) {
            case 8:
                // Mode 8 swallows every touch, but only touches from y 253 downward press the key.
                if (Game.isInRect(x, y, 0, 253, GameScreen.screenWidth, GameScreen.screenHeight - 253)) {
                    keys.reset();
                    keys.press(-5);
                }
                handled = true;
                break;
            case 203:
                // A touch outside the dialog is consumed and does not advance the guide.
                if (!dialog.contains(x, y)) {
                    handled = true;
                    break;
                }
                dialog.dismiss();
                guideWaiting = false;
                guideStep++;
                handled = true;
                break;
            case 204:
                if (Game.isInRect(x, y, tapAreaX, tapAreaY, tapAreaWidth, tapAreaHeight)) {
                    guideMode = -1;
                    guideWaiting = false;
                    guideStep++;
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

    /**
     * A finished effect is dropped right after its last update. Only screenState 5 drives the
     * screen animation.
     */
    public void update() {
        if (Game.transition != null) {
            Game.transition.update();
            if (Game.transition.isFinished()) {
                Game.transition = null;
            }
        }
        switch (screenState) {
            case 5:
                tickAnimation();
                break;
            default:
                break;
        }
    }

    void loadBubbleSprites() {
        this.bubbleFrame = this.imageLoader.getImage((short)269);
        this.bubbleTail = this.imageLoader.getImage((short)270);
        this.bubbleGlow = this.imageLoader.getImage((short)268);
        this.bubbleCore = this.imageLoader.getImage((short)271);
    }

    /**
     * Each pop runs two resize frames and then resets on frame 3. The changes are not reversed:
     * the net change is x +5, y +10, width -5, height -10.
     */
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

    /**
     * All labels must be loaded before applyTexts runs at the end. costCaption and costLabel read
     * the same text id.
     */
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
        footerLabel = localizer.getChars((short) 146);
        sellLabel = localizer.getChars((short) 223);
        buyLabel = localizer.getChars((short) 224);
        applyTexts();
    }

    public void loadImages() {
        int[] rgb;
        this.buttonTab7 = this.imageLoader.getImage((short)16);
        this.bannerImage = Game.createFilledImage(GameScreen.screenWidth / 10 + 2, GameScreen.screenHeight, 0, 65);
        this.arrowImage3 = this.imageLoader.getImage((short)29);
        this.dialogImage = this.imageLoader.getImage((short)65);
        this.modeSequence = new int[6];
        this.buttonTab4 = this.imageLoader.getImage((short)45);
        this.iconTab1 = this.imageLoader.getImage((short)33);
        this.iconTab2 = this.imageLoader.getImage((short)34);
        this.fontSmall2 = this.imageLoader.getImage((short)60);
        this.countImage = this.imageLoader.getImage((short)60);
        this.iconFrame = this.imageLoader.getImage((short)73);
        this.skillLabelG = this.imageLoader.getImage((short)20);
        this.skillLabelH = this.imageLoader.getImage((short)21);
        this.skillLabelI = this.imageLoader.getImage((short)22);
        this.skillLabelJ = this.imageLoader.getImage((short)28);
        this.cursorIcon = this.imageLoader.getImage((short)49);
        this.panelBg = this.imageLoader.getImage((short)24);
        // translucent black cover the size of the panel background
        rgb = new int[this.panelBg.getWidth() * this.panelBg.getHeight()];
        int j = rgb.length;
        int i = 0;
        while (i < j) {
            rgb[i] = 1677721600;
            ++i;
        }
        this.blankTile = javax.microedition.lcdui.Image.createRGBImage(rgb, this.panelBg.getWidth(), this.panelBg.getHeight(), true);
        this.skillLabelM = this.imageLoader.getImage((short)23);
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
        this.buttonTab10 = this.imageLoader.getImage((short)63);
        this.buttonPrev = this.imageLoader.getImage((short)47);
        this.buttonLearn = this.imageLoader.getImage((short)40);
        this.buttonClose = this.imageLoader.getImage((short)62);
        this.buttonTab11 = this.imageLoader.getImage((short)278);
        this.buttonEquip = this.imageLoader.getImage((short)279);
        this.buttonSell = this.imageLoader.getImage((short)280);
        this.buttonBuy = this.imageLoader.getImage((short)281);
        // translucent black 18x18 tile
        rgb = new int[18 * 18];
        int j2 = rgb.length;
        i = 0;
        while (i < j2) {
            rgb[i] = 1677721600;
            ++i;
        }
        this.shadeTile = javax.microedition.lcdui.Image.createRGBImage(rgb, 18, 18, true);
        this.badgeImage = this.imageLoader.getImage((short)50);
        this.buttonTab2 = this.imageLoader.getImage((short)18);
        this.buttonTab3 = this.imageLoader.getImage((short)282);
        this.fontSmall = ImageBank.getInstance().getImage((short)38);
        this.fontLarge = ImageBank.getInstance().getImage((short)37);
        this.barImage = this.imageLoader.getImage((short)30);
        this.buttonTab9 = this.imageLoader.getImage((short)31);
        this.buttonTab8 = this.imageLoader.getImage((short)266);
        this.arrowImage = this.imageLoader.getImage((short)67);
        this.pointerImage = this.imageLoader.getImage((short)68);
        this.dialogImage2 = this.imageLoader.getImage((short)17);
        this.iconMoon = this.imageLoader.getImage((short)39);
        this.barFrame = this.imageLoader.getImage((short)51);
        this.cancelButton = this.imageLoader.getImage((short)69);
        this.levelBars = new javax.microedition.lcdui.Image[4];
        int slot = 0;
        // levelBars holds image ids 53 to 56, in slot order.
        while (slot < 4) {
            this.levelBars[slot] = this.imageLoader.getImage((short)(slot + 53));
            ++slot;
        }
        this.buyPanelIcon = this.imageLoader.getImage((short)52);
        this.iconKey = this.imageLoader.getImage((short)72);
        this.bgLayerA = new AnimSprite();
        // Each sprite is bound to its animation before action and position are set, and refresh is
        // called last so the first frame uses them. bgLayerC, bgLayerBase and fontBody share
        // animation 13 with different actions.
        this.actorHost.bindAnim((short)12, this.bgLayerA);
        this.bgLayerA.action = 0;
        this.bgLayerA.x = GameScreen.screenWidth / 2;
        this.bgLayerA.y = 200;
        this.bgLayerA.refresh();
        this.bgLayerB = new AnimSprite();
        this.actorHost.bindAnim((short)128, this.bgLayerB);
        this.bgLayerB.action = 0;
        this.bgLayerB.x = GameScreen.screenWidth / 2;
        this.bgLayerB.y = 176;
        this.bgLayerB.refresh();
        this.bgLayerC = new AnimSprite();
        this.actorHost.bindAnim((short)13, this.bgLayerC);
        this.bgLayerC.action = 2;
        this.bgLayerC.x = GameScreen.screenWidth / 2;
        this.bgLayerC.y = 265;
        this.bgLayerC.refresh();
        this.bgLayerBase = new AnimSprite();
        this.actorHost.bindAnim((short)13, this.bgLayerBase);
        this.bgLayerBase.action = 0;
        this.bgLayerBase.x = GameScreen.screenWidth / 2;
        this.bgLayerBase.y = 265;
        this.bgLayerBase.refresh();
        this.fontBody = new AnimSprite();
        this.actorHost.bindAnim((short)13, this.fontBody);
        this.fontBody.action = 1;
        this.fontBody.x = GameScreen.screenWidth / 2 - 10;
        this.fontBody.y = 180;
        this.fontBody.refresh();
        this.barImage2 = this.imageLoader.getImage((short)61);
        this.listWidget = new AnimSprite();
        this.actorHost.bindAnim((short)146, this.listWidget);
        this.listWidget.action = 0;
        this.listWidget.refresh();
        // initPanels and loadBubbleSprites run last, after every image above has been loaded.
        this.initPanels();
        this.loadBubbleSprites();
    }
}
