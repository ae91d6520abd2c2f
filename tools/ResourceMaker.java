// ResourceMaker: writes the game's resource files (t, c, ia, ib, aa, ab, m, l, s, st, sou, t1, y,
// t2, splash.png, logo.png) in the formats the loaders read. Art is flat placeholder boxes.
// Run from the project root: java tools/ResourceMaker.java src/main/resources
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

/**
 * main builds every file in one pass. The helpers only build byte arrays, and save() is the one
 * place that writes to disk, always under outputDir.
 */
public class ResourceMaker {
	// One palette for all sheets; 17.. = 4 themes x (sky, deco, ground top, ground, wall, platform)
	static final int[] PALETTE = { 0, 0xff000000, 0xffffffff, 0xff2050e0, 0xffffe000, 0xffe02020,
			0xff30a030, 0xff8020a0, 0xffffb000, 0xff80e0ff, 0xff40e080, 0xff804020, 0xff404040,
			0xffa0a0a0, 0xffff8000, 0xff602020, 0xffffc0a0,
			0xffa8d8f0, 0xff70a050, 0xffe8c060, 0xffc09040, 0xffa06030, 0xffd0a070,
			0xff8090b0, 0xff506080, 0xff707070, 0xff505050, 0xffa04030, 0xff909aa0,
			0xffb0e0a0, 0xff408040, 0xff50a030, 0xff604020, 0xff705030, 0xff80b050,
			0xff302838, 0xff484058, 0xff807060, 0xff504030, 0xff686070, 0xff907860 };
	/**
	 * Set at the start of main from the first argument; save() resolves every file name against
	 * it.
	 */
	static Path outputDir;

	/**
	 * An indexed-colour image: one byte per pixel, an index into PALETTE, stored row by row.
	 */
	static class Sheet {
		int width, height;
		byte[] pixels;

		Sheet(int width, int height) {
			this.width = width;
			this.height = height;
			pixels = new byte[width * height];
		}

		/**
		 * Boxes must lie inside the sheet: a column past the width lands in the next row, and a
		 * row past the height throws ArrayIndexOutOfBoundsException.
		 */
		Sheet box(int x, int y, int boxWidth, int boxHeight, int color) {
			for (int row = y; row < y + boxHeight; ++row) {
				for (int col = x; col < x + boxWidth; ++col) {
					pixels[row * width + col] = (byte) color;
				}
			}
			return this;
		}
	}

	/**
	 * A DataOutputStream over an in-memory buffer, so multi-byte values are big-endian. The
	 * helpers return this for chaining, and toBytes returns what has been written so far.
	 */
	static class ByteWriter extends DataOutputStream {
		ByteWriter() {
			super(new ByteArrayOutputStream());
		}

		/**
		 * Only the low 16 bits of each value are kept, so negatives such as -24 go out in two's
		 * complement.
		 */
		ByteWriter shorts(int... values) throws IOException {
			for (int value : values) {
				writeShort(value);
			}
			return this;
		}

		/**
		 * Only the low 8 bits are kept, so 0x86 and 255 each fit in one byte.
		 */
		ByteWriter bytes(int... values) throws IOException {
			for (int value : values) {
				writeByte(value);
			}
			return this;
		}

		ByteWriter ints(int... values) throws IOException {
			for (int value : values) {
				writeInt(value);
			}
			return this;
		}

		ByteWriter append(byte[] data) throws IOException {
			write(data);
			return this;
		}

		/**
		 * out is the ByteArrayOutputStream handed to super in the constructor, so the cast always
		 * holds.
		 */
		byte[] toBytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	/**
	 * Layout: width, height and palette size as shorts, each palette colour as an int, the pixel
	 * bytes, then, unless frames is null, a frame count and each frame's shorts. A 2 x 1 sheet
	 * with one 4-short frame takes 6 + 41 × 4 + 2 + 2 + 8 = 182 bytes.
	 */
	static byte[] sheetData(Sheet sheet, int[]... frames) throws IOException {
		ByteWriter out = new ByteWriter().shorts(sheet.width, sheet.height, PALETTE.length);
		out.ints(PALETTE).append(sheet.pixels);
		if (frames != null) {
			out.shorts(frames.length);
			for (int[] frame : frames) {
				out.shorts(frame);
			}
		}
		return out.toBytes();
	}

	/**
	 * The slot is prefixed by a 1 byte, while the loading set's slot uses a 0 byte followed by PNG
	 * data instead, so slots differ in that first byte and in what follows it.
	 */
	static byte[] imageSlot(Sheet sheet) throws IOException {
		byte[] data = sheetData(sheet, new int[] { 0, 0, sheet.width, sheet.height });
		return new ByteWriter().bytes(1).append(data).toBytes();
	}

	// animations: {ticks, glyph...}
	static byte[] glyphSet(int slot, int[][] glyphs, int[]... animations) throws IOException {
		// Each glyph is six shorts: source x, y, width and height, then two draw offsets such as
		// -6, -24. Each animation is written as its glyph count (length - 1), then its tick and
		// glyph bytes.
		ByteWriter out = new ByteWriter().bytes(slot).shorts(glyphs.length);
		for (int[] glyph : glyphs) {
			out.shorts(glyph);
		}
		out.bytes(animations.length);
		for (int[] animation : animations) {
			out.bytes(animation.length - 1).bytes(animation);
		}
		return out.toBytes();
	}

	// Chunk file: short count, int end offset per chunk, then the chunks
	static byte[] chunkFile(List<byte[]> chunks) throws IOException {
		// End offsets count from the first chunk, not from the file start. Chunks of 10 and 4
		// bytes give offsets 10 and 14, and the second chunk begins 2 + 2 × 4 + 10 = 20 bytes into
		// the file.
		ByteWriter out = new ByteWriter().shorts(chunks.size());
		int end = 0;
		for (byte[] chunk : chunks) {
			end += chunk.length;
			out.ints(end);
		}
		for (byte[] chunk : chunks) {
			out.append(chunk);
		}
		return out.toBytes();
	}

	/**
	 * Indices are expanded to ARGB for ImageIO; index 0 is colour 0, fully transparent.
	 */
	static byte[] png(Sheet sheet) throws IOException {
		BufferedImage image = new BufferedImage(sheet.width, sheet.height,
				BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < sheet.height; ++y) {
			for (int x = 0; x < sheet.width; ++x) {
				image.setRGB(x, y, PALETTE[sheet.pixels[y * sheet.width + x] & 255]);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	static void save(String name, byte[] data) throws IOException {
		Files.write(outputDir.resolve(name), data);
	}

	// Figure: head, torso (given colour, red when hurt), facing mark on the right, legs by pose
	static void figure(Sheet sheet, int x, int width, int height, int color, int pose) {
		// The head takes the top quarter, the torso the middle half and the legs the last quarter.
		// For 12 x 24, quarter is 6 and leg is 4, so the legs start at x 1 and 7 standing (pose
		// 0), 0 and 8 apart (pose 1), and both at 4 together (pose 2).
		int quarter = height / 4, leg = width / 3;
		sheet.box(x + 2, 0, width - 4, quarter, 16);
		sheet.box(x + 1, quarter, width - 2, height / 2, pose == 5 ? 5 : color);
		sheet.box(x + width - 4, quarter + 2, 3, 3, 4);
		// Pose 3 draws one flat bar instead of two legs. Pose 4 adds a 30 px bar past the right
		// edge, which is why the hero's pose 4 frame is 12 + 30 = 42 wide, and pose 6 adds a 4 px
		// one.
		if (pose == 3) {
			sheet.box(x + 2, 3 * quarter, width - 4, quarter / 2, 12);
		} else {
			int left = x + (pose == 1 ? 0 : pose == 2 ? leg : 1);
			int right = x + (pose == 1 ? width - leg : pose == 2 ? leg : width - 1 - leg);
			sheet.box(left, 3 * quarter, leg, quarter, 12);
			sheet.box(right, 3 * quarter, leg, quarter, 12);
		}
		if (pose == 4) {
			sheet.box(x + width, quarter + 1, 30, 3, 11);
		}
		if (pose == 6) {
			sheet.box(x + width, quarter + 1, 4, 3, 16);
		}
	}

	// Level table: platform A start/len, wall 1, pit column, wall 2, platform B start/len (columns)
	static final int[][] LEVELS = { { 14, 3, 22, 30, 38, 46, 4 }, { 12, 4, 24, 33, 40, 48, 3 },
			{ 16, 5, 25, 31, 42, 50, 4 }, { 13, 3, 21, 29, 37, 45, 5 },
			{ 15, 4, 23, 34, 41, 49, 3 }, { 12, 5, 22, 32, 44, 51, 4 },
			{ 14, 4, 26, 35, 43, 50, 5 }, { 16, 3, 24, 30, 39, 47, 4 },
			{ 13, 5, 22, 33, 41, 48, 3 }, { 15, 3, 25, 31, 40, 46, 5 },
			{ 12, 4, 23, 34, 42, 49, 4 }, { 14, 5, 24, 32, 40, 46, 3 } };

	/**
	 * Entries are id:text joined by '~'. main places each at its id in an 80-slot table and leaves
	 * gaps as empty strings, so ids must stay below 80, and no text may contain '~' or an ASCII
	 * ':' before its own colon.
	 */
	static final String TEXTS = "0:新游戏~1:继续游戏~2:帮助~3:关于~4:设置~5:退出"
			+ "~6:音乐~7:声音~8:继续~10:返回标题~11:重新开始本关"
			+ "~12:重新开始本关吗？~18:确定~19:选择~21:返回~22:是~24:否"
			+ "~25:下一页~26:更改~27:跳过~28:金币不足！"
			+ "~32:鞭影少年||出品：星火工作室|策划：阿明|程序：小林"
			+ "|美术：小美|音乐：阿乐||版本号 1.0||谢谢游玩！"
			+ "~35:返回标题画面吗？~36:花5金币从|记录点重来？"
			+ "~37:金币不足5枚，|只能返回标题。"
			+ "~40:提示：多买药水，闯关更轻松。"
			+ "~42:提示：打不过就去商店升级鞭子。~43:按任意键"
			+ "~44:按2键跳起，可以跳上高台。"
			+ "~45:坑很宽，连按两下跑起来再跳！"
			+ "~46:碰到旗子就会保存记录点。"
			+ "~47:按1键扔飞刀，远处的敌人也能打。"
			+ "~48:生命不多时按3键喝药水。~49:按左软键进入商店升级。"
			+ "~50:敌人会追你，先下手为强！~51:金币可以在商店里买道具。"
			+ "~52:城里的坏蛋更凶了，小心！~53:森林里路窄，看准了再跳。"
			+ "~54:洞里很黑，注意脚下的坑。~55:黑风帮老大就在前面！"
			+ "~56:记录点已保存~61:4/← 6/→ 走路|连按两下奔跑|2/↑ 跳跃"
			+ "|5/OK 挥鞭子|1 扔飞刀|3 喝药水|左软键 商店|右软键 菜单"
			+ "~62:打败黑风帮，|夺回村里的宝物！|走到每关尽头的"
			+ "|大门就能过关。|最后一关要打败|黑风帮老大。|金币可在商店"
			+ "|升级能力。~63:商店规则：|每次花5金币。|生命上限最多8格"
			+ "|鞭子威力最多5级|飞刀、药水随时|都可以买。|左右键增减，"
			+ "|右软键确认。~70:沙漠里藏着黑风帮的探子。"
			+ "~71:挥鞭吧，勇敢的少年！~72:金币能换来更强的鞭子。"
			+ "~73:城里的路可不好走。~74:森林深处传来怪声。"
			+ "~75:记录点能救你一命。~76:山洞就是黑风帮的老窝。"
			+ "~77:宝物就在眼前了！~78:已有存档，要覆盖吗？~79:更多游戏";
	/**
	 * Row 0 is empty because chunk 0 of /t holds the text table; rows 1..5 become chunks 1..5.
	 */
	static final String[][] DIALOGS = { {},
			{ "村长：小虎，黑风帮抢走了|村里的宝物！",
					"小虎：别担心，我这就去追！",
					"按下键继续，其他键跳过。",
					"村长：带上这条鞭子，一路小心！" },
			{ "小虎：这就是城里了，|黑风帮的人一定躲在附近。",
					"小虎：得快点找到他们！" },
			{ "小虎穿过了大沙漠。", "探子：饶命！老大去城里了！",
					"小虎：好，那就进城！" },
			{ "城里的坏蛋被打跑了，", "他们逃进了森林。",
					"小虎：想跑？没那么容易！" },
			{ "森林尽头有个山洞。", "猎人：黑风帮就在洞里！",
					"小虎：宝物一定在里面！" } };

	// MIDI file, format 0; note chars are MIDI note numbers
	static byte[] midi(int program, int tempo, int noteLength, String notes) throws IOException {
		// The track opens with a set-tempo meta event (microseconds per quarter note in 3 bytes)
		// and a program change on channel 0, both at delta 0.
		ByteWriter track = new ByteWriter().bytes(0, 0xff, 0x51, 3, tempo >> 16, tempo >> 8, tempo);
		track.bytes(0, 0xc0, program);
		// Each note is a note-on at velocity 100, then a note-off after noteLength ticks. Lengths
		// over 127 take a two-byte delta, so 192 becomes 0x81, 0x40; only lengths up to 16383 fit
		// this form.
		for (char note : notes.toCharArray()) {
			track.bytes(0, 0x90, note, 100);
			if (noteLength > 127) {
				track.bytes(0x80 | noteLength >> 7);
			}
			track.bytes(noteLength & 127, 0x80, note, 0);
		}
		byte[] events = track.bytes(0, 0xff, 0x2f, 0).toBytes();
		// Header length 6, format 0, one track, 96 ticks per quarter, so a length of 48 is an
		// eighth note.
		ByteWriter out = new ByteWriter().append("MThd".getBytes()).ints(6).shorts(0, 1, 96);
		return out.append("MTrk".getBytes()).ints(events.length).append(events).toBytes();
	}

	public static void main(String[] args) throws Exception {
		outputDir = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
		Files.createDirectories(outputDir);

		// /t
		String[] textTable = new String[80];
		Arrays.fill(textTable, "");
		// A later entry with the same id replaces an earlier one, and an id of 80 or more throws
		// here.
		for (String entry : TEXTS.split("~")) {
			int colon = entry.indexOf(':');
			textTable[Integer.parseInt(entry.substring(0, colon))] = entry.substring(colon + 1);
		}
		List<byte[]> chunks = new ArrayList<>();
		// Each chunk is a short line count followed by the lines in writeUTF form, a 2-byte length
		// and modified UTF-8.
		for (int k = 0; k < 6; ++k) {
			String[] lines = k == 0 ? textTable : DIALOGS[k];
			ByteWriter out = new ByteWriter().shorts(lines.length);
			for (String line : lines) {
				out.writeUTF(line);
			}
			chunks.add(out.toBytes());
		}
		save("t", chunkFile(chunks));

		// /c: sprite counts, sprite type and mask per level, glyph tables, body/hit/attack boxes
		ByteWriter out = new ByteWriter().bytes(7, 5, 12, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		for (int k = 0; k < 12; ++k) {
			out.ints(k == 11 ? 0x60 : 0x20);
		}
		// Each of the 45 types gets a glyph set id (4 unless set below), a box number and a flags
		// byte; Arrays.copyOf pads the short tables with zeros up to 45.
		byte[] glyphIds = new byte[45];
		Arrays.fill(glyphIds, (byte) 4);
		glyphIds[0] = 0;
		glyphIds[1] = 1;
		glyphIds[2] = 2;
		glyphIds[3] = 5;
		glyphIds[4] = 6;
		glyphIds[44] = 3;
		byte[] typeBoxNumbers =
				Arrays.copyOf(new byte[] { 0, 0, 0, 1, 2, 3, 3, 3, 3, 4, 6, 3, 5, 3, 7 }, 45);
		byte[] typeFlags = Arrays.copyOf(new byte[] { 4, 0, 0, 0x10, 0x10 }, 45);
		out.bytes(45).append(glyphIds).append(typeBoxNumbers).append(typeFlags);
		// Boxes are runs of shorts such as -6, -24, 6, 0, which match the 12 x 24 hero frame drawn
		// at offset -6, -24; the zero arrays fill the remaining entries.
		out.shorts(0, -6, -24, 6, 0, -7, -20, 7, 0, -12, -32, 12, 0, -5, -10, 5, 0, -10, -32, 10, 0,
				-4, -24, 4, 0, -4, -8, 4, 0, -6, -24, 6, 0);
		out.shorts(0, -5, -24, 5, 0, -6, -20, 6, 0, -11, -32, 11, 0).shorts(new int[52]);
		out.shorts(0, 0, -18, 36, -10).shorts(new int[60]);
		save("c", out.toBytes());

		// slot 0 hero: poses 0-3,5,6 are 12x24, whip pose 4 is 42 wide
		Sheet sheet = new Sheet(114, 24);
		// Each pose's column in the sheet; pose 4 comes last at 72 because its 42 px frame then
		// ends at 114, the sheet width.
		int[] heroX = { 0, 12, 24, 36, 72, 48, 60 };
		for (int pose = 0; pose < 7; ++pose) {
			figure(sheet, heroX[pose], 12, 24, 3, pose);
		}
		List<byte[]> sharedImages = new ArrayList<>(), sharedSets = new ArrayList<>();
		sharedImages.add(imageSlot(sheet));
		// Glyph k shows pose k % 7, so for example glyph 11 repeats the wide pose 4 frame.
		int[][] glyphs = new int[81][];
		for (int k = 0; k < 81; ++k) {
			glyphs[k] = new int[] { heroX[k % 7], 0, k % 7 == 4 ? 42 : 12, 24, -6, -24 };
		}
		// Each animation is {ticks, glyphs...}, so {2, 1, 2} alternates glyphs 1 and 2, and {4, 0}
		// holds glyph 0.
		sharedSets.add(glyphSet(0, glyphs, new int[][] { { 4, 0 }, { 4, 0 }, { 2, 1, 2 },
				{ 1, 1, 2 }, { 4, 3 }, { 4, 4 }, { 4, 5 }, { 4, 6 } }));

		// slot 1 loading set (PNG): frame border, progress bar, shop panel
		sheet = new Sheet(344, 210).box(0, 0, 176, 204, 13).box(4, 4, 168, 196, 0)
				.box(0, 204, 176, 6, 4).box(176, 0, 168, 184, 13).box(178, 2, 164, 180, 12);
		// Slot 1 alone is stored as a 0 byte followed by PNG bytes.
		sharedImages.add(new ByteWriter().bytes(0).append(png(sheet)).toBytes());
		// Glyph 1 is the 6 px bar on row 204 and glyph 2 the 168 x 184 panel. Offsets of about
		// minus half the size centre each one, such as -88, -102 for 176 x 204.
		sharedSets.add(glyphSet(1, new int[][] { { 0, 0, 176, 204, -88, -102 },
				{ 0, 204, 176, 6, -88, 88 }, { 176, 0, 168, 184, -84, -92 } }));

		// slot 2 HUD
		// frame: the top band under the hearts and the icon panel under the digits,
		// transparent between
		sheet = new Sheet(176, 117).box(0, 60, 176, 16, 12).box(124, 69, 46, 48, 12)
				.box(126, 72, 14, 9, 8).box(126, 89, 14, 9, 9).box(126, 106, 14, 9, 10);
		// digits 0-9: seven segments as x, y, w, h, and the segments each digit lights
		int[][] segments = { { 0, 0, 7, 1 }, { 5, 0, 2, 5 }, { 5, 4, 2, 5 }, { 0, 8, 7, 1 },
				{ 0, 4, 2, 5 }, { 0, 0, 2, 5 }, { 0, 4, 7, 1 } };
		// Bit k of an entry lights segments[k]: 0x3f lights segments 0..5 for the digit 0, and 6
		// (bits 1 and 2) only the two right-hand segments for 1.
		int[] digitSegments = { 0x3f, 6, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 7, 0x7f, 0x6f };
		glyphs = new int[35][];
		for (int digit = 0; digit < 10; ++digit) {
			for (int k = 0; k < 7; ++k) {
				if ((digitSegments[digit] >> k & 1) != 0) {
					int[] segment = segments[k];
					sheet.box(48 + 8 * digit + segment[0], segment[1], segment[2], segment[3], 2);
				}
			}
			// Digits take glyphs 1..10, each 7 x 9 at x 48 + 8 × digit with no offset, so digit 3
			// starts at x 72.
			glyphs[1 + digit] = new int[] { 48 + 8 * digit, 0, 7, 9, 0, 0 };
		}
		// Eight hearts per row every 8 px, dark colour 15 from x 0 and red 5 from x 64. Glyphs 13
		// and 18 each take a whole 64 px row at offset -60, which puts them at x 28 when drawn at
		// 88.
		for (int k = 0; k < 8; ++k) {
			sheet.box(8 * k, 52, 7, 7, 15).box(64 + 8 * k, 52, 7, 7, 5);
		}
		// A triangle: column 103 + k covers 2k + 1 rows centred on row 14, growing from 1 row to
		// 9.
		for (int k = 0; k < 5; ++k) {
			sheet.box(103 + k, 14 - k, 1, 2 * k + 1, 4);
		}
		sheet.box(0, 48, 176, 4, 5).box(128, 55, 30, 3, 13).box(128, 52, 8, 8, 8)
				.box(48, 10, 12, 12, 9).box(61, 10, 12, 12, 8).box(74, 10, 12, 12, 10)
				.box(87, 10, 7, 8, 5).box(95, 10, 7, 8, 13).box(96, 11, 5, 6, 12)
				.box(109, 10, 2, 2, 13);
		// Unset entries get a 2 x 2 box, so no glyph is null when glyphSet writes it.
		for (int k = 0; k < 35; ++k) {
			if (glyphs[k] == null) {
				glyphs[k] = new int[] { 109, 10, 2, 2, 0, 0 };
			}
		}
		// The frame glyph covers rows 60..116, both panels of the sheet, centred like the loading
		// frame.
		glyphs[0] = new int[] { 0, 60, 176, 57, -88, -102 };
		glyphs[12] = new int[] { 0, 48, 176, 4, -88, -82 };
		glyphs[13] = new int[] { 0, 52, 64, 7, -60, -98 };
		glyphs[18] = new int[] { 64, 52, 64, 7, -60, -98 };
		glyphs[21] = new int[] { 128, 52, 30, 8, -15, -8 };
		glyphs[27] = new int[] { 48, 10, 12, 12, -14, -2 };
		glyphs[31] = new int[] { 61, 10, 12, 12, -14, -2 };
		glyphs[34] = new int[] { 74, 10, 12, 12, -14, -2 };
		glyphs[29] = new int[] { 87, 10, 7, 8, 0, 0 };
		glyphs[30] = new int[] { 95, 10, 7, 8, 0, 0 };
		glyphs[32] = new int[] { 103, 10, 5, 9, -5, -4 };
		sharedImages.add(imageSlot(sheet));
		sharedSets.add(glyphSet(2, glyphs));

		// slot 3 captions: 8 banners 140x24 above the hero of the loading screen
		sheet = new Sheet(280, 96);
		// Banner k sits at x (k % 2) × 140 and y (k / 2) × 24, with a marker square 16 px further
		// right for each banner.
		int[] bannerColors = { 17, 23, 29, 35, 8, 9, 14, 7 };
		for (int k = 0; k < 8; ++k) {
			int x = k % 2 * 140, y = k / 2 * 24;
			sheet.box(x, y, 140, 24, bannerColors[k]).box(x, y + 20, 140, 4, 12)
					.box(x + 4 + 16 * k, y + 6, 12, 12, 3);
		}
		glyphs = new int[50][];
		for (int k = 0; k < 50; ++k) {
			// Glyphs 0..41 all show banner 0, and glyphs 42..49 show banners 0..7 in turn.
			int banner = k < 42 ? 0 : k - 42;
			glyphs[k] = new int[] { banner % 2 * 140, banner / 2 * 24, 140, 24, -70, -82 };
		}
		sharedImages.add(imageSlot(sheet));
		sharedSets.add(glyphSet(3, glyphs));

		// slot 4 objects: gold, heart, item 1, item 2, door, thrown weapon, flag, scene actor
		sheet = new Sheet(88, 32).box(0, 0, 10, 10, 8).box(3, 3, 4, 4, 4).box(10, 0, 10, 10, 5)
				.box(20, 0, 10, 10, 9).box(22, 4, 6, 2, 13).box(30, 0, 10, 10, 10)
				.box(33, 0, 4, 3, 2).box(40, 0, 20, 32, 11).box(43, 3, 14, 29, 1)
				.box(60, 3, 6, 2, 13).box(66, 1, 2, 6, 2).box(68, 0, 2, 24, 13).box(70, 0, 6, 6, 5);
		figure(sheet, 76, 12, 24, 14, 0);
		// Each object glyph uses offsets -width/2, -height, so its point is the bottom centre; the
		// 20 x 32 door draws from 10 px left of and 32 px above that point.
		int[] objectX = { 0, 10, 20, 30, 40, 60, 68, 76 };
		int[] objectWidths = { 10, 10, 10, 10, 20, 8, 8, 12 };
		int[] objectHeights = { 10, 10, 10, 10, 32, 8, 24, 24 };
		glyphs = new int[8][];
		int[][] animations = new int[8][];
		for (int k = 0; k < 8; ++k) {
			int width = objectWidths[k], height = objectHeights[k];
			glyphs[k] = new int[] { objectX[k], 0, width, height, -width / 2, -height };
			// Every object gets a one-glyph animation {4, k} of its own glyph.
			animations[k] = new int[] { 4, k };
		}
		sharedImages.add(imageSlot(sheet));
		sharedSets.add(glyphSet(4, glyphs, animations));
		save("ia", chunkFile(sharedImages));
		save("aa", chunkFile(sharedSets));

		// slots 5 enemy, 6 boss
		List<byte[]> enemyImages = new ArrayList<>(), enemySets = new ArrayList<>();
		int[] enemyPoses = { 1, 2, 5 };
		// Two sets, 14 x 20 for slot 5 and 24 x 32 for slot 6, each with three frames: poses 1 and
		// 2 animated as {3, 0, 1}, and the red pose 5 as {4, 2}.
		for (int k = 0; k < 2; ++k) {
			int width = k == 0 ? 14 : 24, height = k == 0 ? 20 : 32;
			sheet = new Sheet(3 * width, height);
			glyphs = new int[3][];
			for (int frame = 0; frame < 3; ++frame) {
				figure(sheet, frame * width, width, height, 6 + k, enemyPoses[frame]);
				glyphs[frame] = new int[] { frame * width, 0, width, height, -width / 2, -height };
			}
			enemyImages.add(imageSlot(sheet));
			enemySets.add(glyphSet(5 + k, glyphs, new int[] { 3, 0, 1 }, new int[] { 4, 2 }));
		}
		save("ib", chunkFile(enemyImages));
		save("ab", chunkFile(enemySets));

		// /l tile sheets per theme
		chunks = new ArrayList<>();
		for (int theme = 0; theme < 4; ++theme) {
			// Each theme takes six palette entries from 17 + 6 × theme, in the order listed at
			// PALETTE.
			int sky = 17 + 6 * theme;
			sheet = new Sheet(128, 16).box(0, 0, 32, 16, sky).box(22, 4, 4, 12, sky + 1)
					.box(18, 8, 12, 3, sky + 1).box(32, 0, 32, 16, sky + 3)
					.box(32, 0, 16, 4, sky + 2).box(64, 0, 16, 16, sky + 4)
					.box(64, 7, 16, 2, sky + 3).box(80, 0, 28, 16, sky + 5)
					.box(80, 0, 28, 3, sky + 2).box(108, 4, 4, 8, sky + 5);
			// The cast selects the varargs overload with a null array, so these sheets carry no
			// frame table.
			chunks.add(sheetData(sheet, (int[][]) null));
		}
		save("l", chunkFile(chunks));

		// /m maps and /s objects
		List<byte[]> maps = new ArrayList<>(), objects = new ArrayList<>();
		for (int level = 0; level < 12; ++level) {
			int[] layout = LEVELS[level];
			// Three 64 x 14 layers: layer 1 holds the solid tiles with 127 for empty, and layer 2
			// is set to 3 wherever layer 1 is filled and -1 elsewhere.
			byte[][] layers = new byte[3][64 * 14];
			Arrays.fill(layers[1], (byte) 127);
			Arrays.fill(layers[2], (byte) -1);
			for (int x = 0; x < 64; ++x) {
				layers[0][11 * 64 + x] = (byte) (x % 6 == 3 ? 1 : 0);
				layers[0][3 * 64 + x] = (byte) (x % 9 == 5 ? 1 : 0);
				// Rows 12 and 13 are ground except the two pit columns; for level index 1 (pit
				// column 33) that is x 528..559.
				if (x != layout[3] && x != layout[3] + 1) {
					layers[1][12 * 64 + x] = 2;
					layers[1][13 * 64 + x] = 3;
				}
			}
			// Walls stand two tiles high, rows 10 and 11, at columns layout[2] and layout[4].
			for (int row = 10; row < 12; ++row) {
				layers[1][row * 64 + layout[2]] = 4;
				layers[1][row * 64 + layout[4]] = 4;
			}
			// Platforms lie on row 10, with 0x86 at the start, 6 at the end and 5 between; a
			// platform one tile long gets 0x86.
			for (int platform = 0; platform < 2; ++platform) {
				int start = layout[platform * 5], end = start + layout[platform * 5 + 1] - 1;
				for (int x = start; x <= end; ++x) {
					layers[1][10 * 64 + x] = (byte) (x == start ? 0x86 : x == end ? 6 : 5);
				}
			}
			for (int k = 0; k < 64 * 14; ++k) {
				if (layers[1][k] != 127) {
					layers[2][k] = 3;
				}
			}
			// Per layer: a byte (level / 3 for layers 0 and 1, one of the four /l sheets, and -1
			// for layer 2), width 64, height 14, 12 zero bytes, then 896 tile bytes.
			out = new ByteWriter().bytes(0, 3);
			for (int k = 0; k < 3; ++k) {
				out.bytes(k < 2 ? level / 3 : -1).shorts(64, 14).append(new byte[12]);
				out.append(layers[k]);
			}
			maps.add(out.toBytes());

			// A record is ten shorts plus extras: type, a value, a glyph in the objects set (0
			// gold, 1 heart, 2 or 3 item, 4 door, 6 flag, 7 scene actor), three zeros, then left,
			// top, right and bottom.
			List<int[]> records = new ArrayList<>();
			records.add(new int[] { 0, 12, 0, 0, 0, 0, 34, 168, 46, 192 });
			if (level == 0 || level == 3) {
				records.add(new int[] { 13, 8, 0, 0, 0, 0, 80, 144, 112, 192, level == 0 ? 0 : 2 });
			}
			if (level == 0) {
				records.add(new int[] { 14, 0, 7, 0, 0, 0, 144, 168, 156, 192 });
			}
			// The tip zone starts four columns before the first wall and is 32 px wide, and its
			// extra is text id 44 + level, so index 1 shows 45.
			int tipX = (layout[2] - 4) * 16;
			records.add(new int[] { 11, 24, 0, 0, 0, 0, tipX, 144, tipX + 32, 192, 44 + level });
			// Enemies stand between wall 1 and the pit, between wall 2 and platform B, and, from
			// index 3 on, on the middle of platform B at y 160. For index 1: (24 + 33) / 2 × 16 +
			// 8 = 456.
			int[] enemyX = { (layout[2] + layout[3]) / 2 * 16 + 8,
					(layout[4] + layout[5]) / 2 * 16 + 8, (layout[5] + layout[6] / 2) * 16 + 8 };
			for (int k = 0; k < (level < 3 ? 2 : 3); ++k) {
				int x = enemyX[k], y = k < 2 ? 192 : 160;
				// Each box spans 14 x 20 above the foot point, the enemy frame size.
				records.add(new int[] { 3, 8, 0, 0, 0, 0, x - 7, y - 20, x + 7, y, 3, 10 });
			}
			// Gold sits over platform A, a heart over platform B's last column, the item two
			// columns before wall 2 (type 7 or 8 by level parity) and the flag four columns past
			// the pit; for index 1 the item is at 616 and the flag at 600.
			int x = (layout[0] + layout[1] / 2) * 16 + 8;
			records.add(new int[] { 5, 8, 0, 0, 0, 0, x - 5, 150, x + 5, 160, 10 });
			x = (layout[5] + layout[6] - 1) * 16 + 8;
			records.add(new int[] { 6, 8, 1, 0, 0, 0, x - 5, 150, x + 5, 160 });
			x = (layout[4] - 2) * 16 + 8;
			int item = level % 2;
			records.add(new int[] { 7 + item, 8, 2 + item, 0, 0, 0, x - 5, 182, x + 5, 192 });
			x = (layout[3] + 4) * 16 + 8;
			records.add(new int[] { 12, 8, 6, 0, 0, 0, x - 4, 168, x + 4, 192 });
			// The last level has no exit; a type 4 boss record at 892..916 with extras 12 and 50
			// takes its place.
			if (level == 11) {
				records.add(new int[] { 4, 8, 0, 0, 0, 0, 892, 160, 916, 192, 12, 50 });
			} else {
				records.add(new int[] { 9, 8, 4, 0, 0, 0, 970, 160, 990, 192 });
			}
			// The total counts only the shorts, 2 bytes each, not the extra-count byte written
			// before each record.
			int recordBytes = 0;
			for (int[] record : records) {
				recordBytes += record.length * 2;
			}
			// Header: an int 0, then the shorts 0, 0, record count and byte total; each record is
			// prefixed by its number of extras, length - 10.
			out = new ByteWriter().ints(0).shorts(0, 0, records.size(), recordBytes);
			for (int[] record : records) {
				out.bytes(record.length - 10).shorts(record);
			}
			// The byte after the short is the number of script() blocks that follow: 3 on level 0,
			// 1 on level 3, and none elsewhere.
			out.shorts(0);
			if (level == 0) {
				out.bytes(1).shorts(194).bytes(3);
				script(out, 1, 2, 12, -1, 0, 0, 2, 2, 24, 0, 0, 0, 0, 2, 1, -2, 0, 0, 0,
						2, 24, 1, 0, 0, 0, 2, 1, -2, 0, 0, 0, 3, 0, 2, 0, 0, 0,
						2, 24, 3, 0, 0, 1, 2, 8, -2, 0, 0, 0);
				// Scripts name records by their index in this level's list: 0 the hero, 1 the zone
				// and 2 the scene actor. The scene test sees the hero move 12 px and the actor 16
				// px left, matching the 12 and 16 in these steps.
				script(out, 0, 4, 12, -1, 1, 0, 0, 2, 200, -1, 0, 0, 0);
				script(out, 2, 2, 20, -1, 0, 0, 0, 4, 16, -1, -1, 0, 0, 2, 200, -1, 0, 0, 0);
			} else if (level == 3) {
				out.bytes(1).shorts(72).bytes(1);
				script(out, 1, 2, 4, -1, 0, 0, 0, 2, 30, 0, 0, 0, 0, 2, 30, 1, 0, 0, 0,
						2, 6, -2, 0, 0, 0);
			} else {
				out.bytes(0);
			}
			// The first byte is 1 on level 0 and 2 on level 3, the two levels with scenes. The
			// second picks the /st chunk shown after the level (0 after index 2, 1 after 5, 2
			// after 8, otherwise -1).
			out.bytes(level == 0 ? 1 : level == 3 ? 2 : -1,
					level == 2 ? 0 : level == 5 ? 1 : level == 8 ? 2 : -1);
			objects.add(out.toBytes());
		}
		save("m", chunkFile(maps));
		save("s", chunkFile(objects));

		// /st: dialog set, entries (type, text id); a story line is cut every 19 characters, so
		// each line fits on one: at most 11 characters for type 1 (drawn from x 38), 13 for type 2
		save("st", chunkFile(List.of(
				new ByteWriter().bytes(3).shorts(3).bytes(1, 0, 2, 1, 2, 2).toBytes(),
				new ByteWriter().bytes(4).shorts(3).bytes(1, 0, 1, 1, 2, 2).toBytes(),
				new ByteWriter().bytes(5).shorts(3).bytes(1, 0, 2, 1, 2, 2).toBytes())));

		// /sou: title, 3 level themes, lost a life, level won
		save("sou", chunkFile(List.of(
				midi(0, 500000, 48, "<@CH@CHLJHCE@C"),
				midi(105, 450000, 48, "EHLJHEC@ACEHEC"),
				midi(80, 400000, 48, "<<C<>>E>@@H@CEGH"),
				midi(73, 550000, 48, "9<@<9<@C@<97"),
				midi(0, 700000, 192, "C@<7"),
				midi(56, 400000, 48, "<@C<@CHH"))));

		// title art
		sheet = new Sheet(170, 50).box(0, 0, 60, 40, 3).box(60, 0, 40, 30, 5).box(100, 0, 50, 50, 6)
				.box(150, 0, 20, 10, 4);
		save("t1", sheetData(sheet, new int[][] { { 0, 0, 60, 40 }, { 60, 0, 40, 30 },
				{ 100, 0, 50, 50 }, { 150, 0, 20, 10 } }));
		// Four 51 px bands in colours 20 + 6k fill rows 0..203; the first two frames split them
		// into 104 and 100 px parts.
		sheet = new Sheet(176, 216);
		for (int k = 0; k < 4; ++k) {
			sheet.box(0, 51 * k, 176, 51, 20 + 6 * k);
		}
		sheet.box(0, 204, 10, 12, 5).box(10, 204, 10, 12, 4).box(20, 204, 8, 8, 2)
				.box(28, 204, 10, 4, 1);
		save("y", sheetData(sheet, new int[][] { { 0, 0, 176, 104 }, { 0, 104, 176, 100 },
				{ 0, 204, 10, 12 }, { 10, 204, 10, 12 }, { 20, 204, 8, 8 }, { 28, 204, 10, 4 } }));
		save("t2", sheetData(new Sheet(32, 32).box(0, 0, 32, 32, 7), new int[] { 0, 0, 32, 32 }));
		save("splash.png", png(new Sheet(176, 300).box(0, 0, 176, 185, 17).box(0, 185, 176, 115, 20)
				.box(0, 185, 176, 4, 19).box(28, 40, 120, 40, 5).box(32, 44, 112, 32, 4)));
		save("logo.png", png(new Sheet(120, 40).box(0, 0, 120, 40, 3).box(4, 4, 112, 32, 9)));
	}

	// Scripted actor: object index, step count, then 6 bytes per step (+2 zero bytes)
	static void script(ByteWriter out, int object, int... steps) throws IOException {
		// steps must come in whole groups of six, and each group is written as its six bytes plus
		// two zero bytes, 8 per step; level 3's 24 values make four steps, 32 bytes.
		out.shorts(object).bytes(steps.length / 6);
		for (int k = 0; k < steps.length; k += 6) {
			out.bytes(Arrays.copyOfRange(steps, k, k + 6)).bytes(0, 0);
		}
	}
}
