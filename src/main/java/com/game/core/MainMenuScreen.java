/*
 * Main menu screen of the game. It draws a menu strip near the bottom of the screen whose visible
 * label follows menuState, and turns key and touch input into moves along that strip or into
 * actions: starting or continuing a game, opening the volume, help, settings or login panels, or a
 * looping list of external links. updateFrame first runs a staged setup, one step per frame, that
 * loads images, link data and layout offsets; after that it only forwards frames to the dialog.
 * Input goes by priority: an active dialog first, then link mode, then an open sub panel, then the
 * menu strip itself. Most touch handlers turn hit areas into key codes and call onKeyDown, so both
 * paths share one set of rules.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends GameScreen implements Controller
{
    /**
     * Screen-wide image built in loadResources by tiling strip image 248 side by side;
     * releaseResources drops it.
     */
    Image backBuffer;
    Image bottomBanner;
    Image buttonImage;
    Image decorLeft;
    Image decorCenter;
    Image decorRight;

    /**
     * Sprites bound to animations 138 and 139 in loadResources; the frame table of rightPanel
     * supplies the arrow frames painted on both sides of the menu strip.
     */
    AnimatedSprite leftPanel;
    AnimatedSprite rightPanel;

    TextRenderer textRenderer;
    MusicPlayer musicPlayer;

    /**
     * Vertical scroll of the help or settings text in pixels; the handlers clamp it at 0 below,
     * and the right soft key resets it to 0 when the panel closes.
     */
    int scrollOffset;
    /**
     * Height of the wrapped text plus 10, recomputed by every full paint of drawDialogText; drag
     * and key scrolling do nothing until it exceeds the 165 or 170 pixel limits they test.
     */
    int scrollHeight;

    /**
     * Frame counters for the left and right arrow animations; each runs from 0 to FRAME_COUNT - 1
     * and is reset together with its flag.
     */
    int upFrame;
    int downFrame;
    boolean animatingUp;
    /**
     * Height of one label row inside buttonBg, set in init step 3 as its height divided by
     * rowCount, so row n of that image is the label for menuState n.
     */
    int rowHeight;

    /**
     * Filled by loadLinks: linkImages, linkNames and linkUrls are parallel arrays indexed by
     * selectedLink, and the three single images come from the named image table at the end of the
     * link data.
     */
    Image[] linkImages;
    Image closeButton;
    Image leftButton;

    Image listBar;
    Image listCursor;
    private int marqueeOffset;

    boolean animatingDown;
    /**
     * Current menu row; while subMenuOpen it also picks the panel: 2 volume, 3 help, 4 settings, 6
     * login. Arrow moves reach 6 only when loggedIn; item 5 can also set it when an account URL
     * exists.
     */
    int menuState;
    int selectedLink;
    /**
     * When true, paint draws only the link list and key and touch input go to the link handlers.
     */
    boolean linkMode;
    /**
     * Set when the link list is opened from menu item 5, where the right soft key turns off
     * Game.canvas.running; false when it is opened by the right soft key on the main menu, where
     * that key just returns.
     */
    boolean isExit;
    boolean linksLoaded;

    String[] linkNames;
    String[] linkUrls;

    char[] startLabel;
    char[] okLabel;
    char[] backLabel;
    char[] helpLabel;
    /**
     * True while a sub panel is shown over the menu; it routes keys to handleKey and pointers to
     * handlePointer instead of moving the menu.
     */
    boolean subMenuOpen;

    Image buttonBg;
    final int ITEM_NEW_GAME = 0;
    final int ITEM_CONTINUE = 1;
    final int ITEM_HELP = 2;
    final int ITEM_SETTINGS = 3;
    final int ITEM_RANKING = 4;
    final int ITEM_ABOUT = 5;
    final int ITEM_LINKS = 6;
    /**
     * Number of label rows in buttonBg: 6, raised to 7 by buildLoginPrompt when the account is
     * logged in. Step 2 must run before step 3 computes rowHeight from it.
     */
    int rowCount = 6;

    final int ITEM_LINK_DETAIL = 6;
    final int ITEM_EXIT = 7;
    final int ITEM_BACK = 8;

    final int PANEL_HEIGHT = 200;
    final int ROW_STEP = 30;
    /**
     * Current height of the sliding panel frame; reset to 10 on each menu select and grown by 30
     * per painted frame until it reaches 200, when the panel content appears.
     */
    int slideHeight = 10;

    /**
     * needsInit makes updateFrame run updateStep; initStep counts the setup stages from 0 to 4.
     */
    boolean needsInit = true;
    int initStep = 0;
    final int slideStep = 10;

    /**
     * Positions of the three decoration images, set per screen width in initAfterLoad and left at
     * 0 for widths it does not list.
     */
    private int decorX = 0;
    private int decorY = 0;
    private int decorLeftX = 0;
    private int decorLeftY = 0;
    final int FRAME_COUNT = 9;

    int pendingAction = 0;
    final int LEFT_MARGIN = 22;
    //最顶上一行
    int textY = ((GameScreen.screenHeight - 200) >> 1) + 15;
    /**
     * Serves as the text clip width, the wrap width and the x offset of the scroll bar from
     * LEFT_MARGIN; on a 240-wide screen the text wraps at 200 and the bar sits at x 222, where
     * handleScrollTouch expects the arrows.
     */
    int textX = GameScreen.screenWidth - 40;
    final int TEXT_WIDTH_MAX = 165;

    private boolean loggedIn = false;
    private char[] loginPrompt = null;
    private String userName = null;
    private Image nameImage = null;

    private final int BUTTON_WIDTH = 40;
    /**
     * Pixel nudges for the left and right link arrows, set to 2 by a press and cleared after the
     * next drawLinkList, so the arrow moves outward for one frame.
     */
    private int pendingLeft = 0;
    private int pendingRight = 0;

    /**
     * Rectangle that handleDrag uses to accept drags; it spans the full width and a 200-pixel-high
     * band centred vertically.
     */
    int panelWidth;
    final int PANEL_SIZE;

    int panelX;
    int panelY;

    /**
     * Modal dialog shared by all states; with this screen as listener it reports confirmation
     * through onEnter and onExit.
     */
    DialogView dialog;

    /**
     * Sets up only the drag rectangle and the dialog. Shift binds after subtraction, so panelY is
     * (screenHeight - 200) / 2, for example 60 on a 320-high screen. Images are loaded later by
     * updateStep.
     */
    public MainMenuScreen()
    {
        this.panelWidth = GameScreen.screenWidth;
        this.PANEL_SIZE = 200;
        this.panelX = 0;
        this.panelY = (GameScreen.screenHeight - 200 >> 1);
        this.visible = true;
        this.dialog = new DialogView();
        this.dialog.listener = this;
    }

    /**
     * Key handler while a sub panel is open: the dialog takes the key when active, otherwise
     * menuState picks the panel handler, and other states ignore the key.
     */
    private final void handleKey(final int key) {
        if (this.dialog.isActive()) {
            this.dialog.handleKey(key);
        }
        else {
            switch (this.menuState) {
                case 3:
                case 4: {
                    this.handleScrollKey(key);
                    break;
                }
                case 6: {
                    this.handleLoginKey(key);
                    break;
                }
                case 2: {
                    this.handleVolumeKey(key);
                    break;
                }
            }
        }
    }

    /**
     * Left soft key, right arrow and digit 6 raise the volume; left arrow and digit 4 lower it;
     * the right soft key closes the panel.
     */
    private final void handleVolumeKey(final int key) {
        switch (key) {
            case -6:
            case -4:
            case 54: {
                this.musicPlayer.volumeUp();
                break;
            }
            case -7: {
                this.subMenuOpen = false;
                break;
            }
            case -3:
            case 52: {
                this.musicPlayer.volumeDown();
                break;
            }
        }
    }

    /**
     * Pointer counterpart of handleKey: the volume and login panels take both soft button areas,
     * while help and settings take their scroll arrows plus the right button.
     */
    private final void handlePointer(final int x, final int y) {
        if (this.dialog.isActive()) {
            this.dialog.handlePointer(x, y);
        }
        else {
            switch (this.menuState) {
                case 2: {
                    this.handleBothButtons(x, y);
                    break;
                }
                case 3:
                case 4: {
                    this.handleScrollTouch(x, y);
                    break;
                }
                case 6: {
                    this.handleButtonTouch(x, y, true, true);
                    break;
                }
            }
        }
    }

    /**
     * Scrolls in 10-pixel steps by the vertical drag distance, but only when the text overflows
     * and both points fall in the panel. For example, y1 100 and y2 125 give steps 2, so
     * scrollOffset drops by 20 and is then clamped to the range 0 to scrollHeight - 165; a drag
     * under 10 pixels gives 0 steps and returns false.
     */
    private boolean handleDrag(final int x1, final int y1, final int x2, final int y2) {
        boolean scrolled = false;
        if (this.scrollHeight > 165 && Game.isInRect(x1, y1, this.panelX, this.panelY, this.panelWidth, PANEL_HEIGHT) && Game.isInRect(x2, y2, this.panelX, this.panelY, this.panelWidth, PANEL_HEIGHT)) {
            final int steps = (y2 - y1) / 10;
            if (steps != 0) {
                this.scrollOffset -= steps * 10;
                this.scrollOffset = ((this.scrollOffset > this.scrollHeight - 165) ? (this.scrollHeight - 165) : this.scrollOffset);
                this.scrollOffset = ((this.scrollOffset < 0) ? 0 : this.scrollOffset);
                scrolled = true;
            }
        }
        return scrolled;
    }

    /**
     * Key handler for the link list: soft keys leave it or open the selected URL, and left and
     * right cycle through the links.
     */
    private void handleLinkSelectKey(final int key) {
        switch (key) {
            case -7: {
                // In exit mode, the right soft key turns off Game.canvas.running. Otherwise it only
                // returns to the menu.
                if (this.isExit) {
                    Game.canvas.running = false;
                    break;
                }
                this.linkMode = false;
                break;
            }
            case -6:
            case -5:
            case 53: {
                // Any exception from openUrl is ignored, and the list stays open.
                try {
                    Game.deviceInfo.openUrl(this.linkUrls[this.selectedLink]);
                }
                catch (Exception ex) {}
                break;
            }
            case -3:
            case 52: {
                // Wraps around: with 3 links, left from index 0 goes to 2. The progress bar
                // restarts so the newly picked link gets its full display time.
                if (this.selectedLink > 0) {
                    --this.selectedLink;
                }
                else {
                    this.selectedLink = this.linkImages.length - 1;
                }
                this.marqueeOffset = 0;
                this.pendingLeft = 2;
                break;
            }
            case -4:
            case 54: {
                if (this.selectedLink < this.linkImages.length - 1) {
                    ++this.selectedLink;
                }
                else {
                    this.selectedLink = 0;
                }
                this.marqueeOffset = 0;
                this.pendingRight = 2;
                break;
            }
        }
    }

    /**
     * Hit areas match drawLinkList: the two arrows at y 214, 10 pixels in from each side, and 40
     * by 20 corners at the bottom for the left and right soft keys.
     */
    private void handleLinkPointer(final int x, final int y) {
        if (Game.isInRect(x, y, 10, 214, this.leftButton.getWidth(), this.leftButton.getHeight())) {
            this.handleLinkSelectKey(-3);
        }
        else if (Game.isInRect(x, y, GameScreen.screenWidth - 10 - this.leftButton.getWidth(), 214, this.leftButton.getWidth(), this.leftButton.getHeight())) {
            this.handleLinkSelectKey(-4);
        }
        else if (Game.isInRect(x, y, 0, GameScreen.screenHeight - 20, 40, 20)) {
            this.handleLinkSelectKey(-6);
        }
        else if (Game.isInRect(x, y, GameScreen.screenWidth - 40, GameScreen.screenHeight - 20, 40, 20)) {
            this.handleLinkSelectKey(-7);
        }
    }

    /**
     * Moves the text 21 pixels per press once scrollHeight exceeds 170. For example, with
     * scrollHeight 300 the offset goes 0, 21, 42 and stops at 258 (300 - 42); up presses stop at
     * 0.
     */
    private final void handleScrollKey(final int key) {
        switch (key) {
            case -1:
            case 50: {
                if (this.scrollHeight > 170) {
                    this.scrollOffset -= 21;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                    break;
                }
                break;
            }
            case -2:
            case 56: {
                if (this.scrollHeight > 170) {
                    this.scrollOffset += 21;
                    if (this.scrollOffset >= this.scrollHeight - 42) {
                        this.scrollOffset = this.scrollHeight - 42;
                    }
                    break;
                }
                break;
            }
            case -7: {
                this.subMenuOpen = false;
                this.scrollOffset = 0;
                break;
            }
        }
    }

    /**
     * Login panel keys: the left soft key calls openLogin and the right soft key closes the panel
     * or stops the canvas, depending on loggedIn.
     */
    private final void handleLoginKey(final int key) {
        switch (key) {
            case -7: {
                // When logged in, the back key only closes the panel. When not logged in, the
                // cancel key turns off Game.canvas.running.
                if (this.loggedIn) {
                    this.subMenuOpen = false;
                    break;
                }
                Game.canvas.running = false;
                break;
            }
            case -6: {
                this.openLogin();
                break;
            }
        }
    }

    /**
     * Both button areas are the size of buttonImage at y 234, 7 pixels in from each edge; hits go
     * through onKeyDown so dialog and mode priority still apply.
     */
    private final void handleButtonTouch(final int x, final int y, final boolean left, final boolean right) {
        final int width = this.buttonImage.getWidth();
        final int height = this.buttonImage.getHeight();
        if (left && Game.isInRect(x, y, 7, 234, width, height)) {
            this.onKeyDown(-6);
        }
        if (right && Game.isInRect(x, y, GameScreen.screenWidth - width - 7, 234, width, height)) {
            this.onKeyDown(-7);
        }
    }

    /**
     * Fixed 16 by 16 up and down arrows at x 222, y 65 and 218, plus the right button for closing;
     * the left button is not active in these panels.
     */
    private final void handleScrollTouch(final int x, final int y) {
        if (Game.isInRect(x, y, 222, 65, 16, 16)) {
            this.onKeyDown(-1);
        }
        else if (Game.isInRect(x, y, 222, 218, 16, 16)) {
            this.onKeyDown(-2);
        }
        this.handleButtonTouch(x, y, false, true);
    }

    private final void handleBothButtons(final int x, final int y) {
        this.handleButtonTouch(x, y, true, true);
    }

    /**
     * Paints frame upFrame of sequence 1 and advances it; after the ninth frame it clears
     * animatingUp, so drawMainMenu goes back to idle sequence 0.
     */
    private void drawSlideUp(final Graphics g, final int x, final int y) {
        this.rightPanel.frameTable.paint(g, 1, this.upFrame, x, y, this.rightPanel);
        ++this.upFrame;
        if (this.upFrame >= FRAME_COUNT) {
            this.upFrame = 0;
            this.animatingUp = false;
        }
    }

    /**
     * Same as drawSlideUp for the right arrow, using sequence 3 while animating and idle sequence
     * 2 otherwise.
     */
    private void drawSlideDown(final Graphics g, final int x, final int y) {
        this.rightPanel.frameTable.paint(g, 3, this.downFrame, x, y, this.rightPanel);
        ++this.downFrame;
        if (this.downFrame >= FRAME_COUNT) {
            this.downFrame = 0;
            this.animatingDown = false;
        }
    }

    private void drawButton(final Graphics g, final int x, final int y, final int width) {
        g.drawImage(this.buttonImage, x, y, 0);
    }

    /**
     * Draws the open sub panel for the current menuState; states without a panel draw nothing.
     */
    private final void drawState(final Graphics g) {
        switch (this.menuState) {
            case 3: {
                this.drawHelp(g);
                break;
            }
            case 4: {
                this.drawSettings(g);
                break;
            }
            case 6: {
                this.drawLoginPanel(g);
                break;
            }
            case 2: {
                this.drawVolumePanel(g);
                break;
            }
        }
    }

    /**
     * Full-screen link list: the selected link image and its wrapped name, left and right arrows,
     * a progress bar that advances to the next link when full, one bar cell and cursor per link,
     * and two corner labels.
     */
    private void drawLinkList(final Graphics g) {
        final int cursorWidth = this.listCursor.getWidth();
        final int cursorHeight = this.listCursor.getHeight() >> 1;
        // startX centres the selected image horizontally, and stepX spreads the cursor positions
        // evenly across that image's width.
        final int startX = (GameScreen.screenWidth >> 1) - (this.linkImages[this.selectedLink].getWidth() >> 1);
        final int stepX = (this.linkImages[this.selectedLink].getWidth() - cursorWidth) / (this.linkImages.length - 1);
        // listBar is split into equal vertical cells, one per link, drawn side by side under the
        // image.
        final int barCellWidth = this.listBar.getWidth() / this.linkImages.length;
        final int barHeight = this.listBar.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Anchor 17 is HCENTER plus TOP, so the image is centred at one sixteenth of the screen
        // height from the top.
        g.drawImage(this.linkImages[this.selectedLink], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 4, 17);
        g.setColor(16777215);
        this.textRenderer.drawWrappedText(g, this.linkNames[this.selectedLink].toCharArray(), startX, (GameScreen.screenHeight >> 4) + this.linkImages[this.selectedLink].getHeight() + 10, GameScreen.screenWidth - (startX << 1));
        g.drawImage(this.leftButton, 10 - this.pendingLeft, 214, 0);
        // The right arrow is drawn from the leftButton image through GfxUtil with arguments 2 and
        // 24, pushed outward by pendingRight.
        GfxUtil.drawImageRegion(g, this.leftButton, 0, 0, this.leftButton.getWidth(), this.leftButton.getHeight(), 2, GameScreen.screenWidth - 10 + this.pendingRight, 214, 24);
        this.pendingLeft = 0;
        this.pendingRight = 0;
        g.setColor(14423575);
        // Progress grows by a fixed step each frame: on a 240-wide screen the width is 180 and the
        // step is 178 / 40 = 4, so the bar fills at offset 180 after 45 frames and the next link
        // is selected, wrapping to 0.
        final int progressWidth = GameScreen.screenWidth - 60;
        final int progressStep = (progressWidth - 2) / 40;
        g.drawRect(29, 263, progressWidth + 2, 13);
        g.setColor(10921638);
        g.fillRect(31, 265, this.marqueeOffset, 9);
        this.marqueeOffset += progressStep;
        // when the progress bar is full, advance to the next link
        if (this.marqueeOffset >= progressWidth - 2) {
            this.marqueeOffset = 0;
            ++this.selectedLink;
            if (this.selectedLink >= this.linkImages.length) {
                this.selectedLink = 0;
            }
        }
        // The cursor image holds two halves: the top half marks the selected link, and the bottom
        // half marks the others.
        for (int length = this.linkImages.length, i = 0; i < length; ++i) {
            GfxUtil.drawImageClipped(g, this.listBar, startX + 6 + stepX * i, 216, i * barCellWidth, 0, barCellWidth, barHeight);
            if (this.selectedLink == i) {
                GfxUtil.drawImageClipped(g, this.listCursor, startX + stepX * i, 212, 0, 0, cursorWidth, cursorHeight);
            }
            else {
                GfxUtil.drawImageClipped(g, this.listCursor, startX + stepX * i, 212, 0, cursorHeight, cursorWidth, cursorHeight);
            }
        }
        g.setColor(16777215);
        // Bottom-right label (anchor 40 is BOTTOM plus RIGHT) that depends on isExit, matching
        // what the right soft key does.
        if (this.isExit) {
            this.textRenderer.drawAligned(g, "\u9000\u51fa", GameScreen.screenWidth, GameScreen.screenHeight, 40);
        }
        else {
            this.textRenderer.drawAligned(g, "\u8fd4\u56de", GameScreen.screenWidth, GameScreen.screenHeight, 40);
        }
        this.textRenderer.drawAligned(g, "\u514d\u8d39\u4e0b\u8f7d", 0, GameScreen.screenHeight, 36);
    }

    /**
     * Pushes a TipScreen and sets needsInit, so updateFrame runs updateStep again, and its final
     * stage pops the top screen.
     */
    public void showAboutScreen() {
        TipScreen tip = new TipScreen();
        tip.startAutoSave();
        GameCanvas.pushScreen(tip);
        needsInit = true;
    }

    /**
     * Acts on the highlighted row: 0 new game, 1 continue, 2 to 4 open panels, 5 links or login or
     * stop, 6 login panel.
     */
    private final void handleMenuSelect() {
        switch (this.menuState) {
            case 0: {
                // With a save present, a confirmation dialog tagged with keyCode 120 is shown;
                // onEnter starts the new game and onExit just closes it.
                if (Game.hasSaveData()) {
                    this.subMenuOpen = true;
                    this.dialog.showPrompt("开始新游戏将会覆盖原有数据。是否重新开始?".toCharArray());
                    this.dialog.keyCode = 120;
                } else
                    startGame();
            }
                break;
            case 1: {
                // Continue tears down the menu, stops the music, and pushes a fresh GameScreen2
                // that is registered as Game.gameScreen before it loads the save.
                if (Game.hasSaveData()) {
                    this.releaseResources();
                    GameCanvas.popScreen();

                    GameScreen2 gs = new GameScreen2();
                    MusicPlayer.getInstance().release();
                    MusicPlayer.getInstance().stop();
                    GameCanvas.pushScreen(gs);
                    Game.gameScreen = gs;
                    gs.loadSavedGame();
                } else {
                    this.dialog.showText("您没有存档".toCharArray());
                }
            }

                break;
            case 2: {
                this.subMenuOpen = true;
                break;
            }
            case 3: {
                this.subMenuOpen = true;
                break;
            }
            case 4: {
                this.subMenuOpen = true;
                break;
            }
            case 5: {
                // Item 5 prefers the link list in exit mode when links are loaded, then the login
                // panel when an account URL exists, and otherwise stops the canvas.
                if (this.linksLoaded) {
                    this.linkMode = true;
                    this.isExit = true;
                    this.selectedLink = 0;
                    break;
                }
                // accountUrl can hold the literal text "null", and that counts the same as no URL.
                // Without a URL, this item turns off Game.canvas.running.
                if (Game.accountUrl != null && !Game.accountUrl.equals("null")) {
                    this.menuState = 6;
                    this.subMenuOpen = true;
                    break;
                }
                Game.canvas.running = false;
                break;
            }
            case 6: {
                this.menuState = 6;
                this.subMenuOpen = true;
                break;
            }
        }
    }

    /**
     * Picks the shared text and music singletons, then sets decoration offsets and
     * GameCanvas.loadStage from the exact screen width; a width not listed leaves offsets at 0 and
     * loadStage unchanged.
     */
    private void initAfterLoad() {
        this.textRenderer = TextRenderer.getInstance();
        this.musicPlayer = MusicPlayer.getInstance();
        switch (GameScreen.screenWidth) {
            case 427: {
                GameCanvas.loadStage = 1;
                this.decorX = 80;
                this.decorY = 27;
                this.decorLeftX = -90;
                this.decorLeftY = -20;
                break;
            }
            case 533: {
                this.decorX = 140;
                this.decorY = 27;
                this.decorLeftX = -30;
                this.decorLeftY = -20;
                GameCanvas.loadStage = 3;
                break;
            }
            case 569: {
                this.decorX = 180;
                this.decorY = 27;
                this.decorLeftX = 0;
                this.decorLeftY = -20;
                GameCanvas.loadStage = 4;
                break;
            }
            case 597: {
                this.decorX = 180;
                this.decorY = 27;
                this.decorLeftX = 0;
                this.decorLeftY = -20;
                GameCanvas.loadStage = 3;
                break;
            }
            case 640: {
                this.decorX = 220;
                this.decorY = 27;
                this.decorLeftX = 50;
                this.decorLeftY = -20;
                GameCanvas.loadStage = 5;
                break;
            }
            case 480: {
                this.decorX = 100;
                this.decorY = 27;
                this.decorLeftX = -60;
                this.decorLeftY = -20;
                GameCanvas.loadStage = 2;
                break;
            }
            case 960:
            case 800:
            case 854:
                this.decorX = 220;
                this.decorY = 27;
                this.decorLeftX = 50;
                this.decorLeftY = -20;
                GameCanvas.loadStage = 8;
        }
    }

    private void resetData() {
        Game.prepareAssets();
    }

    /**
     * Draws the banner, decorations and the menu strip: a box buttonBg width + 24 wide, centred,
     * 45 pixels above the bottom. With buttonBg 120 wide on a 240 by 320 screen the box is 144
     * wide at x 48, y 275. The three stacked fills of height 30, 28 and 26 leave 1-pixel bands
     * along the top.
     */
    private final void drawMainMenu(final Graphics g) {
        this.drawBottomBanner(g);
        g.drawImage(this.decorLeft, this.decorLeftX, this.decorLeftY, 0);
        g.drawImage(this.decorCenter, this.decorX, this.decorY, 0);
        g.drawImage(this.decorRight, this.decorX + 200, this.decorY + 140, 0);
        final int boxWidth = this.buttonBg.getWidth() + 24;
        final int boxX = GameScreen.screenWidth - boxWidth >> 1;
        final int boxY = GameScreen.screenHeight - 45;
        g.setColor(1245778);
        g.fillRect(boxX - 2, boxY - 5, boxWidth, 30);
        g.setColor(10663140);
        g.fillRect(boxX - 2, boxY - 4, boxWidth, 28);
        g.setColor(1376851);
        g.fillRect(boxX - 2, boxY - 3, boxWidth, 26);
        if (this.animatingUp) {
            this.drawSlideUp(g, boxX + 10, boxY + 11);
        }
        else {
            this.rightPanel.frameTable.paint(g, 0, 0, boxX + 10, boxY + 11, this.rightPanel);
        }
        if (this.animatingDown) {
            this.drawSlideDown(g, boxX + boxWidth - 14, boxY + 11);
        }
        else {
            this.rightPanel.frameTable.paint(g, 2, 0, boxX + boxWidth - 14, boxY + 11, this.rightPanel);
        }
        final int menuState = this.menuState;
        // Clips row menuState out of buttonBg, so the strip shows exactly one label at a time.
        GfxUtil.drawImageClipped(g, this.buttonBg, boxX + 12, boxY, 0, this.rowHeight * menuState, this.buttonBg.getWidth(), this.rowHeight);
    }

    private void drawBottomBanner(final Graphics g) {
        // Anchor 36 is BOTTOM plus LEFT, with x chosen to centre the banner on the bottom edge.
        g.drawImage(this.bottomBanner, (GameScreen.screenWidth >> 1) - (this.bottomBanner.getWidth() >> 1), GameScreen.screenHeight, 36);
    }

    /**
     * Grows the panel by 30 per frame, 10, 40, 70 and on to 190 and then capped at 200, which
     * takes seven frames; text and buttons appear only once it is full.
     */
    private final void drawDialogText(final Graphics g, final char[] text) {
        this.drawHeaderBar(g);
        if (this.slideHeight < 200) {
            this.slideHeight += 30;
            if (this.slideHeight >= 200) {
                this.slideHeight = 200;
            }
        }
        else if (text == null) {
            this.drawButtonPair(g, null, this.backLabel);
        }
        else {
            // Clips to a 165-high window so scrolled text outside it is hidden; the clip is reset
            // to the full screen right after.
            g.setClip(LEFT_MARGIN, this.textY, this.textX, 165);
            g.setColor(0);
            this.scrollHeight = 10 + this.textRenderer.drawWrappedText(g, text, LEFT_MARGIN, this.textY - this.scrollOffset, this.textX);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            final int barX = LEFT_MARGIN + this.textX;
            final int barY = this.textY;
            // Scroll bar beside the text, fed the current offset and the overflow scrollHeight -
            // 165.
            this.textRenderer.drawBox(g, barX, barY, 165, this.scrollOffset, this.scrollHeight - 165);
            this.drawButtonPair(g, null, this.backLabel);
        }
    }

    /**
     * A null label skips both the button image and the text on that side.
     */
    private final void drawButtonLabels(final Graphics g, final int y, final char[] leftLabel, final char[] rightLabel) {
        final int buttonWidth = this.buttonImage.getWidth();
        if (leftLabel != null) {
            this.drawButton(g, 7, y, buttonWidth);
            TextRenderer.getInstance().drawShadowedText(g, leftLabel, 10, y + 2, 16777215, 0);
        }
        if (rightLabel != null) {
            this.drawButton(g, GameScreen.screenWidth - buttonWidth - 7, y, buttonWidth);
            TextRenderer.getInstance().drawShadowedText(g, rightLabel, GameScreen.screenWidth - buttonWidth - 7 + 4, y + 2, 16777215, 0);
        }
    }

    private final void drawButtonPair(final Graphics g, final char[] leftLabel, final char[] rightLabel) {
        this.drawButtonLabels(g, 235, leftLabel, rightLabel);
    }

    private final void drawHelp(final Graphics g) {
        this.drawDialogText(g, Game.helpText);
    }

    /**
     * Same slide-in as drawDialogText, then a volume gauge from the dialog with help and back
     * buttons.
     */
    private final void drawVolumePanel(final Graphics g) {
        this.drawHeaderBar(g);
        if (this.slideHeight < 200) {
            this.slideHeight += 30;
            if (this.slideHeight >= 200) {
                this.slideHeight = 200;
            }
        }
        else {
            this.dialog.drawGauge(g, 0, 0, 4208452);
            this.drawButtonPair(g, this.helpLabel, this.backLabel);
        }
    }

    private final void drawSettings(final Graphics g) {
        this.drawDialogText(g, Game.settingsText);
    }

    /**
     * Drag scrolling only applies to the help and settings panels and only while no dialog is
     * showing.
     */
    private final boolean handleScrollDrag(final int x1, final int y1, final int x2, final int y2) {
        boolean dragged = false;
        if (!this.dialog.isActive()) {
            switch (this.menuState) {
                case 3:
                case 4: {
                    dragged = this.handleDrag(x1, y1, x2, y2);
                    break;
                }
            }
        }
        return dragged;
    }

    private final void drawHeaderBar(final Graphics g) {
        // Shift binds after subtraction, so the frame is centred vertically: slideHeight 200 on a
        // 320-high screen gives top 59. Three nested outlines and a fill draw the frame.
        final int top = GameScreen.screenHeight - 2 - this.slideHeight >> 1;
        g.setColor(0);
        g.drawRect(0, top, GameScreen.screenWidth, this.slideHeight);
        g.setColor(9395514);
        g.drawRect(1, top + 1, GameScreen.screenWidth - 2, this.slideHeight - 2);
        g.setColor(2103569);
        g.drawRect(2, top + 2, GameScreen.screenWidth - 4, this.slideHeight - 4);
        g.setColor(11261628);
        g.fillRect(3, top + 3, GameScreen.screenWidth - 5, this.slideHeight - 5);
    }

    /**
     * Same slide-in, then the login prompt and a confirm button; the right button reads back when
     * logged in and cancel otherwise, matching handleLoginKey.
     */
    private final void drawLoginPanel(final Graphics g) {
        this.drawHeaderBar(g);
        if (this.slideHeight < 200) {
            this.slideHeight += 30;
            if (this.slideHeight >= 200) {
                this.slideHeight = 200;
            }
        }
        else {
            g.setColor(0);
            this.textRenderer.drawWrappedLines(g, this.loginPrompt, 20, 70, 196);
            if (this.loggedIn) {
                this.drawButtonPair(g, this.okLabel, this.backLabel);
            }
            else {
                this.drawButtonPair(g, this.okLabel, "取消".toCharArray());
            }
        }
    }

    private void updateDialog() {
        if (this.dialog.isActive()) {
            this.dialog.update();
        }
    }

    /**
     * Staged setup, one stage per frame: cases 0 and 1 release music, initialise canvas resources
     * and load images; 2 builds the login prompt, reads links and sets layout; 3 prepares game
     * assets and computes rowHeight.
     */
    private void updateStep() {
        TipScreen.running = false;
        switch (this.initStep) {
            case 0: {
                MusicPlayer.getInstance().release();
                GameCanvas.initResources();
            }
            case 1: {
                this.loadResources();
                break;
            }
            case 2: {
                this.buildLoginPrompt();
                this.loadLinks();
                this.initAfterLoad();
                break;
            }
            case 3: {
                this.resetData();
                this.rowHeight = this.buttonBg.getHeight() / this.rowCount;
                break;
            }
        }
        // After stage 4 the setup ends: the cursor starts on Continue when save data exists, menu
        // music starts looping, and the top screen is popped.
        if (this.initStep < 4) {
            ++this.initStep;
        }
        else {
            if (Game.savedData != null && Game.savedData.length > 0) {
                this.menuState = ITEM_CONTINUE;
            }
            this.needsInit = false;
            MusicPlayer.getInstance().play("main.mid", true);
            GameCanvas.popScreen();
        }
    }

    /**
     * Drops menu images before gameplay and places a new GameScreen2 in Game.gameScreen, which
     * startGame and onEnter then push.
     */
    private void releaseResources() {
        ImageBank manager = ImageBank.getInstance();
        Game.gameScreen = new GameScreen2();
        manager.evictImage(buttonBg);
        manager.evictImage(this.buttonBg);
        bottomBanner = null;
        buttonImage = null;
        this.backBuffer = null;
        this.linkImages = null;
        this.closeButton = null;
        this.listBar = null;
        this.listCursor = null;
        this.leftButton = null;
        this.buttonBg = null;
        this.leftPanel.register();
        this.rightPanel.register();
        this.nameImage = null;
    }

    /**
     * Builds the login prompt text around the account name and, when logged in, adds the seventh
     * menu row; step 3 relies on rowCount being final by then.
     */
    private final void buildLoginPrompt() {
        this.userName = Game.accountName;

        this.loggedIn = Game.account.isLoggedIn();
        if (this.loggedIn) {
            userName = Game.account.getName();
            rowCount++;
        }
        String prompt = "是否登录“" + userName + "”？会自动打开网络链接，是否确定？";
        loginPrompt = prompt.toCharArray();

        // Render name image
        if (Game.platformType == 2 && this.loggedIn) {
            if (userName != null && !userName.equals("QQ游戏中心") && !userName.equals("")) {
                final char[] nameChars = userName.toCharArray();

                // Each character gets 2 extra pixels: three characters of width 12 give 36 + 6 =
                // 42, and the height is font height + 4.
                final int imgWidth = TextRenderer.systemFont.charsWidth(nameChars, 0, nameChars.length) + nameChars.length * 2;

                final int imgHeight = TextRenderer.systemFont.getHeight() + 4;

                // Shadow offsets (1,0), (0,1) and (1,1) draw a black outline to the lower right
                // before the white glyph at (pos, 2).
                int[] shadowX = new int[]{1, 0, 1};
                int[] shadowY = new int[]{0, 1, 1};

                nameImage = Image.createImage(imgWidth, imgHeight);

                final Graphics g = nameImage.getGraphics();
                int pos = 0;
                g.setFont(TextRenderer.systemFont);
                g.setColor(65535);
                // Cyan fill acts as a key colour that is replaced by transparency after drawing.
                g.fillRect(0, 0, imgWidth, imgHeight);
                for (int i = 0; i < nameChars.length; ++i) {
                    g.setColor(0);
                    for (int shadow = 0; shadow < shadowX.length; ++shadow) {
                        g.drawChar(nameChars[i], shadowX[shadow] + pos, shadowY[shadow] + 2, 0);
                    }
                    g.setColor(16777215);
                    g.drawChar(nameChars[i], pos, 2, 0);
                    pos += TextRenderer.systemFont.charWidth(nameChars[i]) + 2;
                }
                // Pixels are read back so cyan ones can be set to 0, fully transparent, and the
                // image rebuilt with alpha.
                final int[] nameData = new int[imgWidth * imgHeight];
                nameImage.getRGB(nameData, 0, imgWidth, 0, 0, imgWidth, imgHeight);
                // the cyan background becomes transparent
                for (int i = 0; i < nameData.length; ++i) {
                    if ((nameData[i] & 0x00FFFFFF) == 0x0000FFFF) {
                        nameData[i] = 0;
                    }
                }
                nameImage = Image.createRGBImage(nameData, imgWidth, imgHeight, true);
            }
        }
    }

    /**
     * Logged in: the account's login URL is opened. The other path stops the canvas before opening
     * Game.accountUrl.
     */
    private final void openLogin() {
        try {
            if (this.loggedIn) {
                String url = Game.account.getLoginUrl();
                Game.deviceInfo.openUrl(url);
            } else {
                // When not logged in, Game.canvas.running is turned off before the account URL is
                // opened. Any exception while opening is ignored.
                Game.canvas.running = false;
                Game.deviceInfo.openUrl(Game.accountUrl);
            }
        } catch (Exception ex) {}
    }

    /**
     * Clears Game.page, dismisses any popup, creates the next game screen, binds the arrow
     * sprites, loads menu images and soft key labels.
     */
    private void loadResources() {
        Game.page = null;
        if (Game.popup != null) {
            Game.popup.dismiss();
        }
        final ImageBank manager = ImageBank.getInstance();
        Game.gameScreen = new GameScreen2();
        Game.gameScreen.imgSecond = manager.getImage((short) 415);
        this.leftPanel = new AnimatedSprite();
        AnimManager.getInstance().bindAnim((short) 138, this.leftPanel);

        this.leftPanel.reset();
        this.rightPanel = new AnimatedSprite();
        AnimManager.getInstance().bindAnim((short) 139, this.rightPanel);
        this.rightPanel.reset();
        this.buttonBg = manager.getImage((short) 247);

        final Image buttonStrip = manager.getImage((short) 248);
        this.backBuffer = Image.createImage(GameScreen.screenWidth, buttonStrip.getHeight());
        manager.evict((short) 248);
        this.buttonImage = manager.getImage((short) 18);

        final Graphics g = this.backBuffer.getGraphics();
        // One extra tile covers the remainder: a 240-wide screen with a 50-wide strip needs 240 /
        // 50 + 1 = 5 tiles, 250 pixels.
        final int tileCount = GameScreen.screenWidth / buttonStrip.getWidth() + 1;
        int tile = 0;
        int tileX = 0;
        while (tile < tileCount) {
            g.drawImage(buttonStrip, tileX, 0, 0);
            tileX += buttonStrip.getWidth();
            ++tile;
        }
        this.bottomBanner = manager.getImage((short) 277);
        this.decorLeft = manager.getImage((short) 276);
        this.decorCenter = manager.getImage((short) 275);
        this.decorRight = manager.getImage((short) 274);
        this.startLabel = PointTextLookup.getInstance().getChars((short) 110);
        this.okLabel = PointTextLookup.getInstance().getChars((short) 27);
        this.backLabel = PointTextLookup.getInstance().getChars((short) 28);
        this.helpLabel = PointTextLookup.getInstance().getChars((short) 194);
    }

    /**
     * releaseResources must run first, since it creates the GameScreen2 that is then pushed and
     * restarted.
     */
    private final void startGame() {
        this.releaseResources();
        MissionManager.getInstance().resetMissions();
        MusicPlayer.getInstance().release();
        GameCanvas.popScreen();
        final GameScreen2 gamePlay = Game.gameScreen;
        GameCanvas.pushScreen(Game.gameScreen);
        gamePlay.restartGame();
    }

    /**
     * Reads the packed link resource: a count byte, then per link an image, a name and a URL, then
     * a table of named helper images. Any exception leaves linksLoaded false.
     */
    private void loadLinks() {
        try {
            final byte[] unpackBytes = GfxUtil.unpackBytes(GfxUtil.loadBytes("/1.link"));
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(unpackBytes));
            int linkCount = dis.readByte() & 0xFF;
            this.linkImages = new Image[linkCount];
            this.linkNames = new String[linkCount];
            this.linkUrls = new String[linkCount];
            int j = 0;
            while (j < linkCount) {
                // Image length is read as an unsigned 16-bit value before the raw image bytes.
                final byte[] imageBytes = new byte[dis.readShort() & 0xFFFF];
                dis.read(imageBytes);
                this.linkImages[j] = Image.createImage(imageBytes, 0, imageBytes.length);
                this.linkNames[j] = dis.readUTF();
                this.linkUrls[j] = dis.readUTF();
                // On platform type 2, each URL gets the device's Term value appended.
                if (Game.platformType == 2) {
                    this.linkUrls[j] = this.linkUrls[j] + Game.deviceInfo.getInfo("Term");
                }
                ++j;
            }
            // A count of 0 leaves linksLoaded false, so the link list can never open.
            if (linkCount <= 0) {
                this.linksLoaded = false;
                return;
            }
            final Hashtable imageTable = new Hashtable();
            // A 16-bit value before the image table is read and discarded.
            dis.readShort();
            final int imageCount = dis.readByte() & 0xFF;
            int imageIndex = 0;
            while (imageIndex < imageCount) {
                final String imageName = dis.readUTF();
                final byte[] imageData = new byte[dis.readShort()];
                dis.read(imageData);
                imageTable.put(imageName, Image.createImage(imageData, 0, imageData.length));
                ++imageIndex;
            }
            // Helper images are looked up by fixed names; one absent from the table leaves its
            // field null.
            this.closeButton = (Image) imageTable.get("0.png");
            this.leftButton = (Image) imageTable.get("1.png");
            this.listBar = (Image) imageTable.get("3.png");
            this.listCursor = (Image) imageTable.get("2.png");
            this.linksLoaded = true;
        }
        catch (Exception ex) {
            this.linksLoaded = false;
        }
    }

    @Override
    public void onEnter() {
        // This runs only for the overwrite confirmation. It does the same teardown as startGame:
        // release resources, reset missions, stop the music, then swap in Game.gameScreen and restart
        // it.
        if (dialog.keyCode == 120) {
            subMenuOpen = false;
            releaseResources();
            MissionManager.getInstance().resetMissions();
            MusicPlayer.getInstance().release();
            GameCanvas.popScreen();
            GameScreen2 gamePlay = Game.gameScreen;
            GameCanvas.pushScreen(Game.gameScreen);
            gamePlay.restartGame();
        }
    }

    /**
     * Link mode replaces everything; otherwise the menu, the share view (not on platform 21), the
     * open panel and the dialog are drawn in that order, so the dialog is on top.
     */
    @Override
    public void paint(final Graphics g) {
        if (this.linkMode) {
            this.drawLinkList(g);
        }
        else {
            this.drawMainMenu(g);
            if (Game.platformType != 21) {
                Game.shareView.draw(g);
            }
            if (this.subMenuOpen) {
                this.drawState(g);
            }
            if (this.dialog.isActive()) {
                this.dialog.draw(g);
            }
        }

    }

    @Override
    public boolean onPointerDrag(final int x1, final int y1, final int x2, final int y2) {
        // Drags only scroll while a panel is open and no dialog is active.
        return !this.dialog.isActive() && this.subMenuOpen && this.handleScrollDrag(x1, y1, x2, y2);
    }

    /**
     * Declining the overwrite prompt (keyCode 120) clears the subMenuOpen flag set when it was
     * shown.
     */
    @Override
    public void onExit() {
        if (this.dialog.keyCode == 120) {
            this.subMenuOpen = false;
        }
    }

    @Override
    public ScriptRunner getTarget() {
        return null;
    }

    /**
     * Routes keys by priority: dialog, link list, open panel, then the menu strip.
     */
    @Override
    public void onKeyDown(int key) {
        if (this.dialog.isActive()) {
            this.dialog.handleKey(key);
        } else if (this.linkMode) {
            this.handleLinkSelectKey(key);
        } else if (this.subMenuOpen) {
            this.handleKey(key);
        } else
            switch (key) {
                // On the bare menu, the right soft key opens the link list in back mode when links
                // exist.
                case -7: {
                    if (this.linksLoaded) {
                        this.linkMode = true;
                        this.isExit = false;
                        this.selectedLink = 0;
                    }
                    break;
                }
                case -5:
                case 53: {
                    // Selecting restarts the panel slide-in from height 10.
                    this.slideHeight = 10;
                    this.handleMenuSelect();
                    break;
                }
                // Right moves down the rows. Not logged in, 5 wraps to 0. Logged in, the order is
                // 0, 1, 2, 3, 4, 6, 5, then 0: 4 becomes 6, 6 becomes 5, and 5 wraps to 0.
                case -4:
                case 54: {
                    ++this.menuState;
                    if (this.loggedIn && this.menuState == 5) {
                        this.menuState = 6;
                    } else if (this.loggedIn && this.menuState == 7) {
                        this.menuState = 5;
                    } else if (this.menuState >= 6) {
                        this.menuState = 0;
                    }
                    this.animatingDown = true;
                    this.downFrame = 0;
                    break;
                }
                // Left walks the same order backwards: 0 goes to 5; logged in, 5 goes to 6 and 6
                // goes to 4.
                case -3:
                case 52: {
                    --this.menuState;
                    if (this.loggedIn && this.menuState == 4) {
                        this.menuState = 6;
                    } else if (this.loggedIn && this.menuState == 5) {
                        this.menuState = 4;
                    } else if (this.menuState < 0) {
                        this.menuState = 5;
                    }
                    this.animatingUp = true;
                    this.upFrame = 0;
                    break;
                }
            }
    }

    /**
     * Same priority as onKeyDown. On the bare menu a tap on the strip selects, areas beside it
     * move left or right, and the close image at the bottom-right corner opens the link list.
     */
    @Override
    public void onPointerPressed(int x, int y) {
        if (this.dialog.isActive()) {
            this.dialog.handlePointer(x, y);
        } else if (this.linkMode) {
            this.handleLinkPointer(x, y);
        } else if (this.subMenuOpen) {
            this.handlePointer(x, y);
        } else {

            if (Game.platformType != 21) {
                Game.shareView.isPointInside(x, y);
            }
            final int boxWidth = (this.buttonBg.getWidth() + 24);
            final int boxX = ((GameScreen.screenWidth - boxWidth) >> 1);
            final int boxY = GameScreen.screenHeight - 45;
            if (Game.isInRect(x, y, boxX, boxY - 5, boxWidth, 30)) {
                this.onKeyDown(-5);
            } else {
                final int boxRight = boxX + boxWidth;
                final int arrowWidth = 78;
                final int arrowHeight = 50;
                final int arrowY = GameScreen.screenHeight - 57;
                // The left area starts 98 pixels left of the box and is 83 wide; the right one
                // starts 4 pixels inside the box's right edge and is 78 wide, both 50 high from 57
                // above the bottom.
                if (Game.isInRect(x, y, boxX - arrowWidth - 20, arrowY, 83, arrowHeight)) {
                    this.onKeyDown(-3);
                } else if (Game.isInRect(x, y, boxRight - 4, arrowY, arrowWidth, arrowHeight)) {
                    this.onKeyDown(-4);
                } else if (this.linksLoaded && Game.isInRect(x, y, GameScreen.screenWidth - this.closeButton.getWidth(), GameScreen.screenHeight - this.closeButton.getHeight(), this.closeButton.getWidth(), this.closeButton.getHeight())) {
                    this.onKeyDown(-7);
                }
            }
        }
    }

    @Override
    public void updateFrame() {
        // Until setup finishes, frames only advance updateStep; afterwards they only update an
        // active dialog.
        if (this.needsInit) {
            this.updateStep();
        } else {
            this.updateDialog();
        }
    }

}
