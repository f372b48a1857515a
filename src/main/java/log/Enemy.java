/*
 * Map enemy that paces one pixel per frame between its start x and start x plus range, on a foot
 * row picked at random when it is built. update moves it, and draw paints it through the stage's
 * graphics, camera x and lazily filled image cache. bounds is the foot box that is compared with
 * the player.
 */
package log;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

// 地图上的怪物：在出生点附近来回走动，碰到玩家时开战。
public final class Enemy {
	// Sprite width and height by type, in enm0..3.png: type t faces left in enm(2t), right in enm(2t+1).
	public static final int[][] sizes = {{30, 32}, {36, 36}};
	// [0][1]: how far above its foot line a jump must lift the player to pass over an enemy.
	public static final int[][] hitOffsets = {{0, 8}};
	private static final Random random = new Random();
	public StageScreen stage;
	public int type;
	public int battleId;
	public int startX;
	public int range;
	public int direction = 1;
	public int alive = 1;
	// The box at its feet, as tall as the player's.
	public Rect bounds;

	/**
	 * Walks back and forth over range pixels from x, on a random row of the walkable band.
	 */
	public Enemy(StageScreen stage, int type, int battleId, int x, int range) {
		this.stage = stage;
		this.type = type;
		this.battleId = battleId;
		this.startX = x;
		this.range = range;
		int height = StageScreen.shadowSize[1];
		int top = GameConstants.screenHeight - LevelData.mapSizes[stage.stageIndex][0];
		int bottom = GameConstants.screenHeight - LevelData.mapSizes[stage.stageIndex][1] - height;
		// y is drawn from top to bottom inclusive: with top 60 and bottom 80, nextInt(21) gives 0
		// to 20, so y runs from 60 to 80. A bottom above top would make nextInt throw.
		bounds = new Rect(x, top + random.nextInt(bottom - top + 1), sizes[type][0], height);
	}

	public final void update() {
		bounds.x += direction;
		// The box starts at startX heading right, so x runs from startX+1 up to startX+range,
		// turns, comes back down to startX and turns again.
		if (bounds.x >= startX + range || bounds.x <= startX) {
			direction = -direction;
		}
	}

	public final void draw() {
		// Even images face left and odd ones face right, so type 1 moving right uses image 3.
		int image = type * 2 + (direction > 0 ? 1 : 0);
		if (stage.monsterImages[image] == null) {
			stage.loadMonsterImage(image);
		}
		// The screen x subtracts the camera, and the image's bottom sits charFrameHeight above the
		// bottom of the foot box.
		stage.game.graphics.drawImage(stage.monsterImages[image], bounds.x - stage.cameraX,
				bounds.y + bounds.height - StageScreen.charFrameHeight, Graphics.BOTTOM | Graphics.LEFT);
	}
}
