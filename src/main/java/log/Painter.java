/*
 * Static drawing and number helpers: clipped sprite frames, outlined and wrapped text, box overlap
 * and the heroes' stats per level. The stats grow in straight lines from the base arrays, which
 * are indexed by hero 0 to 2.
 */
package log;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 绘制与数值工具：精灵帧、描边文字、换行文字、碰撞与英雄成长。
public final class Painter {
	private static final int[] baseAttack = {20, 16, 24};
	private static final int[] baseDefense = {10, 14, 8};
	private static final int[] baseHp = {100, 120, 90};

	/**
	 * Draws the w x h frame at (srcX, srcY) of a sheet with its top left corner at (x, y).
	 */
	public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int x, int y, int w, int h) {
		// The current clip is saved because clipRect only narrows it; restoring it afterwards
		// keeps later drawing from being cut to this frame.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, w, h);
		// The whole sheet is shifted so that its (srcX, srcY) lands at (x, y). Frame (36, 0) drawn
		// at (10, 20) puts the sheet's corner at (-26, 20), and the clip shows only the w-wide
		// frame.
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static void drawSprite(Graphics g, Image image, int srcX, int srcY, int x, int y, int w, int h) {
		drawRegion(g, image, srcX, srcY, x, y, w, h);
	}

	/**
	 * Draws text in colour over a one-pixel outline.
	 */
	public static void drawText(Graphics g, int colour, int outline, String text, int x, int y, int anchor) {
		g.setFont(GameConstants.font);
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(colour);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws text wrapped to width, one line every lineHeight from y.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int width, int anchor, int colour) {
		Vector lines = wrap(text, width);
		g.setFont(GameConstants.font);
		g.setColor(colour);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), x, y + i * GameConstants.lineHeight, anchor);
		}
	}

	/**
	 * Splits text into lines no wider than width, breaking between characters.
	 */
	static Vector wrap(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		// end grows one character at a time. When start..end becomes too wide, the line ends
		// before the last character, which then begins the next line. A lone character is never
		// split off even if it is wider than width, and empty text gives one empty line.
		for (int end = 1; end <= text.length(); end++) {
			if (end - start > 1 && GameConstants.font.substringWidth(text, start, end - start) > width) {
				lines.addElement(text.substring(start, end - 1));
				start = end - 1;
			}
		}
		lines.addElement(text.substring(start));
		return lines;
	}

	public static boolean intersects(Rect a, Rect b) {
		// Edges that only touch do not count, so boxes at x 0 with width 10 and at x 10 do not
		// intersect.
		return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
	}

	public static int attackOf(int level, int hero) {
		// Hero 0 at level 3 has 20 + 4 * 2 = 28 attack.
		return baseAttack[hero] + 4 * (level - 1);
	}

	public static int defenseOf(int level, int hero) {
		return baseDefense[hero] + 2 * (level - 1);
	}

	public static int hpOf(int level, int hero) {
		return baseHp[hero] + 20 * (level - 1);
	}

	/**
	 * The exp needed to pass a level.
	 */
	public static int expToLevelUp(int level) {
		// Level 1 needs 30 exp and level 2 needs 60.
		return 30 * level;
	}
}
