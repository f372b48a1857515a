/*
 * Checks map movement, jumping, enemy contact, enemy pacing and the exits, stepping a fresh map
 * frame by frame.
 */
package log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MapTest extends GameTestBase {
	private StageScreen openMap(int map, int exit) throws Exception {
		newGame(false);
		game.currentLevel = new StageScreen(game, map, exit);
		// The enemies are switched off so that walking never starts a battle.
		for (int i = 0; i < game.currentLevel.enemies.length; i++) {
			game.currentLevel.enemies[i].alive = 0;
		}
		return game.currentLevel;
	}

	@Test
	public void aSecondPressRightAfterStoppingRunsAndTheBandAndCameraHold() throws Exception {
		StageScreen map = openMap(0, 0);
		// Two frames held, one off, then two more move the player 16 pixels: 8 per frame, twice
		// the 4 of a plain walk.
		hold(key(Canvas.RIGHT), 2);
		frames(1);
		int x = map.player.x;
		hold(key(Canvas.RIGHT), 2);
		assertEquals(x + 16, map.player.x);
		frames(5);
		// Twenty frames up or down reach the band's top or bottom edge, and at x 660 the camera
		// stops at the stage's right end.
		hold(key(Canvas.UP), 20);
		assertEquals(GameConstants.screenHeight - LevelData.mapSizes[0][0], map.player.y);
		map.player.x = 660;
		hold(Canvas.KEY_NUM8, 20);
		assertEquals(GameConstants.screenHeight - LevelData.mapSizes[0][1] - map.player.height, map.player.y);
		assertEquals(LevelData.stageWidths[0] - GameConstants.screenWidth, map.cameraX);
	}

	@Test
	public void confirmJumpsAlongTheArcOnce() throws Exception {
		StageScreen map = openMap(0, 0);
		press(CONFIRM);
		// A second press mid-jump only advances the arc. The remaining 10 of the 12 steps bring
		// jumpStep back to 0.
		assertEquals(1, map.jumpStep);
		press(CONFIRM);
		assertEquals(2, map.jumpStep);
		frames(GameConstants.jumpHeights.length - 2);
		assertEquals(0, map.jumpStep);
	}

	@Test
	public void touchingAnEnemyStartsItsBattleUnlessJumpedOver() throws Exception {
		newGame(false);
		StageScreen map = game.currentLevel;
		Enemy enemy = map.enemies[0];
		// Step 6 lifts the player 21 pixels, above the 8 that clear an enemy, so no battle starts.
		// On the ground the same contact kills the map enemy and opens its battle.
		map.jumpStep = 6;
		standOn(enemy);
		frames(1);
		assertNull(game.battle);
		map.jumpStep = 0;
		standOn(enemy);
		frames(1);
		assertEquals(0, enemy.alive);
		assertEquals(enemy.battleId, game.battleMode);
		assertEquals(enemy.battleId == 2 ? 1 : 3, game.battle.enemies.length);
	}

	@Test
	public void enemiesWanderOverTheirRange() throws Exception {
		newGame(false);
		Enemy enemy = game.currentLevel.enemies[0];
		int start = enemy.bounds.x;
		frames(5);
		// The enemy moves one pixel per frame and then always stays between startX and startX +
		// range.
		assertEquals(start + 5, enemy.bounds.x);
		for (int i = 0; i < 3 * enemy.range; i++) {
			frames(1);
			assertTrue(enemy.bounds.x >= enemy.startX && enemy.bounds.x <= enemy.startX + enemy.range);
		}
	}

	@Test
	public void theHealExitAsksThenLoadsMapOneWithOrWithoutHp() throws Exception {
		int[] answers = {LEFT_SOFT, RIGHT_SOFT};
		for (int a = 0; a < 2; a++) {
			StageScreen map = openMap(0, 0);
			// HP 5 shows whether the answer refills it: left soft refills to 100 and right soft
			// keeps 5.
			game.slotHp[0] = 5;
			map.player.x = 670;
			hold(key(Canvas.RIGHT), 2);
			assertTrue(game.messagePending);
			assertEquals("是否补充体力", game.message);
			press(answers[a]);
			assertEquals(a == 0 ? Painter.hpOf(1, 0) : 5, game.slotHp[0]);
			runUntil(() -> map.phase == 2);
			runUntil(() -> map.phase == 0);
			assertEquals(1, map.stageIndex);
			// The player arrives 4 pixels right of the right edge of map 1's first exit box.
			assertEquals(LevelData.exits[1][0][0] + 4 + LevelData.exits[1][0][2], map.player.x);
		}
	}

	@Test
	public void anExitAboveThePlayersLevelStopsThePlayer() throws Exception {
		StageScreen map = openMap(1, 0);
		map.player.x = 710;
		hold(key(Canvas.RIGHT), 2);
		assertTrue(game.messagePending);
		assertEquals("需要2级才能过去，对你现在等级来说太危险了", game.message);
		// The player is held to the left of the exit's x.
		assertTrue(map.player.x + map.player.width <= LevelData.exits[1][1][0]);
	}

	@Test
	public void aTypeOneExitOpensTheSavedMapOnSevenAndStaysOnThree() throws Exception {
		StageScreen map = openMap(1, 1);
		game.player.playerLevel = 2;
		game.keyPressed(key(Canvas.RIGHT));
		frames(3);
		assertSame(map, game.currentLevel);
		// Only after autoFire is cleared and mapIndex is set does the next frame replace the map,
		// now with map 2.
		game.player.autoFire = false;
		game.player.mapIndex = 1;
		frames(1);
		game.keyReleased(key(Canvas.RIGHT));
		assertNotSame(map, game.currentLevel);
		assertEquals(2, game.player.mapIndex);
		assertEquals(2, game.currentLevel.stageIndex);
		assertEquals(LevelData.exits[2][0][0] + 4 + LevelData.exits[2][0][2], game.currentLevel.player.x);
	}
}
