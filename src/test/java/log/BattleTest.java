/*
 * Drives battles frame by frame through key presses and checks damage, misses, targeting, victory
 * rewards, defeat and the enemy count per battle mode. The tests set random rolls, hit chances and
 * HP directly, so each outcome is fixed.
 */
package log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BattleTest extends GameTestBase {
	private BattleScreen battle;

	/** A battle of three enemies on map 0, past its intro. */
	private void begin() throws Exception {
		// Battle 1 opens with three enemies on map 0, and the wait skips its intro to state 1.
		newGame(false);
		game.startBattle(1);
		battle = game.battle;
		runUntil(() -> BattleScreen.state == 1);
	}

	/** Fight with a near card 攻击 + 25 against enemy 0; the attack then runs. */
	private void pickNearCard() {
		press(CONFIRM);
		press(CONFIRM);
		assertEquals(3, BattleScreen.state);
		press(key(Canvas.DOWN));
		assertEquals(1, battle.selectedCard);
		// Card 1 is forced to kind 0, level 0, so the attack bonus is known.
		battle.cardKinds[1] = 0;
		battle.cardLevels[1] = 0;
		press(CONFIRM);
		assertEquals(4, BattleScreen.state);
		press(CONFIRM);
		assertEquals(5, BattleScreen.state);
	}

	@Test
	public void retreatGoesBackToTheSameMapWithoutTheEnemy() throws Exception {
		newGame(false);
		StageScreen map = game.currentLevel;
		// Placing the enemy at the player's feet makes the next map frame start its battle.
		standOn(map.enemies[0]);
		frames(1);
		int x = map.player.x;
		runUntil(() -> BattleScreen.state == 1);
		press(CONFIRM);
		assertEquals(2, BattleScreen.state);
		// The second menu entry retreats. The map must be the same object, with its images
		// reloaded and the player where the battle began.
		press(key(Canvas.DOWN));
		press(CONFIRM);
		assertNull(game.battle);
		assertSame(map, game.currentLevel);
		assertNotNull(map.walkLeftImage);
		assertEquals(x, map.player.x);
		frames(1);
		assertNull(game.battle);
	}

	@Test
	public void aHitTakesAttackLessDefenceAndTheEnemyStrikesBack() throws Exception {
		begin();
		pickNearCard();
		assertEquals(Painter.attackOf(1, 0) + 25, battle.heroAttack[0]);
		// A forced hit with roll 0 gives attack 20 + 25 = 45, which leaves 60 - (45 - 10) = 25
		// enemy HP. The reply costs hero 0 30 - 10 = 20 of its 100 HP.
		battle.heroHitChance[0] = 100;
		battle.randomRoll = 0;
		runUntil(() -> BattleScreen.state == 1);
		assertEquals(GameConstants.stats[0][2] - (battle.heroAttack[0] - GameConstants.stats[0][1]), battle.enemies[0].hp);
		assertEquals(Painter.hpOf(1, 0) - (GameConstants.stats[0][0] - Painter.defenseOf(1, 0)), game.slotHp[0]);
		assertEquals(1, battle.heroIndex);
	}

	@Test
	public void aMissLeavesTheEnemyAndADodgeLeavesTheHero() throws Exception {
		begin();
		pickNearCard();
		// A chance of -1 against roll 99 makes both the strike and the reply miss.
		battle.heroHitChance[0] = -1;
		battle.randomRoll = 99;
		boolean missShown = false;
		while (BattleScreen.state == 5) {
			frames(1);
			missShown |= battle.heroMissed;
		}
		assertTrue(missShown);
		assertEquals(GameConstants.stats[0][2], battle.enemies[0].hp);
		assertEquals(Painter.hpOf(1, 0), game.slotHp[0]);
		assertEquals(1, BattleScreen.state);
	}

	@Test
	public void theEnemysShotDrawsTheHeroPortraitOnItsFeet() throws Exception {
		begin();
		press(CONFIRM);
		press(CONFIRM);
		battle.cardKinds[0] = 1;
		press(CONFIRM);
		press(CONFIRM);
		// The enemy survives so it shoots back. The hero's frame is made taller than its portrait
		// before one frame is drawn into a fresh image.
		battle.enemies[0].hp = 1000;
		AttackAnimation hero = battle.heroes[0];
		runUntil(() -> hero.state == 2);
		hero.attackFrameHeight = hero.portraitHeight + 10;
		Image screen = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
		game.graphics = screen.getGraphics();
		frames(1);
		int[] drawn = new int[1];
		int[] portrait = new int[1];
		// The pixel just above and right of the hero's base on screen must equal the logo pixel at
		// (portraitWidth + 1, portraitHeight - 1).
		screen.getRGB(drawn, 0, 1, hero.baseX + 1, hero.baseY - 1, 1, 1);
		battle.logoImage.getRGB(portrait, 0, 1, hero.portraitWidth + 1, hero.portraitHeight - 1, 1, 1);
		assertEquals(portrait[0], drawn[0]);
	}

	@Test
	public void theTargetSkipsDefeatedEnemies() throws Exception {
		begin();
		// With enemy 1 out, down from enemy 0 lands on 2 and up goes back to 0.
		battle.enemies[1].defeated = true;
		press(CONFIRM);
		press(CONFIRM);
		press(CONFIRM);
		press(key(Canvas.DOWN));
		assertEquals(2, battle.enemyIndex);
		press(key(Canvas.UP));
		assertEquals(0, battle.enemyIndex);
	}

	@Test
	public void victoryGivesExpALevelAndADroppedItem() throws Exception {
		begin();
		battle.enemies[1].defeated = true;
		battle.enemies[2].defeated = true;
		battle.enemies[0].hp = 1;
		// Exp starts at 30 - 10 = 20, so the kill's 10 exp reaches level 2. nextInt fixed at 2
		// makes the item drop.
		game.player.exp = Painter.expToLevelUp(1) - GameConstants.stats[0][3];
		pickNearCard();
		battle.heroHitChance[0] = 100;
		battle.random = new Random() {
			public int nextInt() {
				return 2;
			}
		};
		runUntil(() -> BattleScreen.state == 6);
		assertEquals(2, game.player.playerLevel);
		assertTrue(battle.battleWon);
		assertTrue(game.itemDropped);
		assertEquals(2, game.player.levelScores[0]);
		assertTrue(game.player.levelFlags[2]);
		assertEquals(1, game.player.checkpoint);
		press(CONFIRM);
		assertNull(game.battle);
	}

	@Test
	public void defeatRefillsHpSavesAndCloses() throws Exception {
		begin();
		// Heroes 1 and 2 are out, and hero 0 has 1 HP against an enemy that cannot fall. Roll 0
		// lets the enemy's reply land, which ends the battle in state 7.
		for (int i = 1; i < 3; i++) {
			game.slotHp[i] = 0;
			battle.heroes[i].finished = true;
		}
		game.slotHp[0] = 1;
		battle.enemies[0].hp = 1000;
		pickNearCard();
		battle.randomRoll = 0;
		runUntil(() -> BattleScreen.state == 7);
		// The exp set after the defeat must appear in a fresh GameSave, showing that the confirm
		// wrote the save.
		game.player.exp = 17;
		assertFalse(press(CONFIRM));
		assertEquals(game.heroMaxHp[0], game.slotHp[0]);
		assertEquals(17, new GameSave(game).exp);
	}

	@Test
	public void oneEnemyInModeTwoAndEachHasTheHpOfTheMapsRow() throws Exception {
		newGame(false);
		game.currentLevel = new StageScreen(game, 1, 0);
		// Mode 2 has one enemy and other modes have three, each with map row 1's 70 HP.
		game.startBattle(2);
		assertEquals(1, game.battle.enemies.length);
		assertEquals(GameConstants.stats[1][2], game.battle.enemies[0].hp);
		game.startBattle(0);
		assertEquals(3, game.battle.enemies.length);
		assertEquals(GameConstants.stats[1][2], game.battle.enemies[2].hp);
	}
}
