/*
 * Base for the game tests: it starts the MIDlet once under a headless emulator, then gives each
 * test its own GameCanvas and helpers that step frames and send key events straight to it.
 */
package log;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator without a window, as the phone would, then stops that
 * game's frame loop so that each test drives a game of its own one frame at a time.
 */
public abstract class GameTestBase {
	static GameMIDlet midlet;
	static GameCanvas started;
	static long startedTicks;
	GameCanvas game;

	@BeforeClass
	public static void startPhone() throws Exception {
		// JUnit runs this before each test class, but the phone and the MIDlet are static, so they
		// start only once.
		if (midlet != null) {
			return;
		}
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128", "log.GameMIDlet"});
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		// Waits up to 250 * 20 ms for the canvas to appear and run three frames; the 300 ms pause
		// then lets its last frame finish.
		for (int i = 0; i < 250 && (started == null || started.tick < 3); i++) {
			Thread.sleep(20);
			started = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		}
		started.running = false;
		Thread.sleep(300);
		startedTicks = started.tick;
	}

	/** A new game: a first run, or one that loads the saved record. */
	GameCanvas newGame(boolean loadSave) throws Exception {
		if (!loadSave) {
			try {
				// Deleting the store makes GameSave start from defaults. The store may not exist
				// yet, so any failure is ignored.
				RecordStore.deleteRecordStore("MET_NURT_RMS");
			} catch (Exception e) {
			}
		}
		game = new GameCanvas(midlet);
		return game;
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			assertTrue(game.step());
		}
	}

	void runUntil(BooleanSupplier done) {
		// Steps up to 500 frames, failing if the game closes or the condition never holds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			assertTrue(game.step());
		}
		assertTrue(done.getAsBoolean());
	}

	/** Presses and releases a key within one frame; false when the game closed. */
	boolean press(int keyCode) {
		// keyPressed marks the key as pressed and held for the one step that runs before it is
		// released.
		game.keyPressed(keyCode);
		boolean open = game.step();
		game.keyReleased(keyCode);
		return open;
	}

	void hold(int keyCode, int n) {
		game.keyPressed(keyCode);
		frames(n);
		game.keyReleased(keyCode);
	}

	/** Moves a map enemy under the player's feet. */
	void standOn(Enemy enemy) {
		enemy.bounds.x = game.currentLevel.player.x;
		enemy.bounds.y = game.currentLevel.player.y;
	}

	int key(int gameAction) {
		return game.getKeyCode(gameAction);
	}

	static final int CONFIRM = Canvas.KEY_NUM5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
}
