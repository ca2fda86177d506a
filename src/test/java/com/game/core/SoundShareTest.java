package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 10: music (main, outside, boss) through MediaPlayer, sound off and volume; the share icon. */
@RunWith(J2meTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w569dp-h320dp-land-mdpi")
public class SoundShareTest {
	private GameSession game;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	static MediaPlayer player() throws Exception {
		java.lang.reflect.Field f = MusicPlayer.class.getDeclaredField("player");
		f.setAccessible(true);
		return (MediaPlayer) f.get(MusicPlayer.getInstance());
	}

	@Test
	public void mainOutsideAndBossMusicPlaySoundOffAndVolumeWork() throws Exception {
		game = GameSession.toMainMenu();
		MusicPlayer music = MusicPlayer.getInstance();
		assertEquals("main.mid", music.currentTrack);
		assertTrue(player().isPlaying());
		game.key(-5); // New game
		game.waitFor(GameScreen2.class, 8000);
		game.untilTrue(() -> Game.hero != null && Game.gameScreen.dialogText != null, 5000);
		game.key(-5);
		game.untilTrue(() -> Game.currentScript == null, 3000);
		MinigameTest.walkToPage(game, "x_boss"); // opcode 86 mode 1 steps 0 (outside.mid) and 2
		assertTrue(Game.shooter.bossMode);
		assertEquals("boss.mid", music.currentTrack);
		game.run(300);
		assertTrue(player().isPlaying());
		music.setVolumeLevel(5);
		// The volume is level / 5: level 5 gives 1.0 and level 1 gives 0.2.
		assertEquals(1.0f, music.volume, 0.001f);
		music.setVolumeLevel(1);
		assertEquals(0.2f, music.volume, 0.001f);
		music.disable(); // sound off: tick no longer starts the track
		// disable() only stops tick from starting the track again, so the player is stopped by
		// hand; the 500 ms run checks that it stays stopped.
		music.stopPlayer();
		game.run(500);
		assertFalse(music.enabled);
		assertFalse(player() != null && player().isPlaying());
		music.enable();
		game.run(500);
		assertTrue(player().isPlaying());
	}

	@Test
	public void shareIconIsDrawnAtTenTenOnPlatform2AndTakesItsTap() throws Exception {
		game = GameSession.toMainMenu();
		assertEquals(2, Game.platformType);
		assertNotNull(Game.shareView.cmChannel);
		game.run(300);
		Bitmap icon = BitmapFactory.decodeStream(GameMain.assets.open("fenxiangtubiao.png"));
		Bitmap screen = game.snapshot();
		// Hex strings make a failure show both colours. Icon pixel (5, 5) at screen (15, 15) puts
		// the icon's corner at (10, 10).
		assertEquals(Integer.toHexString(icon.getPixel(5, 5)), Integer.toHexString(screen.getPixel(15, 15)));
		assertTrue(Game.shareView.isPointInside(15, 15));
		// This is one pixel past the icon's right edge, with the icon drawn from x 10.
		assertFalse(Game.shareView.isPointInside(10 + icon.getWidth() + 1, 15));
		game.tap(15, 15);
		assertTrue(GameSession.top() instanceof MainMenuScreen);
	}
}
