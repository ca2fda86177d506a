package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Refine, temper and craft from the in-game menu (jobs.md 27), with refine_data.py's items. */
@RunWith(J2meTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w569dp-h320dp-land-mdpi")
public class RefineTest {
	static final short SWORD = 202, STEEL = 203, BLUEPRINT = 500, ORE = 601, GEM = 610;

	private GameSession game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	/** Opens the bag (menu page 1), enters its equipment row and opens the sword's action list:
	 * equip, upgrade (refine), temper, close. The sword is the only equipment. */
	private void swordActions() throws InterruptedException {
		game.key(-6);
		game.key(-4);
		game.key(-5); // the bag: rows equipment, items, materials
		game.key(-5); // the equipment row's grid
		game.key(-5); // the sword's actions
	}

	/** The refine page's chosen entry (SkillScreen.items[itemCursor], private). */
	private static ItemInstance chosen() throws ReflectiveOperationException {
		// Reflection is used because both fields are private; they are read from the live menu.
		java.lang.reflect.Field items = SkillScreen.class.getDeclaredField("items");
		java.lang.reflect.Field cursor = SkillScreen.class.getDeclaredField("itemCursor");
		items.setAccessible(true);
		cursor.setAccessible(true);
		return ((ItemInstance[]) items.get(MenuTest.menu()))[cursor.getInt(MenuTest.menu())];
	}

	/** The refine page (bag action "upgrade" -> openRefine): the sword's tier 1 asks 10 energy, 10
	 * gold and 2 ore; too little energy is refused with a message, then the refine raises it to
	 * level 2, pays and re-equips it stronger. */
	@Test
	public void refineRaisesTheSwordThroughItsTierTable() throws Exception {
		game = GameSession.newGame();
		Game.hero.giveItem(SWORD, 1, false);
		Game.hero.giveItem(ORE, 3, false);
		Game.hero.addStat(100);
		// 5 energy is below the 10 that tier 1 asks, so the first refine is refused.
		Game.hero.spiritStone = 5;
		ItemInstance sword = Game.hero.getItem(SWORD);
		swordActions();
		game.key(-5); // equip
		assertSame(sword, Game.hero.equip[0]);
		int attack = Game.hero.atkPower, gold = Game.hero.getGold();
		// Equipping closes the action list, so it is opened again and the cursor steps down one
		// row to upgrade.
		game.key(-5);
		game.key(-2);
		game.key(-5); // upgrade: the refine page on the sword
		assertEquals(3, MenuTest.menu().activePage);
		game.key(-5);
		assertTrue(MenuTest.dialog(), MenuTest.dialog().startsWith("\u771f\u5143\u4e0d\u8db3")); // not enough energy
		MenuTest.answerYes(game);
		// A refused refine leaves the level and takes nothing.
		assertEquals(1, sword.level);

		// 30 covers the 10 asked and leaves the 20 checked below.
		Game.hero.spiritStone = 30;
		game.key(-5);
		MenuTest.answerYes(game); // refine now?
		game.untilTrue(() -> !MenuTest.menu().refineRunning, 5000); // the refine animation
		assertEquals(2, sword.level);
		// The 3 ore given, less the 2 that tier 1 asks, leaves 1.
		assertEquals(1, Game.hero.getItemCount(ORE));
		assertEquals(20, Game.hero.spiritStone);
		assertEquals(gold - 10, Game.hero.getGold());
		assertSame(sword, Game.hero.equip[0]);
		assertEquals(attack + 4, Game.hero.atkPower); // tier 2: attack 12 for 8
	}

	/** The smith's first gift: the blueprint's gain prompt (refine_gift) opens the refine page on it; crafting uses the ore,
	 * the gold and the energy and gives the steel sword; closing the page lets the script end. */
	@Test
	public void craftTurnsTheBlueprintIntoASword() throws Exception {
		game = GameSession.newGame();
		int gold = Game.hero.getGold(), energy = Game.hero.spiritStone;
		Game.hero.giveItem(SWORD, 1, false); // listed on the craft tab with the blueprint
		Game.hero.worldX = 232;
		Game.hero.worldY = 120;
		// -1 is up. The hero is held up from y 120 until y 88 or less, where the smith stands.
		game.holdUntil(-1, () -> Game.hero.worldY <= 88, 5000); // up to the smith, east of the Elder
		game.key(-5); // his first gift (refine_gift)
		// At most ten prompts are answered yes; the loop ends once the gift's prompts open the
		// refine page.
		for (int i = 0; i < 10 && MenuTest.menu().activePage != 3; i++) { // energy, gold, ore, blueprint, "refine now?"
			game.untilTrue(() -> Game.gameScreen.camera.isActive(), 3000);
			MenuTest.answerYes(game);
		}
		assertTrue(Game.gameScreen.menuOpen);
		assertEquals(3, MenuTest.menu().activePage);
		game.key(-5);
		MenuTest.answerYes(game); // craft now?
		game.untilTrue(() -> !MenuTest.menu().refineRunning, 5000);
		assertTrue(Game.hero.hasItem(STEEL, 1));
		assertFalse(Game.hero.hasItem(BLUEPRINT, 1));
		assertEquals(2, Game.hero.getItemCount(ORE));
		// The energy is the start plus the gift's 120, less the craft's 101; the gold is the start
		// plus 100, less 30.
		assertEquals(energy + 120 - 101, Game.hero.spiritStone);
		assertEquals(gold + 100 - 30, Game.hero.getGold());
		assertEquals(STEEL, chosen().template.id); // the page's cursor is on what was crafted
		MenuTest.answerYes(game); // the message closes
		game.key(-7); // leaves the page: the script goes on
		game.untilTrue(() -> Game.currentScript == null, 3000);
	}

	/** Bag action "temper": the gem (quality 0) fits a weapon of level 8 or more (its category);
	 * a lower one is refused with a message. Tempering adds half the weapon's attack to it and
	 * uses up the gem. */
	@Test
	public void temperAddsTheGemToTheWeapon() throws Exception {
		game = GameSession.newGame();
		Game.hero.giveItem(SWORD, 1, false);
		Game.hero.giveItem(GEM, 1, false);
		ItemInstance sword = Game.hero.getItem(SWORD);
		swordActions();
		game.key(-2);
		game.key(-2);
		game.key(-5); // temper: the gem list
		assertEquals(8, MenuTest.menu().activePage);
		game.tap(MenuTest.menu().offsetX + 30 + 3 * 26 + 10, 70); // an empty cell of the row of seven
		game.key(-5);
		assertTrue(MenuTest.dialog(), MenuTest.dialog().contains("8")); // the sword's level is below 8
		MenuTest.answerYes(game);
		assertTrue(Game.hero.hasItem(GEM, 1));
		game.key(-7); // back to the bag

		// The level is set directly instead of by refining three times.
		sword.level = 8; // its top tier (3): attack 16
		// This reopens the sword's actions and equips it, then opens the actions again and steps
		// down two rows to temper.
		game.key(-5);
		game.key(-5); // equip
		int attack = Game.hero.atkPower;
		game.key(-5);
		game.key(-2);
		game.key(-2);
		game.key(-5);
		game.key(-5);
		MenuTest.answerYes(game); // temper now?
		assertFalse(Game.hero.hasItem(GEM, 1));
		// Half of the level 8 attack of 16 is 8.
		assertEquals(8, sword.attackBonus);
		assertSame(sword, Game.hero.equip[0]);
		assertEquals(attack + 8, Game.hero.atkPower);
		assertEquals(1, MenuTest.menu().activePage); // back in the bag
	}

	/** A gem whose attack-percent entry is followed by a defence entry: tempering applies both,
	 * the second from the gem's own data. */
	@Test
	public void temperAppliesEveryEntryOfTheGem() throws Exception {
		game = GameSession.newGame();
		Game.getItemTemplate(GEM).payload = new byte[] {0, 2, 0, 6, 0, 6, 0, 0, 0, 50, 0, 6, 0, 7, 0, 0, 0, 5};
		Game.hero.giveItem(SWORD, 1, false);
		Game.hero.giveItem(GEM, 1, false);
		ItemInstance sword = Game.hero.getItem(SWORD);
		sword.level = 8; // attack 16
		swordActions();
		game.key(-2);
		game.key(-2);
		game.key(-5); // temper: the gem list
		game.key(-5);
		MenuTest.answerYes(game); // temper now?
		// The attack entry gives the same 8 as the stock gem; the defence comes from the gem's
		// second entry.
		assertEquals(8, sword.attackBonus);
		assertEquals(5, sword.defenseBonus);
	}

	/** The craft tab (3) from the tab strip with nothing to craft stays on its page and draws its
	 * empty state (the sword panel); back leaves it for the tab strip. */
	@Test
	public void craftPageWithNothingToCraftIsDrawnAndLeft() throws Exception {
		game = GameSession.newGame();
		game.key(-6);
		// Three presses of -4 move the tab strip to tab 3, the craft tab.
		for (int i = 0; i < 3; i++) {
			game.key(-4);
		}
		game.key(-5);
		game.run(300);
		assertEquals(3, MenuTest.menu().activePage);
		assertTrue(MenuTest.menu().backPressed);
		android.graphics.Bitmap screen = game.snapshot();
		int drawn = 0;
		// One column at offsetX + 20 is sampled over 170 rows; at least 9 non-black pixels means
		// each of the nine bars was drawn.
		for (int y = 110; y < 280; y++) { // the sword panel's nine bars
			drawn += screen.getPixel(MenuTest.menu().offsetX + 20, y) != 0xff000000 ? 1 : 0;
		}
		assertTrue(drawn >= 9);
		game.key(-7);
		// The first back only clears backPressed; the page stays at 3 while the tab strip takes
		// keys.
		assertFalse(MenuTest.menu().backPressed);
		assertEquals(3, MenuTest.menu().activePage);
	}
}
