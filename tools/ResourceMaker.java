// ResourceMaker: writes the game's resource files (t, c, ia, ib, aa, ab, m, l, s, st, sou, t1, y,
// t2, splash.png, logo.png) in the formats the loaders read. Art is flat placeholder boxes.
// Run from the project root: java tools/ResourceMaker.java src/main/resources
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

public class ResourceMaker {
	// One palette for every sheet; 17.. = 4 themes x (sky, deco, ground top, ground, wall, platform)
	static final int[] P = { 0, 0xff000000, 0xffffffff, 0xff2050e0, 0xffffe000, 0xffe02020, 0xff30a030,
			0xff8020a0, 0xffffb000, 0xff80e0ff, 0xff40e080, 0xff804020, 0xff404040, 0xffa0a0a0, 0xffff8000,
			0xff602020, 0xffffc0a0,
			0xffa8d8f0, 0xff70a050, 0xffe8c060, 0xffc09040, 0xffa06030, 0xffd0a070,
			0xff8090b0, 0xff506080, 0xff707070, 0xff505050, 0xffa04030, 0xff909aa0,
			0xffb0e0a0, 0xff408040, 0xff50a030, 0xff604020, 0xff705030, 0xff80b050,
			0xff302838, 0xff484058, 0xff807060, 0xff504030, 0xff686070, 0xff907860 };
	static Path dir;

	static class S {
		int w, h;
		byte[] b;
		S(int w, int h) { this.w = w; this.h = h; b = new byte[w * h]; }
		S box(int x, int y, int bw, int bh, int c) {
			for (int j = y; j < y + bh; j++) for (int i = x; i < x + bw; i++) b[j * w + i] = (byte) c;
			return this;
		}
	}

	static class O extends DataOutputStream {
		O() { super(new ByteArrayOutputStream()); }
		O s(int... v) throws IOException { for (int x : v) writeShort(x); return this; }
		O y(int... v) throws IOException { for (int x : v) writeByte(x); return this; }
		O i(int... v) throws IOException { for (int x : v) writeInt(x); return this; }
		O a(byte[] d) throws IOException { write(d); return this; }
		byte[] b() { return ((ByteArrayOutputStream) out).toByteArray(); }
	}

	static byte[] spr(S s, int[]... fr) throws IOException {
		O o = new O().s(s.w, s.h, P.length).i(P).a(s.b);
		if (fr != null) { o.s(fr.length); for (int[] f : fr) o.s(f); }
		return o.b();
	}

	static byte[] slot(S s) throws IOException { return new O().y(1).a(spr(s, new int[] { 0, 0, s.w, s.h })).b(); }

	// anims: {ticks, glyph...}
	static byte[] gs(int slot, int[][] g, int[]... an) throws IOException {
		O o = new O().y(slot).s(g.length);
		for (int[] x : g) o.s(x);
		o.y(an.length);
		for (int[] a : an) { o.y(a.length - 1, a[0]); for (int k = 1; k < a.length; k++) o.y(a[k]); }
		return o.b();
	}

	static byte[] ct(List<byte[]> c) throws IOException {
		O o = new O().s(c.size());
		int e = 0;
		for (byte[] x : c) o.i(e += x.length);
		for (byte[] x : c) o.a(x);
		return o.b();
	}

	static byte[] png(S s) throws IOException {
		BufferedImage im = new BufferedImage(s.w, s.h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < s.h; y++) for (int x = 0; x < s.w; x++) im.setRGB(x, y, P[s.b[y * s.w + x] & 255]);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		return o.toByteArray();
	}

	static void put(String n, byte[] d) throws IOException { Files.write(dir.resolve(n), d); }

	// Figure: head, torso (colour c, red when hurt), facing mark on the right, legs by pose
	static void fig(S s, int x, int w, int h, int c, int p) {
		int q = h / 4, l = w / 3;
		s.box(x + 2, 0, w - 4, q, 16).box(x + 1, q, w - 2, h / 2, p == 5 ? 5 : c).box(x + w - 4, q + 2, 3, 3, 4);
		if (p == 3) s.box(x + 2, 3 * q, w - 4, q / 2, 12);
		else s.box(x + (p == 1 ? 0 : p == 2 ? l : 1), 3 * q, l, q, 12).box(x + (p == 1 ? w - l : p == 2 ? l : w - 1 - l), 3 * q, l, q, 12);
		if (p == 4) s.box(x + w, q + 1, 30, 3, 11);
		if (p == 6) s.box(x + w, q + 1, 4, 3, 16);
	}

	static <T> List<T> L() { return new ArrayList<>(); }

	// Level table: platform A start/len, wall 1, pit column, wall 2, platform B start/len (columns)
	static final int[][] LV = { { 14, 3, 22, 30, 38, 46, 4 }, { 12, 4, 24, 33, 40, 48, 3 }, { 16, 5, 25, 31, 42, 50, 4 },
			{ 13, 3, 21, 29, 37, 45, 5 }, { 15, 4, 23, 34, 41, 49, 3 }, { 12, 5, 22, 32, 44, 51, 4 },
			{ 14, 4, 26, 35, 43, 50, 5 }, { 16, 3, 24, 30, 39, 47, 4 }, { 13, 5, 22, 33, 41, 48, 3 },
			{ 15, 3, 25, 31, 40, 46, 5 }, { 12, 4, 23, 34, 42, 49, 4 }, { 14, 5, 24, 32, 40, 46, 3 } };

	static final String TX = "0:新游戏~1:继续游戏~2:帮助~3:关于~4:设置~5:退出~6:音乐~7:声音~8:继续~10:返回标题~11:重新开始本关"
			+ "~12:重新开始本关吗？~18:确定~19:选择~21:返回~22:是~24:否~25:下一页~26:更改~27:跳过~28:金币不足！"
			+ "~32:鞭影少年||出品：星火工作室|策划：阿明|程序：小林|美术：小美|音乐：阿乐||版本号 1.0||谢谢游玩！"
			+ "~35:返回标题画面吗？~36:花5金币从|记录点重来？~37:金币不足5枚，|只能返回标题。~40:提示：多买药水，闯关更轻松。"
			+ "~42:提示：打不过就去商店升级鞭子。~43:按任意键~44:按2键跳起，可以跳上高台。~45:坑很宽，连按两下跑起来再跳！"
			+ "~46:碰到旗子就会保存记录点。~47:按1键扔飞刀，远处的敌人也能打。~48:生命不多时按3键喝药水。~49:按左软键进入商店升级。"
			+ "~50:敌人会追你，先下手为强！~51:金币可以在商店里买道具。~52:城里的坏蛋更凶了，小心！~53:森林里路窄，看准了再跳。"
			+ "~54:洞里很黑，注意脚下的坑。~55:黑风帮老大就在前面！~56:记录点已保存"
			+ "~61:4/← 6/→ 走路|连按两下奔跑|2/↑ 跳跃|5/OK 挥鞭子|1 扔飞刀|3 喝药水|左软键 商店|右软键 菜单"
			+ "~62:打败黑风帮，|夺回村里的宝物！|走到每关尽头的|大门就能过关。|最后一关要打败|黑风帮老大。|金币可在商店|升级能力。"
			+ "~63:商店规则：|每次花5金币。|生命上限最多8格|鞭子威力最多5级|飞刀、药水随时|都可以买。|左右键增减，|右软键确认。"
			+ "~70:沙漠里藏着黑风帮的探子。~71:挥鞭吧，勇敢的少年！~72:金币能换来更强的鞭子。~73:城里的路可不好走。"
			+ "~74:森林深处传来怪声。~75:记录点能救你一命。~76:山洞就是黑风帮的老窝。~77:宝物就在眼前了！"
			+ "~78:已有存档，要覆盖吗？~79:更多游戏";
	static final String[][] DL = { {}, { "村长：小虎，黑风帮抢走了|村里的宝物！", "小虎：别担心，我这就去追！", "按下键继续，其他键跳过。", "村长：带上这条鞭子，一路小心！" },
			{ "小虎：这就是城里了，|黑风帮的人一定躲在附近。", "小虎：得快点找到他们！" },
			{ "小虎穿过了大沙漠。", "探子：饶命！老大去城里了！", "小虎：好，那就进城！" },
			{ "城里的坏蛋被打跑了，", "他们逃进了森林。", "小虎：想跑？没那么容易！" },
			{ "森林尽头有个山洞。", "猎人：黑风帮就在洞里！", "小虎：宝物一定在里面！" } };

	// MIDI file, format 0; note chars are MIDI note numbers
	static byte[] midi(int prog, int tempo, int len, String notes) throws IOException {
		O t = new O().y(0, 0xff, 0x51, 3, tempo >> 16, tempo >> 8, tempo, 0, 0xc0, prog);
		for (char c : notes.toCharArray()) {
			t.y(0, 0x90, c, 100);
			if (len > 127) t.y(0x80 | len >> 7);
			t.y(len & 127, 0x80, c, 0);
		}
		byte[] b = t.y(0, 0xff, 0x2f, 0).b();
		return new O().a("MThd".getBytes()).i(6).s(0, 1, 96).a("MTrk".getBytes()).i(b.length).a(b).b();
	}

	public static void main(String[] args) throws Exception {
		dir = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
		Files.createDirectories(dir);
		List<byte[]> c;

		// /t
		String[] tt = new String[80];
		Arrays.fill(tt, "");
		for (String e : TX.split("~")) tt[Integer.parseInt(e.substring(0, e.indexOf(':')))] = e.substring(e.indexOf(':') + 1);
		c = L();
		for (int k = 0; k < 6; k++) {
			String[] a = k == 0 ? tt : DL[k];
			O o = new O().s(a.length);
			for (String x : a) o.writeUTF(x);
			c.add(o.b());
		}
		put("t", ct(c));

		// /c
		O o = new O().y(7, 5, 12, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		for (int k = 0; k < 12; k++) o.i(k == 11 ? 0x60 : 0x20);
		byte[] gl = new byte[45], fa = new byte[45], fb = new byte[45];
		Arrays.fill(gl, (byte) 4);
		int[] bi = { 0, 0, 0, 1, 2, 3, 3, 3, 3, 4, 6, 3, 5, 3, 7 };
		for (int k = 0; k < 15; k++) fa[k] = (byte) bi[k];
		gl[0] = 0; gl[1] = 1; gl[2] = 2; gl[44] = 3; gl[3] = 5; gl[4] = 6;
		fb[0] = 4; fb[3] = fb[4] = 0x10;
		o.y(45).a(gl).a(fa).a(fb);
		o.s(0, -6, -24, 6, 0, -7, -20, 7, 0, -12, -32, 12, 0, -5, -10, 5, 0, -10, -32, 10, 0, -4, -24, 4, 0, -4, -8, 4, 0, -6, -24, 6, 0);
		o.s(0, -5, -24, 5, 0, -6, -20, 6, 0, -11, -32, 11, 0).s(new int[52]);
		o.s(0, 0, -18, 36, -10).s(new int[60]);
		put("c", o.b());

		// slot 0 hero: poses 0-3,5,6 are 12x24, whip pose 4 is 42 wide
		S s = new S(114, 24);
		int[] hx = { 0, 12, 24, 36, 72, 48, 60 };
		for (int p = 0; p < 7; p++) fig(s, hx[p], 12, 24, 3, p);
		List<byte[]> ia = L(), aa = L();
		ia.add(slot(s));
		int[][] g = new int[81][];
		for (int k = 0; k < 81; k++) g[k] = new int[] { hx[k % 7], 0, k % 7 == 4 ? 42 : 12, 24, -6, -24 };
		aa.add(gs(0, g, new int[] { 4, 0 }, new int[] { 4, 0 }, new int[] { 2, 1, 2 }, new int[] { 1, 1, 2 }, new int[] { 4, 3 },
				new int[] { 4, 4 }, new int[] { 4, 5 }, new int[] { 4, 6 }));

		// slot 1 loading set (PNG): frame border, progress bar, shop panel
		s = new S(344, 210).box(0, 0, 176, 204, 13).box(4, 4, 168, 196, 0).box(0, 204, 176, 6, 4).box(176, 0, 168, 184, 13).box(178, 2, 164, 180, 12);
		ia.add(new O().y(0).a(png(s)).b());
		aa.add(gs(1, new int[][] { { 0, 0, 176, 204, -88, -102 }, { 0, 204, 176, 6, -88, 88 }, { 176, 0, 168, 184, -84, -92 } }));

		// slot 2 HUD
		// frame: the top band under the hearts and the icon panel under the digits, transparent between
		s = new S(176, 117).box(0, 60, 176, 16, 12).box(124, 69, 46, 48, 12).box(126, 72, 14, 9, 8).box(126, 89, 14, 9, 9).box(126, 106, 14, 9, 10);
		int[] seg = { 0, 0, 7, 1, 5, 0, 2, 5, 5, 4, 2, 5, 0, 8, 7, 1, 0, 4, 2, 5, 0, 0, 2, 5, 0, 4, 7, 1 };
		int[] dm = { 0x3f, 6, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 7, 0x7f, 0x6f };
		g = new int[35][];
		for (int d = 0; d < 10; d++) {
			for (int k = 0; k < 7; k++) if ((dm[d] >> k & 1) != 0) s.box(48 + 8 * d + seg[4 * k], seg[4 * k + 1], seg[4 * k + 2], seg[4 * k + 3], 2);
			g[1 + d] = new int[] { 48 + 8 * d, 0, 7, 9, 0, 0 };
		}
		for (int k = 0; k < 8; k++) s.box(8 * k, 52, 7, 7, 15).box(64 + 8 * k, 52, 7, 7, 5);
		for (int k = 0; k < 5; k++) s.box(103 + k, 14 - k, 1, 2 * k + 1, 4);
		s.box(0, 48, 176, 4, 5).box(128, 55, 30, 3, 13).box(128, 52, 8, 8, 8).box(48, 10, 12, 12, 9).box(61, 10, 12, 12, 8)
				.box(74, 10, 12, 12, 10).box(87, 10, 7, 8, 5).box(95, 10, 7, 8, 13).box(96, 11, 5, 6, 12).box(109, 10, 2, 2, 13);
		for (int k = 0; k < 35; k++) g[k] = g[k] != null ? g[k] : new int[] { 109, 10, 2, 2, 0, 0 };
		g[0] = new int[] { 0, 60, 176, 57, -88, -102 };
		g[12] = new int[] { 0, 48, 176, 4, -88, -82 };
		g[13] = new int[] { 0, 52, 64, 7, -60, -98 };
		g[18] = new int[] { 64, 52, 64, 7, -60, -98 };
		g[21] = new int[] { 128, 52, 30, 8, -15, -8 };
		g[27] = new int[] { 48, 10, 12, 12, -14, -2 };
		g[31] = new int[] { 61, 10, 12, 12, -14, -2 };
		g[34] = new int[] { 74, 10, 12, 12, -14, -2 };
		g[29] = new int[] { 87, 10, 7, 8, 0, 0 };
		g[30] = new int[] { 95, 10, 7, 8, 0, 0 };
		g[32] = new int[] { 103, 10, 5, 9, -5, -4 };
		ia.add(slot(s));
		aa.add(gs(2, g));

		// slot 3 captions: 8 banners 140x24 above the hero of the loading screen
		s = new S(280, 96);
		int[] cc = { 17, 23, 29, 35, 8, 9, 14, 7 };
		for (int k = 0; k < 8; k++) {
			int x = k % 2 * 140, y = k / 2 * 24;
			s.box(x, y, 140, 24, cc[k]).box(x, y + 20, 140, 4, 12).box(x + 4 + 16 * k, y + 6, 12, 12, 3);
		}
		g = new int[50][];
		for (int k = 0; k < 50; k++) { int n = k < 42 ? 0 : k - 42; g[k] = new int[] { n % 2 * 140, n / 2 * 24, 140, 24, -70, -82 }; }
		ia.add(slot(s));
		aa.add(gs(3, g));

		// slot 4 objects: gold, heart, item 1, item 2, door, thrown weapon, flag, scene actor
		s = new S(88, 32).box(0, 0, 10, 10, 8).box(3, 3, 4, 4, 4).box(10, 0, 10, 10, 5).box(20, 0, 10, 10, 9).box(22, 4, 6, 2, 13)
				.box(30, 0, 10, 10, 10).box(33, 0, 4, 3, 2).box(40, 0, 20, 32, 11).box(43, 3, 14, 29, 1).box(60, 3, 6, 2, 13)
				.box(66, 1, 2, 6, 2).box(68, 0, 2, 24, 13).box(70, 0, 6, 6, 5);
		fig(s, 76, 12, 24, 14, 0);
		int[] ow = { 10, 10, 10, 10, 20, 8, 8, 12 }, oh = { 10, 10, 10, 10, 32, 8, 24, 24 }, ox = { 0, 10, 20, 30, 40, 60, 68, 76 };
		g = new int[8][];
		int[][] an = new int[8][];
		for (int k = 0; k < 8; k++) { g[k] = new int[] { ox[k], 0, ow[k], oh[k], -ow[k] / 2, -oh[k] }; an[k] = new int[] { 4, k }; }
		ia.add(slot(s));
		aa.add(gs(4, g, an));
		put("ia", ct(ia));
		put("aa", ct(aa));

		// slots 5 enemy, 6 boss
		List<byte[]> ib = L(), ab = L();
		for (int k = 0; k < 2; k++) {
			int w = k == 0 ? 14 : 24, h = k == 0 ? 20 : 32;
			s = new S(3 * w, h);
			g = new int[3][];
			int[] ps = { 1, 2, 5 };
			for (int f = 0; f < 3; f++) { fig(s, f * w, w, h, 6 + k, ps[f]); g[f] = new int[] { f * w, 0, w, h, -w / 2, -h }; }
			ib.add(slot(s));
			ab.add(gs(5 + k, g, new int[] { 3, 0, 1 }, new int[] { 4, 2 }));
		}
		put("ib", ct(ib));
		put("ab", ct(ab));

		// /l tile sheets per theme
		c = L();
		for (int t = 0; t < 4; t++) {
			int b = 17 + 6 * t;
			s = new S(128, 16).box(0, 0, 32, 16, b).box(22, 4, 4, 12, b + 1).box(18, 8, 12, 3, b + 1).box(32, 0, 32, 16, b + 3)
					.box(32, 0, 16, 4, b + 2).box(64, 0, 16, 16, b + 4).box(64, 7, 16, 2, b + 3).box(80, 0, 28, 16, b + 5)
					.box(80, 0, 28, 3, b + 2).box(108, 4, 4, 8, b + 5);
			c.add(spr(s, (int[][]) null));
		}
		put("l", ct(c));

		// /m maps and /s objects
		List<byte[]> m = L(), so = L();
		for (int v = 0; v < 12; v++) {
			int[] r = LV[v];
			byte[][] ly = new byte[3][64 * 14];
			Arrays.fill(ly[1], (byte) 127);
			Arrays.fill(ly[2], (byte) -1);
			for (int x = 0; x < 64; x++) {
				ly[0][11 * 64 + x] = (byte) (x % 6 == 3 ? 1 : 0);
				ly[0][3 * 64 + x] = (byte) (x % 9 == 5 ? 1 : 0);
				if (x != r[3] && x != r[3] + 1) { ly[1][12 * 64 + x] = 2; ly[1][13 * 64 + x] = 3; }
			}
			for (int k = 10; k < 12; k++) ly[1][k * 64 + r[2]] = ly[1][k * 64 + r[4]] = 4;
			for (int p = 0; p < 2; p++) {
				int a = r[p * 5], n = r[p * 5 + 1];
				for (int x = a; x < a + n; x++) ly[1][640 + x] = (byte) (x == a ? 0x86 : x == a + n - 1 ? 6 : 5);
			}
			for (int k = 0; k < 896; k++) if (ly[1][k] != 127) ly[2][k] = 3;
			o = new O().y(0, 3);
			for (int k = 0; k < 3; k++) o.y(k < 2 ? v / 3 : -1).s(64, 14).a(new byte[12]).a(ly[k]);
			m.add(o.b());

			List<int[]> rs = L();
			rs.add(new int[] { 0, 12, 0, 0, 0, 0, 34, 168, 46, 192 });
			if (v == 0 || v == 3) rs.add(new int[] { 13, 8, 0, 0, 0, 0, 80, 144, 112, 192, v == 0 ? 0 : 2 });
			if (v == 0) rs.add(new int[] { 14, 0, 7, 0, 0, 0, 144, 168, 156, 192 });
			int tx = (r[2] - 4) * 16;
			rs.add(new int[] { 11, 24, 0, 0, 0, 0, tx, 144, tx + 32, 192, 44 + v });
			int[] ex = { (r[2] + r[3]) / 2 * 16 + 8, (r[4] + r[5]) / 2 * 16 + 8, (r[5] + r[6] / 2) * 16 + 8 };
			for (int k = 0; k < (v < 3 ? 2 : 3); k++) { int y = k < 2 ? 192 : 160; rs.add(new int[] { 3, 8, 0, 0, 0, 0, ex[k] - 7, y - 20, ex[k] + 7, y, 3, 10 }); }
			int x = (r[0] + r[1] / 2) * 16 + 8;
			rs.add(new int[] { 5, 8, 0, 0, 0, 0, x - 5, 150, x + 5, 160, 10 });
			x = (r[5] + r[6] - 1) * 16 + 8;
			rs.add(new int[] { 6, 8, 1, 0, 0, 0, x - 5, 150, x + 5, 160 });
			x = (r[4] - 2) * 16 + 8;
			rs.add(new int[] { 7 + v % 2, 8, 2 + v % 2, 0, 0, 0, x - 5, 182, x + 5, 192 });
			x = (r[3] + 4) * 16 + 8;
			rs.add(new int[] { 12, 8, 6, 0, 0, 0, x - 4, 168, x + 4, 192 });
			rs.add(v == 11 ? new int[] { 4, 8, 0, 0, 0, 0, 892, 160, 916, 192, 12, 50 } : new int[] { 9, 8, 4, 0, 0, 0, 970, 160, 990, 192 });
			int bs = 0;
			for (int[] e : rs) bs += e.length * 2;
			o = new O().i(0).s(0, 0, rs.size(), bs);
			for (int[] e : rs) o.y(e.length - 10).s(e);
			o.s(0);
			if (v == 0) {
				o.y(1).s(194).y(3);
				stp(o, 1, 8, 2, 12, -1, 0, 0, 2, 2, 24, 0, 0, 0, 0, 2, 1, -2, 0, 0, 0, 2, 24, 1, 0, 0, 0, 2, 1, -2, 0, 0, 0, 3, 0, 2, 0, 0, 0, 2, 24, 3, 0, 0, 1, 2, 8, -2, 0, 0, 0);
				stp(o, 0, 2, 4, 12, -1, 1, 0, 0, 2, 200, -1, 0, 0, 0);
				stp(o, 2, 3, 2, 20, -1, 0, 0, 0, 4, 16, -1, -1, 0, 0, 2, 200, -1, 0, 0, 0);
			} else if (v == 3) {
				o.y(1).s(72).y(1);
				stp(o, 1, 4, 2, 4, -1, 0, 0, 0, 2, 30, 0, 0, 0, 0, 2, 30, 1, 0, 0, 0, 2, 6, -2, 0, 0, 0);
			} else o.y(0);
			o.y(v == 0 ? 1 : v == 3 ? 2 : -1, v == 2 ? 0 : v == 5 ? 1 : v == 8 ? 2 : -1);
			so.add(o.b());
		}
		put("m", ct(m));
		put("s", ct(so));

		// /st: dialog set, entries (type, text id); a story line is cut every 19 characters, so each
		// line fits on one: at most 11 characters for type 1 (drawn from x 38), 13 for type 2
		c = L();
		c.add(new O().y(3).s(3).y(1, 0, 2, 1, 2, 2).b());
		c.add(new O().y(4).s(3).y(1, 0, 1, 1, 2, 2).b());
		c.add(new O().y(5).s(3).y(1, 0, 2, 1, 2, 2).b());
		put("st", ct(c));

		// /sou: title, 3 level themes, lost a life, level won
		c = L();
		c.add(midi(0, 500000, 48, "<@CH@CHLJHCE@C"));
		c.add(midi(105, 450000, 48, "EHLJHEC@ACEHEC"));
		c.add(midi(80, 400000, 48, "<<C<>>E>@@H@CEGH"));
		c.add(midi(73, 550000, 48, "9<@<9<@C@<97"));
		c.add(midi(0, 700000, 192, "C@<7"));
		c.add(midi(56, 400000, 48, "<@C<@CHH"));
		put("sou", ct(c));

		// title art
		s = new S(170, 50).box(0, 0, 60, 40, 3).box(60, 0, 40, 30, 5).box(100, 0, 50, 50, 6).box(150, 0, 20, 10, 4);
		put("t1", spr(s, new int[] { 0, 0, 60, 40 }, new int[] { 60, 0, 40, 30 }, new int[] { 100, 0, 50, 50 }, new int[] { 150, 0, 20, 10 }));
		s = new S(176, 216);
		for (int k = 0; k < 4; k++) s.box(0, 51 * k, 176, 51, 20 + 6 * k);
		s.box(0, 204, 10, 12, 5).box(10, 204, 10, 12, 4).box(20, 204, 8, 8, 2).box(28, 204, 10, 4, 1);
		put("y", spr(s, new int[] { 0, 0, 176, 104 }, new int[] { 0, 104, 176, 100 }, new int[] { 0, 204, 10, 12 }, new int[] { 10, 204, 10, 12 },
				new int[] { 20, 204, 8, 8 }, new int[] { 28, 204, 10, 4 }));
		put("t2", spr(new S(32, 32).box(0, 0, 32, 32, 7), new int[] { 0, 0, 32, 32 }));
		put("splash.png", png(new S(176, 300).box(0, 0, 176, 185, 17).box(0, 185, 176, 115, 20).box(0, 185, 176, 4, 19)
				.box(28, 40, 120, 40, 5).box(32, 44, 112, 32, 4)));
		put("logo.png", png(new S(120, 40).box(0, 0, 120, 40, 3).box(4, 4, 112, 32, 9)));
	}

	// Scripted actor: object index, step count, then 6 bytes per step (+2 zero bytes)
	static void stp(O o, int obj, int n, int... b) throws IOException {
		o.s(obj).y(n);
		for (int k = 0; k < n; k++) o.y(b[6 * k], b[6 * k + 1], b[6 * k + 2], b[6 * k + 3], b[6 * k + 4], b[6 * k + 5], 0, 0);
	}
}
