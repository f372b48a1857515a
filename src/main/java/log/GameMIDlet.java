/*
 * Builds the game canvas once, shows it and starts its frame thread. Destroying the app stops the
 * loop and the music.
 */
package log;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口：创建游戏画布，全屏显示并启动帧循环。
public final class GameMIDlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		// A later startApp, after a pause, keeps the running game.
		if (canvas == null) {
			try {
				canvas = new GameCanvas(this);
			} catch (IOException e) {
				e.printStackTrace();
				notifyDestroyed();
				return;
			}
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.running = false;
			canvas.sound.stop();
		}
	}
}
