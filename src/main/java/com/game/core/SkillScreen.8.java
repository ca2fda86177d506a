package com.game.core;

import java.io.DataInputStream;

public class SkillScreen {

	char[] promptText;

	int tickCount;

	int frameCounter;

	boolean busy;

	boolean waiting;

	int listCursor;

	int listTop;

	int listCount;

	int pageSize;

	int pageCount;

	int evolutionLevel;

	javax.microedition.lcdui.Image buttonNext;

	javax.microedition.lcdui.Image slotImage;

	javax.microedition.lcdui.Image backButtonImage;

	javax.microedition.lcdui.Image buttonTab9;

	javax.microedition.lcdui.Image tabImageIdle;

	javax.microedition.lcdui.Image tabImageActive;

	javax.microedition.lcdui.Image arrowIcon;

	char[] statLabelK;

	char[] hintText;

	char[] itemName;

	char[] itemDesc;

	char[] itemEffect;

	int equipCount;

	char[] bubbleText;

	int bagIndex;

	int bagCount;

	int mode;

	public String[] labels;

	boolean hasCooldown;

	int cooldownTicks;

	short[] edgeFrom;

	short[] edgeTo;

	byte[] edgeType;

	public int selected;

	boolean inShop;

	boolean tradeOpen;

	short[] itemCodes;

	short[] allItems;

	short[] itemFlags;

	char[][] itemNames;

	short[] itemIds;

	short[] itemCounts;

	int mapHeight;

	int camY;

	int mapScrollX;

	int mapScrollY;

	int mapMaxX;

	int mapHeight2;

	javax.microedition.lcdui.Image backgroundTile;

	int idleTicks;

	boolean autoCraft;

	int animFrame;

	ScriptReader effectPlayer;

	boolean isBlinking;

	int blinkTimer;

	int blinkRate;

	int dialogState;

	int boxX;

	int boxY;

	int boxWidth;

	int boxHeight;

	boolean boxShown;

	javax.microedition.lcdui.Image dpadImage;

	boolean categoryConfirmed;

	char[] hintText1;

	char[] hintText2;

	char[] descText;

	char[] descTextAlt;

	char[] hintText5;

	int cursorIndex2;

	int firstRow;

	char[] detailChars;

	char[] msgBottom;

	int itemPrice;

	private javax.microedition.lcdui.Image dialogFrame;

	private javax.microedition.lcdui.Image fontSmall2;

	private javax.microedition.lcdui.Image countImage;

	private javax.microedition.lcdui.Image cursorImage;

	private javax.microedition.lcdui.Image barImage2;

	private javax.microedition.lcdui.Image dialogArrow;

	private int detailScroll;

	private MenuScreen parentMenu;

	private int dialogIndex;

	private ItemInstance selectedItem;

	private boolean itemChanged;

	private boolean gridFocus;

	private int gridIndex;

	private int ingredientCount;

	private int ingredientTotal;

	private ItemInstance[] ingredients;

	private int[] entryIds;

	private String[] entryNames;

	private int lastBarValue;

	private int selectMode;

	private int animX;

	private int animY;

	private int dialogTicks;

	int frameIndex;

	boolean suspended;

	final byte[] levelCosts = {1, 1, 1, 1, 1, 0x28, 0x28, 0x32, 0x32};

	final String[] elementNames = {
			"\u5929\u4e66", "\u9752\u5143", "\u7384\u5929"
	};

	final int barX;

	final int barY;

	final int panelY;

	final int barHeight;

	final int iconWidth;

	final int colCount;

	final int cellWidth;

	final int cellHeight;

	final int columnHeight;

	final int bottomY2;

	final int gridY;

	final int gap;

	boolean backPressed;

	int mode2;

	final int marginX;

	final int marginY;

	final int frameCount;

	final int borderWidth;

	private boolean drawn;

	final int maxItems;

	int choiceIndex;

	private ItemInstance[] items;

	private boolean detailFocus;

	private int refineMode;

	private int cursorIndex3;

	private int pageOffset;

	int slotRow;

	int slotColumn;

	int contentLeft;

	int[] categoryItems;

	boolean touchEnabled;

	public int touchLevel;

	int listX;

	int listY;

	int listWidth;

	int listRows;

	TextRenderer textRenderer;

	Localizer localizer;

	PopupMenu gameContext;

	ImageLoader imageLoader;

	Layout layout;

	KeyState keys;

	DialogBox dialogBox;

	public void drawHeader(javax.microedition.lcdui.Graphics g, int x, int y) {
		g.drawImage(buttonTab9, x, y, 0);
		int iconX = (Screen.screenWidth >> 1) + x - 54;
		int iconY = y + 8;
		int iconX2 = (Screen.screenWidth >> 1) + x - 24;
		int unitW = countImage.getWidth() / 10;
		if (Game.hero.quickSlotA != null) {
			Game.hero.quickSlotA.template.drawIcon(g, iconX, iconY);
			drawIconGrid(g, Game.hero.quickSlotA.count, countImage, unitW, 0, iconX + 8, iconY + 18);
		}
		if (Game.hero.quickSlotB != null) {
			Game.hero.quickSlotB.template.drawIcon(g, iconX2, iconY);
			drawIconGrid(g, Game.hero.quickSlotB.count, countImage, unitW, 0, iconX2 + 8, iconY + 18);
		}
		int totalMax = Game.hero.maxHp;
		int maxValue = Game.hero.maxMp;
		// Bars are 88 px wide. With hp 30 of 120, fillA = 30*88/120 = 22. Integer division assumes
		// maxHp and maxMp are nonzero.
		int fillA = Game.hero.hp * 88 / totalMax;
		int fillB = Game.hero.mp * 88 / maxValue;
		if (fillA < 0) {
			fillA = 0;
		}
		if (fillA > 88) {
			fillA = 88;
		}
		// The MP bar is clamped only at the top, so negative mp gives a negative width.
		int fillBClamped = fillB > 88 ? 88 : fillB;
		int barH = barImage2.getHeight();
		// lastBarValue trails hp to show recent damage. Zero means it was never set, and a value
		// at or above maxHp is reset, so a full bar draws no white part.
		if (lastBarValue == 0) {
			lastBarValue = Game.hero.hp;
		}
		if (lastBarValue >= Game.hero.maxHp) {
			lastBarValue = Game.hero.hp;
		}
		// the white part shows recent damage and shrinks a little every frame
		if (lastBarValue > Game.hero.hp) {
			g.setColor(16777215);
			g.fillRect(x + 50 + fillA, y + 17, lastBarValue * 88 / Game.hero.maxHp - fillA, barH);
			// Each frame the damage trail shrinks by 15 hp, not pixels, and stops at the current
			// hp.
			lastBarValue -= 15;
			if (lastBarValue < Game.hero.hp) {
				lastBarValue = Game.hero.hp;
			}
		} else {
			lastBarValue = Game.hero.hp;
		}
		// The HP bar colour is picked by fill: below 27 px, below 54 px, or above. Each colour is
		// a different source x in barImage2.
		if (fillA < 27) {
			GfxUtil.drawImageClipped(g, barImage2, x + 50, y + 17, 142, 0, fillA, barH);
		} else if (fillA < 54) {
			GfxUtil.drawImageClipped(g, barImage2, x + 50, y + 17, 88, 0, fillA, barH);
		} else {
			GfxUtil.drawImageClipped(g, barImage2, x + 50, y + 17, 0, 0, fillA, barH);
		}
		GfxUtil.drawImageClipped(g, barImage2, x + 50, y + 29, 169, 0, fillBClamped, barH);
		int fontH = fontSmall2.getWidth() / 10;
		int digits = GfxUtil.digitCount(Game.hero.getLevel());
		// Level text starts 2 px further left for each extra digit, for 1 to 3 digits. A fourth
		// digit would index past the offset table.
		drawRepeated(g, Game.hero.getLevel(), fontSmall2, fontH, 0, x + (new int[]{38, 36, 34})[digits - 1], y + 40);
		if (Game.hero.exp != 0) {
			int bx = x + 47;
			int by = y + 41;
			// The exp line is 145 px at full. With exp 50 of 200, bw = 36. It is drawn as three
			// one-pixel lines in three colours.
			int bw = (int) (Game.hero.exp * 145 / Game.hero.maxExp);
			g.setColor(16776090);
			g.drawLine(bx, by, bx + bw, by);
			int by2 = by + 1;
			g.setColor(15583595);
			g.drawLine(bx, by2, bx + bw, by2);
			int by3 = by2 + 1;
			g.setColor(14061852);
			g.drawLine(bx, by3, bw + bx, by3);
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
		ItemInstance item = Game.hero.findItem(id);
		if (id == 200) {
			tab = 0;
		} else if (item.template.type != 8 && (item.template.type != 10 || id < 507 || id >= 528)) {
			tab = 1;
		}
		refineMode = tab;
		items = getSortedItems(tab);
		// If the id is not in the list, the cursor and page keep their old values.
		for (; index < items.length; index++) {
			if (id == items[index].template.id) {
				cursorIndex3 = index;
				// Pages hold 7 items. Index 15 gives pageOffset 14.
				pageOffset = cursorIndex3 / 7 * 7;
				break;
			}
		}
	}

	public void openShop(short[] codes) {
		mode2 = 9;
		inShop = true;
		itemCodes = codes;
		allItems = codes;
		firstRow = 0;
		cursorIndex2 = 0;
		refreshCurrent();
		if (hintText1 == null) {
			hintText1 = localizer.getText((short) 77);
			descText = localizer.getText((short) 78);
			hintText2 = localizer.getText((short) 79);
			descTextAlt = localizer.getText((short) 80);
			hintText5 = localizer.getText((short) 32);
		}
		detailChars = null;
		msgBottom = null;
		refreshDetail();
	}

	public ItemInstance[] getItemList(boolean flag) {
		cursorIndex3 = 0;
		pageOffset = 0;
		if (flag) {
			items = Game.hero.getItemsByType(8);
		} else {
			items = getRefinableItems(0);
		}
		ItemInstance[] result;
		// Both null and an empty list give null, so callers need only one check.
		if (items == null || items.length == 0) {
			result = null;
		} else {
			loadRecipe(items[cursorIndex3]);
			result = items;
		}
		return result;
	}

	public final void clearItems() {
		int i = 0;
		arrowIcon = imageLoader.loadImage((short) 43);
		buttonNext = imageLoader.loadImage((short) 44);
		statLabelK = localizer.getText((short) 74);
		hintText = localizer.getText((short) 158);
		DataInputStream stream;
		try {
			// Minimap data layout: two bytes, a node count, then per node a map id, an x, a y and
			// a UTF name. After that come an edge count and per edge two shorts and a type byte.
			stream = GfxUtil.openResource("/minimap");
			mapHeight = stream.readByte();
			camY = stream.readByte();
			short count = stream.readShort();
			itemFlags = new short[count];
			itemIds = new short[count];
			itemCounts = new short[count];
			itemNames = new char[count][];
			for (int n = 0; n < count; n++) {
				itemFlags[n] = stream.readShort();
				short widthValue = stream.readShort();
				short heightValue = stream.readShort();
				itemNames[n] = stream.readUTF().toCharArray();
				itemIds[n] = widthValue;
				itemCounts[n] = heightValue;
				if (mapMaxX < widthValue) {
					mapMaxX = widthValue;
				}
				if (mapHeight2 < heightValue) {
					mapHeight2 = heightValue;
				}
			}
			// Adds a 20 px margin past the farthest node. mapMaxX and mapHeight2 are not reset, so
			// loading again grows them from the old maximum.
			mapMaxX += 20;
			mapHeight2 += 20;
			short edgeCount = stream.readShort();
			edgeFrom = new short[edgeCount];
			edgeTo = new short[edgeCount];
			edgeType = new byte[edgeCount];
			for (; i < edgeCount; i++) {
				edgeFrom[i] = stream.readShort();
				edgeTo[i] = stream.readShort();
				edgeType[i] = stream.readByte();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			// The stream stays open on this path.
			return;
		}
		try {
			stream.close();
		} catch (Exception e1) {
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

	/**
	 * value is not used. Only the cooldown is kept.
	 */
	public final void setPendingChoice(int cooldown, int value) {
		hasCooldown = true;
		cooldownTicks = cooldown;
	}

	public void showInsufficientEnergy(String text) {
		StringBuffer buffer = new StringBuffer("\u771f\u5143\u4e0d\u8db3\uff0c").append(text);
		dialogBox.show(buffer.toString());
	}

	public final void drawMinimap(javax.microedition.lcdui.Graphics g) {
		// Centres a box of bagCount by bagIndex on the screen. The shift binds after the
		// subtraction.
		int x = Screen.screenWidth - bagCount >> 1;
		int y = Screen.screenHeight - bagIndex >> 1;
		drawTextBox(g, bubbleText, x - 8, y);
	}

	void startAction(short id) {
		selectItemById(id);
		loadSlotDetails(items[cursorIndex3]);
		detailFocus = false;
		Game.gameScreen.needsRepaint = true;
		backPressed = true;
		mode2 = 3;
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

	/**
	 * Opens a script resource and reads its header: one skipped short, then the command count.
	 * Running starts at command 0.
	 */
	public final void loadScript(String name) {
		autoCraft = true;
		byte[] data = GfxUtil.readResource("/scripts/" + name);
		effectPlayer = new ScriptReader(data);
		effectPlayer.readShort();
		// number of script commands to run
		blinkTimer = effectPlayer.readShort();
		blinkRate = 0;
	}

	void drawBackground(javax.microedition.lcdui.Graphics g) {
		for (int i = 0; i < 10; i++) {
			g.drawImage(backgroundTile, backgroundTile.getWidth() * i, 0, 0);
		}
	}

	void openRefine(short id) {
		// getItemList runs twice here, and each call resets the cursor and reloads the first
		// recipe.
		if (getItemList(false) != null && getItemList(false).length != 0) {
			drawn = false;
			selectedItem = Game.hero.findItem(id);
			Game.gameScreen.needsRepaint = true;
			backPressed = true;
			mode2 = 8;
		} else {
			dialogBox.show("\u6ca1\u6709\u6dec\u70bc\u7269\u54c1\uff0c\u65e0\u6cd5\u6dec\u70bc");
		}
	}

	public boolean handleDpadTouch(int x, int y) {
		boolean handled;
		// Touch controls react only when touch is on and touchLevel is at least 3. Otherwise the
		// point is reported as not handled.
		if (touchEnabled && touchLevel >= 3) {
			int size = dpadImage.getWidth() + 10;
			// The fire button is a square centred 55 px in from the bottom-right corner, 10 px
			// larger than its image.
			if (Game.isInRect(x, y, Screen.screenWidth - 55 - (size >> 1), Screen.screenHeight - 55 - (size >> 1), size, size)) {
				keys.reset();
				Game.gameScreen.simulateKey(-5, 1);
				handled = true;
			} else {
				int padTop = Screen.screenHeight - 70 - 70;
				if (!Game.isInRect(x, y, 20, padTop, 140, 140)) {
					handled = false;
				} else {
					// the pad is split into four triangles by its diagonals
					if (x - 20 >= y - padTop && 160 - x >= y - padTop) {
						keys.reset();
						Game.gameScreen.simulateKey(-1, 1);
					} else if (x - 20 >= y - padTop) {
						keys.reset();
						Game.gameScreen.simulateKey(-4, 1);
					} else if (x - 20 < y - padTop && 160 - x >= y - padTop) {
						keys.reset();
						Game.gameScreen.simulateKey(-3, 1);
					} else if (x - 20 <= y - padTop && 160 - x <= y - padTop) {
						keys.reset();
						Game.gameScreen.simulateKey(-2, 1);
					}
					handled = true;
				}
			}
		} else {
			handled = false;
		}
		return handled;
	}

	public void resume() {
		suspended = false;
		idleTicks = 0;
	}

	public void loadItemGroup(int group) {
		cursorIndex3 = 0;
		pageOffset = 0;
		items = getSortedItems(group);
		// An empty group clears the ingredient state and sends the parent menu back to state 2.
		if (items == null) {
			ingredientCount = 0;
			ingredientTotal = 0;
			ingredients = null;
			entryIds = null;
			entryNames = null;
			parentMenu.state = 2;
			parentMenu.refresh();
		} else {
			loadSlotDetails(items[cursorIndex3]);
		}
	}

	public final void onPointerPressed(int x, int y) {
		handleBackTouch(x, y);
		if (!backPressed) {
			onTopLevelPointer(x, y);
		} else if (gameContext.isOpen()) {
			gameContext.onPointer(x, y);
		} else if (categoryConfirmed) {
			onCategoryPointer(x, y);
		} else if (dialogBox.isVisible()) {
			dialogBox.onPointer(x, y);
		} else {
			onPagePointer(x, y);
		}
	}

	public void paint(javax.microedition.lcdui.Graphics g) {
		if (!backPressed) {
			paintScreen(g);
		} else {
			paintTitle(g);

			switch (mode2) {
				case 0:
					drawRefinePanel(g);
					break;
				case 1:
					drawSlotGrid(g);
					break;
				case 2:
					drawMainPanel(g);
					break;
				case 3:
					drawItemGrid(g);
					break;
				case 4:
					drawItemLists(g);
					break;
				case 5:
					drawSkillTree(g);
					break;
				case 6:
					drawOptions(g);
					break;
				case 7:
					drawMenuTabs(g);
					break;
				case 8:
					drawItemInfo(g);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Resets the per-page state for the current mode2 before that page is shown.
	 */
	public final void confirmRefine() {
		switch (mode2) {
			case 0:

				loadPlayerTexts();
				break;
			case 1:

				itemChanged = true;
				selectedItem = null;
				itemName = null;
				itemDesc = null;
				itemEffect = null;
				detailScroll = 0;
				textRenderer.resetScroll();
				bagIndexHolder(0);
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
				readPlayerInfo();
				break;
			case 5:

				keys.reset();
				keys.clear();
				evolutionLevel = EvolutionSystem.getInstance().getLevel();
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

	public void onKeyPressed2(int key) {
		if (!backPressed) {
			switch (key) {
				case -7: {
					inShop = false;
					tradeOpen = false;
					if (Game.gameScreen.sceneManager != null) {
						Game.gameScreen.sceneManager.change(100, 0, null);
					}
				}
				break;
				case -6:
				case -5:
				case 53: {
					backPressed = true;
					detailChars = null;
					msgBottom = null;
					refreshDetail();
				}
				break;
				case -4:
				case -3:
				case 52:
				case 54: {
					// switch between the buy and the sell tab
					if (mode2 == 9) {
						mode2 = 10;
						rebuildRefinableList();
					} else {
						mode2 = 9;
						openShop(allItems);
					}
					firstRow = 0;
					cursorIndex2 = 0;
					detailChars = null;
					msgBottom = null;
					refreshDetail();
				}
				break;
				default:
					break;
			}
		} else if (gameContext.isOpen()) {
			gameContext.onKey(key);
		} else if (categoryConfirmed) {
			handleKeyAction2(key);
		} else if (dialogBox.isVisible()) {
			dialogBox.onKey(key);
		} else {
			handleKeyNoop(key);
		}
	}

	public void drawShop(javax.microedition.lcdui.Graphics g) {
		drawFrame(g, 9);
		int left = contentLeft + 22;
		int right = Screen.screenWidth - left - 64;
		drawTab(g, left, 42, 64);
		drawTab(g, right, 42, 64);
		g.setColor(2119086);
		javax.microedition.lcdui.Image tabImage;
		if (backPressed) {
			tabImage = this.tabImageActive;
		} else {
			tabImage = tabImageIdle;
		}
		if (mode2 == 9) {
			g.drawImage(tabImage, left + 8, 51, 0);
		} else {
			g.drawImage(tabImage, right + 8, 51, 0);
		}
		TextRenderer renderer = this.textRenderer;
		right += 8;
		renderer.drawString(g, "\u5356\u51fa", (tabImageIdle.getWidth() >> 1) + right, 51, 17);
		this.textRenderer.drawString(g, "\u4e70\u5165", (tabImageIdle.getWidth() >> 1) + (left + 8), 51, 17);
		int gridLeft = contentLeft + 33;
		int row = 0;
		this.textRenderer.drawScrollBar(g, gridLeft + 180 - 5, 83, 102, firstRow, itemCodes.length);
		int digitW = fontSmall2.getWidth() / 10;
		int index = cursorIndex2 * 6;
		int column = 0;
		int cellX = gridLeft;
		int cellY = 83;
		// four rows of six cells starting at the top visible row
		for (; index < cursorIndex2 * 6 + 24; index++) {
			g.drawImage(slotImage, cellX, cellY, 0);
			if (itemCodes.length != 0 && index < itemCodes.length) {
				Game.getItemTemplate(itemCodes[index]).drawIcon(g, cellX + 1, cellY + 1);
				if (mode2 == 10) {
					int count = Game.hero.countItem(itemCodes[index]);
					if (count > 1) {
						// The dark patch under the count is sized for one or two digits. Counts of
						// 100 and over overflow it.
						int labelW = (count / 10 >= 1 ? 2 : 1) * (countImage.getWidth() / 10 + 1);
						g.setColor(0);
						g.fillRect(cellX + 18 - labelW, cellY + 11, labelW, countImage.getHeight() + 2);
						GfxUtil.drawNumber(g, count, countImage, digitW, 0, cellX + 18, cellY + 12);
					}
				}
			}
			// In this method firstRow holds the cursor cell index, and cursorIndex2 holds the top
			// row.
			if (backPressed && firstRow == index) {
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
		if (msgBottom != null) {
			g.setColor(10640858);
			this.textRenderer.drawChars(g, msgBottom, left + 5, 207);
			int priceX = contentLeft + 158;
			this.textRenderer.drawChars(g, hintText5, priceX - 16, 207);
			this.textRenderer.drawNumber(g, itemPrice, priceX + 32, 207);
		}
		if (detailChars != null) {
			g.setColor(15038212);
			this.textRenderer.drawWrapped(g, detailChars, left + 5, 225, 188);
		}
		if (categoryConfirmed) {
			drawCategoryPopup(g);
		}
		drawCloseButton(g);
		drawSoftKeys(g);
	}

	public boolean handleBackTouch(int x, int y) {
		int width = backButtonImage.getWidth();
		int height = backButtonImage.getHeight() + 4;
		boolean handled;
		// The back hit box sits at the right edge, one box height down, where the box is the
		// button height plus 4.
		if (Game.isInRect(x, y, Screen.screenWidth - width, height << 1, width, height)) {
			Game.gameScreen.simulateKey(-7, 0);
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	// scrolls the minimap so that the current map is in the middle of the screen
	public final void centerMinimap() {
		int mapId = Game.tileMap.id;
		int length = itemFlags.length;
		int i = 0;
		while (i < length) {
			if (itemFlags[i] != mapId) {
				i++;
				continue;
			}
			mapScrollX = itemIds[i] - (Screen.screenWidth >> 1);
			if (mapScrollX < 0) {
				mapScrollX = 0;
			}
			mapScrollY = itemCounts[i] - (Screen.screenHeight >> 1);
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

	public void drawEffectSprites(javax.microedition.lcdui.Graphics g) {
		if (labels != null) {
			dialogTicks++;
			// When drawDialog reports a line finished, the next label is shown. After the last
			// one, keys are cleared and labels set to null, which ends the dialog.
			if (drawDialog(g, dialogFrame, dialogArrow, labels[dialogIndex], 143, 159, 190)) {
				if (dialogIndex < labels.length - 1) {
					dialogTicks = 0;
					dialogIndex++;
				} else {
					keys.reset();
					keys.clear();
					labels = null;
				}
			}
		}
	}

	/**
	 * Returns true when the key is swallowed by the running script. Back (-7) is never swallowed
	 * here, and with no matching script state the key is passed on.
	 */
	public boolean consumeKey(int key) {
		boolean consumed = true;
		if (key != -7) {
  switch (dialogState) {
  case 8:
   consumed = false;
   break;
  case 203:
   // State 203 waits for fire or 5 to close the message box, then lets the script continue.
   if (key == -5 || key == 53) {
    dialogBox.dismiss();
    isBlinking = false;
    blinkRate++;
   }
   break;
  case 204:
   // Under state 204 only the key matching animFrame resumes the script (0 up, 1 down, 2 left, 3
   // right, 10 fire, 11 fire or left soft key, 12 right soft key). The key is then passed on so
   // the game still acts on it, and the key buffer is replaced with an empty one.
   if (animFrame == 0 && (key == -1 || key == 50)) {
    Game.gameScreen.keyBuffer = new int[100];
    isBlinking = false;
    blinkRate++;
    consumed = false;
   } else if (animFrame == 1 && (key == -2 || key == 56)) {
    Game.gameScreen.keyBuffer = new int[100];
    isBlinking = false;
    blinkRate++;
    consumed = false;
   } else if (animFrame == 2 && (key == -3 || key == 52)) {
    Game.gameScreen.keyBuffer = new int[100];
    isBlinking = false;
    blinkRate++;
    consumed = false;
   } else if (animFrame == 3 && (key == -4 || key == 54)) {
    Game.gameScreen.keyBuffer = new int[100];
    isBlinking = false;
    blinkRate++;
    consumed = false;
   } else if (animFrame == 10 && (key == -5 || key == 53)) {
    Game.gameScreen.keyBuffer = new int[100];
    isBlinking = false;
    blinkRate++;
    consumed = false;
   } else if (animFrame == 11 && (key == -5 || key == 53 || key == -6)) {
    Game.gameScreen.keyBuffer = new int[100];
    isBlinking = false;
    blinkRate++;
    consumed = false;
   } else if (animFrame == 12 && key == -7) {
    Game.gameScreen.keyBuffer = new int[100];
    isBlinking = false;
    blinkRate++;
    consumed = false;
   }
   break;
  default:
   consumed = false;
  }
		}
		return consumed;
	}

	/**
	 * Mode 3 and modes above 7 do not set backPressed here.
	 */
	public final void enterState() {
		switch (mode2) {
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
		if (Game.isInRect(x, y, listX, listY, listWidth, listRows * 21)) {
			index = (y - listY) / 21;
			// A tap on or below the last row is clamped to the last row.
			if (index >= listRows - 1) {
				index = listRows - 1;
			}
		} else {
			index = -1;
		}
		if (index != -1) {
			// a second tap on the selected row confirms it
			if (index == equipCount) {
				Game.gameScreen.keyPressed(-5);
			} else {
				equipCount = index;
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
	 * Runs script commands from blinkRate up to blinkTimer; each command is a short that is read
	 * and skipped, then an opcode byte kept in dialogState so consumeKey can check it. When a
	 * command sets isBlinking the loop returns without advancing blinkRate, and the key handler
	 * advances it instead.
	 */
	public void runScript() {
		if (autoCraft && !isBlinking) {
			while (blinkRate < blinkTimer) {
				effectPlayer.readShort();
				dialogState = effectPlayer.readByte() & 0xFF;
				switch (dialogState) {
					case 200: {
						handleResult();
					}
					break;
					case 201: {
						readStats();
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
						completeRefine();
					}
					break;
					case 8: {
						readPlayerStats();
					}
					break;
					default:
						break;
				}
				// a command may stop the script until the player reacts
				if (isBlinking) {
					return;
				}
				++blinkRate;
			}
			// Reached only once every command has run without a pause.
			resetRefineState();
		}
	}
}
