/**
 * Enemy or pickup actor whose behaviour is chosen by typeId and a small state number, and which
 * checks itself against world.player on every update. update applies walk acceleration and
 * integration, moves with wall and edge turning and type-specific hops, and advances state
 * transitions. It then compares positions in 16.16 fixed point to decide whether the player
 * damages it, it hurts the player, it carries or grabs the player, or it turns toward a nearby
 * player. setState applies the side effects of each transition: knockback, bonus drops and score.
 * Damage past maxHits launches it into states 4 and then 6, after which it turns into type 14,
 * which endAction scores and retires.
 */
public final class PlayerActor extends Actor {
	public byte maxHits = 2;
	public byte hitCount = 0;
	private byte stateTimer = 0;
	public boolean hasSpawned = false;
	private boolean leftOfPlayer = false;

	public PlayerActor(BonksGameCanvas canvas) {
		super(canvas);
	}

	public final byte reset() {
		return (byte) 2;
	}

	public final int getAnimKey() {

		// Four keys per typeId cover states 0 to 2, and any higher state uses base 8. For example,
		// typeId 5 in state 2 gives 22, and state 4 or 6 gives 8. States 10 and 12 and types 12
		// and 13 then override this with typeId*4.
		int animKey = (this.state > 2 ? 2 : this.typeId) * 4 + (this.state > 2 ? 0 : this.state);

		if (this.state == 10 || this.state == 12
				|| this.typeId == 12 || this.typeId == 13) {

			animKey = this.typeId * 4 + 0;
		}

		return animKey;
	}

	public final void endAction() {

		// State 2 is the one-shot action that setState starts with looping off; ending it returns
		// to state 0.
		switch (this.state) {

			case 2 -> this.setState((byte) 0);
		}

		if (this.typeId == 14) {

			BonksGameCanvas.addScore(100);
			this.state = 99;
		}
	}

	private void setState(byte newState) {

		this.looping = true;

		// The labelled blocks route each state. break done stores newState directly; break stop
		// first clears horizontal motion. A plain break out of the switch runs the launch code
		// below, which is used by state 4 and by state 10 once hits reach maxHits.
		done:
		{
			stop:
			{
				switch (newState) {

					case 0:

						this.pendingDir = this.facing;

						// walkSpeed is cleared only on entering state 0 from another state, so
						// repeated calls keep the current speed.
						if (this.state != newState) {

							this.walkSpeed = 0;
						}
						break done;

					case 2:

						this.looping = false;

						if (this.typeId != 5) {

							this.pendingDir = -1;
							break stop;
						}
						break done;

					case 4:

						break;

					case 10:

						// update waits for this timer to reach zero before testing contact again
						// in states 6, 10 and 12.
						this.stateTimer = 6;

						// Knockback points away from the player's side recorded in leftOfPlayer.
						this.pendingDir = this.leftOfPlayer ? (byte) 0 : (byte) 1;

						this.fallSpeed = -this.maxFallSpeed << 1;
						this.drag = 0;
						this.grounded = true;

						// Types 12 and 13 keep their current state instead of entering 10 and add
						// to collectedCount; type 13 first makes maxWalkSpeed match maxFallSpeed.
						switch (this.typeId) {

							case 13:

								this.maxWalkSpeed = this.maxFallSpeed;
								this.walkAccel = 256 << 8;
								// fall through

							case 12:

								newState = this.state;
								BonksGameCanvas.collectedCount++;
								break;

							default:
								break;
						}

						{
							// findFreeBonusSlot returns -1 when no slot is free, and in that case
							// nothing is dropped.
							int slot = this.world.findFreeBonusSlot();

							if (slot != -1) {

								Actor bonus = this.world.bonusSlots[slot];
								bonus.reset();

								bonus.posX = this.posX;
								bonus.posY = this.posY;
								bonus.width = 10;
								bonus.height = 10;
								bonus.typeId = 13;
								bonus.walkSpeed = 0;
								bonus.initSingleImage(this.world);
							}
						}

						// Callers add damage before calling setState(10). With maxHits 2, a single
						// +2 hit (player mode 2 or state 18) or two +1 hits reach this point,
						// turning the knockback into the launch of state 4.
						if (this.hitCount >= this.maxHits) {

							newState = 4;
							break;
						}
						break done;

					case 12:

						break stop;

					default:

						break done;
				}

				// launched into the air
				if (this.maxFallSpeed == 0) {

					// 256<<10 is 4.0 in 16.16 units, and the upward launch speed is twice
					// maxFallSpeed.
					this.maxFallSpeed = 256 << 10;
				}

				this.fallSpeed = -this.maxFallSpeed << 1;
				this.drag = 0;
				this.walkSpeed = this.maxWalkSpeed;
				this.pendingDir = this.leftOfPlayer ? (byte) 0 : (byte) 1;

				// The drop is attempted only until one random roll succeeds. hasSpawned is then
				// set even if no slot was free, so the actor never drops again.
				if (!this.hasSpawned && BonksGameCanvas.randomInt(3) == 1) {

					int slot = this.world.findFreeBonusSlot();

					if (slot != -1) {

						Actor bonus = this.world.bonusSlots[slot];
						bonus.loadImages();

						bonus.posX = this.posX;
						bonus.posY = this.posY;

						bonus.typeId = 8;

						bonus.facing = this.pendingDir;
						bonus.maxFallSpeed = this.maxFallSpeed << 1;
						bonus.maxWalkSpeed = this.maxWalkSpeed << 1;

						bonus.drag = 0;
						bonus.walkAccel = 256 << 8;
						bonus.fallSpeed = -bonus.maxFallSpeed;
						bonus.heading = this.pendingDir;
					}

					this.hasSpawned = true;
				}

				BonksGameCanvas.addScore(10);

				// Type 7 is retired outright when launched.
				if (this.typeId == 7) {

					this.state = 99;
					newState = this.state;
				}
				break done;
			}

			// Reached only through break stop (state 12, or state 2 for types other than 5).
			this.clearHorizontal();
		}

		this.state = newState;
	}

	private void turnAround() {
		this.facing = this.facing == 0 ? (byte) 1 : (byte) 0;
		this.pendingDir = this.facing;
	}



	public final void update() {
		if (this.state == 99) {

			return;
		}

		if (this.typeId == 14) {

			return;
		}

		// While the player's invulnTimer runs, actors in knockback states 4, 6, 10 and 12 keep
		// integrating. Any other actor is forced into state 12 with no direction.
		if (this.world.player.invulnTimer != 0) {

			switch (this.state) {

				case 4:
				case 6:
				case 10:
				case 12:
					this.integrate();
					break;

				default:

					this.setState((byte) 12);
					this.pendingDir = -1;
					break;
			}
		}

		else {

			// A direction of 0 or 1 accelerates in steps of 10000 up to half of maxWalkSpeed. Any
			// other value decelerates by the same step and then clears horizontal motion.
			switch (this.pendingDir) {

				case 0:
				case 1:

					this.heading = this.pendingDir;

					if (this.walkAccel < this.maxWalkSpeed >> 1) {

						this.walkAccel += 10000;
					}
					break;

				default:

					if (this.walkAccel > 0) {

						this.walkAccel -= 10000;
					} else {

						this.clearHorizontal();
					}
					break;
			}

			this.integrate();
		}

		switch (this.typeId) {

			case 9:

				break;

			case 12:
			case 13:

				// fell below the bottom of the map
				if (this.posY > (this.level.rowCount - 1) * 16 << 16) {

					this.state = 99;
					return;
				}

				this.grounded = true;
				break;

			default:

				{
					// The move flags are 4 plus 2 when rising or 1 otherwise. A true result means
					// blocked, and the actor reverses. When not blocked, adjacentCount above 1
					// while walking also reverses every type except 5, 7, 8 and 11.
					boolean blocked = this.move(4 | (this.fallSpeed < 0 ? 2 : 1));

					if (!blocked) {

						if (this.adjacentCount > 1 && this.state == 0) {

							switch (this.typeId) {

								case 5:
								case 7:
								case 8:
								case 11:

									break;

								default:

									this.turnAround();
									break;
							}
						}
					}

					else {

						this.turnAround();
					}

					// Type-specific hops and stops happen only while fallSpeed is zero and
					// grounded is false.
					if (!this.grounded && this.fallSpeed == 0) {

						switch (this.typeId) {

							case 5:

								// Player state 36 is the state that type 5 puts the player in when
								// it grabs them further down.
								if (this.world.player.state == 36) {

									this.clearHorizontal();
								}

								if (this.world.player.state != 36 && BonksGameCanvas.randomInt(40) == 0) {

									this.setState((byte) 2);
									this.fallSpeed = -this.maxFallSpeed;
									this.grounded = true;
									this.drag = 0;
								}
								break;

							case 7:

								this.fallSpeed = -this.maxFallSpeed << 1;
								this.frameIndex = 0;
								this.grounded = true;
								this.looping = false;
								this.drag = 0;
								break;

							case 10:

								if (BonksGameCanvas.randomInt(40) == 0) {

									this.clearHorizontal();
									this.setState((byte) 2);
									this.fallSpeed = -this.maxFallSpeed;
									this.grounded = true;
									this.drag = 0;
								}
								break;

							default:
								break;
						}
					}

					if (this.typeId == 7 && this.state == 0) {

						this.looping = false;
					}

					break;
				}
		}

		// Transitions: 4 goes to 6 once grounded; 6 becomes an inert type 14 once grounded is
		// false; 10 returns to 0 when grounded is false; 12 returns to 0 when the player's
		// invulnTimer ends.
		switch (this.state) {

			case 4:

				if (this.grounded) {

					this.setState((byte) 6);
				}

				break;

			case 6:

				if (!this.grounded) {

					this.typeId = 14;
					this.looping = false;
					this.state = 0;
					this.pendingDir = -1;
					this.frameIndex = 0;
					this.clearHorizontal();
					this.animate();
					return;
				}

				break;

			case 10:

				if (!this.grounded) {

					this.setState((byte) 0);
				}

				break;

			case 12:

				if (this.world.player.invulnTimer == 0) {

					this.setState((byte) 0);
				}

				break;

			default:
				break;
		}

		if (this.stateTimer > 0) {

			this.stateTimer--;
		}

		switch (this.state) {

			case 0:
				break;

			case 6:
			case 10:
			case 12:

				// Contact is tested only in state 0, or in states 6, 10 and 12 after stateTimer
				// has run out and while not rising; type 12 is exempt from the rising check.
				if (this.stateTimer != 0 || this.fallSpeed < 0 && this.typeId != 12) {

					return;
				}

				break;

			default:

				return;
		}

		int dx = this.posX - this.world.player.posX;

		// dy aligns the two actors' bottoms; type 9 is treated as 16 pixels tall.
		int dy = this.posY - this.world.player.posY + (this.world.player.height - (this.typeId == 9 ? 16 : this.height) << 16);

		// extend the player's reach while attacking
		if (this.world.player.state == 8 && this.world.player.frameIndex > 1) {

			// Shifting by 15 moves dx by half the player's width in 16.16 units, toward the facing
			// side.
			switch (this.world.player.facing) {

				case 0:

					dx += this.world.player.width << 15;
					break;

				case 1:

					dx -= this.world.player.width << 15;
					break;

				default:
					break;
			}
		}

		boolean left = dx < 0;
		boolean above = dy < 0;
		this.leftOfPlayer = left;
		// The reach is this actor's size on the negative side and the player's size otherwise,
		// both in 16.16 units.
		int reachX = (left ? this.width : this.world.player.width) << 16;
		int reachY = (above ? this.height : this.world.player.height) << 16;
		int absX = dx < 0 ? -dx : dx;
		int absY = dy < 0 ? -dy : dy;

		// Type 8 heads back toward the player once it is more than four reaches away.
		if (this.typeId == 8 && absX > 4 * reachX) {

			if (left) {

				this.pendingDir = 1;
				this.facing = 1;

			} else {

				this.pendingDir = 0;
				this.facing = 0;
			}
		}

		if (absY > reachY)
			return;

		int toward = left ? 1 : 0;

		if (absX < reachX) {

			// In player mode 2 any overlap deals 2 damage and knockback and never hurts the
			// player. The exceptions are type 4, and a state-6 actor unless the player is in state
			// 10 or 12.
			if (this.world.player.mode == 2) {

				if ((this.state != 6 || this.world.player.state == 10 || this.world.player.state == 12) && this.typeId != 4) {

					if (this.hitCount < 100) {

						this.hitCount += 2;
					}

					this.setState((byte) 10);
				}
				return;
			}

			// Types 4 and 9 skip every special case below and only hurt the player on overlap.
			if (this.typeId != 4 && this.typeId != 9) {

				if (this.typeId == 11) {

					if (!this.world.player.following) {

						// The offset centres the player on this actor: half the width difference,
						// in 16.16 units.
						this.rideOffset = -(this.width - this.world.player.width << 15);
						this.world.player.follow(this);
					}
					return;
				}

				switch (this.world.player.state) {

					case 8:

						// A player attacking with the wrong facing leaves this switch and is hit
						// by hurtPlayer below.
						if (left && this.world.player.facing == 1 || !left && this.world.player.facing == 0) {

							break;
						}

						if (this.hitCount < 100) {

							this.hitCount++;
						}

						if (this.state != 6) {

							this.setState((byte) 10);
						}
						return;

					case 10:
					case 12:

						// Overlaps within half the vertical reach do nothing in player states 10
						// and 12; deeper overlaps from the other side fall through to hurtPlayer.
						if (absY <= reachY >> 1) {

							return;
						}

						// player lands on the enemy from above
						if (above) {

							if (this.hitCount < 100) {

								this.hitCount++;
							}

							this.setState((byte) 10);
							return;
						}

						break;

					// Deals 2 damage and also knocks the player into state 10.
					case 18:

						if (this.state != 6) {

							if (this.hitCount < 100) {

								this.hitCount += 2;
							}

							this.setState((byte) 10);
							this.world.player.setState((byte) 10);
						}
						return;

					default:

						// Nothing happens while this actor is in state 6 or 12, or while the
						// player's hitTimer is running.
						if (this.state == 6 || this.state == 12 || this.world.player.hitTimer != 0) {

							return;
						}

						switch (this.typeId) {

							// Types 0 and 6 start action 2 and still hurt the player below.
							case 0:
							case 6:

								this.setState((byte) 2);
								break;

							case 5:

								if (this.world.player.following) {

									return;
								}

								// Type 5 grabs the player only when facing them. It clears the
								// player's mode, puts the player in state 36, attaches the player
								// beside itself and sets mashesLeft to 8, without hurting them.
								if (this.world.player.hitTimer == 0 && (this.facing == 0 && !left || this.facing == 1 && left)) {

									this.world.player.mode = 0;
									this.world.player.modeTimer = 0;
									this.world.player.setState((byte) 36);

									this.rideOffset = (left ? -this.width : 12) << 16;
									this.world.player.follow(this);

									BonksGameCanvas.mashesLeft = 8;
									return;
								}
								break;

							case 12:
							case 13:

								// Types 12 and 13 hurt once and are then removed.
								this.hurtPlayer();
								this.state = 99;
								return;

							default:

								break;
						}

						break;
				}
			}

			this.hurtPlayer();
			return;
		}

		// Inside three reaches nothing more happens. Between three and four reaches, while
		// grounded is false, types 0, 5 and 6 turn toward the player, and type 6 may also start
		// action 2 at random.
		if (absX < 3 * reachX) {

			return;
		}

		if (absX < 4 * reachX && !this.grounded) {

			switch (this.typeId) {

				case 0:
				case 5:

					if (this.pendingDir != toward) {

						this.turnAround();
					}
					break;

				case 6:

					if (this.pendingDir != toward) {

						this.turnAround();
					}

					if (BonksGameCanvas.randomInt(8) == 0) {

						this.setState((byte) 2);
						return;
					}
					break;

				default:
					break;
			}
		}
	}

	private void hurtPlayer() {

		// Skipped if the player is already in state 28, hitTimer is running, or this actor is in
		// state 6. Otherwise it pushes the player at full walk speed in the heading chosen from
		// leftOfPlayer.
		if (this.world.player.state != 28 && this.world.player.hitTimer == 0 && this.state != 6) {

			this.world.player.walkSpeed = this.world.player.maxWalkSpeed;
			this.world.player.heading = this.leftOfPlayer ? (byte) 1 : (byte) 0;
			this.world.player.setState((byte) 28);
		}
	}
}
