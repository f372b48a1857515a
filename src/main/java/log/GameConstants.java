/*
 * Shared numbers and tables: the screen size written at start-up, the small system font and its
 * line spacing, menu padding and colour, enemy stats by map row, item names and bonuses, and the
 * jump arc.
 */
package log;

import javax.microedition.lcdui.Font;

// 全局常量：屏幕、字体、菜单样式与各地图的数值表。
public final class GameConstants {
	// The canvas size, set by GameCanvas. The layout numbers in the screens are for 128x128.
	public static int screenWidth = 128;
	public static int screenHeight = 128;
	/**
	 * The wrap widths used in Painter and in the message box depend on this font's character
	 * widths.
	 */
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int fontHeight = font.getHeight();
	/**
	 * Leaves two spare pixels between wrapped lines; message box heights are counted in these.
	 */
	public static final int lineHeight = fontHeight + 2;
	// 0 and 1 are the vertical padding, 2 and 3 the horizontal.
	public static final int[] padding = {3, 3, 6, 6};
	// [0] is the menu panel colour.
	public static final int[] colors = {0x7090d0};
	public static final String[] statNames = {"布鲁斯", "艾琳", "卡特"};
	/**
	 * Enemy stats by map row, 0 to 9: [0] attack, [1] defence, [2] HP, [3] exp per kill, [4] hit
	 * chance against a 0-99 roll.
	 */
	public static final int[][] stats = {
			{30, 10, 60, 10, 45}, {34, 13, 70, 12, 48}, {38, 16, 80, 14, 50}, {42, 19, 90, 16, 52},
			{46, 22, 100, 18, 54}, {50, 25, 110, 20, 56}, {54, 28, 120, 22, 58}, {58, 31, 130, 24, 60},
			{62, 34, 140, 26, 62}, {66, 37, 150, 28, 64}};
	// [item][0] is an item's name.
	public static final String[][] equipTable = {{"铁剑"}, {"皮甲"}, {"长弓"}, {"锁甲"}, {"战斧"}};
	// [item][0] is an equipped item's attack bonus, [1] its defence bonus.
	public static final int[][] cardBonuses = {{10, 0}, {0, 8}, {14, 0}, {0, 12}, {20, 0}};
	// The jump arc, one height per jumpStep.
	public static final int[] jumpHeights = {0, 6, 11, 15, 18, 20, 21, 20, 18, 15, 11, 6};
}
