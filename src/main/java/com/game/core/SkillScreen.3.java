package com.game.core;

// Skill and refine screen: item list, item detail panel, dialog box and refine flow.
public class SkillScreen {
	public int lastSelectedIndex;
	boolean backPressed;
	Quest[] bagSlots;
	Quest[] equipSlots;
	int cursorIndex;
	int itemCount;
	int dragX;
	int dragY;
	private ItemInstance[] items; // Item list shown on the screen.
	private String[] itemLines;
	private int pageOffset; // Index where the visible window starts.
	public boolean busy2; // Whether refine is running.
	private int refineMode;
	private boolean categoryConfirmed;

	int mode2;
	public int selected; // Selected category index.
	public String[] itemLines2;
	boolean actionOpen;
	char[] labelChars;
	char[] extraLabelA; // Optional header line of the text box.
	private boolean detailFocus;
	private int cursorIndex3; // Selected index in the item list.

	int bagIndex;
	final int maxItems;
	int bagCount;
	int cursorRow;
	int offsetX;
	final short[] itemIds;

	int camX;
	int camY;
	int mapMaxX;
	int mapHeight2;

	ByteReader effectPlayer;
	private ItemInstance[] ingredients; // Base item ingredients list.
	private int ingredientCount; // Number of ingredient types.
	private int[] entryIds; // Required quantity per ingredient.
	private int[] curCounts; // Current quantity per ingredient (player inventory).
	private String[] entryNames; // Display names for ingredient entries.
	int[] skillCosts; // Progress costs per refine step.
	private int craftLevel; // Energy cost of the refine.
	private int pending;
	int borderX1;
	int borderY1;
	int altX;
	int altY;
	int equipCountA;
	int equipCountB;
	int dropCount;
	int listRows;
	int equipCount; // Selected row in the text box.

	public int displayMode;
	int boxX;
	int boxY;
	int boxWidth;
	int boxHeight;
	boolean boxShown;
	boolean isBlinking;

	private ItemInstance craftItem;

	javax.microedition.lcdui.Image barImage;
	javax.microedition.lcdui.Image arrowImage;
	private javax.microedition.lcdui.Image arrowImage2;
	private javax.microedition.lcdui.Image fontSmall;
	private javax.microedition.lcdui.Image fontLarge;
	private javax.microedition.lcdui.Image countImage; // Item count digits.
	private javax.microedition.lcdui.Image iconFrame; // Equipped item frame icon.
	private javax.microedition.lcdui.Image panelBg;
	javax.microedition.lcdui.Image gaugeFrame; // Orb gauge frame image.
	javax.microedition.lcdui.Image buttonSprite2;
	javax.microedition.lcdui.Image centerRingAlt;
	javax.microedition.lcdui.Image buttonIcon;
	javax.microedition.lcdui.Image buttonIcon2;
	javax.microedition.lcdui.Image fillImage; // Gauge fill image.

	int animFrame;
	private int cursorTargetX;
	private javax.microedition.lcdui.Image[] levelBars;
	private AnimatedSprite bgLayerA, bgLayerB, bgLayerC, bgLayerBase, fontBody;
	int animSpeed;
	int animStart;
	int animEnd;
	int animDelay;
	private String[] lines;
	private int lineCount;

	private int animTick; // Dialog animation step.
	FontRenderer textRenderer;
	ImageBank imageLoader; // Shared image loader.
	Pausable controller;
	KeyState keys;
	DialogView dialogBox;

	/**
	 * The reads must follow the stream order, a string then a short. Swapping them would misread
	 * every later field.
	 */
	private final void readMessage() {
		String msg = effectPlayer.readString();
		short once = effectPlayer.readShort();
		dialogBox.show(msg);
		dialogBox.scrollY = once;
		isBlinking = true;
	}

	// Draw the orb and action buttons in the bottom-right corner.
	private void drawOrb(javax.microedition.lcdui.Graphics g) {
		int x = GameScreen.screenWidth - 50;
		int y = GameScreen.screenHeight - 145;

		int w = gaugeFrame.getWidth();
		int h = gaugeFrame.getHeight();
		g.drawImage(buttonIcon, x - 7, y - 7, 0);
		if (Game.hero.gaugeShown) {
			if (Game.hero.gaugeFill < 100) {
				// The fill grows from the bottom. With h 40 and gaugeFill 25, p is 10 and only the
				// lowest 10 rows of fillImage are drawn. From 100 upward only the frame is drawn.
				int p = Game.hero.gaugeFill * h / 100;
				g.drawImage(gaugeFrame, x, y, 0);
				GfxUtil.drawImageClipped(g, fillImage, x, y + h - p, 0, h - p, w, p);
			} else {
				g.drawImage(gaugeFrame, x, y, 0);
			}
		}

		if (lastSelectedIndex == 0) {
			g.drawImage(buttonSprite2, GameScreen.screenWidth - 140, GameScreen.screenHeight - 140, 0);
		} else {
			g.drawImage(centerRingAlt, GameScreen.screenWidth - 135, GameScreen.screenHeight - 135, 0);
		}
		// In displayMode 0 both button positions are reset to the default corner every frame.
		// Other modes keep whatever positions were stored last.
		if (displayMode == 0) {
			borderX1 = GameScreen.screenWidth - 160;
			borderY1 = GameScreen.screenHeight - buttonIcon.getHeight() - 5;
			altX = GameScreen.screenWidth - 160;
			altY = GameScreen.screenHeight - buttonIcon.getHeight() - 5;
		} else {
			g.drawImage(buttonIcon, altX, altY, 0);
			g.drawImage(buttonIcon, altX - buttonIcon.getWidth() - 5, altY, 0);
		}
		g.drawImage(buttonIcon, borderX1, borderY1, 0);
		g.drawImage(buttonIcon, borderX1 - buttonIcon.getWidth() - 5, borderY1, 0);
		int mode = Game.hero.skillSet;
		// The icon sheet holds six equal columns, two per skill set, so skillSet is expected to be
		// 0..2. The left button uses column 2*mode and the right one 2*mode+1.
		int iconW = buttonIcon2.getWidth() / 6;
		int iconH = buttonIcon2.getHeight();

		if (displayMode != 1) {
			int x2 = GameScreen.screenWidth - 160 + 7;
			int y2 = GameScreen.screenHeight - buttonIcon.getHeight() - 5 + 7;
			if (!ScriptRunner.enabled && mode == 0) {
				// 右侧
				GfxUtil.drawImageClipped(g, fillImage, x2, y2, iconW * (mode * 2 + 1), 0, iconW, iconH);
				// 左侧
				GfxUtil.drawImageClipped(g, fillImage, x2 - buttonIcon.getWidth() - 5, y2, iconW * (mode * 2), 0, iconW,
						iconH);
			} else {
				if (Game.hero.skillLearned[0]) {
					GfxUtil.drawImageClipped(g, buttonIcon2, x2, y2, iconW * (mode * 2), 0, iconW, iconH);
				} else {
					GfxUtil.drawImageClipped(g, buttonIcon2, x2, y2, iconW * (mode * 2), 0, iconW, iconH);
					GfxUtil.drawImageClipped(g, fillImage, x2, y2, 0, 0, iconW, iconH);
				}

				if (Game.hero.skillLearned[6]) {
					GfxUtil.drawImageClipped(g, buttonIcon2, x2 - buttonIcon.getWidth() - 5, y2, iconW * (mode * 2 + 1), 0,
							iconW, iconH);
				} else {
					GfxUtil.drawImageClipped(g, buttonIcon2, x2 - buttonIcon.getWidth() - 5, y2, iconW * (mode * 2 + 1), 0,
							iconW, iconH);
					GfxUtil.drawImageClipped(g, fillImage, x2 - buttonIcon.getWidth() - 5, y2, 0, 0, iconW, iconH);
				}

				if (Game.hero.cooldownA != 0) {
					// The overlay height scales cooldown to the icon. With iconH 30, cooldown 5
					// and max 10, the top-down shade is 15 pixels. The max value must be nonzero
					// whenever the cooldown is nonzero.
					int temp2 = Game.hero.cooldownA * iconH / Game.hero.maxCooldownA();
					GfxUtil.drawImageClipped(g, fillImage, x2, y2 + (iconH - temp2), 0, iconH - temp2, iconW, temp2);
				}
				if (Game.hero.cooldownB != 0) {
					int temp3 = Game.hero.cooldownB * iconH / Game.hero.maxCooldownB();
					GfxUtil.drawImageClipped(g, fillImage, x2 - buttonIcon.getWidth() - 5, y2 + (iconH - temp3), 0,
							iconH - temp3, iconW, temp3);
				}

			}
		}
	}

	/**
	 * There are four shorts in stream order: x, y, width, height.
	 */
	private final void readStats() {
		boxX = effectPlayer.readShort();
		boxY = effectPlayer.readShort();
		boxWidth = effectPlayer.readShort();
		boxHeight = effectPlayer.readShort();
		boxShown = true;
	}

	final byte[] levelCosts = { 1, 1, 1, 1, 1, 40, 40, 50, 50 };
	final String[] elementNames = { "天书", "青元", "玄天" }; // Element names for skill unlock messages.
	final int barX;
	final int panelY;
	final int barHeight;

	private final void handleResult() {
		// The id is read before the dialog resets, keeping the stream order. Ids 0, 2, 3 and 4
		// select refine modes 3, 4, 5 and 2. Id 41 only sets the flag, and any other id just
		// resets the dialog.
		short id = effectPlayer.readShort();
		dialogBox.reset();
		switch (id) {
		case 0:
			controller.onHide();
			mode2 = 3;

			confirmRefine();
			backPressed = true;
			break;

		case 2:
			controller.onHide();
			mode2 = 4;

			confirmRefine();
			backPressed = true;
			break;

		case 3:
			controller.onHide();
			mode2 = 5;

			confirmRefine();
			backPressed = true;
			// Only mode 5 also resets state, then shifts the camera 50 pixels right.
			resetState();
			camX += 50;

			break;
		case 4:
			controller.onHide();
			mode2 = 2;

			confirmRefine();
			backPressed = true;
			break;
		case 41:
			categoryConfirmed = true;
			break;
		}
	}

	private void readPlayerStats() {
		isBlinking = true;
		animFrame = effectPlayer.readShort();
		animSpeed = effectPlayer.readShort();
		animStart = effectPlayer.readShort();
		animEnd = effectPlayer.readShort();
		animDelay = effectPlayer.readShort();

	}

	/**
	 * The field order must match the stream exactly: title, text, image id, one byte for the type,
	 * then a boolean.
	 */
	private void readPlayerInfo() {
		isBlinking = true;
		GameScreen2 gs = Game.gameScreen;
		gs.titleChars = effectPlayer.readString().toCharArray();
		gs.textChars = effectPlayer.readString().toCharArray();
		gs.imageId = effectPlayer.readShort();
		gs.imageType = (short) effectPlayer.readByte();
		gs.enabled = effectPlayer.readBoolean();
		gs.refresh();
		gs.keys.reset();

	}

	private final void handleScroll() {

		if (keys.isPressed(10) || keys.isPressed(4)) {
			camX -= 10;
			if (camX < 0) {
				camX = 0;
			}
		}
		if ((keys.isPressed(12) || keys.isPressed(6)) && mapMaxX > GameScreen.screenWidth) {
			camX += 10;
			// Right scrolling stops 20 pixels past the map edge and down scrolling stops 80 past
			// it. Scrolling only happens when the map is larger than the screen.
			if (camX > mapMaxX - GameScreen.screenWidth + 20) {
				camX = mapMaxX - GameScreen.screenWidth + 20;
			}
		}
		if (keys.isPressed(11) || keys.isPressed(2)) {
			camY -= 10;
			if (camY < 0) {
				camY = 0;
			}
		}
		if ((keys.isPressed(13) || keys.isPressed(8)) && mapHeight2 > GameScreen.screenHeight) {
			camY += 10;
			if (camY > mapHeight2 - GameScreen.screenHeight + 80) {
				camY = mapHeight2 - GameScreen.screenHeight + 80;
			}
		}
	}

	private void loadImages() {
		buttonSprite2 = imageLoader.getImage((short) 286);
		centerRingAlt = imageLoader.getImage((short) 285);
		buttonIcon = imageLoader.getImage((short) 287);
		buttonIcon2 = imageLoader.getImage((short) 288);
		fillImage = imageLoader.getImage((short) 289);
		gaugeFrame = imageLoader.getImage((short) 290);
	}

	private void startRefine() {
		int mp = Game.hero.energy;
		// The refine needs at least twice craftLevel in energy but only craftLevel is subtracted
		// below: with craftLevel 15, energy 30 passes and ends at 15, while energy 29 shows the
		// message.
		if (mp < craftLevel << 1) {
			showInsufficientEnergy("无法炼化");
		} else {
			busy2 = true;
			this.pending = 0;
			if (refineMode == 0) {
				bgLayerBase.animId = 3;
				bgLayerBase.reset();
				bgLayerC.reset();
				bgLayerA.animId = 1;
				bgLayerA.reset();
			} else {
				fontBody.reset();
			}
			// Ingredients are removed and energy charged before base.use(), so a failure inside
			// use() still leaves them spent.
			ItemInstance base = items[cursorIndex3];
			int comp = ingredients.length;

			// Each ingredient type removes its own required quantity, entryIds[ci], so loadRecipe
			// must have filled ingredients and entryIds with matching lengths first.
			for (int ci = 0; ci < comp; ci++) {

				Game.hero.removeItem(ingredients[ci].template.id, entryIds[ci], false);
			}
			Game.hero.energy -= this.craftLevel;
			base.use();
			if (base.template.equipState == 10 && craftItem.template.equipState != 8) {

				Game.hero.applyItem(base.getType());

			}
		}
	}

	/**
	 * itemLines entries are '|'-separated and only the first field is used. The level shown cycles
	 * 1 to 3 with i, so i = 4 gives level 2.
	 */
	private String getSkillName(int i, boolean flag) {
		String[] localization = GfxUtil.splitString(itemLines[i], '|');
		return flag ? new StringBuffer(localization[0]).append("等级").append((i % 3 + 1)).toString()
				: new StringBuffer(localization[0]).toString();
	}

	private void loadRecipe(ItemInstance item) {
		if (item.template.equipState == 10) {
			loadSlotDetails(item);
			buildCraftPreview(item);
		} else if (item.template.equipState == 7) {
			craftLevel = 0;
			ingredientCount = 0;
			ingredients = null;
			entryIds = null;
			entryNames = null;
			lines = null;
			lineCount = 0;
		} else {
			if (refineMode == 0) {
				// The animation id depends on the item level, so this expects level to be at most
				// 10 to keep the id non-negative.
				bgLayerB.animId = (short) (10 - items[cursorIndex3].level);
				bgLayerB.reset();
				bgLayerA.animId = 0;
				bgLayerA.reset();
			}
			// The stat array layout is: [0] energy cost, [1] ingredient count, then one pair per
			// ingredient, template id at 2+2i and quantity at 3+2i. Two ingredients give a length
			// of 6.
			int[] stats = item.getStatArray();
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
				StringBuffer sd = new StringBuffer().append(ingredients[ei].template.nameChars);
				entryNames[ei] = sd.toString();
			}

			buildItemDetail(items[cursorIndex3]);
			int total = items[cursorIndex3].getCooldown();
			// The cost steps are about a third of total, rounded up only when total % 3 == 2. For
			// total 8, steps is 3 and the costs are 3,3,3,2,2,2,1,1. For total 4, steps is 1 and
			// the costs are 3,2,1,1.
			int steps;
			if (total % 3 == 2) {
				steps = (total + 1) / 3;
			} else {
				steps = total / 3;
			}
			// For total 0 or 1, steps would be 0 and the division below would throw, so it is
			// raised to 1. Total 0 gives an empty array.
			if (steps <= 0) {
				steps = 1;
			}
			skillCosts = new int[total];
			for (int ci = 0; ci < total; ci++) {
				skillCosts[ci] = 3 - ci / steps;
				// The costs never drop below 1, however long the list.
				if (skillCosts[ci] < 1) {
					skillCosts[ci] = 1;
				}
			}
		}
	}

	private void drawFrame(javax.microedition.lcdui.Graphics g, int x, int y, int w) {
		// The left half is drawn as is and the right half as a mirrored copy anchored at x + w, so
		// the bar spans w pixels.
		GfxUtil.drawImageClipped(g, barImage, x, y, 0, 0, w >> 1, barImage.getHeight());
		GfxUtil.drawImageRegion(g, barImage, 0, 0, w >> 1, barImage.getHeight(), 2, x + w, y, 24);
	}

	private final void drawTitleBar(javax.microedition.lcdui.Graphics g, int x, int y, int width, int titleHeight) {
		int iconW = fontSmall.getWidth();
		int iconH = fontSmall.getHeight();
		g.setColor(4276288);

		g.drawRect(x, y, width, titleHeight);
		g.drawImage(fontLarge, (width >> 1) + x - (fontLarge.getWidth() >> 1), y, 0);
		GfxUtil.drawImageClipped(g, fontSmall, x - 5, y - 3, 0, 0, iconW, iconH);
		GfxUtil.drawImageRegion(g, fontSmall, 0, 0, iconW, iconH, 2, x + width + 6, y - 3, 24);
	}

	private final void drawRepeated(javax.microedition.lcdui.Graphics g, int value, javax.microedition.lcdui.Image numImage, int slotW, int x, int middleY, int alignment) {
		// The y position is shifted by digitCount * slotW so numbers of different lengths end at
		// the same place.
		GfxUtil.drawNumber(g, value, numImage, slotW, x, middleY + GfxUtil.digitCount(value) * slotW, alignment);
	}

	private void drawItemList(javax.microedition.lcdui.Graphics g, int listY, ItemInstance item) {
		int listX = offsetX + 30;
		int characterW = countImage.getWidth() / 10; // Digit width.

		// At most seven slots are shown, 26 pixels apart, starting at pageOffset. The highlight
		// below assumes cursorIndex3 lies within pageOffset..pageOffset+6.
		for (int i = 0; i < 7 && pageOffset + i < items.length; i++) {
			ItemInstance row = items[pageOffset + i];
			row.template.draw(g, i * 26 + listX + 5, listY + 3);
			// The frame marks a row only when the item in its equip slot has the same template id,
			// so a second copy of an equipped template is also framed.
			if (row.template.isEquipped() && Game.hero.equipped[row.template.equipState - 1] != null) {
				ItemInstance alt = Game.hero.equipped[row.template.equipState - 1];
				if (alt.template.id == row.template.id) {
					g.drawImage(iconFrame, i * 26 + listX + panelBg.getWidth() - 2, panelBg.getHeight() + listY - 3, 40);
				}
			}

			if (row.serial > 1) {
				GfxUtil.drawNumber(g, row.serial, countImage, characterW, 0,
						i * 26 + listX + panelBg.getWidth() - 2, panelBg.getHeight() + listY - 8);
			}
		}

		if (!detailFocus || mode2 != 3) {
			g.setColor(16187238);
			g.drawRect((cursorIndex3 - pageOffset) * 26 + listX + 2, listY, 21, 21);
		}

		if (item.template.id != 0) {

			int px2 = offsetX + 82;
			// Some types remap the bar index: 7 uses the category, 10 uses craftItem's type, so
			// craftItem must be set, and 8 uses the last bar. Anything past the end is clamped to
			// the last bar.
			int idx = item.template.equipState - 1;
			if (idx == 6) {
				idx = item.template.category;
			} else if (idx == 9) {
				idx = craftItem.template.equipState - 1;
			} else if (idx == 7) {
				idx = levelBars.length - 1;
			}
			if (idx >= levelBars.length) {
				idx = levelBars.length - 1;
			}
			g.drawImage(levelBars[idx], px2, 114, 0);

		}
	}

	private void drawItemDetail(javax.microedition.lcdui.Graphics g, ItemInstance item, int x, int y, int w, int h) {
		int currentY = y + 11; // Text cursor y.
		int tx = x + 6;
		// The description is read as space-separated label/value pairs. Panel height grows to
		// (pairs + 4) rows of 20 plus 6, so six tokens give a minimum of 146.
		String[] sds = GfxUtil.splitString(item.describe(), ' ');
		if (sds != null) {
			int tenp = (sds.length >> 1) + 4;
			if (h <= tenp * 20) {
				h = tenp * 20 + 6;
			}
		}
		drawTintedBox(g, x, y, w, h, 526370);
		g.setColor(ItemInstance.colorFor(item.template.quality));
		textRenderer.drawText(g, item.template.nameChars, tx, currentY);

		currentY += 20;
		if (item.template.equipState < 7 && item.template.equipState != 0) {
			if (sds != null) {
				int len = sds.length;
				// This steps by two and reads i + 1, so the token count is expected to be even.
				for (int i = 0; i < len; i += 2) {
					g.setColor(16747793);
					textRenderer.drawAligned(g, sds[i], tx, currentY, 0);
					g.setColor(14156801);
					textRenderer.drawAligned(g, sds[i + 1], tx + textRenderer.stringWidth(sds[i]), currentY, 0);
					currentY += 20;
				}
			}

			g.setColor(16747793);// 物品等级
			textRenderer.drawAligned(g, "物品等级", tx, currentY, 0);
			g.setColor(item.template.getQualityLevel());
			textRenderer.drawAligned(g, item.template.getQualityName(), tx + 70, currentY, 0);
			currentY += 20;

			g.setColor(16747793);// 使用等级
			textRenderer.drawAligned(g, "使用等级", tx, currentY, 0);
			g.setColor(15007602);
			textRenderer.drawAligned(g, item.template.category + "", tx + 70, currentY, 0);
			currentY += 20;

			if (cursorTargetX == 0 && item.template.equipState != 3) {
				g.setColor(16747793);// 淬炼
				textRenderer.drawAligned(g, "淬炼", tx, currentY, 0);

				g.setColor(15007602);

				if (!item.isActive()) {
					textRenderer.drawAligned(g, "无", tx + (textRenderer.stringWidth("淬炼 ") - 4), currentY, 0);
				} else {
					g.setColor(ItemInstance.colorFor(Game.getItemTemplate(item.turnsLeft).quality));
					textRenderer.drawAlignedChars(g, Game.getItemTemplate(item.turnsLeft).nameChars,
							tx + (textRenderer.stringWidth("淬炼 ") - 4), currentY, 20);
				}
			}

		} else {

			g.setColor(15007602);
			textRenderer.drawScrolling(g, item.template.descChars, tx, currentY, w - 5, h - 40, 1);

		}

	}

	private final void drawTextBox(javax.microedition.lcdui.Graphics g, char[] data0, int cursorX, int cursorY) {
		if (data0 != null) {
			int typeLen2 = bagCount + 8;
			int typeHeight1 = bagIndex + 6;

			// If the box would pass the right screen edge, it flips to the left of cursorX with a
			// 5-pixel gap.
			if (cursorX + typeLen2 > GameScreen.screenWidth) {
				cursorX -= typeLen2 + 5;
			}
			g.setColor(7303767);
			g.fillRect(cursorX, cursorY, typeLen2, typeHeight1);
			g.setColor(10418462);
			g.drawLine(cursorX, cursorY - 1, cursorX + typeLen2 - 1, cursorY - 1);
			g.drawLine(cursorX, cursorY + typeHeight1, cursorX + typeLen2 - 1, cursorY + typeHeight1);
			g.drawLine(cursorX - 1, cursorY, cursorX - 1, cursorY + typeHeight1 - 1);
			g.drawLine(cursorX + typeLen2, cursorY, cursorX + typeLen2,
					typeHeight1 + cursorY - 1);

			int textY = cursorY + 3;
			// The optional header takes one 18-pixel line and pushes every entry down.
			if (extraLabelA != null) {
				textRenderer.drawText(g, extraLabelA, cursorX + 4 + 1, textY);
				textY += 18;
			}

			// These fields record the text area origin, width and row count for the code that
			// hit-tests rows.
			equipCountA = cursorX + 4;
			equipCountB = textY;
			dropCount = typeLen2 - 8;
			listRows = data0.length;
			int textlen = data0.length;

			int row = 0;
			int wordLen = 0;
			// Entries are separated by spaces; each one is drawn centred on its own row.
			for (int start = 0; start < textlen;) {
				wordLen = 0;
				for (int i = start; i < data0.length; i++) {
					char charName = data0[i];
					if (charName == ' ') {
						break;
					}
					wordLen++;
				}
				// Rows advance 21 pixels but the highlight is 18 tall, which leaves a gap between
				// rows.
				if (row == equipCount) {
					g.setColor(3026981);
					g.fillRect(cursorX, textY - 1, typeLen2, 18);
					g.setColor(16711422);
				} else {
					g.setColor(15129624);
				}

				int ww = textRenderer.measureWidth(data0, start, wordLen);
				// The subtraction binds before the shift, so this centres as (bagCount - ww) / 2.
				// A word wider than bagCount gets a negative offset.
				textRenderer.drawChars(g, data0, start, wordLen, cursorX + 4 + 1 + ((bagCount - ww >> 1)), textY);

				textY += 21;
				start += wordLen + 1;
				row++;

			}
		}

	}

	private void showSkillLearned(char[] learnedName) {
		// Each category owns nine consecutive skillLearned slots, selected*9 to selected*9+8.
		// Nothing happens unless all nine are learned. Category 1 checks slots 9 to 17.
		for (int slot = selected * 9, end = slot + 9; slot < end; slot++) {
			if (!Game.hero.skillLearned[slot]) {
				return;
			}
		}
		// selected also indexes itemIds and the three-entry elementNames, so it must stay within
		// 0..2.
		ItemTemplate learnedItem = Game.getItemTemplate(itemIds[selected]); // The learned item.
		Game.hero.addItem(learnedItem.id, true);

		StringBuffer skill = new StringBuffer();

		skill.append(learnedName).append("&").append("习得所有").append(elementNames[selected]).append("技能,获得{")
				.append(learnedItem.nameChars).append("}");

		skill.append("&").append("剑谱、图纸可以炼化出相应的装备，威力无穷。进入{炼化}界面中，选择{装备}选项，可以找到获得的剑谱、图纸进行炼化。");

		dialogBox.show(skill.toString());
	}

	/**
	 * This moves usable items ahead of unusable ones while keeping relative order inside each
	 * group. [U1, N1, U2] becomes [U1, U2, N1]. Unusable items are never moved themselves, only
	 * shifted right.
	 */
	private void sortItems(ItemInstance[] bag) {

		int len = bag.length;
		for (int i = 0; i < len; i++) {
			ItemInstance item = bag[i];
			boolean valid = Game.hero.canUse(item.template, item.level);
			if (valid) {
				int j2 = i;
				// The inner loop stops at the first usable predecessor. Leaving the block normally
				// means every earlier slot was unusable, so the item lands at index 0.
				label0: {
					for (; j2 > 0; j2--) {
						boolean valid2 = Game.hero.canUse(bag[j2 - 1].template, bag[j2 - 1].level);
						if (valid2) {
							break label0;
						}
						bag[j2] = bag[j2 - 1];
					}
					j2 = 0;
				}
				bag[j2] = item;
			}
		}
	}

	/**
	 * animTick 1 to 29 each draw one intro stage and return false. The method returns true,
	 * drawing nothing, at any other tick, which is when the caller may treat the dialog as
	 * finished.
	 */
	private boolean drawDialog(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image frameImg, javax.microedition.lcdui.Image titleImg, String title, int frameY, int titleY, int btnY) {
		int len1 = 30;
		g.setColor(14970120);
		if (animTick == 1) {
			g.fillRect(0, frameY + 30, 65, 1);
			g.fillRect(GameScreen.screenWidth - 65, frameY + 30, 65, 1);
			return false;
		} else if (animTick == 2) {
			g.fillRect((GameScreen.screenWidth >> 1) - 37, frameY - 9 + len1, 74, 19);
			g.fillRect((GameScreen.screenWidth >> 1) - 11, frameY - 16 + len1, 23, 32);
			return false;
		} else if (animTick == 3) {
			g.fillRect((GameScreen.screenWidth >> 1) - 14, frameY - 37 + len1, 28, 75);
			return false;
		} else if (animTick == 4) {
			g.drawImage(arrowImage2, GameScreen.screenWidth >> 1, frameY, 17);
			return false;

		} else if (animTick == 5) {
			g.setColor(0xffffff);

			int kx = (GameScreen.screenWidth >> 1) - (arrowImage2.getWidth() >> 1);
			int temp = arrowImage2.getWidth();
			g.fillRect(kx, frameY, arrowImage2.getWidth(), arrowImage2.getHeight());

			g.setColor(7962016);
			g.fillRect(kx - 1, frameY - 1, arrowImage2.getWidth() + 2, arrowImage2.getHeight() + 2);
			g.setColor(4803933 + 14);
			g.fillRect(kx - 2, frameY - 2, arrowImage2.getWidth() + 4, arrowImage2.getHeight() + 4);
			g.drawImage(arrowImage, kx + 12, frameY, 24);
			GfxUtil.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, (temp + kx - 12), frameY,
					0);

			return false;

		} else if (animTick == 6) {

			// The red title bar width is the character count times the line height, plus 30 on
			// tick 7. From tick 8 onward it is fixed to the frame width.
			int widt = title.length() * textRenderer.getLineHeight();
			int kx = (GameScreen.screenWidth >> 1) - (arrowImage2.getWidth() >> 1);

			g.drawImage(frameImg, GameScreen.screenWidth >> 1, frameY, 17);

			g.drawImage(titleImg, GameScreen.screenWidth >> 1, titleY, 17);

			g.setColor(0xff0000);

			g.fillRect((GameScreen.screenWidth >> 1) - (widt >> 1), btnY, widt, textRenderer.getLineSpacing());
			g.setColor(16513383);
			textRenderer.drawAligned(g, title, (GameScreen.screenWidth >> 1), btnY + 1, 17);

			g.drawImage(arrowImage, kx + 12, frameY, 24);
			GfxUtil.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2,
					(arrowImage2.getWidth() + kx - 12), frameY, 0);

			return false;

		} else if (animTick == 7) {

			int widt = title.length() * textRenderer.getLineHeight() + 30;
			int kx = (GameScreen.screenWidth >> 1) - (arrowImage2.getWidth() >> 1);

			g.drawImage(frameImg, GameScreen.screenWidth >> 1, frameY, 17);

			g.drawImage(titleImg, GameScreen.screenWidth >> 1, titleY - 5, 17);

			g.setColor(0xff0000);
			g.fillRect((GameScreen.screenWidth >> 1) - (widt >> 1), btnY, widt, textRenderer.getLineSpacing());

			g.setColor(16513383);
			textRenderer.drawAligned(g, title, (GameScreen.screenWidth >> 1), btnY + 1, 17);

			g.drawImage(arrowImage, kx + 12, frameY, 24);
			GfxUtil.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2,
					(arrowImage2.getWidth() + kx - 12), frameY, 0);
			return false;

		} else if (animTick >= 8 && animTick < 30) {
			int lenx = arrowImage2.getWidth() - 4;
			int kx = (GameScreen.screenWidth >> 1) - (arrowImage2.getWidth() >> 1);

			g.drawImage(frameImg, GameScreen.screenWidth >> 1, frameY, 17);
			g.drawImage(titleImg, GameScreen.screenWidth >> 1, titleY, 17);
			g.setColor(0xff0000);
			g.fillRect((GameScreen.screenWidth >> 1) - (lenx >> 1), btnY, lenx, textRenderer.getLineSpacing());
			g.setColor(16513383);
			textRenderer.drawAligned(g, title, (GameScreen.screenWidth >> 1), btnY + 1, 17);
			g.drawImage(arrowImage, kx + 12, frameY, 24);
			GfxUtil.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2,
					(arrowImage2.getWidth() + kx - 12), frameY, 0);
			return false;

		}

		return true;
	}

}
