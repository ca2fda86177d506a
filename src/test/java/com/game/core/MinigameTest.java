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

	/** Starts a script of /scripts the way the game holds one: as Game.currentScript. */
	static void runScript(GameSession game, String name) throws InterruptedException {
		game.untilTrue(() -> Game.currentScript == null, 3000);
		Game.currentScript = new ScriptRunner(name);
		game.run(300);
	}

	@Test
	public void shooterPlaysByKeysAndTapsAndEndsWithItsResult() throws Exception {
		game = GameSession.newGame();
		runScript(game, "x_shooter");
		ShooterScreen shooter = Game.shooter;
		assertNotNull(shooter);
		assertTrue(Game.gameScreen.inGame);
		assertEquals("outside.mid", MusicPlayer.getInstance().currentTrack);
		int x = shooterX(shooter);
		game.key(-3); // the arrow moves the ship until a release
		game.tap(560, 10); // a tap off the pad releases it
		assertTrue(shooterX(shooter) < x);
		// Play on until the stage ends: here a homing drop wears the hero down (mode 6 ends on
		// defeat without the revive prompt), so the result the script copies is a loss.
		game.untilTrue(() -> Game.shooter == null, 120000);
		assertFalse(Game.gameScreen.inGame);
		assertEquals(0, Game.getVariable("shooter_won"));
		assertTrue(Game.hero.curHp > 0); // the stage's end leaves the hero 1 HP
	}

	static int shooterX(ShooterScreen s) throws Exception {
		java.lang.reflect.Field f = ShooterScreen.class.getDeclaredField("centerX");
		f.setAccessible(true);
		return f.getInt(s);
	}

	@Test
	public void routeIsPlayedByDigitsAndTaps() throws Exception {
		game = GameSession.newGame();
		runScript(game, "x_route");
		RouteController route = Game.routeController;
		assertNotNull(route);
		assertEquals(RouteController.class, route.getClass());
		for (int i = 0; i < route.routes.length; i++) {
			int[] point = route.routes[i];
			long at = route.startMillis + point[2];
			while (System.currentTimeMillis() < at - 100) {
				game.run(20);
			}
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
