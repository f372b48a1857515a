/*
 * Holds the vertical offset that keeps the map clear of the bottom HUD frame.
 */
package log;

public final class GameConfig {
	/**
	 * Height of the HUD frame (charFrame.png) above the screen bottom. LevelData adds it to each tile
	 * row's height, so the map is drawn above the frame.
	 */
	public static int mapOffset = 36;
}
