/*
 * Runs the game on its own thread. Each frame takes a snapshot of the keys, advances either the
 * open battle or the map, then draws any message box and the two soft-key labels into an
 * off-screen image that paint copies to the screen. An update code of 2 ends the program, and 7
 * (or 3 for a battle) closes the current screen. After a map's 7, the map reopens from the save's
 * map and exit indexes. Screens read keys through keyHit and share the HP, bonus and battle fields
 * held here.
 */
package log;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏主画布：帧循环、按键、消息框、软键标签，以及地图与战斗之间的切换。
public final class GameCanvas extends Canvas implements Runnable {
	private static final int FRAME_DELAY = 80;
	public Graphics graphics;
	public long tick;
	public GameSave player;
	public Sound sound = new Sound();
	public StageScreen currentLevel;
	public BattleScreen battle;
	public int battleMode;
	public int[] slotHp = new int[3];
	public int[] heroMaxHp = new int[3];
	public int[] heroPower = new int[3];
	public int attackBonus;
	public int defenseBonus;
	public boolean itemDropped;
	public int nextScreen;
	public int pendingAction;
	public String message = "";
	public boolean messagePending;
	public Image arrowImage;
	public Image digitsImage;
	boolean running;
	private GameMIDlet midlet;
	private Image buffer;
	private String leftLabel = "";
	private String rightLabel = "";
	// Key bits held now, pressed since the last frame, and this frame's copies of both.
	private int held;
	private int pressed;
	private int down;
	private int hits;

	public GameCanvas(GameMIDlet midlet) throws IOException {
		this.midlet = midlet;
		// Full-screen mode is set first so that getWidth and getHeight give the whole display for
		// the buffer.
		setFullScreenMode(true);
		GameConstants.screenWidth = getWidth();
		GameConstants.screenHeight = getHeight();
		buffer = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
		graphics = buffer.getGraphics();
		arrowImage = Image.createImage("/res/arrow.png");
		digitsImage = Image.createImage("/res/digits.png");
		player = new GameSave(this);
		// Every hero starts a session at full HP for the saved level.
		for (int i = 0; i < 3; i++) {
			heroMaxHp[i] = Painter.hpOf(player.playerLevel, i);
			slotHp[i] = heroMaxHp[i];
		}
		currentLevel = new StageScreen(this, player.mapIndex, player.exitIndex);
	}

	public final void start() {
		running = true;
		new Thread(this).start();
	}

	public final void run() {
		while (running) {
			if (!step()) {
				running = false;
				sound.stop();
				midlet.notifyDestroyed();
				return;
			}
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(FRAME_DELAY);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame: the current screen runs, then the pending message and the soft-key labels are
	 * drawn over it. Returns false when the game closes.
	 */
	final boolean step() {
		// Key events arrive on another thread, so the snapshot takes the same lock as keyPressed
		// and keyReleased. down includes pressed, so a key pressed and released between frames
		// still reads as held this frame. Clearing pressed means each press is seen in one frame
		// only.
		synchronized (this) {
			down = held | pressed;
			hits = pressed;
			pressed = 0;
		}
		tick++;
		if (battle != null) {
			byte code = battle.tick();
			if (code == 2) {
				return false;
			}
			if (code == 7 || code == 3) {
				battle.releaseBattleImages();
				battle = null;
				// Map images were released when the battle began, so they are loaded again before
				// the map runs.
				currentLevel.reloadImages();
			}
		} else {
			byte code = currentLevel.update();
			if (code == 2) {
				return false;
			}
			if (code == 7) {
				currentLevel.release();
				currentLevel = new StageScreen(this, player.mapIndex, player.exitIndex);
			}
		}
		if (messagePending) {
			int width = GameConstants.screenWidth - 8;
			// A message of 2 wrapped lines is 2 * lineHeight + 6 pixels tall. The panel is centred
			// vertically and spans screenWidth - 8, leaving 4 pixels on each side.
			int height = Painter.wrap(message, width - 8).size() * GameConstants.lineHeight + GameConstants.padding[0] + GameConstants.padding[1];
			int y = (GameConstants.screenHeight - height) / 2;
			drawPanel(graphics, 4, y, width, height, 0xffffff);
			Painter.drawText(graphics, message, GameConstants.screenWidth / 2, y + GameConstants.padding[0], width - 8, Graphics.HCENTER | Graphics.TOP, 0);
		}
		// The labels are drawn last so they lie over the screen and the message box.
		Painter.drawText(graphics, 0xffffff, 0, leftLabel, 2, GameConstants.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
		Painter.drawText(graphics, 0xffffff, 0, rightLabel, GameConstants.screenWidth - 2, GameConstants.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
		return true;
	}

	/**
	 * Sets battleMode from the map enemy's battle and opens the battle over the map screen, whose
	 * images are released until the battle ends.
	 */
	public final void startBattle(int battleId) {
		battleMode = battleId;
		currentLevel.release();
		battle = new BattleScreen(this);
	}

	/**
	 * take true: whether a key of bits was pressed, answered once per press. take false: whether
	 * one is held, or was tapped since the last frame.
	 */
	public final boolean keyHit(int bits, boolean take) {
		if (!take) {
			return (down & bits) != 0;
		}
		// Clearing the bits makes a second call for the same press in this frame return false.
		boolean hit = (hits & bits) != 0;
		hits &= ~bits;
		return hit;
	}

	public final boolean wasKeyPressed(int bits, boolean take) {
		return keyHit(bits, take);
	}

	public final void setSoftKeys(String left, String right) {
		leftLabel = left;
		rightLabel = right;
	}

	public final void drawPanel(Graphics g, int x, int y, int w, int h, int colour) {
		g.setColor(colour);
		g.fillRect(x, y, w, h);
		g.setColor(0);
		// drawRect covers w+1 by h+1 pixels, so the outline uses w-1 and h-1 to stay inside the
		// filled area.
		g.drawRect(x, y, w - 1, h - 1);
	}

	protected final void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected final synchronized void keyPressed(int keyCode) {
		int bits = keyBits(keyCode);
		held |= bits;
		pressed |= bits;
	}

	/**
	 * Only held is cleared, so a press that step has not read yet stays in pressed.
	 */
	protected final synchronized void keyReleased(int keyCode) {
		held &= ~keyBits(keyCode);
	}

	/**
	 * The key-pad digits 2, 4, 5, 6 and 8 and the soft keys have bits of their own; other keys give
	 * their game action's bit.
	 */
	private int keyBits(int keyCode) {
		// The fixed key codes are checked first so these digits keep their own bits even where the
		// phone also maps them to a game action.
		switch (keyCode) {
		case KEY_NUM2:
			return 1024;
		case KEY_NUM4:
			return 2048;
		case KEY_NUM5:
			return 4096;
		case KEY_NUM6:
			return 8192;
		case KEY_NUM8:
			return 16384;
		case -6:
			return 131072;
		case -7:
			return 262144;
		}
		// getGameAction throws IllegalArgumentException for a code that is not a key, and that
		// case yields no bits.
		try {
			switch (getGameAction(keyCode)) {
			case UP:
				return 4;
			case DOWN:
				return 256;
			case LEFT:
				return 16;
			case RIGHT:
				return 64;
			case FIRE:
				return 32;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}
}
