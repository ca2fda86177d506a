/*
 * Runs the in-game shop: a menu of paid items, a confirmation panel, an order-progress panel, a
 * message box and a result overlay, each shown while its own boolean flag is set. handleKey and
 * handlePointer pass input to one handler, chosen by the first open flag in a fixed priority, and
 * ignore all input while resultShown is set; draw paints every open layer in a fixed order. A
 * purchase starts in startPurchase, which records actionType and then either opens the
 * confirmation panel through selectItem (platform 2) or shows the overlay and starts the PayTask
 * thread; on platform 2, confirming sets confirmPending, and the next draw calls mmOrder. PayTask
 * reports back through onNotify, onProgress and onMessage, and on success applyReward grants the
 * goods while purchase flags and per-item counters are written to two record stores. loadResources
 * must run before any draw or input, because it loads the texts, images, item table and saved
 * state those paths read.
 */
package com.game.core;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import mm.purchasesdk.Purchase;

import payment.PayListener;
import payment.PayTask;
import share.CmChannel;

public class PurchaseScreen implements PayListener {
    /**
     * The four purchase flags are static, so every instance shares them; saveRecord and loadState
     * handle them in the order exp3x, story, treasure, money3x, which differs from the order they
     * are declared in.
     */
    static boolean exp3xBought;
    static boolean money3xBought;
    static boolean treasureBought;
    /**
     * These four ints are written by saveRecord and read back by loadState; no other code in this
     * class changes them.
     */
    static int savedValueL;
    static int savedValueM;
    static int savedValueN;
    static int savedValueO;
    static boolean storyBought = false;
    /**
     * Per-entry description texts from the item table, indexed by entry index (the low 16 bits of
     * groupMap), not by item index.
     */
    char[][] descTexts;
    /**
     * Per-entry limits and prices, indexed like descTexts; getMaxCount and getPrice reach them
     * through groupMap.
     */
    int[] maxCounts;
    int[] prices;
    /**
     * Per-item running amounts, one slot per item index; tickProgress adds to a slot and wraps it,
     * and totalProgress sums every addition without wrapping.
     */
    int[] progress;
    int totalProgress;
    /**
     * Item index for the current order, used by selectItem, showPayResult and onProgress;
     * startPurchase sets it equal to actionType for types 0 to 7.
     */
    int selectedIndex;
    char[] titleText;
    /**
     * While true, the overlay is drawn and handleKey and handlePointer drop every event.
     */
    boolean resultShown;
    char[] rewardText;
    char[] okText;
    char[] cancelText;
    /**
     * Order-progress panel state; onProgress turns it on and onMessage turns it off.
     */
    boolean showingList;
    char[] orderLabel;
    char[] questionText;
    char[] messageText;
    /**
     * Main shop menu state; enterShop opens it, and key -7 or menu entry 0 closes it.
     */
    boolean mainMenuOpen;
    private javax.microedition.lcdui.Image iconSheet;
    private javax.microedition.lcdui.Image priceSheet;
    /**
     * Set together by onNotify; a nonzero orderExtra replaces the item price in tickProgress, and
     * orderName feeds currentText and orderLabel.
     */
    private int orderCode;
    private String orderName;
    private int orderExtra;
    char[] questionHint;
    /**
     * Message-box state, set by onMessage code 3 with orderMessage as its text and routed to
     * handleSoftKey.
     */
    boolean textMode;
    char[] orderMessage;
    /**
     * When set, handleConfirmKey first offers each key to handleListKey; startPurchase clears it.
     */
    boolean listMode;
    /**
     * Must be non-null while listMode is on, because handleListKey reads its length for up and
     * down.
     */
    char[][] subItems;
    int subIndex;
    /**
     * Set by confirming in the shop panel; the next drawConfirm calls mmOrder and clears it.
     */
    boolean confirmPending;
    /**
     * Purchase type 0 to 7 that picks payType, selectedIndex and the reward given in applyReward.
     */
    int actionType;
    javax.microedition.lcdui.Image background;
    javax.microedition.lcdui.Image coinIcon;
    javax.microedition.lcdui.Image cursorIcon;
    String payExtra;
    /**
     * Only assigned on platform 2, where it selects the price hint and event sent through
     * cmChannel.
     */
    private int payType;
    private javax.microedition.lcdui.Image itemSheet;
    private javax.microedition.lcdui.Image selectionBox;
    private javax.microedition.lcdui.Image buttonImage;
    boolean shopOpen;
    boolean messageOpen;
    /**
     * Current page of paged text, kept between 0 and textRenderer.pageCount - 1 by the scroll keys
     * and reset to 0 whenever the shown text changes.
     */
    int scrollOffset;
    int pendingIndex;
    /**
     * Notified with onEvent(0, 0, null) when the shop or message closes; most paths clear it
     * afterward, so it fires once.
     */
    public ScriptRunner actionListener;
    char[][] itemNameTexts;
    /**
     * Highlighted main-menu entry from 0 to menuSize - 1; handleMainKey wraps it at both ends.
     */
    int menuIndex;
    char[] headerText;
    char[] hintText;
    char[] label1;
    char[] label2;
    char[] label3;
    char[] label4;
    char[] currentText;
    char[] shownMessage;
    TextRenderer textRenderer;
    int itemCount;
    char[][] itemNames;
    int[] groupMap;
    int groupCount;
    char[][] descriptions;
    /**
     * Height in pixels used to derive scrollStep in the constructor.
     */
    int rowHeight;
    int scrollStep;
    /**
     * Maps menuIndex to the actionType given to startPurchase, for example menuIndex 2 to type 6
     * (three-times experience) and menuIndex 4 to type 5.
     */
    int[] menuOrder;
    int menuSize;
    /**
     * Same name as the record store that loadRecord and saveRecord open by literal string.
     */
    final String saveName = "fishflyarpg5";
    /**
     * Id of the purchase record; it stays -1 until loadRecord finds a record or saveRecord adds
     * one.
     */
    int recordId;
    /**
     * Cycles 0, 1, 2 while the overlay is drawn; showPayResult restarts it at 0.
     */
    int frameCounter;
    int unusedCounter;
    /**
     * Menu row 0 to 3 under the last touch, or -1 for none; confirmSelection consumes it.
     */
    private int selectedItem;
    /**
     * First item-sheet row shown in the menu, from 0 to 3, so the four rows reach sheet rows 0 to
     * 6.
     */
    int scrollIndex;
    final int maxItems = 7;
    /**
     * Names follow the actionType cases of applyReward: index 0 is the story unlock and index 7 is
     * three-times money.
     */
    String[] categoryNames;

    // Maps the current pay index to the billing code of the MM purchase SDK.
    public void mmOrder() {
        // payIndex comes from selectItem, which sets it to the item index of the current order.
        String str = "";
        Log.v("mmOrder", "payIndex=" + CmChannel.payIndex);

        switch (CmChannel.payIndex) {
            case 0:
                str = "YOUR_PAYCODE_01";
                break;
            case 1:
                str = "YOUR_PAYCODE_03";
                break;
            case 2:
                str = "YOUR_PAYCODE_02";
                break;
            case 3:
                str = "YOUR_PAYCODE_04";
                break;
            case 4:
                str = "YOUR_PAYCODE_05";
                break;
            case 5:
                str = "YOUR_PAYCODE_06";
                break;
            case 6:
                str = "YOUR_PAYCODE_07";
                break;
            case 7:
                str = "YOUR_PAYCODE_08";
                break;
        }

        // The SDK reports the outcome to CmChannel.cmListener; an exception is only printed, and
        // the screen state stays as it was.
        try {
            Purchase.getInstance().order(Game.context, str, CmChannel.cmListener);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints a full-width band from y to y + h: a 10-row trim at the top, a fill, then a mirrored
     * trim whose first row is y + h - 9. For y = 10 and h = 300, the top trim covers rows 10 to
     * 19, the fill covers rows 20 to 309, and the bottom trim covers rows 301 to 310 on top of the
     * fill.
     */
    private final void drawHeaderBorder(javax.microedition.lcdui.Graphics g, int y, int h) {
        int w = GameScreen.screenWidth;
        int top = y;
        g.setColor(1712964);
        g.fillRect(0, y, w, 2);
        y += 2;
        g.setColor(16283729);
        g.drawLine(0, y, w, y);
        g.setColor(9522749);
        y++;
        g.fillRect(0, y, w, 5);
        g.setColor(0);
        y += 5;
        g.drawLine(0, y, w, y);
        g.setColor(3489341);
        y++;
        g.drawLine(0, y, w, y);
        g.setColor(5858146);
        g.fillRect(0, y + 1, GameScreen.screenWidth, h - 10);
        y = top + h - 9;
        g.setColor(3489341);
        g.drawLine(0, y, w, y);
        y++;
        g.setColor(0);
        g.drawLine(0, y, w, y);
        y++;
        g.setColor(9522749);
        g.fillRect(0, y, w, 5);
        y += 5;
        g.setColor(16283729);
        g.drawLine(0, y, w, y);
        g.setColor(1712964);
        g.fillRect(0, y + 1, w, 2);
    }

    public PurchaseScreen() {
        rowHeight = 110;
        // Lines of system-font text that fit in rowHeight minus a 10-pixel margin, used as the
        // page jump in handleListKey; with a 20-pixel font this is (110 - 10) / 20 = 5.
        scrollStep = (rowHeight - 10) / TextRenderer.systemFont.getHeight();
        // Seven entries, matching menuSize; entry 0 is handled by activateSelected before
        // menuOrder is read.
        menuOrder = new int[]{0, 3, 6, 7, 5, 1, 4};
        menuSize = 7;
        recordId = -1;
        frameCounter = 0;
        unusedCounter = 0;
        selectedItem = -1;
        scrollIndex = 0;
        categoryNames = new String[]{"全部剧情", "购买金钱", "购买复活", "购买真元", "购买神仙茶", "购买仙锁决", "三倍经验", "三倍金钱"};
    }

    /**
     * Fills the rectangle, outlines it twice, places the background corner image at the four
     * corners, and draws the horizontal edge lines between them, inset by the corner image width
     * on both sides.
     */
    private final void drawPanel(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h) {
        int bw = background.getWidth();
        int bh = background.getHeight();
        g.setColor(4881972);
        g.fillRect(x, y, w, h);
        g.setColor(4407618);
        g.drawRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(14466189);
        g.drawRect(x, y, w, h);
        g.drawImage(background, x, y, 0);
        GfxUtil.drawImageRegion(g, background, 0, 0, bw, bh, 2, x + w, y, 24);
        GfxUtil.drawImageRegion(g, background, 0, 0, bw, bh, 1, x, y + h, 36);
        GfxUtil.drawImageRegion(g, background, 0, 0, bw, bh, 3, x + w, y + h, 40);
        // Each colored line at y + k has a partner at y + h - 1 - k, so the top and bottom edges
        // mirror each other, for example y + 5 with y + h - 6.
        int lineStart = x + bw;
        int lineEnd = x + w - bw;
        g.setColor(3089689);
        g.drawLine(lineStart, y, lineEnd, y);
        g.drawLine(lineStart, y + h - 1, lineEnd, y + h - 1);
        g.setColor(14198652);
        g.drawLine(lineStart, y + 1, lineEnd, y + 1);
        g.drawLine(lineStart, y + h - 2, lineEnd, y + h - 2);
        g.setColor(8605230);
        g.drawLine(lineStart, y + 2, lineEnd, y + 2);
        g.drawLine(lineStart, y + h - 3, lineEnd, y + h - 3);
        g.setColor(3351581);
        g.drawLine(lineStart, y + 3, lineEnd, y + 3);
        g.drawLine(lineStart, y + h - 4, lineEnd, y + h - 4);
        g.setColor(4337698);
        g.drawLine(lineStart, y + 4, lineEnd, y + 4);
        g.drawLine(lineStart, y + h - 5, lineEnd, y + h - 5);
        g.setColor(7631228);
        g.drawLine(lineStart, y + 5, lineEnd, y + 5);
        g.drawLine(lineStart, y + h - 6, lineEnd, y + h - 6);
        g.drawLine(lineStart, y + 6, lineEnd, y + 6);
        g.drawLine(lineStart, y + h - 7, lineEnd, y + h - 7);
        g.setColor(8408878);
        g.drawLine(lineStart, y + 9, lineEnd, y + 9);
        g.drawLine(lineStart, y + h - 10, lineEnd, y + h - 10);
        g.setColor(3351836);
        g.drawLine(lineStart, y + 10, lineEnd, y + 10);
        g.drawLine(lineStart, y + h - 11, lineEnd, y + h - 11);
    }

    /**
     * Both buttons sit 35 pixels above the bottom of the box, one 10 pixels in from each side; a
     * null label leaves its button undrawn.
     */
    private final void drawButtons(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h, char[] leftLabel, char[] rightLabel) {
        g.setColor(16777215);
        int btnY = y + h - 35;
        drawTextButton(g, leftLabel, x + 10, btnY);
        drawTextButton(g, rightLabel, (x + w) - 10 - buttonImage.getWidth(), btnY);
    }

    /**
     * Graphics anchor 36 is BOTTOM|LEFT, so the button image's bottom edge sits at y + 20. The
     * icon comes from a seven-row strip chosen by the first character: 确 or 点 give row 0, 返 or 放
     * give row 1, 发 gives row 5, and any other character gets a bare button. A non-null label must
     * have at least one character.
     */
    private final void drawTextButton(javax.microedition.lcdui.Graphics g, char[] label, int x, int y) {
        if (label != null) {
            g.drawImage(buttonImage, x, y + 20, 36);
            char ch = label[0];
            if (ch == '确' || ch == '点') {
                GfxUtil.drawImageClipped(g, iconSheet, x + 25, y - 15, 0, 0, iconSheet.getWidth(), iconSheet.getHeight() / 7);
            }
            if (ch == '返' || ch == '放') {
                GfxUtil.drawImageClipped(g, iconSheet, x + 25, y - 15, 0, iconSheet.getHeight() / 7, iconSheet.getWidth(), iconSheet.getHeight() / 7);
            }
            if (ch == '发') {
                GfxUtil.drawImageClipped(g, iconSheet, x + 25, y - 15, 0, (iconSheet.getHeight() / 7) * 5, iconSheet.getWidth(), iconSheet.getHeight() / 7);
            }
        }
    }

    /**
     * Reads the 20-byte layout written by saveRecord: four booleans and then four ints. Shorter
     * data throws EOFException, which reaches the catch in loadRecord.
     */
    private final void loadState(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        exp3xBought = dis.readBoolean();
        storyBought = dis.readBoolean();
        treasureBought = dis.readBoolean();
        money3xBought = dis.readBoolean();
        savedValueL = dis.readInt();
        savedValueM = dis.readInt();
        savedValueN = dis.readInt();
        savedValueO = dis.readInt();
        dis.close();
        bais.close();
    }

    /**
     * Clearing pageCount and scrollOffset makes the scroll keys start again from the first page of
     * the new text.
     */
    private final void setMessage(char[] text) {
        shownMessage = text;
        messageOpen = true;
        textRenderer.pageCount = 0;
        scrollOffset = 0;
    }

    /**
     * Centers a 360-pixel panel; for a 400-pixel screen, panelX is 20, the item column is at x 40
     * and the info column is at x 340. The four rows are 65 pixels apart starting at y 17, and row
     * i shows item-sheet row scrollIndex + i.
     */
    private final void drawMenu(javax.microedition.lcdui.Graphics g) {
        int panelW = 360;
        int panelX = (GameScreen.screenWidth - panelW) >> 1;
        drawPanel(g, panelX, 2, panelW, GameScreen.screenHeight - 4);
        int itemX = panelX + 20;
        int itemH = itemSheet.getHeight() / 7;
        int itemW = itemSheet.getWidth();
        for (int i = 0; i < 4; i++) {
            // The touched row is drawn without its selection box.
            if (selectedItem != i) {
                g.drawImage(selectionBox, itemX, 15 + 2 + (i * 65), 0);
            }
            int itemY = 15 + 2 + (i * 65) + 10;
            GfxUtil.drawImageClipped(g, itemSheet, itemX + 20, itemY, 0, itemH * (scrollIndex + i), itemW, itemH);
        }
        drawBottomBar(g);
        int infoX = panelX + 320;
        g.drawImage(coinIcon, infoX, 15, 0);
        g.drawImage(priceSheet, infoX, 15 + coinIcon.getHeight() + 10, 0);
        int previewY = 15 + coinIcon.getHeight() + 20 + priceSheet.getHeight();
        GfxUtil.drawImageRegion(g, coinIcon, 0, 0, coinIcon.getWidth(), coinIcon.getHeight(), 3, infoX, previewY, 0);
        // The cursor moves down by one third of the price sheet height for each step of
        // scrollIndex.
        g.drawImage(cursorIcon, infoX - 4, 15 + coinIcon.getHeight() + 10 + scrollIndex * (priceSheet.getHeight() / 3), 0);
    }

    /**
     * Two buttons anchored at the bottom corners of the screen, with the icon from row 0 on the
     * left and the icon from row 1 on the right, 15 pixels above barY.
     */
    private final void drawBottomBar(javax.microedition.lcdui.Graphics g) {
        int barY = GameScreen.screenHeight - 16 - 4;
        g.drawImage(buttonImage, 0, GameScreen.screenHeight, 36);
        GfxUtil.drawImageClipped(g, iconSheet, 25, barY - 15, 0, 0, iconSheet.getWidth(), iconSheet.getHeight() / 7);
        g.drawImage(buttonImage, GameScreen.screenWidth - buttonImage.getWidth(), GameScreen.screenHeight, 36);
        GfxUtil.drawImageClipped(g, iconSheet, (GameScreen.screenWidth - buttonImage.getWidth()) + 13 + 13, barY - 15, 0, iconSheet.getHeight() / 7, iconSheet.getWidth(), iconSheet.getHeight() / 7);
    }

    /**
     * Keys for the message box. -7, which checkButtonHit sends for the right button, marks the
     * task paid and shows the overlay; -6, the left button, cancels the task.
     */
    private void handleSoftKey(int key) {
        switch (key) {
            case -7:
                Game.payTask.setPaid(true);
                resultShown = true;
                return;
            case -6:
                Game.payTask.cancel();
                return;
            default:
                return;
        }
    }

    /**
     * Serves both shopOpen and messageOpen. An open message scrolls with scrollOffset and has one
     * centered button; otherwise the order text is shown, pinned to its first page in listMode,
     * with a send button and label2.
     */
    private final void drawConfirm(javax.microedition.lcdui.Graphics g) {
        drawHeaderBorder(g, 10, 300);
        int textW = GameScreen.screenWidth - 20;
        if (messageOpen) {
            g.setColor(6970711);
            textRenderer.drawPagedText(g, shownMessage, 10, 30, 245, 30 - (scrollOffset * TextRenderer.systemFont.getHeight()), textW, 16764721, 4203265, true);
            drawTextButton(g, headerText, (GameScreen.screenWidth - buttonImage.getWidth()) >> 1, 280);
            return;
        }
        if (listMode) {
            textRenderer.drawPagedText(g, currentText, 15, 30, 245, 30, textW, 16764721, 4203265, true);
        } else {
            textRenderer.drawPagedText(g, currentText, 15, 30, 245, 30 - (scrollOffset * TextRenderer.systemFont.getHeight()), textW, 16764721, 4203265, true);
        }
        drawButtons(g, 0, 10, GameScreen.screenWidth, 300, "发送".toCharArray(), label2);
        // Running the order from draw means it starts on the first frame after confirmation, and
        // clearing the flag keeps it from starting again on later frames.
        if (confirmPending) {
            mmOrder();
            confirmPending = false;
        }
    }

    /**
     * Adds orderExtra, or the price when orderExtra is 0, and wraps the slot to 0 once it reaches
     * max × price; with price 2 and max 5, the slot goes 0, 2, 4, 6, 8 and then wraps from 10 to
     * 0. saveProgress stores both counters as 16-bit shorts, so they survive a reload only up to
     * 32767.
     */
    private void tickProgress(int itemIndex) {
        progress[itemIndex] += orderExtra == 0 ? getPrice(itemIndex) : orderExtra;
        if (progress[itemIndex] >= getMaxCount(itemIndex) * getPrice(itemIndex)) {
            progress[itemIndex] = 0;
        }
        totalProgress += orderExtra == 0 ? getPrice(itemIndex) : orderExtra;
    }

    /**
     * Uses the same 37-to-284 area as drawScrollPanel: three nested borders, a fill, wrapped
     * orderMessage text, and label3/label4 as the left and right buttons.
     */
    private final void drawMessageBox(javax.microedition.lcdui.Graphics g) {
        int w = GameScreen.screenWidth + 0;
        g.setColor(0);
        g.drawRect(0, 37, w, 247);
        g.setColor(4100866);
        g.drawRect(1, 38, w - 2, 245);
        g.drawRect(2, 39, w - 4, 243);
        g.setColor(2370090);
        g.fillRect(3, 40, w - 6, 241);
        g.setColor(9554832);
        textRenderer.drawWrappedLines(g, orderMessage, 5, 42, w - 10);
        drawButtons(g, 0, 37, w, 247, label3, label4);
    }

    /**
     * Zeroes the four static ItemInstance slots.
     */
    public void resetState() {
        ItemInstance.slotA = 0;
        ItemInstance.slotB = 0;
        ItemInstance.slotC = 0;
        ItemInstance.slotD = 0;
    }

    /**
     * Keys for the order-progress panel. Key 56 is keypad 8 and key 50 is keypad 2, and they
     * scroll alongside -2 and -1. On platform 2, -6 takes effect only when there are no pages or
     * the last page is showing, which matches the button row drawScrollPanel shows.
     */
    private final void handleScrollKey(int key) {
        switch (key) {
            case -7:
                Game.payTask.setPaid(false);
                return;
            case -6:
                if (Game.platformType == 2) {
                    if (textRenderer.pageCount == 0 || scrollOffset >= textRenderer.pageCount - 1) {
                        Game.payTask.setPaid(true);
                        resultShown = true;
                        return;
                    }
                    return;
                }
                Game.payTask.setPaid(true);
                resultShown = true;
                return;
            case -2:
            case 56:
                if (textRenderer.pageCount != 0 && scrollOffset < textRenderer.pageCount - 1) {
                    scrollOffset++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (textRenderer.pageCount != 0 && scrollOffset > 0) {
                    scrollOffset--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * While more pages remain on platform 2, only the right button is drawn, labelled hintText, so
     * the confirm button appears only on the last page.
     */
    private final void drawScrollPanel(javax.microedition.lcdui.Graphics g) {
        drawHeaderBorder(g, 37, 247);
        int textW = GameScreen.screenWidth - 20;
        textRenderer.drawPagedText(g, orderLabel, 15, 57, 192, 57 - (scrollOffset * TextRenderer.systemFont.getHeight()), textW, 16764721, 4203265, true);
        if (Game.platformType == 2 && textRenderer.pageCount != 0 && (textRenderer.pageCount == 0 || scrollOffset < textRenderer.pageCount - 1)) {
            drawButtons(g, 0, 37, GameScreen.screenWidth, 247, null, hintText);
        } else {
            drawButtons(g, 0, 37, GameScreen.screenWidth, 247, label1, label2);
        }
    }

    /**
     * An active camera or controller takes the key first. Otherwise -7 closes the menu and
     * re-enables the pad, -6, -5 or keypad 5 activate the entry, and up or down wrap: with
     * menuSize 7, down at 6 gives 0 and up at 0 gives 6.
     */
    private final void handleMainKey(int key) {
        if (Game.gameScreen.camera.isActive()) {
            Game.gameScreen.camera.handleKey(key);
            return;
        }
        if (Game.gameScreen.controller.active) {
            Game.gameScreen.controller.handleKey(key);
            return;
        }
        switch (key) {
            case -7:
                mainMenuOpen = false;
                Game.gameScreen.controller.padEnabled = true;
                return;
            case -6:
            case -5:
            case 53:
                activateSelected();
                return;
            case -2:
            case 56:
                if (menuIndex < menuSize - 1) {
                    menuIndex++;
                    return;
                } else {
                    menuIndex = 0;
                    return;
                }
            case -1:
            case 50:
                if (menuIndex > 0) {
                    menuIndex--;
                    return;
                } else {
                    menuIndex = menuSize - 1;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Turns the touched row into a menu entry and replays it as key -5; with scrollIndex 2 and row
     * 1, menuIndex becomes 3. The key goes through handleKey, so it reaches activateSelected only
     * when no higher layer is open.
     */
    private void confirmSelection(int x, int y) {
        if (selectedItem != -1) {
            menuIndex = selectedItem + scrollIndex;
            selectedItem = -1;
            handleKey(-5);
        }
    }

    /**
     * Draws a 100 × 16 box framed by a 104 × 20 white one, starting at the vertical center. The
     * text length cycles through length - 3, length - 2 and length - 1 characters; for a
     * 10-character text, that is 7, 8, 9 and then 7 again. rewardText therefore needs at least
     * three characters.
     */
    private final void drawResultOverlay(javax.microedition.lcdui.Graphics g) {
        if (resultShown) {
            g.setColor(16777215);
            g.fillRect(((GameScreen.screenWidth - 100) >> 1) - 2, (GameScreen.screenHeight >> 1) - 2, 104, 20);
            g.setColor(3943975);
            g.fillRect((GameScreen.screenWidth - 100) >> 1, GameScreen.screenHeight >> 1, 100, 16);
            g.setColor(16777215);
            textRenderer.drawCenteredAt(g, rewardText, 0, rewardText.length - 3 + frameCounter, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1);
            frameCounter++;
            if (frameCounter >= 3) {
                frameCounter = 0;
            }
        }
    }

    /**
     * Any confirm key (-6, -5 or keypad 5) closes the message and notifies actionListener once; -7
     * is ignored here.
     */
    private final void handleCloseKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case 53:
                messageOpen = false;
                if (actionListener != null) {
                    actionListener.onEvent(0, 0, null);
                    actionListener = null;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Centers a 120-pixel band 60 pixels above the middle; for a 320-pixel screen, boxY is (320 -
     * 120) / 2 - 60 = 40. handlePointerList places its buttons at the bottom of this same band.
     */
    private final void drawQuestion(javax.microedition.lcdui.Graphics g) {
        int textW = textRenderer.textWidth(questionText);
        int boxY = ((GameScreen.screenHeight - 120) >> 1) - 60;
        drawHeaderBorder(g, boxY, 120);
        g.setColor(16777215);
        int textX = (GameScreen.screenWidth - textW) >> 1;
        textRenderer.drawText(g, questionText, textX, boxY + 13);
        drawButtons(g, 0, boxY, GameScreen.screenWidth, 120, messageText, questionHint);
    }

    /**
     * The first open case wins: the overlay blocks keys, then the pending-confirmation choice,
     * then list keys when listMode is on, then the general keys. drawConfirm clears confirmPending
     * right after calling mmOrder, so the pending branch sees only keys that arrive before the
     * next frame.
     */
    private final void handleConfirmKey(int key) {
        if (resultShown) {
            return;
        }
        if (confirmPending) {
            switch (key) {
                case -7:
                    confirmPending = false;
                    return;
                case -6:
                    dispatchPurchase();
                    confirmPending = false;
                    return;
                default:
                    return;
            }
        }
        if (listMode && handleListKey(key)) {
            return;
        }
        switch (key) {
            // Closing resets list state and notifies the listener; for the revive purchase (type
            // 2), the game menu is shown again with Hero.introText.
            case -7:
                shopOpen = false;
                listMode = false;
                subItems = null;
                subIndex = 0;
                if (actionListener != null) {
                    actionListener.onEvent(0, 0, null);
                    actionListener = null;
                }
                if (actionType == 2) {
                    Game.gameScreen.showMenu(Hero.introText);
                    return;
                }
                return;
            case -6:
                // On platform 2, confirming is allowed only on the last page, as in
                // handleScrollKey.
                if (Game.platformType == 2) {
                    if (textRenderer.pageCount == 0 || scrollOffset >= textRenderer.pageCount - 1) {
                        confirmPending = true;
                        textRenderer.pageCount = 0;
                        scrollOffset = 0;
                        return;
                    }
                    return;
                }
                confirmPending = true;
                textRenderer.pageCount = 0;
                scrollOffset = 0;
                return;
            case -2:
            case 56:
                if (textRenderer.pageCount != 0 && scrollOffset < textRenderer.pageCount - 1) {
                    scrollOffset++;
                    return;
                }
                return;
            case -1:
            case 50:
                if (textRenderer.pageCount != 0 && scrollOffset > 0) {
                    scrollOffset--;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns true for each of the six list keys even when nothing moves, so they never reach the
     * general switch in handleConfirmKey. Keypad 6 and 4 (or -4 and -3) jump by scrollStep pages,
     * with a backward jump clamped at 0. Up and down change subIndex within subItems and reset
     * paging.
     */
    private final boolean handleListKey(int key) {
        switch (key) {
            case -4:
            case 54:
                if (textRenderer.pageCount != 0 && scrollOffset < textRenderer.pageCount - 1) {
                    scrollOffset += scrollStep;
                    return true;
                }
                return true;
            case -3:
            case 52:
                if (textRenderer.pageCount != 0 && scrollOffset - scrollStep >= 0) {
                    scrollOffset -= scrollStep;
                    return true;
                }
                if (textRenderer.pageCount != 0) {
                    scrollOffset = 0;
                    return true;
                }
                return true;
            case -2:
            case 56:
                if (subIndex < subItems.length - 1) {
                    subIndex++;
                    textRenderer.pageCount = 0;
                    scrollOffset = 0;
                    onItemChanged();
                    return true;
                }
                return true;
            case -1:
            case 50:
                if (subIndex > 0) {
                    subIndex--;
                    textRenderer.pageCount = 0;
                    scrollOffset = 0;
                    onItemChanged();
                    return true;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * The low 16 bits of groupMap hold the item's first entry index, and bit 16 marks a second
     * entry, so this returns the first entry's price; groupMap 65539 (3 | 65536) reads entry 3.
     */
    private int getPrice(int index) {
        return prices[groupMap[index] & 65535];
    }

    /**
     * Record layout: a short count, that many shorts, then a short total. An empty store first
     * gets a 2-byte record so that setRecord(1, ...) has a record to replace. Any exception is
     * swallowed, leaving the earlier record as it was.
     */
    private void saveProgress() {
        try {
            javax.microedition.storage.RecordStore rs = javax.microedition.storage.RecordStore.open("smsCount", true);
            if (rs.getRecordCount() == 0) {
                byte[] dummy = new byte[2];
                rs.addRecord(dummy, 0, dummy.length);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(progress.length);
            int length = progress.length;
            for (int i = 0; i < length; i++) {
                dos.writeShort(progress[i]);
            }
            dos.writeShort(totalProgress);
            byte[] data = baos.toByteArray();
            rs.setRecord(1, data, 0, data.length);
            rs.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Indexes like getPrice, through the first entry of the item.
     */
    private int getMaxCount(int index) {
        return maxCounts[groupMap[index] & 65535];
    }

    /**
     * Reads the layout saveProgress writes, and the progress array is resized to the stored count.
     * loadResources calls this after loadItemTable, so saved counters replace the zeroed array. On
     * failure, the values already in memory stay.
     */
    private void loadProgress() {
        try {
            javax.microedition.storage.RecordStore rs = javax.microedition.storage.RecordStore.open("smsCount", true);
            if (rs.getRecordCount() != 0) {
                byte[] record = rs.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                progress = new int[dis.readShort()];
                int length = progress.length;
                for (int i = 0; i < length; i++) {
                    progress[i] = dis.readShort();
                }
                totalProgress = dis.readShort();
                rs.flush();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fetches the eight images by id; every draw and pointer hit test reads them, so this must run
     * first.
     */
    private final void loadImages() {
        ImageBank bank = ImageBank.getInstance();
        background = bank.getImage((short) 229);
        priceSheet = bank.getImage((short) 296);
        itemSheet = bank.getImage((short) 295);
        selectionBox = bank.getImage((short) 294);
        coinIcon = bank.getImage((short) 293);
        cursorIcon = bank.getImage((short) 291);
        iconSheet = bank.getImage((short) 297);
        buttonImage = bank.getImage((short) 292);
    }

    /**
     * Reads two shorts (item count, then group count), then for each item its name, one entry
     * (name, description, max, price), a boolean, and a second entry when the boolean is true. The
     * temporary arrays are sized 2 × itemCount, the most two entries per item allow, then trimmed
     * to idx; for 3 items where only the second has two entries, idx ends at 4 and groupMap is {0,
     * 1 | 65536, 3}. An exception is printed and leaves the fields partly filled.
     */
    private final void loadItemTable() {
        try {
            byte[] rawData = GfxUtil.unpackBytes(GfxUtil.loadBytes("/sms.fs"));
            ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
            DataInputStream dis = new DataInputStream(bais);
            itemCount = dis.readShort();
            groupCount = dis.readShort();
            int extra = itemCount << 1;
            itemNames = new char[itemCount][];
            groupMap = new int[itemCount];
            char[][] names = new char[extra][];
            char[][] descs = new char[extra][];
            int[] maxAmounts = new int[extra];
            int[] entryPrices = new int[extra];
            int idx = 0;
            for (int i = 0; i < itemCount; i++) {
                itemNames[i] = dis.readUTF().toCharArray();
                names[idx] = dis.readUTF().toCharArray();
                descs[idx] = dis.readUTF().toCharArray();
                maxAmounts[idx] = dis.readShort();
                entryPrices[idx] = dis.readShort();
                groupMap[i] = idx;
                idx++;
                if (dis.readBoolean()) {
                    names[idx] = dis.readUTF().toCharArray();
                    descs[idx] = dis.readUTF().toCharArray();
                    maxAmounts[idx] = dis.readShort();
                    entryPrices[idx] = dis.readShort();
                    groupMap[i] |= 65536;
                    idx++;
                }
            }
            progress = new int[itemCount];
            descriptions = new char[idx][];
            System.arraycopy(names, 0, descriptions, 0, idx);
            descTexts = new char[idx][];
            System.arraycopy(descs, 0, descTexts, 0, idx);
            maxCounts = new int[idx];
            System.arraycopy(maxAmounts, 0, maxCounts, 0, idx);
            prices = new int[idx];
            System.arraycopy(entryPrices, 0, prices, 0, idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry 0 opens the unlock list and closes the menu. Entries 2, 3 and 4 refuse with "已经购买了"
     * once their flag is set, entry 6 needs hero.hasSpirit, and the rest go straight to
     * startPurchase through menuOrder.
     */
    private final void activateSelected() {
        GameScreen2 screen = Game.gameScreen;
        switch (menuIndex) {
            case 0:
                setUnlockList();
                mainMenuOpen = false;
                return;
            case 1:
            case 5:
            default:
                startPurchase(menuOrder[menuIndex]);
                return;
            case 2:
                if (exp3xBought) {
                    Game.gameScreen.camera.showText("已经购买了");
                    return;
                } else {
                    startPurchase(menuOrder[menuIndex]);
                    return;
                }
            case 3:
                if (money3xBought) {
                    Game.gameScreen.camera.showText("已经购买了");
                    return;
                } else {
                    startPurchase(menuOrder[menuIndex]);
                    return;
                }
            case 4:
                if (treasureBought) {
                    Game.gameScreen.camera.showText("已经购买了");
                    return;
                } else {
                    startPurchase(menuOrder[menuIndex]);
                    return;
                }
            case 6:
                if (!Game.hero.hasSpirit) {
                    Game.gameScreen.camera.showText("还未开启");
                    return;
                } else {
                    startPurchase(menuOrder[menuIndex]);
                    return;
                }
        }
    }

    /**
     * Types 0 to 7 go to showPayResult; any other type does nothing.
     */
    private final void dispatchPurchase() {
        switch (actionType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                showPayResult();
                return;
            default:
                return;
        }
    }

    private final void onItemChanged() {
    }

    /**
     * Shows the overlay from its first frame. On platform 2, it rebuilds the order name as the
     * item name plus the price hint, and reports the event with a string of "1" followed by the
     * current milliseconds.
     */
    private final void showPayResult() {
        resultShown = true;
        frameCounter = 0;
        if (Game.platformType == 2) {
            payExtra = Game.shareView.cmChannel.getPriceHint(payType);
            setOrderName(new StringBuffer().append(itemNames[selectedIndex]).append(payExtra).toString());
            Game.shareView.cmChannel.onEvent(payType, "1" + System.currentTimeMillis());
        } else if (Game.platformType == 48) {
        }
    }

    private final void grantReward() {
        applyReward();
    }

    public void resetState2() {
    }

    /**
     * Resets the pay task, then on platform 2 maps actionType to payType: 0 to 3, 1 to 4, 2 to 5
     * to 1, and 6 or 7 to 2.
     */
    public final void startPurchase(int actionType) {
        this.actionType = actionType;
        listMode = false;
        Game.payTask.reset();
        String prefix = new String(PointTextLookup.getInstance().getChars((short) 113));
        if (Game.platformType == 2) {
            switch (actionType) {
                case 0:
                    payType = 3;
                    break;
                case 1:
                    payType = 4;
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    payType = 1;
                    break;
                case 6:
                case 7:
                    payType = 2;
                    break;
                default:
                    break;
            }
        }
        switch (actionType) {
            case 0:
                // With the story already bought, type 0 bumps the counter and notifies an
                // unfinished listener; selectedIndex keeps its previous value, and the code below
                // still runs.
                if (storyBought) {
                    Game.addCounter(prefix, 1);
                    if (actionListener != null && !actionListener.isDone()) {
                        actionListener.onEvent(0, 0, null);
                    }
                    break;
                }
                selectedIndex = 0;
                break;
            case 1:
                selectedIndex = 1;
                break;
            case 2:
                selectedIndex = 2;
                break;
            case 3:
                selectedIndex = 3;
                break;
            case 4:
                selectedIndex = 4;
                break;
            case 5:
                selectedIndex = 5;
                break;
            case 6:
                selectedIndex = 6;
                break;
            case 7:
                selectedIndex = 7;
                break;
            default:
                break;
        }
        // Platform 2 opens the confirmation panel; the other platforms show the overlay at once
        // and start the task.
        if (Game.platformType == 2) {
            selectItem(selectedIndex);
        } else {
            showPayResult();
            // The SMS path: the task asks, sends and answers through onMessage/onProgress.
            new Thread(Game.payTask).start();
        }
    }

    /**
     * A release opens the touched menu row only while the main menu is open.
     */
    public final void pointerReleased(int x, int y) {
        if (mainMenuOpen) {
            confirmSelection(x, y);
        }
    }

    /**
     * Grants the goods for actionType and shows a message. Types 0, 5, 6 and 7 set their purchase
     * flags, which saveRecord writes in onMessage right after this runs.
     */
    public final void applyReward() {
        Hero hero = Game.hero;
        GameScreen2 screen = Game.gameScreen;
        String prefix = new String(PointTextLookup.getInstance().getChars((short) 113));
        StringBuffer sb;

        switch (actionType) {
            case 0:
                Game.addCounter(prefix, 1);
                storyBought = true;
                sb = new StringBuffer().append("开启全部剧情，赠送20000金，3个长生丹，3个天香露，3个神仙茶。");
                Game.addCounter("全部剧情", 1);
                screen.camera.showText(sb.toString().toCharArray());
                return;
            case 1:
                hero.addStat(30000);
                screen.camera.showText("获得30000金".toCharArray());
                if (Game.gameScreen.currentLevel != null) {
                    Game.gameScreen.currentLevel.onEvent(200, 0, null);
                }
                Game.addCounter("买钱", 1);
                return;
            // Revive: the hero gains three levels, and recalcStats runs before curHp is set, so HP
            // fills to the new maximum. The message goes to the shooter HUD while in game and to
            // the camera otherwise.
            case 2:
                Game.hero.startBuff(50);
                sb = new StringBuffer();
                hero.levelUp(3);
                hero.recalcStats();
                hero.addStat(5000);
                sb.append("连升3级,");
                sb.append("获得5000金");
                hero.curHp = hero.maxHpCur;
                Game.addCounter("复活一次", 1);
                if (screen.inGame) {
                    Game.shooter.hudState.showText(sb.toString().toCharArray());
                    return;
                }
                screen.camera.showText(sb.toString().toCharArray());
                return;
            case 3:
                hero.spiritStone += 15;
                screen.camera.showText("获得15个真元".toCharArray());
                return;
            case 4:
                hero.giveItem((short) 8, 15, true);
                screen.camera.showText("获得15个神仙茶".toCharArray());
                return;
            case 5:
                Game.addCounter(prefix, 1);
                treasureBought = true;
                showUnlockNotices();
                hero.addStat(10000);
                sb = new StringBuffer().append("开启玄天御宝诀，赠送10000金。");
                screen.camera.showText(sb.toString().toCharArray());
                return;
            case 6:
                exp3xBought = true;
                screen.camera.showText("开启三倍经验".toCharArray());
                return;
            case 7:
                money3xBought = true;
                screen.camera.showText("开启三倍金钱".toCharArray());
                return;
            default:
                return;
        }
    }

    /**
     * Priority order is progress panel, message, shop panel, message box, then main menu; each key
     * reaches at most one handler.
     */
    public final void handleKey(int key) {
        if (!resultShown) {
            if (showingList) {
                handleScrollKey(key);
                return;
            }
            if (messageOpen) {
                handleCloseKey(key);
                return;
            }
            if (shopOpen) {
                handleConfirmKey(key);
                return;
            }
            if (textMode) {
                handleSoftKey(key);
            } else if (mainMenuOpen) {
                handleMainKey(key);
            }
        }
    }

    /**
     * Same priority as handleKey, except that an open message and the shop panel share
     * handlePointerList.
     */
    public final void handlePointer(int x, int y) {
        if (!resultShown) {
            if (showingList) {
                handlePointerMain(x, y);
                return;
            }
            if (messageOpen || shopOpen) {
                handlePointerList(x, y);
                return;
            }
            if (textMode) {
                pressScreen(x, y);
            } else if (mainMenuOpen) {
                handlePointerScroll(x, y);
            }
        }
    }

    /**
     * Adds one to the counter of each flag that is set; applyReward type 5 calls this.
     */
    public void showUnlockNotices() {
        if (treasureBought) {
            Game.addCounter("开启仙锁决", 1);
        }
        if (storyBought) {
            Game.addCounter("全部剧情", 1);
        }
    }

    /**
     * Sets payIndex for mmOrder. Outside listMode, currentText is taken from orderName: on
     * platform 2, setOrderName has just filled it; elsewhere it holds whatever onNotify or
     * setOrderName last stored. Platforms 21 and 6 skip the panel and go straight to the overlay.
     */
    public final void selectItem(int index) {
        pendingIndex = 0;
        selectedIndex = index;
        CmChannel.payIndex = index;
        StringBuffer sb;
        PayTask task;
        if (!listMode) {
            sb = new StringBuffer().append(itemNames[index]);
            if (Game.platformType == 2) {
                payExtra = Game.shareView.cmChannel.getPriceHint(payType);
                setOrderName(sb.append(payExtra).toString());
            } else {
                task = Game.payTask;
                task.appendSent(sb, index, getMaxCount(index) * getPrice(index), progress[index], prices[index]);
            }
            currentText = orderName.toCharArray();
        } else {
            currentText = itemNames[index];
            onItemChanged();
        }
        if (Game.platformType == 21 || Game.platformType == 6) {
            showPayResult();
            return;
        }
        shopOpen = true;
        textRenderer.pageCount = 0;
        scrollOffset = 0;
    }

    /**
     * Hit test for the order-progress panel: the button row at y 234, then the 13 × 19 arrows at
     * (217, 60) for up and (217, 214) for down.
     */
    public final void handlePointerMain(int x, int y) {
        int btnX = 7;
        int btnY = 234;
        int btnW = buttonImage.getWidth();
        int btnH = buttonImage.getHeight();
        if (!checkButtonHit(x, y, btnX, GameScreen.screenWidth - buttonImage.getWidth(), btnY, btnW, btnH)) {
            if (Game.isInRect(x, y, 217, 60, 13, 19)) {
                handleKey(-1);
            } else if (Game.isInRect(x, y, 217, 214, 13, 19)) {
                handleKey(-2);
            }
        }
    }

    /**
     * Loads the first record with data; recordId keeps that record's id so saveRecord overwrites
     * it. recordId is assigned for every id visited, including ones without data.
     */
    public final void loadRecord() {
        try {
            javax.microedition.storage.RecordStore rs = javax.microedition.storage.RecordStore.open("fishflyarpg5", true);
            if (rs.getRecordCount() != 0) {
                javax.microedition.storage.RecordIterator records = rs.enumerate(null, null, false);
                while (records.hasMore()) {
                    byte[] data = rs.getRecord(recordId = records.nextId());
                    if (data != null) {
                        loadState(data);
                        break;
                    }
                }
                rs.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message box has only its button row, at y 228.
     */
    public final void pressScreen(int x, int y) {
        int btnX = 7;
        int btnY = 228;
        int btnW = buttonImage.getWidth();
        int btnH = buttonImage.getHeight();
        checkButtonHit(x, y, btnX, GameScreen.screenWidth - buttonImage.getWidth(), btnY, btnW, btnH);
    }

    /**
     * Writes the 20-byte layout loadState reads. The first save with recordId below 0 adds a
     * record and keeps its id, and later saves replace that record.
     */
    public final void saveRecord() {
        try {
            javax.microedition.storage.RecordStore rs = javax.microedition.storage.RecordStore.open("fishflyarpg5", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(exp3xBought);
            dos.writeBoolean(storyBought);
            dos.writeBoolean(treasureBought);
            dos.writeBoolean(money3xBought);
            dos.writeInt(savedValueL);
            dos.writeInt(savedValueM);
            dos.writeInt(savedValueN);
            dos.writeInt(savedValueO);
            byte[] data = baos.toByteArray();
            if (recordId < 0) {
                recordId = rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(recordId, data, 0, data.length);
            }
            rs.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * While a confirmation is pending, only the buttons at the bottom of the drawQuestion band
     * respond. Otherwise the buttons sit at y 270; in listMode, the 20-pixel arrows at (0, 180)
     * and (220, 180) page back and forward, and the rows at y 108 and y 124 pick subIndex 0 or 1
     * directly.
     */
    public final void handlePointerList(int x, int y) {
        if (confirmPending) {
            int btnW = buttonImage.getWidth();
            int btnH = buttonImage.getHeight();
            int btnX = 2;
            int btnY = ((((GameScreen.screenHeight - 120) >> 1) - 60) + 120) - btnH;
            checkButtonHit(x, y, btnX, GameScreen.screenWidth - buttonImage.getWidth(), btnY, btnW, btnH);
            return;
        }
        int btnX = 7;
        int btnY = 270;
        int btnW = buttonImage.getWidth();
        int btnH = buttonImage.getHeight();
        if (checkButtonHit(x, y, btnX, GameScreen.screenWidth - buttonImage.getWidth(), btnY, btnW, btnH)) {
        } else if (listMode) {
            if (Game.isInRect(x, y, 0, 180, 20, 20)) {
                handleKey(-3);
                return;
            }
            if (Game.isInRect(x, y, 220, 180, 20, 20)) {
                handleKey(-4);
            } else if (Game.isInRect(x, y, 40, 108, 160, 16)) {
                subIndex = 0;
                textRenderer.pageCount = 0;
                scrollOffset = 0;
                onItemChanged();
            } else if (Game.isInRect(x, y, 40, 124, 160, 16)) {
                subIndex = 1;
                textRenderer.pageCount = 0;
                scrollOffset = 0;
                onItemChanged();
            }
        } else if (Game.isInRect(x, y, 217, 60, 13, 19)) {
            handleKey(-1);
        } else if (Game.isInRect(x, y, 217, 214, 13, 19)) {
            handleKey(-2);
        }
    }

    /**
     * itemNameTexts[0] comes from id 94 and entries 1 to 6 from ids 85 to 90. If decoding a label
     * throws, that label and the ones after it stay null, and drawTextButton skips a null label.
     */
    public final void loadResources() {
        PointTextLookup lookup = PointTextLookup.getInstance();
        itemNameTexts = new char[menuSize][];
        for (int i = 1; i < menuSize; i++) {
            itemNameTexts[i] = lookup.getChars((short) (i + 84));
        }
        itemNameTexts[0] = lookup.getChars((short) 94);
        headerText = lookup.getChars((short) 27);
        hintText = lookup.getChars((short) 28);
        textRenderer = TextRenderer.getInstance();
        titleText = lookup.getChars((short) 100);
        rewardText = lookup.getChars((short) 107);
        okText = lookup.getChars((short) 1);
        cancelText = lookup.getChars((short) 2);
        questionText = "是否发送".toCharArray();
        messageText = lookup.getChars((short) 108);
        questionHint = lookup.getChars((short) 109);
        try {
            label1 = new String(PayListener.labelBytes1, "UTF-8").toCharArray();
            label2 = new String(PayListener.labelBytes2, "UTF-8").toCharArray();
            label3 = new String(PayListener.labelBytes3, "UTF-8").toCharArray();
            label4 = new String(PayListener.labelBytes4, "UTF-8").toCharArray();
        } catch (Exception e) {
        }
        // The SMS pay task of the platforms other than 2; this screen is its listener.
        Game.payTask = new PayTask();
        Game.payTask.setup(Game.deviceInfo, Game.display, this, null, 0, 1, 1, 0,
                "sms://10658000", "Order", "Pay by SMS: send one message to buy this item?", null);
        // The item table must load before loadProgress, so that saved counters replace the zeroed
        // array.
        loadImages();
        loadItemTable();
        loadRecord();
        loadProgress();
    }

    /**
     * The camera, then the controller, take the touch first. A hit on the button row dispatches
     * that button's key inside checkButtonHit and then -7, which closes the menu.
     */
    public final void handlePointerScroll(int x, int y) {
        int btnX;
        int btnY;
        if (Game.gameScreen.camera.isActive()) {
            Game.gameScreen.camera.handlePointer(x, y);
        } else if (Game.gameScreen.controller.active) {
            Game.gameScreen.controller.selectListItem(x, y);
        } else {
            btnX = 0;
            btnY = GameScreen.screenHeight - buttonImage.getHeight();
            int btnW = buttonImage.getWidth();
            int btnH = buttonImage.getHeight();
            if (checkButtonHit(x, y, btnX, GameScreen.screenWidth - buttonImage.getWidth(), btnY, btnW, btnH)) {
                handleKey(-7);
                return;
            }
            int panelX = (GameScreen.screenWidth - 360) >> 1;
            int infoX = panelX + 320;
            int bottomY = 15 + coinIcon.getHeight() + 20 + priceSheet.getHeight();
            // Touching the coin-icon area moves the list up one step, stopping at 0; the area
            // grows downward by a quarter of the price sheet height for each step of scrollIndex.
            if (Game.isInRect(x, y, infoX, 15, coinIcon.getWidth(), coinIcon.getHeight() + (scrollIndex * (priceSheet.getHeight() / 4)))) {
                if (scrollIndex > 0) {
                    scrollIndex--;
                }
            }
            // The down area ends at bottomY and stretches upward by (3 - scrollIndex) sevenths of
            // the price sheet; scrollIndex stops at 3.
            if (Game.isInRect(x, y, infoX, bottomY - ((3 - scrollIndex) * (priceSheet.getHeight() / 7)), coinIcon.getWidth(), coinIcon.getHeight() + ((3 - scrollIndex) * (priceSheet.getHeight() / 7)))) {
                if (scrollIndex < 3) {
                    scrollIndex++;
                }
            }
            int itemX = panelX + 20;
            selectedItem = -1;
            // A hit in any row box sets the row from y; y = 150 gives (150 - 15) / 65 = 2, clamped
            // to 3.
            for (int i = 0; i < 4; i++) {
                if (Game.isInRect(x, y, itemX, 15 + (i * 65), selectionBox.getWidth(), selectionBox.getHeight())) {
                    selectedItem = (y - 15) / 65;
                    if (selectedItem >= 3) {
                        selectedItem = 3;
                    }
                }
            }
        }
    }

    /**
     * Disables the game pad while the menu is open; key -7 in handleMainKey turns it back on.
     */
    public final void enterShop() {
        Game.gameScreen.controller.padEnabled = false;
        mainMenuOpen = true;
        menuIndex = 0;
    }

    /**
     * Builds a 32-slot list: nine fixed values, then ids 401 to 423, which fill slots 9 to 31
     * exactly. The controller is marked as closing before the list opens.
     */
    public void setUnlockList() {
        GameScreen2 screen = Game.gameScreen;
        screen.controller.closing = true;
        short[] items = new short[32];
        items[0] = 30;
        items[1] = 2;
        items[2] = 3;
        items[3] = 0;
        items[4] = 1;
        items[5] = 4;
        items[6] = 5;
        items[7] = 6;
        items[8] = 7;
        short index = 9;
        for (short i = 401; i <= 423; i++) {
            items[index++] = i;
        }
        screen.controller.openShop(items);
    }

    /**
     * Used after a failed order: hides the overlay and the panel, then shows text 102.
     */
    public final void showPurchaseMessage() {
        resultShown = false;
        shopOpen = false;
        setMessage(PointTextLookup.getInstance().getChars((short) 102));
    }

    /**
     * True while any layer is open, whether it takes keys or only draws.
     */
    public boolean isOpen() {
        return mainMenuOpen || shopOpen || messageOpen || showingList || textMode;
    }

    /**
     * Runs after each message the task sends: advances and saves the counter, rebuilds the text,
     * takes orderLabel from orderName, and switches to the progress panel at its first page.
     */
    @Override
    public void onProgress(int i, int j, int k) {
        tickProgress(selectedIndex);
        saveProgress();
        StringBuffer buffer = new StringBuffer().append(itemNames[selectedIndex]);
        PayTask task = Game.payTask;
        task.appendSent(buffer, selectedIndex, getMaxCount(selectedIndex)
                * getPrice(selectedIndex), progress[selectedIndex], prices[selectedIndex]);

        orderLabel = orderName.toCharArray();
        resultShown = false;
        shopOpen = false;
        textMode = false;
        showingList = true;
        textRenderer.pageCount = 0;
        scrollOffset = 0;
    }

    /**
     * Code 0 is success: the reward is granted and both stores are saved before text 101 is shown.
     * Code 3 shows s in the message box. Codes 1, 2 and 4 are failures, handled by purchase type;
     * other codes are ignored.
     */
    @Override
    public void onMessage(int i, String s) {
        switch (i) {
            default:
                return;

            case 0:
                resultShown = false;
                showingList = false;
                shopOpen = false;
                textMode = false;
                grantReward();
                saveRecord();
                saveProgress();
                setMessage(PointTextLookup.getInstance().getChars((short) 101));
                return;

            case 3:
                resultShown = false;
                showingList = false;
                shopOpen = false;
                textMode = true;
                orderMessage = s.toCharArray();

                textRenderer.pageCount = 0;
                scrollOffset = 0;
                return;

            case 1:
            case 2:
            case 4:
                // A failed revive closes every layer and returns to the game menu with the failure
                // text; a failed story unlock notifies the listener but leaves it set.
                if (actionType == 2) {
                    mainMenuOpen = false;
                    shopOpen = false;
                    messageOpen = false;
                    showingList = false;
                    textMode = false;
                    Game.gameScreen.showMenu("购买支付失败，请确认您的手机是否禁用了网络功能，您的手机卡是否有足够余额。"
                            + Hero.introText);
                } else if (actionType == 0) {
                    resultShown = false;
                    showingList = false;
                    shopOpen = false;
                    textMode = false;
                    if (actionListener != null) {
                        actionListener.onEvent(0, 0, null);
                    }
                } else {
                    resultShown = false;
                    showingList = false;
                    shopOpen = false;
                    textMode = false;

                    showPurchaseMessage();

                }
                return;
        }
    }

    /**
     * Keeps the last order details for selectItem, onProgress and tickProgress.
     */
    @Override
    public void onNotify(int code, String name, int extra) {
        orderCode = code;
        orderName = name;
        orderExtra = extra;
    }

    public void setOrderName(String name) {
        orderName = name;
    }

    /**
     * Layers are painted in the order menu, message box, shop or message panel, progress panel,
     * then overlay, so several can appear in one frame with the overlay on top.
     */
    public final void draw(javax.microedition.lcdui.Graphics g) {
        if (mainMenuOpen) {
            drawMenu(g);
            if (Game.gameScreen.controller.active) {
                Game.gameScreen.controller.drawMinimap(g);
            }
        }
        if (textMode) {
            drawMessageBox(g);
        }
        if (shopOpen || messageOpen) {
            drawConfirm(g);
        }
        if (showingList) {
            drawScrollPanel(g);
        }
        if (resultShown) {
            drawResultOverlay(g);
        }
    }

    /**
     * The left button sends -6, the right sends -7 and a centered one sends -5, tested in that
     * order, so where areas overlap the left button wins. For a 240-pixel screen and an 80-pixel
     * button, the centered button starts at x 80. Returns true when a key was sent.
     */
    public final boolean checkButtonHit(int x, int y, int button1X, int button2X, int btnY, int btnW, int btnH) {
        if (Game.isInRect(x, y, button1X, btnY, btnW, btnH)) {
            handleKey(-6);
            return true;
        }
        if (Game.isInRect(x, y, button2X, btnY, btnW, btnH)) {
            handleKey(-7);
            return true;
        }
        if (Game.isInRect(x, y, (GameScreen.screenWidth - btnW) >> 1, btnY, btnW, btnH)) {
            handleKey(-5);
            return true;
        }
        return false;
    }

}
