/*
 * Runs one turn-based battle. tick draws a frame and then reads keys, returning 1 to stay or
 * another code to the caller. A static state byte drives the flow: 0 shows the intro panel, 1
 * picks the acting hero, 2 chooses fight or retreat, 3 picks one of four dealt cards, 4 picks a
 * target, 5 hands off to the hero and enemy sprites, 6 shows the victory summary and 7 shows
 * defeat. setState does each state's entry work, such as choosing the next hero, rolling item
 * drops and dealing cards. It also swaps the card images on every change. A sliding pause menu
 * with a sound toggle can overlay any state.
 */
package log;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class BattleScreen {
	//更换地图
public Image[] mapTiles;
/**
 * Holds one sprite when host.battleMode is 2 and three otherwise; enemyIndex always ranges over
 * this length.
 */
public EnemySprite[] enemies;
public AttackAnimation[] heroes;
/**
 * The target enemy. setState(1) resets it to the first enemy not defeated, and state 4 moves it
 * with the keys.
 */
public int enemyIndex;
/**
 * The acting hero, 0 to 2. It is chosen in setState(1) and indexes the per-hero stat arrays.
 */
public int heroIndex;
/**
 * Counts the frames the intro panel has shown; setState zeroes it.
 */
private int frameCounter;
/**
 * Static, so every BattleScreen instance reads and changes the same current state.
 */
public static byte state;
public Image selectArrow;
public Image headBarImage;
/**
 * The card under the cursor, 0 to 3, matching the four dealt cards.
 */
public int selectedCard;
public int[][] heroPositions = { { 6, 52 }, { 20, 66 }, { 13, 80 } };
/**
 * These are base positions for the sprites and the target arrow; createEnemies edits entry 0 in
 * mode 2.
 */
public int[][] enemyPositions = { { 71, 52 }, { 81, 64 }, { 91, 76 } };
public int[][] cardPositions = { { 60, 75 }, { 30, 75 }, { 89, 75 } };
public GameCanvas host;
/**
 * barHeight and headWidth are read from headBarImage in the constructor. They lay out the
 * portraits, HP bars and hero arrow.
 */
private int barHeight;
private int headWidth;
public Image[] charHeads;
public Image[] heroIdleImages;
public Image[] hudIcons;
public Image[] idLabels;
public Image cardBackImage;
public Image cardIndexImage;
public Image shootCardImage;
public Image nearCardImage;
public Image cardBarImage;
public Image selectBarImage;
public String[] menuItems = { "继续", "设置", "退出" };
public boolean menuOpen;
/**
 * Pixels the menu moves per frame. Positive slides it in leftwards, negative slides it out, and 0
 * means it is resting.
 */
public int slideSpeed;
public int menuWidth;
public int menuHeight;
/**
 * The menu's left edge. The constructor parks it at the screen width, off screen, so the first
 * slide-in starts there.
 */
public int menuX;
/**
 * The pause-menu row, in menuItems order: 0 continue, 1 settings, 2 exit.
 */
private int menuIndex;
/**
 * 0 means fight and 1 means retreat in state 2.
 */
private int menuSelection;
/**
 * Layout is [kind][level][0 or 1]. Entry 0 feeds heroAttack and the card text, entry 1 feeds
 * heroHitChance.
 */
private int[][][] cardStats = { { { 0x19, 0x5 }, { 0x28, 0 }, { 0x32, -0x5 }, { 0x3c, -0xa }, { 0x28, 0x5 } },
		{ { 0xf, 0xa }, { 0x14, 0x5 }, { 0x14, 0xa }, { 0x1e, 0 }, { 0x1e, 0x5 } },
		{ { 0x64, 0 }, { 0x78, -0x5 }, { 0x96, -0xa } } };
/**
 * The four dealt cards. loadStateImages deals only kinds 0 and 1.
 */
public int[] cardKinds;
public int[] cardLevels;
/**
 * heroAttack, heroHitChance and heroDefense are set per hero when a card is confirmed in state 3.
 */
public int[] heroAttack;
public int[] heroHitChance;
public int[] heroDefense;
/**
 * A value from 0 to 99, rolled in setState(5) on every other entry.
 */
public int randomRoll;
/**
 * The equipment index of the last drop, shown in the victory summary.
 */
public int lastPickedIndex;

public Image shieldIcon;
public Image cursorImage;
public boolean enemyHitDone;
public boolean heroMissed;
public Random random = new Random();
public Image bannerImage;
public Image logoImage;
/**
 * Selects which victory layout render draws; true adds the level line.
 */
public boolean battleWon;
/**
 * Flips on each entry to state 5 and decides which side gets which sprite state.
 */
public boolean toggled;
/**
 * True while the sound settings panel of the pause menu is shown.
 */
public boolean confirmPending;

/**
 * Images load before the sprites and before headBarImage is measured, since barHeight and
 * headWidth come from it. The menu is sized from a fixed string's width plus padding and starts
 * off screen at the right.
 */
public BattleScreen(GameCanvas host) {
	this.cardKinds = new int[4];
	this.cardLevels = new int[4];
	this.heroAttack = new int[3];
	this.heroHitChance = new int[3];
	this.heroDefense = new int[3];
	this.heroIndex = 0;
	this.enemyIndex = 0;
	this.selectedCard = 0;
	this.menuSelection = 0;
	this.frameCounter = 0;
	this.heroMissed = false;
	this.enemyHitDone = false;
	this.randomRoll = 0;
	this.lastPickedIndex = 0;
	this.toggled = false;
	this.menuOpen = false;
	this.menuIndex = 0;
	this.confirmPending = false;
	this.battleWon = false;
	this.heroIdleImages = new Image[3];
	this.hudIcons = new Image[3];
	this.charHeads = new Image[3];
	this.idLabels = new Image[3];
	this.host = host;
	loadImages();
	createEnemies();
	createHeroes();
	this.menuWidth = GameConstants.font.stringWidth("状态") + GameConstants.padding[2] + GameConstants.padding[3];
	this.menuHeight = menuItems.length * GameConstants.lineHeight + GameConstants.padding[0] + GameConstants.padding[1];
	this.menuX = GameConstants.screenWidth;
	this.barHeight = headBarImage.getHeight();
	this.headWidth = headBarImage.getWidth();
	// Clears the drop flag so the victory screen shows an item only if this battle rolls one.
	host.itemDropped = false;
	// Enters the intro, which also releases any card images.
	setState((byte) 0);
}

/**
 * Switches state, zeroes frameCounter and runs the new state's entry work, then frees the card
 * images and loads the ones the new state needs. Entering 1 picks the next hero and target,
 * entering 5 starts an exchange between sprites, and entering 6 settles HP and may grant an item.
 */
public final void setState(byte newState) {
	state = newState;
	frameCounter = 0;
	if (state == 0x1) {
		selectedCard = 0;
		int i;
		// In mode 2 only enemies[0] exists, so only its offsets are reset.
		if (host.battleMode == 0x2) {
			for (i = 0; i < 3; i++) {
				heroes[i].offsetX = (heroes[i].offsetY = enemies[0].offsetX = enemies[0].offsetY = 0);
			}
		} else {
			for (i = 0; i < 3; i++) {
				heroes[i].offsetX = (heroes[i].offsetY = enemies[i].offsetX = enemies[i].offsetY = 0);
			}
		}
		// A hero acts if it is neither finished nor has moved this round. When none qualifies,
		// every hero is finished or has moved, so allHeroesReady is reached and returns true. The
		// round then restarts at the first unfinished hero and clears all moved flags. If every
		// hero is finished, heroIndex keeps its old value.
		if (!(heroes[0].finished) && !(heroes[0].moveLoaded)) {
			heroIndex = 0;
		} else if (!(heroes[1].finished) && !(heroes[1].moveLoaded)) {
			heroIndex = 0x1;
		} else if (!(heroes[2].finished) && !(heroes[2].moveLoaded)) {
			heroIndex = 0x2;
		} else if (allHeroesReady()) {
			if (!(heroes[0].finished)) {
				heroIndex = 0;
			} else if (!(heroes[1].finished)) {
				heroIndex = 0x1;
			} else if (!(heroes[2].finished)) {
				heroIndex = 0x2;
			}
			for (i = 0; i < 3; i++) {
				heroes[i].moveLoaded = false;
			}
		}
		// Defeated enemies are passed over here, counted by allEnemiesDead and not drawn
		// by render. The target is the first enemy whose flag is still false.
		if (!(enemies[0].defeated)) {
			enemyIndex = 0;
		} else if (!(enemies[0x1].defeated)) {
			enemyIndex = 0x1;
		} else if (!(enemies[0x2].defeated)) {
			enemyIndex = 0x2;
		}
		menuSelection = 0;
	}
	if (state == 0x5) {
		// Entries alternate. The first gives a fresh roll, hero state 1 and enemy state 2; the
		// next swaps the sprite states. For the roll, nextInt of -12345 gives -45 % 100, and abs
		// gives 45, so the range is 0 to 99.
		toggled = !toggled;
		if (toggled) {
			randomRoll = Math.abs(random.nextInt() % 0x64);
			heroes[heroIndex].setState((byte) 1);
			enemies[enemyIndex].setState((byte) 2);
		} else {
			// This draw is discarded, so randomRoll keeps the value from the previous entry.
			Math.abs(random.nextInt() % 0x64);
			heroes[heroIndex].setState((byte) 2);
			enemies[enemyIndex].setState((byte) 1);
		}
	}
	if (state == 0x6) {
		for (int i = 0; i < 3; i++) {
			// Heroes flagged finished are left with 1 HP in slotHp.
			if (heroes[i].finished) {
				host.slotHp[i] = 0x1;
			}
		}
if (host.currentLevel != null) {
    if (host.currentLevel.stageIndex < 3) {
        // The two 0..4 draws must match, a 1 in 5 chance. Before stage 3 the match must also be
        // below 3, so only items 0 to 2 drop, at 3 in 25. For example, draws 2 and 2 with flag 2
        // still false set that flag, store 2 at levelScores[checkpoint], advance checkpoint and
        // set itemDropped.
        int attempt = Math.abs(random.nextInt() % 5);
        int variation = Math.abs(random.nextInt() % 5);
        if (attempt == variation && attempt < 3 && isCardAvailable(attempt)) {
            host.player.levelFlags[attempt] = true;
            host.player.levelScores[host.player.checkpoint] = attempt;
            lastPickedIndex = attempt;
            host.player.checkpoint++;
            host.itemDropped = true;
        }
    } else {
        // From stage 3 on, any item from 0 to 4 not yet flagged can drop, at 1 in 5.
        int x = Math.abs(random.nextInt() % 5);
        int y = Math.abs(random.nextInt() % 5);
        if (x == y && isCardAvailable(x)) {
            host.player.levelFlags[x] = true;
            host.player.levelScores[host.player.checkpoint] = x;
            lastPickedIndex = x;
            host.player.checkpoint++;
            host.itemDropped = true;
        }
    }
} else {
    // Without a current level, the later-stage rule applies: items 0 to 4 at 1 in 5.
    int p = Math.abs(random.nextInt() % 5);
    int q = Math.abs(random.nextInt() % 5);
    if (p == q && isCardAvailable(p)) {
        host.player.levelFlags[p] = true;
        host.player.levelScores[host.player.checkpoint] = p;
        lastPickedIndex = p;
        host.player.checkpoint++;
        host.itemDropped = true;
    }
}
	}
	// Runs on every state change, so card images are freed even when the new state does not use
	// them.
	loadStateImages(state);
}

/**
 * Returns true when every hero has moved this round. It first marks finished heroes as moved so
 * they never hold up the round. It stops at the first hero that has not moved, leaving later
 * finished heroes unmarked.
 */
private boolean allHeroesReady() {
	for (int i = 0; i < heroes.length; i++) {
		if (heroes[i].finished) {
			heroes[i].moveLoaded = true;
		}
		if (!(heroes[i].moveLoaded)) {
			return false;
		}
	}
	return true;
}

/**
 * True only when every hero's finished flag is set.
 */
public final boolean allHeroesDead() {
	for (int i = 0; i < heroes.length; i++) {
		if (!(heroes[i].finished)) {
			return false;
		}
	}
	return true;
}

/**
 * True only when every enemy is defeated; in mode 2 that is the single enemy.
 */
public final boolean allEnemiesDead() {
	for (int i = 0; i < enemies.length; i++) {
		if (!(enemies[i].defeated)) {
			return false;
		}
	}
	return true;
}

/**
 * An item is available while its flag in host.player.levelFlags is false.
 */
private boolean isCardAvailable(int index) {
	if (!(host.player.levelFlags[index])) {
		return true;
	}
	return false;
}

/**
 * Drops the map, portrait, bar, label and card images and asks for a collection. render draws
 * these images, so it cannot run on this screen afterwards.
 */
public final void releaseBattleImages() {
	mapTiles = null;
	for (int i = 0; i < charHeads.length; i++) {
		charHeads[i] = null;
	}
	headBarImage = null;
	for (int i = 0; i < idLabels.length; i++) {
		idLabels[i] = null;
	}
	releaseCardImages();
	System.gc();
}

/**
 * Nulls the six card-related images. loadStateImages calls this on every state change before
 * loading the next set.
 */
public final void releaseCardImages() {
	cardBackImage = null;
	cardIndexImage = null;
	shootCardImage = null;
	nearCardImage = null;
	cardBarImage = null;
	selectBarImage = null;
	System.gc();
}

/**
 * Reads menu keys first, then the current state's keys, and returns the code tick passes back. The
 * code is 1 to stay, 2 after saving on exit or after a defeat, 3 to go to host.nextScreen, or 7 on
 * retreat or after a victory. State keys are still read while the menu is open.
 */
private byte handleInput() {
	if (menuOpen) {
		if (confirmPending) {
			// While the sound panel is up, 262144 closes it. Any of 2048, 16, 8192 or 64 flips
			// music, starting track 1 or stopping playback at once.
			if (host.keyHit(262144, true)) {
				confirmPending = false;
			} else if (host.keyHit(2048, true) || host.keyHit(16, true) || host.keyHit(8192, true)
					|| host.keyHit(64, true)) {
				host.player.musicOn = !host.player.musicOn;
				if (host.player.musicOn) {
					host.sound.play((byte) 1);
				} else {
					host.sound.stop();
				}
			}
		}
		if (host.keyHit(16384, true) || host.keyHit(256, true)) {
			// Moves to the next row and wraps, so 2 goes to 0 with three items. Leaving the
			// settings row closes the sound panel.
			menuIndex = (byte) (++menuIndex % menuItems.length);
			if (menuIndex != 1) {
				confirmPending = false;
			}
		} else if (host.keyHit(1024, true) || host.keyHit(4, true)) {
			// Adding length - 1 steps back one row without going negative, so 0 goes to 2.
			menuIndex = (byte) ((menuItems.length + menuIndex - 1) % menuItems.length);
			if (menuIndex != 1) {
				confirmPending = false;
			}
		} else if (host.keyHit(32, true) || host.keyHit(131072, true) || host.keyHit(4096, true)) {
			// Confirm closes an open sound panel. Otherwise row 0 slides the menu out, row 1 opens
			// the sound panel, and row 2 saves and returns 2.
			if (confirmPending) {
				confirmPending = false;
			} else {
				switch (menuIndex) {
				case 0:
					openMenu(false);
					break;
				case 1:
					confirmPending = true;
					host.setSoftKeys("确认", "返回");
					break;
				case 2:
					host.setSoftKeys("", "");
					host.player.save();
					return (byte) 2;
				}
			}
		} else if (host.keyHit(262144, true)) {
			openMenu(false);
		}
	} else if (!menuOpen && host.keyHit(262144, true)) {
	    openMenu(false);
	}
	switch (state) {
	case 0:
		// The intro advances itself from render after 20 frames, so no key is read here.
		return (byte) 1;
	case 1:
		// Any confirm key accepts the highlighted hero and moves to the fight-or-retreat choice.
		if (host.keyHit(131072, true) || host.keyHit(32, true) || host.keyHit(4096, true)) {
			setState((byte) 2);
		}
		return (byte) 1;
	case 2:
		// One key group selects fight (0) and the other selects retreat (1). Confirm then deals
		// cards or returns 7.
		if (host.keyHit(1024, true) || host.keyHit(4, true)) {
			menuSelection = 0;
		}
		if (host.keyHit(16384, true) || host.keyHit(256, true)) {
			menuSelection = 0x1;
		}
		if (host.keyHit(131072, true) || host.keyHit(32, true) || host.keyHit(4096, true)) {
			if (menuSelection == 0) {
				setState((byte) 3);
			} else {
				return (byte) 7;
			}
		}
		return (byte) 1;
	case 3:
		if (host.keyHit(1024, true) || host.keyHit(4, true)) {
			// Adding 3 mod 4 steps back one card, so 0 goes to 3.
			selectedCard = (selectedCard + 0x3) % 0x4;
		}
		if (host.keyHit(16384, true) || host.keyHit(256, true)) {
			selectedCard = (selectedCard + 0x1) % 0x4;
		}
		if (host.keyHit(131072, true) || host.keyHit(32, true) || host.keyHit(4096, true)) {
			// The hero's base attack and defence are recomputed from playerLevel before the card
			// is added. heroAttack is therefore rebuilt each time and does not carry earlier
			// cards.
			host.player.itemCounts[heroIndex] = Painter.attackOf(host.player.playerLevel, heroIndex);
			host.heroPower[heroIndex] = Painter.defenseOf(host.player.playerLevel, heroIndex);
			// Index 0 of the card entry goes into heroAttack and index 1 into heroHitChance. For
			// example, kind 0 level 2 is {50, -5}: heroAttack = itemCounts + 50 + attackBonus and hit chance =
			// itemLevels - 5 + defenseBonus.
			heroAttack[heroIndex] = host.player.itemCounts[heroIndex]
					+ cardStats[cardKinds[selectedCard]][cardLevels[selectedCard]][0x0] + host.attackBonus;
			heroDefense[heroIndex] = host.heroPower[heroIndex];
			System.out.println(host.defenseBonus);
			heroHitChance[heroIndex] = host.player.itemLevels[heroIndex]
					+ cardStats[cardKinds[selectedCard]][cardLevels[selectedCard]][0x1] + host.defenseBonus;
			setState((byte) 4);
		}
		return (byte) 1;
	case 4:
		if (host.keyHit(1024, true) || host.keyHit(4, true)) {
			// Adding length - 1 steps back by one without going negative, e.g. 0 goes to 2 with
			// three enemies. Up to four steps skip enemies that are defeated. With one enemy
			// the index is always 0.
			enemyIndex = (enemyIndex + (enemies.length - 1)) % enemies.length;
			if (enemies[enemyIndex].defeated) {
				enemyIndex = (enemyIndex + (enemies.length - 1)) % enemies.length;
				if (enemies[enemyIndex].defeated) {
					enemyIndex = (enemyIndex + (enemies.length - 1)) % enemies.length;
					if (enemies[enemyIndex].defeated) {
						enemyIndex = (enemyIndex + (enemies.length - 1)) % enemies.length;
					}
				}
			}
		}
		if (host.keyHit(16384, true) || host.keyHit(256, true)) {
			enemyIndex = (enemyIndex + 1) % enemies.length;
			if (enemies[enemyIndex].defeated) {
				enemyIndex = (enemyIndex + 1) % enemies.length;
				if (enemies[enemyIndex].defeated) {
					enemyIndex = (enemyIndex + 1) % enemies.length;
					if (enemies[enemyIndex].defeated) {
						enemyIndex = (enemyIndex + 1) % enemies.length;
					}
				}
			}
		}
		if (host.keyHit(131072, true) || host.keyHit(32, true) || host.keyHit(4096, true)) {
			// Confirming the target hands control to the sprites in state 5.
			setState((byte) 5);
		}
		return (byte) 1;
	case 5:
		// State 5 reads no keys here.
		return (byte) 1;
	case 6:
		if (host.keyHit(131072, true) || host.keyHit(32, true) || host.keyHit(4096, true)) {
			// Confirming the victory summary returns 3 with nextScreen 6 when lives equals 5, and
			// 7 otherwise.
			if (host.player.lives == 0x5) {
				host.nextScreen = 6;
				return (byte) 3;
			}
			return (byte) 7;
		}
		return (byte) 1;
	case 7:
		if (host.keyHit(131072, true) || host.keyHit(32, true) || host.keyHit(4096, true)) {
			// After a defeat, confirming refills every hero's HP to its maximum and saves before
			// returning 2.
			for (int i = 0; i < 3; i++) {
				host.slotHp[i] = host.heroMaxHp[i];
			}
			host.player.save();
			return (byte) 2;
		}
		return (byte) 1;
	}
	return (byte) 1;
}

/**
 * Draws the four dealt cards as a column of backs 17 px apart from y 19, with the cursor on the
 * selected card (card 2 sits at y 53). The selected card's preview shows its attack bonus from
 * cardStats entry 0. Anchor 0x11 is TOP|HCENTER and 0 is TOP|LEFT. Only kinds 0 and 1 get a
 * preview.
 */
private void drawCardInfo() {
	host.graphics.drawImage(selectBarImage, (GameConstants.screenWidth >> 1) + 0xf, 0x19, 0x11);
	host.graphics.drawImage(cardBarImage, 0xc, 0xe, 0);
	for (int i = 0; i < 4; i++) {
		host.graphics.drawImage(cardBackImage, 0x14, 0x13 + 0x11 * i, 0);
	}
	String space = " ";
	host.graphics.drawImage(cardIndexImage, 0x14, 0x13 + 0x11 * selectedCard, 0);
	if (cardKinds[selectedCard] == 0) {
		host.graphics.drawImage(nearCardImage, (GameConstants.screenWidth >> 1) + 0xf, 0x1e, 0x11);
		host.graphics.drawString(
				new StringBuffer().append("攻击 + ").append(cardStats[0][cardLevels[selectedCard]][0]).toString(),
				(GameConstants.screenWidth >> 1) + 0xf, 28 + nearCardImage.getHeight() + 2, 0x11);
		host.graphics.drawString(space, (GameConstants.screenWidth >> 1) + 0xf,
				28 + nearCardImage.getHeight() + 2 + GameConstants.lineHeight, 0x11);
	} else if (cardKinds[selectedCard] == 1) {
		host.graphics.drawImage(shootCardImage, (GameConstants.screenWidth >> 1) + 0xf, 0x1e, 0x11);
		host.graphics.drawString(
				new StringBuffer().append("攻击 + ").append(cardStats[1][cardLevels[selectedCard]][0]).toString(),
				(GameConstants.screenWidth >> 1) + 0xf, 28 + nearCardImage.getHeight() + 2, 0x11);
		host.graphics.drawString(space, (GameConstants.screenWidth >> 1) - 10,
				28 + nearCardImage.getHeight() + 2 + GameConstants.lineHeight, 20);
	}
}

/**
 * Shows the encounter panel for 20 frames, one per render call, then enters state 1.
 */
private void drawIntro() {
	if (frameCounter < 20) {
		host.drawPanel(host.graphics, 20, 20, 88, 48, 16777215);
		Painter.drawText(host.graphics, "遭遇怪物袭击", GameConstants.screenWidth >> 1,
				20 + (48 - GameConstants.lineHeight * 2) / 2, 70, 0x11, 0);
		frameCounter++;
	} else {
		setState((byte) 1);
	}
}

/**
 * Loads the background layers chosen by stage, then the arrow, head bar, three portraits and three
 * ID labels. Portrait names start at 0 and label names at 1, so charhead0 and ID1 both belong to
 * slot 0. On an IOException the trace is printed and the images already loaded stay.
 */
private void loadImages() {
    if (mapTiles != null) {
        mapTiles = null;
    }

    try {
        // 根据当前关卡加载不同图片
        if (host.currentLevel == null) {
            mapTiles = new Image[3];
            for (int i = 0; i < mapTiles.length; i++) {
                mapTiles[i] = Image.createImage("/res/map2_" + (i + 1) + ".png");
            }
        } else if (host.currentLevel.stageIndex == 0 || host.currentLevel.stageIndex == 3 || host.currentLevel.stageIndex == 4 || host.currentLevel.stageIndex == 7) {
            mapTiles = new Image[4];
            for (int i = 0; i < mapTiles.length; i++) {
                mapTiles[i] = Image.createImage("/res/map1_" + (i + 1) + ".png");
            }
        } else if (host.currentLevel.stageIndex == 1 || host.currentLevel.stageIndex == 2 || host.currentLevel.stageIndex == 5 || host.currentLevel.stageIndex == 6) {
            mapTiles = new Image[3];
            for (int i = 0; i < mapTiles.length; i++) {
                mapTiles[i] = Image.createImage("/res/map2_" + (i + 1) + ".png");
            }
        }

        // 加载其他图片
        selectArrow = Image.createImage("/res/selArrow.png");
        headBarImage = Image.createImage("/res/headBar.png");
        for (int j = 0; j < charHeads.length; j++) {
            charHeads[j] = Image.createImage("/res/charhead" + j + ".png");
            idLabels[j] = Image.createImage("/res/ID" + (j + 1) + ".png");
        }
    } catch (IOException e) {
        e.printStackTrace();
    }
}

/**
 * Mode 2 fights one enemy moved 20 px left and 20 px down from the first slot, to (51, 72). Other
 * modes place three enemies at the three positions. The shift edits this instance's
 * enemyPositions, so render's target arrow uses the moved spot too.
 */
private void createEnemies() {
	if (host.battleMode == 2) {
		enemies = new EnemySprite[1];
		enemyPositions[0][0] -= 20;
		enemyPositions[0][1] += 20;
		enemies[0] = new EnemySprite(this, this.host.battleMode, enemyPositions[0][0], enemyPositions[0][1]);
	} else {
		enemies = new EnemySprite[0x3];
		enemies[0] = new EnemySprite(this, this.host.battleMode, enemyPositions[0][0], enemyPositions[0][1]);
		enemies[0x1] = new EnemySprite(this, this.host.battleMode, enemyPositions[0x1][0], enemyPositions[0x1][1]);
		enemies[0x2] = new EnemySprite(this, this.host.battleMode, enemyPositions[0x2][0], enemyPositions[0x2][1]);
	}
}

private void loadStateImages(byte newState) {
	releaseCardImages();
	try {
		switch (newState) {
		case 0x2:
			selectBarImage = Image.createImage("/res/selectBar.png");
			break;
		case 0x3:
			for (int i = 0; i < cardKinds.length; i++) {
				// The kind is 0 or 1, since abs of -1 is 1. The level is drawn within that kind's
				// row count, 0 to 4 for both, so the lookup in state 3 stays inside cardStats.
				cardKinds[i] = Math.abs(random.nextInt() % 0x2);
				cardLevels[i] = Math.abs(random.nextInt() % cardStats[cardKinds[i]].length);
			}
			cardBackImage = Image.createImage("/res/card.png");
			cardIndexImage = Image.createImage("/res/cardIndex.png");
			shootCardImage = Image.createImage("/res/shootCard.png");
			nearCardImage = Image.createImage("/res/nearCard.png");
			cardBarImage = Image.createImage("/res/cardBar.png");
			selectBarImage = Image.createImage("/res/selectBar.png");
			break;
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Creates three heroes at fixed positions, each given 0 and its own slot index.
 */
private void createHeroes() {
	heroes = new AttackAnimation[0x3];
	heroes[0] = new AttackAnimation(this, 0, heroPositions[0][0], heroPositions[0][1], 0);
	heroes[1] = new AttackAnimation(this, 0, heroPositions[1][0], heroPositions[1][1], 1);
	heroes[2] = new AttackAnimation(this, 0, heroPositions[2][0], heroPositions[2][1], 2);
}

/**
 * Draws one frame in layers: a black clear, the background tiles, live heroes (updated here) and
 * undefeated enemies, the three portraits with HP bars, the current state's overlay, and the pause
 * menu. Anchor 36 is BOTTOM|LEFT, so each layer's bottom edge sits at the given y.
 */
private void render() {
	host.graphics.setColor(0);
	host.graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
	if (host.currentLevel != null) {
		if (host.currentLevel.stageIndex == 0 || host.currentLevel.stageIndex == 3
				|| host.currentLevel.stageIndex == 4 || host.currentLevel.stageIndex == 7) {
			// Each layer repeats across the width at steps of its own image width. Four-layer
			// stages draw layers 2, 1, 3 and 0 from back to front, and layer 0 ends 38 px above
			// the bottom.
			for (int x = 0; x < GameConstants.screenWidth; x += mapTiles[2].getWidth()) {
				host.graphics.drawImage(mapTiles[2], x, GameConstants.screenHeight - 38 - 56, 36);
			}
			for (int x = 0; x < GameConstants.screenWidth; x += mapTiles[1].getWidth()) {
				host.graphics.drawImage(mapTiles[1], x, GameConstants.screenHeight - 38 - 56, 36);
			}
			for (int x = 0; x < GameConstants.screenWidth; x += mapTiles[3].getWidth()) {
				host.graphics.drawImage(mapTiles[3], x, GameConstants.screenHeight - 38 - 35, 36);
			}
			for (int x = 0; x < GameConstants.screenWidth; x += mapTiles[0].getWidth()) {
				host.graphics.drawImage(mapTiles[0], x, GameConstants.screenHeight - 38, 36);
			}
		} else {
			for (int x = 0; x < GameConstants.screenWidth; x += mapTiles[2].getWidth()) {
				host.graphics.drawImage(mapTiles[2], x, GameConstants.screenHeight - 38 - 39, 36);
			}
			for (int x = 0; x < GameConstants.screenWidth; x += mapTiles[1].getWidth()) {
				host.graphics.drawImage(mapTiles[1], x, GameConstants.screenHeight - 38 - 20, 36);
			}
			for (int x = 0; x < GameConstants.screenWidth; x += mapTiles[0].getWidth()) {
				host.graphics.drawImage(mapTiles[0], x, GameConstants.screenHeight - 38, 36);
			}
		}
	} else {
		// 默认关卡处理
		for (int x = 0; x < GameConstants.screenWidth; x += mapTiles[2].getWidth()) {
			host.graphics.drawImage(mapTiles[2], x, GameConstants.screenHeight - 38 - 39, 36);
		}
		for (int x = 0; x < GameConstants.screenWidth; x += mapTiles[1].getWidth()) {
			host.graphics.drawImage(mapTiles[1], x, GameConstants.screenHeight - 38 - 20, 36);
		}
		for (int x = 0; x < GameConstants.screenWidth; x += mapTiles[0].getWidth()) {
			host.graphics.drawImage(mapTiles[0], x, GameConstants.screenHeight - 38, 36);
		}
	}
	// Finished heroes and defeated enemies are neither updated nor drawn.
	for (int i = 0; i < heroes.length; i++) {
		if (!(heroes[i].finished)) {
			heroes[i].update();
		}
	}
	for (int i = 0; i < enemies.length; i++) {
		if (!(enemies[i].defeated)) {
			enemies[i].draw();
		}
	}
	// Slot i starts at (headWidth + 1) * i. Portraits are centred on the slot and bottom-aligned,
	// and the bar is drawn after them so it lies on top.
	for (int i = 0; i < charHeads.length; i++) {
		host.graphics.drawImage(charHeads[i], 0 + (headWidth + 1) * i + headWidth / 2,
				GameConstants.screenHeight, 0x21);
		host.graphics.drawImage(idLabels[i], 0 + (headWidth + 1) * i + 0x19, GameConstants.screenHeight - barHeight + 0x1e,
				0);
		host.graphics.drawImage(headBarImage, 0 + (headWidth + 1) * i, GameConstants.screenHeight, 0x24);
	}
	host.graphics.setColor(0xff0000);
	// Bar width is 38 px scaled by current over maximum HP with integer division; for example, 50
	// of 120 gives 1900 / 120 = 15 px.
	for (int counter = 0; counter < 0x3; counter++) {
		host.graphics.fillRect(2 + (headWidth + 1) * counter, GameConstants.screenHeight - barHeight + 2,
				0x26 * host.slotHp[counter] / host.heroMaxHp[counter], 3);
	}
	switch (state) {
	case 0:
		drawIntro();
		break;
	case 1:
		// The arrow sits over the acting hero's portrait and bobs by 1 px: tick % 6 / 3 is 0 for
		// three ticks and then 1 for three.
		host.graphics.drawImage(selectArrow,
				0 + (headWidth + 1) * heroIndex + headWidth / 2, GameConstants.screenHeight - barHeight
						+ (int) (host.tick % 6L) / 3,
				0x21);
		break;
	case 2:
		int fH = selectBarImage.getHeight();
		host.graphics.drawImage(selectBarImage, GameConstants.screenWidth >> 1, 0x19, 0x11);
		host.graphics.setColor(16777215);
		host.graphics.drawString("战斗", GameConstants.screenWidth >> 1, 25 + (fH - 40) / 2 + (20 - GameConstants.lineHeight) / 2,
				0x11);
		host.graphics.drawString("撤退", GameConstants.screenWidth >> 1,
				25 + (fH - 40) / 2 + 0x12 + (20 - GameConstants.lineHeight) / 2, 0x11);
		// tick % 4 / 2 is 0 for two ticks and 1 for the next two. Value 0 leaves the colour blue
		// and value 1 leaves it green, so the selection box blinks.
		if (host.tick % 0x4L / 0x2L != 0) {
			host.graphics.setColor(0xff00);
		}
		if (host.tick % 0x4L / 0x2L != 0x1) {
			host.graphics.setColor(0xff);
		}
		if (menuSelection == 0) {
			host.graphics.drawRect((GameConstants.screenWidth >> 1) - 0x12,
					25 + (fH - 40) / 2 + (20 - GameConstants.lineHeight) / 2 - 1, 0x24,
					GameConstants.lineHeight + 2);
		}
		if (menuSelection == 0x1) {
			host.graphics.drawRect((GameConstants.screenWidth >> 1) - 0x12,
					25 + (fH - 40) / 2 + 0x12 + (20 - GameConstants.lineHeight) / 2 - 1, 0x24,
					GameConstants.lineHeight + 2);
		}
		break;
	case 3:
		drawCardInfo();
		break;
	case 4:
		// Places the arrow above the chosen slot using the size of the stage's first spawn type.
		// With no current level it uses row 8 plus fixed offsets of 18 and -12.
		if (host.currentLevel != null) {
			host.graphics.drawImage(selectArrow,
				    enemyPositions[enemyIndex][0] + Enemy.sizes[LevelData.enemySpawns[host.currentLevel.stageIndex][0][0]][0] / 2, 
				    enemyPositions[enemyIndex][1] - Enemy.sizes[LevelData.enemySpawns[host.currentLevel.stageIndex][0][0]][1] - 2 + ((int) (host.tick % 6L) / 3), 0x21);
		} else {
			host.graphics.drawImage(selectArrow,
					enemyPositions[enemyIndex][0] + Enemy.sizes[LevelData.enemySpawns[8][0][0]][0] / 2 + 18,
					enemyPositions[enemyIndex][1] - Enemy.sizes[LevelData.enemySpawns[8][0][0]][1] - 2 + (int) (host.tick % 6L) / 3 - 12, 0x21);
		}
		break;
	case 6:
		host.drawPanel(host.graphics, 8, 10, 112, 80, 16777215);
		// Without battleWon the summary shows experience, and an item line if one dropped, which
		// moves the experience line up. Experience is stats[stage][3] times the enemy count, so 12
		// with three enemies gives 36, and row 8 is used with no current level.
		if (!(battleWon)) {
			host.graphics.drawString("战斗胜利！", GameConstants.screenWidth >> 1, 12, 0x11);
			if (!(host.itemDropped)) {
				if (host.currentLevel != null) {
				Painter.drawText(host.graphics,
						new StringBuffer().append("获得经验 ")
								.append(GameConstants.stats[host.currentLevel.stageIndex][3] * enemies.length)
								.toString(),
						GameConstants.screenWidth >> 1, 0x2a, 0x8c, 0x11, 0);
				} else {
					Painter.drawText(host.graphics,
							new StringBuffer().append("获得经验 ")
									.append(GameConstants.stats[8][3] * enemies.length)
									.toString(),
							GameConstants.screenWidth >> 1, 0x2a, 0x8c, 0x11, 0);
				}
			} else {
				if (host.currentLevel != null) {
				Painter.drawText(host.graphics,
						new StringBuffer().append("获得经验 ")
								.append(GameConstants.stats[host.currentLevel.stageIndex][3] * enemies.length)
								.toString(),
						GameConstants.screenWidth >> 1, 0x20, 0x8c, 0x11, 0);
				} else {
					Painter.drawText(host.graphics,
							new StringBuffer().append("获得经验 ")
									.append(GameConstants.stats[8][3] * enemies.length)
									.toString(),
							GameConstants.screenWidth >> 1, 0x20, 0x8c, 0x11, 0);
				}
				Painter.drawText(host.graphics,
						new StringBuffer().append("获得装备 ").append(GameConstants.equipTable[lastPickedIndex][0])
								.toString(),
						GameConstants.screenWidth >> 1, 0x34, 0x8c, 0x11, 0);
			}
		}
		// With battleWon a level line is added, and the lines shift up further when an item also
		// dropped.
		if (battleWon) {
			host.graphics.drawString("战斗胜利！", GameConstants.screenWidth >> 1, 12, 0x11);
			if (host.itemDropped) {
				if (host.currentLevel != null) {
				Painter.drawText(host.graphics,
						new StringBuffer().append("获得经验 ")
								.append(GameConstants.stats[host.currentLevel.stageIndex][3] * enemies.length)
								.toString(),
						GameConstants.screenWidth >> 1, 0x1c, 0x8c, 0x11, 0);
				} else {
					Painter.drawText(host.graphics,
							new StringBuffer().append("获得经验 ")
									.append(GameConstants.stats[8][3] * enemies.length)
									.toString(),
							GameConstants.screenWidth >> 1, 0x1c, 0x8c, 0x11, 0);
				}
				Painter.drawText(host.graphics,
						new StringBuffer().append("等级升为 ").append(host.player.playerLevel).toString(),
						GameConstants.screenWidth >> 1, 0x2c, 0x8c, 0x11, 0);
				Painter.drawText(host.graphics,
						new StringBuffer().append("获得装备 ").append(GameConstants.equipTable[lastPickedIndex][0])
								.toString(),
						GameConstants.screenWidth >> 1, 0x3d, 0x8c, 0x11, 0);
			} else {
				if (host.currentLevel != null) {
				Painter.drawText(host.graphics,
						new StringBuffer().append("获得经验 ")
								.append(GameConstants.stats[host.currentLevel.stageIndex][3] * enemies.length)
								.toString(),
						GameConstants.screenWidth >> 1, 0x20, 0x8c, 0x11, 0);
				} else {
					Painter.drawText(host.graphics,
							new StringBuffer().append("获得经验 ")
									.append(GameConstants.stats[8][3] * enemies.length)
									.toString(),
							GameConstants.screenWidth >> 1, 0x20, 0x8c, 0x11, 0);
				}
				Painter.drawText(host.graphics,
						new StringBuffer().append("等级升为 ").append(host.player.playerLevel).toString(),
						GameConstants.screenWidth >> 1, 0x34, 0x8c, 0x11, 0);
			}
		}
		break;
	case 7:
		host.drawPanel(host.graphics, 18, 10, 100, 80, 16777215);
		host.graphics.drawString("战斗失败！", GameConstants.screenWidth >> 1, 0x1e, 0x11);
		break;
	}
	// The menu moves by slideSpeed per frame. Sliding in, once menuX passes screenWidth - 2 -
	// menuWidth it is clamped one pixel past that point and stops. Sliding out, once it passes the
	// right edge the menu closes, resets its row and clears the soft keys.
	if (menuOpen) {
		if (slideSpeed == 0) {
			menuX = GameConstants.screenWidth - 2 - menuWidth;
		} else {
			menuX -= slideSpeed;
			if (menuX < GameConstants.screenWidth - 2 - menuWidth) {
				menuX = GameConstants.screenWidth - 2 - menuWidth - 1;
				slideSpeed = 0;
			} else if (menuX > GameConstants.screenWidth) {
				slideSpeed = 0;
				menuIndex = 0;
				menuOpen = false;
				host.setSoftKeys("", "");
			}
		}
		host.drawPanel(host.graphics, menuX, 2, menuWidth, menuHeight, GameConstants.colors[0]);
		for (int i = 0; i < menuItems.length; i++) {
			Painter.drawText(host.graphics, 16777215, 0, menuItems[i], menuX + menuWidth / 2,
					2 + GameConstants.padding[0] + GameConstants.lineHeight * i, 0x11);
		}
		// The arrow left of the menu sits at the selected row and shifts 2 px every 3 ticks.
		host.graphics.drawImage(host.arrowImage, menuX - host.arrowImage.getWidth() - (int) (host.tick / 3L) % 2 * 2,
				2 + GameConstants.padding[0] + GameConstants.lineHeight * menuIndex + 6, 0x14);
		if (confirmPending) {
			int width = GameConstants.font.stringWidth("声音设置: < 关 > ") + GameConstants.padding[2] + GameConstants.padding[3];
			int height = GameConstants.lineHeight + GameConstants.padding[0] + GameConstants.padding[1];
			// Shift binds more loosely than minus, so this is (screenWidth - width) / 2 and the
			// sound panel comes out centred; the same holds for the height term below and for the
			// text's y.
			host.drawPanel(host.graphics, GameConstants.screenWidth - width >> 1,
					GameConstants.screenHeight - height >> 1, width, height, GameConstants.colors[0]);
			host.graphics.setColor(0);
			host.graphics.drawString(new StringBuffer().append("声音设置: < ")
					.append(host.player.musicOn ? "开" : "关").append(" > ").toString(), GameConstants.screenWidth >> 1,
					GameConstants.screenHeight - GameConstants.lineHeight >> 1, 0x11);
		}
	}
}

/**
 * Passing true shows the menu at once in its resting place. Passing false toggles it: an open,
 * resting menu starts sliding out, a moving menu is left alone, and a closed menu opens and slides
 * in from wherever menuX was left.
 */
public final void openMenu(boolean opening) {
	if (opening) {
		menuOpen = true;
		host.setSoftKeys("确认", "返回");
		menuX = GameConstants.screenWidth - 2 - menuWidth;
		slideSpeed = 0;
		menuIndex = 0;
	} else if (menuOpen) {
		if (slideSpeed == 0) {
			slideSpeed = -10;
		}
	} else {
		menuOpen = true;
		host.setSoftKeys("确认", "返回");
		menuIndex = 0;
		slideSpeed = 10;
	}
}

/**
 * Draws first, so each frame shows the state before this frame's keys are read; the returned byte
 * is handleInput's code.
 */
public final byte tick() {
	render();
	return handleInput();
}

}
