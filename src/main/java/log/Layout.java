/*
 * Holds each hero's starting hit chance for a new save.
 */
package log;

public final class Layout {
	/**
	 * Each hero's base hit chance, out of 100. GameSave.resetDefaults copies it to itemLevels.
	 */
	public static final int[] defaultItemLevels = {70, 60, 80};
}
