/*
 * Animates one combatant in a turn-based battle: each update call draws a frame into the scene's
 * graphics and, while BattleScreen.state is 5, moves an attack toward its target and resolves it.
 * setState zeroes the static frameIndex and calls loadImages, which clears the scene's shared
 * images before loading the ones the new state draws. updateHeroAttack steps the sprite toward the
 * target, plays the attack frames, rolls a hit against enemy hp, awards exp and picks the scene's
 * next state. updateEnemyAttack subtracts damage from the hero's slotHp using GameConstants.stats.
 * Both methods hand the turn back by setting the scene to 1 and this instance and each
 * non-defeated enemy to state 0, and both share the scene flags enemyHitDone and heroMissed with
 * update.
 */
package log;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and advances one combatant's battle animation. update dispatches state 1 to updateHeroAttack
 * and state 2 to updateEnemyAttack only while BattleScreen.state is 5; otherwise only the state 0 idle
 * cycle is drawn.
 */
public final class AttackAnimation {
    /**
     * The battle screen whose positions, card kinds, hp arrays and shared image slots this object
     * both reads and writes.
     */
    public BattleScreen scene;
    /**
     * Selects the Act and moveChar image files and indexes slotHp, heroIdleImages and the act size
     * arrays. Those arrays have length 3, so a state 0 load only succeeds for values 0 to 2.
     */
    public int imageIndex;
    /**
     * Anchor point of the sprite; every draw places the image's bottom edge at baseY by
     * subtracting the frame height.
     */
    public int baseX;
    public int baseY;
    /**
     * Set true by a state 1 load and never cleared here.
     */
    public boolean moveLoaded = false;
    /**
     * Displacement built up from the base position. Both attack methods compare it with the
     * distance to the target to decide when the approach phase ends.
     */
    public int offsetX;
    public int offsetY;
    /**
     * One sixth of the distance to the target, truncated by integer division and recomputed on
     * every attack update. Example with card kind 0, baseX 50 and target x 200: (200 - 75) / 6 =
     * 20.
     */
    public int stepX = 0;
    public int stepY = 0;
    /**
     * Width of one of the three move frames that loadImages cuts from the moveChar image.
     */
    public int moveFrameWidth = 0;
    public int moveFrameHeight = 0; //移动时图片宽高
    /**
     * Width of one attack frame: the image width divided by 8 for card kind 0 or by 11 for card
     * kind 1. It is only set while a state 1 load runs.
     */
    public int attackFrameWidth = 0;
    public int attackFrameHeight = 0;
    /**
     * Static, so every instance shares it. A setState call on any combatant, including the enemy
     * loops in the attack methods, rewinds it to 0 for all of them.
     */
    public static int frameIndex = 0;  //攻击动作图片帧
    /**
     * Half of the adchar image width. The enemy-attack draws pass either 0 or this value as the
     * horizontal offset, so the image holds two poses side by side.
     */
    public int portraitWidth = 0;
    public int portraitHeight = 0;  //上半身图像
    /**
     * Recreated with length 3 on every state 0 load, and only the entry at imageIndex is filled.
     */
    public int[] actFrameWidths;
    public int[] actFrameHeights;
    /**
     * Ping-pong idle cycle. update indexes it with (tick % 15) / 3, which is always 0 to 4,
     * so each entry is held for 3 ticks. Example: tick 7 gives 7 / 3 = 2, which is frame 2.
     */
    public int[] frameCycle = new int[]{0, 1, 2, 1, 0};
    
    /**
     * Set on the hero at scene.heroIndex once updateEnemyAttack leaves that hero's slotHp at 0 or
     * below.
     */
    public boolean finished = false;
    /**
     * update treats 0 as idle, 1 as hero attack and 2 as enemy attack. loadImages loads a
     * different image set for each of the same three values.
     */
    public byte state = 0;
    
    /**
     * Source of the hit rolls in updateHeroAttack.
     */
    public Random random = new Random();
    /**
     * Frame counter that update resets to 0 on every call made outside scene state 5. During state
     * 5 it is incremented both by the miss panel and by the retreat phases of updateEnemyAttack.
     */
    public int idleCount = 0;

    /**
     * The second argument is ignored. Steps are only computed for card kinds 0 and 1; any other
     * kind leaves stepX and stepY at 0 until an attack method recomputes them.
     */
    public AttackAnimation(BattleScreen scene, int unused, int baseX, int baseY, int imageIndex) {
        this.imageIndex = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.scene = scene;
        this.baseX = baseX;
        this.baseY = baseY;
        this.imageIndex = imageIndex;
        // Runs before the step math, so construction already loads the idle image and rewinds the
        // shared frameIndex.
        this.setState((byte) 0);

        if (this.scene.cardKinds[this.scene.selectedCard] == 0) {
            this.stepX = (this.scene.enemyPositions[0][0] - (this.baseX + 25)) / 6;
            this.stepY = (this.scene.enemyPositions[0][1] - this.baseY) / 6;
        }

        if (this.scene.cardKinds[this.scene.selectedCard] == 1) {
            this.stepX = (this.scene.heroPositions[this.scene.heroIndex][0] - this.baseX) / 6;
            this.stepY = (this.scene.heroPositions[this.scene.heroIndex][1] - this.baseY) / 6;
        }
    }

    /**
     * The frame is rewound before loading, so a new state always starts from its first frame, and
     * the images of the old state are released by loadImages.
     */
    public final void setState(byte state) {
        this.state = state;
        frameIndex = 0;
        this.loadImages(this.state);
    }

    /**
     * Empties the three shared scene image slots and the level tiles, then asks for garbage
     * collection. Because loadImages calls this first, only the images of the latest state remain
     * loaded afterward.
     */
    private void releaseImages() {
        this.scene.bannerImage = null;
        this.scene.cursorImage = null;
        this.scene.logoImage = null;
        if (this.scene.host.currentLevel != null) {
            this.scene.host.currentLevel.tileImages = null;
        }
        System.gc();
    }

    /**
     * Runs once per update while this combatant is in state 2. Card kind 0 shows a portrait, walks
     * back while offsetX is positive, and then applies damage. Card kind 1 steps toward the hero,
     * plays the frames, and then applies damage once the targeted enemy's offsetX is no longer
     * negative.
     */
    private void updateEnemyAttack() {
        if (this.scene.cardKinds[this.scene.selectedCard] == 0) {
            this.stepX = (this.scene.enemyPositions[0][0] - (this.baseX + 25)) / 6;
            this.stepY = (this.scene.enemyPositions[0][1] - this.baseY) / 6;
            
                // The first phase is gated by EnemySprite.frame, which nothing in this class
                // advances. It draws the second half of the portrait image at the current offset.
                if (EnemySprite.frame <= 7) {
                    Painter.drawRegion(this.scene.host.graphics, 
                    		this.scene.logoImage, this.portraitWidth, 
                            0, this.baseX + this.offsetX, this.baseY - this.portraitHeight + this.offsetY, 
                            this.portraitWidth, this.portraitHeight);
                    
                } else {
                	// A hero already at 0 hp or below ends this step early. If some hero still
                	// lives, the turn passes back; otherwise this branch changes nothing and
                	// returns.
                	if(this.scene.host.slotHp[this.scene.heroIndex]<=0) {
                		if(!this.scene.allHeroesDead()) {
                    		this.scene.setState((byte) 1);
                    		this.setState((byte) 0);
                    		// defeated is set true here when an enemy's hp reaches 0 or less. So
                    		// only enemies not marked that way go back to state 0.
                    		for(int i=0;i<3;i++) {
                    			if(this.scene.enemies[i].defeated==false) {
                    				this.scene.enemies[i].setState((byte)0);
                    			}
                    		}   
                    	}
                		return;
                	}
                	// Retreat phase: each update draws the first half of the portrait and
                	// subtracts one step, so offsetX falls toward 0.
                	if (this.offsetX > 0) {
                        Painter.drawRegion(this.scene.host.graphics, 
                        		this.scene.logoImage, 0, 
                                0, this.baseX + this.offsetX, this.baseY - this.portraitHeight + this.offsetY, 
                                this.portraitWidth, this.portraitHeight);
                        this.offsetX -= this.stepX;
                        this.offsetY -= this.stepY;
                        if (!this.scene.heroMissed) {
                            this.idleCount++;
                            // idleCount counts frames spent here. After more than 10 it clears
                            // enemyHitDone, which lets the hit test pass again.
                            if (this.idleCount > 10) {
                                this.scene.enemyHitDone = false;
                            }
                        }
                        if (this.scene.host.currentLevel != null) {
                            // The attack connects only when stats column 4 is at or above
                            // randomRoll and enemyHitDone is false. Otherwise a 112x30 white panel
                            // with a fixed message is drawn.
                            if (GameConstants.stats[this.scene.host.currentLevel.stageIndex][4] >= this.scene.randomRoll && !this.scene.enemyHitDone) {
                            	
                            }else {
                            	// Centres a 112 pixel panel horizontally. Example: screen width
                            	// 240 gives x = 128 >> 1 = 64, and font height 16 puts the text at
                            	// y = 10 + 7 = 17.
                            	this.scene.host.drawPanel(this.scene.host.graphics, 
                                        (GameConstants.screenWidth - 112) >> 1, 
                                        10, 112, 30, 0xFFFFFF);
                                this.scene.host.graphics.setColor(0);
                                this.scene.host.graphics.drawString("\u6210\u529f\u8eb2\u907f\u653b\u51fb", GameConstants.screenWidth >> 1, 10 + (30 - GameConstants.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                            }
                        }else {
                        	// row 8 holds the stats used when there is no target
                        	if (GameConstants.stats[8][4] >= this.scene.randomRoll && !this.scene.enemyHitDone) {
                            	
                            }else {
                            	this.scene.host.drawPanel(this.scene.host.graphics, 
                                        (GameConstants.screenWidth - 112) >> 1, 
                                        10, 112, 30, 0xFFFFFF);
                                this.scene.host.graphics.setColor(0);
                                this.scene.host.graphics.drawString("\u6210\u529f\u8eb2\u907f\u653b\u51fb", GameConstants.screenWidth >> 1, 10 + (30 - GameConstants.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    } else {
                    	// With offsetX at 0 or below, the hit is applied when stats column 4 meets
                    	// randomRoll. Damage is stats column 0 minus heroDefense, with a floor of
                    	// 0, not 1 as in the hero's attack. Example: 30 - 12 takes 18 hp, while 10
                    	// - 12 takes none.
                    	if (this.scene.host.currentLevel != null) {
                            if (GameConstants.stats[this.scene.host.currentLevel.stageIndex][4] >= this.scene.randomRoll && !this.scene.enemyHitDone) {
                                if (GameConstants.stats[this.scene.host.currentLevel.stageIndex][0] - this.scene.heroDefense[this.scene.heroIndex] < 0) {
                                    this.scene.host.slotHp[this.scene.heroIndex] -= 0;
                                } else {
                                    this.scene.host.slotHp[this.scene.heroIndex] -= GameConstants.stats[this.scene.host.currentLevel.stageIndex][0] - this.scene.heroDefense[this.scene.heroIndex];
                                }
                                // A lethal hit marks the hero at heroIndex as finished; slotHp
                                // itself may go below 0.
                                if (this.scene.host.slotHp[this.scene.heroIndex] <= 0) {
                                    this.scene.heroes[this.scene.heroIndex].finished = true;
                                }
                            }
                        }else {
                        	// Same damage rule as above, reading stats row 8 when there is no
                        	// current level.
                        	if (GameConstants.stats[8][4] >= this.scene.randomRoll && !this.scene.enemyHitDone) {
                                if (GameConstants.stats[8][0] - this.scene.heroDefense[this.scene.heroIndex] < 0) {
                                    this.scene.host.slotHp[this.scene.heroIndex] -= 0;
                                } else {
                                    this.scene.host.slotHp[this.scene.heroIndex] -= GameConstants.stats[8][0] - this.scene.heroDefense[this.scene.heroIndex];
                                }
                                if (this.scene.host.slotHp[this.scene.heroIndex] <= 0) {
                                    this.scene.heroes[this.scene.heroIndex].finished = true;
                                }
                            }
                        }
                        // enemyHitDone lets damage land at most once per approach. The first frame
                        // that reaches this point applies the hit, sets the flag and hands the
                        // turn back. The hit tests above all require the flag to be false.
                        if (!this.scene.enemyHitDone) {
                            this.scene.enemyHitDone = true;
                            this.scene.setState((byte) 1);
                            this.setState((byte) 0);
                            for (int idx = 0; idx < this.scene.enemies.length; idx++) {
                                if (!this.scene.enemies[idx].defeated) {
                                    this.scene.enemies[idx].setState((byte) 0);
                                }
                            }
                        }
                    }
                    // Checked after the hand-back, so a lethal hit on the last living hero leaves
                    // the scene in state 7 rather than 1.
                    if (this.scene.allHeroesDead()) {
                        this.scene.setState((byte) 7);
                    }
                }

        }else if (this.scene.cardKinds[this.scene.selectedCard] == 1) {
        	// Card kind 1 aims at the hero slot at heroIndex with no 25 pixel shift. Drawing here
        	// ignores offsetX, so the sprite stays at its base while the offset grows.
        	this.stepX = (this.scene.heroPositions[this.scene.heroIndex][0] - this.baseX) / 6;
            this.stepY = (this.scene.heroPositions[this.scene.heroIndex][1] - this.baseY) / 6;
        	
            // The approach lasts while offsetX is below the distance. When the distance is 0 or
            // negative, offsetX 0 already fails the test and the frame phase starts at once.
            if (this.offsetX < this.scene.heroPositions[this.scene.heroIndex][0] - this.baseX && frameIndex <= 7) {
                Painter.drawRegion(this.scene.host.graphics, 
                		this.scene.logoImage, this.portraitWidth, 
                        0, this.baseX, this.baseY - this.portraitHeight, 
                        this.portraitWidth, this.portraitHeight);
                this.offsetX += this.stepX;
                this.offsetY += this.stepY;
            }else {
            	 // frameIndex rises only on even ticks, so frames 0 to 7 take about 16 updates.
            	 if (frameIndex <= 7) {
                     Painter.drawRegion(this.scene.host.graphics, 
                     		this.scene.logoImage, this.portraitWidth, 
                             0, this.baseX, this.baseY - this.portraitHeight, 
                             this.portraitWidth, this.portraitHeight);     
                     if (this.scene.host.tick % 2 == 0) {
                    	 frameIndex ++;
                     }
                     
                 }else if (this.scene.host.slotHp[this.scene.heroIndex] > 0) {
                	 if (this.scene.enemies[this.scene.enemyIndex].offsetX < 0) {
                		 Painter.drawRegion(this.scene.host.graphics, 
                         		this.scene.logoImage, 0, 
                                 0, this.baseX, this.baseY - this.portraitHeight, 
                                 this.portraitWidth, this.portraitHeight);
                         if (!this.scene.heroMissed) {
                             this.idleCount++;
                             if (this.idleCount > 10) {
                                 this.scene.enemyHitDone = false;
                             }
                         }
                         if (this.scene.host.currentLevel != null) {
                             if (GameConstants.stats[this.scene.host.currentLevel.stageIndex][4] >= this.scene.randomRoll && !this.scene.enemyHitDone) {
                             	
                             }else {
                            	 this.scene.host.drawPanel(this.scene.host.graphics, 
                                         (GameConstants.screenWidth - 112) >> 1, 
                                         10, 112, 30, 0xFFFFFF);
                                 this.scene.host.graphics.setColor(0);
                                 this.scene.host.graphics.drawString("\u6210\u529f\u8eb2\u907f\u653b\u51fb", GameConstants.screenWidth >> 1, 10 + (30 - GameConstants.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                             }
                         }else {
                         	if (GameConstants.stats[8][4] >= this.scene.randomRoll && !this.scene.enemyHitDone) {
                             	
                             }else {
                            	 this.scene.host.drawPanel(this.scene.host.graphics, 
                                         (GameConstants.screenWidth - 112) >> 1, 
                                         10, 112, 30, 0xFFFFFF);
                                 this.scene.host.graphics.setColor(0);
                                 this.scene.host.graphics.drawString("\u6210\u529f\u8eb2\u907f\u653b\u51fb", GameConstants.screenWidth >> 1, 10 + (30 - GameConstants.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                             }
                         }
                     } else {
                     	// Same damage rule as card kind 0, with an extra requirement that the
                     	// targeted enemy's offsetX is at least 0.
                     	if (this.scene.host.currentLevel != null) {
                             if (GameConstants.stats[this.scene.host.currentLevel.stageIndex][4] >= this.scene.randomRoll && !this.scene.enemyHitDone && this.scene.enemies[this.scene.enemyIndex].offsetX >= 0) {
                                 if (GameConstants.stats[this.scene.host.currentLevel.stageIndex][0] - this.scene.heroDefense[this.scene.heroIndex] < 0) {
                                     this.scene.host.slotHp[this.scene.heroIndex] -= 0;
                                 } else {
                                     this.scene.host.slotHp[this.scene.heroIndex] -= GameConstants.stats[this.scene.host.currentLevel.stageIndex][0] - this.scene.heroDefense[this.scene.heroIndex];
                                 }
                                 if (this.scene.host.slotHp[this.scene.heroIndex] <= 0) {
                                     this.scene.heroes[this.scene.heroIndex].finished = true;
                                 }
                             }
                         }else {
                         	if (GameConstants.stats[8][4] >= this.scene.randomRoll && !this.scene.enemyHitDone && this.scene.enemies[this.scene.enemyIndex].offsetX >= 0) {
                                 if (GameConstants.stats[8][0] - this.scene.heroDefense[this.scene.heroIndex] < 0) {
                                     this.scene.host.slotHp[this.scene.heroIndex] -= 0;
                                 } else {
                                     this.scene.host.slotHp[this.scene.heroIndex] -= GameConstants.stats[8][0] - this.scene.heroDefense[this.scene.heroIndex];
                                 }
                                 if (this.scene.host.slotHp[this.scene.heroIndex] <= 0) {
                                     this.scene.heroes[this.scene.heroIndex].finished = true;
                                 }
                             }
                         }
                         // As in card kind 0, the first frame that gets here sets enemyHitDone and
                         // hands the turn back, so the hp change applies at most once until the
                         // flag is cleared.
                         if (!this.scene.enemyHitDone) {
                             this.scene.enemyHitDone = true;
                             this.scene.setState((byte) 1);
                             this.setState((byte) 0);
                             for (int idx = 0; idx < this.scene.enemies.length; idx++) {
                                 if (!this.scene.enemies[idx].defeated) {
                                     this.scene.enemies[idx].setState((byte) 0);
                                 }
                             }
                         }
                     }
                     if (this.scene.allHeroesDead()) {
                         this.scene.setState((byte) 7);
                     }
                 } else if (!this.scene.allHeroesDead()) {
                     this.scene.setState((byte) 1);
                     this.setState((byte) 0);
                     for (int idx = 0; idx < this.scene.enemies.length; idx++) {
                         if (!this.scene.enemies[idx].defeated) {
                             this.scene.enemies[idx].setState((byte) 0);
                         }
                     }
                 }
            }
        }
    }

    /**
     * Runs once per update while this combatant is in state 1, in three phases: approach, attack
     * frames, and resolution. Resolution happens when frameIndex passes the last frame: it rolls
     * the hit, subtracts damage from enemies[enemyIndex].hp, and either keeps the scene in state 5
     * or, when that enemy is defeated, awards exp and sets the scene's next state.
     */
    private void updateHeroAttack() {
        int levelThreshold;
        if (this.scene.cardKinds[this.scene.selectedCard] == 0) {
            this.stepX = (this.scene.enemyPositions[0][0] - (this.baseX + 25)) / 6;
            this.stepY = (this.scene.enemyPositions[0][1] - this.baseY) / 6;
            // Approach ends once offsetX reaches the distance to enemy 0's x, shifted by 25.
            // Example: distance 125 with step 20 grows 20, 40 and so on to 140, taking 7 moving
            // updates before the frames start.
            if (this.offsetX >= this.scene.enemyPositions[0][0] - (this.baseX + 25)) {
                // Frames 0 to 7 come from cursorImage at attackFrameWidth times frameIndex, which
                // matches the width / 8 split in loadImages. The frame advances on even ticks
                // only.
                if (frameIndex <= 7) {
                    Painter.drawRegion(this.scene.host.graphics, 
                    		this.scene.cursorImage, this.attackFrameWidth * (frameIndex), 
                            0, this.baseX + this.offsetX, this.baseY - this.attackFrameHeight + this.offsetY, 
                            this.attackFrameWidth, this.attackFrameHeight);
                    if (this.scene.host.tick % 2 == 0) {
                        frameIndex++;
                    }
                }
                // Frame 8 and beyond show frame 0 and resolve the attack. This block runs on every
                // update in which frameIndex is still above 7.
                if (frameIndex > 7) {
                    Painter.drawRegion(this.scene.host.graphics, 
                    		this.scene.cursorImage, 0, 
                            0, this.baseX + this.offsetX, this.baseY - this.attackFrameHeight + this.offsetY, 
                            this.attackFrameWidth, this.attackFrameHeight);
                    // Math.abs(nextInt() % 100) gives 0 to 99. A hit needs heroHitChance at or
                    // above the roll, so a value of 50 hits on rolls 0 to 50: 51 chances in 100.
                    if (this.scene.heroHitChance[this.scene.heroIndex] >= Math.abs(this.random.nextInt() % 100)) {
                        if (this.scene.host.currentLevel != null) {
                            // Damage is the hero's heroAttack minus stats column 1, with a floor of 1
                            // only when the difference is negative. Example: 40 - 25 = 15 hp lost,
                            // 20 - 25 = 1 lost, and 25 - 25 deals 0.
                            if (this.scene.heroAttack[this.scene.heroIndex] - GameConstants.stats[this.scene.host.currentLevel.stageIndex][1] < 0) {
                                this.scene.enemies[this.scene.enemyIndex].hp -= 1;
                            } else {
                            	this.scene.enemies[this.scene.enemyIndex].hp -= this.scene.heroAttack[this.scene.heroIndex] - GameConstants.stats[this.scene.host.currentLevel.stageIndex][1];
                            }
                        }else {
                        	if (this.scene.heroAttack[this.scene.heroIndex] - GameConstants.stats[8][1] < 0) {
                                this.scene.enemies[this.scene.enemyIndex].hp -= 1;
                            } else {
                            	this.scene.enemies[this.scene.enemyIndex].hp -= this.scene.heroAttack[this.scene.heroIndex] - GameConstants.stats[8][1];
                            }
                        }
                    } else {
                        // A miss sets heroMissed. update shows the miss panel until idleCount
                        // passes 5.
                        this.scene.heroMissed = true;
                    }
                    // A surviving enemy keeps the scene in state 5. A defeated one is marked
                    // defeated and awards stats column 3 to save.exp.
                    if (this.scene.enemies[this.scene.enemyIndex].hp > 0) {
                        this.scene.setState((byte) 5);
                    } else {
                        this.scene.enemies[this.scene.enemyIndex].defeated = true;
                        if (this.scene.host.currentLevel != null) {
                            this.scene.host.player.exp += GameConstants.stats[this.scene.host.currentLevel.stageIndex][3];
                        }else {
                        	this.scene.host.player.exp += GameConstants.stats[8][3];
                        }
                        // The value for the current level is the threshold. Reaching it raises the
                        // level and sets exp to 0, so any excess is dropped. Example: threshold
                        // 100, exp 95 + 20 = 115 gives one level and exp 0.
                        levelThreshold = Painter.expToLevelUp(this.scene.host.player.playerLevel);
                        if (this.scene.host.player.exp >= levelThreshold) {
                            this.scene.host.player.playerLevel++;
                            this.scene.host.player.exp = 0;
                            this.scene.battleWon = true;
                        }
                        // toggled is flipped once for each enemy defeated here.
                        this.scene.toggled = !this.scene.toggled;
                        // The scene moves to state 6 when every enemy is dead, or to state 1 so
                        // the battle continues.
                        byte nextState = 6;
                        if (!this.scene.allEnemiesDead()) {
                            nextState = 1;
                        }
                        this.scene.setState(nextState);
                        // setState(0) here releases cursorImage and the other shared images and
                        // reloads the idle image. The enemy resets that follow rewind the static
                        // frameIndex again.
                        this.setState((byte) 0);
                        for (int idx = 0; idx < this.scene.enemies.length; idx++) {
                            if (!this.scene.enemies[idx].defeated) {
                                this.scene.enemies[idx].setState((byte) 0);
                            }
                        }
                    }
                }
            } else {
                // (tick % 6) / 2 picks move frames 0 to 2, each held 2 ticks, which matches
                // the width / 3 split in loadImages.
                Painter.drawRegion(this.scene.host.graphics, 
                		this.scene.bannerImage, this.moveFrameWidth * ((int) (this.scene.host.tick % 6L) / 2), 
                        0, this.baseX, this.baseY - this.moveFrameHeight, 
                        this.moveFrameWidth, this.moveFrameHeight);
                this.offsetX += this.stepX;
                this.offsetY += this.stepY;
            }
        } else if (this.scene.cardKinds[this.scene.selectedCard] == 1) {
            // Card kind 1 aims at the hero slot at heroIndex. The approach also ends if frameIndex
            // has passed 9, and no movement is drawn because the sprite stays at its base.
            this.stepX = (this.scene.heroPositions[this.scene.heroIndex][0] - this.baseX) / 6;
            this.stepY = (this.scene.heroPositions[this.scene.heroIndex][1] - this.baseY) / 6;
            if (this.offsetX < this.scene.heroPositions[this.scene.heroIndex][0] - this.baseX && frameIndex <= 9) {
                Painter.drawRegion(this.scene.host.graphics, 
                		this.scene.cursorImage, 0, 
                        0, this.baseX, this.baseY - this.attackFrameHeight, 
                        this.attackFrameWidth, this.attackFrameHeight);
                this.offsetX += this.stepX;
                this.offsetY += this.stepY;
            } else {
                // Card kind 1 plays frames 0 to 10, which matches the width / 11 split in
                // loadImages, again advancing on even ticks only.
                if (frameIndex <= 10) {
                    Painter.drawRegion(this.scene.host.graphics, 
                    		this.scene.cursorImage, this.attackFrameWidth * frameIndex, 
                            0, this.baseX, this.baseY - this.attackFrameHeight, 
                            this.attackFrameWidth, this.attackFrameHeight);
                    if (this.scene.host.tick % 2 == 0) {                      
                        frameIndex++;
                    }
                }
                if (frameIndex > 10) {
                    Painter.drawRegion(this.scene.host.graphics,  
                    		this.scene.cursorImage, 0, 
                            0, this.baseX, this.baseY - this.attackFrameHeight, 
                            this.attackFrameWidth, this.attackFrameHeight);
                    // This comparison is strict: heroHitChance 50 hits on rolls 0 to 49, which is
                    // 50 chances in 100, one fewer than the card kind 0 test.
                    if (this.scene.heroHitChance[this.scene.heroIndex] > Math.abs(this.random.nextInt() % 100)) {
                        if (this.scene.host.currentLevel != null) {
                            if (this.scene.heroAttack[this.scene.heroIndex] - GameConstants.stats[this.scene.host.currentLevel.stageIndex][1] < 0) {
                                this.scene.enemies[this.scene.enemyIndex].hp -= 1;
                            } else {
                            	this.scene.enemies[this.scene.enemyIndex].hp -= this.scene.heroAttack[this.scene.heroIndex] - GameConstants.stats[this.scene.host.currentLevel.stageIndex][1];
                            }
                        }else {
                        	if (this.scene.heroAttack[this.scene.heroIndex] - GameConstants.stats[8][1] < 0) {
                                this.scene.enemies[this.scene.enemyIndex].hp -= 1;
                            } else {
                            	this.scene.enemies[this.scene.enemyIndex].hp -= this.scene.heroAttack[this.scene.heroIndex] - GameConstants.stats[8][1];
                            }
                        }
                    } else {
                        this.scene.heroMissed = true;
                    }
                    if (this.scene.enemies[this.scene.enemyIndex].hp > 0) {
                        this.scene.setState((byte) 5);
                    } else {
                        this.scene.enemies[this.scene.enemyIndex].defeated = true;
                        if (this.scene.host.currentLevel != null) {
                        this.scene.host.player.exp += GameConstants.stats[this.scene.host.currentLevel.stageIndex][3];
                        }else {
                        this.scene.host.player.exp += GameConstants.stats[8][3];
                        }
                        // Same level-up rule as card kind 0: reaching the threshold raises the
                        // level by one and sets exp to 0.
                        levelThreshold = Painter.expToLevelUp(this.scene.host.player.playerLevel); 
                        if (this.scene.host.player.exp >= levelThreshold) {
                            this.scene.host.player.playerLevel++;
                            this.scene.host.player.exp = 0;
                            this.scene.battleWon = true;
                        }
                        this.scene.toggled = !this.scene.toggled;
                        byte nextState = 6;
                        if (!this.scene.allEnemiesDead()) {
                            nextState = 1;
                        }
                        this.scene.setState(nextState);
                        this.setState((byte) 0);
                        for (int idx = 0; idx < this.scene.enemies.length; idx++) {
                            if (!this.scene.enemies[idx].defeated) {
                                this.scene.enemies[idx].setState((byte) 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Always releases the card images and the shared scene images first, then loads by state.
     * State 0 loads the Act image, state 1 the moveChar and Attack images, and state 2 the adchar
     * portrait; any other state only releases images. A failed load is caught and printed, leaving
     * the affected image null.
     */
    private void loadImages(byte state) {
        this.scene.releaseCardImages();
        this.releaseImages();
        try {
            switch (state) {
                case 0:
                    // Fresh arrays are created on each idle load. With imageIndex 3 or more, the
                    // store throws inside the try and the widths stay 0.
                    this.actFrameWidths = new int[3];
                    this.actFrameHeights = new int[3];
                    // The image goes into the scene's shared heroIdleImages array, so update reads
                    // it from there rather than from this object.
                    this.scene.heroIdleImages[this.imageIndex] = Image.createImage("/res/Act" + this.imageIndex + ".png");
                    this.actFrameWidths[this.imageIndex] = this.scene.heroIdleImages[this.imageIndex].getWidth() / 3;
                    this.actFrameHeights[this.imageIndex] = this.scene.heroIdleImages[this.imageIndex].getHeight();
                    break;
                case 1:
                    // State 1 loads two images: moveChar for the approach and the Attack image for
                    // the strike.
                    this.moveLoaded = true;
                    this.scene.bannerImage = Image.createImage("/res/moveChar" + this.imageIndex + ".png");
                    this.moveFrameWidth = this.scene.bannerImage.getWidth() / 3;
                    this.moveFrameHeight = this.scene.bannerImage.getHeight();
                    // releaseImages has just cleared cursorImage, so this test passes on every
                    // state 1 load. Example: card kind 0 with heroIndex 2 loads
                    // /res/Attack1_2.png.
                    if (this.scene.cursorImage == null) {
                        this.scene.cursorImage = Image.createImage("/res/Attack" + (this.scene.cardKinds[this.scene.selectedCard] + 1) + "_" + this.scene.heroIndex + ".png");
                        if (this.scene.cardKinds[this.scene.selectedCard] == 0) {
                            this.attackFrameWidth = this.scene.cursorImage.getWidth() / 8;
                        } else if (this.scene.cardKinds[this.scene.selectedCard] == 1) {
                            this.attackFrameWidth = this.scene.cursorImage.getWidth() / 11;
                        }
                        this.attackFrameHeight = this.scene.cursorImage.getHeight();
                    }
                    break;
                case 2:
                    // The portrait file is chosen by scene.heroIndex, not imageIndex. Example:
                    // heroIndex 1 loads /res/adchar1.png.
                    this.scene.logoImage = Image.createImage("/res/adchar" + this.scene.heroIndex + ".png");
                    this.portraitWidth = this.scene.logoImage.getWidth() / 2;
                    this.portraitHeight = this.scene.logoImage.getHeight();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called once per frame. In scene state 5 it draws the miss panel when needed and dispatches
     * by this.state. Otherwise it clears idleCount and both scene flags so the next attack starts
     * fresh, and draws the idle frame. Any exception from drawing or indexing is caught and
     * printed, so a missing image stops only that frame.
     */
    public final void update() {
        try {
            if (BattleScreen.state == 5) {
                // The miss panel shows only while heroMissed is set and enemyHitDone is clear. It
                // shares idleCount with updateEnemyAttack.
                if (this.scene.heroMissed && !this.scene.enemyHitDone) {
                    this.scene.host.drawPanel(this.scene.host.graphics, 
                    		(GameConstants.screenWidth - 112) >> 1, 
                            10, 112, 30, 0xFFFFFF);
                    this.scene.host.graphics.setColor(0);
                    this.scene.host.graphics.drawString("\u653b\u51fb\u5931\u8bef", GameConstants.screenWidth >> 1, 10 + (30 - GameConstants.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                    // Example: once heroMissed is set, the panel stays for 6 updates, until
                    // idleCount reaches 6, unless enemyHitDone is set first.
                    this.idleCount++;
                    if (this.idleCount > 5) {
                        this.scene.heroMissed = false;
                    }
                }
                // Outside states 1 and 2, nothing but the miss panel is drawn during scene state
                // 5.
                switch (this.state) {
                    case 1:  //攻击敌人
                        this.updateHeroAttack();
                        return;
                    case 2:  //敌人攻击
                        this.updateEnemyAttack();
                        return;
                }
                return;
            }
            this.idleCount = 0;
            this.scene.enemyHitDone = false;
            this.scene.heroMissed = false;
            switch (this.state) {
                case 0:
                    // Uses slotHp at imageIndex, so a slot at 0 hp or below draws no idle sprite
                    // at all.
                    if (this.scene.host.slotHp[this.imageIndex] > 0) {
                        // Example: frame width 32 and tick 7 pick frameCycle[2] = 2, which passes
                        // 64 as the horizontal offset.
                        Painter.drawRegion(this.scene.host.graphics,
                        		this.scene.heroIdleImages[this.imageIndex], this.actFrameWidths[this.imageIndex] * this.frameCycle[(int) (this.scene.host.tick % 15L) / 3], 
                                0, this.baseX, this.baseY - this.actFrameHeights[this.imageIndex], 
                                this.actFrameWidths[this.imageIndex], this.actFrameHeights[this.imageIndex]);
                    }
                    return;
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
