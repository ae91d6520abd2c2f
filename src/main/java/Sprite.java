import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet cut into frames, read from GameScreen's current stream. Format: short width,
 * short height, short palette size, that many ARGB ints (alpha 0 is transparent), one palette
 * index byte per pixel row by row, then, unless loadMode is 1, short frame count and per frame
 * short x, y, w, h. Mode 1 sheets (map tiles) have no table: their frames are the 16 x 16 cells,
 * row-major.
 */
public final class Sprite {
	public static int[] cachedData;

	// Prepared Sprites per mode, oldest first, and the most each mode keeps (0: no bound until the
	// next setCacheSize).
	private static Vector[] prepared = { new Vector(), new Vector(), new Vector() };

	private static int[] cacheLimits = new int[3];

	public int loadMode;

	public Image[] images;

	private int width;

	private int[] palette;

	private byte[] pixels;

	private short[] frames;

	public void load() throws Exception {
		width = GameScreen.readShort();
		int height = GameScreen.readShort();
		palette = new int[GameScreen.readShort()];
		for (int i = 0; i < palette.length; ++i) {
			palette[i] = GameScreen.readInt();
		}
		pixels = new byte[width * height];
		GameScreen.readBytes(pixels);
		if (loadMode == 1) {
			int columns = width / 16;
			frames = new short[columns * (height / 16) * 4];
			for (int i = 0; i < frames.length; i += 4) {
				frames[i] = (short) (i / 4 % columns * 16);
				frames[i + 1] = (short) (i / 4 / columns * 16);
				frames[i + 2] = 16;
				frames[i + 3] = 16;
			}
		} else {
			frames = new short[GameScreen.readShort() * 4];
			for (int i = 0; i < frames.length; ++i) {
				frames[i] = GameScreen.readShort();
			}
		}
		// The array stays the same object for the Sprite's life, so a GlyphSet can hold it;
		// dropping and preparing only change its entries.
		images = new Image[frames.length / 4];
	}

	/**
	 * Makes the Images of frames first to last (-1: to the end) from the pixels, through the
	 * shared cachedData buffer, and counts the Sprite as prepared in its mode's cache.
	 */
	public void prepareImages(int first, int last) {
		if (last < 0) {
			last = images.length - 1;
		}
		for (int f = first; f <= last; ++f) {
			int x = frames[f * 4], y = frames[f * 4 + 1], w = frames[f * 4 + 2], h = frames[f * 4 + 3];
			if (cachedData == null || cachedData.length < w * h) {
				cachedData = new int[w * h];
			}
			for (int row = 0; row < h; ++row) {
				for (int col = 0; col < w; ++col) {
					cachedData[row * w + col] = palette[pixels[(y + row) * width + x + col] & 0xff];
				}
			}
			images[f] = Image.createRGBImage(cachedData, w, h, true);
		}
		Vector list = prepared[loadMode];
		list.removeElement(this);
		list.addElement(this);
		if (cacheLimits[loadMode] > 0 && list.size() > cacheLimits[loadMode]) {
			((Sprite) list.elementAt(0)).dropImages();
		}
	}

	/**
	 * At most n Sprites of the mode keep their Images, the most recently prepared; the others'
	 * are dropped until prepareImages makes them again. 0 drops them all.
	 */
	public static void setCacheSize(int mode, int n) {
		cacheLimits[mode] = n;
		Vector list = prepared[mode];
		while (list.size() > n) {
			((Sprite) list.elementAt(0)).dropImages();
		}
	}

	private void dropImages() {
		prepared[loadMode].removeElement(this);
		for (int i = 0; i < images.length; ++i) {
			images[i] = null;
		}
	}

	public void release() {
		dropImages();
		pixels = null;
		palette = null;
	}

	/**
	 * transform is one of javax.microedition.lcdui.game.Sprite's: 0 none, 2 mirrored. As a
	 * clip-drawn sprite, it leaves g clipped to the frame's place (every caller anchors the
	 * top-left), so whatever clip g had does not cut the frame: the level map is drawn on
	 * mapGraphics after the tiles left it clipped to one cell. A frame whose Image was dropped is
	 * not drawn.
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor) {
		Image image = images[frame];
		if (image != null) {
			g.setClip(x, y, image.getWidth(), image.getHeight());
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
		}
	}
}
