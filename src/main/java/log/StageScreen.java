/*
 * Runs one walkable stage: each frame, update() keeps the stage music going, advances any pending
 * map change, draws the scene through drawScene(), then either plays the black wipe or passes
 * input to updateMenu(). updateMenu() returns a byte code to the caller: 1 to keep going, 2 after
 * saving from the menu, 9 after touching an enemy, and 3 or 7 from special exits. The player box,
 * cameraX, moveState, prevMoveState, turnTimer and jumpStep are shared by input, drawing and
 * placement. The constructor must load the stage before placing the player, because placePlayer
 * reads stageIndex and the exit table for that stage.
 */
package log;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 地图场景：处理移动、跳起、出口切换、状态栏显示与存档入口。
public final class StageScreen {
	public byte phase;   // 转场阶段：0无、1收缩、2展开。
	public Rect player;   // 玩家碰撞框。
	public int cameraX;   // 摄像机横向偏移。
	public int stageIndex = -1;   // 当前地图索引。
	public byte moveState = 0;   // 当前移动状态位。
	public byte prevMoveState = 0;
	public Enemy[] enemies;
	public GameCanvas game;
	public Image walkLeftImage;
	public Image walkRightImage;
	public Image playerShadow;
	public Image charHead;
	public Image charFrame;
	public Image hpIcon;
	public Image lifeIcon;
	public Image levelIcon;
	public Image monsterImages[] = new Image[4];
	public Image tileImages[];
	public boolean menuOpen;   // 菜单是否打开。
	public boolean confirmOpen = false;
	public boolean statusOpen = false;
	public boolean soundMenuOpen = false;
	public boolean transitionPending = false;   // 传送结算等等待状态。
	public boolean[] attackToggled = new boolean[]{false,false,false,false,false,false};
	/**
	 * Width and height of one player frame; the walk sheets hold frames side by side at multiples
	 * of 17 px.
	 */
	public static final int playerSize[] = new int[] {17, 26};
	public static final int shadowSize[] = new int[] {13, 4};
	/**
	 * Static and set by the constructor; drawPlayer lifts the player sprite and shadow by this
	 * many pixels.
	 */
	public static int charFrameHeight = 0;
	public byte running = 0;   // 为1时加速跑动。
	public byte jumpStep = 0;
	public int turnTimer = 0;
	public int facingDirection;
	public int menuCursor = 0;
	public int selectedItem = 0;
	public byte menuSelection;
	public int menuX;
	public int menuWidth;
	public int menuHeight;
	public int pendingMap;
	public int pendingExit;
	/**
	 * Top edge of the HUD frame, which is the screen height minus the frame image height.
	 */
	public int hudY;
	public String[] menuItems = new String[]{"继续", "状态", "设置", "退出"};

	public StageScreen(GameCanvas game, int mapIndex, int exitIndex) {
		hudY = 0;
		try {
			walkLeftImage = Image.createImage("/res/walkl.png");
			walkRightImage = Image.createImage("/res/walkr.png");
			playerShadow = Image.createImage("/res/playerShade.png");
			charHead = Image.createImage("/res/charhead0.png");
			charFrame = Image.createImage("/res/charFrame.png");
			hpIcon = Image.createImage("/res/hp.png");
			lifeIcon = Image.createImage("/res/life.png");
			levelIcon = Image.createImage("/res/level.png");
		} catch (Exception e ) {
			e.printStackTrace();
		}
		charFrameHeight = charFrame.getHeight();
		hudY = GameConstants.screenHeight - charFrame.getHeight();
		// The box is only as tall as the shadow (17 x 4), so collisions and bounds use the
		// player's footprint; the sprite is drawn above it.
		player = new Rect(14,32, playerSize[0], shadowSize[1]);
		// Every entry in menuItems has two characters, so one two-character label plus the side
		// padding gives the panel width.
		menuWidth = GameConstants.font.stringWidth("状态") + GameConstants.padding[2] + GameConstants.padding[3];
		menuHeight = menuItems.length * GameConstants.lineHeight +  GameConstants.padding[0] + GameConstants.padding[1];
		// The menu starts just past the right screen edge and slides in from there.
		menuX = GameConstants.screenWidth;
		loadStage(mapIndex);
		placePlayer(exitIndex);
		this.game = game;
	}

	/**
	 * Nulling each slot and then the array before gc lets the old stage's tiles be freed before
	 * the next stage's tiles load.
	 */
	private void clearTiles() {
		if (tileImages != null) {
			for(int i = 0; i < tileImages.length; i++) {
				tileImages[i] = null;
			}
			tileImages = null;
			System.gc();
		}
	}
	private void clampCamera() {
		// This puts the player 5 px left of screen centre, then clamps to the stage width read
		// from LevelData.stageWidths. For example, screen 176 and player.x 100 give 17. On a stage
		// narrower than the screen the second clamp wins and the result is negative.
		int cameraX = this.player.x - GameConstants.screenWidth / 2 + 5;
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraX + GameConstants.screenWidth > LevelData.stageWidths[stageIndex]) {
			cameraX = LevelData.stageWidths[stageIndex] - GameConstants.screenWidth;
		}
		this.cameraX = cameraX;
	}
	private void loadStage(int mapIndex) {
		// stageIndex has to be set first, because loadTileImages and the enemy spawn lookup below
		// both index by it.
		stageIndex = mapIndex;
		clearTiles();
		loadTileImages();
		enemies = new Enemy[LevelData.enemySpawns[stageIndex].length];
		for (int i = 0; i < enemies.length; i++) {
			// Each spawn row for the stage supplies the four values passed to one Enemy.
			enemies[i] = new Enemy(this, LevelData.enemySpawns[stageIndex][i][0], LevelData.enemySpawns[stageIndex][i][1], LevelData.enemySpawns[stageIndex][i][2], LevelData.enemySpawns[stageIndex][i][3]);
		}
	}
	/**
	 * Bits are 2 up, 4 down, 8 left and 16 right. facingDirection changes only on a horizontal bit
	 * (0 left, 1 right). Stopping clears the run flag, running.
	 */
	private void setMoveState(byte state) {
		prevMoveState = moveState;
		moveState = state;
		// After a release, updateMenu copies moveState into prevMoveState once this counts down to
		// 0. Example: left is released, so prevMoveState is 8 and turnTimer is 3. Pressing left
		// again one or two frames later finds moveState 0 with bit 8 still in prevMoveState, which
		// sets running.
		turnTimer = 3;
		if (moveState != 0) {
			if ((moveState & 8) == 8) {
				facingDirection = 0;
			} else if ((moveState & 16) == 16) {
				facingDirection = 1;
			}
		} else {
			running = 0;
		}
	}

	public final void release() {
		// Drops the tile, player and HUD images. monsterImages keeps its four slots but each one
		// is nulled.
		clearTiles();
		playerShadow = null;
		charFrame = null;
		hpIcon = null;
		walkRightImage = null;
		walkLeftImage = null;
		levelIcon = null;
		lifeIcon = null;
		charHead = null;
		if (monsterImages != null) {
			for (int i = 0; i < monsterImages.length; i ++) {
				monsterImages[i] = null;
			}
			System.gc();
		}
	}

	// 按键位：131072/4096/32 确认，262144 返回，1024/4 上，16384/256 下，2048/16 左，8192/64 右。
	private byte updateMenu() {
		// Branch order decides priority: a pending message, then back with the menu closed,
		// confirmOpen, statusOpen, the open menu, and finally walking on the field.
		if (game.messagePending) {
			// Either key sets transitionPending, which makes update start the screen transition. Only
			// the confirm keys also refill the three heroes' HP from the player level.
			if (!transitionPending) {
				if (game.wasKeyPressed(131072, true) || game.wasKeyPressed(4096, true)|| game.wasKeyPressed(32, true)) {
					transitionPending = true;
					for (int i = 0; i < 3; i ++) {
						game.heroMaxHp[i] = Painter.hpOf(game.player.playerLevel, i);
						game.slotHp[i] = game.heroMaxHp[i];
					}
					game.messagePending = false;
					game.setSoftKeys("", "");
				}
				if (game.wasKeyPressed(262144, true)) {
					transitionPending = true;
					game.messagePending = false;
					game.setSoftKeys("", "");
				}
			}
		} else if (!menuOpen && game.wasKeyPressed(262144, true)) {
			// With the menu closed, openMenu(false) starts the slide-in (slideSpeed 10).
			StageScreen.this.openMenu(false);
		} else if (confirmOpen) {
			if (game.wasKeyPressed(131072, true) || game.wasKeyPressed(4096, true) || game.wasKeyPressed(32, true)) {
				// The confirm keys close the page drawn by drawStatus and put back the menu soft
				// keys.
				confirmOpen = false;
				game.setSoftKeys("确认", "返回");
				System.gc();
			}
		} else if (statusOpen) {
			if (game.wasKeyPressed(1024, true) || game.wasKeyPressed(4, true)) {
				// menuCursor cycles 0..2; adding 3 before subtracting keeps it non-negative, so 0
				// goes to 2.
				menuCursor = (menuCursor + 3 - 1)%3;
			}
			if (game.wasKeyPressed(16384, true) || game.wasKeyPressed(256, true)) {
				menuCursor = (menuCursor + 1)%3;
			}
			if (game.wasKeyPressed(2048, true) || game.wasKeyPressed(16, true)) {
				if (game.player.checkpoint > 0) {
					// selectedItem cycles over 0..checkpoint-1, and the guard avoids a modulo by
					// zero. Example: checkpoint 3 and selectedItem 0 with left pressed gives (0 +
					// 2) % 3 = 2.
					selectedItem = (selectedItem + game.player.checkpoint - 1)%game.player.checkpoint;
				}
			}
			if (game.wasKeyPressed(8192, true) || game.wasKeyPressed(64, true)) {
				if (game.player.checkpoint > 0) {
					selectedItem = (selectedItem + 1)%game.player.checkpoint;
				}
			}
			if (game.wasKeyPressed(131072, true) || game.wasKeyPressed(4096, true) || game.wasKeyPressed(32, true)) {
				// The toggle flips only when the cursor row equals levelScores[selectedItem] mod
				// 3. The bonus lines below still run on every confirm and copy the cardBonuses row
				// for that score (0 attack, 1 defense), or set both to 0.
				if (menuCursor == (game.player.levelScores[selectedItem])%3) {
					attackToggled[selectedItem] = !attackToggled[selectedItem];
				}
				if (attackToggled[selectedItem] ) {
					game.attackBonus = GameConstants.cardBonuses[game.player.levelScores[selectedItem]][0];
					game.defenseBonus = GameConstants.cardBonuses[game.player.levelScores[selectedItem]][1];
				} else {
					game.attackBonus = 0;
					game.defenseBonus = 0;
				}
			}
			if (game.wasKeyPressed(262144, true)) {
				statusOpen = false;
				// statusOpen was just cleared, so reloadImages always runs here before returning
				// to the menu.
				if (statusOpen == false) reloadImages();
				game.setSoftKeys("确认", "返回");
			}
		} else {
			if(menuOpen) {
				// Back closes the sound panel, and left or right flips musicOn, starting track 1
				// or stopping playback. The confirm and up/down checks below still run in the same
				// frame.
				if(soundMenuOpen) {
					if(game.wasKeyPressed(262144, true)) {
						soundMenuOpen = false;
					} else if(game.wasKeyPressed(2048, true) || game.wasKeyPressed(16, true) || game.wasKeyPressed(8192, true) || game.wasKeyPressed(64, true)) {
						game.player.musicOn = !game.player.musicOn;
						if(game.player.musicOn) {
							game.sound.play((byte)1);
						} else {
							game.sound.stop();
						}
					}
				}
				if(game.wasKeyPressed(131072, true) || game.wasKeyPressed(4096, true) || game.wasKeyPressed(32, true)) {
					if(game.messagePending) {
						game.messagePending = false;
						if(statusOpen) {
							game.setSoftKeys("", "");
						} else {
							game.setSoftKeys("确认", "返回");
						}
					} else if(soundMenuOpen) {
						soundMenuOpen = false;
						} else {
						// Items in order: 0 continue (slide out), 1 status (confirmOpen makes
						// drawScene call drawStatus), 2 sound panel, 3 save and return 2.
						switch (menuSelection) {
							case 0: {
								openMenu(false);
								break;
							}
							case 1: {
								confirmOpen = true;
								game.setSoftKeys("确认", "");
								break;
							}
							case 2: {
								soundMenuOpen = true;
								break;
							}
							case 3: {
								game.setSoftKeys("", "");
								game.player.save();
								return 2;
							}
						}
					}
				} else if(game.wasKeyPressed(16384, true) || game.wasKeyPressed(256, true)) {
					// Wraps over the four items, so 3 goes to 0. Moving off item 2 closes the
					// sound panel.
					menuSelection = (byte)(++menuSelection % menuItems.length);
					if (menuSelection != 2) {
						soundMenuOpen = false;
					}
				} else if(game.wasKeyPressed(1024, true) || game.wasKeyPressed(4, true)) {
					// Adding the length first keeps the result non-negative, so 0 goes to (4 + 0 -
					// 1) % 4 = 3.
					menuSelection = (byte)((menuItems.length + menuSelection - 1)%menuItems.length);
					if (menuSelection != 2) {
						soundMenuOpen = false;
					}
				} else if(game.wasKeyPressed(262144, true)) {
					// The menu is open, so openMenu(false) starts the slide-out; the menu closes
					// in drawScene once it leaves the screen.
					openMenu(false);
				}
			} else {
				if (turnTimer > 0) {
					turnTimer --;
					if (turnTimer == 0) {
						prevMoveState = moveState;
					}
				}
				// Contact needs the boxes to overlap and the player's foot line, less 4 and less
				// the current jump height, to lie lower than the enemy bottom less
				// Enemy.hitOffsets[0][1]. A high enough jump passes over. A hit returns 9 at once
				// and skips this frame's movement.
				for (int i = 0; i < enemies.length; i ++) {
					if (enemies[i].alive > 0) {
						if (Painter.intersects(player, enemies[i].bounds)) {
							if (((player.y + player.height - 4) - GameConstants.jumpHeights[jumpStep]) > (enemies[i].bounds.y + enemies[i].bounds.height - Enemy.hitOffsets[0][1])) {
								game.startBattle(enemies[i].battleId);
								enemies[i].alive = 0;
								return 9;
							}
						}
					}
				}
				if(jumpStep > 0) {
					// Advancing before the jump key is read means a jump started this frame first
					// uses step 1 on the next frame.
					jumpStep++;
					if (jumpStep == GameConstants.jumpHeights.length) {
						jumpStep = 0;
					}
				}
				// Vertical and horizontal keys are read separately, so diagonals combine bits
				// (up-left is 2 | 8 = 10). Up wins over down and left wins over right.
				int dx = 0;
				int dy = 0;
				byte nextState = 0;
				if(game.wasKeyPressed(1024, false) || game.wasKeyPressed(4, false)) {
					// Speeds double while running (running 1): 2 or 4 px vertically, 4 or 8 px
					// horizontally.
					dy = (-2 * (1 + running));
					nextState = 2;
				} else if(game.wasKeyPressed(16384, false) || game.wasKeyPressed(256, false)) {
					dy = (2 * (1 + running));
					nextState = 4;
				}
				if(game.wasKeyPressed(2048, false) || game.wasKeyPressed(16, false)) {
					// 停下后再次朝同一方向移动时加速。
					if(moveState == 0 && (prevMoveState & 8) == 8) {
						running = 1;
					}
					dx = (((-4) * (1 + running)));
					nextState |= 8;
				} else if(game.wasKeyPressed(8192, false) || game.wasKeyPressed(64, false)) {
					if(moveState == 0 && (prevMoveState & 0x10) == 16) {
						running = 1;
					}
					dx = (4 * (1 + running));
					nextState |= 0x10;
				}
				// A jump starts only from the ground. jumpStep then steps through jumpHeights
				// each frame and returns to 0 after the last entry.
				if(game.wasKeyPressed(4096, true) || game.wasKeyPressed(32, true)) {
					if(jumpStep == 0) {
						jumpStep = 1;
					}
				}
				// setMoveState runs only on a change, so turnTimer restarts only when the key set
				// changes.
				if(nextState != moveState) {
					setMoveState(nextState);
				}
				// Keeps x within [0, stage width - box width] and y within the walkable band
				// measured up from the screen bottom. Example: screen height 208, mapSizes {60,
				// 10} and box height 4 keep y between 148 and 194.
				player.x += dx;
				if(player.x < 0) {
					player.x = 0;
				}
				if(player.x > LevelData.stageWidths[stageIndex] - player.width) {
					player.x = LevelData.stageWidths[stageIndex] - player.width;
				}
				player.y += dy;
				if(player.y < GameConstants.screenHeight - LevelData.mapSizes[stageIndex][0]) {
					player.y = GameConstants.screenHeight - LevelData.mapSizes[stageIndex][0];
				}
				if(player.y > GameConstants.screenHeight - LevelData.mapSizes[stageIndex][1] - player.height) {
					player.y = GameConstants.screenHeight - LevelData.mapSizes[stageIndex][1] - player.height;
				}
				// Exit row fields: 0 x, 1 y up from the screen bottom, 2 width, 3 height, 4
				// arrival side, 5 type, 6 target map or action, 7 target exit, 8 required level.
				for(int i = 0; i < LevelData.exits[stageIndex].length; i++) {
					if(Painter.intersects(player, new Rect(LevelData.exits[stageIndex][i][0], GameConstants.screenHeight - LevelData.exits[stageIndex][i][1],LevelData.exits[stageIndex][i][2], LevelData.exits[stageIndex][i][3]))) {
						if (LevelData.exits[stageIndex][i][8] > game.player.playerLevel) {
							// Undoing this frame's step keeps the player outside the exit while
							// the level warning shows.
							player.x -= dx;
							player.y -= dy;
							game.messagePending = true;
							game.message = "需要" + LevelData.exits[stageIndex][i][8] + "级才能过去，对你现在等级来说太危险了";
							game.setSoftKeys("确认", "");
							return 1;
						}
						if(LevelData.exits[stageIndex][i][5] == 0) {
							// The target is stored here and used in update() once the wipe reaches
							// phase 2. "是" and "否" are answered in the message branch at the top
							// of this method.
							pendingMap = LevelData.exits[stageIndex][i][6];
							pendingExit = LevelData.exits[stageIndex][i][7];
							game.messagePending = true;
							game.message = "是否补充体力";
							game.setSoftKeys("是", "否");
							return 1;
						}
						// For type 1 the action goes to game.pendingAction. In cases 2 to 4 a
						// false flag swaps mapIndex within its pair and sets exitIndex, returning 7
						// either way. A true flag returns 3, as does any other action. Exit types
						// other than 0 and 1 do nothing.
						if(LevelData.exits[stageIndex][i][5] == 1) {
							game.pendingAction = LevelData.exits[stageIndex][i][6];
							switch (game.pendingAction) {
							case 1:
								return 1;
							case 2: {
								if(!game.player.autoFire) {
									if(game.player.mapIndex == 2 && game.player.hintShown) {
										game.player.mapIndex = 1;
										game.player.exitIndex = 1;
									} else if(game.player.mapIndex == 1 && game.player.firstRun) {
										game.player.mapIndex = 2;
										game.player.exitIndex = 0;
									} else {
										return 7;
									}
								} else {
									return 3;
								}
								return 7;
							}
							case 3:
								if(!game.player.helpOn) {
									if(game.player.mapIndex == 4 && game.player.hintShown) {
										game.player.mapIndex = 3;
										game.player.exitIndex = 1;
									} else if(game.player.mapIndex == 3 && game.player.firstRun) {
										game.player.mapIndex = 4;
										game.player.exitIndex = 0;
									} else {
										return 7;
									}
								} else {
									return 3;
								}
								return 7;
							case 4:
								if(!game.player.showTimer) {
									if(game.player.mapIndex == 6 && game.player.hintShown) {
										game.player.mapIndex = 5;
										game.player.exitIndex = 1;
									} else if(game.player.mapIndex == 5 && game.player.firstRun) {
										game.player.mapIndex = 6;
										game.player.exitIndex = 0;
									} else {
										return 7;
									}
								} else {
									return 3;
								}
								return 7;
								}
							return 3;
							}
						}
				}
				// This only runs when no exit returned. update() draws before calling here, so the
				// new camera position shows on the next frame.
				for(int i = 0; i< enemies.length; i++) {
					enemies[i].update();
				}
				clampCamera();
			}
		}
		return 1;
	}
	private void drawHud() {
		// Anchor 0x24 is BOTTOM | LEFT, so the frame sits on the bottom screen edge.
		game.graphics.drawImage(charFrame, 0, GameConstants.screenHeight, 0x24);
		game.graphics.drawImage(charHead, 4, hudY + 4, 0);
		game.graphics.drawImage(lifeIcon, 50, hudY + 5, 0);
		game.graphics.drawImage(levelIcon, 50, hudY + 20, 0);
		game.graphics.drawImage(hpIcon, 80, hudY + 8, 0);
		if (game.player.playerLevel / 10 != 0) {
			// Digits come from an 8 px wide strip in digitsImage at source x = digit * 8. Example:
			// level 27 draws source x 16 at 80 and source x 56 at 88; the tens digit is skipped
			// when it is 0.
			Painter.drawSprite(game.graphics, game.digitsImage, game.player.playerLevel / 10 * 8, 0, 80, hudY + 24, 8, 8);
		}
		Painter.drawSprite(game.graphics, game.digitsImage, game.player.playerLevel % 10 * 8, 0, 88, hudY + 24, 8, 8);
	}
	/**
	 * Each tile row holds {image index, start x, y up from bottom, spacing}. The image repeats
	 * every spacing px, and only copies that overlap the view from x to x + screen width are
	 * drawn. Example: start 10, spacing 50, x 100, screen 176 and image width 40 draw the copies
	 * at 110, 160, 210 and 260, and stop at 310.
	 */
	private void drawTileRow(int x, int[][] tiles) {
		for (int col = 0; col < tiles.length; col++) {
			int i = 0;
			while(true) {
				if ((tiles[col][1] + i * tiles[col][3] < x + GameConstants.screenWidth)) {
					if (tiles[col][1] + i * tiles[col][3] + tileImages[tiles[col][0]].getWidth() > x) {
						game.graphics.drawImage(tileImages[tiles[col][0]], tiles[col][1] + i * tiles[col][3] - x, GameConstants.screenHeight - (tiles[col][2]), 0x24);
					}
					i ++;
				} else {
					break;
				}
			}
		}
	}
	private void drawPlayer() {
		// Column 0 is standing and column 3 is jumping. Walking cycles columns 1 to 4 every 4
		// ticks, twice as fast while running. Example: tick 10 gives 10 / 4 % 4 = 2 (column 3)
		// when walking, and 20 / 4 % 4 = 1 (column 2) when running.
		int spriteX = 0;
		if (jumpStep > 0) {
			spriteX = playerSize[0] * 3;
		} else if (moveState != 0) {
			int action = (int)(game.tick * (1 + running) / 4 % 4L);
			switch (action) {
			case 0: {
				spriteX = playerSize[0];
				break;
			}
			case 1: {
				spriteX = playerSize[0] * 2;
				break;
			}
			case 2: {
				spriteX = playerSize[0] * 3;
				break;
			}
			case 3: {
				spriteX = playerSize[0] * 4;
				break;
			}
			}
		}
		// Anchor 0x14 is TOP | LEFT. The shadow is centred under the 17 px frame ((17 - 13) / 2 =
		// 2) and does not rise with the jump.
		game.graphics.drawImage(playerShadow, player.x - cameraX + (playerSize[0] - shadowSize[0]) / 2, (player.y + 1) - charFrameHeight, 0x14);
		if(facingDirection == 0) {
			Painter.drawSprite(game.graphics, walkLeftImage, spriteX, 0, player.x - cameraX, player.y + player.height - playerSize[1] - GameConstants.jumpHeights[jumpStep] - charFrameHeight, playerSize[0], playerSize[1]);
		}
		if(facingDirection == 1) {
			Painter.drawSprite(game.graphics, walkRightImage, spriteX, 0, player.x - cameraX, player.y + player.height - playerSize[1] - GameConstants.jumpHeights[jumpStep] - charFrameHeight, playerSize[0], playerSize[1]);
		}
	}
	public final void loadMonsterImage(int imageIndex) {
		try {
			// On a load failure the slot keeps its previous image and nothing is reported.
			monsterImages[imageIndex] = Image.createImage("/res/enm" + imageIndex + ".png");
		} catch (Exception e) {
		}
	}
	private void loadTileImages() {
		tileImages = new Image[LevelData.mapNames[stageIndex].length];
		try {
			// A failed load ends the loop, so later slots stay null.
			for (int i = 0; i < LevelData.mapNames[stageIndex].length; i++) {
				tileImages[i] = Image.createImage("/res/" + LevelData.mapNames[stageIndex][i] + ".png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void playTransition() {
		// The screen is split into eight vertical strips of width / 8. In phase 1 the black bars
		// grow from each strip's left edge, staggered so the left strips fill first. In phase 2
		// they shrink toward each strip's right edge. The +2 covers the rounding gap when width is
		// not a multiple of 8.
		int i = 0;
		int width = GameConstants.screenWidth;
		game.graphics.setColor(0);
		int x;
		if(phase == 1) {
			for(int i2 = 0; i2 < 8; i2++) {
				x = (transitionOffset - i2) * 2;
				if(x < 0) {
					x = 0;
				}
				if(x > width / 8) {
					x = width / 8;
					if(x * 8 < width) {
						x += 2;
					}
				}
				game.graphics.fillRect(i2 * width / 8, i, x, GameConstants.screenHeight);
			}
			if((transitionOffset - 8) * 2 * 8 > width) {
				transitionOffset = width / 16;
				phase = 2;
				game.graphics.setColor(0xffffff);
				game.graphics.drawString("正在加载......", GameConstants.screenWidth / 2,
						GameConstants.screenHeight / 2, (Graphics.HCENTER | Graphics.TOP));
			}
			x = transitionOffset + 1;
		} else if(phase == 2) {
			for(int i2 = 0; i2 < 8; i2++) {
				x = (transitionOffset + i2) * 2;
				if(x < 0) {
					x = 0;
				}
				if(x > width / 8) {
					x = width / 8;
					if(x * 8 < width) {
						x += 2;
					}
				}
				game.graphics.fillRect((i2 + 1) * width / 8 - x, i, x, GameConstants.screenHeight);
			}
			// Example: at offset -9, strip 7 is (-9 + 7) * 2 < 0, clamped to 0, so every strip is
			// clear and the wipe ends.
			if((transitionOffset + 8) < 0) {
				transitionOffset = 0;
				phase = 0;
			}
			x = transitionOffset - 1;
		} else {
			return;
		}
		transitionOffset = x;
	}
	private void drawScene() {
		// When statusOpen is set, nothing here draws. The fill color is only set for stages 1 and
		// 2; other stages fill with whatever color the Graphics already holds.
		if (!statusOpen) {
			if(stageIndex == 1 || stageIndex == 2) {
				game.graphics.setColor(16, 136, 216);
			}
			game.graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			// The two back layers scroll at 2/5 and 2/3 of the camera speed, which gives parallax
			// behind the obstacle layer.
			drawTileRow(cameraX * 2 / 5, LevelData.traps[stageIndex]);
			drawTileRow(cameraX * 2 / 3, LevelData.items[stageIndex]);
			drawTileRow(cameraX, LevelData.obstacles[stageIndex]);
			// Enemies higher on screen than the player are drawn before the player and the rest
			// after, so nearer figures overlap farther ones.
			for (int i = 0; i < enemies.length; i ++) {
				if (enemies[i].alive > 0 && enemies[i].bounds.y < player.y) {
					enemies[i].draw();
				}
			}
			drawPlayer();
			for (int i = 0; i < enemies.length; i ++) {
				if (enemies[i].alive > 0 && enemies[i].bounds.y >= player.y) {
					enemies[i].draw();
				}
			}
			drawHud();
			if (confirmOpen == true) {
				drawStatus();
			} else if (menuOpen) {
				// A positive slideSpeed moves the panel left to its resting x and a negative one
				// moves it right until it leaves the screen. Example: screen 176 and menuWidth 40
				// give rest 134; from 176 the fifth step reaches 126 and snaps to 133.
				if (slideSpeed == 0) {
					menuX = GameConstants.screenWidth - 2 - menuWidth;
				} else {
					menuX = menuX - slideSpeed;
					if (menuX < GameConstants.screenWidth - 2 - menuWidth) {
						menuX = (GameConstants.screenWidth - 2) - menuWidth -1;
						slideSpeed = 0;
					} else if (menuX > GameConstants.screenWidth) {
						menuSelection = 0;
						slideSpeed = 0;
						menuOpen = false;
						game.setSoftKeys("", "");
					}
				}
				game.drawPanel(game.graphics, menuX, 2, menuWidth, menuHeight, GameConstants.colors[0]);
				game.graphics.setColor(0xffffff);
				for (int i = 0; i < menuItems.length; i ++) {
					Painter.drawText(game.graphics, 0xffffff, 0, menuItems[i], menuX + menuWidth / 2, 2 + GameConstants.padding[0] + GameConstants.lineHeight * i, (Graphics.HCENTER | Graphics.TOP));
				}
				if (slideSpeed == 0 && menuOpen) {
					// The arrow moves 0 or 2 px, switching every 3 ticks.
					game.graphics.drawImage(game.arrowImage, menuX - game.arrowImage.getWidth() - (int)(game.tick / 3) % 2 * 2 , 2 + GameConstants.padding[0] +  (GameConstants.lineHeight - game.arrowImage.getHeight()) / 2 + GameConstants.lineHeight * menuSelection, (Graphics.LEFT | Graphics.TOP));
				}
				if (soundMenuOpen) {
					int infoWidth = GameConstants.font.stringWidth("声音设置: < 关 > ") + GameConstants.padding[2] + GameConstants.padding[3];
					int infoHeight = GameConstants.lineHeight +  GameConstants.padding[0] + GameConstants.padding[1];
					game.drawPanel(game.graphics, (GameConstants.screenWidth - infoWidth) >> 1, (GameConstants.screenHeight - infoHeight) >> 1, infoWidth, infoHeight, GameConstants.colors[0]);
					game.graphics.setColor(0);
					game.graphics.drawString("声音设置: < " + (game.player.musicOn ? "开" : "关") + " > ", GameConstants.screenWidth >> 1, (GameConstants.screenHeight - GameConstants.lineHeight) >> 1, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
	}
	private void drawStatus() {
		game.drawPanel(game.graphics, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0xfdf4cd);
		for (int i = 0; i < 3; i ++) {
			// One 40 px block per hero, with two text lines at y 4 and 22. All three use the same
			// player level, and only attack adds the bonus.
			game.graphics.drawString(GameConstants.statNames[i] + ":", 2, 4 + 40 * i, 0);
			game.graphics.drawString("等级 " + game.player.playerLevel, 36, 4 + 40 * i, 0);
			if (attackToggled[selectedItem] == false) {
				game.graphics.drawString("攻击 " + Painter.attackOf(game.player.playerLevel, i), 77, 4 + 40 * i, 0);
			} else {
				game.graphics.drawString("攻击 " + (Painter.attackOf(game.player.playerLevel, i) + game.attackBonus), 77, 4 + 40 * i, 0);
			}
			game.graphics.drawString("防御 " + Painter.defenseOf(game.player.playerLevel, i), 2, 22 + 40 * i, 0);
			game.graphics.drawString("体力 " + game.slotHp[i], 54, 22 + 40 * i, 0);
		}
	}
	public final void openMenu(boolean isReset) {
		// true shows the menu at rest at once. false opens it with a slide-in, or starts a
		// slide-out if it is open and not already moving.
		if(isReset) {
			menuOpen = true;
			game.setSoftKeys("确认", "返回");
			menuX = GameConstants.screenWidth - 2 - menuWidth;
			slideSpeed = 0;
			menuSelection = 0;
		}else if(menuOpen) {
			if (slideSpeed == 0) {
				slideSpeed = -10;
			}
		} else {
			menuOpen = true;
			game.setSoftKeys("确认", "返回");
			menuSelection = 0;
			slideSpeed = 10;
		}
	}
	/**
	 * 10 while sliding in, -10 while sliding out, 0 at rest.
	 */
	public int slideSpeed;
	/**
	 * Static, so every StageScreen shares it and the constructor does not reset it.
	 */
	public static int transitionOffset = 0;
	public final void reloadImages() {
		// Load errors are ignored here. Monster images, charFrameHeight and hudY are not
		// refreshed.
		try {
			walkLeftImage = Image.createImage("/res/walkl.png");
			walkRightImage = Image.createImage("/res/walkr.png");
			playerShadow = Image.createImage("/res/playerShade.png");
			charHead = Image.createImage("/res/charhead0.png");
			charFrame = Image.createImage("/res/charFrame.png");
			hpIcon = Image.createImage("/res/hp.png");
			lifeIcon = Image.createImage("/res/life.png");
			levelIcon = Image.createImage("/res/level.png");
		} catch (Exception e) {
		}
		loadTileImages();
	}
	
	public final byte update() {
		byte action = 1;
		// Stages 0, 1, 4 and 5 use track 1 and stages 2, 3, 6 and 7 use track 6. A track is
		// started only when it is not already playing.
		if (game.player.musicOn && (stageIndex == 0 || stageIndex == 1 || stageIndex == 4 || stageIndex == 5)) {
			if(!game.sound.isPlaying((byte)1)) {
				game.sound.play((byte)1);
			}
		} else {
			if (game.player.musicOn && (stageIndex == 2 || stageIndex == 3 || stageIndex == 6 || stageIndex == 7)) {
				if(!game.sound.isPlaying((byte)6)) {
					game.sound.play((byte)6);
				}
			}
		}
		if(transitionPending) {
			if(phase == 0) {
				// Movement state is cleared so the player stands still through the wipe. Phase 1
				// then advances inside playTransition.
				phase = 1;
				running = 0;
				moveState = 0;
				prevMoveState = 0;
			} else if(phase == 2) {
				// By phase 2 the screen is fully black, so the next stage is loaded now.
				// pendingMap and pendingExit are used here as the target map index and its
				// exit index.
				loadStage(pendingMap);
				placePlayer(pendingExit);
				transitionPending = false;
				jumpStep = 0;
			}
		}
		drawScene();
		// While a wipe runs, input is skipped and 1 is returned.
		if(phase > 0) {
			playTransition();
			return 1;
		} else {
			action = updateMenu();
		}
		return action;
	}
	private void placePlayer(int exitIndex) {
		// Arrival side 0 puts the player 4 px left of the exit facing left, 1 puts it 4 px right
		// of it facing right, and 2 or 3 use the exit centre less 4. Any other value leaves x
		// unchanged.
		switch (LevelData.exits[stageIndex][exitIndex][4]) {
			case 0: {
				player.x = LevelData.exits[stageIndex][exitIndex][0] - 4 - player.width;
				facingDirection = 0;
				break;
			}
			case 1: {
				player.x = LevelData.exits[stageIndex][exitIndex][0] + 4 + LevelData.exits[stageIndex][exitIndex][2];
				facingDirection = 1;
				break;
			}
			case 2: {
				player.x = LevelData.exits[stageIndex][exitIndex][0] - 4 + LevelData.exits[stageIndex][exitIndex][2] / 2;
				break;
			}
			case 3: {
				player.x = LevelData.exits[stageIndex][exitIndex][0] - 4 + LevelData.exits[stageIndex][exitIndex][2] / 2;
				break;
			}
		}
		// The player lands in the middle of the walkable band. Example: screen 208, mapSizes {60,
		// 10} and height 4 give 208 - 35 - 4 = 169.
		player.y = GameConstants.screenHeight - (LevelData.mapSizes[stageIndex][0] + LevelData.mapSizes[stageIndex][1]) / 2 - player.height;
		moveState = 0;
		clampCamera();
	}
}
