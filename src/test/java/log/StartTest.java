/*
 * Checks the emulator-started game's first map and HP, and how walking reacts to held and tapped
 * keys.
 */
package log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends GameTestBase {
	@Test
	public void theMidletShowsMapZeroAtItsLeftExitAndRunsFrames() throws Exception {
		assertSame(started, Display.getDisplay(midlet).getCurrent());
		assertTrue(startedTicks >= 3);
		assertEquals(0, started.currentLevel.stageIndex);
		// The game starts on map 0, 4 pixels right of the right edge of its first exit box.
		assertEquals(LevelData.exits[0][0][0] + 4 + LevelData.exits[0][0][2], started.currentLevel.player.x);
		for (int i = 0; i < 3; i++) {
			assertEquals(Painter.hpOf(1, i), started.heroMaxHp[i]);
			assertEquals(Painter.hpOf(1, i), started.slotHp[i]);
		}
	}

	@Test
	public void aHeldArrowWalksAndAQuickTapIsSeen() throws Exception {
		newGame(false);
		int x = game.currentLevel.player.x;
		// Three held frames walk 12 pixels, 4 per frame.
		hold(key(Canvas.RIGHT), 3);
		assertEquals(x + 12, game.currentLevel.player.x);
		frames(5);
		x = game.currentLevel.player.x;
		// Pressed and released before the step, the tap still moves the player once, because down
		// includes pressed.
		game.keyPressed(Canvas.KEY_NUM4);
		game.keyReleased(Canvas.KEY_NUM4);
		frames(1);
		assertEquals(x - 4, game.currentLevel.player.x);
	}
}
