/*
 * Records text for tests while painting as the device would: every drawing and state call is
 * forwarded to the Graphics of a private 240 by 320 offscreen image. The strings given to
 * drawString and drawSubstring are also appended to the public text list. Colour, font, clip and
 * translation all live in that inner Graphics, so each getter returns what earlier setters left
 * there. Characters drawn with drawChar or drawChars are painted but not recorded.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Paints into an image like the device and keeps every string drawn. */
public class TextGraphics extends Graphics {
	/**
	 * Grows by one entry per recorded call and keeps drawing order and repeats; nothing in this
	 * class clears it.
	 */
	public final List<String> text = new ArrayList<String>();
	final Graphics g = Image.createImage(240, 320).getGraphics();

	/**
	 * The whole string is recorded, even when its position lies outside the clip or the image.
	 */
	public void drawString(String s, int x, int y, int a) { text.add(s); g.drawString(s, x, y, a); }
	/**
	 * clipRect narrows the current clip to its intersection with this rectangle, while setClip
	 * below replaces it.
	 */
	public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
	public void drawArc(int x, int y, int w, int h, int s, int e) { g.drawArc(x, y, w, h, s, e); }
	public void drawChar(char c, int x, int y, int a) { g.drawChar(c, x, y, a); }
	public void drawChars(char[] c, int o, int l, int x, int y, int a) { g.drawChars(c, o, l, x, y, a); }
	public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
	public void drawLine(int x, int y, int x2, int y2) { g.drawLine(x, y, x2, y2); }
	public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
	public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
	/**
	 * Only the drawn slice is recorded: drawSubstring("Retry now", 0, 5, ...) adds "Retry".
	 */
	public void drawSubstring(String s, int o, int l, int x, int y, int a) { text.add(s.substring(o, o + l)); g.drawSubstring(s, o, l, x, y, a); }
	public void fillArc(int x, int y, int w, int h, int s, int e) { g.fillArc(x, y, w, h, s, e); }
	public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
	public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
	public int getBlueComponent() { return g.getBlueComponent(); }
	public int getClipHeight() { return g.getClipHeight(); }
	public int getClipWidth() { return g.getClipWidth(); }
	public int getClipX() { return g.getClipX(); }
	public int getClipY() { return g.getClipY(); }
	public int getColor() { return g.getColor(); }
	public Font getFont() { return g.getFont(); }
	public int getGrayScale() { return g.getGrayScale(); }
	public int getGreenComponent() { return g.getGreenComponent(); }
	public int getRedComponent() { return g.getRedComponent(); }
	public int getStrokeStyle() { return g.getStrokeStyle(); }
	public int getTranslateX() { return g.getTranslateX(); }
	public int getTranslateY() { return g.getTranslateY(); }
	public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
	public void setColor(int c) { g.setColor(c); }
	public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
	public void setFont(Font f) { g.setFont(f); }
	public void setGrayScale(int v) { g.setGrayScale(v); }
	public void setStrokeStyle(int s) { g.setStrokeStyle(s); }
	/**
	 * Translations add up in the inner Graphics, so later coordinates are offset by their sum.
	 */
	public void translate(int x, int y) { g.translate(x, y); }
	public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { g.drawRegion(i, sx, sy, w, h, t, x, y, a); }
	public void drawRGB(int[] d, int o, int l, int x, int y, int w, int h, boolean p) { g.drawRGB(d, o, l, x, y, w, h, p); }
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
	public void copyArea(int x, int y, int w, int h, int dx, int dy, int a) { g.copyArea(x, y, w, h, dx, dy, a); }
	public int getDisplayColor(int c) { return g.getDisplayColor(c); }
}
