/*
 * Holds the battle enemy frame sizes, indexed by battle mode.
 */
package log;

public final class MonsterData {
	/**
	 * Frame width and height in enemy_Act1..3.png, by battle mode. Mode 2 is the single large enemy.
	 */
	public static final int[][] frameSizes = {{36, 36}, {40, 40}, {56, 56}};
}
