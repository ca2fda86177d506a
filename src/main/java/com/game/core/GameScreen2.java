package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game screen: runs the hero, the world, the map and the running script every frame, and
 * paints them with the HUD, the in-game menus, the message box and the mini-games.
 */
public class GameScreen2 extends GameScreen implements Controller, Pausable {
	/** Name of the script a new game starts with (/scripts/<name>). */
	static final String START_SCRIPT = "start";

	public KeyState keys = new KeyState();
	public boolean exitRequested;
	public SkillScreen controller;
	/** The message box. Its listener is this screen, so closing it wakes currentLevel. */
	public DialogView camera;
	/** The script waiting for a callback from this screen (onEvent when the UI step ends). */
	public ScriptRunner currentLevel;
	/** The quest whose reward lines are being shown; it gets the keys until it is finished. */
	public Quest timer;
	public Quest pendingQuest;
	/** The chest or item whose script runs (script opcode 82's "curbox"). */
	public NpcActor currentBox;
	/** The NPC the hero talks to, stopped and turned to him, and the way it faced before. */
	public Monster targetEntity;
	public int targetDirection;

	public RoleDefinition effectMain, effectA, effectB, effectC, effectD;
	public RoleDefinition[] effects;
	public AnimatedSprite bloodBurst, sweepSprite, iconSprite;
	public AnimatedSprite[] sprites;
	public Image imgSecond, imgCover;
	public TextLines textLines;
	public int textPos;
	public int[] keyBuffer;

	public boolean menuOpen, inPause, inGame, textMode, gameOver, titleMode, hasSaved;
	public boolean pendingFade, dialogActive, inputBlocked, inputLocked, controlDisabled;
	public boolean hudVisible = true, hideHud, autoPlay, battleMode, superSkillActive;
	public boolean sceneReady, glowOn, overlayOn, moving, waitingKey, refining, questPopup;
	public boolean hintsDisabled, inLayer2, scrollOn, bgScroll, dialogWaiting, loadingSave;
	public boolean mobileOption, blackoutOn, tutorialActive, needsRefresh, fading;
	public int glowIndex, keyTimer, pageIndex, pageOffset, levelThresholds;
	/** The key held down (0 when none) and the frames it has been held. */
	int heldKey, heldFrames;
	public long startFrame;

	/** Camera: top-left corner of the view in world pixels, and the view size. */
	public int scrollX, scrollY;
	public int viewWidth = screenWidth, viewHeight = screenHeight;
	int cameraTargetX, cameraTargetY, moveSpeed;
	ScriptRunner moveListener;

	public char[] playerName, rowText, scrollText, speakerName, dialogText;
	public short faceId, facePos;
	public boolean faceLeft;
	/** The info popup read by SkillScreen.readInfoPage: title, text, image id and type, shown flag. */
	public char[] titleChars, textChars;
	public short imageId, imageType;
	public boolean enabled;
	/** Cleared when a temper result closes the level view. */
	public boolean inDetailView;
	char[][] talkLines;
	int talkIndex;

	// cut-scene pieces painted over the map
	AnimatedSprite faceSprite;
	int faceW, faceH;
	AnimatedSprite[] faces;
	AnimatedSprite slotSprite;
	Image shownImage;
	char[] subtitle;
	int subtitleTimer;
	char[] shownText;
	int shownTextX, shownTextColor;
	boolean blackScreen, flashOn;
	int overlayKind, overlayValue;
	String bubbleName;
	int bubbleValue;
	String[] choiceNames;
	int[] choiceX, choiceY;
	int choiceIndex = -1;
	int fadeStep, fadeDir;
	boolean fadeHeld;
	int quakeTimer, comboCount, comboTimer;
	char[][] messages = new char[4][];
	int[] messageTimers = new int[4];
	int[] hitPositions;
	int hitCount, hitTimer;
	int bulletCount;
	int[] bulletX = new int[16], bulletY = new int[16], bulletValue = new int[16], bulletAge = new int[16];
	boolean[] bulletCrit = new boolean[16];
	char[] heroName;
	String saveLayerMap;
	int saveLayerX, saveLayerY;

	public GameScreen2() {
		visible = true;
		active = false;
		camera = new DialogView();
		camera.listener = this;
		controller = new SkillScreen(this, camera, keys);
		controller.loadImages();
		controller.loadTexts();
		controller.padEnabled = true; // a touch screen: the pad slides in (drawPad) and takes touches
		iconSprite = new AnimatedSprite();
		AnimManager.getInstance().bindAnim((short) 34, iconSprite);
		iconSprite.reset();
		sweepSprite = new AnimatedSprite(); // the heal flash Hero.render plays over the hero once
		AnimManager.getInstance().bindAnim((short) 84, sweepSprite);
		sweepSprite.reset();
		sprites = new AnimatedSprite[] { new AnimatedSprite(), new AnimatedSprite() };
		for (int i = 0; i < sprites.length; i++) {
			AnimManager.getInstance().bindAnim((short) 34, sprites[i]);
			sprites[i].reset();
		}
	}

	// ---- starting and restoring a game

	public void restartGame() {
		// resetStats runs both before and after the start script, so the hero the script sets up
		// also begins with fresh stats.
		Game.resetAll();
		MissionManager.getInstance().resetMissions();
		if (Game.hero != null) {
			Game.hero.resetStats();
		}
		Game.currentScript = null;
		ScriptRunner script = new ScriptRunner(START_SCRIPT);
		Game.currentScript = script;
		script.run();
		if (Game.hero != null) {
			Game.hero.resetStats();
		}
		// 0 marks "not started" (updateFrame checks it). max(1, ...) keeps a clock at 0 from
		// reading as unset.
		startFrame = Math.max(1, GameCanvas.fpsCounter);
	}

	public void loadSavedGame() {
		// The flag is on only while the save is read.
		loadingSave = true;
		try {
			readSave(new DataInputStream(new ByteArrayInputStream(Game.savedData)));
		} catch (IOException e) {
			// A failed read leaves the world as far as it was read. resetAll has already run, so
			// nothing of the old game remains.
			e.printStackTrace();
		}
		loadingSave = false;
		startFrame = Math.max(1, GameCanvas.fpsCounter);
		lookupPlayerName();
	}

	/** The one place that fixes the save order; writeSave writes the same order. */
	public static void readSave(DataInputStream in) throws IOException {
		Game.resetAll(); // the saved world replaces the one in play
		Game.readVariables(in);
		Hero hero = new Hero();
		// The label is read before role1.dat's base state. The saved state is then laid over that
		// base.
		hero.label = in.readUTF();
		Game.hero = hero;
		hero.loadState("role1.dat");
		hero.readState(in);
		Game.tileMap = new TileMap();
		Game.tileMap.loadState(in);
		WorldManager.getInstance().load(in);
		MissionManager.getInstance().readState(in);
		AchievementStore.getInstance().load(in);
		MusicPlayer.getInstance().readState(in);
	}

	public static void writeSave(DataOutputStream out) throws IOException {
		// The order must match readSave field for field. Game.hero and Game.tileMap must be set.
		Game.writeVariables(out);
		out.writeUTF(Game.hero.label);
		Game.hero.writeState(out);
		Game.tileMap.saveState(out);
		WorldManager.getInstance().save(out);
		MissionManager.getInstance().writeState(out);
		AchievementStore.getInstance().save(out);
		MusicPlayer.getInstance().writeState(out);
	}

	// ---- frame update (GameCanvas calls updateFrame every frame while active is false)

	public void updateFrame() {
		if (startFrame == 0L) {
			startFrame = Math.max(1, GameCanvas.fpsCounter);
		}
		if (exitRequested) {
			GameCanvas.popScreen();
			Game.gameScreen = null;
			MainMenuScreen menu = new MainMenuScreen(); // as the sound prompt starts the menu: its loading screen loads it
			GameCanvas.pushScreen(menu);
			menu.showAboutScreen();
			return;
		}
		if (camera.isActive()) { // its update takes the held keys as its own
			camera.update();
		}
		controller.update();
		// Only the menus count held frames. A held key repeats from its 4th frame on, once every
		// frame.
		if (menuOpen && heldKey != 0 && ++heldFrames > 3) { // a key held on the menus repeats
			controller.handleKeyHeld(heldKey);
		}
		controller.runScript(); // a guide script (story opcode 99, SkillScreen.startGuide) runs until it waits
		if (titleChars != null && keys.isPressed(keys.keyToBit(-5))) { // fire or a tap (handleGuideTouch) closes the info page
			titleChars = null;
			keys.reset();
			controller.guidePaused = false; // the guide goes on with its next step
			controller.guideCommandIndex++;
		}
		// A mini-game returns before the play clock, so AI waits, cooldowns and buffs stand still
		// meanwhile.
		if (inGame) {
			if (Game.routeController != null) {
				Game.routeController.update();
			}
			if (Game.currentScript != null) { // the script waiting on the shooter goes on when it ends
				Game.currentScript.run();
			}
			return;
		}
		// Pausing returns before fpsCounter advances, so every clock-based timer stops.
		if (inPause) {
			return;
		}
		GameCanvas.fpsCounter++; // the play clock: AI waits and cooldowns, buffs and effects count it
		updateFade();
		updateCamera();
		tickTimers();
		// In the frame a fade finishes, the waiting script gets an extra run.
		if (pendingFade && fadeDir == 0) {
			pendingFade = false;
			if (Game.currentScript != null) {
				Game.currentScript.run();
			}
		}
		if (Game.currentScript != null) {
			Game.currentScript.run();
			// Checked again because run() may have cleared Game.currentScript.
			if (Game.currentScript != null && Game.currentScript.isDone()) {
				Game.currentScript = null;
			}
		}
		if (Game.currentScript == null && dialogActive) {
			dialogActive = false;
			currentBox = null;
		}
		if (Game.currentScript == null && targetEntity != null) { // the talk is over: the NPC faces its old way and goes on
			targetEntity.direction = targetDirection;
			targetEntity.updateDirection();
			targetEntity = null;
		}
		if (!menuOpen && Game.hero != null) {
			Game.hero.onTick(); // its animation ticks with the ground layer's
		}
		if (Game.hero != null && Game.hero.inSuperSkill) { // the super's next target once its last strike has played
			Monster strike = WorldManager.getInstance().getEntityByName("superSkill" + Game.hero.superIndex);
			if (strike == null || strike.isAtLastTick()) {
				Game.hero.nextSuper();
			}
		}
		if (Game.hero != null) { // the counters reach achievements; the new ones are named by the banners
			AchievementStore achievements = AchievementStore.getInstance();
			achievements.setGold(Game.hero.getGold());
			achievements.checkAll();
			// Bit id of unlockedMask set means that achievement is unlocked. Mask 0b101 lists
			// titles 0 and 2.
			String[] titles = new String[achievements.titles.length];
			int count = 0;
			for (int id = 0; id < achievements.titles.length; id++) {
				if ((achievements.unlockedMask >> id & 1) != 0) {
					titles[count++] = achievements.titles[id];
				}
			}
			if (count > 0) {
				controller.setItems(count, titles);
			}
		}
		WorldManager world = WorldManager.getInstance();
		world.updateAll();
		world.updateEffects();
		world.tickItems();
		// Hits are resolved only while the hero lives and no script holds the game, so a cut-scene
		// deals no damage.
		if (Game.hero != null && !Game.hero.dead && (Game.currentScript == null || Game.currentScript.isDone())) {
			world.resolveHits();
		}
		Game.groundLayer.updateAll();
		Game.middleLayer.updateAll();
		Game.topLayer.updateAll();
		updateFollow();
	}

	void tickTimers() {
		if (quakeTimer > 0) {
			quakeTimer--;
		}
		if (comboTimer > 0 && --comboTimer == 0) {
			comboCount = 0;
		}
		if (subtitleTimer > 0 && --subtitleTimer == 0) {
			subtitle = null;
		}
		if (hitTimer > 0) {
			hitTimer--;
		}
		for (int i = 0; i < messages.length; i++) {
			if (messages[i] != null && --messageTimers[i] <= 0) {
				messages[i] = null;
			}
		}
		// Damage numbers rise 1 px per frame and go after 10 frames. The last entry fills the
		// freed slot and i-- checks it this same frame, so order is not kept.
		for (int i = 0; i < bulletCount; i++) {
			bulletY[i]--;
			if (++bulletAge[i] > 10) {
				bulletCount--;
				bulletX[i] = bulletX[bulletCount];
				bulletY[i] = bulletY[bulletCount];
				bulletValue[i] = bulletValue[bulletCount];
				bulletAge[i] = bulletAge[bulletCount];
				bulletCrit[i] = bulletCrit[bulletCount];
				i--;
			}
		}
		if (waitingKey) {
			keyTimer++;
		}
	}

	// ---- painting

	public void paint(Graphics g) {
		if (inGame) {
			if (Game.shooter != null) {
				Game.shooter.render(g);
			} else if (Game.routeController != null) {
				Game.routeController.render(g);
			}
			camera.draw(g);
			if (Game.purchaseScreen != null && Game.purchaseScreen.isOpen()) {
				Game.purchaseScreen.draw(g);
			}
			return;
		}
		// The whole screen is cleared to black first, so a missing map or blackScreen leaves black
		// behind the overlays.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int x = scrollX;
		int y = scrollY;
		if (quakeTimer > 0) {
			// The shake alternates 3 px right and left by the timer's parity.
			x += (quakeTimer & 1) == 0 ? 3 : -3;
		}
		if (Game.tileMap != null && !blackScreen) {
			Game.tileMap.draw(g, x, y);
			Game.tileMap.drawEffects(g, x, y); // the map's effects (script opcode 76, a save's)
			Game.groundLayer.paintAll(g, x, y);
			Game.middleLayer.paintAll(g, x, y);
			Game.topLayer.paintAll(g, x, y);
			Game.tileMap.updateEffects(g, x, y);
			paintWorldMarks(g, x, y);
		}
		paintCutScene(g, x, y);
		if (Game.hero != null && Game.hero.superActive) { // the super skill's target (screen coordinates): its key's digit
			bloodBurst.render(g, 0, 0);
			bloodBurst.advanceTick();
		}
		if (Game.routeController != null) { // the route minigame (script opcode 86, mode 0) over the map
			Game.routeController.render(g);
		}
		if (hudVisible && !hideHud && Game.hero != null) {
			controller.drawHeader(g, 0, 0);
			controller.drawOverlay(g);
			controller.drawAchievementBanners(g); // the new achievements' banners
			paintMessages(g);
		}
		if (menuOpen) {
			controller.paint(g);
		}
		paintFade(g);
		controller.drawEffect(g); // the guide's highlight box
		if (titleChars != null) { // the guide's info page (SkillScreen.readInfoPage): title, picture, text
			paintInfo(g);
		}
		camera.draw(g);
		if (Game.purchaseScreen != null && Game.purchaseScreen.isOpen()) {
			Game.purchaseScreen.draw(g);
		}
		// Cleared after every paint, so any refresh request lasts one frame.
		needsRefresh = false;
	}

	void paintWorldMarks(Graphics g, int x, int y) {
		TextRenderer font = TextRenderer.getInstance();
		for (int i = 0; i < bulletCount; i++) {
			g.setColor(bulletCrit[i] ? 0xffff00 : 0xffffff);
			// Anchor 17 is HCENTER | TOP.
			g.drawString(String.valueOf(bulletValue[i]), bulletX[i] - x, bulletY[i] - y, 17);
		}
		if (hitTimer > 0 && hitPositions != null) {
			g.setColor(0xff0000);
			// Draws hitCount - 1 marks and never more than the array holds.
			for (int i = 0; i < hitCount - 1 && i < hitPositions.length; i++) {
				// The high 16 bits hold x and the low 16 bits a signed y. (100 << 16) | 50 gives x
				// 100, y 50.
				int px = hitPositions[i] >> 16;
				int py = (short) hitPositions[i];
				g.drawLine(px - x - 4, py - y - 4, px - x + 4, py - y + 4);
				g.drawLine(px - x + 4, py - y - 4, px - x - 4, py - y + 4);
			}
		}
		// Shown from the second hit. Anchor 24 is RIGHT | TOP.
		if (comboCount > 1) {
			g.setColor(0xffcc00);
			font.drawAlignedChars(g, (comboCount + " COMBO").toCharArray(), screenWidth - 10, 60, 24);
		}
	}

	void paintCutScene(Graphics g, int x, int y) {
		TextRenderer font = TextRenderer.getInstance();
		if (blackScreen) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		// The flash shows on every other frame.
		if (flashOn && (GameCanvas.frameCount & 1) == 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (shownImage != null) {
			g.drawImage(shownImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (faceSprite != null) {
			faceSprite.render(g, 0, 0);
			faceSprite.advanceTick();
		}
		if (faces != null) {
			for (int i = 0; i < faces.length; i++) {
				faces[i].render(g, x, y);
				faces[i].advanceTick();
			}
			// When the first face ends, all faces are dropped and the waiting script is woken with
			// 0.
			if (faces.length > 0 && faces[0].isAtLastTick()) {
				faces = null;
				notifyLevel(0);
			}
		}
		if (slotSprite != null) {
			slotSprite.render(g, 0, 0);
			slotSprite.advanceTick();
		}
		if (bubbleName != null) {
			RoutedSprite entity = WorldManager.getInstance().getEntityByName(bubbleName);
			if (entity != null) {
				g.setColor(0xffffff);
				g.drawString(String.valueOf(bubbleValue), entity.worldX - x, entity.worldY - y - 50, 17);
			}
		}
		if (scrollOn && scrollText != null) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			font.drawText(g, scrollText, 20, screenHeight - scrollY);
		}
		if (shownText != null) {
			paintTextBox(g, shownText, shownTextColor);
		}
		if (dialogText != null) { // its markup ({} colour, & break, $ end) wrapped, the page from pageOffset
			DialogView.drawFrame(g, 5, screenHeight - 80, screenWidth - 10, 75);
			// The return value is where this page ends. handleScriptKey reads it to turn the page.
			pageIndex = font.drawColoredText(g, dialogText, pageOffset, dialogText.length - pageOffset, screenWidth - 30, 42,
					15, screenHeight - 72, 0xffffff, 0xffcc00, -1, 0);
			if (speakerName != null) {
				g.setColor(0xffcc00);
				font.drawAlignedChars(g, speakerName, faceLeft ? 10 : screenWidth - 10, screenHeight - 100, faceLeft ? 20 : 24);
			}
		} else if (talkLines != null) {
			char[] line = talkLines[talkIndex];
			paintTextBox(g, line, 0xffffff);
		}
		if (choiceNames != null) {
			for (int i = 0; i < choiceNames.length; i++) {
				g.setColor(i == choiceIndex ? 0xffff00 : 0xffffff);
				g.drawString(choiceNames[i], choiceX[i], choiceY[i], 17);
			}
		}
		if (subtitle != null) {
			g.setColor(0xffffff);
			font.drawCentered(g, subtitle, screenWidth >> 1, screenHeight - 40);
		}
		if (rowText != null && overlayOn) {
			g.setColor(0xffffff);
			font.drawCentered(g, rowText, screenWidth >> 1, 20);
		}
	}

	void paintInfo(Graphics g) {
		// Minus binds tighter than the shift, so this centres the 300-wide frame. A width of 480
		// gives x 90.
		int x = screenWidth - 300 >> 1;
		DialogView.drawFrame(g, x, 40, 300, 200);
		g.setColor(0xffcc00);
		TextRenderer.getInstance().drawCentered(g, titleChars, screenWidth >> 1, 50);
		Image picture = ImageBank.getInstance().getImage(imageId);
		if (picture != null) {
			g.drawImage(picture, screenWidth >> 1, 72, Graphics.HCENTER | Graphics.TOP);
		}
		g.setColor(0xffffff);
		TextRenderer.getInstance().drawWrappedText(g, textChars, x + 12, 150, 276);
	}

	void paintTextBox(Graphics g, char[] text, int color) {
		DialogView.drawFrame(g, 5, screenHeight - 80, screenWidth - 10, 75);
		g.setColor(color);
		TextRenderer.getInstance().drawText(g, text, 15, screenHeight - 72);
	}

	void paintMessages(Graphics g) {
		// Filled slots stack 20 px apart from y 90, and empty slots take no room.
		int y = 90;
		for (int i = 0; i < messages.length; i++) {
			if (messages[i] != null) {
				g.setColor(0xffffff);
				TextRenderer.getInstance().drawCentered(g, messages[i], screenWidth >> 1, y);
				y += 20;
			}
		}
	}

	// ---- input

	public void onKeyDown(int key) {
		// The press and a fresh hold count are recorded before any handler, so the menu repeat
		// restarts with each key.
		keys.press(key);
		heldKey = key;
		heldFrames = 0;
		if (controller.guideRunning && controller.consumeKey(key) || titleChars != null) { // a guide lets through only what it waits for
			return;
		}
		// The first branch that matches takes the key: store, mini-game, route, message box, menu,
		// script, then the hero.
		if (Game.purchaseScreen != null && Game.purchaseScreen.isOpen()) {
			Game.purchaseScreen.handleKey(key);
		} else if (inGame) {
			if (Game.shooter != null) {
				Game.shooter.onKeyAction(key);
			} else if (Game.routeController != null) {
				Game.routeController.setTouchId(key);
			}
		} else if (Game.routeController != null) {
			Game.routeController.setTouchId(key);
			keys.reset(); // the route's digit is not also the hero's (3 would switch skills, its message hiding the route)
		} else if (camera.isActive()) {
			camera.handleKey(key);
		} else if (menuOpen) {
			controller.onMenuKey(key);
			controller.padEnabled |= !menuOpen; // back in play the pad shows again (the guide's end hid it)
		} else if (dialogText != null || talkLines != null || choiceNames != null || waitingKey
				|| shownText != null || shownImage != null || scrollOn) {
			handleScriptKey(key);
			keys.reset(); // the key that closes a line is not also the hero's (fire would attack)
		} else if (!inputLocked && !controlDisabled && Game.hero != null) {
			if ((key == 51 || key == -6) && !Game.hero.inSuperSkill) { // in the super, digits answer its target
				menuOpen = true;
				keys.reset();
			} else if (key == 48 && !Game.hero.inSuperSkill) { // '0': the in-app store (PurchaseScreen.enterShop)
				Game.purchaseScreen.enterShop();
				keys.reset();
			} else {
				Game.hero.onKey(key);
			}
		}
	}

	/** A held key (a direction, fire) counts until it is let go. */
	public void onKeyUp(int key) {
		keys.release(key);
		heldKey = 0;
	}

	/** Keys while a script waits for the player (dialogue, talk lines, choices, pictures). */
	void handleScriptKey(int key) {
		// Fire (-5), '5' and -6 confirm.
		boolean ok = key == -5 || key == 53 || key == -6;
		if (choiceNames != null) {
			if (key == -1 || key == 50 || key == -3 || key == 52) {
				// Steps back with wrap. Adding the length first keeps the operand non-negative, so
				// with 3 choices, 0 goes to 2.
				choiceIndex = (choiceIndex + choiceNames.length - 1) % choiceNames.length;
			} else if (key == -2 || key == 56 || key == -4 || key == 54) {
				choiceIndex = (choiceIndex + 1) % choiceNames.length;
			} else if (ok) {
				// The choice is kept and the menu cleared before the callback, so what the
				// callback sets up is not wiped afterwards.
				int chosen = choiceIndex;
				choiceNames = null;
				notifyLevel(chosen);
			}
		} else if (talkLines != null) {
			if (key == -1 || key == 50) {
				talkIndex = (talkIndex + talkLines.length - 1) % talkLines.length;
			} else if (key == -2 || key == 56) {
				talkIndex = (talkIndex + 1) % talkLines.length;
			} else if (ok) {
				int chosen = talkIndex;
				talkLines = null;
				notifyLevel(chosen);
			}
		} else if (ok && dialogText != null && pageIndex < dialogText.length && dialogText[pageIndex] != '$') {
			pageOffset = pageIndex; // the dialogue's next page
		} else if (ok || waitingKey) {
			waitingKey = false;
			dialogText = null;
			shownText = null;
			shownImage = null;
			if (scrollOn) {
				scrollOn = false;
				scrollText = null;
			}
			notifyLevel(0);
		}
	}

	/** A key sent by the touch pad or the menus, as if it had been pressed. */
	public void handleKey(int key, int mode) {
		// The reset means only this key counts as down. A cleared heldKey keeps the menu repeat
		// from firing.
		keys.reset();
		onKeyDown(key);
		heldKey = 0; // a press, not held
	}

	public void onPointerPressed(int x, int y) {
		if (controller.guideRunning && controller.handleGuideTouch(x, y)) {
			return;
		}
		if (Game.purchaseScreen != null && Game.purchaseScreen.isOpen()) {
			Game.purchaseScreen.handlePointer(x, y);
		} else if (inGame) {
			if (Game.shooter != null) {
				Game.shooter.onPointer(x, y);
			} else if (Game.routeController != null) {
				Game.routeController.onTouch(x, y);
			}
		} else if (Game.routeController != null) {
			Game.routeController.onTouch(x, y);
		} else if (camera.isActive()) {
			camera.handlePointer(x, y);
		} else if (menuOpen) {
			controller.onPointerPressed(x, y);
		} else if (dialogText != null || talkLines != null || choiceNames != null || waitingKey
				|| shownText != null || shownImage != null || scrollOn) {
			// A tap acts as fire.
			handleScriptKey(-5);
		} else if (Game.hero != null && Game.hero.inSuperSkill) { // a tap on the super skill's target strikes
			Game.hero.tapX = x;
			Game.hero.tapY = y;
		} else if (!controller.handlePadTouch(x, y)) {
			controller.handleButtonTouch(x, y);
		}
	}

	public void onPointerReleased(int x, int y) {
		if (Game.purchaseScreen != null && Game.purchaseScreen.isOpen()) {
			Game.purchaseScreen.pointerReleased(x, y); // the store's row pressed is bought on release
		}
		if (inGame && Game.shooter != null) {
			Game.shooter.onRelease(x, y);
		}
		// Taps count as fire, so a release always lets fire go.
		keys.release(-5);
		controller.resetInput(); // the pad's arrow is no longer drawn pressed
		heldKey = 0;
	}

	public boolean onPointerDrag(int x1, int y1, int x2, int y2) {
		if (menuOpen) {
			controller.onPointerDragged(x2, y2);
			return true;
		}
		return !inGame && controller.handlePadTouch(x2, y2);
	}

	// ---- the menu's host (Pausable): a page opened from play (the guide, an item gain's refine or
	// temper) hides the game behind the menu

	public void onHide() {
		menuOpen = true;
	}

	public void onShow() {
		menuOpen = false;
	}

	// ---- message box listener (Controller)

	public ScriptRunner getTarget() {
		// A quest showing its rewards takes the close itself. null means no script is woken.
		if (timer != null) {
			if (timer.processStep(0)) {
				timer = null;
			}
			return null;
		}
		if (menuOpen) { // a message of the menus: a script waiting for the menu (shop) waits on
			return null;
		}
		// The waiting script is handed out once, so a second close cannot wake it again.
		ScriptRunner level = currentLevel;
		currentLevel = null;
		return level;
	}

	/** "Yes" on a prompt of the message box; camera.keyCode says which prompt. */
	public void onEnter() {
		answerPrompt(200);
	}

	public void onExit() {
		answerPrompt(400);
	}

	void answerPrompt(int key) {
		int code = camera.keyCode;
		// These prompts clear keyCode before acting, so the box does not answer them twice. 200 is
		// yes and 400 is no.
		if (code == 109 || code == 116 || code == 20 || timer != null) {
			camera.keyCode = 0;
		}
		if (timer != null) {
			if (timer.processStep(key)) {
				timer = null;
			}
		} else if (code == 109) {
			if (key == 200) {
				// The free revive needs difficulty 2 and storyBought false. Otherwise yes opens
				// purchase 2.
				if (Game.difficulty == 2 && !PurchaseScreen.storyBought) {
					Game.hero.startBuff(50);
					Game.hero.curHp = Game.hero.maxHpCur;
					Game.addCounter("复活一次", 1);
				} else {
					Game.purchaseScreen.startPurchase(2);
				}
			} else {
				// Declining the revive ends the game.
				setState(2);
			}
		} else if (code == 116) {
			if (key == 200) {
				Game.purchaseScreen.startPurchase(4);
			}
		} else if (code == 20) { // the story gate (script opcode 61): buy the rest of the story?
			if (key == 200) {
				Game.purchaseScreen.startPurchase(0); // its answer hands the waiting script on
			} else {
				Game.purchaseScreen.actionListener.onEvent(0, 0, null); // no: the script goes on unbought
			}
		} else if (menuOpen) { // a prompt of the in-game menus: "yes" runs its action
			if (key == 200) {
				controller.onDialogConfirm();
			}
		} else {
			ScriptRunner level = currentLevel;
			currentLevel = null;
			if (level != null) {
				level.onEvent(key, 0, null); // the callback reads camera.keyCode (7: equip now?)
			}
			// Cleared only if the callback left the same prompt, so a prompt it opened stays.
			if (camera.keyCode == code) {
				camera.keyCode = 0;
			}
		}
	}

	/** Hands the waiting script its callback. */
	void notifyLevel(int value) {
		// Cleared before the callback, so the callback can set a new waiting script.
		ScriptRunner level = currentLevel;
		currentLevel = null;
		if (level != null) {
			level.onEvent(0, value, null);
		}
	}

	// ---- camera

	public void setCameraTarget(int x, int y) {
		// Turns a centre point into the top-left corner. Point (500, 300) with a 480x320 view
		// gives (260, 140).
		cameraTargetX = x - (viewWidth >> 1);
		cameraTargetY = y - (viewHeight >> 1);
	}

	public void snapCamera() {
		scrollX = cameraTargetX;
		scrollY = cameraTargetY;
		// The move's listener is dropped without being called.
		moveListener = null;
	}

	public void setCameraPos(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	public void startMove(ScriptRunner listener, int x, int y, int speed) {
		setCameraTarget(x, y);
		// A speed of 0 or less moves 8 px per frame.
		moveSpeed = speed <= 0 ? 8 : speed;
		moveListener = listener;
		moving = true;
	}

	void updateCamera() {
		if (moveListener == null) {
			return;
		}
		scrollX = approach(scrollX, cameraTargetX, moveSpeed);
		scrollY = approach(scrollY, cameraTargetY, moveSpeed);
		if (scrollX == cameraTargetX && scrollY == cameraTargetY) {
			// The listener is cleared before the call, so it can start a new move.
			ScriptRunner listener = moveListener;
			moveListener = null;
			moving = false;
			listener.onEvent(0, 0, null);
		}
	}

	/**
	 * Steps at most step toward target and never overshoots: approach(95, 100, 8) is 100.
	 */
	static int approach(int value, int target, int step) {
		if (value < target) {
			return Math.min(target, value + step);
		}
		return Math.max(target, value - step);
	}

	/** Keeps the view centred on the hero unless a script moves the camera. */
	public void updateFollow() {
		// Following stops while a scripted move runs.
		if (moveListener != null || Game.hero == null) {
			return;
		}
		followPlayer();
	}

	public void followPlayer() {
		// Game.hero must be set.
		scrollX = Game.hero.worldX - (viewWidth >> 1);
		scrollY = Game.hero.worldY - (viewHeight >> 1);
	}

	/** Lowest view centre y a scripted camera move may aim at. */
	public int getCameraLimit() {
		return scrollY + viewHeight;
	}

	// ---- fades and transitions

	public void prepareFade() {
		fadeHeld = false;
	}

	public void startFade() {
		fading = true;
		// Starts from the current step, not from 0.
		fadeDir = 1;
	}

	public void startFadeIn() {
		fading = true;
		fadeStep = 8;
		fadeDir = -1;
	}

	public void pauseFade() {
		fadeHeld = true;
	}

	public void holdFade() {
		fading = true;
		fadeStep = 8;
		// fadeDir 0 stops updateFade, so the screen stays fully covered until stopFade.
		fadeDir = 0;
	}

	public void stopFade() {
		fading = false;
		fadeStep = 0;
		fadeDir = 0;
		notifyLevel(0);
	}

	public void startTransition(int kind) {
		// During a game over, a non-zero kind exits to the menu on the next frame instead of
		// fading.
		if (kind != 0 && gameOver) {
			exitRequested = true;
			return;
		}
		fading = true;
		fadeStep = 0;
		fadeDir = 1;
	}

	void updateFade() {
		if (fadeHeld || fadeDir == 0) {
			return;
		}
		// One step per frame up to 8, then back down. From 0 this is 8 frames to black and 8 back.
		fadeStep += fadeDir;
		if (fadeStep >= 8) {
			fadeStep = 8;
			fadeDir = -1;
		} else if (fadeStep <= 0) {
			fadeStep = 0;
			fadeDir = 0;
			fading = false;
		}
	}

	void paintFade(Graphics g) {
		if (fadeStep > 0) {
			g.setColor(0);
			// Bars at top and bottom, each screenHeight * step / 16 tall. Step 8 covers the
			// screen. At 320 px high, step 4 gives 80 px bars.
			int h = screenHeight * fadeStep / 16;
			g.fillRect(0, 0, screenWidth, h);
			g.fillRect(0, screenHeight - h, screenWidth, h);
		}
	}

	public void setBlackScreen(boolean on) {
		blackScreen = on;
		// Only turning the black on wakes the waiting script.
		if (on) {
			notifyLevel(0);
		}
	}

	public void setFlash(boolean on) {
		flashOn = on;
	}

	public void requestQuake() {
		quakeTimer = 6;
	}

	/** Animation frame commands: every command shakes the view briefly. */
	public void runCommand(int command) {
		// A command of 0 or more shakes the view for 4 frames. A negative command does nothing.
		if (command >= 0) {
			quakeTimer = 4;
		}
	}

	// ---- script presentation

	public void showDialog(char[] text, int x, int color) {
		shownText = text;
		shownTextX = x;
		// A colour of 0 falls back to white.
		shownTextColor = color == 0 ? 0xffffff : color;
	}

	public void startDialogue() {
		talkLines = null;
		pageOffset = 0;
		// Fire closes the dialogue until its first page has been drawn.
		pageIndex = Integer.MAX_VALUE; // where its first page ends is known once it is drawn; till then fire closes it
		keys.reset();
	}

	public void setTalkLines(char[][] lines) {
		dialogText = null;
		talkLines = lines;
		// Clamped to the lines. talkIndex 5 with 3 lines gives 2.
		talkIndex = Math.max(0, Math.min(Game.getVariable("talkIndex"), lines.length - 1));
	}

	public void showChoiceMenu(int count, String[] names, int[] xs, int[] ys, int selected) {
		choiceNames = names;
		choiceX = xs;
		choiceY = ys;
		// A selection out of range starts at 0.
		choiceIndex = selected < 0 || selected >= count ? 0 : selected;
	}

	public void showSubtitle(char[] text) {
		subtitle = text;
		subtitleTimer = 30;
	}

	public void showImage(Image image) {
		shownImage = image;
	}

	public void setFaceSprite(AnimatedSprite sprite, boolean on, int w, int h) {
		faceSprite = on ? sprite : null;
		faceW = w;
		faceH = h;
		// Only hiding the face wakes the waiting script.
		if (!on) {
			notifyLevel(0);
		}
	}

	public void showFaces(AnimatedSprite[] list, ScriptRunner listener) {
		faces = list;
		currentLevel = listener;
	}

	public void showFaceAt(int id, boolean on, int x, int y) {
		if (!on) {
			slotSprite = null;
			return;
		}
		slotSprite = new AnimatedSprite();
		AnimManager.getInstance().bindAnim((short) 34, slotSprite);
		slotSprite.animId = (short) id;
		slotSprite.worldX = x;
		slotSprite.worldY = y;
		slotSprite.reset();
	}

	public void setSlotSprite(AnimatedSprite sprite, String name, boolean on, boolean flag, boolean flag2) {
		slotSprite = on ? sprite : null;
		if (sprite == null && name != null) {
			RoutedSprite entity = WorldManager.getInstance().getEntityByName(name);
			if (entity != null) {
				entity.visible = on;
			}
		}
	}

	public void setOverlay(boolean on, int kind, int value) {
		overlayOn = on;
		overlayKind = kind;
		overlayValue = value;
	}

	public void loadOverlayImage() {
		imgCover = ImageBank.getInstance().getImage((short) 415);
	}

	public void showBubble(String name, int value, boolean on) {
		bubbleName = on ? name : null;
		bubbleValue = value;
	}

	public void showMenu(String text) {
		camera.show(text);
	}

	public void showTip(char[] text) {
		camera.showMessage(text);
	}

	public void addMessage(char[] text) {
		// Four slots: the oldest is shifted out and the newest goes last, shown for 30 frames.
		for (int i = 0; i < messages.length - 1; i++) {
			messages[i] = messages[i + 1];
			messageTimers[i] = messageTimers[i + 1];
		}
		messages[messages.length - 1] = text;
		messageTimers[messages.length - 1] = 30;
	}

	/** Name of the boss shown on the HUD. */
	public void setMessage(String name) {
		addMessage(name.toCharArray());
	}

	public void playRandom(int value) {
		Game.setVariable("random", value);
	}

	public void setQuiet(boolean on, String name) {
		if (on) {
			MusicPlayer.getInstance().stop();
		} else if (name != null && name.length() != 0) {
			MusicPlayer.getInstance().play(name, true);
		}
	}

	public void setSoundOption(boolean on, int value) {
		MusicPlayer.getInstance().setVolumeLevel(on ? value : 0);
	}

	public void setActorState(ScriptRunner listener, int id) {
		// Set and woken in the same call, so the listener runs at once.
		currentLevel = listener;
		if (Game.hero != null) {
			Game.hero.phase = (byte) id;
			Game.hero.start();
		}
		notifyLevel(0);
	}

	public void setObjectState(String name, int state) {
		NpcActor item = WorldManager.getInstance().findItemByName(name);
		if (item != null) {
			item.animId = (short) state;
			item.reset();
		}
	}

	public void lookupPlayerName() {
		playerName = Game.hero != null && Game.hero.label != null ? Game.hero.label.toCharArray() : new char[0];
	}

	// ---- map layers (script opcode 33)

	public void saveLayer() {
		if (Game.tileMap != null) {
			saveLayerMap = String.valueOf(Game.tileMap.mapId);
		}
		if (Game.hero != null) {
			saveLayerX = Game.hero.worldX;
			saveLayerY = Game.hero.worldY;
		}
	}

	public void openLayer() {
		inLayer2 = true;
	}

	public void enterLayer() {
		inLayer2 = true;
		resetLevels();
	}

	public void closeLayer() {
		inLayer2 = false;
		// The hero moves back only once saveLayer has stored a map.
		if (saveLayerMap != null && Game.hero != null) {
			Game.hero.moveTo(saveLayerX, saveLayerY);
		}
	}

	/** Clears the per-map UI state when a map or layer changes. */
	public void resetLevels() {
		bulletCount = 0;
		hitTimer = 0;
		comboCount = 0;
		quakeTimer = 0;
		faces = null;
		bubbleName = null;
		// Game.hero must be set.
		followPlayer();
	}

	// ---- battle HUD

	public void addBullet(RoutedSprite target, int damage, boolean crit) {
		// With 16 numbers up, more are dropped.
		if (bulletCount == bulletX.length) {
			return;
		}
		bulletX[bulletCount] = target.worldX;
		bulletY[bulletCount] = target.worldY - 40;
		bulletValue[bulletCount] = damage;
		bulletAge[bulletCount] = 0;
		bulletCrit[bulletCount] = crit;
		bulletCount++;
	}

	/** An item raised the hero's maximum life: the rise is shown as a message. */
	public void onMaxLifeChanged(int before, int after) {
		// Only a rise is shown.
		if (after > before) {
			addMessage(("\u751f\u547d\u4e0a\u9650+" + (after - before)).toCharArray());
		}
	}

	/** An item raised the hero's maximum qi: the rise is shown as a message. */
	public void onMaxQiChanged(int before, int after) {
		if (after > before) {
			addMessage(("\u771f\u6c14\u4e0a\u9650+" + (after - before)).toCharArray());
		}
	}

	public void countCombo() {
		comboCount++;
		// The next hit must land within 20 frames, or the combo resets.
		comboTimer = 20;
	}

	public void endCombo() {
		comboCount = 0;
		comboTimer = 0;
	}

	public void resetEffect() {
		hitTimer = 0;
	}

	public void showHits(int[] positions, int count) {
		hitPositions = positions;
		hitCount = count;
		hitTimer = 3;
	}

	public void addRingItem(int x, int y) {
		Game.tileMap.addEffect((short) 1001, x, y, 1, GameCanvas.frameCount & 0xff);
	}

	/** Clears the battle marks when the world is cleared. */
	public void clear() {
		bulletCount = 0;
		hitTimer = 0;
		endCombo();
	}

	/** 0: play goes on; 2: the game is over and the screen returns to the main menu. */
	public void setState(int state) {
		if (state == 2) {
			// gameOver is set before the transition, which then exits instead of fading.
			gameOver = true;
			startTransition(1);
		} else {
			gameOver = false;
			hideHud = false;
		}
	}

	/** After a potion: the HUD is drawn again (the super skill's sprites stay; castSuper needs them). */
	public void releaseEffects() {
		needsRefresh = true;
	}

	public void refresh() {
		needsRefresh = true;
	}

	/** After a level-up (Hero.gainLevel): the HUD's level and bars are drawn again. Not
	 * WorldManager.refreshEntities, which releases every role of the map (their templates and
	 * images), so the next frame's roles failed to draw. */
	public void refreshEntities() {
		needsRefresh = true;
	}

	public void refreshQuickItems() {
		controller.padEnabled = true;
		needsRefresh = true;
	}

	public void reset() {
		effectA = effectB = effectC = effectD = null;
	}
}
