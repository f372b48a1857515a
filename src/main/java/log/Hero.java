/*
 * Holds the buff id shared by the battle drawing code.
 */
package log;

public final class Hero {
	/**
	 * The heroes' active buff. EnemySprite plays the shield frames while it is 10.
	 */
	public static int buffId = 0;
}
