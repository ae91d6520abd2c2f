import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawable parts of one sprite slot, read from GameScreen's current stream. Format: byte slot
 * it draws from, short glyph count, per glyph six shorts (sx, sy, w, h: the region of the slot's
 * sheet; dx, dy: where its top-left lies from the drawing point), then byte animation count and
 * per animation byte length, byte ticks per frame and one glyph index byte per frame.
 */
public final class GlyphSet {
	public Image[] images;

	private short[] glyphs;

	public byte[][] animations;

	private int slot;

	public void load() throws Exception {
		slot = GameScreen.readByte();
		// A slot holding a Sprite has one frame, its whole sheet; otherwise its PNG is used.
		if (GameScreen.spriteAnims[slot] != null) {
			images = GameScreen.spriteAnims[slot].images;
		}
		glyphs = new short[GameScreen.readShort() * 6];
		for (int i = 0; i < glyphs.length; ++i) {
			glyphs[i] = GameScreen.readShort();
		}
		// Each animation is kept as ticks per frame followed by its glyph indices.
		animations = new byte[GameScreen.readByte()][];
		for (int i = 0; i < animations.length; ++i) {
			animations[i] = new byte[GameScreen.readByte() + 1];
			GameScreen.readBytes(animations[i]);
		}
	}

	public void draw(int glyph, int x, int y, boolean flip) {
		GameScreen.screenGraphics.setClip(0, 0, 176, 204);
		draw(GameScreen.screenGraphics, glyph, x, y, flip);
	}

	/**
	 * Keeps g's clip. A flipped glyph is mirrored about x, so its offset mirrors too.
	 */
	public void draw(Graphics g, int glyph, int x, int y, boolean flip) {
		Image sheet = images != null ? images[0] : GameScreen.spriteImages[slot];
		if (sheet == null) {
			return;
		}
		int i = glyph * 6;
		int w = glyphs[i + 2];
		g.drawRegion(sheet, glyphs[i], glyphs[i + 1], w, glyphs[i + 3], flip ? 2 : 0, flip ? x - glyphs[i + 4] - w : x + glyphs[i + 4], y + glyphs[i + 5], Graphics.TOP | Graphics.LEFT);
	}
}
