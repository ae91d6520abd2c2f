/**
 * The player, slot 0. Keys: left/right walk (a double tap runs), up jumps, fire swings the whip,
 * '1' throws the weapon (item 1), '3' drinks the health item (item 2). Animations of its
 * GlyphSet: 0 stand, 2 walk, 3 run, 4 jump, 5 whip, 6 hurt.
 */
public final class Hero extends Actor {
	public static int gold, maxHealth, firstItemCount, secondItemCount;

	/**
	 * Frames left in which the hero takes no damage and blinks.
	 */
	public static int flashTimer;

	public int health;

	// frames left of a whip swing; the whip reaches while it is 2 to 4
	public int attackTimer;

	private boolean running, onGround;

	public void init() {
		super.init();
		health = maxHealth;
		attackTimer = 0;
		running = onGround = false;
		// The camera starts on the hero.
		GameScreen.setFocus(posX >> 8, (posY >> 8) - 12);
	}

	public void setState(int state) {
		super.setState(state);
		if (state == 2) {
			setAnimation(0);
		} else if (state == 4) {
			setAnimation(running ? 3 : 2);
		}
	}

	public void update() {
		super.update();
		if (flashTimer > 0) {
			--flashTimer;
		}
		if (attackTimer > 0) {
			--attackTimer;
		}
	}

	public void draw() {
		if (flashTimer % 4 < 2) {
			super.draw();
		}
	}

	public void postUpdate() {
		if (GameScreen.isPressed(32) && firstItemCount > 0) {
			Actor weapon = GameScreen.spawnActor(-1, true);
			if (weapon != null) {
				--firstItemCount;
				weapon.type = 10;
				weapon.init();
				weapon.flags = 8;
				weapon.facingLeft = facingLeft;
				weapon.posX = posX + (facingLeft ? -2048 : 2048);
				weapon.posY = posY - 2048;
				weapon.velX = facingLeft ? -1536 : 1536;
				// animation 5 of the objects' GlyphSet is the thrown weapon
				weapon.setAnimation(5);
			}
		}
		if (GameScreen.isPressed(64) && secondItemCount > 0 && health < maxHealth) {
			--secondItemCount;
			health = maxHealth;
		}
		if (GameScreen.isPressed(16384) && attackTimer == 0) {
			attackTimer = 6;
		}
		int dir = GameScreen.isHeld(4) ? -1 : GameScreen.isHeld(8) ? 1 : 0;
		if ( (GameScreen.doubleTapKeys & 12) != 0) {
			running = true;
		} else if (dir == 0) {
			running = false;
		}
		if (dir != 0) {
			facingLeft = dir < 0;
		}
		velX = dir * (running ? 1024 : 512);
		if (GameScreen.isPressed(1) && onGround) {
			velY = -10 << 8;
		}
		move();
		onGround = pushY < 0;
		if (attackTimer > 0) {
			setAnimation(5);
		} else if (flashTimer > 8) {
			setAnimation(6);
		} else if (!onGround) {
			setAnimation(4);
		} else {
			setState(dir != 0 ? 4 : 2);
		}
		GameScreen.setFocus(posX >> 8, (posY >> 8) - 12);
		if ( (posY >> 8) - 24 > GameScreen.layerPixelHeights[1]) {
			GameScreen.setScreen(24);
		}
	}

	/**
	 * Takes hearts unless still blinking from the last hurt; with none left the life is lost.
	 */
	public void hurt(int damage) {
		if (flashTimer > 0) {
			return;
		}
		health -= damage;
		flashTimer = 16;
		if (health <= 0) {
			GameScreen.setScreen(24);
		}
	}
}
