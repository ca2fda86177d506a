/*
 * Runs a modal dialog overlay with five states: closed, message, timed message, yes/no choice and
 * selectable list. The show methods set the state, text and the layout sizes textWidth and
 * textHeight. The draw, pointer and contains code all recompute box positions from those sizes, so
 * their geometry must stay in step. Each opening starts a grow animation, and key and pointer
 * input is ignored until it ends. update polls KeyState into handleKey and closes timed messages;
 * closing reports to the listener's ScriptRunner through onEvent, or through onEnter/onExit for
 * choices.
 */
package com.game.core;

public class DialogView {
	/**
	 * Static but loaded in the constructor, so a DialogView must have been built before the static
	 * drawFrame is called.
	 */
	static javax.microedition.lcdui.Image frameCorner;
	
	static boolean enabled = true;

	char[] text;

	/**
	 * In list state each entry holds an item's char count in the low 16 bits, and after showList
	 * its pixel width in the high 16 bits; message states use a single segment.
	 */
	int[] segmentLengths;

	int[] segmentColors;

	Controller listener;

	int cursorPos;

	/**
	 * Counts drawMessage calls since showText; message input is accepted only after more than 5
	 * frames.
	 */
	int frameCount;

	int textHeight;

	int textWidth;

	int maxLineWidth;

	long lastTickTime;

	int selected;

	/**
	 * Top-left corner of the list box, set by showChoice after sizes are known.
	 */
	int boxX;

	int boxY;

	/**
	 * Heading text of a list, drawn wrapped above the items; showList measures it, so it must be
	 * set before showList runs.
	 */
	char[] packedText;

	final int STATE_CLOSED = 0;

	final int STATE_MESSAGE = 1;

	/**
	 * Timed message: it takes no keys and update closes it 2000 ms after lastTickTime.
	 */
	final int STATE_PROMPT = 2;

	final int STATE_CHOICE = 3;

	final int STATE_LIST = 4;

	int state = 0;

	/**
	 * -1 means none; otherwise either a digit value matched against key - 48, or a touch rectangle
	 * packed as four 16-bit values.
	 */
	long pendingKey = -1;

	/** Which prompt is open, set by the caller before showPrompt; the listener reads it on the answer. */
	int keyCode = 0;

	boolean animating = false;

	/**
	 * Current height of the growing box; it starts at 5 and grows by ANIM_STEP_MAX each frame.
	 */
	int animStep = 0;

	final int ANIM_STEP_MAX = 20;

	final int DEFAULT_INDEX = 0;

	final int ITEM_HEIGHT = 3;

	final int PADDING = 8;

	final int MARGIN = 4;

	boolean yesSelected = true;

	/**
	 * Vertical offset subtracted from the message frame; layoutText resets it to 0.
	 */
	int scrollY = 0;

	int pageIndex = 0;

	TextRenderer textRenderer = TextRenderer.getInstance();
	MusicPlayer musicPlayer = MusicPlayer.getInstance();

	char[] titleLabel;
	char[] confirmLabel;
	char[] cancelLabel;

	/**
	 * The label chars come from fixed lookup ids; titleLabel is drawn by drawGauge.
	 */
	public DialogView() {
		PointTextLookup lookup = PointTextLookup.getInstance();
		titleLabel = lookup.getChars((short) 71);
		confirmLabel = lookup.getChars((short) 66);
		cancelLabel = lookup.getChars((short) 143);

		frameCorner = ImageBank.getInstance().getImage((short) 38);
	}

	public static void drawFrame(javax.microedition.lcdui.Graphics g, int x, int y,
			int width, int height) {
		g.setColor(0x251410);
		g.drawRect(x, y, width, height);
		g.setColor(0x72D7D3);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(0x161010);
		g.drawRect(x + 2, y + 2, width - 4, height - 4);
		g.setColor(0x464F4B);
		g.drawRect(x + 3, y + 3, width - 6, height - 6);
		g.setColor(0x281311);
		g.fillRect(x + 3, y + 3, width - 5, height - 5);
		g.setColor(0xC81515);
		g.fillRect(x + 3, y + height - 3, width - 5, 1);
		g.setColor(0x711514);
		g.fillRect(x + 3, y + height - 5, width - 5, 2);
		// The corner image holds two cells side by side, so one cell is half its width; the same
		// cell is drawn again at the right corner with transform argument 2.
		int cellWidth = frameCorner.getWidth() >> 1;
		int cellHeight = frameCorner.getHeight();
		GfxUtil.drawImageClipped(g, frameCorner, x - 2, y - 2, 0, 0, cellWidth, cellHeight);
		GfxUtil.drawImageRegion(g, frameCorner, 0, 0, cellWidth, cellHeight, 2, x + width - cellWidth + 3, y - 2, 0);
	}

	/**
	 * text must be assigned before layoutText, which measures this.text; the whole text becomes
	 * one segment of one colour.
	 */
	private void startText(char[] text, int color) {
		animStep = 5;
		animating = true;
		this.text = text;
		segmentLengths = new int[1];
		segmentLengths[0] = text.length;
		segmentColors = new int[1];
		segmentColors[0] = color;
		layoutText();
		lastTickTime = GameCanvas.lastUpdateTime;
	}

	/**
	 * -1/50 move up and stop at 0, and -2/56 move down and stop at the last item. -5/53 closes the
	 * list and clears controller.listOpen, then passes the selected index as onEvent's first
	 * argument.
	 */
	private final void handleListKey(int key) {
		switch (key) {
		case -1:
		case 50:
			if (selected > 0) {
				selected--;
			}
			break;
		case -2:
		case 56:
			if (selected < segmentLengths.length - 1) {
				selected++;
			}
			break;
		case -5:
		case 53:
			state = STATE_CLOSED;
			Game.gameScreen.controller.listOpen = false;
			text = null;
			segmentLengths = null;
			segmentColors = null;
			if (listener != null) {
				ScriptRunner target = listener.getTarget();
				if (target != null) {
					target.onEvent(selected, 0, null);
				}
			}
			break;
		}
	}

	private void drawMessage(javax.microedition.lcdui.Graphics g) {
		frameCount++;

		// Subtraction binds tighter than >>, so this centres the text; with screenWidth 240 and
		// textWidth 200, textX is 20, and the frame starts at 9 with width 222.
		int textX = GameScreen.screenWidth - textWidth >> 1;
		int textY = GameScreen.screenHeight - textHeight >> 1;

		int frameX = textX - 11;
		int frameY = textY - 7;
		int frameWidth = textWidth + 22;
		int frameHeight = textHeight + 14;

		// While the box is growing, only the frame is drawn and the text is not.
		if (animating) {
			drawAnimatedBox(g, frameX, frameY - scrollY, frameWidth, frameHeight);
		} else {
			drawFrame(g, frameX, frameY - scrollY, frameWidth, frameHeight);
			textRenderer.drawMarkupWrapped(g, text, textWidth, textX, textY + 2 - scrollY, 0xFFFD62, 0xF8382F, 0);
		}
	}

	public static void drawBox(javax.microedition.lcdui.Graphics g, int x, int y,
			int width, int height) {
		g.setColor(0);
		g.drawRect(x, y, width, height);
		g.setColor(0xDFBB8B);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(0);
		g.drawRect(x + 2, y + 2, width - 4, height - 4);
		g.setColor(0xDFBB8B);
		g.drawRect(x + 3, y + 3, width - 6, height - 6);
		g.setColor(0x4A7E34);
		g.fillRect(x + 3, y + 3, width - 5, height - 5);
	}

	/**
	 * Without a pending key, any real tap after the animation and the 5-frame delay is turned into
	 * a -5 key press.
	 */
	private final boolean handleMessagePointer(int x, int y) {
		if (pendingKey < 0) {
			if (!animating && frameCount > 5 && x != -1 && y != -1) {
				Game.gameScreen.keys.press(-5);
				return true;
			}
			return false;
		}
		// pendingKey holds a touch area packed as four 16-bit values
		int left = (int)(pendingKey >> 48) & 0xffff;
		int top = (int)(pendingKey >> 32) & 0xffff;
		int right = (int)(pendingKey >> 16) & 0xffff;
		int bottom = (int)(pendingKey) & 0xffff;
		// The four unpacked fields are passed to Game.isInRect in order, highest bits first; a tap
		// there closes the dialog and fires onEvent(0, 0, null).
		if (Game.isInRect(x, y, left, top, right, bottom)) {
			pendingKey = -1;
			state = STATE_CLOSED;
			text = null;
			segmentLengths = null;
			segmentColors = null;
			if (listener != null) {
				ScriptRunner target = listener.getTarget();
				if (target != null) {
					target.onEvent(0, 0, null);
				}
			}
			// Reports false whether or not the dialog closed.
			return false;
		}
		return false;
	}

	private final void handleMessageKey(int key) {
		// close() does nothing while pendingKey >= 0, so confirm keys cannot end a message that
		// waits for a digit.
		if (!animating && frameCount > 5) {
			switch (key) {
			case -5:
			case 53:
				close();
				break;
			}
		}
		// a digit key whose value matches pendingKey also closes the message
		if (pendingKey >= 0 && key - 48 == pendingKey) {
			pendingKey = -1;
			state = STATE_CLOSED;
			text = null;
			segmentLengths = null;
			segmentColors = null;
			if (listener != null) {
				ScriptRunner target = listener.getTarget();
				if (target != null) {
					target.onEvent(0, 0, null);
				}
			}
		}
	}

	private void drawPrompt(javax.microedition.lcdui.Graphics g) {
		int textX = GameScreen.screenWidth - textWidth >> 1;
		// An extra 84 pixels below the text are reserved for two 42-pixel option rows; the frame
		// adds 84 + 2 to the message padding.
		int textY = (GameScreen.screenHeight - textHeight - 84) >> 1;

		int frameX = textX - 11;
		int frameY = textY - 7;
		int frameWidth = textWidth + 22;
		int frameHeight = textHeight + 14 + 84 + 2;

		if (animating) {
			drawSlideBox(g, frameX, frameY, frameWidth, frameHeight);
		} else {
			drawBox(g, frameX, frameY, frameWidth, frameHeight);
			textRenderer.drawMarkupWrapped(g, text, textWidth, textX, textY + 2, 0xF8DC33, 0xD1010E, 0x3c2a1e);

			g.setColor(0xF8DD36);
			int optionY = textY + textHeight;
			int optionWidth = textWidth + 16;
			if (yesSelected) {
				g.setColor(0x261F31);
				g.fillRect(frameX + 3, optionY, optionWidth, 42);
				g.setColor(0xED5C0B);
			}
			// Each glyph is centred on the screen; the selected row gets a dark fill and an orange
			// glyph colour.
			int yesX = GameScreen.screenWidth
					- textRenderer.charWidth('\u662f') >> 1;
			int yesY = optionY + 10;
			textRenderer.drawGlyph(g, '\u662f', yesX, yesY);

			g.setColor(0xF8DD36);
			optionY += 42;
			if (!yesSelected) {
				g.setColor(0x261F31);
				g.fillRect(frameX + 3, optionY, optionWidth, 42);
				g.setColor(0xED5C0B);
			}
			int noX = GameScreen.screenWidth
					- textRenderer.charWidth('\u5426') >> 1;
			int noY = optionY + 10;
			textRenderer.drawGlyph(g, '\u5426', noX, noY);
		}
	}

	/**
	 * The box grows out from its vertical centre; for height 100 it draws heights 5, 25, 45, 65
	 * and 85, then stops animating and resets animStep to 5.
	 */
	private final void drawAnimatedBox(javax.microedition.lcdui.Graphics g, int x, int y,
			int width, int height) {
		if (animating) {
			drawFrame(g, x, y + (height - animStep >> 1), width, animStep);
			animStep += ANIM_STEP_MAX;
			if (animStep >= height) {
				animStep = 5;
				animating = false;
			}
		}
	}

	/**
	 * The row rectangles repeat drawPrompt's geometry, so a change to either must be copied to the
	 * other.
	 */
	private final boolean handlePromptPointer(int x, int y) {
		int touchIndex = -1;

		int textX = GameScreen.screenWidth - textWidth >> 1;
		int textY = GameScreen.screenHeight - textHeight - 84 >> 1;
		int frameX = textX - 11;
		int optionY = textY + textHeight;
		int boxWidth = textWidth + 16;

		if (Game.isInRect(x, y, frameX + 3, optionY, boxWidth, 42)) {
			touchIndex = 0;
		} else {
			optionY += 42;
			if (Game.isInRect(x, y, frameX + 3, optionY, boxWidth, 42)) {
				touchIndex = 1;
			}
		}

		// Tapping the highlighted row confirms through a -5 key press, while tapping the other row
		// only moves the highlight.
		if (touchIndex != -1) {
			if ((yesSelected && touchIndex == 0)
					|| (!yesSelected && touchIndex == 1)) {
				Game.gameScreen.keys.press(-5);
				return true;
			}
			yesSelected = !yesSelected;
			return true;
		}
		return false;
	}

	/**
	 * With only two options, any up or down key toggles the selection.
	 */
	private final void handlePromptKey(int key) {
		switch (key) {
		case -1:
		case 50:
		case -2:
		case 56:
			yesSelected = !yesSelected;
			break;
		case -5:
		case 53:
			close();
			// close() has already set the state to closed, so the listener learns the answer only
			// through onEnter or onExit.
			if (listener != null) {
				if (yesSelected) {
					listener.onEnter();
				} else {
					listener.onExit();
				}
			}
			break;
		}
	}

	private void drawList(javax.microedition.lcdui.Graphics g) {
		// Items are centred as a block by the widest item, so they line up on the left at
		// contentX.
		int contentX = GameScreen.screenWidth - maxLineWidth >> 1;
		int boxY = this.boxY + 7;
		int boxWidth = textWidth + 22;
		int boxHeight = textHeight + 14;

		if (animating) {
			drawSlideBox(g, boxX, this.boxY, boxWidth, boxHeight);
		} else {
			drawBox(g, boxX, this.boxY, boxWidth, boxHeight);
			g.setColor(0xF8DB35);
			int textX = (GameScreen.screenWidth >> 1) - (textWidth >> 1);
			int contentY = boxY + textRenderer.drawMarkupWrapped(g, packedText, textWidth, textX, boxY, 0xF8DB35, 0xF8382F, 0x3c2a20) + 21;

			// Items lie back to back in text; charIndex advances by each item's low-16-bit count,
			// and each row is 21 pixels tall.
			int lineCount = segmentLengths.length;
			int charIndex = 0;
			for (int i = 0; i < lineCount; i++) {
				int packed = segmentLengths[i];
				int count = packed & 0xffff;
				int indent = packed >> 0x10;
				indent = indent + (textWidth - indent >> 2 << 1);
				int textColor = 0xFBDC36;
				if (i == selected) {
					textColor = 0xEB5F0A;
					g.setColor(0x261F31);
					g.fillRect(textX, contentY - 2, textWidth, 21);
				}
				textRenderer.drawColored(g, text, charIndex, count, contentX,
						contentY, textColor, 0xF8382F);
				charIndex += count;
				contentY += 21;
			}
		}
	}

	/**
	 * Same growth as drawAnimatedBox, but it draws the plain green box style.
	 */
	private final void drawSlideBox(javax.microedition.lcdui.Graphics g, int x, int y,
			int width, int height) {
		if (animating) {
			drawBox(g, x, y + (height - animStep >> 1), width, animStep);
			animStep += ANIM_STEP_MAX;
			if (animStep >= height) {
				animStep = 5;
				animating = false;
			}
		}
	}

	private final boolean handleListPointer(int x, int y) {
		int count = segmentLengths.length;
		// The items fill the bottom count * 21 pixels of the content; for example, boxY 50,
		// textHeight 105 and 4 items give listY 78, and a tap at y 100 selects (100 - 78) / 21 =
		// item 1.
		int listY = boxY + 7 + textHeight - count * 21;
		int listWidth = textWidth + 22;

		int selection = -1;
		if (Game.isInRect(x, y, boxX, listY, listWidth, count * 21)) {
			selection = y - listY;
			selection = selection / 21;
			// Clamps a tap on the bottom edge to the last item.
			if (selection >= count) {
				selection = count - 1;
			}
		}

		if (selection != -1) {
			if (selection == selected) {
				handleKey(-5);
				Game.gameScreen.controller.listOpen = false;
			} else {
				selected = selection;
			}
			return true;
		}
		return false;
	}

	/**
	 * Only the first pressed key in this priority order is handled, and the reset keeps it from
	 * repeating on the next update.
	 */
	private void handleMenuKeys() {
		KeyState keys = Game.gameScreen.keys;
		if (keys.isPressed(14)) {
			handleKey(-5);
			keys.reset();
		} else if (keys.isPressed(17)) {
			handleKey(-6);
			keys.reset();
		} else if (keys.isPressed(18)) {
			handleKey(-7);
			keys.reset();
		} else if (keys.isPressed(11)) {
			handleKey(-1);
			keys.reset();
		} else if (keys.isPressed(2)) {
			handleKey(50);
			keys.reset();
		} else if (keys.isPressed(5)) {
			handleKey(53);
			keys.reset();
		} else if (keys.isPressed(13)) {
			handleKey(-2);
			keys.reset();
		} else if (keys.isPressed(8)) {
			handleKey(56);
			keys.reset();
		} else if (keys.isPressed(9)) {
			handleKey(57);
			keys.reset();
		} else if (keys.isPressed(7)) {
			handleKey(55);
			keys.reset();
		} else if (keys.isPressed(3)) {
			handleKey(51);
			keys.reset();
		}
	}

	/**
	 * Lines wrap at screenWidth - 27 (213 on a 240-pixel screen) and are 21 pixels high each.
	 */
	private void layoutText() {
		int maxWidth = GameScreen.screenWidth - 22 - 5;
		textWidth = 0;
		textHeight = 0;
		scrollY = 0;

		int lineWidth = 0;
		int charCount = text.length;
		for (int i = 0; i < charCount; i++) {
			char ch = text[i];
			// '&' forces a line break and records the finished line's width.
			if (ch == '&') {
				textHeight += 21;
				if (textWidth < lineWidth) {
					textWidth = lineWidth;
				}
				lineWidth = 0;
			} else {
				int width = textRenderer.charWidth(ch);
				lineWidth += width;
				// On overflow, the character that did not fit starts the next line, and the box
				// takes the full maximum width.
				if (lineWidth > maxWidth) {
					textWidth = maxWidth;
					textHeight += 21;
					lineWidth = width;
				}
			}
		}
		// A trailing partial line still needs its own row; text ending in '&' adds none.
		if (lineWidth > 0) {
			textHeight += 21;
		}
		if (textWidth < lineWidth) {
			textWidth = lineWidth;
		}
	}

	public void update() {
		handleMenuKeys();
		if (state == STATE_PROMPT) {
			// Only timed messages close themselves here, 2000 ms after lastTickTime.
			if (GameCanvas.lastUpdateTime - lastTickTime >= 2000L) {
				close();
			}
		}
	}

	/**
	 * Keys are ignored in the closed and timed-message states and during the grow animation.
	 */
	public void handleKey(int key) {
		if (animating) {
			return;
		}
		switch (state) {
		case STATE_MESSAGE:
			handleMessageKey(key);
			break;
		case STATE_CHOICE:
			handlePromptKey(key);
			break;
		case STATE_LIST:
			handleListKey(key);
			break;
		}
	}

	public void show(String msg) {
		showText(msg.toCharArray());
	}

	public void draw(javax.microedition.lcdui.Graphics g) {
		if (state == STATE_CLOSED) {
			return;
		}
		switch (state) {
		case STATE_MESSAGE:
		case STATE_PROMPT:
			drawMessage(g);
			break;
		case STATE_CHOICE:
			drawPrompt(g);
			break;
		case STATE_LIST:
			drawList(g);
			break;
		}
	}

	/**
	 * Draws five outlined bars, each 3 pixels taller and 13 pixels to the right of the last; bars
	 * up to volumeLevel are filled, so level 3 fills the first three.
	 */
	public final void drawGauge(javax.microedition.lcdui.Graphics g, int labelColor, int outlineColor, int fillColor) {
		g.setColor(labelColor);

		int labelX = (GameScreen.screenWidth >> 1) - 60;
		textRenderer.drawText(g, titleLabel, labelX, 149);

		int barX = labelX + 50;
		int barY = 160;
		int level = musicPlayer.volumeLevel;
		int barWidth = 10;
		int barHeight = 10;

		for (int i = 1; i <= 5; i++) {
			g.setColor(outlineColor);
			g.drawRect(barX, barY - barHeight, barWidth, barHeight);
			if (i <= level) {
				g.setColor(fillColor);
				g.fillRect(barX + 1, barY - barHeight + 1, barWidth - 2, barHeight - 2);
			}
			barHeight += 3;
			barX += 13;
		}
	}

	/**
	 * The prefix text id is 24 when equipping and 25 otherwise; the item kind picks one of three
	 * text layouts.
	 */
	public void showItemInfo(boolean equipping, Item item, int quality, int quantity) {
		lastTickTime = GameCanvas.lastUpdateTime;
		state = STATE_MESSAGE;
		switch (item.itemKind) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			ItemInstance equip = new ItemInstance(item);
			StringBuffer equipText = new StringBuffer();
			int equipPrefix = equipping ? 24 : 25;
			equipText.append(PointTextLookup.getInstance().getChars((short) equipPrefix));
			equipText.append(" {").append(item.nameChars);
			equipText.append("}，").append(equip.describe());
			text = equipText.toString().toCharArray();
			layoutText();
			break;
		case 6:
			ItemInstance generalCard = new ItemInstance(item);
			StringBuffer cardText = new StringBuffer();
			int cardPrefix = equipping ? 24 : 25;
			cardText.append(PointTextLookup.getInstance().getChars((short) cardPrefix));
			// Takes the third '&'-separated field of the card's description; the description must
			// contain at least two '&'.
			String fragment = GfxUtil.splitString(new String(generalCard.template.descChars),
					'&')[2];
			cardText.append(" {").append(item.nameChars);
			cardText.append("}武将卡&武将技").append(fragment);
			text = cardText.toString().toCharArray();
			layoutText();
			break;
		default:
			// Four segments record the prefix, the quantity with its spaces, the name and the
			// description, each with its own colour; the name colour comes from quality.
			segmentLengths = new int[4];
			segmentColors = new int[4];
			StringBuffer info = new StringBuffer();
			int prefix = equipping ? 24 : 25;
			info.append(PointTextLookup.getInstance().getChars((short) prefix));
			segmentLengths[0] = info.length();
			segmentColors[0] = 0x73E2F5;
			info.append(' ');
			info.append(quantity);
			info.append(' ');
			segmentLengths[1] = info.length() - segmentLengths[0];
			segmentColors[1] = 0xff0000;
			info.append("{");
			info.append(item.nameChars);
			info.append("}");
			segmentLengths[2] = item.nameChars.length;
			segmentColors[2] = ItemInstance.colorFor(quality);
			if (ItemInstance.isStatEffect(item.id)) {
				info.append("&");
				info.append(item.descChars);
				info.append("&物品已自动使用");
				segmentLengths[3] += 9;
			} else if (equipping && item.id != 165) {
				info.append('&');
				segmentLengths[3] = 0;
				info.append(item.descChars);
				segmentLengths[3] += item.descChars.length + 1;
			}
			segmentColors[3] = 0xffffff;
			text = info.toString().toCharArray();
			break;
		}
		// For kinds 1 to 6 this lays out the text a second time, which gives the same sizes.
		layoutText();
		animating = true;
		animStep = 5;
	}

	/**
	 * Resetting frameCount restarts the 5-frame input delay; pendingKey is cleared on every plain
	 * show.
	 */
	public void showText(char[] text) {
		frameCount = 0;
		state = STATE_MESSAGE;
		startText(text, 0xffffff);
		pendingKey = -1;
	}

	/** Hero passes its fixed messages as String literals. */
	public void showText(String text) {
		showText(text.toCharArray());
	}

	/**
	 * The key is stored after showText because showText clears it.
	 */
	public void showTextWithKey(char[] text, long packedKey) {
		showText(text);
		this.pendingKey = packedKey;
	}

	/**
	 * packedText is set before showList, which measures it; the box position is computed
	 * afterwards because it needs the final sizes.
	 */
	public void showChoice(char[] text, char[] packedText, int[] lengths) {
		selected = DEFAULT_INDEX;
		this.packedText = packedText;
		Game.gameScreen.controller.listOpen = true;
		showList(text, lengths);
		animating = true;
		animStep = 5;
		// For example, screenWidth 240 and textWidth 150 give boxX (240 - 150 - 22) >> 1 = 34.
		boxX = GameScreen.screenWidth - textWidth - 22 >> 1;
		boxY = GameScreen.screenHeight - textHeight - 14 >> 1;
	}

	public void showList(char[] text, int[] lengths) {
		state = STATE_LIST;
		this.text = text;
		this.segmentLengths = lengths;
		// A heading wider than screenWidth - 30 is capped and wrapped; otherwise it takes one
		// 21-pixel line.
		textWidth = textRenderer.measureWidth(packedText, 0, packedText.length);
		if (textWidth > GameScreen.screenWidth - 30) {
			textWidth = GameScreen.screenWidth - 30;
			textHeight = textRenderer.measureHeight(packedText, textWidth);
		} else {
			textHeight = 21;
		}
		maxLineWidth = 0;
		int count = lengths.length;
		int offset = 0;
		for (int i = 0; i < count; i++) {
			// The caller's array is changed in place, so on entry it must hold plain counts with
			// the high 16 bits clear; a reused array would carry widths into the counts.
			int charCount = lengths[i];
			int width = textRenderer.measureWidth(text, offset, charCount);
			if (width > textWidth) {
				textWidth = width;
			}
			if (width > maxLineWidth) {
				maxLineWidth = width;
			}
			textHeight += 21;
			offset += charCount;
			// the measured width is kept in the upper 16 bits
			lengths[i] |= width << 16;
		}
	}

	/**
	 * Returns true only when a state handler consumed the touch; the closed and timed-message
	 * states never do.
	 */
	public boolean handlePointer(int x, int y) {
		if (animating) {
			return false;
		}
		switch (state) {
		case STATE_MESSAGE:
			if (handleMessagePointer(x, y)) {
				return true;
			}
			break;
		case STATE_CHOICE:
			if (handlePromptPointer(x, y)) {
				return true;
			}
			break;
		case STATE_LIST:
			if (handleListPointer(x, y)) {
				return true;
			}
			break;
		}
		return false;
	}

	public void reset() {
		pageIndex = 0;
		cursorPos = 0;
	}

	/**
	 * A timed message; lastTickTime starts the 2000 ms countdown that update checks.
	 */
	public void showMessage(char[] text) {
		state = STATE_PROMPT;
		startText(text, 0xffffff);
		lastTickTime = GameCanvas.lastUpdateTime;
	}

	/**
	 * Every prompt opens with yes highlighted.
	 */
	public void showPrompt(char[] text) {
		state = STATE_CHOICE;
		yesSelected = true;
		startText(text, 0xffffff);
	}

	public boolean isActive() {
		return state != STATE_CLOSED;
	}

	/** Whether (x, y) lies inside the frame now drawn; the frames are those of the draw routines. */
	public boolean contains(int x, int y) {
		// Each case repeats its draw routine's frame rectangle, including the list box at boxX and
		// boxY.
		int frameX = (GameScreen.screenWidth - textWidth >> 1) - 11;
		int frameWidth = textWidth + 22;
		switch (state) {
		case STATE_MESSAGE:
		case STATE_PROMPT:
			return Game.isInRect(x, y, frameX, (GameScreen.screenHeight - textHeight >> 1) - 7 - scrollY, frameWidth, textHeight + 14);
		case STATE_CHOICE:
			return Game.isInRect(x, y, frameX, ((GameScreen.screenHeight - textHeight - 84) >> 1) - 7, frameWidth, textHeight + 14 + 84 + 2);
		case STATE_LIST:
			return Game.isInRect(x, y, boxX, boxY, frameWidth, textHeight + 14);
		}
		return false;
	}

	public final void close() {
		// Closing during a tutorial ends it, sets the tutorial variable and resumes the controller
		// without notifying the listener.
		if (Game.gameScreen.tutorialActive) {
			Game.gameScreen.tutorialActive = false;
			Game.gameScreen.inPause = true;
			Game.gameScreen.controller.clearTutorial();
			Game.gameScreen.controller.tutorialMode = false;
			Game.gameScreen.controller.guideStep = 0;
			Game.gameScreen.controller.resetInput();
			Game.gameScreen.needsRefresh = true;
			Game.gameScreen.pageIndex = 0;
			Game.gameScreen.pageOffset = 0;
			Game.setVariable("技能教学", 1);
			Game.gameScreen.controller.resume();
			state = STATE_CLOSED;
		} else if (pendingKey < 0) {
			text = null;
			segmentLengths = null;
			segmentColors = null;
			int prevState = state;
			state = STATE_CLOSED;
			// Yes/no prompts skip this event because handlePromptKey calls onEnter or onExit
			// itself.
			if (prevState != STATE_CHOICE && listener != null) {
				ScriptRunner target = listener.getTarget();
				if (target != null) {
					target.onEvent(0, 0, null);
				}
			}
		}
	}
}
