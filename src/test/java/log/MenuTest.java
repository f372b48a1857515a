/*
 * Checks the map and battle menus, music switching, and saving and loading through the record
 * store.
 */
package log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends GameTestBase {
	private StageScreen openMenu() throws Exception {
		newGame(false);
		StageScreen map = game.currentLevel;
		// Right soft opens the menu, and waiting for slideSpeed 0 lets it finish sliding in.
		press(RIGHT_SOFT);
		assertTrue(map.menuOpen);
		runUntil(() -> map.slideSpeed == 0);
		return map;
	}

	@Test
	public void theMapMenuSlidesInMovesAndSlidesOut() throws Exception {
		StageScreen map = openMenu();
		assertEquals(GameConstants.screenWidth - 3 - map.menuWidth, map.menuX);
		// Up from entry 0 wraps to 3 and down wraps back, so the menu has four entries.
		press(key(Canvas.UP));
		assertEquals(3, map.menuSelection);
		press(key(Canvas.DOWN));
		assertEquals(0, map.menuSelection);
		press(LEFT_SOFT);
		runUntil(() -> !map.menuOpen);
	}

	@Test
	public void statusOpensAndConfirmClosesIt() throws Exception {
		StageScreen map = openMenu();
		press(key(Canvas.DOWN));
		press(CONFIRM);
		assertTrue(map.confirmOpen);
		frames(1);
		press(CONFIRM);
		assertFalse(map.confirmOpen);
		assertTrue(map.menuOpen);
	}

	@Test
	public void soundSettingTurnsTheMapsTrackOffAndOn() throws Exception {
		StageScreen map = openMenu();
		assertTrue(game.sound.isPlaying((byte) 1));
		press(key(Canvas.DOWN));
		press(key(Canvas.DOWN));
		press(CONFIRM);
		assertTrue(map.soundMenuOpen);
		// Right turns music off and stops the track, which stays off on the next frame; key 4
		// turns it on again. Map 2 then plays track 6.
		press(key(Canvas.RIGHT));
		assertFalse(game.player.musicOn);
		assertFalse(game.sound.isPlaying((byte) 1));
		frames(1);
		assertFalse(game.sound.isPlaying((byte) 1));
		press(Canvas.KEY_NUM4);
		assertTrue(game.player.musicOn);
		assertTrue(game.sound.isPlaying((byte) 1));
		game.currentLevel = new StageScreen(game, 2, 0);
		frames(1);
		assertTrue(game.sound.isPlaying((byte) 6));
	}

	@Test
	public void theBattleMenuSetsSoundAndQuitSaves() throws Exception {
		newGame(false);
		game.startBattle(1);
		press(RIGHT_SOFT);
		BattleScreen battle = game.battle;
		assertTrue(battle.menuOpen);
		runUntil(() -> battle.slideSpeed == 0);
		press(key(Canvas.DOWN));
		press(CONFIRM);
		assertTrue(battle.confirmPending);
		// In the battle menu's second entry, left turns music off and right soft closes the
		// setting. The third entry quits, returning false and saving level 4.
		press(key(Canvas.LEFT));
		assertFalse(game.player.musicOn);
		press(RIGHT_SOFT);
		assertFalse(battle.confirmPending);
		press(key(Canvas.DOWN));
		game.player.playerLevel = 4;
		assertFalse(press(CONFIRM));
		assertEquals(4, new GameSave(game).playerLevel);
	}

	@Test
	public void quitSavesAndTheNextStartLoadsLevelAndMap() throws Exception {
		openMenu();
		game.player.playerLevel = 3;
		game.player.mapIndex = 1;
		game.player.exitIndex = 1;
		// Up wraps to the last entry, quit. The saved level 3, map 1 and exit 1 come back, with
		// full HP for level 3 and the player's right edge 4 pixels left of exit 1.
		press(key(Canvas.UP));
		assertFalse(press(CONFIRM));
		newGame(true);
		assertEquals(3, game.player.playerLevel);
		assertEquals(Painter.hpOf(3, 0), game.heroMaxHp[0]);
		assertEquals(1, game.currentLevel.stageIndex);
		assertEquals(LevelData.exits[1][1][0] - 4 - game.currentLevel.player.width, game.currentLevel.player.x);
	}

	@Test
	public void aFirstRunWritesDefaultsAndABadRecordIsDropped() throws Exception {
		newGame(false);
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("MET_NURT_RMS"));
		assertEquals(1, game.player.playerLevel);
		assertEquals(Layout.defaultItemLevels[2], game.player.itemLevels[2]);
		// A fresh save has level 1, hero 2's default hit chance and -1 in unset score slots.
		assertEquals(-1, game.player.levelScores[5]);
		RecordStore.deleteRecordStore("MET_NURT_RMS");
		RecordStore store = RecordStore.openRecordStore("MET_NURT_RMS", true);
		// A one-byte record counts as bad, and building GameSave then deletes the whole store.
		store.addRecord(new byte[] {1}, 0, 1);
		store.closeRecordStore();
		new GameSave(game);
		String[] stores = RecordStore.listRecordStores();
		assertFalse(stores != null && Arrays.asList(stores).contains("MET_NURT_RMS"));
	}
}
