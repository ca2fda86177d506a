package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

	private static SkillScreen menu() {
		return Game.gameScreen.controller;
	}

	private static String dialog() {
		DialogView d = Game.gameScreen.camera;
		return d.isActive() && d.text != null ? new String(d.text) : null;
	}

	/** The bag page's selected item (SkillScreen.selectedItem3, private). */
	private static ItemInstance selected() throws ReflectiveOperationException {
		java.lang.reflect.Field f = SkillScreen.class.getDeclaredField("selectedItem3");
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
		assertEquals(n, menu().mode2);
		game.key(-5);
		assertTrue("page entered", menu().backPressed);
	}

	@Test
	public void menuOpensCyclesPagesAndCloses() throws Exception {
		game = GameSession.newGame();
		game.key(-6);
		assertTrue(Game.gameScreen.menuOpen);
		assertEquals(0, menu().mode2);
		assertFalse(menu().backPressed);
		game.key(-3); // wraps to the last tab
		assertEquals(6, menu().mode2);
		game.key(-4);
		game.key(-4);
		assertEquals(1, menu().mode2);
		game.key(-3); // back to page 0
		assertEquals(0, menu().mode2);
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
		Game.hero.curHp = Game.hero.maxHpCur - 30;
		int hp = Game.hero.curHp;
		openPage(1); // the bag: rows equipment, items, materials
		game.key(-4); // row 1: items
		game.key(-5); // into its grid: the potion
		game.key(-5); // its action list: use, close
		game.key(-5); // use
		assertEquals(0, Game.hero.getItemCount((short) 0));
		assertTrue(Game.hero.curHp > hp);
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
		int armour = first.template.id == 300 ? 0 : 1;
		for (int i = 0; i < armour; i++) {
			game.key(-4);
		}
		assertEquals(300, selected().template.id);
		game.key(-5);
		game.key(-5); // equip: the level is too low
		assertNull(Game.hero.equip[1]);
		assertTrue(dialog(), dialog() != null);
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
		game.key(-7);
		game.key(-5);
		while (selected().template.id != 201) {
			game.key(-4);
		}
		game.key(-5);
		game.key(-5);
		assertEquals(201, Game.hero.equip[0].template.id);
	}
}
