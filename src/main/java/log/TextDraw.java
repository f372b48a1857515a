/*
 * Gives a hero's upgrade value, which is always the player level.
 */
package log;

public final class TextDraw {
	/**
	 * A hero's upgrade value at a player level: each hero n starts at the player's level.
	 */
	public static int upgradeValue(int level, int n) {
		return level;
	}
}
