/**
 * Every live object of a level, in one of GameScreen's 39 actor slots. update runs the animation
 * and timers only (the title calls it with no level loaded); postUpdate runs the type's rules,
 * movement and collisions; updateScripted runs the actor's steps of a scene.
 *
 * Types (record word 0): 0 hero, 3 enemy, 4 boss, 5 gold, 6 heart, 7 item 1, 8 item 2, 9 exit,
 * 10 thrown weapon (no record), 11 tip, 12 checkpoint, 13 trigger zone, 14 scene actor; 1, 2 and
 * 44 are drawing sets only. Record words: 2 the first animation of the type's GlyphSet, 10 enemy
 * hit points, gold amount, tip text or scene mode, 11 the gold an enemy gives. typeBoxNumbers[type] is
 * the type's box number in bodyBoxes, hitBoxes and attackBoxes, whose box k is the four words
 * from 1 + 4 * k: x1, y1, x2, y2 from the actor's point (x centre, y feet), facing right.
 */
public class Actor {
	public static short[] scratchBox = new short[4], scratchRect = new short[4];

	private static short[] otherBox = new short[4];

	public static int pushX, pushY;

	public static int activeCollisionData;

	/**
	 * One byte per level that outlives a retry; 0x40 means the level's scene has been seen.
	 */
	public static byte[] levelFlags = new byte[12];

	// Boxes stored this tick by storeBox, five words each: x1, y1, x2, y2, mask.
	private static short[] storedBoxes = new short[39 * 5];

	private static int storedCount, storedTick = -1;

	private static final byte[] depths = { 3, -1, -1, 2, 2, 1, 1, 1, 1, 0, 3, -1, 0, -1, 1 };

	public int slot, objectIndex, type, depth, flags;

	/**
	 * Live variables: 0 hit points and 1 hurt frames of an enemy, 0 "touched last frame" of a
	 * checkpoint.
	 */
	public short[] fields = new short[2];

	public int posX, posY, velX, velY;

	public short[] boxOffsets = new short[4];

	public int triggerIndex = -1, scriptWait, state, savedState, animFrame, collisionData;

	public boolean facingLeft;

	private int animation, animTicks, scriptStep, scriptTick;

	/**
	 * Takes the object (or none, for -1). Every spawn is accepted; a forced one is live even when
	 * the record's spawn bits are off, as a scene's actors are.
	 */
	public boolean spawn(int slot, int objectIndex, boolean force) {
		this.slot = slot;
		this.objectIndex = objectIndex;
		triggerIndex = -1;
		scriptTick = -2;
		flags = 0;
		if (objectIndex >= 0) {
			type = getField(0x4000);
			flags = getField(0x4001) | (force ? 8 : 0);
		}
		return true;
	}

	public void init() {
		int box = 1 + 4 * GameScreen.typeBoxNumbers[type];
		for (int i = 0; i < 4; ++i) {
			boxOffsets[i] = GameScreen.bodyBoxes[box + i];
		}
		depth = type < depths.length ? depths[type] : -1;
		// Enemies, the only types with hit points, block each other through their stored boxes.
		collisionData = type == 3 || type == 4 ? 1 : 0;
		velX = velY = 0;
		fields[0] = fields[1] = 0;
		facingLeft = type == 3 || type == 4;
		setState(2);
		if (objectIndex >= 0) {
			GameScreen.readObjectRect(objectIndex, scratchRect);
			posX = (scratchRect[0] + scratchRect[2]) / 2 << 8;
			posY = scratchRect[3] << 8;
			setAnimation(getField(0x4002));
			if (collisionData != 0) {
				fields[0] = (short) getField(0x400a);
			}
		}
	}

	/**
	 * Refused for an actor of the running scene, which must live even off screen.
	 */
	public boolean despawn() {
		return triggerIndex < 0 || GameScreen.activeTrigger < 0;
	}

	public void onRelease() {
		triggerIndex = -1;
		slot = -1;
	}

	private void remove() {
		if (GameScreen.releaseActor(slot) != null) {
			onRelease();
		}
	}

	/**
	 * 0x4000 | n is word n of the object's record, any other number a live variable.
	 */
	public int getField(int field) {
		if ( (field & 0x4000) == 0) {
			return fields[field & 0xff];
		}
		return objectIndex < 0 ? 0 : GameScreen.objectData[GameScreen.objectOffsets[objectIndex] + (field & 0xff)];
	}

	public void setField(int field, int value) {
		if ( (field & 0x4000) == 0) {
			fields[field & 0xff] = (short) value;
		} else if (objectIndex >= 0) {
			GameScreen.objectData[GameScreen.objectOffsets[objectIndex] + (field & 0xff)] = (short) value;
		}
	}

	public boolean hasFlags(int mask) {
		return (flags & mask) != 0;
	}

	public void setFlags(int mask) {
		flags |= mask;
	}

	public void clearFlags(int mask) {
		flags &= ~mask;
	}

	/**
	 * Inactive, the actor goes at the end of its postUpdate and its record's spawn bits (8 and the
	 * sign bit) are cleared, so the object never comes back, not even from a checkpoint taken
	 * later.
	 */
	public void setActive(boolean active) {
		if (active) {
			setFlags(8);
			setField(0x4001, getField(0x4001) | 8);
		} else {
			clearFlags(0x80000008);
			setField(0x4001, getField(0x4001) & 0x7ff7);
		}
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setAnimation(int animation) {
		if (this.animation != animation) {
			this.animation = animation;
			resetAnimation();
		}
	}

	public void resetAnimation() {
		animFrame = 0;
		animTicks = 0;
	}

	private GlyphSet glyphSet() {
		return GameScreen.glyphSets[GameScreen.glyphIds[type]];
	}

	public void update() {
		byte[][] animations = glyphSet().animations;
		if (animation < animations.length && ++animTicks >= animations[animation][0]) {
			animTicks = 0;
			if (++animFrame >= animations[animation].length - 1) {
				animFrame = 0;
			}
		}
		if (fields[1] > 0) {
			--fields[1];
		}
	}

	public void draw() {
		GlyphSet set = glyphSet();
		if (animation < set.animations.length) {
			byte[] frames = set.animations[animation];
			set.draw(frames[1 + animFrame % (frames.length - 1)], (posX >> 8) - GameScreen.cameraX, (posY >> 8) - GameScreen.cameraY, facingLeft);
		}
	}

	/**
	 * kind 0 body (contact), 1 solid (tiles and stored boxes), 2 attack; in world pixels, mirrored
	 * when facing left.
	 */
	public short[] getBox(int kind, short[] out) {
		short[] table = kind == 0 ? GameScreen.bodyBoxes : kind == 1 ? GameScreen.hitBoxes : GameScreen.attackBoxes;
		int box = 1 + 4 * GameScreen.typeBoxNumbers[type];
		int x = posX >> 8;
		out[0] = (short) (facingLeft ? x - table[box + 2] : x + table[box]);
		out[1] = (short) ( (posY >> 8) + table[box + 1]);
		out[2] = (short) (facingLeft ? x - table[box] : x + table[box + 2]);
		out[3] = (short) ( (posY >> 8) + table[box + 3]);
		return out;
	}

	/**
	 * The group of stored boxes the actor belongs to; it is also the group that blocks it.
	 */
	public int collisionMask() {
		return collisionData;
	}

	/**
	 * Layer 2 of the map; beyond the sides it is wall (10), above and below it is empty.
	 */
	public static int tileAt(int col, int row) {
		if (col < 0 || col >= GameScreen.layerWidths[2]) {
			return 10;
		}
		if (row < 0 || row >= GameScreen.layerHeights[2]) {
			return 0;
		}
		return GameScreen.layerTiles[2][row * GameScreen.layerWidths[2] + col];
	}

	public static void storeBox(short[] box, int mask) {
		if (storedTick != GameScreen.tickCount) {
			storedTick = GameScreen.tickCount;
			storedCount = 0;
		}
		if (storedCount < storedBoxes.length) {
			System.arraycopy(box, 0, storedBoxes, storedCount, 4);
			storedBoxes[storedCount + 4] = (short) mask;
			storedCount += 5;
		}
	}

	/**
	 * Sets pushX and pushY (8.8) to move box out of the blocking tiles (with tiles) and out of the
	 * boxes stored this tick whose mask meets activeCollisionData; per axis the deepest push wins.
	 * A tile is not pushed out through a side where another blocking tile lies, so a floor of
	 * tiles only pushes up, and a box sunk at most 8 px into a top is pushed up. The actor
	 * argument is unused: collideMovingActor, the one caller, passes null.
	 */
	public static void resolveCollision(Actor actor, short[] box, boolean tiles) {
		pushX = 0;
		pushY = 0;
		for (int row = box[1] >> 4; tiles && row <= box[3] - 1 >> 4; ++row) {
			for (int col = box[0] >> 4; col <= box[2] - 1 >> 4; ++col) {
				if (tileAt(col, row) == 10) {
					int open = (tileAt(col - 1, row) != 10 ? 1 : 0) | (tileAt(col + 1, row) != 10 ? 2 : 0) | (tileAt(col, row - 1) != 10 ? 4 : 0) | (tileAt(col, row + 1) != 10 ? 8 : 0);
					push(box, col << 4, row << 4, col + 1 << 4, row + 1 << 4, open);
				}
			}
		}
		for (int i = 0; storedTick == GameScreen.tickCount && i < storedCount; i += 5) {
			if ( (storedBoxes[i + 4] & activeCollisionData) != 0) {
				push(box, storedBoxes[i], storedBoxes[i + 1], storedBoxes[i + 2], storedBoxes[i + 3], 15);
			}
		}
		pushX <<= 8;
		pushY <<= 8;
	}

	// open: the sides box may leave through, 1 left, 2 right, 4 up, 8 down
	private static void push(short[] box, int x1, int y1, int x2, int y2, int open) {
		if (box[0] >= x2 || box[2] <= x1 || box[1] >= y2 || box[3] <= y1) {
			return;
		}
		int best = 0x7fff, dx = 0, dy = 0;
		int[] moves = { x1 - box[2], 0, x2 - box[0], 0, 0, y1 - box[3], 0, y2 - box[1] };
		// A bottom at most 8 px (the fastest fall) into an open top lands on it, even at its edge.
		if ( (open & 4) != 0 && box[3] - y1 <= 8) {
			open = 4;
		}
		for (int side = 0; side < 4; ++side) {
			int size = Math.abs(moves[side * 2] + moves[side * 2 + 1]);
			if ( (open & 1 << side) != 0 && size < best) {
				best = size;
				dx = moves[side * 2];
				dy = moves[side * 2 + 1];
			}
		}
		if (Math.abs(dx) > Math.abs(pushX)) {
			pushX = dx;
		}
		if (Math.abs(dy) > Math.abs(pushY)) {
			pushY = dy;
		}
	}

	public static void resetStatics() {
		pushX = 0;
		pushY = 0;
		activeCollisionData = 0;
		storedCount = 0;
		storedTick = -1;
	}

	/**
	 * Moves by velX, falls by a gravity of 1 px per frame (at most 8), then lets
	 * collideMovingActor push the actor out of walls and floors: on return pushY < 0 means it
	 * stands on something. The speeds stay whole pixels vertically, so landing puts the feet
	 * exactly on the floor.
	 */
	protected void move() {
		posX += velX;
		velY = velY + 256 > 2048 ? 2048 : velY + 256;
		GameScreen.collideMovingActor();
		posY += velY;
	}

	protected boolean touches(Actor other) {
		return GameScreen.rectsOverlap(getBox(0, scratchBox), other.getBox(0, otherBox));
	}

	// the hero's body box against this object's record rect
	private boolean heroInRect() {
		return GameScreen.rectsOverlap(GameScreen.hero.getBox(0, scratchBox), GameScreen.readObjectRect(objectIndex, otherBox));
	}

	public void postUpdate() {
		Hero hero = GameScreen.hero;
		switch (type) {
			case 3:
			case 4:
				updateEnemy(hero);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				if (touches(hero)) {
					if (type == 5) {
						Hero.gold += getField(0x400a);
					} else if (type == 6) {
						if (hero.health < Hero.maxHealth) {
							++hero.health;
						}
					} else if (type == 7) {
						++Hero.firstItemCount;
					} else {
						++Hero.secondItemCount;
					}
					setActive(false);
				}
				break;
			case 9:
				if (touches(hero)) {
					GameScreen.setScreen(17);
				}
				break;
			case 10:
				updateWeapon(hero);
				break;
			case 11:
				if (!hasFlags(2) && heroInRect()) {
					// The fired bit also goes into the record, where leaving range clears it again.
					setFlags(2);
					setField(0x4001, getField(0x4001) | 2);
					GameScreen.tipIndex = getField(0x400a);
					// GameScreen's bar wipe counts down from 20
					GameScreen.tipTimer = 20;
				}
				break;
			case 12: {
				boolean touching = touches(hero);
				if (touching && fields[0] == 0) {
					GameScreen.saveObjectState();
					// text 56 says the checkpoint was saved
					GameScreen.tipIndex = 56;
					GameScreen.tipTimer = 20;
				}
				fields[0] = (short) (touching ? 1 : 0);
				break;
			}
			case 13:
				if (GameScreen.activeTrigger < 0 && (levelFlags[GameScreen.levelIndex] & 0x40) == 0 && heroInRect() && GameScreen.findObjectGroup(objectIndex) >= 0) {
					levelFlags[GameScreen.levelIndex] |= 0x40;
					GameScreen.activeSlot = objectIndex;
					GameScreen.triggerActor = this;
					GameScreen.activeTrigger = GameScreen.findObjectGroup(objectIndex);
				}
				break;
			case 14:
				// A scene actor only moves by script and leaves with its scene.
				setActive(false);
				break;
			default:
				break;
		}
		if (!hasFlags(0x80000008)) {
			remove();
		}
	}

	/**
	 * Patrols, turning at walls and edges, and chases at double speed while it sees the hero
	 * within 100 px. Touching the hero hurts it; the whip (while the hero's swing reaches) and the
	 * thrown weapon take hit points, and each hit gives 8 hurt frames in which it stands still,
	 * hurts no one and takes no other hit.
	 */
	private void updateEnemy(Hero hero) {
		if (fields[0] <= 0) {
			Hero.gold += getField(0x400b);
			if (type == 4) {
				GameScreen.needsReset = true;
			}
			setActive(false);
			return;
		}
		int dx = (hero.posX - posX) >> 8;
		int dy = (hero.posY - posY) >> 8;
		boolean sees = GameScreen.approxDistance(dx, dy) < 100 && GameScreen.hasLineOfSight(posX >> 8, (posY >> 8) - 8, hero.posX >> 8, (hero.posY >> 8) - 8);
		if (sees && dx != 0) {
			facingLeft = dx < 0;
		}
		// At an edge it turns, or waits there while it chases.
		boolean edge = tileAt(posX >> 12, posY >> 12) == 10 && tileAt( (posX >> 8) + (facingLeft ? -8 : 8) >> 4, posY >> 12) != 10;
		if (edge && !sees) {
			facingLeft = !facingLeft;
		}
		velX = fields[1] > 0 || edge ? 0 : (facingLeft ? -1 : 1) * (sees ? 384 : 192);
		move();
		if (pushX != 0 && !sees) {
			facingLeft = !facingLeft;
		}
		if ( (posY >> 8) > GameScreen.layerPixelHeights[1] + 32) {
			remove();
			return;
		}
		setAnimation(fields[1] > 0 ? 1 : getField(0x4002));
		if (fields[1] == 0 && touches(hero)) {
			hero.hurt(1);
		}
		if (fields[1] == 0 && hero.attackTimer >= 2 && hero.attackTimer <= 4 && GameScreen.rectsOverlap(hero.getBox(2, otherBox), getBox(0, scratchBox))) {
			fields[0] -= 1 + GameScreen.attackPower;
			fields[1] = 8;
		}
	}

	/**
	 * Flies straight until it meets a wall, an enemy (2 hit points) or leaves the view.
	 */
	private void updateWeapon(Hero hero) {
		posX += velX;
		int x = posX >> 8;
		if (tileAt(x >> 4, (posY >> 8) - 4 >> 4) == 10 || x < GameScreen.cameraX - 16 || x > GameScreen.cameraX + 192) {
			setActive(false);
			return;
		}
		for (int i = GameScreen.activeHead; i >= 0; i = GameScreen.actorNext[i]) {
			Actor enemy = GameScreen.actors[i];
			if ( (enemy.type == 3 || enemy.type == 4) && enemy.fields[1] == 0 && touches(enemy)) {
				enemy.fields[0] -= 2;
				enemy.fields[1] = 8;
				setActive(false);
				return;
			}
		}
	}

	/**
	 * Runs this actor's 8-byte steps of the running scene: byte 0 the state (2 stands, 4 walks,
	 * 3 waits for a key, which GameScreen turns into -1), 1 frames, 2 the dialog line to show (-1
	 * keep, -2 clear), 3 and 4 the speed in px per frame, 5 an effect (1 shake for the step, 2
	 * the bar wipe), 6 and 7 unused. After the last step it stands still until the scene ends.
	 */
	public void updateScripted() {
		if (GameScreen.activeTrigger < 0) {
			return;
		}
		// A gap in the ticks means a new scene: start from its first step.
		if (scriptTick + 1 < GameScreen.tickCount) {
			scriptStep = 0;
			savedState = state;
		}
		scriptTick = GameScreen.tickCount;
		byte[] steps = GameScreen.triggerData[GameScreen.activeTrigger][triggerIndex];
		if (state == -1) {
			scriptWait = 0;
		}
		if (scriptWait <= 0 && state != 3) {
			velX = velY = 0;
			if (scriptStep * 8 < steps.length) {
				int p = scriptStep++ * 8;
				setState(steps[p]);
				scriptWait = steps[p + 1] & 0xff;
				if (steps[p + 2] >= 0) {
					GameScreen.dialogText = GameScreen.dialogTexts[steps[p + 2]];
				} else if (steps[p + 2] == -2) {
					GameScreen.dialogText = null;
				}
				velX = steps[p + 3] << 8;
				velY = steps[p + 4] << 8;
				if (velX != 0) {
					facingLeft = velX < 0;
				}
				if (steps[p + 5] == 1) {
					GameScreen.shakeActive = true;
					GameScreen.shakeTicks = scriptWait;
				} else if (steps[p + 5] == 2) {
					GameScreen.letterboxDirection = -1;
				}
			}
		}
		posX += velX;
		posY += velY;
		--scriptWait;
	}
}
