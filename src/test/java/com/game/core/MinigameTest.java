package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 10: the shooter (script opcode 86 mode 1), the route (mode 0) and their music. */
@RunWith(J2meTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w569dp-h320dp-land-mdpi")
public class MinigameTest {
	static final String RESULT = "\u6e38\u620f\u7ed3\u675f"; // the name runMinigame clears
	private GameSession game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	/** Walks onto the map page (opcode 21) that runs the script, from the cell above it. */
	static void walkToPage(GameSession game, String name) throws InterruptedException {
		// Waiting for no running script first makes the script awaited below the page's own, not
		// one still running from before.
		game.untilTrue(() -> Game.currentScript == null, 3000);
		ShortSortedMap pages = Game.tileMap.currentPages;
		for (int i = 0; i < pages.size(); i++) {
			if (((ScriptRunner) pages.valueAt(i)).scriptName.equals(name)) {
				// A page key packs its cell as column in the high byte and row in the low byte,
				// with 16 px cells. Key 0x0A07 gives x = 10*16+8 = 168, the cell's middle, and y =
				// 7*16-8 = 104, half a cell above it.
				Game.hero.worldX = (pages.keyAt(i) >> 8 & 0xff) * 16 + 8;
				Game.hero.worldY = (pages.keyAt(i) & 0xff) * 16 - 8;
			}
		}
		// Holding -2 walks the hero down from the cell above onto the page, and stops as soon as a
		// script runs.
		game.holdUntil(-2, () -> Game.currentScript != null, 3000);
		// This gives the script time to set up the minigame before the caller reads Game.shooter
		// or Game.routeController.
		game.run(300);
	}

	@Test
	public void shooterPlaysByKeysAndTapsAndEndsWithItsResult() throws Exception {
		game = GameSession.newGame();
		walkToPage(game, "x_shooter");
		ShooterScreen shooter = Game.shooter;
		assertNotNull(shooter);
		assertTrue(Game.gameScreen.inGame);
		assertEquals("outside.mid", MusicPlayer.getInstance().currentTrack);
		int x = shooterX(shooter);
		game.key(-3); // the arrow moves the ship until a release
		game.tap(560, 10); // a tap off the pad releases it
		assertTrue(shooterX(shooter) < x);
		x = shooterX(shooter);
		game.touchHold(30, GameScreen.screenHeight - 72, 300); // the on-screen pad's left part
		assertTrue(shooterX(shooter) < x);
		// Play on until the stage ends: here a homing drop wears the hero down (mode 6 ends on
		// defeat without the revive prompt), so the result the script copies is a loss.
		game.untilTrue(() -> Game.shooter == null, 120000);
		assertFalse(Game.gameScreen.inGame);
		assertEquals(0, Game.getVariable("shooter_won"));
		assertTrue(Game.hero.curHp > 0); // the stage's end leaves the hero 1 HP
	}

	@Test
	public void shooterIsWonByShootingDownItsDropsAndEndsWithTheWin() throws Exception {
		game = GameSession.newGame();
		// A drop has 500 HP and a shot takes the hero's attack (rolled when the stage starts): the
		// new-game hero's 25 needs 20 hits, more than a drop stays in reach, so this hero is one
		// whose every shot destroys a drop.
		Game.hero.baseAttack += 500;
		// The stage rolls its shot damage from the hero's stats when it starts, so the stats are
		// recomputed before walking onto its page.
		Game.hero.recalcStats();
		walkToPage(game, "x_shooter");
		ShooterScreen shooter = Game.shooter;
		assertNotNull(shooter);
		// Steer under the lowest drop still falling or hovering (the arrows move the ship until a
		// tap off the pad releases it); the ship fires by itself. 15 kills end the stage.
		int dir = 0;
		// This 240 s deadline fails the test instead of looping forever if the stage never ends.
		long end = System.currentTimeMillis() + 240000;
		while (Game.shooter != null) {
			assertTrue("the stage did not end", System.currentTimeMillis() < end);
			int target = lowestDropX(shooter);
			int x = shooterX(shooter);
			// The ship stops when there is no target (-1) or it is within 8 px. Otherwise -3 moves
			// left and -4 right. Target 100 and ship at 95 gives |5| < 8, so it stops; the dead
			// zone keeps the ship from swinging back and forth across the target.
			int want = target < 0 || Math.abs(target - x) < 8 ? 0 : target < x ? -3 : -4;
			// An arrow keeps the ship moving until a release, so a key is sent only when the
			// wanted direction changes. An unchanged direction just lets the game run.
			if (want == dir) {
				game.run(20);
			} else if (want == 0) {
				game.tap(560, 10);
			} else {
				game.key(want);
			}
			// dir is the last command sent, which is what the ship is still doing.
			dir = want;
		}
		assertTrue(shooter.killCount >= 15);
		assertFalse(Game.gameScreen.inGame);
		assertEquals(1, Game.getVariable("shooter_won"));
		assertEquals(0, Game.getVariable(RESULT)); // step 5 cleared the counter after the copy
	}

	/** x of the lowest live drop that has not yet turned to dive at the ship (kinds 2, 3), or -1. */
	static int lowestDropX(ShooterScreen s) throws Exception {
		// These private arrays are read by reflection. Per drop, d[0] packs x in its high 16 bits
		// and y in its low 16 bits, and d[4] holds a nonzero top byte for live drops and the kind
		// in bits 16..23.
		int[][] drops = (int[][]) field(s, "bullets");
		int first = (Integer) field(s, "bulletFirst");
		// bulletLast is clamped so the loop never indexes past the array's end.
		int last = Math.min((Integer) field(s, "bulletLast"), drops.length - 1);
		int x = -1;
		int lowest = -1;
		for (int i = first; i <= last; i++) {
			int[] d = drops[i];
			int kind = (d[4] >> 16) & 0xFF;
			// "Lowest" means the largest y, since y grows down the screen.
			if ((d[4] >>> 24) != 0 && d[1] != 0 && (kind == 2 || kind == 3) && (d[0] & 0xFFFF) > lowest) {
				lowest = d[0] & 0xFFFF;
				x = d[0] >> 16;
			}
		}
		return x;
	}

	/**
	 * getDeclaredField throws NoSuchFieldException if the private field is renamed, which fails
	 * the test rather than returning null.
	 */
	static Object field(ShooterScreen s, String name) throws Exception {
		java.lang.reflect.Field f = ShooterScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(s);
	}

	@Test
	public void shooterRevivePromptAnsweredUnpaidDoesNotRevive() throws Exception {
		game = GameSession.newGame();
		PurchaseScreen.storyBought = true; // unbought, channel 2 revives for free
		walkToPage(game, "x_boss"); // the boss stage (mode 2): its fire wears the unmoved ship down
		ShooterScreen shooter = Game.shooter;
		assertNotNull(shooter);
		// 109 is the prompt code heroDiesAndTheReviveAskAnswersUnpaid also expects once the hero
		// is dead.
		game.untilTrue(() -> shooter.hudState.isActive() && shooter.hudState.keyCode == 109, 120000);
		Hero hero = Game.hero;
		assertTrue(hero.curHp <= 0);
		game.run(500); // the prompt opens
		game.key(-5); // yes: with the story bought the revive is not free, and nothing was paid
		// The answer ends the game: back at the main menu, the hero not revived.
		game.waitFor(MainMenuScreen.class, 8000);
		assertTrue("revived unpaid", hero.curHp <= 0);
		PurchaseScreen.storyBought = false;
	}

	static int shooterX(ShooterScreen s) throws Exception {
		java.lang.reflect.Field f = ShooterScreen.class.getDeclaredField("centerX");
		f.setAccessible(true);
		return f.getInt(s);
	}

	@Test
	public void routeIsPlayedByDigitsAndTaps() throws Exception {
		game = GameSession.newGame();
		walkToPage(game, "x_route");
		RouteController route = Game.routeController;
		assertNotNull(route);
		assertEquals(RouteController.class, route.getClass());
		route.routes[0][1] = 3; // a digit the hero reads too (3 switches skills): here it is the route's alone
		for (int i = 0; i < route.routes.length; i++) {
			int[] point = route.routes[i];
			// point[2] is the press time in ms after startMillis. With point[2] = 1200 the loop
			// runs until startMillis + 950.
			long at = route.startMillis + point[2];
			// a press is handled no earlier than it is sent: early in the +-300 ms window leaves the most
			// room for the game thread's delay
			while (System.currentTimeMillis() < at - 250) {
				game.run(20);
			}
			// Point 1 is tapped at its packed x (high 16 bits) and y (low 16 bits). The others are
			// pressed as J2ME digit keys, 48 + digit, so digit 3 is key 51.
			if (i == 1) {
				game.tap(point[0] >> 16, point[0] & 0xFFFF);
			} else {
				game.key(48 + point[1]);
			}
		}
		game.untilTrue(() -> Game.routeController == null, 3000);
		assertEquals(1, Game.getVariable(RESULT));
	}
}
