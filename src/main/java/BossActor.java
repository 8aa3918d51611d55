/*
 * Boss enemy that walks back and forth, fires bullets at random and hops while world.player is
 * airborne. It tests contact with the player using two boxes unpacked from frame data. A player in
 * state 18 touching the body box scores a hit, but only when cooldown is zero. Any other body
 * contact, except in player states 10 and 16, and any contact with the attack box hurts the
 * player. After maxHealth hits the boss adds 1000 to the score, parks itself in state 99 and sets
 * the canvas's next state. paint counts cooldown down, so the space between hits is measured in
 * drawn frames.
 */
import javax.microedition.lcdui.Graphics;

public final class BossActor extends Actor {
	public byte maxHealth = 8;
	public byte hitCount = 0;



	private int attackLeft = 0;

	private int attackTop = 0;

	private int attackRight = 0;

	private int attackBottom = 0;



	private int bodyLeft = 0;

	private int bodyTop = 0;

	private int bodyRight = 0;

	private int bodyBottom = 0;



	public byte cooldown = 0;

	private boolean leftOfPlayer = false;

	public BossActor(int typeId, BonksGameCanvas canvas) {
		super(canvas);
		this.typeId = typeId;

		// Frame data rows come in threes per boss type, counted from type 15: row 0 is the
		// animation key (see getAnimKey), row 1 the body box and row 2 the attack box. For
		// example, type 16 uses rows 3, 4 and 5. Each box packs four byte values at bits 40, 24,
		// 16 and 8.
		long bodyData = this.getFrameData((this.typeId - 15) * 3 + 1); // body data
		this.bodyLeft = (int) (bodyData >> 40 & 255L);
		this.bodyTop = (int) (bodyData >> 24 & 255L);
		this.bodyRight = (int) (bodyData >> 16 & 255L);
		this.bodyBottom = (int) (bodyData >> 8 & 255L);

		long attackData = this.getFrameData((this.typeId - 15) * 3 + 2); // attack data
		this.attackLeft = (int) (attackData >> 40 & 255L);
		this.attackTop = (int) (attackData >> 24 & 255L);
		this.attackRight = (int) (attackData >> 16 & 255L);
		this.attackBottom = (int) (attackData >> 8 & 255L);
	}

	public final byte reset() {
		return (byte) 3;
	}

	public final void drawHealth(Graphics g) {
		g.setColor(65280);

		// The bar shrinks linearly with hits across the screen width less 32 pixels on each side.
		// For example, maxHealth 8 with 2 hits on a 240-pixel screen gives 6*176/8 = 132 pixels.
		int barWidth = (this.maxHealth - this.hitCount)
				* (BonksGameCanvas.screenWidth - 64)
				/ this.maxHealth;

		g.setClip(32, 16, barWidth, 2);
		g.fillRect(32, 16, barWidth, 2);
	}

	public final int getAnimKey() {
		return (this.typeId - 15) * 3;
	}

	private void turnAround() {
		this.facing = (byte) (this.facing == 0 ? (byte) 1 : (byte) 0);
		this.heading = this.facing;
	}

	/**
	 * Works in 16.16 fixed point: box values are shifted left by 16 and y is aligned to the
	 * bottoms of the two actors using their heights. The reach on the negative side is the box's
	 * right or bottom value, otherwise the player's width or height. As a side effect it records
	 * leftOfPlayer, which the hit and hurt code then use to pick knockback directions.
	 */
	private boolean overlaps(int left, int top, int right, int bottom) {
		int x = this.posX + (left << 16) - this.world.player.posX;
		int y = this.posY
				+ (-this.height + top + this.world.player.height << 16)
				- this.world.player.posY;

		boolean isLeft = x < 0;
		boolean isAbove = y < 0;

		this.leftOfPlayer = isLeft;
		int reachX = (isLeft ? right : this.world.player.width) << 16;
		int reachY = (isAbove ? bottom : this.world.player.height) << 16;

		return (x < 0
				? -x
				: x) < reachX && (y < 0
					? -y
					: y) < reachY;
	}

	public final void paint(Graphics g) {
		super.paint(g);
		if (this.cooldown > 0) {
			this.cooldown--;
		}

	}

	public final void update() {
		if (this.state == 99) {
			return;
		}

		if (this.heading == 0 || this.heading == 1) {
			// Accelerates in steps of 4000 until walkAccel reaches half of maxWalkSpeed.
			if (this.walkAccel < this.maxWalkSpeed >> 1) {
				this.walkAccel += 4000;
			}
		}

		this.integrate();
		if (BonksGameCanvas.randomInt(10) == 1) {
			this.world.spawnBullet(this.posX, this.posY,
					(byte) 12);
		}

		// A true result from move(5) means the boss was blocked, so it reverses.
		if (this.move(5)) {
			this.turnAround();
		}

		// Only jumps from rest, at random, while the player is in the air.
		if (this.fallSpeed == 0 && BonksGameCanvas.randomInt(6) == 1
				&& this.world.player.fallSpeed != 0) {
			this.fallSpeed = -this.maxFallSpeed;
		}

		if (this.overlaps(this.bodyLeft, this.bodyTop, this.bodyRight,
				this.bodyBottom)) {
			switch (this.world.player.state) {
				case 10:
				case 16:
					return;
				case 18:
					// cooldown is set to 60 after each hit, which stops one contact from landing
					// hits on consecutive updates.
					if (this.world.boss.cooldown != 0) {
						return;
					}

					this.world.player.heading = (byte) (this.leftOfPlayer
							? 1
							: 0);
					this.world.player
							.setState((byte) 10);
					++this.hitCount;
					if (this.fallSpeed == 0) {
						this.fallSpeed = -this.maxFallSpeed;
					}

					this.heading = (byte) (this.leftOfPlayer ? 0 : 1);
					if (this.hitCount >= this.maxHealth) {
						BonksGameCanvas.addScore(1000);
						this.state = 99;
						BonksGameCanvas.nextState = 27;
						this.world.story = 6;
					}

					this.fallSpeed = -this.maxFallSpeed;
					this.cooldown = 60;
					return;
				default:
					break;
			}
		} else if (!this.overlaps(this.attackLeft, this.attackTop,
				this.attackRight, this.attackBottom)) {
			return;
		}

		this.hurtPlayer();
	}

	private void hurtPlayer() {
		// A running player hitTimer blocks repeated damage.
		if (this.world.player.hitTimer != 0) {
			return;
		} else {
			this.world.player.heading = (byte) (this.leftOfPlayer ? 1 : 0);
			this.world.player.setState((byte) 28);
			return;
		}
	}
}
