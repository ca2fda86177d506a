package com.game.core;

public class SkillScreen {
	int phase;
	int targetSceneId;
	javax.microedition.lcdui.Image targetMarkerImage;
	javax.microedition.lcdui.Image headerImage;
	javax.microedition.lcdui.Image titleImage;
	javax.microedition.lcdui.Image topBarImage;
	javax.microedition.lcdui.Image stripImage;
	javax.microedition.lcdui.Image titleTextImage;
	javax.microedition.lcdui.Image currentMarkerImage;
	char[] currentSceneLabel;
	char[] targetSceneLabel;
	boolean listVisible;
	int listCount;
	int listCursor;
	char[] listText;
	int screenMode;
	public String[] labels;
	boolean hasPrereq;
	int prereqIndex;
	short[] edgeFrom;
	short[] edgeTo;
	byte[] edgeStyle;
	boolean mapLoaded;
	short[] itemCodes;
	short[] nodeSceneIds;
	char[][] nodeNames;
	short[] nodeX;
	short[] nodeY;
	int nodeWidth;
	int nodeHeight;
	int mapScrollX;
	int mapScrollY;
	int messageX;
	int messageY;
	int messageWidth;
	boolean confirmPending;
	int countValue;
	int maxCount;
	int countWidth;
	boolean countChanged;
	boolean countDecreasing;
	int firstRow;
	int cursorIndex;
	ItemInstance selectedItem;
	short buyItemId;
	char[] detailChars;
	char[] msgBottom;
	private javax.microedition.lcdui.Image tabImage;
	private javax.microedition.lcdui.Image rowImage;
	private javax.microedition.lcdui.Image selectedTabImage;
	private javax.microedition.lcdui.Image claimedDigitsImage;
	private javax.microedition.lcdui.Image lockedDigitsImage;
	private javax.microedition.lcdui.Image cursorImage;
	private javax.microedition.lcdui.Image barFrame;
	private javax.microedition.lcdui.Image buyPanelIcon;
	private AnimatedSprite bgLayerA;
	private AnimatedSprite bgLayerB;
	private AnimatedSprite bgLayerC;
	private int dialogIndex;
	private AnimatedSprite bgLayerBase;
	private int achievementTab;
	private int firstVisibleRow;
	private int selectedRow;
	private int animTick;
	final byte[] levelCosts = new byte[] { 1, 1, 1, 1, 1, 40, 40, 50, 50 };
	final String[] elementNames = new String[] { "天书", "青元", "玄天" };
	final int barX;
	final int barY;
	final int barHeight;
	boolean subPageActive;
	int page;
	final int barWidth;
	final int frameCount;
	final int borderWidth;
	final int marginX;
	final int marginY;
	int[] menuEntries;
	int menuIndex;
	public boolean refineActive;
	int columnX;
	int offsetX;
	int openState;
	int[] achievementIds;
	boolean tabFocused;
	char[] messageChars;
	FontRenderer textRenderer;
	Panel panel;
	DialogView dialogBox;

	/**
	 * Achievements page keys. While tabFocused, up and down switch between tabs 0 to 4 and reset
	 * scrolling. Otherwise they move the row cursor inside a six-row window.
	 */
	private void handleTabKey(int key) {
		if (tabFocused) {
			switch (key) {
			case -1:
			case 50:
				if (achievementTab > 0) {
					achievementTab--;
				}

				achievementIds = AchievementStore.getInstance().getSortedIds(achievementTab);
				firstVisibleRow = 0;
				selectedRow = 0;
				break;

			case -2:
			case 56:
				if (achievementTab < 4) {
					achievementTab++;
				}

				// the last tab has no achievement list
				if (achievementTab == 4) {
					achievementIds = null;
				} else {
					achievementIds = AchievementStore.getInstance().getSortedIds(achievementTab);
				}

				firstVisibleRow = 0;
				selectedRow = 0;
				break;

			case -5:
			case 53:
			case -6:
				// The list cannot be entered on the last tab, because its id array is null.
				if (achievementIds != null) {
					tabFocused = false;
					firstVisibleRow = 0;
					selectedRow = 0;
				}
				break;

			case -7:
				// Leaving resets to the first tab so the page reopens there, then switches to page
				// 6.
				achievementTab = 0;
				achievementIds = AchievementStore.getInstance().getSortedIds(achievementTab);
				firstVisibleRow = 0;
				selectedRow = 0;
				page = 6;
				break;
			}
		} else {
			switch (key) {
			case -7:
				tabFocused = true;
				return;

			default:
				return;

			case -1:
			case 50:
				if (achievementIds != null && selectedRow > 0) {
					// When the cursor sits on the top visible row, the window scrolls up with it.
					if (firstVisibleRow == selectedRow) {
						firstVisibleRow--;
					}

					selectedRow--;
				}
				return;

			case -2:
			case 56:
				break;
			}

			// six rows are visible at a time
			if (achievementIds != null && selectedRow < achievementIds.length - 1) {
				// The cursor's offset in the window runs from 0 to 5. At 5 the window slides down,
				// so the cursor stays on the bottom row. For example, first 0 and selected 5
				// become first 1 and selected 6.
				if (selectedRow - firstVisibleRow >= 5) {
					firstVisibleRow++;
				}

				selectedRow++;
			}
		}
	}

	private final void handleTouch(int x, int y) {
		switch (screenMode) {
		case 0:
			handleMenuTouch(x, y);
			break;
		case 3:
			handlePageTouch(x, y);
			break;
		case 4:
			handleScrollTouch(x, y);
			break;
		default:
			break;
		}
	}

	private final void drawMap(javax.microedition.lcdui.Graphics g) {
		// The clip leaves a 45-pixel band at the top and 35 at the bottom. Map y values are
		// shifted down by 45 so they start below the top band.
		g.setClip(0, 45, GameScreen.screenWidth, GameScreen.screenHeight - 45 - 35);
		g.setColor(6842697);
		int edgeCount = edgeFrom.length;

		for (int n = 0; n < edgeCount; n++) {
			// Edge ends are indices into nodeX and nodeY, not scene ids.
			short from = edgeFrom[n];
			short to = edgeTo[n];
			int x1 = nodeX[from] - mapScrollX;
			int y1 = nodeY[from] - mapScrollY + 45;
			int x2 = nodeX[to] - mapScrollX;
			int y2 = nodeY[to] - mapScrollY + 45;

			// 0: straight line, 1 and 2: elbow lines bending at opposite corners
			switch (edgeStyle[n]) {
			case 0:
				g.drawLine(x1, y1, x2, y2);
				break;
			case 1:
				// Style 1 always bends at the corner with the smaller y. Style 2 bends at the
				// corner with the larger y.
				if (y1 < y2) {
					g.drawLine(x1, y1, x2, y1);
					g.drawLine(x2, y1, x2, y2);
					break;
				}
				g.drawLine(x1, y1, x1, y2);
				g.drawLine(x1, y2, x2, y2);
				break;
			case 2:
				if (y1 < y2) {
					g.drawLine(x1, y1, x1, y2);
					g.drawLine(x1, y2, x2, y2);
					break;
				}
				g.drawLine(x1, y1, x2, y1);
				g.drawLine(x2, y1, x2, y2);
				break;
			default:
				break;
			}
		}

		int width = this.nodeWidth;
		int height = this.nodeHeight;
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		int currentId = Game.tileMap.id;
		int nodeCount = nodeSceneIds.length;

		for (int n = 0; n < nodeCount; n++) {
			short sceneId = nodeSceneIds[n];
			int centerLeft = nodeX[n] - halfWidth;
			int centerTop = nodeY[n] - halfHeight;
			int left = centerLeft - mapScrollX;
			int top = centerTop - mapScrollY;

			// The visibility test uses top without the 45 offset. Nodes near the edges are still
			// drawn and the clip trims them.
			if (left + width >= 0 && top + height >= 0 && left <= GameScreen.screenWidth
					&& top <= GameScreen.screenHeight) {
				javax.microedition.lcdui.Image marker;

				if (sceneId == currentId) {
					marker = this.currentMarkerImage;
					g.setColor(14024559);
				} else {
					g.setColor(4006191);
					marker = null;
				}

				int y = top + 45;
				g.fillRect(left, y, width, height);
				g.setColor(6842697);
				g.drawRect(left, y, width, height);

				if (sceneId == currentId) {
					g.setColor(6892544);
				} else {
					g.setColor(13422851);
				}

				// names longer than two characters are split over two lines
				char[] name = nodeNames[n];
				int nameLength = name.length;

				// A name of up to two characters is drawn once at y + 14. Longer names put three
				// characters on the first line and the rest on the second.
				if (nameLength < 3) {
					int textWidth = textRenderer.getWidth(name);
					textRenderer.drawChars(g, nodeNames[n], (width - textWidth >> 1) + left, y + 14);
				} else {
					int textWidth = textRenderer.getWidth(name, 0, 3);
					textRenderer.drawChars(g, name, 0, 3, left + (width - textWidth >> 1), y + 2);
					int restWidth = textRenderer.getWidth(name, 3, nameLength - 3);
					textRenderer.drawChars(g, name, 3, nameLength - 3, left + (width - restWidth >> 1), y + 16);
				}

				// When the current node is also the target, both markers are drawn side by side.
				// Otherwise whichever marker applies is drawn alone.
				if (marker != null && sceneId == targetSceneId) {
					g.drawImage(marker, left + width - 15, y + height - 5, 3);
					g.drawImage(targetMarkerImage, left + width - 4, y + height - 5, 3);
				} else {
					if (marker == null && sceneId == targetSceneId) {
						marker = targetMarkerImage;
					}

					if (marker != null) {
						g.drawImage(marker, left + width - 7, y + height - 5, 3);
					}
				}
			}
		}

		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		int legendX = offsetX + 63;
		int legendY = GameScreen.screenHeight - 20;
		g.setColor(13488384);
		g.drawImage(this.currentMarkerImage, legendX - 18, legendY - 3, 0);
		textRenderer.drawChars(g, currentSceneLabel, legendX, legendY);
		int targetLegendX = offsetX + 150;
		g.drawImage(targetMarkerImage, targetLegendX - 11, legendY - 2, 0);
		textRenderer.drawChars(g, targetSceneLabel, targetLegendX, legendY);

		if (!subPageActive) {
			drawHeader(g);
		} else {
			drawHeader(g);
		}
	}

	private void buyItem() {
		Item item = Game.getItemTemplate(buyItemId);
		// The cost is the count times the unit value, so 3 items at 50 cost 150. Gold is checked
		// before anything is paid or given.
		int cost = countValue * item.getValue();
		Hero hero = Game.hero;

		if (cost > hero.getGold()) {
			showNotEnoughMoney("");
			return;
		}

		hero.payGold(cost);
		hero.giveItem(buyItemId, countValue, true);
		StringBuffer message = new StringBuffer();
		message.append("物品购买成功, 共花费");
		message.append(cost);
		message.append("金");
		dialogBox.showText(message.toString().toCharArray());
		// The view is refreshed after the hero's gold and items change, so it shows the new state.
		refreshCurrent();
		Game.gameScreen.refresh();
		MissionManager.getInstance().updateMissions();
	}

	private final void handleMenuKey(int key) {
		switch (key) {
			case -3:
			case 52:
				if (page > 0) {
					page--;
				} else {
					page = 6;
				}
				break;
			case -4:
			case 54:
				if (page < 6) {
					page++;
				} else {
					page = 0;
				}
				break;
			case -5:
			case 53:
			case -6:
				openPage();
				subPageActive = true;
				break;
			case -7:
				Game.gameScreen.menuOpen = false;
				break;
		}
	}

	private final void handleMenuTouch(int x, int y) {
		int row;
		int pressedRow = -1;

		// The menu is 146 pixels wide, centred, with 36-pixel rows from y = 60. The hit area spans
		// only menuEntries.length - 1 rows, and the row is clamped to the last of them.
		int left = (GameScreen.screenWidth - 146) >> 1;
		int rowMax = menuEntries.length - 1;

		if (Game.isInRect(x, y, left, 60, 146, rowMax * 36)) {
			row = (y - 60) / 36;

			if (row >= rowMax - 1) {
				row = rowMax - 1;
			}

			// touches in the gap below a row are ignored
			if (y <= 60 + row * 36 + 28) {
				pressedRow = row;
			}
		}

		if (pressedRow != -1) {
			// The first touch on a row selects it. A second touch on the same row activates it.
			if (pressedRow == menuIndex) {
				activateMenuItem();
			} else {
				menuIndex = pressedRow;
			}
		}
	}

	private void drawAchievements(javax.microedition.lcdui.Graphics g) {
		int x = offsetX + 69;
		int height = 170;

		// With no list on this tab, the box is made taller to hold the records.
		if (achievementIds == null || achievementIds.length == 0) {
			height = 210;
		}

		drawTintedBox(g, x - 4, 42, height, 240, -1);

		int rowGap = rowImage.getHeight() >> 1;
		int tabX = offsetX + 15;

		String[] tabLabels = new String[] { "成长", "收集", "任务", "行动", "记录" };
		int tabCount = tabLabels.length;

		for (int counter = 0; counter < tabCount; counter++) {
			int tabY = counter * 20 + 50;
			boolean highlighted = achievementTab == counter && subPageActive;

			g.setColor(highlighted ? 6106211 : 1912142);
			g.fillRect(tabX, tabY, 30, 15);

			if (achievementTab == counter) {
				g.drawImage(selectedTabImage, tabX + 4, tabY, 24);
				GfxUtil.drawImageRegion(g, selectedTabImage, 0, 0, selectedTabImage.getWidth(),
						selectedTabImage.getHeight(), 2, tabX + 30 - 4, tabY, 0);
			} else {
				g.drawImage(tabImage, tabX + 12, tabY, 24);
				GfxUtil.drawImageRegion(g, tabImage, 0, 0, tabImage.getWidth(),
						tabImage.getHeight(), 2, tabX + 30 - 12, tabY, 0);
			}

			g.setColor(highlighted ? 16711679 : 5600165);
			FontRenderer.getInstance().drawAligned(g, tabLabels[counter],
					tabX, tabY, 0);
		}

		int headerColor;
		int trackColor;

		if (tabFocused && subPageActive) {
			headerColor = 4079427;
			trackColor = 3224118;
		} else {
			if (subPageActive) {
				headerColor = 15850876;
				trackColor = 12883028;
			} else {
				headerColor = 4079427;
				trackColor = 3224118;
			}
		}

		drawHeader(g);

		int pointsX = tabX - 80;
		g.setColor(14852120);
		FontRenderer.getInstance().drawAligned(g, "成就点", pointsX, 50, 0);
		g.setColor(16642469);
		FontRenderer.getInstance().drawAligned(g,
				"" + AchievementStore.getInstance().points, pointsX,
				FontRenderer.getInstance().getLineSpacing() + 50, 0);

		if (achievementIds != null && achievementIds.length != 0) {
			int descX = offsetX + 148;
			// The digit image holds ten digit cells of equal width.
			int digitW = claimedDigitsImage.getWidth() / 10;

			for (int row = firstVisibleRow; row < firstVisibleRow + 6; row++) {
				if (row < achievementIds.length) {
					int visibleIndex = row - firstVisibleRow;
					boolean isClaimed = AchievementStore.getInstance().claimed[achievementIds[row]];

					g.setColor(isClaimed ? 14721048 : 3093837);

					int rowY = (rowGap + 2) * visibleIndex + 55;
					int iconW = rowImage.getWidth();
					int halfH = rowImage.getHeight() >> 1;

					// the upper half of the row image is the claimed state
					if (isClaimed) {
						GfxUtil.drawImageClipped(g, rowImage, x, rowY + 1, 0,
								0, iconW, halfH);
					} else {
						GfxUtil.drawImageClipped(g, rowImage, x, rowY + 1, 0,
								halfH, iconW, halfH);
					}

					g.setColor(isClaimed ? 14611787 : 12105912);
					FontRenderer.getInstance().drawAligned(g,
							AchievementStore.getInstance().titles[achievementIds[row]],
							descX, rowY + 4, 17);

					short cost = AchievementStore.getInstance().costs[achievementIds[row]];
					GfxUtil.drawNumber(g, cost, isClaimed ? claimedDigitsImage
							: lockedDigitsImage, digitW, 0, x + 153 - 9 + (cost == 100 ? 2 : 0), rowY + 11);

					if (row == selectedRow && !tabFocused) {
						g.drawImage(cursorImage, x + 153, rowY + rowGap, 40);
					}
				}
			}

			FontRenderer.getInstance().drawScrollBar(g, x + height - 15, 52,
					(rowGap + 2) * 6, selectedRow, achievementIds.length, trackColor,
					4214630, headerColor);
			// selectedRow must be a valid index here. Every tab change resets it to 0.
			AchievementStore.getInstance().showDescription(achievementIds[selectedRow]);
		} else {
			drawRecords(g);
		}
	}

	private void sellItem() {
		int price;
		if (selectedItem != null) {
			msgBottom = null;
			detailChars = null;
			Hero hero = Game.hero;
			int quantity = 1;

			// A single item always sells as one, whatever countValue holds.
			if (selectedItem.count > 1) {
				quantity = countValue;
			}

			// items sell for a quarter of their value
			price = (selectedItem.template.getValue() >> 2) * quantity;
			hero.addGold(price);
			StringBuffer message = new StringBuffer();
			message.append("物品卖出成功, 获得");
			message.append(price);
			message.append("金");
			dialogBox.showText(message.toString().toCharArray());
			// The price is computed before removal, because removal may drop the stack that
			// selectedItem refers to.
			hero.removeItem(selectedItem.getType(), quantity);
			hero.rebindSlots();
			Game.gameScreen.refresh();
			MissionManager.getInstance().updateMissions();

			// When no item is left under the cursor, the cursor steps back. Stepping back from
			// column 0 wraps to column 5 of the previous row.
			if (!refreshCurrent()) {
				if (firstRow == 0 && cursorIndex == 0) {
					return;
				}

				cursorIndex--;

				if (cursorIndex < 0) {
					cursorIndex = 5;
					firstRow--;
					refreshCurrent();
				}
			}
		}
	}

	private void handleCountKey(int key) {
		switch (key) {
			case -3:
			case 52:
				countDecreasing = true;
				if (countValue > 0) {
					countValue--;
					updateCountWidth();
					countChanged = true;
				}
				break;
			case -4:
			case 54:
				countDecreasing = false;
				// Page 10 is selling and page 9 is buying, as the confirm branch below shows.
				if (page == 10) {
					// in sell mode the count is limited by the stack size
					if (countValue < selectedItem.count) {
						countValue++;
						updateCountWidth();
						countChanged = true;
					}
				} else if (countValue < maxCount) {
					countValue++;
					updateCountWidth();
					countChanged = true;
				}
				break;
			case -5:
			case 53:
			case -6:
				confirmPending = false;
				// A count of zero confirms nothing and just closes the count entry.
				if (countValue == 0) {
					return;
				}
				if (page == 9) {
					buyItem();
					return;
				}
				dialogBox.confirmAction = 5;
				dialogBox.showPrompt("确认卖出吗?".toCharArray());
				break;
			case -7:
				confirmPending = false;
				break;
		}
	}

	private final void handleScrollTouch(int x, int y) {
		int buttonX = offsetX + 222;
		int buttonY = 55;
		int buttonWidth = 16;
		int buttonHeight = 16;

		if (Game.isInRect(x, y, buttonX, buttonY, buttonWidth, buttonHeight)) {
			Game.gameScreen.handleKey(-1);
		} else if (Game.isInRect(x, y, buttonX, 258, 16, 16)) {
			Game.gameScreen.handleKey(-2);
		}
	}

	private void drawSellPanel(javax.microedition.lcdui.Graphics g) {
		int x = offsetX + 74;
		int y;

		bgLayerBase.render(g, 0, 0);
		bgLayerBase.tick();

		g.drawImage(buyPanelIcon, GameScreen.screenWidth >> 1, 168, 40);
		GfxUtil.drawImageRegion(g, buyPanelIcon, 0, 0, buyPanelIcon.getWidth(),
				buyPanelIcon.getHeight(), 2, GameScreen.screenWidth >> 1, 168, 36);

		bgLayerB.render(g, 0, 0);
		bgLayerB.tick();
		bgLayerA.render(g, 0, 0);
		bgLayerA.tick();

		if (refineActive) {
			y = 254;
			drawCursor(g, x, y, 60);
			drawRefineAnim(g);
		} else {
			bgLayerC.render(g, 0, 0);
			bgLayerC.tick();
			y = 254;
			drawCursor(g, x, y, 60);
		}
	}

	private void updateCountWidth() {
		// Each digit takes lineHeight + 2 pixels. A count of 120 has 3 digits, so it is 3 ×
		// (lineHeight + 2) wide.
		countWidth = GfxUtil.digitCount(countValue) * (textRenderer.lineHeight + 2);
	}

	private void handleShopKey(int key) {
		switch (key) {
			case -1:
			case 50:
				// Pressing up on the first row jumps to item 0 instead of leaving the grid.
				if (cursorIndex < 6) {
					cursorIndex = 0;
					refreshCurrent();
				} else {
					cursorIndex -= 6;

					if (cursorIndex < firstRow * 6) {
						firstRow--;
					}

					refreshCurrent();
				}
				break;
			case -2:
			case 56:
				if (itemCodes.length == 0) {
					return;
				}

				// Pressing down moves one row of six, or to the last item when fewer than six
				// remain.
				if (itemCodes.length - cursorIndex > 6) {
					cursorIndex += 6;
				} else {
					cursorIndex = itemCodes.length - 1;
				}

				// rows hold six items and four rows are visible
				if (cursorIndex / 6 - firstRow >= 4) {
					firstRow++;
				}

				refreshCurrent();
				break;
			case -3:
			case 52:
				if (firstRow == 0 && cursorIndex == 0) {
					return;
				}

				cursorIndex--;

				// Moving left past the first visible item scrolls the grid up one row.
				if (cursorIndex < firstRow * 6) {
					firstRow--;
				}

				refreshCurrent();
				break;
			case -4:
			case 54:
				if (itemCodes.length == 0) {
					return;
				}

				if (cursorIndex < itemCodes.length - 1) {
					cursorIndex++;

					if (cursorIndex / 6 - firstRow >= 4) {
						firstRow++;
					}

					refreshCurrent();
				}
				break;
			case -5:
			case 53:
			case -6:
				if (page == 10) {
					if (selectedItem == null) {
						return;
					}

					// Items of quality 3 and above are refused before any prompt appears.
					if (selectedItem.template.quality >= 3) {
						dialogBox.show("此物品不能卖出。");
						return;
					}

					// A stack asks for a count, starting at the full stack. A single item goes
					// straight to confirmation.
					if (selectedItem.count > 1) {
						confirmPending = true;
						countValue = selectedItem.count;
						updateCountWidth();
					} else {
						dialogBox.confirmAction = 5;
						dialogBox.showPrompt("确认卖出吗?".toCharArray());
					}
				} else {
					ItemInstance entry = Game.hero.findItem(buyItemId);

					// Equipment already owned cannot be bought again.
					if (entry != null && entry.template.equipState >= 1
							&& entry.template.equipState <= 5) {
						StringBuffer text = new StringBuffer();
						text.append("您已经购买了");
						text.append(entry.template.nameChars);
						dialogBox.show(text.toString());
					} else if (isConsumable()) {
						StringBuffer text = new StringBuffer();
						Item item = Game.getItemTemplate(buyItemId);
						text.append("购买");
						text.append(item.nameChars);
						text.append("需花费");
						text.append(item.getValue());
						text.append(", 确认购买吗");
						dialogBox.confirmAction = 113;
						dialogBox.showPrompt(text.toString().toCharArray());
					} else {
						Item item = Game.getItemTemplate(buyItemId);

						// equipment can only be bought once
						if (item.equipState >= 1 && item.equipState <= 5) {
							maxCount = 1;
						} else {
							maxCount = 1000;
						}

						confirmPending = true;
						countValue = 1;
						updateCountWidth();
					}
				}
				break;
			case -7:
				subPageActive = false;
				detailChars = null;
				msgBottom = null;
				break;
		}
	}

	private void drawSwordPanel(javax.microedition.lcdui.Graphics g) {
		int count;
		int y;
		int barW;
		int segmentH;

		bgLayerBase.render(g, 0, 0);
		bgLayerBase.tick();
		bgLayerA.render(g, 0, 0);
		bgLayerA.tick();

		count = offsetX + 19;
		y = 115;
		barW = barFrame.getWidth();
		segmentH = barFrame.getHeight() / 4;

		for (int row = 0; row < 9; row++) {
			GfxUtil.drawImageClipped(g, barFrame, count, y + row * 20, 0, 0,
					barW, segmentH);
		}

		count = offsetX + 74;
		g.setColor(6409452);
		textRenderer.drawAligned(g, "还未获得仙剑", count, 263, 0);
	}

	public void reset() {
		openState = 1;
		resetState();
		subPageActive = false;
		page = 0;
		screenMode = 0;
		enterState();
	}

	public final void handleListKey(int key) {
		switch (key) {
			case -7:
				listVisible = false;
				listText = null;
				break;
			case -6:
			case -5:
			case 53:
				confirmListSelection();
				break;
			case -2:
			case 56:
				if (listCursor < listCount - 1) {
					listCursor++;
				}
				break;
			case -1:
			case 50:
				if (listCursor > 0) {
					listCursor--;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Only the index is stored. The second argument is ignored.
	 */
	public final void setSelection(int index, int extra) {
		hasPrereq = true;
		prereqIndex = index;
	}

	public void setItems(int count, String itemNames[]) {
		dialogIndex = 0;
		animTick = 0;
		labels = new String[count];
		System.arraycopy(itemNames, 0, this.labels, 0, count);
	}

	public void showNotEnoughMoney(String reason) {
		StringBuffer message = new StringBuffer("金钱不足");

		// reason must not be null. The separator is added only when reason is non-empty.
		if (!reason.equals("")) {
			message.append("，");
		}

		message.append(reason);

		// On channel 2 with purchases disabled, only the message is shown and no coin purchase is
		// offered.
		if (Game.platformType == 2 && !PaymentConfig.purchaseEnabled) {
			dialogBox.show(message.toString());
		} else {
			// offer to buy coins
			dialogBox.confirmAction = 8;
			StringBuffer prompt = message.append("，是否购买金币？");
			dialogBox.showPrompt(prompt.toString().toCharArray());
		}
	}

	public void setMessage(String msg, int param) {
		if (msg == null || msg.length() == 0) {
			messageChars = null;
			return;
		}

		// The message starts just off the right edge, param pixels above the bottom.
		messageY = GameScreen.screenHeight - param;
		messageChars = msg.toCharArray();
		messageWidth = textRenderer.getWidth(msg);
		messageX = GameScreen.screenWidth;
	}

	public void drawHeader(javax.microedition.lcdui.Graphics g) {
		int y = headerImage.getHeight() << 1;
		g.drawImage(headerImage, GameScreen.screenWidth - headerImage.getWidth(), y, 0);
	}

	public final void drawFrame(javax.microedition.lcdui.Graphics g, int titleIndex) {
		// offsetX centres the strip image and is the base for the other panels' x positions.
		offsetX = GameScreen.screenWidth - stripImage.getWidth() >> 1;
		GfxUtil.drawBackground(g, 0);
		g.drawImage(titleImage, GameScreen.screenWidth >> 1, 71, 24);
		GfxUtil.drawImageRegion(g, titleImage, 0, 0, titleImage.getWidth(),
				titleImage.getHeight(), 2, GameScreen.screenWidth >> 1, 71, 0);

		if (titleIndex != 10) {
			// the top bar is drawn as two mirrored halves
			int topWidth = topBarImage.getWidth();
			g.drawImage(topBarImage, (GameScreen.screenWidth >> 1) - topWidth, 0, 24);
			GfxUtil.drawImageRegion(g, topBarImage, 0, 0, topBarImage.getWidth(),
					topBarImage.getHeight(), 2, (GameScreen.screenWidth >> 1) + topWidth, 0, 0);

			int textWidth = titleTextImage.getWidth();
			// The title text image is ten stacked frames selected by titleIndex, which must be 0
			// to 9. Index 10 skips all of this chrome.
			int textHeight = titleTextImage.getHeight() / 10;
			GfxUtil.drawImageClipped(g, titleTextImage, (GameScreen.screenWidth >> 1) - (textWidth >> 1), 5,
					0, titleIndex * textHeight, textWidth, textHeight);

			int bottomY = GameScreen.screenHeight - 31;

			for (int n = 0; n < 4; n++) {
				g.drawImage(stripImage, stripImage.getWidth() * n + 0, 32, 0);
			}

			// Titles 3 and 4 draw no bottom strip.
			if (titleIndex != 4 && titleIndex != 3) {
				for (int n = 0; n < 2; n++) {
					g.drawImage(stripImage, stripImage.getWidth() * n + 0, bottomY, 0);
				}
			}
		}
	}
}
