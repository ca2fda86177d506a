package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Play on the map (issue 8): New game, walking, the NPC, the chest, a map page, the exit. */
@RunWith(J2meTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w569dp-h320dp-land-mdpi")
public class PlayTest {
	private GameSession game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
		// storyBought is static and some tests set it, so every test resets it so that the next
		// one starts unbought.
		PurchaseScreen.storyBought = false;
	}

	private static void place(int x, int y) {
		Game.hero.worldX = x;
		Game.hero.worldY = y;
	}

	private static String dialog() {
		return Game.gameScreen.dialogText == null ? null : new String(Game.gameScreen.dialogText);
	}

	@Test
	public void newGameStartsPlayAndKeysWalk() throws Exception {
		game = GameSession.newGame();
		// A new game starts in GameScreen2 on map 1 with the hero at (88, 120).
		assertSame(GameScreen2.class, GameSession.top().getClass());
		assertEquals(1, Game.tileMap.mapId);
		assertEquals(88, Game.hero.worldX);
		assertEquals(120, Game.hero.worldY);
		// -4 walks right, raising worldX. -1 walks up, lowering worldY.
		game.holdUntil(-4, () -> Game.hero.worldX >= 110, 5000);
		int x = Game.hero.worldX;
		game.holdUntil(-1, () -> Game.hero.worldY <= 100, 5000);
		assertEquals("up moves up only", x, Game.hero.worldX);
		game.run(300);
		assertEquals("let go, the hero stands", 2, Game.hero.phase);
	}

	@Test
	public void elderTalksThenChoiceYesGivesAPotion() throws Exception {
		game = GameSession.newGame();
		place(176, 120); // east of the sign's page at (160, 112)
		game.holdUntil(-1, () -> Game.hero.worldY <= 72, 5000);
		game.hold(-3, 1000); // walk up to the Elder from the east, facing him
		game.run(300);
		// The loop stops once a dialog shows, so no extra fire advances the talk.
		for (int i = 0; i < 3 && dialog() == null; i++) {
			game.key(-5); // the first fire may land while the walk still ends
			game.run(500);
		}
		// Passing dialog() as the message shows the actual text on failure.
		assertTrue(dialog(), dialog().startsWith("NPC dialogue"));
		Monster elder = Game.gameScreen.targetEntity; // turned to the hero, he stands while they talk
		// Position and facing are kept to show he stands during the talk and turns back
		// afterwards.
		int x = elder.worldX, y = elder.worldY, facing = Game.gameScreen.targetDirection;
		assertEquals(3, elder.direction);
		// Three seconds with the dialog open gives him time to move if he would.
		game.run(3000);
		assertEquals(x, elder.worldX);
		assertEquals(y, elder.worldY);
		game.key(-5);
		game.untilTrue(() -> Game.gameScreen.camera.isActive(), 3000); // the choice (opcode 28)
		game.key(-2); // from the second row to "Yes"
		game.key(-5);
		game.untilTrue(() -> Game.hero.hasItem((short) 0, 1), 3000);
		// The answer "Yes" is stored as 0.
		assertEquals(0, Game.getVariable("elder_choice"));
		MenuTest.answerYes(game); // the potion's message
		game.untilTrue(() -> Game.currentScript == null, 3000);
		assertEquals(facing, elder.direction); // the talk over, he faces his old way again
	}

	@Test
	public void chestGivesTheSword() throws Exception {
		game = GameSession.newGame();
		place(200, 130);
		// The walk down ends at y >= 150, and the further 300 ms hold faces the chest before the
		// fire.
		game.holdUntil(-2, () -> Game.hero.worldY >= 150, 5000);
		game.hold(-2, 300);
		game.key(-5);
		game.untilTrue(() -> Game.hero.hasItem((short) 200, 1), 3000);
	}

	@Test
	public void chestYesEquipsTheSwordAndTheChestScriptGoesOn() throws Exception {
		game = GameSession.newGame();
		place(200, 130);
		game.holdUntil(-2, () -> Game.hero.worldY >= 150, 5000);
		game.hold(-2, 300);
		game.key(-5);
		// The fire is sent only after the item's box has opened and stopped animating.
		game.untilTrue(() -> Game.gameScreen.camera.isActive() && !Game.gameScreen.camera.animating, 3000);
		game.run(700); // the box takes keys after its sixth frame
		game.key(-5); // the item's box closes
		// keyCode 7 is the second box, the equip question answered by the fire below.
		game.untilTrue(() -> Game.gameScreen.camera.isActive() && Game.gameScreen.camera.keyCode == 7, 3000);
		game.untilTrue(() -> !Game.gameScreen.camera.animating, 2000);
		game.run(700);
		// A value of 0 here shows the script is held at the question and has not run on.
		assertEquals("the chest script waits for the answer", 0, Game.getVariable("chest_opened"));
		game.key(-5); // equip now? yes
		// Either end state counts, whether the script is cleared or finished in place.
		game.untilTrue(() -> Game.currentScript == null || Game.currentScript.isDone(), 3000);
		assertNotNull(Game.hero.equip[0]);
		assertEquals(200, Game.hero.equip[0].template.id);
		assertEquals("the chest script ran on", 1, Game.getVariable("chest_opened"));
	}

	@Test
	public void key1CastsTheSkillTheNewGameTeaches() throws Exception {
		game = GameSession.newGame();
		assertTrue(Game.hero.learned[0]); // script opcode 105 mode 0: Hero.onStartGame
		// The cast spends hp, and the assertion below expects it 20 lower.
		int mana = Game.hero.hp;
		// 49 is the J2ME key code for the digit 1.
		game.key(49);
		assertSame(Game.hero.skillsA[0], Game.hero.currentSkill);
		assertEquals("the cast costs skillCost[0]", mana - 20, Game.hero.hp);
		assertTrue("its cooldown runs", Game.hero.cooldownLeftB > 0);
		WorldManager world = WorldManager.getInstance();
		int thrown = 0;
		for (int i = 0; i < world.entityByName.size(); i++) {
			thrown += world.entityList[i].label.startsWith("attackSkill") ? 1 : 0;
		}
		assertEquals("stage 0 (fireAttack): the sword and its two trails", 3, thrown);
		int x = Game.hero.worldX;
		// Walking again is the sign that the cast has ended.
		game.holdUntil(-4, () -> Game.hero.worldX > x, 5000); // the cast ends: the hero walks again
	}

	@Test
	public void systemMenuExitGoesBackToTheMainMenuAndANewGame() throws Exception {
		game = GameSession.newGame();
		// The old elder is kept to show the new game builds its own entities.
		Monster elder = WorldManager.getInstance().getEntityByName("Elder");
		game.key(-6);
		game.key(-3); // the strip wraps to its last tab, the system page
		game.key(-5);
		for (int i = 0; i < 5; i++) {
			game.key(-2); // row 5: exit to the main menu
		}
		game.key(-5);
		game.untilTrue(() -> Game.gameScreen.camera.isActive() && !Game.gameScreen.camera.animating, 2000);
		assertEquals(4, Game.gameScreen.camera.keyCode);
		game.key(-5); // yes
		game.waitFor(MainMenuScreen.class, 8000);
		game.run(500);
		game.key(-5); // New game again
		game.waitFor(GameScreen2.class, 8000);
		// A non-null dialog shows the new game's opening text is up.
		game.untilTrue(() -> Game.hero != null && Game.tileMap.mapId == 1 && Game.gameScreen.dialogText != null, 5000);
		assertNotSame("the new game's own elder", elder, WorldManager.getInstance().getEntityByName("Elder"));
	}

	/** A story script's key wait (opcode 84, a value above 9) holds the instructions after it until
	 * a key is pressed. */
	@Test
	public void scriptKeyWaitHoldsTheScriptUntilAKey() throws Exception {
		game = GameSession.newGame();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeShort(0); // no labels
		out.writeShort(2); // two instructions: wait for a key, then key_waited = 1 (opcode 16)
		out.write(new byte[] { 0, 2, 84, 10, 0, 17, 16 });
		out.writeUTF("key_waited");
		out.writeInt(1);
		ScriptRunner script = new ScriptRunner();
		script.data = bytes.toByteArray(); // as a script file holds it; a trigger runs its copy
		Game.currentScript = script.copy();
		game.run(500);
		// After 500 ms the script is held at the wait and the following instruction has not run.
		assertTrue(Game.gameScreen.waitingKey);
		assertEquals(0, Game.getVariable("key_waited"));
		game.key(-5);
		game.untilTrue(() -> Game.getVariable("key_waited") == 1, 2000);
	}

	@Test
	public void exitLeadsToMap2() throws Exception {
		game = GameSession.newGame();
		place(280, 120); // past the sign's page (MenuTest's guide test walks onto it)
		// Walking right off map 1 loads map 2, where the hero arrives at x 40.
		game.holdUntil(-4, () -> Game.tileMap.mapId == 2, 8000);
		game.run(500);
		assertNotNull(WorldManager.getInstance().getEntityByName("Slime"));
		assertEquals(40, Game.hero.worldX);
	}

	private static Monster slimeOnMap2(GameSession game) throws InterruptedException {
		place(280, 120);
		game.holdUntil(-4, () -> Game.tileMap.mapId == 2, 8000);
		game.run(300);
		return WorldManager.getInstance().getEntityByName("Slime");
	}

	@Test
	public void slimesSpitFliesToTheHeroAndHits() throws Exception {
		game = GameSession.newGame();
		Monster slime = slimeOnMap2(game);
		// The hero is placed one 16 px cell to the slime's left.
		place(slime.worldX - 16, slime.worldY); // next to it: it attacks and spits (an enemy effect)
		WorldManager world = WorldManager.getInstance();
		game.untilTrue(() -> world.effectCount > 0, 5000);
		ChaseSprite spit = world.effects[0];
		int x = spit.worldX, y = spit.worldY;
		game.untilTrue(() -> !spit.active, 3000);
		assertTrue("it moved", spit.worldX != x || spit.worldY != y);
		assertTrue("it hit the hero", spit.started);
	}

	@Test
	public void touchPadWalks() throws Exception {
		game = GameSession.newGame();
		assertEquals(3, Game.gameScreen.controller.padSlide); // slid in
		assertEquals("the fire that closed the start line is not an attack", 2, Game.hero.phase);
		int x = Game.hero.worldX;
		// The pad's square centre is (90, 248). (140, 248) lies 50 px right of it on the middle
		// row, and (90, 300) lies 52 px below it.
		game.touchHold(140, 248, 800); // the pad's right quarter (square 20..160 x 178..318)
		// A gain of at least 15 px over 800 ms means the pad walks as fast as the keys.
		assertTrue("right by the pad at the keys' pace: " + (Game.hero.worldX - x), Game.hero.worldX >= x + 15);
		assertEquals("let go, its arrow is not drawn pressed", 0, Game.gameScreen.controller.pressedPad);
		int y = Game.hero.worldY;
		game.touchHold(90, 300, 600); // its lower quarter
		assertTrue("down by the pad", Game.hero.worldY > y);
	}

	@Test
	public void slimeWalksToTheHeroInSight() throws Exception {
		game = GameSession.newGame();
		Monster slime = slimeOnMap2(game);
		game.run(1500); // the wander trigger finishes its walk and wait
		// At 58 px the slime sees the hero but is not next to him, so it walks toward him.
		place(slime.worldX - 58, slime.worldY);
		int x = slime.worldX;
		game.untilTrue(() -> slime.worldX <= x - 12, 4000);
		assertEquals("the in-sight trigger runs", 1, slime.idleTime);
	}

	@Test
	public void slimeDiesAndItsPotionIsPickedUp() throws Exception {
		game = GameSession.newGame();
		Monster slime = slimeOnMap2(game);
		// Holding right for 100 ms turns the hero toward the slime 24 px away.
		place(slime.worldX - 24, slime.worldY);
		game.hold(-4, 100); // face it
		// At most 10 attacks are sent, so a run of misses cannot loop forever.
		for (int i = 0; i < 10 && slime.hp > 0; i++) {
			game.key(-5);
		}
		assertTrue(slime.hp <= 0);
		game.untilTrue(() -> slime.isDying(), 3000);
		// Item 0 dropped by the slime ends up in the hero's items.
		game.untilTrue(() -> Game.hero.hasItem((short) 0, 1), 5000);
	}

	@Test
	public void superSkillStaysBehindItsPurchase() throws Exception {
		game = GameSession.newGame();
		Game.hero.hasSpirit = true; // as the sign's page sets it (opcode 105 mode 4)
		game.key(57);
		game.run(300);
		assertEquals("channel 2, story not bought: too low, no offer", 0, Game.gameScreen.camera.keyCode);
		assertTrue(Game.gameScreen.camera.isActive());
		// The message is closed before the second try.
		MenuTest.answerYes(game);
		// With the story bought, the same key offers the purchase (116) instead.
		PurchaseScreen.storyBought = true;
		game.key(57);
		game.run(300);
		assertEquals("spirit too low: buy tea?", 116, Game.gameScreen.camera.keyCode);
		game.key(-5); // yes: to the purchase, which answers unpaid
		game.run(1500);
		assertFalse(Game.hero.inSuperSkill);
		// Nothing was paid, so the hero does not enter the super skill, spirit stays low and
		// nothing is marked bought.
		assertTrue(Game.hero.spirit < 100);
		assertFalse(PurchaseScreen.exp3xBought || PurchaseScreen.money3xBought || PurchaseScreen.treasureBought);
	}

	@Test
	public void heroDiesAndTheReviveAskAnswersUnpaid() throws Exception {
		game = GameSession.newGame();
		// Setting hp to 0 leads to death and the revive prompt (109).
		Game.hero.curHp = 0;
		game.untilTrue(() -> Game.hero.dead && Game.gameScreen.camera.isActive(), 3000);
		assertEquals(109, Game.gameScreen.camera.keyCode);
		// As with the chest's box, the prompt takes keys only after its opening frames.
		game.run(700);
		game.key(-5); // yes: on channel 2 with the story not bought, the revive in place is free
		game.untilTrue(() -> Game.hero.curHp == Game.hero.maxHpCur, 3000);

		PurchaseScreen.storyBought = true;
		Game.hero.curHp = 0;
		game.untilTrue(() -> Game.gameScreen.camera.isActive() && Game.gameScreen.camera.keyCode == 109, 3000);
		game.run(700);
		game.key(-5); // yes: now the revive is bought, and billing answers unpaid
		game.run(1500);
		assertTrue("not revived unpaid", Game.hero.curHp <= 0);
	}

	@Test
	public void newGameOverASaveAsksFirst() throws Exception {
		game = GameSession.toMainMenu();
		Game.savedData = new byte[] {1}; // hasSaveData() is all the menu reads
		// savedData is static, so finally clears it even if an assertion fails and later tests see
		// no save.
		try {
			MainMenuScreen menu = (MainMenuScreen) GameSession.top();
			game.key(-5); // New game
			// 120 is the overwrite question; the menu stays on top until it is answered.
			assertTrue(menu.dialog.isActive());
			assertEquals(120, menu.dialog.keyCode);
			assertSame(menu, GameSession.top());
			game.run(500); // the prompt opens
			game.key(-5); // yes
			game.waitFor(GameScreen2.class, 8000);
			game.untilTrue(() -> Game.hero != null && Game.tileMap.mapId == 1, 5000);
		} finally {
			Game.savedData = null;
		}
	}
}
