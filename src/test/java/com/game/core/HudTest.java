package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Play and the HUD (issue 16): the super skill, the HUD's buttons, a map effect, the dialogue box. */
@RunWith(J2meTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w569dp-h320dp-land-mdpi")
public class HudTest {
	private GameSession game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void superSkillStrikesItsTargetsAndEnds() throws Exception {
		game = GameSession.newGame();
		Hero hero = Game.hero;
		// spirit is set after recomputeSkills, so the gauge is full when the key is pressed.
		hero.hasSpirit = true; // as the sign's page turns the gauge on, full (opcode 105 mode 4)
		hero.recomputeSkills();
		hero.spirit = 100;
		// 57 is '9', the HUD's 9 button.
		game.key(57);
		assertTrue(hero.inSuperSkill);
		// Starting at 1, the loop taps superCount - 1 targets, each leaving an entity named
		// "superSkill" plus its number.
		for (int strike = 1; strike < hero.superCount; strike++) {
			game.untilTrue(() -> hero.superActive, 3000);
			game.tap(hero.superX, hero.superY); // the target (bloodBurst)
			assertFalse("struck", hero.superActive);
			assertNotNull(WorldManager.getInstance().getEntityByName("superSkill" + strike));
		}
		game.untilTrue(() -> !hero.inSuperSkill, 5000);
		// The strike entities are removed once the skill ends.
		assertEquals(null, WorldManager.getInstance().getEntityByName("superSkill2"));
		int x = hero.worldX;
		// The hero can walk again after the skill.
		game.holdUntil(-4, () -> hero.worldX > x, 3000);
	}

	@Test
	public void hudButtonsAreDrawnWhereTheyAreTapped() throws Exception {
		game = GameSession.newGame();
		int w = GameScreen.screenWidth, h = GameScreen.screenHeight;
		// The taps are offsets from the lower right corner. On 569 x 320 the 9 button is at (525,
		// 181).
		int[][] taps = { { w - 44, h - 139 }, { w - 147, h - 16 }, { w - 176, h - 16 }, { w - 134, h - 134 } }; // 9, 1, 7, menu
		int[] shown = new int[taps.length];
		for (int i = 0; i < taps.length; i++) {
			shown[i] = game.snapshot().getPixel(taps[i][0], taps[i][1]);
		}
		Game.gameScreen.hideHud = true;
		game.run(300);
		for (int i = 0; i < taps.length; i++) {
			// Each pixel must change when the HUD is hidden, which shows that a button is drawn
			// exactly where it is tapped.
			assertNotEquals("button " + i, shown[i], game.snapshot().getPixel(taps[i][0], taps[i][1]));
		}
		Game.gameScreen.hideHud = false;
		game.touchHold(taps[1][0], taps[1][1], 200); // a finger's tap lasts a few frames
		assertSame(Game.hero.skillsA[0], Game.hero.currentSkill);
		game.run(300); // its cooldown shade (getSkillCooldownB) is drawn
		game.touchHold(taps[3][0], taps[3][1], 200);
		assertTrue(Game.gameScreen.menuOpen);
	}

	@Test
	public void mapEffectIsDrawn() throws Exception {
		game = GameSession.newGame();
		int x = Game.hero.worldX + 40, y = Game.hero.worldY;
		// Screen position is world position minus scroll, taken 4 px above the event's y.
		int sx = x - Game.gameScreen.scrollX, sy = y - 4 - Game.gameScreen.scrollY;
		int ground = game.snapshot().getPixel(sx, sy);
		Game.tileMap.addEventRecord((short) x, (short) y, (byte) 0); // as script opcode 76 adds one
		game.run(300);
		assertNotEquals(ground, game.snapshot().getPixel(sx, sy));
	}

	@Test
	public void dialogueBreaksAtItsMarksAndPagesOnFire() throws Exception {
		game = GameSession.toMainMenu();
		game.key(-5);
		game.waitFor(GameScreen2.class, 8000);
		GameScreen2 screen = Game.gameScreen;
		game.untilTrue(() -> Game.hero != null && screen.dialogText != null, 5000);
		game.run(200);
		// pageIndex equal to the text length means the whole line fits on the first page.
		assertEquals("the start line fits its box", screen.dialogText.length, screen.pageIndex);
		char[] text = "one&two&three&four".toCharArray(); // the box holds three lines
		screen.dialogText = text;
		game.run(300);
		// '&' breaks lines. "one&two&three" fills the three lines and ends at index 12, so the
		// next page starts at 14, past the third '&'.
		assertEquals(14, screen.pageIndex);
		game.key(-5);
		// Paging keeps the same text array.
		assertSame(text, screen.dialogText);
		assertEquals("the next page", 14, screen.pageOffset);
		game.key(-5);
		game.untilTrue(() -> Game.currentScript == null, 3000);
		assertEquals(null, screen.dialogText);
	}
}
