/*
 * Draws one enemy in a battle and animates it toward a target picked by the selected card: the
 * first card position for card kind 0, or the current hero position for kind 1. setState records
 * the state, restarts the shared frame counter and swaps in that state's sprite sheet. draw then
 * picks an idle loop, a lunge-and-return attack or an advance step, based on the battle state and
 * this state. Movement is kept as offsetX/offsetY from the home point posX/posY, and a red HP bar
 * is drawn above the sprite.
 */
package log;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class EnemySprite {
	/**
	 * Animation cell counter; it is static, so all enemies share it and any setState call restarts
	 * it at 1 for every one of them.
	 */
	public static int frame = 1;
	
	public int posX;

	public int posY;
	/**
	 * Per-call movement, one sixth of the gap to the target, truncated toward zero; it stays 0
	 * when the card kind is neither 0 nor 1.
	 */
	public int stepX = 0;

	public int stepY = 0;

	public BattleScreen world;

	public Image hpBar;
	/**
	 * 0 idles, 1 runs drawApproach and 2 runs drawAdvance (see draw); other values draw nothing.
	 */
	public byte state;
	

	/**
	 * Displacement from posX/posY while moving; 0 on both means the sprite is at home.
	 */
	public int offsetX = 0, offsetY = 0;

	
	/**
	 * Selects the hudIcons slot, the frameSizes row and the sheet file number (index + 1).
	 */
	public int index;

	public int hp = 0;
	public int maxHp = 0;
	public boolean defeated = false;

	public EnemySprite(BattleScreen ble, int m, int x, int y) {
		state = 0;
		world = ble;
		index = m;
		posX = x;
		posY = y;
		// world must be assigned before this, since loading the images calls back into it.
		setState((byte) 0);
		if (world.cardKinds[world.selectedCard] == 0) {
			// Example: posX 180 moving toward x 120 gives (120 - 180) / 6 = -10 per call.
			stepX = (world.cardPositions[0][0] - posX) / 6;
			stepY = (world.cardPositions[0][1] - posY) / 6;
		}
		if (world.cardKinds[world.selectedCard] == 1) {
			stepX = (world.heroPositions[world.heroIndex][0] - posX) / 6;
			stepY = (world.heroPositions[world.heroIndex][1] - posY) / 6;

		}

		// without a current stage the level-8 row is used
		maxHp = hp = (world.host.currentLevel != null) ? GameConstants.stats[world.host.currentLevel.stageIndex][2] : GameConstants.stats[8][2];

	}

	/**
	 * Changing state restarts the shared counter and reloads the images, so call it once per state
	 * change rather than every frame.
	 */
	public final void setState(byte m) {
		state = m;
		frame = 1;
		loadImages(state);
		

	}

	

	private void releaseImage() {
		world.hudIcons[index] = null;
		System.gc();
	}

	private void drawAdvance() {
		//绘制前进, 进入触发式

		int dx = MonsterData.frameSizes[index][0] - 30 >> 1;
		// dx centres the bar; a 70-pixel-wide frame gives (70 - 30) >> 1 = 20. The red fill is 30
		// * hp / maxHp wide, so maxHp must not be 0; hp 15 of 30 fills 15 pixels.
		if (world.cardKinds[world.selectedCard] == 0) {
			
			stepX = (world.cardPositions[0][0] - posX) / 6;
			stepY = (world.cardPositions[0][1] - posY) / 6;
			
			world.host.graphics.drawImage(hpBar, posX + offsetX + dx, posY - MonsterData.frameSizes[index][1] + offsetY - hpBar.getHeight() - 2, 0);
			world.host.graphics.setColor(0xff0000);
			world.host.graphics.fillRect(posX + offsetX + dx + 9, posY - MonsterData.frameSizes[index][1] + offsetY - hpBar.getHeight() - 2 + 3,
					30 * hp / maxHp, 4);

			// Movement continues only while offsetX is still right of the gap, so the sprite moves
			// leftward. A gap of -60 with step -10 stops after six calls, and a target at or right
			// of posX gives no movement.
			if (offsetX <= world.cardPositions[0][0] - posX) {
				Painter.drawRegion(world.host.graphics, world.hudIcons[index], 0, 0, posX + offsetX, posY - MonsterData.frameSizes[index][1] + offsetY,
						MonsterData.frameSizes[index][0], MonsterData.frameSizes[index][1]);

			} else {
				Painter.drawRegion(world.host.graphics, world.hudIcons[index], 0, 0, posX + offsetX, posY - MonsterData.frameSizes[index][1] + offsetY,
						MonsterData.frameSizes[index][0], MonsterData.frameSizes[index][1]);
				offsetX += stepX;
				offsetY += stepY;
			}
		} else if (world.cardKinds[world.selectedCard] == 1) {

			stepX = (world.heroPositions[world.heroIndex][0] - posX) / 6;

			stepY = (world.heroPositions[world.heroIndex][1] - posY) / 6;
			// Card kind 1: the enemy stays at its home point and shows the first sheet cell.
			world.host.graphics.drawImage(hpBar, posX + dx, posY - MonsterData.frameSizes[index][1] - hpBar.getHeight() - 2, 0);
			world.host.graphics.setColor(0xff0000);
			world.host.graphics.fillRect(posX + dx + 9, posY - MonsterData.frameSizes[index][1] - hpBar.getHeight() - 2 + 3, 30 * hp / maxHp, 4);

			Painter.drawRegion(world.host.graphics, world.hudIcons[index], 0, 0, posX, posY - MonsterData.frameSizes[index][1], MonsterData.frameSizes[index][0],
					MonsterData.frameSizes[index][1]);
			
			// With buff 10 a strip of 34-pixel shield cells plays from cell frame, advancing every
			// second tick; cells 1 to 3 show before frame reaches 4 and the battle state is set to
			// 5.
			if (Hero.buffId == 10) {

						Painter.drawRegion(world.host.graphics, world.shieldIcon, frame*34, 0, posX + 6,
								posY - 25 + 4, 34, 34);
				
				
				if (world.host.tick % 2 == 0) {
					frame++;
				}
				if (frame >= 4) {
					world.setState((byte) 5);
				}
			}
			
		}

	}

	/**
	 * Steps toward the target, plays sheet cells 1 to 7 there, then steps back until offsetX is at
	 * or past 0.
	 */
	private void drawApproach() {
		

		int dx = MonsterData.frameSizes[index][0] - 30 >> 1;
		if (world.cardKinds[world.selectedCard] == 0) {
			stepX = (world.cardPositions[0][0] - posX) / 6;
			stepY = (world.cardPositions[0][1] - posY) / 6;
			
			
		
			world.host.graphics.drawImage(hpBar, posX + offsetX + dx, posY - MonsterData.frameSizes[index][1] + offsetY - hpBar.getHeight() - 2, 0);
			world.host.graphics.setColor(0xff0000);
			world.host.graphics.fillRect(posX + offsetX + dx + 9, posY - MonsterData.frameSizes[index][1] + offsetY - hpBar.getHeight() - 2 + 3,
					30 * hp / maxHp, 4);

			
			
			// frame >= 8 keeps the sprite in the return phase once offsetX moves back past the
			// gap.
			if (offsetX <= world.cardPositions[0][0] - posX || frame >= 8) {
				if (frame < 8) {
					Painter.drawRegion(world.host.graphics, world.hudIcons[index], MonsterData.frameSizes[index][0] * frame, 0, posX + offsetX, posY
							- MonsterData.frameSizes[index][1] + offsetY, MonsterData.frameSizes[index][0], MonsterData.frameSizes[index][1]);
					if (world.host.tick % 2 == 0) {
						frame++;
					}

				} else {
					// Example: a gap of -65 with step -10 overshoots to -70, then returns to 0 in
					// seven calls and rests there.
					if (offsetX >= 0) {
						Painter.drawRegion(world.host.graphics, world.hudIcons[index], 0, 0, posX + offsetX, posY - MonsterData.frameSizes[index][1] + offsetY,
								MonsterData.frameSizes[index][0], MonsterData.frameSizes[index][1]);
					} else {
						Painter.drawRegion(world.host.graphics, world.hudIcons[index], 0, 0, posX + offsetX, posY - MonsterData.frameSizes[index][1] + offsetY,
								MonsterData.frameSizes[index][0], MonsterData.frameSizes[index][1]);
						offsetX -= stepX;
						offsetY -= stepY;

					}
				}
			} else {

				Painter.drawRegion(world.host.graphics, world.hudIcons[index], 0, 0, posX + offsetX, posY - MonsterData.frameSizes[index][1] + offsetY,
						MonsterData.frameSizes[index][0], MonsterData.frameSizes[index][1]);
				offsetX += stepX;
				offsetY += stepY;

			}

		} else if (world.cardKinds[world.selectedCard] == 1) {

			// Same sequence, aimed at the current hero position.
			stepX = (world.heroPositions[world.heroIndex][0] - posX) / 6;

			stepY = (world.heroPositions[world.heroIndex][1] - posY) / 6;

			
			world.host.graphics.drawImage(hpBar, posX + offsetX + dx, posY - MonsterData.frameSizes[index][1] + offsetY - hpBar.getHeight() - 2, 0);
			world.host.graphics.setColor(0xff0000);
			world.host.graphics.fillRect(posX + offsetX + dx + 9, posY - MonsterData.frameSizes[index][1] + offsetY - hpBar.getHeight() - 2 + 3,
					30 * hp / maxHp, 4);

			
			
			if (offsetX <= world.heroPositions[world.heroIndex][0] - posX || frame >= 8) {
				if (frame < 8) {
					Painter.drawRegion(world.host.graphics, world.hudIcons[index], MonsterData.frameSizes[index][0] * frame, 0, posX + offsetX, posY
							- MonsterData.frameSizes[index][1] + offsetY, MonsterData.frameSizes[index][0], MonsterData.frameSizes[index][1]);
					if (world.host.tick % 2 == 0) {
						
						frame++;
						
					}

				} else {
					if (offsetX >= 0) {
						Painter.drawRegion(world.host.graphics, world.hudIcons[index], 0, 0, posX + offsetX, posY - MonsterData.frameSizes[index][1] + offsetY,
								MonsterData.frameSizes[index][0], MonsterData.frameSizes[index][1]);
					} else {
						Painter.drawRegion(world.host.graphics, world.hudIcons[index], 0, 0, posX + offsetX, posY - MonsterData.frameSizes[index][1] + offsetY,
								MonsterData.frameSizes[index][0], MonsterData.frameSizes[index][1]);
						offsetX -= stepX;
						offsetY -= stepY;

					}
				}
			} else {

				Painter.drawRegion(world.host.graphics, world.hudIcons[index], 0, 0, posX + offsetX, posY - MonsterData.frameSizes[index][1] + offsetY,
						MonsterData.frameSizes[index][0], MonsterData.frameSizes[index][1]);
				offsetX += stepX;
				offsetY += stepY;

			}

			
		}

	}

	/**
	 * Releasing first leaves hudIcons[index] null, so the checks below always pass and the enemy
	 * sheet is read again on every call; hpBar belongs to this instance and is loaded once.
	 */
	private void loadImages(byte state) {

		world.releaseCardImages();
		releaseImage();
		try {
			switch (state) {
			case 0:

				if (world.hudIcons[index] == null) {
					// Example: index 0 reads /res/enemy_Act1.png.
					world.hudIcons[index] = Image.createImage("/res/" + "enemy_Act" + (index + 1) + ".png");
				}
				
				if (hpBar == null) {
					hpBar = Image.createImage("/res/" + "ehp" + ".png");
				}
				
				break;
			
			case 1:
				if (world.hudIcons[index] == null) {
					world.hudIcons[index] = Image.createImage("/res/" + "enemy_Act" + (index + 1) + ".png");
				}
				break;
			case 2:
				if (world.hudIcons[index] == null) {
					world.hudIcons[index] = Image.createImage("/res/" + "enemy_Act" + (index + 1) + ".png");
				}
				
				// The shield sheet is stored on the world and replaced each time state 2 is
				// entered.
				world.shieldIcon=(Image.createImage("/res/"+"adEnemy1"+".png"));
				break;
			
			// For other states the slot stays null after the release.
			default:
				break;
			}
		} catch (IOException e) {
			// A failed load is only printed, and the image is left null.
			e.printStackTrace();

		}

	}

	public final void draw() {
			// The else pairs with this if: outside battle state 5 only state 0 draws, and in state
			// 5 only states 1 and 2 draw.
			if (BattleScreen.state != 5)
				switch (state) {
				case 0:
					// (tick % 10) / 5 shows cell 0 for ticks 0 to 4 and cell 1 for ticks 5 to 9.
					Painter.drawRegion(world.host.graphics, world.hudIcons[index],
							MonsterData.frameSizes[index][0] * (int) ((world.host.tick % 10) / 5), 0,
							posX, posY - MonsterData.frameSizes[index][1], MonsterData.frameSizes[index][0],
							MonsterData.frameSizes[index][1]);
					break;

				default:
					break;
				} else {
					switch (state) {
					case 1:
						drawApproach();
						break;
					case 2:
						drawAdvance();
						break;
					}
				

			}
	}

}
