/*
 * Runs the whole game as one full-screen MIDP Canvas whose paint method is a state machine keyed
 * by screenId, with run() rescheduling itself through callSerially and repainting at most once
 * every 80 ms. Each paint consumes one queued key state, then draws and handles input for the
 * current screen; setScreen switches screens, loads or frees title resources, starts or stops
 * music and saves progress. Loading is spread over frames: advanceLoad, advanceLevelLoad and
 * advanceStageLoad each do one step per call, reading chunked resource files through the single
 * shared resourceStream. During play, object records in objectData spawn actors into a fixed pool
 * of 39 slots, the camera follows a focus point, and the tile map is drawn into a wrapping
 * off-screen buffer that only redraws newly exposed tiles.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static and public; the single instance supplies the Canvas callbacks, the
 * run loop, the frame timestamps and the title-screen arrow offset.
 */
public final class GameScreen extends Canvas implements Runnable {
	/**
	 * Grows by one each title frame and wraps from 5 back to 0, pushing the "<" and ">" arrows
	 * outward by up to 4 pixels.
	 */
	private byte arrowOffset = 0;

	/**
	 * Starting at 1 makes the first paint load the text table and music, then switch to the
	 * loading screen 0.
	 */
	public static int screenId = 1;

	public static int levelIndex;

	public static boolean showLetterbox;

	public static int frameCounter;

	public static boolean exitRequested;

	public static boolean paused;

	public static int attackPower, difficulty, retryCount;

	/**
	 * playedMillis works as a start timestamp: showNotify and leaving screen 11 add the paused
	 * interval to it, so the current time minus playedMillis leaves out time spent suspended or in
	 * the in-game menu.
	 */
	public static long playedMillis, pausedAtMillis;

	public static boolean needsReset;

	public static Image splashImage;

	public static Sprite titleSprite;

	/**
	 * Eight values per intro frame for frameCounter 41 to 48, read from base (frameCounter - 41) *
	 * 8: pairs at base and base + 2 place titleSprite frames 0 and 1, and the pairs at base + 4
	 * and base + 6 place frame 2, plain and with transform 2, with frame 3 drawn below each. An x
	 * of 300 lies past the 176-pixel clip, so those pieces stay hidden until the last two frames.
	 */
	public static final int[] introFrames = { 6, -84, 24, 180, 300, 0, 300, 0, 6, -64, 24, 139, 300, 0, 300, 0, 6, 4, 24, 139, 300, 0, 300, 0, 6, 24, 24, 89, 300, 0, 300, 0, 6, -2, 24, 80, 300, 0, 300, 0, 6, 4, 24, 100, 300, 0, 300, 0, 6, 4,
			24, 90, 45, 99, 127, 99, 6, 4, 24, 90, 45, 99, 127, 99 };

	public static Sprite gameSprite, levelMapSprite;

	/**
	 * One x,y pair per level on the level-map screen, 12 pairs for the 12 stageNames; screen 8
	 * reads pair selectedIndex and adds small offsets to place markers and the cursor.
	 */
	public static final int[] menuPositions = { 43, 125, 88, 139, 115, 110, 94, 82, 71, 80, 53, 53, 79, 25, 99, 11, 110, 27, 119, 44, 131, 77, 152, 57 };

	/**
	 * Indexed by randomRange(0, 7) on the loading screen, so it needs 8 entries; pose 5 draws its
	 * own pair of glyphs instead.
	 */
	public static final int[] battleSpriteIds = { 5, 24, 58, 75, 80, 24, 3, 68 };

	/**
	 * Indexed by the level-map cursor, so it needs at least levelCount entries.
	 */
	public static final String[] stageNames = { "\u6c99\u6f20\u5173\u5361\u4e00", "\u6c99\u6f20\u5173\u5361\u4e8c", "\u6c99\u6f20\u5173\u5361\u4e09", "\u57ce\u5e02\u5173\u5361\u4e00", "\u57ce\u5e02\u5173\u5361\u4e8c", "\u57ce\u5e02\u5173\u5361\u4e09", "\u68ee\u6797\u5173\u5361\u4e00",
			"\u68ee\u6797\u5173\u5361\u4e8c", "\u68ee\u6797\u5173\u5361\u4e09", "\u5c71\u6d1e\u5173\u5361\u4e00", "\u5c71\u6d1e\u5173\u5361\u4e8c", "\u5c71\u6d1e\u5173\u5361\u4e09" };

	public long frameStartMillis, lastRunMillis;

	public static int textScroll = 0;

	/**
	 * Values serve both as textTable indices for the labels and as handleSelection cases: 8
	 * resumes play, 10 asks to quit, 11 asks to restart, 7 toggles sound, 2 opens the help pages
	 * and 5 exits.
	 */
	public static final int[] gameMenuItems = { 8, 10, 11, 7, 2, 5 };

	public static final int[] titleMenuItems = { 0, 1, 2, 3, 4, 79, 5 };

	/**
	 * drawMenu recognises this array by reference, not by contents, when it appends the sound
	 * on/off text.
	 */
	public static final int[] settingsMenuItems = { 7 };

	/**
	 * textOffset is the character index where the current dialog page starts; nextLineIndex is set
	 * by drawWrappedText to where drawing stopped, or -1 once the text is finished.
	 */
	public static int textOffset, nextLineIndex;

	/**
	 * Face 64 is Font.FACE_PROPORTIONAL and style 0 is plain, so the large font is a proportional
	 * medium font and the small one is the system face.
	 */
	public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL), largeFont = Font.getFont(64, 0, Font.SIZE_MEDIUM);

	public static final int fontHeight = smallFont.getHeight();

	public static int highlightColor = 0xFF00FF;

	public static int shadowColor = 0xFF;

	public static int normalColor = 0xFFFFFF;

	public static int selectedIndex, blinkPhase;

	public static String dialogText;

	public static int dialogType;

	public static Image dialogImage;

	/**
	 * Key masks from keyToMask: 256 is the '7' key and 512 the '9' key, so the code is 7, 9, 7, 9.
	 */
	public final int[] unlockCode = { 256, 512, 256, 512 };

	public static int unlockCodeStep;

	public static Graphics screenGraphics;

	/**
	 * Makes paint return at once if a paint is already in progress; it is reset at the end of
	 * paint even when a screen throws, because exceptions are caught before that line.
	 */
	public static boolean isPainting;

	public static int scriptIndex;

	public static boolean showTip, tipShown;

	public static int returnScreen;

	public static int helpPage;

	public static boolean showHelp;

	/**
	 * letterboxDirection -1 closes the bars two steps per frame, 1 opens them one step per frame
	 * and 0 keeps them at step 0; see drawLetterbox for the geometry.
	 */
	public static int letterboxStep, letterboxDirection;

	/**
	 * Ten colour bands; drawStripes draws them in this order and then mirrored to make one
	 * horizontal line.
	 */
	public static final int[] stripeColors = { 0, 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816 };

	/**
	 * The ten widths add up to 88 pixels, so the forward run plus the mirrored run span exactly
	 * the 176-pixel screen width.
	 */
	public static final int[] stripeWidths = { 20, 9, 5, 12, 5, 5, 6, 5, 4, 17 };

	public static Random random;

	/**
	 * The only open resource stream; setStream closes the previous one, so only one resource file
	 * is read at a time.
	 */
	public static DataInputStream resourceStream;

	/**
	 * loadProgress is both a 0 to 100 percentage and the cursor of the incremental loaders;
	 * loadIndex counts chunks within a phase; streamOffset is the data position already consumed
	 * past the chunk table, used to skip forward to the next wanted chunk.
	 */
	public static int loadProgress, loadIndex, streamOffset, chunkCount;

	/**
	 * Holds chunkCount + 1 entries: entry 0 is 0 and entry i + 1 is where chunk i ends, so chunk i
	 * spans chunkOffsets[i] up to chunkOffsets[i + 1].
	 */
	public static int[] chunkOffsets;

	public static String[] textTable;

	public static GlyphSet[] glyphSets;

	public static Image[] spriteImages;

	public static Sprite[] spriteAnims;

	/**
	 * levelMapChunks gives, per level, which chunk of the map file to read; glyphIds maps a small
	 * id to a glyphSets index; typeFlags bits 0x10 and 4 are tested per actor type in
	 * updateActors.
	 */
	public static byte[] levelMapChunks, glyphIds, typeBoxNumbers, typeFlags;

	/**
	 * Sprite slots below sharedSpriteCount are loaded at startup and kept; slots from
	 * sharedSpriteCount up are loaded per level and released by resetLevel.
	 */
	public static int levelCount, spriteCount, sharedSpriteCount;

	/**
	 * One int per level; bit s is set when sprite slot s is needed by that level, so per-level
	 * slots must stay below 32.
	 */
	public static int[] levelMask;

	/**
	 * Filled from the config file as big-endian shorts built from byte pairs, 33, 65 and 65
	 * values.
	 */
	public static short[] bodyBoxes = new short[33], hitBoxes = new short[65], attackBoxes = new short[65];

	/**
	 * All are key bit masks from keyToMask: held is the current state, pressed only bits that went
	 * down this frame, rawKeys the live state kept by the key callbacks.
	 */
	public static int heldKeys, pressedKeys, doubleTapKeys, pendingTapKeys, holdTicks, rawKeys;

	// ring buffer of key states between key events and frames
	private static int[] keyQueue = new int[6];

	/**
	 * One slot is always left empty to tell a full queue from an empty one, so at most five states
	 * wait at a time.
	 */
	private static int keyWriteIdx, keyReadIdx;

	/**
	 * cameraMoved makes the next updateDirtyTiles redraw the whole visible tile window and is
	 * cleared right after.
	 */
	public static boolean mapDirty, cameraMoved;

	public static int dirtyMinX, dirtyMaxX, dirtyMinY, dirtyMaxY;

	/**
	 * Set by initMapBuffer to one 16-pixel tile more than the 176x188 view in each direction, plus
	 * 4 rows, giving 192x208.
	 */
	public static int mapBufferWidth, mapBufferHeight;

	public static Image mapBuffer;

	public static Graphics mapGraphics;

	public static int layerCount;

	/**
	 * Per-layer sizes in tiles and pixels; layer 1's pixel size bounds the camera and the cell
	 * masks, layer 0's tile size bounds renderTiles, and layers 2 and 3 are not drawn.
	 */
	public static int[] layerWidths, layerHeights, layerPixelWidths, layerPixelHeights;

	public static byte[][] layerTiles;

	public static int[] layerTileWidths, layerImageIndex;

	public static byte[][] layerImageData;

	public static Image[] layerImages;

	public static Sprite[] layerSprites;

	public static boolean useSpriteLayers;

	public static int cameraX, cameraY;

	/**
	 * The camera rectangle as x1, y1, x2, y2 in map pixels, 176 by 188, rebuilt by every
	 * updateCamera.
	 */
	public static short[] viewBox = new short[4];

	/**
	 * Fixed pool of 39 actors; slot 0 is the Hero instance, which resetLevelState relies on when
	 * it spawns the hero first.
	 */
	public static Actor[] actors = new Actor[39];

	/**
	 * Two doubly linked lists through the same arrays: the active list starting at activeHead and
	 * the free list starting at freeHead, with -1 ending each; spawnActor and releaseActor move a
	 * slot from one to the other.
	 */
	public static int[] actorNext = new int[39], actorPrev = new int[39];

	public static int activeHead, freeHead;

	/**
	 * Links of the depth-sorted draw list rebuilt by each drawMap; only meaningful for slots
	 * inserted in that pass.
	 */
	public static int[] sortNext = new int[39];

	/**
	 * Shared cursor for the update and draw loops; updateActors reads the next slot before calling
	 * update, so an actor released during its own update does not break the walk.
	 */
	public static int sortCursor;

	public static int objectCount;

	/**
	 * objectData is a flat array of variable-length object records; objectOffsets[i] is the first
	 * word of record i, word 1 holds flags and words 6 to 9 the rectangle. objectActorSlots[i] is
	 * the actor slot using the record, or -1.
	 */
	public static short[] objectData, objectOffsets, objectActorSlots;

	/**
	 * Per object, the cellMaskFor bits of its rectangle, used to rule out most objects before the
	 * exact overlap test.
	 */
	public static long[] objectCellMasks;

	public static String[] dialogTexts;

	public static int pendingLevel;

	public static byte[] levelScript;

	public static int heroObjectIndex;

	public static Hero hero;

	public static boolean allLevelsOpen;

	public static int tickCount, scrollOffsetY;

	/**
	 * Checkpoint copy of objectData taken by saveObjectState and restored by reloadLevel(0) on a
	 * retry.
	 */
	public static short[] savedObjectData;

	/**
	 * Copy of objectData exactly as loaded, restored by a full level restart; both buffers hold
	 * 1800 shorts, so a level's object data must fit in that.
	 */
	public static short[] backupObjectData;

	/**
	 * tipTimer counts down each play frame: at 20 and above a 58-pixel black bar is drawn, at 19 a
	 * 117-pixel bar, below that the full-width bar with textTable[tipIndex].
	 */
	public static int tipIndex, tipTimer;

	public static boolean shakeActive;

	/**
	 * While shakeActive, drawMap offsets the view by shakeAmount, flipping its sign each frame,
	 * until shakeTicks runs out.
	 */
	public static int shakeTicks, shakeAmount;

	/**
	 * focusX and focusY are the camera target in map pixels; activeTrigger is the running trigger
	 * group or -1, triggerStep counts its frames from 0, and triggerTimer grows by 3 per step.
	 */
	public static int focusX, focusY, activeTrigger, triggerStep, triggerTimer, triggerGroupCount;

	/**
	 * Per trigger group: length in steps, number of scripted actors, their object indices, and for
	 * each actor 8 bytes of script per step.
	 */
	public static short[] triggerDurations;

	public static byte[] triggerActorCounts;

	public static short[][] triggerActors;

	public static byte[][][] triggerData;

	/**
	 * Object index whose actor is deactivated when the current trigger ends; endTrigger reads
	 * objectActorSlots with it, so it must be a valid index then.
	 */
	public static int activeSlot;

	public static Actor triggerActor;

	public static int activeActorCount;

	public static Actor movingActor;

	/**
	 * maxLevelReached counts levels open on the level map (1 means only the first); savedLevel is
	 * the level the map cursor starts on after continuing.
	 */
	public static int maxLevelReached, savedLevel;

	public static RecordStore saveStore;

	public static boolean musicOn, soundOn;

	public static Player midiPlayer;

	public static int midiTrack;

	public static byte[][] midiData;

	static {
		// Slot 0 holds the Hero itself; the other slots get their index here, though resetActors
		// later sets every slot to -1 until spawn assigns it.
		actors[0] = hero = new Hero();
		for (int i = 1; i < 39; ++i) {
			actors[i] = new Actor();
			actors[i].slot = i;
		}
		mapDirty = true;
		// The loading screen draws its logo into mapGraphics on its first frame, so the buffer
		// must exist before any paint.
		initMapBuffer();
		savedObjectData = new short[1800];
		backupObjectData = new short[1800];
		shakeActive = false;
		shakeTicks = 0;
		shakeAmount = 4;
		// 88,94 is the centre of the 176x188 view.
		focusX = 88;
		focusY = 94;
		midiData = null;
	}

	/**
	 * The new thread calls run() once; from then on run keeps itself going through callSerially on
	 * the display thread.
	 */
	public final void start() {
		setFullScreenMode(true);
		loadProgress = 0;
		new Thread(this).start();
	}

	/**
	 * Exit takes two calls: the first only sets exitRequested; the next run() sees the flag, stops
	 * rescheduling and calls this again, which destroys the MIDlet. Screen 3 makes the first call.
	 */
	private static void requestExit() {
		if (!exitRequested) {
			exitRequested = true;
			return;
		}
		CMidlet.instance.notifyDestroyed();
	}

	/**
	 * Setting paused makes paint return at once until showNotify; the current time is kept so the
	 * suspended interval can be left out of play time.
	 */
	public final void hideNotify() {
		paused = true;
		frameCounter = 0;
		pausedAtMillis = System.currentTimeMillis();
		stopMusic();
		System.gc();
	}

	/**
	 * Returning to the play screen 10 opens the in-game menu 11 instead, and input is cleared so
	 * keys pressed while hidden do not act.
	 */
	public final void showNotify() {
		paused = false;
		playedMillis += System.currentTimeMillis() - pausedAtMillis;
		if (screenId == 10) {
			setScreen(11);
		}
		resetInput();
		System.gc();
	}

	/**
	 * Repaints when at least 80 ms have passed, or when the clock went backwards. On the level
	 * loading screen 9 the stamp is set 75 ms in the past, so the next repaint comes after about 5
	 * ms and loading steps run faster; for example now = 1000 gives lastRunMillis = 925 and a
	 * repaint once now reaches 1005.
	 */
	public final void run() {
		frameStartMillis = System.currentTimeMillis();
		if (!exitRequested) {
			if (frameStartMillis >= lastRunMillis + 80L || frameStartMillis < lastRunMillis) {
				if (screenId == 9) {
					lastRunMillis = System.currentTimeMillis() + 5L - 80L;
				} else {
					lastRunMillis = System.currentTimeMillis();
				}
				repaint();
			}
			// Queues the next call after pending display events, which keeps the loop running
			// until exit.
			Display.getDisplay(CMidlet.instance).callSerially(this);
			return;
		}
		requestExit();
	}

	/**
	 * Order matters: resources are loaded first, then music is handled by comparing the old
	 * screenId with the new screen, and only then is screenId replaced and progress saved when
	 * entering screens 24 or 9.
	 */
	public static void setScreen(int screen) {
		// The intro and title screens share the splash image and three sprites; each is loaded
		// once and kept until the game leaves the title or map screens for level loading. A failed
		// load is swallowed and leaves that field null.
		if (screen == 4 || screen == 7) {
			try {
				if (splashImage == null) {
					splashImage = Image.createImage("/splash.png");
				}
				if (titleSprite == null) {
					// Resources are read from the jar root through the String class; setStream
					// makes the new stream current before Sprite.load runs.
					setStream(new DataInputStream("".getClass().getResourceAsStream("/t1")));
					titleSprite = new Sprite();
					titleSprite.load();
					titleSprite.loadMode = 2;
					titleSprite.prepareImages(0, -1);
				}
				if (levelMapSprite == null) {
					setStream(new DataInputStream("".getClass().getResourceAsStream("/y")));
					levelMapSprite = new Sprite();
					levelMapSprite.load();
					levelMapSprite.loadMode = 2;
					levelMapSprite.prepareImages(0, -1);
				}
				if (gameSprite == null) {
					setStream(new DataInputStream("".getClass().getResourceAsStream("/t2")));
					gameSprite = new Sprite();
					gameSprite.load();
					gameSprite.loadMode = 2;
					gameSprite.prepareImages(0, -1);
					Sprite.setCacheSize(2, 8);
				}
				setStream(null);
			} catch (Exception e) {
			}
		} else if ( (screenId == 7 || screenId == 8 || screenId == 28) && screen == 9) {
			splashImage = null;
			titleSprite.release();
			titleSprite = null;
			gameSprite = null;
			levelMapSprite = null;
			Sprite.setCacheSize(2, 0);
		}
		if (screenId == 7 || screenId == 28) {
			stopMusic();
		} else if (screenId == 10) {
			stopMusic();
		}
		if (screen == 10) {
			playMusic(levelIndex % 4);
		} else if (screenId == 10) {
			stopMusic();
		}
		if (screen == 24) {
			playMusic(4);
		}
		if (screen == 19) {
			playMusic(5);
		}
		frameCounter = 0;
		// The selection is kept on moves into or out of screen 3.
		if (screen != 3 && screenId != 3) {
			selectedIndex = 0;
		}
		// A request to go from the continue prompt 24 to the menu 11 changes nothing beyond
		// frameCounter and music, so the prompt stays up, for example when the app is shown again.
		if (!(screenId == 24 && screen == 11)) {
			if (screen == 24) {
				saveGame();
			}
			// Time spent in the in-game menu is added to playedMillis on leaving it, measured from
			// the stamp taken when it opened.
			if (screenId == 11) {
				playedMillis += System.currentTimeMillis() - pausedAtMillis;
			}
			if (screen == 11) {
				pausedAtMillis = System.currentTimeMillis();
			}
			screenId = screen;
			if (screenId == 9) {
				savedLevel = levelIndex;
				saveGame();
			}
		}
	}

	/**
	 * Rectangles are x1, y1, x2, y2 with exclusive overlap: a = 0,0,10,10 and b = 10,0,20,10 only
	 * touch, and a[2] > b[0] fails, so they do not overlap. A rectangle with x1 equal to x2 never
	 * overlaps anything.
	 */
	public static boolean rectsOverlap(short[] a, short[] b) {
		return a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
	}

	/**
	 * Grows dst to the bounding box of both rectangles.
	 */
	public static void unionRect(short[] dst, short[] src) {
		dst[0] = dst[0] < src[0] ? dst[0] : src[0];
		dst[1] = dst[1] < src[1] ? dst[1] : src[1];
		dst[2] = dst[2] > src[2] ? dst[2] : src[2];
		dst[3] = dst[3] > src[3] ? dst[3] : src[3];
	}

	public static void moveRect(short[] r, int dx, int dy) {
		r[0] += dx;
		r[2] += dx;
		r[1] += dy;
		r[3] += dy;
	}

	/**
	 * Unlike rectsOverlap, edges are inclusive here.
	 */
	public static boolean rectContainsPoint(short[] rect, int x, int y) {
		return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
	}

	// approximate vector length without a square root
	public static int approxDistance(int a, int b) {
		// The result is max + 0.375 * min, computed with shifts. For 3 and 4: 7 - 1 - 0 + 0 = 6
		// (exact length 5); for 30 and 40: 70 - 15 - 7 + 3 = 51 (exact 50).
		int absA = a >= 0 ? a : -a;
		int absB = b >= 0 ? b : -b;
		int min = absA > absB ? absB : absA;
		return absA + absB - (min >> 1) - (min >> 2) + (min >> 3);
	}

	// walks the line between two points and fails on a blocking tile (10)
	public static boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
		// Takes two samples per 16-pixel tile along the longer axis, at least one, and steps in
		// 8.8 fixed point. From 0,0 to 64,0: steps = 8, stepX = 2048, so samples fall every 8
		// pixels at x = 8 to 64. The start point is not tested, the end point is.
		int dx = x2 - x1;
		int dy = y2 - y1;
		int steps = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;
		if (steps < 1) {
			steps = 1;
		}
		int stepX = (dx << 8) / steps;
		int stepY = (dy << 8) / steps;
		int px = x1 << 8;
		int py = y1 << 8;
		for (int i = 0; i < steps; ++i) {
			px += stepX;
			py += stepY;
			if (10 == Actor.tileAt( (px >> 8) / 16, (py >> 8) / 16)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Digits are drawn as glyph 1 + digit, so glyphs 1 to 10 must be the digits 0 to 9; gold gets
	 * three digits, each item count two.
	 */
	private static void drawHud(Graphics g) {
		GlyphSet hud = glyphSets[glyphIds[2]];
		hud.draw(0, 88, 102, false);
		if (Hero.flashTimer > 0 && Hero.flashTimer % 2 == 0) {
			hud.draw(12, 88, 102, false);
		}
		int gold = Hero.gold;
		hud.draw(1 + gold / 100, 143, 12, false);
		hud.draw(1 + gold % 100 / 10, 151, 12, false);
		hud.draw(1 + gold % 10, 159, 12, false);
		int first = Hero.firstItemCount;
		hud.draw(1 + first % 100 / 10, 144, 29, false);
		hud.draw(1 + first % 10, 152, 29, false);
		int second = Hero.secondItemCount;
		hud.draw(1 + second % 100 / 10, 144, 46, false);
		hud.draw(1 + second % 10, 152, 46, false);
		// The health bars are the same full-width glyph clipped to 28 + 8 * n - 1 pixels, so each
		// point adds 8 pixels; a maximum of 3 gives a 51-pixel bar, with the current-health glyph
		// clipped the same way on top.
		g.setClip(0, 0, 28 + Hero.maxHealth * 8 - 1, 20);
		hud.draw(g, 13, 88, 102, false);
		g.setClip(0, 0, 28 + hero.health * 8 - 1, 20);
		hud.draw(g, 18, 88, 102, false);
	}

	private static void resetTextScroll() {
		textScroll = 0;
	}

	/**
	 * Draws on the current screen Graphics; the last argument is not read.
	 */
	private static boolean drawWrapped(String text, int start, int x, int y, int anchor, int maxLines, int lineLen, boolean split, int fontType, int spare) {
		return drawWrappedText(screenGraphics, text, start, x, y, anchor, maxLines, lineLen, split, fontType);
	}

	/**
	 * With split set, lines end at each '|', which is skipped; otherwise each line takes lineLen
	 * characters, plus one more if the next is a comma, so a line never starts with one. Lines are
	 * 18 pixels apart; lines above the top are counted but not drawn, and drawing stops with false
	 * once y passes 204. For "abc|de" split: line one is 0 to 3, start moves to 4, line two ends
	 * at 6 and nextLineIndex becomes -1.
	 */
	private static boolean drawWrappedText(Graphics g, String text, int start, int x, int y, int anchor, int maxLines, int lineLen, boolean split, int fontType) {
		g.setColor(255, 255, 255);
		if (fontType == 0) {
			g.setFont(largeFont);
		} else if (fontType == 1) {
			g.setFont(smallFont);
		}
		g.setClip(0, 0, 176, 204);
		int end = start;
		int length = text.length();
		// After maxLines lines nextLineIndex holds where the next page should start, which screen
		// 16 uses to page through long dialog.
		for (; maxLines > 0; maxLines--) {
			if (split) {
				while (end < length && text.charAt(end) != '|') {
					end++;
				}
			} else if ( (end += lineLen) < length) {
				if (text.charAt(end) == ',') {
					end++;
				}
			} else {
				end = length;
			}
			if (y > 204) {
				return false;
			}
			if (y >= 0) {
				drawTextRange(g, text, start, end, x, y, anchor);
			}
			if (end == length) {
				nextLineIndex = -1;
				return y < 0;
			}
			y += 18;
			if (split) {
				end++;
			}
			start = end;
		}
		nextLineIndex = start;
		return y < 0;
	}

	/**
	 * Uses the same break rules as drawWrappedText without drawing; the count is at least 1, even
	 * for an empty string.
	 */
	private static int countLines(String text, int start, int lineLen, boolean split) {
		int end = start;
		int length = text.length();
		int lines = 0;
		while (true) {
			if (split) {
				while (end < length && text.charAt(end) != '|') {
					end++;
				}
			} else if ( (end += lineLen) < length) {
				if (text.charAt(end) == ',') {
					end++;
				}
			} else {
				end = length;
			}
			lines++;
			if (end == length) {
				return lines;
			}
			if (split) {
				end++;
			}
		}
	}

	private static void drawTextRange(Graphics g, String text, int start, int end, int x, int y, int anchor) {
		g.drawSubstring(text, start, end - start, x, y, anchor | Graphics.TOP);
	}

	/**
	 * An x of -1 centres the text for a top-left anchor; a negative outlineColor skips the four
	 * one-pixel offset copies that form the outline.
	 */
	private static void drawOutlined(String text, int x, int y, int color, int outlineColor, int anchor) {
		if (x == -1) {
			x = (176 - smallFont.stringWidth(text)) / 2;
		}
		screenGraphics.setFont(smallFont);
		screenGraphics.setClip(0, 0, 176, 204);
		if (outlineColor >= 0) {
			screenGraphics.setColor(outlineColor);
			screenGraphics.drawString(text, x + 1, y, anchor);
			screenGraphics.drawString(text, x - 1, y, anchor);
			screenGraphics.drawString(text, x, y + 1, anchor);
			screenGraphics.drawString(text, x, y - 1, anchor);
		}
		screenGraphics.setColor(color);
		screenGraphics.drawString(text, x, y, anchor);
	}

	private static void drawMenu(int[] items) {
		int count = items.length;
		for (int i = 0; i < count; ++i) {
			// Centres the block of rows: one item gives (204 - 18) / 2 + 2 * 18 + 15 = 144. Anchor
			// 33 is Graphics.HCENTER plus Graphics.BOTTOM.
			int y = (204 - count * 18) / 2 + (i + 2) * 18 + 15;
			String label = textTable[items[i]];
			if (items == settingsMenuItems) {
				label = label + " : " + textTable[soundOn ? 22 : 24];
			}
			if (selectedIndex == i) {
				drawOutlined(label, 88, y, highlightColor, shadowColor, 33);
			} else {
				drawOutlined(label, 88, y, normalColor, shadowColor, 33);
			}
		}
	}

	private static void drawSoftKeys(String left, String right) {
		// Both labels sit on the bottom text line: the left one anchored at x 0, the right one
		// right-aligned at x 176.
		drawOutlined(left, 0, 204 - fontHeight, highlightColor, shadowColor, Graphics.TOP | Graphics.LEFT);
		drawOutlined(right, 176, 204 - fontHeight, highlightColor, shadowColor, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Every row is first drawn plain through drawWrapped, then the selected row is drawn again in
	 * the highlight colour with an outline at the same place, row i at y = 33 + 18 * i.
	 */
	private static void drawOptionMenu(int[] items) {
		fillBand(screenGraphics, 0, 0, 204);
		blinkPhase = 2 - blinkPhase;
		String current = textTable[items[selectedIndex]];
		String[] labels = new String[items.length];
		for (int i = 0; i < items.length; ++i) {
			labels[i] = textTable[items[i]];
			if (items[i] == 6) {
				labels[i] = labels[i] + " : " + textTable[musicOn ? 22 : 24];
			}
			if (items[i] == 7) {
				labels[i] = labels[i] + " : " + textTable[soundOn ? 22 : 24];
			}
		}
		if (items[selectedIndex] == 6) {
			current = current + " : " + textTable[musicOn ? 22 : 24];
		}
		if (items[selectedIndex] == 7) {
			current = current + " : " + textTable[soundOn ? 22 : 24];
		}
		for (int i = 0; i < items.length; ++i) {
			drawWrapped(labels[i], 0, 88, 33 + 18 * i, 1, 1, 23, false, 1, 0);
		}
		drawOutlined(current, 88, 33 + 18 * selectedIndex, highlightColor, shadowColor, 17);
	}

	/**
	 * Mask 5 is the up or left bit, 10 the down or right bit; the selection wraps at both ends and
	 * true means it moved.
	 */
	private static boolean navigateMenu(int count) {
		if (isPressed(5)) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = count - 1;
			}
			return true;
		}
		if (isPressed(10)) {
			selectedIndex++;
			if (selectedIndex >= count) {
				selectedIndex = 0;
			}
			return true;
		}
		return false;
	}

	/**
	 * Acts only on the fire or right-side soft key bits (24576 = 16384 + 8192).
	 */
	private static void handleSelection(int item) {
		// On the title menu, index 5 maps to item 79 in titleMenuItems, but the last label is
		// shown there, so it is forced to item 5.
		if (selectedIndex == 5) {
			item = 5;
		}
		if (isPressed(24576)) {
			// setScreen resets frameCounter to 0 so the next paint sees 1, the first-frame value
			// screens test; items that stay on the same screen leave -1.
			frameCounter = -1;
			switch (item) {
				// New game: with an empty save store it starts loading level 0 and saves defaults,
				// otherwise it asks on screen 28 whether to overwrite; returnScreen lets that
				// prompt go back to the title.
				case 0:
					levelIndex = 0;
					selectedIndex = 0;
					try {
						if (saveStore != null) {
							saveStore = RecordStore.openRecordStore("r", false);
						}
						if (saveStore.getNumRecords() == 0) {
							saveStore.closeRecordStore();
							setScreen(9);
							saveGame();
						} else {
							setScreen(28);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					returnScreen = 7;
					return;
				case 1:
					setScreen(8);
					// The level map cursor starts on the saved level.
					selectedIndex = savedLevel;
					return;
				case 2:
					setScreen(22);
					return;
				case 3:
					setScreen(6);
					return;
				case 4:
					setScreen(18);
					return;
				case 5:
					System.gc();
					setScreen(3);
					return;
				case 6:
					musicOn = !musicOn;
					return;
				// Turning sound on starts the track that setScreen plays for the current level,
				// levelIndex % 4.
				case 7:
					soundOn = !soundOn;
					if (!soundOn) {
						stopMusic();
						return;
					}
					playMusic(levelIndex % 4);
					return;
				case 8:
					setScreen(10);
					return;
				case 10:
					setScreen(27);
					return;
				case 11:
					showHelp = true;
					setScreen(12);
					return;
				// Asks the platform to open an external address; if no connection handler exists
				// the request is ignored.
				case 79:
					try {
						CMidlet.instance.platformRequest("http://portal.example/menu.jsp?CL=G_MENU");
						return;
					} catch (ConnectionNotFoundException e) {
						break;
					}
				default:
					break;
			}
		}
	}

	/**
	 * Reveals text gradually: textScroll grows each frame and textScroll / 4 + 1 lines are shown,
	 * capped at 4 lines for dialog types 1 and 2 (textScroll held at 15) and 3 lines for type 0
	 * (held at 11). Type 0 shows dialogImage centred between two stripe lines.
	 */
	private void drawDialog(int mode) {
		if (mode == 1) {
			drawSoftKeys(textTable[18], textTable[25]);
			if (dialogText != null) {
				textScroll++;
				if (dialogType == 1) {
					if (textScroll >= 16) {
						textScroll = 15;
					}
					drawWrapped(dialogText, textOffset, 38, 36, 4, textScroll / 4 + 1, 19, false, 0, 0);
					drawStripes(9, 15);
					drawStripes(99, 15);
					drawStripes(103, -15);
					drawStripes(193, -15);
					return;
				}
				if (dialogType == 2) {
					if (textScroll >= 16) {
						textScroll = 15;
					}
					drawWrapped(dialogText, textOffset, 12, 130, 4, textScroll / 4 + 1, 19, false, 0, 0);
					drawStripes(9, 15);
					drawStripes(99, 15);
					drawStripes(103, -15);
					drawStripes(193, -15);
					return;
				}
				if (dialogType == 0) {
					screenGraphics.setClip(0, 0, 176, 204);
					drawStripes(9, 0);
					drawStripes(10 + dialogImage.getHeight(), 0);
					screenGraphics.drawImage(dialogImage, 88, 10, Graphics.TOP | Graphics.HCENTER);
					if (textScroll >= 12) {
						textScroll = 11;
					}
					drawWrapped(dialogText, textOffset, 88, 163, 1, textScroll / 4 + 1, 23, false, 0, 0);
				}
			}
		}
	}

	public final void paint(Graphics g) {
		// Paint also returns while suspended, so no screen logic runs between hideNotify and
		// showNotify.
		if (isPainting || paused) {
			return;
		}
		isPainting = true;
		screenGraphics = g;
		++frameCounter;
		// Exactly one queued key state is consumed per frame, before any screen reads isPressed.
		updateInput();
		try {
			switch (screenId) {
				case 0:
					fillBand(g, 0, 0, 204);
					if (loadProgress < 100) {
						if (frameCounter == 1) {
							Image logo = Image.createImage("/logo.png");
							fillBand(mapGraphics, 0, 0, 204);
							mapGraphics.drawImage(logo, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
						}
						g.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
						loadProgress = advanceLoad();
						g.setColor(0x555555);
						g.drawLine(0, 200, 176, 200);
						g.setColor(0xFFFF00);
						g.drawLine(0, 200, 176 * loadProgress / 100, 200);
						break;
					}
					prepareAllSprites(100);
					setScreen(7);
					break;
				case 1:
					initTextTable();
					loadMidiData();
					setScreen(0);
					frameCounter = 0;
					break;
				case 3:
					requestExit();
					break;
				case 4:
					if (frameCounter == 1) {
						playMusic(0);
						// Hero positions are 8.8 fixed point: 1280 is x 5, 47360 is y 185, and
						// velX 1536 moves 6 pixels per frame.
						hero.posX = 1280;
						hero.posY = 47360;
						hero.velX = 1536;
						hero.setState(4);
					}
					// Frames 1 to 16 scroll the splash up 6 pixels per frame, frames 17 to 40 walk
					// the hero across, frames 41 to 48 play the introFrames animation, then the
					// title opens.
					if (frameCounter < 17) {
						g.drawImage(splashImage, 0, frameCounter * -6, Graphics.TOP | Graphics.LEFT);
						break;
					}
					if (frameCounter < 41) {
						if (frameCounter == 40) {
							hero.setState(2);
						}
						g.drawImage(splashImage, 0, -96, Graphics.TOP | Graphics.LEFT);
						hero.draw();
						hero.update();
						hero.posX += hero.velX;
						break;
					}
					if (frameCounter < 49) {
						g.drawImage(splashImage, 0, -96, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, 176, 204);
						int base = (frameCounter - 41) * 8;
						titleSprite.drawFrame(g, 1, introFrames[base + 2], introFrames[base + 3], 0, Graphics.TOP | Graphics.LEFT);
						titleSprite.drawFrame(g, 0, introFrames[base], introFrames[base + 1], 0, Graphics.TOP | Graphics.LEFT);
						titleSprite.drawFrame(g, 2, introFrames[base + 4], introFrames[base + 5], 0, Graphics.TOP | Graphics.LEFT);
						titleSprite.drawFrame(g, 2, introFrames[base + 6], introFrames[base + 7], 2, Graphics.TOP | Graphics.LEFT);
						titleSprite.drawFrame(g, 3, introFrames[base + 4] - 4, introFrames[base + 5] + 33, 0, Graphics.TOP | Graphics.LEFT);
						titleSprite.drawFrame(g, 3, introFrames[base + 6] - 2, introFrames[base + 7] + 33, 2, Graphics.TOP | Graphics.LEFT);
						hero.draw();
						break;
					}
					setScreen(7);
					break;
				case 6: {
					fillBand(g, 0, 0, 204);
					// The text scrolls up 2 pixels per frame from the bottom edge and restarts
					// once 2 * frames - 204 reaches the text height, lines * 18; the black bands
					// at top and bottom are drawn after the text to mask it.
					int numLines = countLines(textTable[32], 0, 23, true);
					drawWrapped(textTable[32], 0, 88, 204 - frameCounter * 2, 1, numLines, 23, true, 1, 0);
					if (frameCounter * 2 - 204 >= numLines * 18) {
						frameCounter = 0;
					}
					fillBand(g, 0, 0, 18);
					fillBand(g, 0, 186, 18);
					drawSoftKeys(textTable[21], textTable[18]);
					// 20480 is the fire bit plus the 4096 soft key bit.
					if (isPressed(20480)) {
						setScreen(7);
					}
					break;
				}
				case 7: {
					if (frameCounter == 1) {
						playMusic(0);
						hero.type = 0;
						hero.animFrame = 0;
						// Places the hero at x 143 for the title scene.
						hero.posX = 36608;
						hero.posY = 47360;
						hero.setState(2);
					}
					showLetterbox = false;
					// Entering the unlockCode keys in order flips allLevelsOpen, which lets screen 8
					// select every level. Any other key restarts the sequence.
					if (isPressed(unlockCode[unlockCodeStep])) {
						if (unlockCodeStep++ >= 3) {
							allLevelsOpen = !allLevelsOpen;
							unlockCodeStep = 0;
							frameCounter = 0;
						}
					} else if (anyKeyPressed()) {
						unlockCodeStep = 0;
					}
					hero.update();
					g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					hero.draw();
					String[] menuLabels = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u8bbe\u7f6e", "\u9000\u51fa" };
					g.setColor(0xFF);
					g.setFont(Font.getFont(0, 0, Font.SIZE_MEDIUM));
					g.drawString(menuLabels[selectedIndex], 88, 201, Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString("<", 44 - arrowOffset, 201, Graphics.LEFT | Graphics.BOTTOM);
					g.drawString(">", 132 + arrowOffset, 201, Graphics.RIGHT | Graphics.BOTTOM);
					g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
					g.setColor(0xFF0000);
					++arrowOffset;
					if (arrowOffset > 4) {
						arrowOffset = 0;
					}
					if (isPressed(5)) {
						--selectedIndex;
						// The second entry is skipped while only the first level has been reached
						// and allLevelsOpen is off.
						if (selectedIndex == 1 && maxLevelReached <= 1 && !allLevelsOpen) {
							selectedIndex = 0;
						}
						if (selectedIndex < 0) {
							selectedIndex = 0;
						}
					} else if (isPressed(10)) {
						++selectedIndex;
						if (selectedIndex == 1 && maxLevelReached <= 1 && !allLevelsOpen) {
							selectedIndex = 2;
						}
						if (selectedIndex >= menuLabels.length) {
							selectedIndex = menuLabels.length - 1;
						}
					}
					handleSelection(titleMenuItems[selectedIndex]);
					drawSoftKeys(textTable[18], textTable[19]);
					returnScreen = 7;
					break;
				}
				case 8: {
					// On the first frame the map background and one marker per level are drawn
					// into the off-screen buffer, which later frames copy instead of redrawing.
					if (frameCounter == 1) {
						g.setClip(0, 0, 176, 204);
						levelMapSprite.drawFrame(mapGraphics, 0, 0, 0, 0, 0);
						levelMapSprite.drawFrame(mapGraphics, 1, 0, 104, 0, 0);
						for (int i = 0; i < levelCount; ++i) {
							levelMapSprite.drawFrame(mapGraphics, 4, menuPositions[i * 2] + 3, menuPositions[i * 2 + 1] + 18, 0, 0);
						}
					}
					g.setClip(0, 0, 176, 204);
					g.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
					int last = maxLevelReached;
					int frame;
					// frameCounter % 4 of 0, 1, 2, 3 gives frames 1, 2, 2, 1; in frame 2 the
					// highlight is drawn and the cursor is raised 3 pixels.
					if ( (frame = frameCounter % 4) > 2) {
						frame = 1;
					} else if (frame > 1) {
						frame = 2;
					} else {
						++frame;
					}
					if (frame == 2) {
						levelMapSprite.drawFrame(g, 5, menuPositions[selectedIndex * 2] + 3, menuPositions[selectedIndex * 2 + 1] + 18, 0, 0);
					}
					levelMapSprite.drawFrame(g, frame + 1, menuPositions[selectedIndex * 2] + 5, menuPositions[selectedIndex * 2 + 1] - (frame > 1 ? 3 : 0) + 8, 0, 0);
					drawWrapped(stageNames[selectedIndex], 0, 88, 183, 1, 1, 36, false, 1, 0);
					if (allLevelsOpen) {
						last = levelCount;
					}
					drawSoftKeys(textTable[21], textTable[19]);
					// Without allLevelsOpen only reached levels can be chosen.
					navigateMenu(last);
					if (isPressed(24576)) {
						levelIndex = selectedIndex;
						selectedIndex = 0;
						setScreen(9);
						returnScreen = 8;
						saveGame();
						break;
					}
					if (isPressed(4096)) {
						selectedIndex = 0;
						setScreen(7);
					}
					break;
				}
				case 9: {
					// One loading step per frame, taken before drawing so the bar reflects it.
					int progress = advanceLevelLoad(levelIndex);
					if (frameCounter == 1) {
						fillBand(mapGraphics, 0x293333, 0, 136);
						fillBand(mapGraphics, 0, 136, 204);
						mapGraphics.setClip(0, 0, 176, 204);
						GlyphSet set = glyphSets[glyphIds[2]];
						set.draw(mapGraphics, 21, 35, 194, true);
						set = glyphSets[glyphIds[1]];
						set.draw(mapGraphics, 0, 88, 102, false);
						int pose;
						// The random pose, 0 to 7, picks the battle sprite, the glyph 42 + pose
						// and the caption textTable[70 + pose]; the caption is centred vertically,
						// so one line is drawn at y 163 and two at y 154.
						if ( (pose = randomRange(0, 7)) == 5) {
							set = glyphSets[glyphIds[0]];
							set.draw(mapGraphics, 10, 58, 102, false);
							set.draw(mapGraphics, 24, 133, 72, false);
						} else {
							set = glyphSets[glyphIds[0]];
							set.draw(mapGraphics, battleSpriteIds[pose], 88, 102, false);
						}
						set = glyphSets[glyphIds[44]];
						set.draw(mapGraphics, 42 + pose, 88, 102, false);
						int lines = countLines(textTable[70 + pose], 0, 10, false);
						drawWrappedText(mapGraphics, textTable[70 + pose], 0, 88, 154 + 18 * (2 - lines) / 2, 1, lines, 10, false, 1);
					}
					g.setClip(0, 0, 176, 204);
					g.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
					// When the loader reaches 100 this screen bumps it to 101 after showing the
					// full bar for a frame; the next call returns 101 and the level starts with a
					// full restore and reset.
					if (progress > 100) {
						loadProgress = 0;
						reloadLevel(1);
						resetLevelState();
						resetTextScroll();
						resetInput();
						setScreen(10);
						break;
					}
					GlyphSet set2 = glyphSets[glyphIds[1]];
					// The progress bar is glyph 1 clipped to a width proportional to loadProgress.
					g.setClip(0, 0, 176 * loadProgress / 100, 204);
					set2.draw(g, 1, 88, 102, false);
					if (loadProgress == 100) {
						++loadProgress;
					}
					break;
				}
				case 10: {
					// Captured before updateActors, so a scene that ends during this frame still
					// counts as running for this frame's key handling.
					boolean sceneRunning = activeTrigger >= 0;
					updateActors();
					// The map is drawn 16 pixels lower (scrollOffsetY from resetLevelState), and
					// 16 plus the 188-pixel view fills the 204-pixel screen.
					g.translate(0, scrollOffsetY);
					drawMap(g);
					g.translate(0, -scrollOffsetY);
					if (tipShown && dialogText == null) {
						tipShown = false;
					}
					drawHud(g);
					g.setClip(0, 0, 176, 204);
					g.setColor(0);
					if (tipTimer > 0) {
						if (tipTimer >= 20) {
							g.fillRect(0, scrollOffsetY, 58, 18);
						} else if (tipTimer >= 19) {
							g.fillRect(0, scrollOffsetY, 117, 18);
						} else {
							g.fillRect(0, scrollOffsetY, 176, 18);
							drawWrapped(textTable[tipIndex], 0, 88, 18 + scrollOffsetY, 1, 1, 23, false, 0, 0);
						}
						--tipTimer;
					}
					if (showLetterbox) {
						drawLetterbox();
					}
					if (dialogText != null) {
						if (showTip && difficulty != 2) {
							fillBand(screenGraphics, 0, 0, 40);
							tipShown = true;
						}
						int lines = countLines(dialogText, textOffset, 36, true);
						drawWrapped(dialogText, textOffset, 88, 18 * (2 - lines) / 2 + 2, 1, lines, 36, true, 1, 0);
						// While a scene runs, the 4096 soft key runs actor updates until the
						// current dialog is cleared, skipping it at once.
						if (sceneRunning && isPressed(4096)) {
							while (dialogText != null) {
								updateActors();
							}
						}
					}
					// Scenes whose trigger actor has field 16394 equal to 0 can be run to their
					// end with fire or the 8192 soft key.
					if (triggerActor != null && triggerActor.getField(16394) == 0 && sceneRunning) {
						drawSoftKeys(textTable[dialogText == null ? 18 : 25], textTable[27]);
						if (isPressed(24576)) {
							runTriggerUntilDone();
						}
					}
					if (isPressed(8192) && !sceneRunning) {
						setScreen(11);
						break;
					}
					if (isPressed(4096) && !sceneRunning) {
						setScreen(13);
						break;
					}
					// After a full reset the game moves to screen 19, whose next frame calls
					// advanceLevel.
					if (needsReset) {
						resetLevel();
						needsReset = false;
						setScreen(19);
					}
					break;
				}
				case 11:
					drawOptionMenu(gameMenuItems);
					drawSoftKeys(textTable[21], textTable[19]);
					navigateMenu(gameMenuItems.length);
					handleSelection(gameMenuItems[selectedIndex]);
					returnScreen = 11;
					if (isPressed(4096)) {
						setScreen(10);
					}
					break;
				case 12:
					// A confirmation prompt: the 8192 key clears showHelp, so the next frame takes
					// the branch below and restarts the level from its loaded state; on level 8
					// bit 0x40 is first cleared in every Actor.levelFlags entry.
					if (showHelp) {
						fillBand(g, 0, 0, 204);
						drawWrapped(textTable[12], 0, 88, 102, 1, 1, 36, false, 1, 0);
						drawSoftKeys(textTable[24], textTable[22]);
						if (isPressed(8192)) {
							showHelp = false;
							if (levelIndex == 8) {
								for (int i = 0; i < Actor.levelFlags.length; ++i) {
									Actor.levelFlags[i] = (byte) (~0x40 & Actor.levelFlags[i]);
								}
							}
							break;
						}
						if (isPressed(4096)) {
							showHelp = false;
							setScreen(11);
						}
						break;
					}
					reloadLevel(1);
					resetLevelState();
					resetTextScroll();
					resetInput();
					setScreen(10);
					break;
				case 13: {
					// On entry each value gets a copy in its upper 16 bits, for example gold 200
					// becomes 200 + (200 << 16). Edits change only the upper copy; the lower half
					// stays as the minimum the value may drop to, so the shop can undo purchases
					// made here but not sell earlier ones. The guard sees the empty upper half of
					// maxHealth as the first frame.
					if (Hero.maxHealth >> 16 <= 0) {
						Hero.maxHealth += Hero.maxHealth << 16;
						Hero.gold += Hero.gold << 16;
						Hero.firstItemCount += Hero.firstItemCount << 16;
						Hero.secondItemCount += Hero.secondItemCount << 16;
						attackPower += attackPower << 16;
					}
					fillBand(g, 0x293333, 0, 204);
					glyphSets[glyphIds[1]].draw(2, 88, 102, false);
					drawSoftKeys(textTable[21], textTable[19]);
					GlyphSet sg = glyphSets[glyphIds[2]];
					sg.draw(31, 88, 20, false);
					int points = Hero.gold >> 16;
					sg.draw(1 + points / 100, 93, 20, false);
					sg.draw(1 + points % 100 / 10, 101, 20, false);
					sg.draw(1 + points % 10, 109, 20, false);
					drawWrapped("\u751f\u547d\u4e0a\u9650", 0, 76, 42, 8, 1, 4, false, 1, 0);
					for (int i = 0; i < 5; ++i) {
						sg.draw(30, 88 + (i << 3), 55, false);
					}
					// Five empty pips, then one filled pip per health point above the base of 3.
					for (int i = 0; i < (Hero.maxHealth >> 16) - 3; ++i) {
						sg.draw(29, 88 + (i << 3), 55, false);
					}
					drawWrapped("\u97ad\u5b50\u5a01\u529b", 0, 76, 77, 8, 1, 4, false, 1, 0);
					sg.draw(1 + ( (attackPower >> 16) + 1) % 10, 101, 90, false);
					sg.draw(27, 88, 125, false);
					points = Hero.firstItemCount >> 16;
					sg.draw(1 + points / 100, 93, 125, false);
					sg.draw(1 + points % 100 / 10, 101, 125, false);
					sg.draw(1 + points % 10, 109, 125, false);
					sg.draw(34, 88, 160, false);
					points = Hero.secondItemCount >> 16;
					sg.draw(1 + points / 100, 93, 160, false);
					sg.draw(1 + points % 100 / 10, 101, 160, false);
					sg.draw(1 + points % 10, 109, 160, false);
					sg.draw(32, 88 - (selectedIndex == 0 ? 6 : 2), 19 + selectedIndex * 35 + 35, false);
					// The right arrow is hidden when health is at its cap of 8 or attack power at
					// its cap of 5.
					if ( (selectedIndex != 0 || (Hero.maxHealth >> 16) - 3 < 5) && (selectedIndex != 1 || attackPower >> 16 < 5)) {
						sg.draw(32, 88 + (selectedIndex == 0 ? 38 : 28), 19 + selectedIndex * 35 + 35, true);
					}
					int delta = 0;
					if (isPressed(1)) {
						dialogText = null;
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = 3;
						}
					} else if (isPressed(2)) {
						dialogText = null;
						selectedIndex++;
						if (selectedIndex >= 4) {
							selectedIndex = 0;
						}
					} else if (isPressed(4)) {
						delta = -1;
					} else if (isPressed(8)) {
						delta = 1;
					}
					// The 4096 key cancels by keeping the lower halves; the 8192 key confirms by
					// shifting the upper halves down and refills health if the maximum went up.
					if (isPressed(4096)) {
						dialogText = null;
						Hero.maxHealth &= 0xffff;
						Hero.gold &= 0xffff;
						Hero.firstItemCount &= 0xffff;
						Hero.secondItemCount &= 0xffff;
						attackPower &= 0xffff;
						saveGame();
						setScreen(10);
					} else if (isPressed(8192)) {
						dialogText = null;
						if (Hero.maxHealth >> 16 > (Hero.maxHealth & 0xffff)) {
							hero.health = Hero.maxHealth >> 16;
						}
						Hero.maxHealth >>= 16;
						Hero.gold >>= 16;
						Hero.firstItemCount >>= 16;
						Hero.secondItemCount >>= 16;
						attackPower >>= 16;
						saveGame();
						setScreen(10);
					}
					if (delta != 0) {
						dialogText = null;
						switch (selectedIndex) {
							case 0:
								// Raising maximum health from h costs 5 * (h - 2) gold, and
								// lowering refunds the same: 3 to 4 costs 5 and 4 to 3 returns 5,
								// since the subtraction uses the new value minus 3 when rising and
								// minus 2 when falling. Without enough gold textTable[28] is
								// shown.
								if ( (Hero.maxHealth >> 16) + delta >= (Hero.maxHealth & 0xffff) && (Hero.maxHealth >> 16) + delta <= 8) {
									if ( (Hero.gold >> 16) - delta * 5 * ( (Hero.maxHealth >> 16) - 2) >= 0) {
										Hero.maxHealth += delta << 16;
										Hero.gold -= delta * 5 * ( (Hero.maxHealth >> 16) - (delta > 0 ? 3 : 2)) << 16;
										break;
									}
									dialogText = textTable[28];
								}
								break;
							case 1:
								// Attack power and the two items cost 5 gold per step, attack
								// capped at 5.
								if ( (attackPower >> 16) + delta >= (attackPower & 0xffff) && (attackPower >> 16) + delta <= 5) {
									if ( (Hero.gold >> 16) - delta * 5 >= 0) {
										attackPower += delta << 16;
										Hero.gold -= delta * 5 << 16;
										break;
									}
									dialogText = textTable[28];
								}
								break;
							case 2:
								if ( (Hero.firstItemCount >> 16) + delta >= (Hero.firstItemCount & 0xffff)) {
									if ( (Hero.gold >> 16) - delta * 5 >= 0) {
										Hero.firstItemCount += delta << 16;
										Hero.gold -= delta * 5 << 16;
										break;
									}
									dialogText = textTable[28];
								}
								break;
							case 3:
								if ( (Hero.secondItemCount >> 16) + delta >= (Hero.secondItemCount & 0xffff)) {
									if ( (Hero.gold >> 16) - delta * 5 >= 0) {
										Hero.secondItemCount += delta << 16;
										Hero.gold -= delta * 5 << 16;
										break;
									}
									dialogText = textTable[28];
								}
								break;
							default:
								break;
						}
					}
					if (dialogText != null) {
						drawWrapped(dialogText, 0, 88, 22, 1, 1, 5, false, 1, 0);
					}
					break;
				}
				case 16:
					fillBand(g, 0, 0, 204);
					drawDialog(1);
					// Fire or the 8192 key first shows the rest of a long page; once the page is
					// finished it moves to the next (type, text id) pair of levelScript. A pair
					// with a negative type shows nothing new, and once the index passes the last
					// pair advanceLevel runs.
					if (isPressed(24576)) {
						if (nextLineIndex > 0) {
							textScroll = 0;
							textOffset = nextLineIndex;
							break;
						}
						scriptIndex++;
						textOffset = 0;
						int pos = scriptIndex * 2;
						if (scriptIndex < levelScript.length / 2 && levelScript[pos] >= 0) {
							textScroll = 0;
							dialogType = levelScript[pos];
							byte id = levelScript[pos + 1];
							if (dialogTexts != null && id < dialogTexts.length) {
								dialogText = dialogTexts[id];
							}
							break;
						}
						if (scriptIndex >= levelScript.length / 2) {
							textScroll = 0;
							advanceLevel();
						}
					}
					break;
				case 17:
					// A negative pendingLevel means the level has no stage script, so the game
					// goes straight on to the next level.
					if (pendingLevel < 0) {
						advanceLevel();
						break;
					}
					if (advanceStageLoad(pendingLevel) >= 100) {
						loadProgress = 0;
						startDialogScript();
						setScreen(16);
						break;
					}
					fillBand(g, 0, 0, 204);
					g.setColor(0x555555);
					g.drawLine(0, 184, 176, 184);
					g.setColor(0xFFFFFF);
					g.drawLine(0, 184, 176 * loadProgress / 100, 184);
					break;
				case 18:
					fillBand(g, 0, 0, 204);
					drawMenu(settingsMenuItems);
					drawSoftKeys(textTable[21], textTable[26]);
					navigateMenu(1);
					if (isPressed(24576)) {
						soundOn = !soundOn;
						break;
					}
					if (isPressed(4096)) {
						setScreen(7);
					}
					break;
				case 19:
					advanceLevel();
					break;
				case 22:
					fillBand(g, 0, 0, 204);
					switch (helpPage) {
						case 0:
							drawWrapped(textTable[61], 0, 88, 3, 1, 14, 23, true, 1, 0);
							break;
						case 1:
							drawWrapped(textTable[62], 0, 88, 3, 1, 14, 23, true, 1, 0);
							break;
						case 2:
							drawWrapped(textTable[63], 0, 88, 3, 1, 14, 23, true, 1, 0);
							break;
						default:
							break;
					}
					drawWrapped("<" + (helpPage + 1) + " / 3" + ">", 0, 88, 188, 1, 1, 23, false, 1, 0);
					drawSoftKeys(textTable[21], textTable[18]);
					if (isPressed(4096)) {
						helpPage = 0;
						setScreen(returnScreen);
					} else if (isPressed(4)) {
						// Adding 2 modulo 3 goes back one page: from page 0 to page 2.
						helpPage = (helpPage + 2) % 3;
					} else if (isPressed(8)) {
						helpPage = (helpPage + 1) % 3;
					}
					break;
				case 24: {
					int lines;
					fillBand(g, 0, 0, 204);
					// A retry costs 5 gold: it restores the checkpoint from saveObjectState,
					// keeping retryCount, while the 4096 key or having no gold returns to the
					// title after a full reset.
					if (Hero.gold - 5 >= 0) {
						lines = countLines(textTable[36], textOffset, 8, true);
						drawWrapped(textTable[36], 0, 88, 36, 1, lines, 24, true, 0, 0);
						// textTable[42] replaces textTable[40] when difficulty is 1 and this would
						// be the fourth retry or more.
						drawWrapped(textTable[difficulty == 1 && retryCount + 1 >= 4 ? 42 : 40], 0, 88, 102, 1, 20, 20, false, 0, 0);
						drawSoftKeys(textTable[24], textTable[22]);
						if (isPressed(8192)) {
							Hero.gold -= 5;
							++retryCount;
							reloadLevel(0);
							if (levelIndex == 8) {
								for (int i = 0; i < Actor.levelFlags.length; ++i) {
									Actor.levelFlags[i] = (byte) (~0x40 & Actor.levelFlags[i]);
								}
							}
							resetLevelState();
							resetTextScroll();
							resetInput();
							setScreen(10);
							break;
						}
						if (isPressed(4096)) {
							resetLevel();
							prepareAllSprites(100);
							setScreen(7);
						}
						break;
					}
					lines = countLines(textTable[37], textOffset, 8, true);
					drawWrapped(textTable[37], 0, 88, 36, 1, lines, 24, true, 0, 0);
					drawSoftKeys(textTable[18], textTable[22]);
					if (isPressed(8192)) {
						resetLevel();
						prepareAllSprites(100);
						setScreen(7);
					}
					break;
				}
				case 26:
					if (frameCounter == 1) {
						redrawSplash();
						playMusic(0);
					}
					g.setClip(0, 0, 176, 204);
					g.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
					// The caption blinks, shown during four frames of every eight.
					if (frameCounter % 8 >= 4) {
						drawWrapped(textTable[43], 0, 88, 168, 1, 3, 28, false, 0, 0);
					}
					if (anyKeyPressed()) {
						setScreen(7);
					}
					break;
				case 27:
					fillBand(g, 0, 0, 204);
					drawWrapped(textTable[35], 0, 88, 84, 1, 1, 36, false, 1, 0);
					drawSoftKeys(textTable[24], textTable[22]);
					if (isPressed(8192)) {
						resetLevel();
						prepareAllSprites(100);
						setScreen(7);
						break;
					}
					if (isPressed(4096)) {
						setScreen(11);
					}
					break;
				case 28:
					fillBand(g, 0, 0, 204);
					drawWrapped(textTable[78], 0, 88, 102, 1, 20, 23, false, 0, 0);
					drawSoftKeys(textTable[24], textTable[22]);
					// Confirming deletes record 1, resets the stored values to the new-game
					// defaults and starts level 0, which handleSelection already set.
					if (isPressed(24576)) {
						try {
							saveStore.deleteRecord(1);
							saveStore.closeRecordStore();
						} catch (Exception e) {
							e.printStackTrace();
						}
						Hero.gold = 200;
						Hero.maxHealth = 3;
						Hero.firstItemCount = 0;
						Hero.secondItemCount = 0;
						attackPower = 0;
						maxLevelReached = 1;
						savedLevel = 0;
						setScreen(9);
						saveGame();
						break;
					}
					if (isPressed(4096)) {
						saveStore.closeRecordStore();
						setScreen(returnScreen);
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
		}
		isPainting = false;
	}

	/**
	 * Starts at pair 0 of levelScript: byte 0 is the dialog type and byte 1 the index into
	 * dialogTexts.
	 */
	private static void startDialogScript() {
		dialogType = levelScript[0];
		if (dialogTexts != null) {
			dialogText = dialogTexts[levelScript[1]];
		}
		textScroll = 0;
		scriptIndex = 0;
		textOffset = 0;
	}

	/**
	 * The bars are interpolated by step: step 0 gives a 40-pixel top bar and a 20-pixel bottom
	 * bar, step 8 gives 103 pixels each, together more than the 204 rows. Direction -1 closes two
	 * steps per frame until past 8, then direction 1 reopens one step per frame; at 0 the bars
	 * remain only while a trigger runs.
	 */
	private static void drawLetterbox() {
		if (letterboxDirection == 1) {
			--letterboxStep;
			if (letterboxStep < 0) {
				letterboxStep = 0;
				showLetterbox = activeTrigger >= 0;
			}
		} else if (letterboxDirection == -1) {
			letterboxStep += 2;
			if (letterboxStep > 8) {
				letterboxDirection = 1;
			}
		} else {
			letterboxStep = 0;
		}
		int step = letterboxStep > 8 ? 8 : letterboxStep;
		int top = 40 + step * 63 / 8;
		int height = 20 + step * 83 / 8;
		screenGraphics.setClip(0, 0, 176, 204);
		screenGraphics.setColor(64, 0, 64);
		screenGraphics.fillRect(0, 0, 176, top);
		screenGraphics.fillRect(0, 204 - height, 176, height);
		if (step != 8) {
			screenGraphics.setColor(0x414141);
			screenGraphics.drawRect(0, 0, 176, top);
			screenGraphics.drawRect(1, 1, 175, top - 1);
			screenGraphics.setColor(0x6A6A6A);
			screenGraphics.drawRect(0, 204 - height, 176, height);
			screenGraphics.drawRect(1, 204 - height - 1, 175, height - 1);
		}
	}

	/**
	 * Leaves the clip set to the band, so callers set their own clip before drawing elsewhere.
	 */
	private static void fillBand(Graphics g, int color, int y, int height) {
		g.setClip(0, y, 176, height);
		g.setColor(color);
		g.fillRect(0, y, 176, height);
	}

	private static void redrawSplash() throws Exception {
		if (splashImage != null) {
			mapGraphics.drawImage(splashImage, 0, -96, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the 88 pixels of bands from x, then the same bands mirrored, making a 176-pixel line;
	 * x = 15 or -15 shifts it so part falls outside the clip.
	 */
	private static void drawStripes(int y, int x) {
		int pos = x;
		screenGraphics.setClip(0, 0, 176, 204);
		for (int i = 0; i < stripeColors.length; ++i) {
			screenGraphics.setColor(stripeColors[i]);
			screenGraphics.drawLine(pos, y, pos + stripeWidths[i] - 1, y);
			pos += stripeWidths[i];
		}
		for (int i = stripeColors.length - 1; i >= 0; --i) {
			screenGraphics.setColor(stripeColors[i]);
			screenGraphics.drawLine(pos, y, pos + stripeWidths[i] - 1, y);
			pos += stripeWidths[i];
		}
	}

	/**
	 * Both ends are inclusive: randomRange(0, 7) takes a value modulo 8 and returns 0 to 7.
	 */
	public static int randomRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Closing the old stream also drops chunkOffsets, so each newly opened chunked file must be
	 * followed by readChunkTable; passing null only closes.
	 */
	private static void setStream(DataInputStream in) throws Exception {
		if (resourceStream != null) {
			chunkOffsets = null;
			resourceStream.close();
		}
		resourceStream = in;
	}

	/**
	 * A chunked file starts with a short count and count ints giving each chunk's end offset,
	 * relative to the data after the table. Resetting streamOffset and loadIndex lets a loader
	 * skip forward with chunkOffsets[i] - streamOffset: with offsets 0, 120, 300 and chunk 0 just
	 * read, streamOffset is 120 and chunk 1 needs no skip.
	 */
	private static void readChunkTable() throws Exception {
		streamOffset = 0;
		loadIndex = 0;
		chunkCount = readShort();
		chunkOffsets = new int[chunkCount + 1];
		chunkOffsets[0] = 0;
		for (int i = 1; i < chunkCount + 1; ++i) {
			chunkOffsets[i] = readInt();
		}
	}

	private static void skipBytes(long n) throws Exception {
		resourceStream.skip(n);
	}

	public static byte readByte() throws Exception {
		return resourceStream.readByte();
	}

	public static void readBytes(byte[] buf) throws Exception {
		resourceStream.readFully(buf);
	}

	public static short readShort() throws Exception {
		return resourceStream.readShort();
	}

	/**
	 * Big-endian pair; masking low stops sign extension, so high 0x01 and low 0xF0 give 0x01F0,
	 * 496.
	 */
	public static short toShort(byte high, byte low) {
		return (short) (high << 8 | low & 0xff);
	}

	public static int readInt() throws Exception {
		return resourceStream.readInt();
	}

	/**
	 * Big-endian, the same order writeIntAt uses, so a record written by save reads back the same
	 * values.
	 */
	private static int readIntAt(byte[] buf, int pos) {
		return (buf[pos++] & 0xff) << 24 | (buf[pos++] & 0xff) << 16 | (buf[pos++] & 0xff) << 8 | buf[pos] & 0xff;
	}

	private static void writeIntAt(byte[] buf, int pos, int value) {
		buf[pos++] = (byte) (0xff & value >> 24);
		buf[pos++] = (byte) (0xff & value >> 16);
		buf[pos++] = (byte) (0xff & value >> 8);
		buf[pos] = (byte) (0xff & value);
	}

	/**
	 * Reopens the text file on every call and reads chunk index as a short count followed by that
	 * many UTF strings.
	 */
	private static String[] loadStrings(int index) throws Exception {
		setStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
		readChunkTable();
		skipBytes(chunkOffsets[index]);
		short count = readShort();
		String[] strings = new String[count];
		for (int i = 0; i < count; ++i) {
			strings[i] = resourceStream.readUTF();
		}
		setStream(null);
		return strings;
	}

	private static void initTextTable() throws Exception {
		System.gc();
		random = new Random();
		System.gc();
		textTable = loadStrings(0);
		System.gc();
		String version = CMidlet.instance.getAppProperty("MIDlet-Version");
		String originalText = textTable[32];
		int start = originalText.indexOf("|\u7248\u672c\u53f7");
		int end = originalText.indexOf('|', start + 1);
		// Keeps the text up to and including the '|' and the three marker characters, replaces
		// whatever follows up to the next '|' with the MIDlet-Version property, and keeps the
		// rest.
		textTable[32] = originalText.substring(0, start + 4) + version + originalText.substring(end);
		setStream(null);
		System.gc();
	}

	/**
	 * Each call does one step chosen by the loadProgress range: a few idle frames, the config
	 * file, the saved game, the shared sprite images, the glyph sets, then sprite preparation.
	 * Exceptions are swallowed, so a failed step leaves the progress where it was.
	 */
	private static int advanceLoad() {
		try {
			if (loadProgress < 5) {
				++loadProgress;
			} else if (loadProgress < 7) {
				// Config layout: sprite, shared sprite and level counts as bytes, the map chunk
				// per level, one int mask per level, a type count with three byte arrays of that
				// length, then the 33 + 65 + 65 box shorts.
				setStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
				spriteCount = readByte();
				sharedSpriteCount = readByte();
				levelCount = readByte();
				levelMapChunks = new byte[levelCount];
				levelMask = new int[levelCount];
				readBytes(levelMapChunks);
				for (int i = 0; i < levelCount; ++i) {
					levelMask[i] = readInt();
				}
				byte typeCount = readByte();
				glyphIds = new byte[typeCount];
				typeBoxNumbers = new byte[typeCount];
				typeFlags = new byte[typeCount];
				readBytes(glyphIds);
				readBytes(typeBoxNumbers);
				readBytes(typeFlags);
				for (int i = 0; i < 33; ++i) {
					bodyBoxes[i] = toShort(readByte(), readByte());
				}
				for (int i = 0; i < 65; ++i) {
					hitBoxes[i] = toShort(readByte(), readByte());
				}
				for (int i = 0; i < 65; ++i) {
					attackBoxes[i] = toShort(readByte(), readByte());
				}
				setStream(null);
				loadProgress = 7;
			} else if (loadProgress < 8) {
				loadGame();
				loadProgress = 8;
			} else if (loadProgress < 9) {
				spriteImages = new Image[spriteCount];
				spriteAnims = new Sprite[spriteCount];
				setStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
				loadProgress = 9;
			} else if (loadProgress < 10) {
				readChunkTable();
				loadProgress = 10;
			} else if (loadProgress < 60) {
				loadSpriteImage(loadIndex, loadIndex);
				// Spreads the remaining range over the remaining chunks: at 10 with 25 chunks left
				// it adds 50 / 25 = 2; with one chunk left it adds the whole remainder, so the
				// phase ends exactly at 60.
				loadProgress += (60 - loadProgress) / (chunkCount - loadIndex++);
			} else if (loadProgress < 61) {
				setStream(null);
				loadProgress = 61;
			} else if (loadProgress < 62) {
				glyphSets = new GlyphSet[spriteCount];
				setStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
				loadProgress = 62;
			} else if (loadProgress < 63) {
				readChunkTable();
				loadProgress = 63;
			} else if (loadProgress < 90) {
				glyphSets[loadIndex] = new GlyphSet();
				glyphSets[loadIndex].load();
				loadProgress += (90 - loadProgress) / (chunkCount - loadIndex++);
			} else if (loadProgress < 91) {
				setStream(null);
				loadProgress = 91;
				loadIndex = 0;
			} else if (loadProgress < 100) {
				prepareSprite(loadIndex, true, false);
				loadProgress += (100 - loadProgress) / (chunkCount - loadIndex++);
			}
			System.gc();
		} catch (Exception e) {
		}
		return loadProgress;
	}

	/**
	 * Level loading in one-step calls: release the previous level, read the per-level sprite
	 * images and glyph sets, the tile map, the layer images, the object and trigger data, then the
	 * dialog strings, a backup copy and sprite preparation.
	 */
	private static int advanceLevelLoad(int level) {
		try {
			if (loadProgress < 1) {
				resetLevel();
				if (sharedSpriteCount == spriteCount) {
					loadProgress = 33;
				}
				loadProgress = 1;
			} else if (loadProgress < 2) {
				setStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
				loadProgress = 2;
			} else if (loadProgress < 3) {
				readChunkTable();
				loadProgress = 3;
			} else if (loadProgress < 20) {
				// Chunk loadIndex of the per-level files belongs to sprite slot sharedSpriteCount
				// + loadIndex, and it is read only when that slot's bit is set in the level's
				// mask; other chunks are skipped over by the relative skip.
				int slot = loadIndex + sharedSpriteCount;
				if ( (levelMask[levelIndex] & 1 << slot) != 0) {
					skipBytes(chunkOffsets[loadIndex] - streamOffset);
					loadSpriteImage(slot, loadIndex);
					streamOffset = chunkOffsets[loadIndex + 1];
				}
				loadProgress += (20 - loadProgress) / (chunkCount - loadIndex++);
			} else if (loadProgress < 21) {
				setStream(null);
				loadProgress = 21;
			} else if (loadProgress < 22) {
				setStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
				readChunkTable();
				loadProgress = 22;
			} else if (loadProgress < 32) {
				int slot = loadIndex + sharedSpriteCount;
				if ( (levelMask[levelIndex] & 1 << slot) != 0) {
					skipBytes(chunkOffsets[loadIndex] - streamOffset);
					glyphSets[slot] = new GlyphSet();
					glyphSets[slot].load();
					streamOffset = chunkOffsets[loadIndex + 1];
				}
				loadProgress += (32 - loadProgress) / (chunkCount - loadIndex++);
			} else if (loadProgress < 33) {
				setStream(null);
				loadProgress = 33;
			} else if (loadProgress < 34) {
				setStream(new DataInputStream("".getClass().getResourceAsStream("/m")));
				readChunkTable();
				skipBytes(chunkOffsets[levelMapChunks[level]]);
				loadProgress = 34;
			} else if (loadProgress < 35) {
				// Map chunk layout: one byte not kept, the layer count, then per layer an image
				// index byte, width and height in tiles as shorts, a run of bytes and shorts that
				// are read but not kept, and width * height tile bytes. Tiles are 16 pixels
				// square.
				readByte();
				layerCount = readByte();
				layerWidths = new int[layerCount];
				layerHeights = new int[layerCount];
				layerPixelWidths = new int[layerCount];
				layerPixelHeights = new int[layerCount];
				layerTiles = new byte[layerCount][];
				layerTileWidths = new int[layerCount];
				layerImageIndex = new int[layerCount];
				loadProgress = 35;
				loadIndex = 0;
			} else if (loadProgress < 40) {
				int layer = loadIndex;
				layerImageIndex[layer] = readByte();
				layerWidths[layer] = readShort();
				layerHeights[layer] = readShort();
				readByte();
				readByte();
				readByte();
				readShort();
				readShort();
				readByte();
				readShort();
				readShort();
				layerPixelWidths[layer] = layerWidths[layer] * 16;
				layerPixelHeights[layer] = layerHeights[layer] * 16;
				int size = layerWidths[layer] * layerHeights[layer];
				layerTiles[layer] = new byte[size];
				readBytes(layerTiles[layer]);
				loadProgress += (40 - loadProgress) / (layerCount - loadIndex++);
			} else if (loadProgress < 41) {
				setStream(null);
				loadProgress = 41;
			} else if (loadProgress < 42) {
				// Layer 2 is not drawn; its -1 entries become 0 and its 3 entries become 10, the
				// value hasLineOfSight treats as blocking.
				for (int i = 0; i < layerTiles[2].length; ++i) {
					if (layerTiles[2][i] == -1) {
						layerTiles[2][i] = 0;
					} else if (layerTiles[2][i] == 3) {
						layerTiles[2][i] = 10;
					}
				}
				useSpriteLayers = true;
				if (useSpriteLayers) {
					layerSprites = new Sprite[layerCount];
				} else {
					layerImageData = new byte[layerCount][];
					layerImages = new Image[layerCount];
				}
				loadProgress = 42;
			} else if (loadProgress < 43) {
				setStream(new DataInputStream("".getClass().getResourceAsStream("/l")));
				readChunkTable();
				loadProgress = 43;
			} else if (loadProgress < 61) {
				int layer = loadIndex;
				if (layer != 2) {
					if (useSpriteLayers) {
						int shared;
						// Layers with the same image index share one Sprite, and since the stream
						// only moves forward each image chunk is read at most once.
						if ( (shared = findSharedLayer(layer)) == layer) {
							int idx = layerImageIndex[layer];
							skipBytes(chunkOffsets[idx] - streamOffset);
							layerSprites[layer] = new Sprite();
							layerSprites[layer].loadMode = 1;
							layerSprites[layer].load();
							streamOffset = chunkOffsets[idx + 1];
						} else {
							layerSprites[layer] = layerSprites[shared];
						}
					} else {
						if (findSharedLayer(layer) == layer) {
							int idx = layerImageIndex[layer];
							skipBytes(chunkOffsets[idx] - streamOffset);
							layerImageData[layer] = new byte[chunkOffsets[idx + 1] - chunkOffsets[idx]];
							readBytes(layerImageData[layer]);
							streamOffset = chunkOffsets[idx + 1];
							System.gc();
						}
					}
				}
				loadProgress += (61 - loadProgress) / (layerCount - loadIndex++);
			} else if (loadProgress < 62) {
				setStream(null);
				loadProgress = 62;
				loadIndex = 0;
			} else if (loadProgress < 65) {
				int layer = loadIndex;
				if (layer != 2) {
					if (useSpriteLayers) {
						if (layerSprites[layer] != null) {
							layerSprites[layer].prepareImages(0, -1);
						}
					} else if (layerImageData[layer] != null) {
						layerImages[layer] = Image.createImage(layerImageData[layer], 0, layerImageData[layer].length);
						layerTileWidths[layer] = layerImages[layer].getWidth() / 16;
						layerImageData[layer] = null;
					} else {
						int shared = findSharedLayer(layer);
						layerImages[layer] = layerImages[shared];
						layerTileWidths[layer] = layerTileWidths[shared];
					}
				}
				loadProgress += (65 - loadProgress) / (layerCount - loadIndex++);
			} else if (loadProgress < 66) {
				// Object file layout for this level: an int and two shorts not kept, the object
				// count, the data size in bytes, then the records.
				setStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
				readChunkTable();
				skipBytes(chunkOffsets[level]);
				loadProgress = 66;
			} else if (loadProgress < 70) {
				readInt();
				readShort();
				readShort();
				objectCount = readShort();
				objectOffsets = new short[objectCount];
				objectActorSlots = new short[objectCount];
				objectCellMasks = new long[objectCount];
				objectData = new short[readShort() / 2];
				loadProgress = 70;
			} else if (loadProgress < 77) {
				short byteOffset = 0;
				for (int i = 0; i < objectCount; ++i) {
					int start = byteOffset / 2;
					objectOffsets[i] = (short) start;
					// Each record is a length byte plus 10 words; a length byte of 2 gives a
					// 12-word record, and records are packed one after another.
					int length = readByte() + 10;
					for (int j = 0; j < length; ++j) {
						objectData[start + j] = readShort();
					}
					byteOffset += length * 2;
				}
				heroObjectIndex = readShort();
				loadProgress = 77;
			} else if (loadProgress < 80) {
				// Trigger groups: a duration short, an actor count, and per actor an object index
				// and a step count followed by 8 script bytes per step.
				triggerGroupCount = readByte();
				triggerDurations = new short[triggerGroupCount];
				triggerActorCounts = new byte[triggerGroupCount];
				triggerActors = new short[triggerGroupCount][];
				triggerData = new byte[triggerGroupCount][][];
				for (int i = 0; i < triggerGroupCount; ++i) {
					triggerDurations[i] = readShort();
					byte count = readByte();
					triggerActorCounts[i] = count;
					triggerActors[i] = new short[count];
					triggerData[i] = new byte[count][];
					for (int j = 0; j < count; ++j) {
						triggerActors[i][j] = readShort();
						byte steps = readByte();
						triggerData[i][j] = new byte[steps * 8];
						readBytes(triggerData[i][j]);
					}
				}
				loadProgress = 80;
			} else if (loadProgress < 81) {
				loadProgress = 81;
			} else if (loadProgress < 82) {
				// loadIndex is reused here as the text chunk for this level's dialog strings, and
				// pendingLevel is the stage script screen 17 will load, or negative for none.
				loadIndex = readByte();
				pendingLevel = readByte();
				setStream(null);
				loadProgress = 82;
			} else if (loadProgress < 86) {
				if (loadIndex >= 0) {
					dialogTexts = loadStrings(loadIndex);
				}
				loadProgress = 86;
			} else if (loadProgress < 88) {
				System.arraycopy(objectData, 0, backupObjectData, 0, objectData.length);
				loadProgress = 88;
			} else if (loadProgress < 100) {
				prepareAllSprites(100);
				Sprite.setCacheSize(1, 80);
				loadProgress = 100;
			}
			System.gc();
		} catch (Exception e) {
		}
		return loadProgress;
	}

	/**
	 * Goes over every slot, then sets the cache size back to the given target.
	 */
	private static void prepareAllSprites(int targetPct) {
		Sprite.setCacheSize(0, 0);
		for (int i = 0; i < spriteCount; ++i) {
			prepareSprite(i, false, false);
		}
		Sprite.setCacheSize(0, targetPct);
	}

	/**
	 * Drops all per-level data, releases per-level sprite slots from the top down, and prepares
	 * the remaining shared sprites again.
	 */
	private static void resetLevel() {
		clearLayers();
		cameraX = 0;
		cameraY = 0;
		Hero.flashTimer = 0;
		objectData = null;
		objectOffsets = null;
		objectActorSlots = null;
		objectCellMasks = null;
		triggerDurations = null;
		triggerActorCounts = null;
		triggerActors = null;
		triggerData = null;
		activeTrigger = -1;
		triggerStep = -1;
		activeSlot = -1;
		showLetterbox = false;
		dialogTexts = null;
		dialogText = null;
		levelScript = null;
		dialogImage = null;
		Sprite.cachedData = null;
		Sprite.setCacheSize(0, 0);
		Sprite.setCacheSize(1, 0);
		for (int i = spriteCount - 1; i >= 0; --i) {
			prepareSprite(i, false, true);
		}
		System.gc();
		prepareAllSprites(100);
	}

	/**
	 * A slot with no glyph set is skipped. Releasing clears only per-level slots, at or above
	 * sharedSpriteCount; otherwise the slot's animation images are prepared unless keepImages is
	 * set.
	 */
	private static void prepareSprite(int idx, boolean keepImages, boolean releaseData) {
		GlyphSet set;
		if ( (set = glyphSets[idx]) == null) {
			return;
		}
		if (releaseData) {
			if (idx >= sharedSpriteCount) {
				glyphSets[idx] = null;
				spriteAnims[idx] = null;
				spriteImages[idx] = null;
			}
		} else if (set.images != null && !keepImages) {
			spriteAnims[idx].prepareImages(0, -1);
		}
	}

	/**
	 * The stage script chunk holds the dialog text chunk byte, a pair count short and two bytes
	 * per pair, so the buffer is count << 1 bytes.
	 */
	private static int advanceStageLoad(int level) {
		try {
			if (loadProgress < 1) {
				resetLevel();
				loadProgress = 1;
			} else if (loadProgress < 50) {
				setStream(new DataInputStream("".getClass().getResourceAsStream("/st")));
				readChunkTable();
				skipBytes(chunkOffsets[level]);
				loadIndex = readByte();
				levelScript = new byte[readShort() << 1];
				readBytes(levelScript);
				setStream(null);
				loadProgress = 50;
			} else if (loadProgress < 88) {
				dialogTexts = loadStrings(loadIndex);
				loadProgress = 88;
			} else if (loadProgress < 100) {
				loadProgress = 100;
			}
		} catch (Exception e) {
		}
		return loadProgress;
	}

	/**
	 * Each image chunk starts with a flag byte: non-zero means an animated Sprite follows, zero
	 * means the rest of the chunk, its length minus that byte, is encoded image data for
	 * Image.createImage.
	 */
	private static void loadSpriteImage(int slot, int chunk) throws Exception {
		if (readByte() != 0) {
			spriteAnims[slot] = new Sprite();
			spriteAnims[slot].loadMode = 0;
			spriteAnims[slot].load();
			return;
		}
		byte[] data = new byte[chunkOffsets[chunk + 1] - chunkOffsets[chunk] - 1];
		readBytes(data);
		spriteImages[slot] = Image.createImage(data, 0, data.length);
	}

	/**
	 * Clears both the processed key state and the queue, so keys held across a screen change or
	 * suspension are not seen as presses.
	 */
	public static void resetInput() {
		heldKeys = 0;
		pressedKeys = 0;
		doubleTapKeys = 0;
		pendingTapKeys = 0;
		holdTicks = 0;
		rawKeys = 0;
		for (int i = 0; i < 6; ++i) {
			keyQueue[i] = 0;
		}
		keyReadIdx = 0;
		keyWriteIdx = 0;
	}

	/**
	 * When the queue is full the new state is dropped; each entry is a whole key state, not a
	 * single key.
	 */
	private static boolean pushKey(int key) {
		if ( (keyWriteIdx + 1) % 6 == keyReadIdx) {
			return false;
		}
		keyQueue[keyWriteIdx] = key;
		keyWriteIdx = (keyWriteIdx + 1) % 6;
		return true;
	}

	/**
	 * An empty queue returns the live state, so a held key keeps being reported as held.
	 */
	private static int popKey() {
		if (keyWriteIdx == keyReadIdx) {
			return rawKeys;
		}
		int key = keyQueue[keyReadIdx];
		keyReadIdx = (keyReadIdx + 1) % 6;
		return key;
	}

	// a second press of the same keys within 4 frames counts as a double tap
	private static void updateInput() {
		// One queued key state is consumed per frame, so a press and release that both happen
		// between frames are still seen. pressedKeys holds only bits that went down this frame.
		// holdTicks counts frames since the first press. A second press of exactly the same bits
		// while it is under 4 sets doubleTapKeys for one frame and clears pendingTapKeys, so a
		// third press starts a new pair.
		int key = popKey();
		pressedKeys = ~heldKeys & key;
		heldKeys = key;
		++holdTicks;
		if (pressedKeys != 0) {
			if (pendingTapKeys != 0 && holdTicks < 4 && pendingTapKeys == pressedKeys) {
				doubleTapKeys = pressedKeys;
				pendingTapKeys = 0;
				return;
			}
			holdTicks = 0;
			doubleTapKeys = 0;
			pendingTapKeys = pressedKeys;
			return;
		}
		if (doubleTapKeys != 0) {
			doubleTapKeys = 0;
		}
	}

	/**
	 * True when any bit of mask is currently down.
	 */
	public static boolean isHeld(int mask) {
		return (heldKeys & mask) != 0;
	}

	private static boolean anyKeyPressed() {
		return pressedKeys != 0;
	}

	public static boolean isPressed(int key) {
		return (pressedKeys & key) != 0;
	}

	/**
	 * Queues the full key state after the change, so a press and release between two frames still
	 * reach updateInput as separate states.
	 */
	public final void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);
		rawKeys |= mask;
		pushKey(rawKeys);
	}

	public final void keyReleased(int keyCode) {
		rawKeys &= ~keyToMask(keyCode);
		pushKey(rawKeys);
	}

	/**
	 * Numeric keys arrive as their ASCII codes, as with Canvas.KEY_NUM0 to KEY_NUM9; codes 1, 2, 5
	 * and 6 equal the Canvas game actions UP, LEFT, RIGHT and DOWN. The bits are 1 up, 2 down, 4
	 * left, 8 right, 16384 fire, 4096 and 8192 the two soft keys, and the other digits, '#' and
	 * '*' get their own bits.
	 */
	private static int keyToMask(int keyCode) {
		switch (keyCode) {
			case -7:
			case 22:
				return 8192;
			case -6:
			case 21:
				return 4096;
			case -5:
			case 20:
			case 53: // '5'
				return 16384;
			case -4:
			case 5:
			case 54: // '6'
				return 8;
			case -3:
			case 2:
			case 52: // '4'
				return 4;
			case -2:
			case 6:
			case 56: // '8'
				return 2;
			case -1:
			case 1:
			case 50: // '2'
				return 1;
			case 35: // '#'
				return 2048;
			case 42: // '*'
				return 1024;
			case 48: // '0'
				return 16;
			case 49: // '1'
				return 32;
			case 51: // '3'
				return 64;
			case 55: // '7'
				return 256;
			case 57: // '9'
				return 512;
			default:
				return 0;
		}
	}

	/**
	 * Rebuilds the free list as 0, 1, ... 38 with an empty active list, so the next spawn takes
	 * slot 0.
	 */
	private static void resetActors() {
		activeActorCount = 0;
		for (int i = 0; i < 39; ++i) {
			actorNext[i] = i + 1;
			actorPrev[i] = i - 1;
			actors[i].slot = -1;
		}
		actorPrev[0] = -1;
		actorNext[38] = -1;
		activeHead = -1;
		freeHead = 0;
	}

	/**
	 * Order matters: object slots and cell masks are reset first, then the hero's record is
	 * spawned while the free list starts at 0, putting it in slot 0, the Hero instance. The camera
	 * then snaps to the focus, the whole tile window is drawn and one update runs so the first
	 * frame shows a settled scene.
	 */
	private static void resetLevelState() {
		Actor.resetStatics();
		scrollOffsetY = 16;
		tipTimer = 0;
		Hero.flashTimer = 0;
		needsReset = false;
		dialogText = null;
		activeTrigger = -1;
		triggerStep = -1;
		activeSlot = -1;
		triggerActor = null;
		showLetterbox = false;
		letterboxDirection = 0;
		for (int i = 0; i < objectCount; ++i) {
			objectActorSlots[i] = -1;
			readObjectRect(i, Actor.scratchRect);
			objectCellMasks[i] = cellMaskFor(Actor.scratchRect);
		}
		mapDirty = true;
		spawnActor(heroObjectIndex, true);
		hero.init();
		updateCamera(false);
		updateDirtyTiles(cameraX, cameraY, true);
		tickCount = 0;
		updateActors();
		System.gc();
	}

	/**
	 * Clears bits on each live actor and stores the kept flag bits in its record before the record
	 * array is copied, so the checkpoint reflects the live actors.
	 */
	public static void saveObjectState() {
		for (int i = activeHead; i >= 0; i = actorNext[i]) {
			actors[i].clearFlags(-2147483646);
			actors[i].setField(16385, actors[i].flags & 0x300000ff);
		}
		System.arraycopy(objectData, 0, savedObjectData, 0, objectData.length);
	}

	/**
	 * Mode 0 restores the retry checkpoint and keeps the retry count; any other mode restores the
	 * data as loaded, clears retries, restarts the play timer, reloads the saved stats and takes a
	 * fresh checkpoint.
	 */
	private static void reloadLevel(int mode) {
		resetActors();
		if (mode == 0) {
			System.arraycopy(savedObjectData, 0, objectData, 0, objectData.length);
			return;
		}
		System.arraycopy(backupObjectData, 0, objectData, 0, objectData.length);
		retryCount = 0;
		playedMillis = System.currentTimeMillis();
		try {
			loadGame();
		} catch (Exception e) {
		}
		saveObjectState();
	}

	/**
	 * One game tick: spawn or release actors by whether their object is near the view, update each
	 * live actor, advance any running trigger, move the camera and redraw newly exposed tiles.
	 */
	private static void updateActors() {
		++tickCount;
		long viewMask = cellMaskFor(viewBox);
		for (int i = objectCount - 1; i >= 0; --i) {
			short flags = objectData[1 + objectOffsets[i]];
			// Objects with flag bit 4 count as in range everywhere; for the rest the cell mask
			// rules out most of them before the exact overlap test with the view.
			boolean inRange = (flags & 4) == 4 || ( (objectCellMasks[i] & viewMask) != 0L && rectsOverlap(viewBox, readObjectRect(i, Actor.scratchRect)));
			short actorIdx = objectActorSlots[i];
			if (inRange) {
				// The flag word is a short and sign-extends, so bit 31 of the mask tests bit 15 of
				// the word; an object with neither bit 15 nor bit 3 set spawns no actor.
				if ( (flags & 0x80000008) == 0) {
					continue;
				}
				Actor actor;
				if (actorIdx < 0 && (actor = spawnActor(i, false)) != null) {
					actor.init();
				}
			}
			if (!inRange) {
				Actor actor;
				if (actorIdx >= 0 && (actor = releaseActor(actorIdx)) != null) {
					actor.onRelease();
				}
				// Field code 16385 writes word 1 of the record, clearing bit 2 when bits 0x10 and
				// 2 are both set, once the object is out of range.
				if ( (flags & 0x12) == 18) {
					writeObjectField(i, (short) 16385, flags & ~2);
				}
			}
		}
		boolean triggerActive = triggerStep >= 0 && activeTrigger >= 0;
		for (int i = activeHead; i >= 0; i = sortCursor) {
			sortCursor = actorNext[i];
			Actor actor;
			(actor = actors[i]).update();
			// While a trigger runs, its scripted actors follow their script instead of the normal
			// post-update.
			if (triggerActive && actor.triggerIndex >= 0) {
				actor.updateScripted();
			} else {
				if ( (typeFlags[actor.type] & 0x10) != 0) {
					setMovingActor(actor);
				}
				if (0 != (4 & typeFlags[actor.type]) && actor.objectIndex != -1) {
					setMovingActor(actor);
					// For types with typeFlags value 4, the record's rect (words 6 to 9) follows
					// the actor's box and its cell mask is rebuilt, so range tests track where the
					// actor moved.
					int off = objectOffsets[actor.objectIndex] + 6;
					objectData[off++] = (short) ( (movingActor.posX >> 8) + movingActor.boxOffsets[0]);
					objectData[off++] = (short) ( (movingActor.posY >> 8) + movingActor.boxOffsets[1]);
					objectData[off++] = (short) ( (movingActor.posX >> 8) + movingActor.boxOffsets[2]);
					objectData[off] = (short) ( (movingActor.posY >> 8) + movingActor.boxOffsets[3]);
					readObjectRect(movingActor.objectIndex, Actor.scratchRect);
					objectCellMasks[movingActor.objectIndex] = cellMaskFor(Actor.scratchRect);
				}
				actor.postUpdate();
			}
		}
		if (activeTrigger >= 0) {
			// A trigger set since the last tick starts on this tick; afterwards each tick is one
			// step until the group's duration ends it.
			if (triggerStep < 0) {
				beginTrigger();
			} else {
				triggerTimer += 3;
				++triggerStep;
				if (triggerStep >= triggerDurations[activeTrigger]) {
					endTrigger();
				} else {
					if (triggerActor.getField(16394) == 2) {
						updateCamera(true);
					} else {
						focusX = triggerActor.posX >> 8;
						focusY = triggerActor.posY >> 8;
						if (triggerActor.scriptWait == 0) {
							updateCamera(true);
						} else {
							updateCamera(false);
						}
					}
					// In state 3 any key press changes the trigger actor's state to -1 and ends
					// the trigger, except when the down bit is pressed.
					if (triggerActor.state == 3 && anyKeyPressed()) {
						triggerActor.setState(-1);
						if (!isPressed(2)) {
							endTrigger();
						}
					}
				}
			}
		} else {
			updateCamera(true);
		}
		updateDirtyTiles(cameraX, cameraY, cameraMoved);
		cameraMoved = false;
		// Requests a garbage collection once every 128 ticks.
		if ( (tickCount & 0x7f) == 127) {
			System.gc();
		}
	}

	/**
	 * Finishing the last level opens the scrolling text screen 6 and clears the saved level;
	 * otherwise the next level loads. maxLevelReached counts levels, so finishing level 0 sets it
	 * to 2 and the map offers indices 0 and 1. Progress is saved in both cases.
	 */
	private static void advanceLevel() {
		++levelIndex;
		if (levelIndex == levelCount) {
			if (maxLevelReached < levelCount) {
				maxLevelReached = levelCount;
			}
			savedLevel = 0;
			setScreen(6);
		} else {
			savedLevel = levelIndex;
			if (maxLevelReached < levelIndex + 1) {
				maxLevelReached = levelIndex + 1;
			}
			setScreen(9);
		}
		saveGame();
	}

	private static void drawMap(Graphics g) {
		// The translation is undone by the second translate because shakeAmount has flipped sign
		// in between: with 4 the view moves down 4 this frame and up 4 the next.
		if (shakeActive) {
			g.translate(0, shakeAmount);
			shakeAmount = -shakeAmount;
		}
		drawMapLayers(g, cameraX, cameraY);
		// insertion-sort visible actors by depth before drawing
		int head = -1;
		for (int i = activeHead; i >= 0; i = actorNext[i]) {
			int order;
			// Only actors with a non-negative depth and both 0x80000008 bits are drawn; equal
			// depths go before earlier entries, so later slots in the active list draw first among
			// equals.
			if ( (order = actors[i].depth) >= 0 && actors[i].hasFlags(-2147483640)) {
				int cur = head;
				int prev = -1;
				while (cur >= 0 && actors[cur].depth < order) {
					prev = cur;
					cur = sortNext[cur];
				}
				if (prev < 0) {
					head = i;
				} else {
					sortNext[prev] = i;
				}
				sortNext[i] = cur;
			}
		}
		sortCursor = head;
		while (sortCursor >= 0) {
			actors[sortCursor].draw();
			sortCursor = sortNext[sortCursor];
		}
		if (shakeActive) {
			g.translate(0, shakeAmount);
			if (shakeTicks-- == 0) {
				shakeActive = false;
			}
		}
	}

	public static void setFocus(int x, int y) {
		focusX = x;
		focusY = y;
	}

	/**
	 * The target places the focus 88 pixels from the left and 47 from the top of the view, clamped
	 * to layer 1's size; with a 320-pixel layer, x stays at most 143.
	 */
	public static void updateCamera(boolean smooth) {
		int tx;
		if ( (tx = focusX - 88) < 0) {
			tx = 0;
		}
		if (tx >= layerPixelWidths[1] - 176) {
			tx = layerPixelWidths[1] - 176 - 1;
		}
		int ty;
		if ( (ty = focusY - 47) < 0) {
			ty = 0;
		}
		if (ty >= layerPixelHeights[1] - 188) {
			ty = layerPixelHeights[1] - 188 - 1;
		}
		// Smooth mode limits the longer axis to 30 pixels while keeping the direction, then moves
		// half way: dx 100, dy 50 gives ratio 128, dx 30, dy 15, and the camera moves 15 and 7.
		if (smooth) {
			int dx = tx - cameraX;
			int dy = ty - cameraY;
			int ax = dx >= 0 ? dx : -dx;
			int ay = dy >= 0 ? dy : -dy;
			if (ax > ay) {
				if (ax > 30) {
					int ratio = (dy << 8) / dx;
					dx = dx > 0 ? 30 : -30;
					dy = dx * ratio >> 8;
				}
			} else if (ax < ay && ay > 30) {
				int ratio = (dx << 8) / dy;
				dy = dy > 0 ? 30 : -30;
				dx = dy * ratio >> 8;
			}
			cameraX += dx / 2;
			cameraY += dy / 2;
		} else {
			cameraX = tx;
			cameraY = ty;
			focusX = tx + 88;
			focusY = ty + 94;
		}
		viewBox[0] = (short) cameraX;
		viewBox[1] = (short) cameraY;
		viewBox[2] = (short) (cameraX + 176);
		viewBox[3] = (short) (cameraY + 188);
	}

	/**
	 * Returns the first trigger group that lists the object, or -1.
	 */
	public static int findObjectGroup(int objectId) {
		for (int group = 0; group < triggerGroupCount; ++group) {
			for (int j = 0; j < triggerActorCounts[group]; ++j) {
				if (triggerActors[group][j] == objectId) {
					return group;
				}
			}
		}
		return -1;
	}

	/**
	 * Clears every actor's script index, then assigns each of the group's actors its index,
	 * spawning it if needed, and runs its first scripted step. triggerActor must already be set,
	 * since its field 16394 chooses the letterbox.
	 */
	private static void beginTrigger() {
		for (int i = activeHead; i >= 0; i = actorNext[i]) {
			actors[i].triggerIndex = -1;
		}
		triggerStep = 0;
		triggerTimer = 0;
		for (int i = 0; i < triggerActorCounts[activeTrigger]; ++i) {
			short objectId = triggerActors[activeTrigger][i];
			Actor actor;
			(actor = getActor(objectId)).triggerIndex = i;
			actor.scriptWait = 0;
			actor.updateScripted();
		}
		dialogText = null;
		if (triggerActor.getField(16394) == 0 || triggerActor.getField(16394) == 3) {
			showLetterbox = true;
		}
	}

	/**
	 * Deactivates the actor of activeSlot, clears the scene, and if the hero took part, returns it
	 * from scene states to a normal animation and resets its flags.
	 */
	public static void endTrigger() {
		activeTrigger = -1;
		triggerStep = -1;
		short actorSlot;
		if ( (actorSlot = objectActorSlots[activeSlot]) >= 0) {
			actors[actorSlot].setActive(false);
		}
		activeSlot = -1;
		triggerActor = null;
		showLetterbox = false;
		dialogText = null;
		if (hero.triggerIndex >= 0) {
			int action;
			if ( (action = hero.state) == 1 || action == 46 || action == 47) {
				hero.setAnimation(action == 46 ? 1 : 0);
				hero.setState(hero.savedState);
				hero.resetAnimation();
			}
			if (action == 4 || action == 49) {
				hero.setAnimation(2);
				hero.resetAnimation();
			}
			if (action == 166) {
				hero.setAnimation(36);
				hero.resetAnimation();
			}
			hero.flags &= 0x300000ff;
			hero.setFlags(1107296256);
		}
	}

	/**
	 * Calls updateActors until the running trigger ends; each call advances one step.
	 */
	private static void runTriggerUntilDone() {
		while (activeTrigger >= 0 && triggerStep >= 0) {
			updateActors();
		}
	}

	/**
	 * Takes the head of the free list; if Actor.spawn refuses, the slot stays free. On success the
	 * slot is linked at the head of the active list and recorded against its object when
	 * objectIndex is not negative. Returns null when the pool is full.
	 */
	public static Actor spawnActor(int objectIndex, boolean force) {
		short slot;
		if ( (slot = (short) freeHead) < 0) {
			return null;
		}
		if (actors[slot].spawn(slot, objectIndex, force)) {
			if (objectIndex >= 0) {
				objectActorSlots[objectIndex] = slot;
			}
			freeHead = actorNext[slot];
			if (freeHead >= 0) {
				actorPrev[freeHead] = -1;
			}
			actorNext[slot] = activeHead;
			if (activeHead >= 0) {
				actorPrev[activeHead] = slot;
			}
			activeHead = slot;
			++activeActorCount;
			return actors[slot];
		}
		return null;
	}

	/**
	 * Unlinks the slot from the active list, fixing activeHead when it was first, and pushes it on
	 * the free list; if despawn refuses nothing changes and null is returned.
	 */
	public static Actor releaseActor(int actorIndex) {
		int objectIndex = actors[actorIndex].objectIndex;
		if (actors[actorIndex].despawn()) {
			if (objectIndex >= 0) {
				objectActorSlots[objectIndex] = -1;
			}
			if (actorPrev[actorIndex] >= 0) {
				actorNext[actorPrev[actorIndex]] = actorNext[actorIndex];
			} else {
				activeHead = actorNext[actorIndex];
			}
			if (actorNext[actorIndex] >= 0) {
				actorPrev[actorNext[actorIndex]] = actorPrev[actorIndex];
			}
			actorPrev[actorIndex] = -1;
			actorNext[actorIndex] = freeHead;
			if (freeHead >= 0) {
				actorPrev[freeHead] = actorIndex;
			}
			freeHead = actorIndex;
			--activeActorCount;
			return actors[actorIndex];
		}
		return null;
	}

	/**
	 * Forces a spawn when the object has no actor, so it only fails if the pool is full.
	 */
	public static Actor getActor(int objectIndex) {
		if (objectActorSlots[objectIndex] < 0) {
			spawnActor(objectIndex, true).init();
		}
		return actors[objectActorSlots[objectIndex]];
	}

	/**
	 * Copies record words 6 to 9, the object rectangle, into out.
	 */
	public static short[] readObjectRect(int objectIndex, short[] out) {
		System.arraycopy(objectData, objectOffsets[objectIndex] + 6, out, 0, 4);
		return out;
	}

	/**
	 * A field code with bit 0x4000 names a record word by its low byte, so 16385 writes word 1;
	 * any other code writes the live actor's fields array, so the object must have an actor then.
	 */
	private static void writeObjectField(int objectIndex, short field, int value) {
		if ( (field & 0x4000) == 16384) {
			objectData[ (field & 0xff) + objectOffsets[objectIndex]] = (short) value;
			return;
		}
		actors[objectActorSlots[objectIndex]].fields[field & 0xff] = (short) value;
	}

	// one bit per 256x256 map cell covered by the box
	public static long cellMaskFor(short[] box) {
		long mask = 0L;
		int maxCol = layerPixelWidths[1] - 1 >> 8;
		int maxRow = layerPixelHeights[1] - 1 >> 8;
		int col2;
		if ( (col2 = box[2] >> 8) > maxCol) {
			col2 = maxCol;
		}
		int row2;
		if ( (row2 = box[3] >> 8) > maxRow) {
			row2 = maxRow;
		}
		int row1;
		if ( (row1 = box[1] >> 8) < 0) {
			row1 = 0;
		}
		int col1;
		if ( (col1 = box[0] >> 8) < 0) {
			col1 = 0;
		}
		int pitch = maxCol + 1;
		long rowMask = 1L << row1 * pitch;
		for (; row1 <= row2; row1++) {
			for (int c = col1; c <= col2; ++c) {
				mask |= rowMask << c;
			}
			rowMask <<= pitch;
		}
		return mask;
	}

	/**
	 * The buffer is wider and taller than the 176x188 view, so tiles at its edges can be drawn
	 * before they scroll into sight.
	 */
	private static void initMapBuffer() {
		mapBufferWidth = 176 + 16;
		mapBufferHeight = 188 + 16 + 4;
		mapBuffer = Image.createImage(mapBufferWidth, mapBufferHeight);
		mapGraphics = mapBuffer.getGraphics();
	}

	private static void clearLayers() {
		layerWidths = null;
		layerHeights = null;
		layerPixelWidths = null;
		layerPixelHeights = null;
		layerTiles = null;
		layerTileWidths = null;
		layerImageIndex = null;
		layerImageData = null;
		layerImages = null;
		layerSprites = null;
	}

	/**
	 * The rendered window is 12 columns and 13 rows starting at the camera's tile. When the camera
	 * crosses a tile edge only the new columns or rows are drawn: moving from x 30 to 34 changes
	 * the left column from 1 to 2, so column 13 alone is drawn.
	 */
	public static void updateDirtyTiles(int camX, int camY, boolean redrawAll) {
		int left = camX / 16;
		int right = left + 11;
		int top = camY / 16;
		int bottom = top + 11 + 1;
		if (redrawAll) {
			renderTiles(left, top, right, bottom);
			dirtyMinX = left;
			dirtyMinY = top;
			dirtyMaxX = right;
			dirtyMaxY = bottom;
		}
		if (dirtyMinX != left || dirtyMaxX != right) {
			int col0;
			int col1;
			if (dirtyMinX < left) {
				col0 = dirtyMaxX + 1;
				col1 = right;
			} else {
				col0 = left;
				col1 = dirtyMinX - 1;
			}
			renderTiles(col0, top, col1, bottom);
			dirtyMinX = left;
			dirtyMaxX = right;
		}
		if (dirtyMinY != top || dirtyMaxY != bottom) {
			int row0;
			int row1;
			if (dirtyMinY < top) {
				row0 = dirtyMaxY + 1;
				row1 = bottom;
			} else {
				row0 = top;
				row1 = dirtyMinY - 1;
			}
			renderTiles(left, row0, right, row1);
			dirtyMinY = top;
			dirtyMaxY = bottom;
		}
	}

	// the map buffer wraps around, so the view may need up to four blits
	private static void drawMapLayers(Graphics g, int offX, int offY) {
		if (!mapDirty) {
			g.setColor(0);
			g.setClip(0, 0, 176, 188);
			g.fillRect(0, 0, 176, 188);
			return;
		}
		// Buffer coordinates wrap modulo its size; with offX 100, sx1 is 100 and sx2 is 276 % 192
		// = 84, so the view is copied as 92 pixels from 100 and then 84 pixels from 0.
		int sx1 = offX % mapBufferWidth;
		int sy1 = offY % mapBufferHeight;
		int sx2 = (offX + 176) % mapBufferWidth;
		int sy2 = (offY + 188) % mapBufferHeight;
		if (sx2 > sx1) {
			if (sy2 > sy1) {
				drawBufferRegion(g, sx1, sy1, 176, 188, 0, 0);
				return;
			}
			drawBufferRegion(g, sx1, sy1, 176, 188 - sy2, 0, 0);
			drawBufferRegion(g, sx1, 0, 176, sy2, 0, 188 - sy2);
			return;
		}
		if (sy2 > sy1) {
			drawBufferRegion(g, sx1, sy1, 176 - sx2, 188, 0, 0);
			drawBufferRegion(g, 0, sy1, sx2, 188, 176 - sx2, 0);
			return;
		}
		drawBufferRegion(g, sx1, sy1, 176 - sx2, 188 - sy2, 0, 0);
		drawBufferRegion(g, sx1, 0, 176 - sx2, sy2, 0, 188 - sy2);
		drawBufferRegion(g, 0, sy1, sx2, 188 - sy2, 176 - sx2, 0);
		drawBufferRegion(g, 0, 0, sx2, sy2, 176 - sx2, 188 - sy2);
	}

	/**
	 * Clamps to layer 0's size, then draws each tile into its wrapped cell of the buffer, clipped
	 * to 16x16, stacking every layer except 2 and 3. Bit 7 of a tile byte selects transform 2 and
	 * the low 7 bits the frame, with 127 left empty.
	 */
	private static void renderTiles(int col1, int row1, int col2, int row2) {
		if (col1 < 0) {
			col1 = 0;
		}
		if (row1 < 0) {
			row1 = 0;
		}
		if (col2 >= layerWidths[0]) {
			col2 = layerWidths[0] - 1;
		}
		if (row2 >= layerHeights[0]) {
			row2 = layerHeights[0] - 1;
		}
		int baseY = row1 * 16 % mapBufferHeight;
		for (int r = row1; r <= row2; ++r) {
			int baseX = col1 * 16 % mapBufferWidth;
			for (int c = col1; c <= col2; ++c) {
				mapGraphics.setClip(baseX, baseY, 16, 16);
				for (int layer = 0; layer < layerCount; ++layer) {
					if (layer != 2 && layer != 3) {
						int tileIdx = layerWidths[layer] * r + c;
						int tileVal = layerTiles[layer][tileIdx] & 0xff;
						int transform = 0;
						if ( (tileVal & 0x80) != 0) {
							transform = 2;
						}
						int tile;
						if ( (tile = tileVal & 0x7f) != 127 && useSpriteLayers) {
							layerSprites[layer].drawFrame(mapGraphics, tile, baseX, baseY, transform, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				baseX += 16;
				if (baseX >= mapBufferWidth) {
					baseX -= mapBufferWidth;
				}
			}
			baseY += 16;
			if (baseY >= mapBufferHeight) {
				baseY -= mapBufferHeight;
			}
		}
	}

	/**
	 * Draws the whole buffer offset so that sx, sy lands on dx, dy, clipped to the w by h target.
	 */
	private static void drawBufferRegion(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
		g.setClip(dx, dy, w, h);
		g.drawImage(mapBuffer, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The moving actor's collision data becomes the data Actor uses for following collision
	 * checks.
	 */
	public static void setMovingActor(Actor actor) {
		movingActor = actor;
		Actor.activeCollisionData = movingActor.collisionData;
	}

	/**
	 * Tests the actor's box type 1 extended by its vertical velocity, then applies the push: x
	 * snaps to a whole pixel by clearing the low 8 bits, y adds the push and the velocity, and
	 * types other than 25 and 10 lose the speed on that axis. The result is 0 in every case.
	 */
	public static int collideMovingActor() {
		Actor.activeCollisionData = movingActor.collisionData;
		movingActor.getBox(1, Actor.scratchBox);
		Actor.scratchBox[3] += movingActor.velY >> 8;
		Actor.resolveCollision(null, Actor.scratchBox, true);
		if (Actor.pushX != 0) {
			movingActor.posX += Actor.pushX;
			movingActor.posX &= ~0xff;
			if (movingActor.type != 25 && movingActor.type != 10) {
				movingActor.velX = 0;
			}
		}
		if (Actor.pushY != 0) {
			movingActor.posY += Actor.pushY + movingActor.velY;
			if (movingActor.type != 25 && movingActor.type != 10) {
				movingActor.velY = 0;
			}
		}
		movingActor.getBox(1, Actor.scratchBox);
		Actor.storeBox(Actor.scratchBox, movingActor.collisionMask());
		return 0;
	}

	/**
	 * Returns the first lower layer with the same image index, or the layer itself when none
	 * matches.
	 */
	private static int findSharedLayer(int layer) {
		int idx;
		for (idx = 0; idx < layer && layerImageIndex[idx] != layerImageIndex[layer]; ++idx) {
		}
		return idx;
	}

	private static void saveOrLoadRecord(boolean save) {
		// Loading first sets the new-game defaults, so an empty store leaves those values.
		if (!save) {
			Hero.gold = 200;
			Hero.maxHealth = 3;
			Hero.firstItemCount = 0;
			Hero.secondItemCount = 0;
			attackPower = 0;
			maxLevelReached = 1;
			savedLevel = 0;
		}
		try {
			saveStore = RecordStore.openRecordStore("r", true);
			RecordEnumeration en = saveStore.enumerateRecords(null, null, false);
			if (save) {
				// Record layout, 17 bytes: sound flag, gold as an int, maximum health byte, two
				// item counts as ints, attack byte, levels reached byte and saved level byte.
				// Values above 127 in the byte fields come back negative.
				byte[] packet = new byte[17];
				packet[0] = soundOn ? (byte) 1 : (byte) 0;
				writeIntAt(packet, 1, Hero.gold);
				packet[5] = (byte) Hero.maxHealth;
				writeIntAt(packet, 6, Hero.firstItemCount);
				writeIntAt(packet, 10, Hero.secondItemCount);
				packet[14] = (byte) attackPower;
				packet[15] = (byte) maxLevelReached;
				packet[16] = (byte) savedLevel;
				// Only the first record found is rewritten, so the store keeps a single save.
				if (en.hasNextElement()) {
					saveStore.setRecord(en.nextRecordId(), packet, 0, 17);
				} else {
					saveStore.addRecord(packet, 0, 17);
				}
			} else if (en.hasNextElement()) {
				byte[] packet = saveStore.getRecord(en.nextRecordId());
				soundOn = packet[0] != 0;
				Hero.gold = readIntAt(packet, 1);
				Hero.maxHealth = packet[5];
				Hero.firstItemCount = readIntAt(packet, 6);
				Hero.secondItemCount = readIntAt(packet, 10);
				attackPower = packet[14];
				maxLevelReached = packet[15];
				savedLevel = packet[16];
			}
			en.destroy();
		} catch (Exception e) {
		}
		try {
			if (saveStore != null) {
				saveStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private static void saveGame() {
		saveOrLoadRecord(true);
	}

	private static void loadGame() throws Exception {
		saveOrLoadRecord(false);
	}

	/**
	 * Reads the whole sound file in one array, whose size is the last chunk's end offset, then
	 * copies each chunk into its own track array.
	 */
	private static void loadMidiData() {
		try {
			setStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
			readChunkTable();
			byte[] all = new byte[chunkOffsets[chunkCount]];
			int[] offsets = chunkOffsets;
			midiData = new byte[chunkCount][];
			readBytes(all);
			setStream(null);
			System.gc();
			for (int i = 0; i < chunkCount; ++i) {
				int len = offsets[i + 1] - offsets[i];
				midiData[i] = new byte[len];
				System.arraycopy(all, offsets[i], midiData[i], 0, len);
			}
			System.gc();
			midiTrack = -1;
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing with sound off or a negative track; the same track is started again only if not
	 * already playing, and a new track gets a new realized MIDI player. Start failures are
	 * ignored.
	 */
	public static void playMusic(int track) {
		if (!soundOn) {
			return;
		}
		if (track < 0) {
			return;
		}
		if (midiPlayer != null && midiTrack == track) {
			if (midiPlayer.getState() == Player.STARTED) {
				return;
			}
		} else {
			stopMusic();
			midiTrack = track;
			ByteArrayInputStream input = new ByteArrayInputStream(midiData[track], 0, midiData[track].length);
			try {
				midiPlayer = Manager.createPlayer(input, "audio/midi");
				midiPlayer.realize();
			} catch (IOException e) {
			} catch (MediaException e) {
			}
		}
		try {
			midiPlayer.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Stops, deallocates and closes the current player, then forgets it so the next playMusic
	 * builds a new one.
	 */
	private static void stopMusic() {
		try {
			if (midiPlayer == null) {
				return;
			}
			if (midiPlayer.getState() == Player.STARTED) {
				midiPlayer.stop();
			}
			if (midiPlayer.getState() == Player.PREFETCHED) {
				midiPlayer.deallocate();
			}
			midiPlayer.close();
			midiTrack = -1;
			midiPlayer = null;
		} catch (Exception e) {
		}
	}
}
