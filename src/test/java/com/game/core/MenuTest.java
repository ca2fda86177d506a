package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The in-game menus of GameScreen2's controller (SkillScreen), issue 9: one test a job. */
@RunWith(J2meTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w569dp-h320dp-land-mdpi")
public class MenuTest {
	private GameSession game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	static SkillScreen menu() {
		return Game.gameScreen.controller;
	}

	static String dialog() {
		DialogView d = Game.gameScreen.camera;
		// Null when no dialog is shown or it has no text, so tests can wait on dialog() != null.
		return d.isActive() && d.text != null ? new String(d.text) : null;
	}

	/** The bag page's selected item (SkillScreen.selectedBagItem, private). */
	private static ItemInstance selected() throws ReflectiveOperationException {
		// Reflection because the field is private. Renaming it breaks this only when the test
		// runs.
		java.lang.reflect.Field f = SkillScreen.class.getDeclaredField("selectedBagItem");
		f.setAccessible(true);
		return (ItemInstance) f.get(menu());
	}

	/** Opens the menu (-6) and goes right to page n of the tab strip. */
	private void openPage(int n) throws InterruptedException {
		game.key(-6);
		assertTrue(Game.gameScreen.menuOpen);
		for (int i = 0; i < n; i++) {
			game.key(-4);
		}
		assertEquals(n, menu().activePage);
		game.key(-5);
		// backPressed set means a page has been entered.
		assertTrue("page entered", menu().backPressed);
	}

	/** Fire on the open prompt or message, once its opening animation has run. */
	private void answerYes() throws InterruptedException {
		answerYes(game);
	}

	static void answerYes(GameSession game) throws InterruptedException {
		DialogView d = Game.gameScreen.camera;
		assertTrue(d.isActive());
		// Fire is sent only after the opening animation has finished and, for a message, after
		// more than 5 frames.
		game.untilTrue(() -> !d.animating && (d.state != d.STATE_MESSAGE || d.frameCount > 5), 2000);
		game.key(-5);
	}

	@Test
	public void menuOpensCyclesPagesAndCloses() throws Exception {
		game = GameSession.newGame();
		game.key(-6);
		assertTrue(Game.gameScreen.menuOpen);
		assertEquals(0, menu().activePage);
		assertFalse(menu().backPressed);
		// There are seven tabs, 0 to 6. From 6, right twice gives 0, then 1.
		game.key(-3); // wraps to the last tab
		assertEquals(6, menu().activePage);
		game.key(-4);
		game.key(-4);
		assertEquals(1, menu().activePage);
		game.key(-3); // back to page 0
		assertEquals(0, menu().activePage);
		game.key(-5); // the status page opens
		assertTrue(menu().backPressed);
		game.run(200);
		game.key(-7); // leaves the page
		assertFalse(menu().backPressed);
		game.key(-7); // closes the menu
		assertFalse(Game.gameScreen.menuOpen);
	}

	@Test
	public void potionFromTheBagHeals() throws Exception {
		game = GameSession.newGame();
		Game.hero.giveItem((short) 0, 1, false);
		// Hp is set 30 below the maximum so that healing can be seen.
		Game.hero.curHp = Game.hero.maxHpCur - 30;
		int hp = Game.hero.curHp;
		openPage(1); // the bag: rows equipment, items, materials
		game.key(-4); // row 1: items
		game.key(-5); // into its grid: the potion
		game.key(-5); // its action list: use, close
		game.run(200);
		// 4 px inside the action list's corner is its first row, use.
		game.tap(menu().actionListX + 4, menu().actionListY + 4); // a tap on its picked row, as drawn: use
		assertEquals(0, Game.hero.getItemCount((short) 0));
		assertTrue(Game.hero.curHp > hp);
	}

	/** The bag's grid by taps: a cell tapped where drawBagPage draws it (23 px apart from
	 * offsetX + 74, y 89) is chosen. */
	@Test
	public void bagCellIsChosenByATapWhereItIsDrawn() throws Exception {
		game = GameSession.newGame();
		Game.hero.giveItem((short) 200, 1, false);
		Game.hero.giveItem((short) 300, 1, false);
		openPage(1);
		game.key(-5); // row 0: equipment, its first cell chosen
		ItemInstance first = selected();
		// Cells are 23 px apart, so the second starts at offsetX + 74 + 23. The extra 10 px lands
		// inside it.
		game.tap(menu().offsetX + 74 + 23 + 10, 89 + 10); // the second cell
		assertNotNull(selected());
		assertNotSame(first, selected());
	}

	@Test
	public void equipChecksTheLevelAndReplacing() throws Exception {
		game = GameSession.newGame();
		Game.hero.giveItem((short) 200, 1, false); // sword, level 1
		Game.hero.giveItem((short) 300, 1, false); // armour, level 2
		openPage(1);
		game.key(-5); // row 0: equipment
		ItemInstance first = selected();
		assertNotNull(first);
		// The test does not fix which of the two items comes first: the armour is cell 0 or 1.
		int armour = first.template.id == 300 ? 0 : 1;
		for (int i = 0; i < armour; i++) {
			game.key(-4);
		}
		assertEquals(300, selected().template.id);
		game.key(-5);
		game.key(-5); // equip: the level is too low
		// Slot 1 holds armour and stays empty.
		assertNull(Game.hero.equip[1]);
		assertTrue(dialog(), dialog() != null);
		// Up to three presses close the message, so the test cannot loop forever here.
		for (int i = 0; i < 3 && dialog() != null; i++) {
			game.key(-5); // the message closes
		}
		assertNull(dialog());
		game.key(armour == 0 ? -4 : -3); // the sword
		assertEquals(200, selected().template.id);
		game.key(-5);
		game.key(-5); // equip
		ItemInstance sword = selected();
		assertSame(sword, Game.hero.equip[0]);
		Game.hero.giveItem((short) 201, 1, false); // a second weapon replaces (unequips) the first
		// Leaving and entering the grid again shows the new weapon.
		game.key(-7);
		game.key(-5);
		while (selected().template.id != 201) {
			game.key(-4);
		}
		game.key(-5);
		game.key(-5);
		// Weapon slot 0 now holds 201, in place of the sword.
		assertEquals(201, Game.hero.equip[0].template.id);
	}

	/** The system page: Save writes the record store, the save outlives a restart, Continue brings
	 * the hero back where he was with his items; Load in game goes back to the save. */
	@Test
	public void saveSurvivesARestartContinueAndLoad() throws Exception {
		game = GameSession.newGame();
		Game.hero.giveItem((short) 201, 1, false);
		// The hero walks right to x 110 or more, so the saved place differs from the start.
		game.holdUntil(-4, () -> Game.hero.worldX >= 110, 5000);
		game.run(300);
		int x = Game.hero.worldX, y = Game.hero.worldY;
		openPage(6); // the system page, row 0: Save
		assertEquals("Save", new String(PointTextLookup.getInstance().getChars(SkillScreen.CHOICE_TEXTS[0])));
		game.key(-5); // the prompt
		answerYes();
		assertEquals("Game saved.", dialog());
		assertNotNull(SaveGame.load());
		answerYes(); // the message closes
		assertNull(dialog());
		game.key(-7);
		game.key(-7); // back to play
		assertFalse(Game.gameScreen.menuOpen);
		game.holdUntil(-2, () -> Game.hero.worldY >= y + 20, 5000); // away from the saved place
		// Ended before the restart. The next session's constructor empties the screen stack.
		game.stop();

		// With the save cleared from memory, the loading screen must read it from the record
		// store.
		Game.savedData = null;
		game = GameSession.toMainMenu(); // a restart: the loading reads the save from the record store
		assertTrue(Game.hasSaveData());
		// With a save present, the main menu opens on row 1.
		assertEquals("Continue is selected", 1, ((MainMenuScreen) GameSession.top()).menuState);
		game.key(-5);
		game.waitFor(GameScreen2.class, 8000);
		Hero hero = Game.hero;
		assertEquals(x, hero.worldX);
		assertEquals(y, hero.worldY);
		assertTrue(hero.hasItem((short) 201, 1));

		game.holdUntil(-2, () -> Game.hero.worldY >= y + 20, 5000);
		openPage(6);
		game.key(-2); // row 1: Load
		game.key(-5);
		answerYes();
		game.run(300);
		// Load builds a new Hero object.
		assertNotSame(hero, Game.hero);
		assertSame(Game.gameScreen, GameSession.top());
		assertFalse(Game.gameScreen.menuOpen);
		assertEquals(x, Game.hero.worldX);
		assertEquals(y, Game.hero.worldY);
	}

	/** A merchant whose talk script opens the shop (opcode 50): too little gold says so, buying
	 * pays and gives, selling pays a quarter, closing the shop lets his script go on and the menu
	 * opens on its first tab again. */
	@Test
	public void shopBuysAndSells() throws Exception {
		game = GameSession.newGame();
		// Walking up for 600 ms reaches the merchant.
		game.hold(-1, 600); // up to the merchant, north of the hero's start
		game.key(-5); // talk: his script opens the shop
		game.untilTrue(() -> menu().inShop, 3000);
		assertTrue(Game.gameScreen.menuOpen);
		// The shop's tabs are 9 (buy) and 10 (sell), after the menu's pages.
		assertEquals(9, menu().activePage); // the buy tab
		// No gold yet, so the first buy must fail.
		assertEquals(0, Game.hero.getGold());
		game.key(-5); // into the grid: the potion
		game.key(-5); // the count entry, 1
		game.key(-5); // buy
		assertTrue(dialog(), dialog().startsWith("\u91d1\u94b1\u4e0d\u8db3")); // not enough money
		game.key(-2); // "no" to the gold offer
		answerYes();
		assertFalse(Game.gameScreen.camera.isActive());
		assertEquals(0, Game.hero.getItemCount((short) 0));
		// addStat adds gold here: 100 - 20 gives 80.
		Game.hero.addStat(100);
		game.key(-5);
		game.key(-5); // buy one potion at 20
		assertEquals(1, Game.hero.getItemCount((short) 0));
		assertEquals(80, Game.hero.getGold());
		answerYes(); // the message closes
		game.key(-4);
		game.key(-4); // the life tonic: bought and used at once
		// The tonic costs 500, so 80 + 500 - 500 leaves 80.
		Game.hero.addStat(500);
		int maxHp = Game.hero.maxHpCur;
		game.key(-5);
		// keyCode names the open prompt; it is 113 before the yes.
		assertEquals(113, Game.gameScreen.camera.keyCode);
		answerYes();
		assertEquals(maxHp + 20, Game.hero.maxHpCur);
		assertEquals(80, Game.hero.getGold());
		// The tonic is used at once, so the hero keeps none.
		assertEquals(0, Game.hero.getItemCount((short) 4));
		answerYes(); // the message closes
		game.key(-7); // out of the grid
		game.key(-4); // the sell tab
		assertEquals(10, menu().activePage);
		game.key(-5); // into the grid: the potion
		game.key(-5); // sell it?
		answerYes();
		assertEquals(0, Game.hero.getItemCount((short) 0));
		// The potion bought at 20 sells for a quarter, 5: 80 + 5 gives 85.
		assertEquals(85, Game.hero.getGold());
		answerYes(); // the message closes
		game.key(-7);
		game.key(-7); // the shop closes, the script goes on
		assertFalse(menu().inShop);
		assertFalse(Game.gameScreen.menuOpen);
		// Closing the shop lets the merchant's script go on to its next line.
		game.untilTrue(() -> Game.gameScreen.dialogText != null, 3000);
		assertTrue(new String(Game.gameScreen.dialogText).startsWith("Shop placeholder"));
		game.key(-5);
		game.untilTrue(() -> Game.currentScript == null, 3000);
		game.key(-6); // the menu opens on its first tab
		// The menu opens on tab 0 again, not on the buy tab.
		assertEquals(0, menu().activePage);
	}

	/** The shop by taps: the open tab tapped again enters its grid, a cell tapped is chosen and
	 * tapped again opens its count entry, whose right arrow raises the count; fire buys. */
	@Test
	public void shopIsUsedByTaps() throws Exception {
		game = GameSession.newGame();
		game.hold(-1, 600);
		game.key(-5);
		game.untilTrue(() -> menu().inShop, 3000);
		int x = menu().offsetX;
		game.tap(x + 50, 59); // the buy tab
		assertTrue(menu().backPressed);
		// Cells are 30 px apart: the potion at x + 44 is cell 0, the sword at x + 74 is cell 1.
		game.tap(x + 74, 93); // the sword's cell
		assertEquals(1, menu().cursorIndex);
		game.tap(x + 44, 93); // the potion's
		// A second tap on the chosen cell opens its count entry.
		game.tap(x + 44, 93);
		assertTrue(menu().confirmPending);
		// The arrow's place depends on countWidth.
		game.tap(x + menu().countWidth + 127, 165); // the count's right arrow
		assertEquals(2, menu().countValue);
		Game.hero.addStat(100);
		// Two potions at 20 cost 40 of the 100.
		game.key(-5);
		assertEquals(2, Game.hero.getItemCount((short) 0));
	}

	/** A quest from m.mission: the hunter's talk accepts it (opcode 25) and counts one talk, the
	 * quest page lists it, the second talk finishes it and its reward dialog pays the gold. */
	@Test
	public void questAcceptedAdvancedAndFinished() throws Exception {
		game = GameSession.newGame();
		Quest quest = hunterQuest(true);
		// Starting from 0 gold, the quest's reward pays 50.
		assertEquals(50, Game.hero.getGold());
		// dirty is set when the quest is accepted and clear once it is finished.
		assertFalse(quest.dirty);
	}

	/** A gem (type 8) reward followed by another item (the iron sword): the quest's "refine now?"
	 * opens the temper page on the gem it named, not on the last item given. */
	@Test
	public void questRefinePromptOpensTheGemItNamed() throws Exception {
		game = GameSession.newGame();
		// The packed reward holds 2 above bit 24, the gem's id in bits 8 to 23, and 1 in the low
		// byte.
		MissionManager.getInstance().getMission((short) 1).rewards[3] = 2 << 24 | RefineTest.GEM << 8 | 1; // the manual's line gives the gem
		hunterQuest(false); // its last yes answers "refine now?"
		// Page 8 is the temper page.
		assertEquals(8, menu().activePage);
		assertSame(Game.hero.getItem(RefineTest.GEM), selected());
	}

	/** Runs the hunter's quest, accepted to finished; from the hero's start on map 1. */
	private Quest hunterQuest(boolean questPage) throws InterruptedException {
		// Walking left for 600 ms reaches the hunter.
		game.hold(-3, 600); // to the hunter, west of the hero's start
		game.key(-5); // talk: the quest is accepted
		game.untilTrue(() -> dialog() != null, 2000);
		assertEquals("Quest started:Hunt", dialog());
		Quest quest = MissionManager.getInstance().getMission((short) 1);
		assertTrue(quest.dirty);
		answerYes();
		game.untilTrue(() -> Game.currentScript == null, 3000);
		// The "Hunter" variable counts the talks: one so far.
		assertEquals(1, Game.getVariable("Hunter"));
		assertFalse(quest.done);
		assertEquals("Hunter1/2", dialog()); // the progress tip, gone after two seconds
		game.untilTrue(() -> dialog() == null, 3000);
		if (questPage) {
			openPage(4); // the quest page lists it
			assertSame(quest, MissionManager.getInstance().getVisibleMissions()[0]);
			game.key(-5);
			game.key(-5); // its rewards
			android.graphics.Bitmap rewards = game.snapshot();
			game.key(-6); // the reward item's description
			assertTrue(menu().confirmed);
			// The description must change the screen.
			assertFalse(rewards.sameAs(game.snapshot()));
			for (int i = 0; i < 4; i++) {
				game.key(-7); // description, rewards, list, page
			}
			game.key(-4); // the world map marks the quest's map, 2 (node 2's corner)
			game.key(-5);
			assertEquals(2, menu().targetSceneId);
			// The mark's colour at node 2's corner.
			assertEquals(0xffff4040, game.snapshot().getPixel(223, 116));
			game.key(-7);
			game.key(-7);
			assertFalse(Game.gameScreen.menuOpen);
		}
		int gold = Game.hero.getGold();
		game.key(-5); // the second talk finishes it
		game.untilTrue(() -> quest.done && dialog() != null, 3000);
		// At most eight answers, so a dialog that never closes fails instead of looping.
		for (int i = 0; i < 8 && dialog() != null; i++) {
			answerYes(); // the quest's lines: its title, then the rewards
		}
		// The reward raises the hero to level 2.
		assertEquals(2, Game.hero.getLevel());
		assertEquals(gold + 50, Game.hero.getGold());
		assertEquals(1, Game.getVariable("\u4efb\u52a1")); // the quests counter: finished once
		return quest;
	}

	/** Level 2 reached (the quest's reward) unlocks achievement 0, which a banner names, and
	 * 100000 gold held unlocks achievement 24; the system page's Achievements lists achievement 0
	 * first in tab 0, and tab 4 shows the nine records. */
	@Test
	public void achievementReachedAndListed() throws Exception {
		game = GameSession.newGame();
		AchievementStore store = AchievementStore.getInstance();
		assertFalse(store.claimed[0]);
		hunterQuest(false);
		game.run(100);
		assertTrue(store.claimed[0]);
		assertEquals(store.titles[0], menu().labels[0]); // its banner (SkillScreen.drawAchievementBanners)
		// Brings the gold up to exactly 100000.
		Game.hero.addStat(100000 - Game.hero.getGold());
		game.run(300);
		assertTrue(store.claimed[24]); // hold 100000 gold (AchievementStore.setGold)
		while (dialog() != null) {
			answerYes();
		}
		openPage(6);
		// The rows are 0 Save, 1 Load, 2 Achievements.
		game.key(-2);
		game.key(-2); // row 2: Achievements
		game.key(-5);
		assertEquals(7, menu().activePage);
		assertEquals(0, menu().achievementIds[0]); // tab 0, growth: newest first
		game.key(-7); // to the tabs
		assertEquals(60, store.points); // 10 and 50
		for (int i = 0; i < 4; i++) {
			game.key(-2); // tabs 1..4; tab 4 the records
		}
		// The records tab has no list of achievement ids.
		assertNull(menu().achievementIds);
		assertEquals("2", store.getSummary()[2]); // the highest level
		assertEquals("100000", store.getSummary()[1]); // the most gold
		game.run(200);
		for (int row = 0; row < 9; row++) { // paintRecords: a bar a row, under its label and value
			// Bar y is row * 25 + 50: row 0 at 50, row 8 at 250, at x offsetX + 72.
			assertEquals(0xff2d5442, game.snapshot().getPixel(menu().offsetX + 72, row * 25 + 49 + 1));
		}
		game.run(300);
	}

	/** The skills page, school 2 (its manual, item 127, in the bag): it must be activated with 10
	 * essence; without them the MM channel, its purchase not available, only says so and nothing
	 * is activated or learned. With essence earned, activation and then learning the first skill. */
	@Test
	public void skillSchoolTwoNeedsEssenceThenLearns() throws Exception {
		game = GameSession.newGame();
		Game.hero.giveItem((short) 127, 1, false);
		// No essence, so activation must fail first.
		Game.hero.spiritStone = 0;
		openPage(2);
		// Schools are 0 to 2; up from 0 wraps to 2.
		game.key(-1); // school 0 wraps up to school 2
		game.key(-5); // into the 3x3 grid, slot 0
		game.key(-5); // learn: school 2 is not activated yet
		// 15 is the activation prompt, shown instead of learning.
		assertEquals(15, Game.gameScreen.camera.keyCode);
		answerYes(); // activate: 10 essence
		assertEquals("\u771f\u5143\u4e0d\u8db3\uff0c\u65e0\u6cd5\u6fc0\u6d3b", dialog()); // too little essence
		// The purchase screen is not opened.
		assertFalse(Game.purchaseScreen.shopOpen);
		game.untilTrue(() -> dialog() == null, 3000); // the notice closes itself
		assertEquals(0, Game.getVariable("\u6fc0\u6d3b\u7384\u5929"));
		assertFalse(Game.hero.learned[18]);
		Game.hero.spiritStone = 12; // essence earned in play (a quest's reward)
		game.key(-5);
		answerYes(); // activate
		assertEquals(1, Game.getVariable("\u6fc0\u6d3b\u7384\u5929"));
		// Activation costs 10: 12 - 10 leaves 2.
		assertEquals(2, Game.hero.spiritStone);
		game.untilTrue(() -> dialog() == null, 3000); // the notice closes itself
		for (int i = 19; i < 27; i++) {
			// With 19 to 26 already learned, learning 18 completes all nine, 18 to 26.
			Game.hero.learned[i] = true; // the school's other eight skills
		}
		game.key(-5); // learn skill 18?
		// 9 is the learn prompt.
		assertEquals(9, Game.gameScreen.camera.keyCode);
		answerYes();
		assertTrue(Game.hero.learned[18]);
		assertTrue(Game.hero.hasItem((short) 506, 1)); // all nine: the school's item and its message
		assertTrue(dialog(), dialog().contains("School 2 emblem"));
	}

	/** The world map page (/minimap): the nodes and the edge drawn, the hero's map (1) marked in
	 * the current colour at its place; the arrows pan it and back leaves it. */
	@Test
	public void worldMapShowsTheMapsAndWhereTheHeroIs() throws Exception {
		game = GameSession.newGame();
		openPage(5);
		assertEquals(3, menu().nodeX.length);
		assertEquals(0, menu().mapScrollX); // node 1 at x 60 is left of the centre
		game.run(300);
		// node 1 (60, 60), 60 x 32, drawn 45 px down: its fill at (35, 95)
		assertEquals(0xff000000 | 14024559, game.snapshot().getPixel(35, 95));
		assertEquals(0xff000000 | 4006191, game.snapshot().getPixel(175, 95)); // node 2, another map
		game.key(-3); // the arrows pan, within the map: node 3 at x 700 lies past the right edge
		// Panning left from 0 stays at 0.
		assertEquals(0, menu().mapScrollX);
		game.key(-4);
		game.key(-4);
		// Two steps right give 20.
		assertEquals(20, menu().mapScrollX);
		game.key(-7); // back to the tab strip, on the map's tab
		assertFalse(menu().backPressed);
		assertEquals(5, menu().activePage);
	}

	/** The sign's page on the path shows its line and runs the guide once (story opcode 99 runs
	 * scripts/t1_point): its box and message, the menu key it waits for opens the menu, its page
	 * command opens the world map, fire closes its info page, and its end lets the story script
	 * go on. */
	@Test
	public void guideBoxesWaitsOpensThePageAndEnds() throws Exception {
		game = GameSession.newGame();
		// Placed at x 140, west of the sign's page, so walking right reaches it.
		Game.hero.worldX = 140; // west of the sign's page on the path, which runs the guide once
		game.holdUntil(-4, () -> Game.gameScreen.dialogText != null, 5000);
		assertTrue(new String(Game.gameScreen.dialogText).startsWith("Map page"));
		game.key(-5);
		game.untilTrue(() -> dialog() != null, 3000);
		assertTrue(dialog(), dialog().startsWith("Guide placeholder: this button"));
		assertTrue(menu().boxShown);
		game.key(-4); // not what the guide waits for: swallowed
		assertNotNull(dialog());
		answerYes(); // the message closes
		int x = Game.hero.worldX;
		game.key(-4); // the guide now waits for the menu key: the hero does not walk
		assertEquals(x, Game.hero.worldX);
		assertFalse(Game.gameScreen.menuOpen);
		// (435, 185) is the menu button the guide's box surrounds.
		game.tap(435, 185); // the boxed menu button
		assertTrue(Game.gameScreen.menuOpen);
		game.untilTrue(() -> dialog() != null, 3000);
		assertFalse(menu().boxShown);
		assertEquals(5, menu().activePage); // the world map page
		assertTrue(menu().backPressed);
		answerYes();
		game.untilTrue(() -> Game.gameScreen.titleChars != null, 3000); // the guide's info page
		game.key(-5);
		assertNull(Game.gameScreen.titleChars);
		game.untilTrue(() -> !menu().guideRunning, 3000);
		game.untilTrue(() -> Game.currentScript == null, 3000); // the story script went on and ended
		// The page at (160, 112) is gone once the guide has run.
		assertNull(Game.tileMap.getPageAt(160, 112)); // the page is gone
		assertTrue(Game.hero.hasSpirit); // it turned the spirit gauge on
		game.holdUntil(-7, () -> !Game.gameScreen.menuOpen, 3000); // out of the menu the guide's end left open
		x = Game.hero.worldX;
		// The pad at (140, 248) moves the hero right.
		game.touchHold(140, 248, 500); // the pad is back and takes a touch
		assertTrue(Game.hero.worldX > x);
	}

	/** A guide that waits for the right soft key (scripts/t3_point, opcode 204 kind 12, as story
	 * opcode 99 type 2 runs it) goes on and ends when that key is pressed. */
	@Test
	public void guideWaitingForTheRightSoftKeyGoesOn() throws Exception {
		game = GameSession.newGame();
		// Started directly, without walking to a page.
		menu().startGuide("t3_point");
		game.untilTrue(() -> dialog() != null, 3000);
		answerYes(); // the message closes: the guide waits for the key
		game.run(200);
		assertTrue(menu().guideRunning);
		// -7 is the right soft key, sent as BACK.
		game.key(-7);
		game.untilTrue(() -> !menu().guideRunning, 3000);
	}

	/** A scene (opcode 27) turns the autosave on; back to the main menu during it, the loading
	 * screen's thread (TipScreen.run) writes the save game. */
	@Test
	public void loadingScreenAutosavesDuringAScene() throws Exception {
		game = GameSession.newGame();
		MinigameTest.walkToPage(game, "scene_save");
		game.untilTrue(() -> TipScreen.autoSave, 3000);
		// Cleared so that only the save the loading screen writes is seen.
		Game.savedData = null;
		game.key(-6);
		// Left from tab 0 wraps to 6, the system page.
		game.key(-3); // the system page
		game.key(-5);
		game.holdUntil(-2, () -> menu().choiceIndex == 5, 3000); // held, down repeats to the last row, 5: the main menu
		game.key(-5);
		answerYes();
		game.untilTrue(() -> GameSession.top() instanceof TipScreen, 3000);
		game.untilTrue(() -> Game.savedData != null, 3000); // the loading screen saved
		// The save in memory matches the one in the record store.
		assertTrue(java.util.Arrays.equals(Game.savedData, SaveGame.load()));
		game.waitFor(MainMenuScreen.class, 8000);
		TipScreen.autoSave = false; // the scene never ended: the classes outlive this test
	}
}
