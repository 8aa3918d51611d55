/*
 * Drives the player actor each game tick, covering its movement, grab riding, a spin dash, state
 * transitions, a health-like meter and a falling-particle overlay drawn while fully powered.
 * updateBehavior runs the per-tick logic, calls setAction to change animState, and moves to
 * next-screen values when a level trigger is met. finishState picks the follow-up state when an
 * animation ends, and onFrameChanged advances the spin dash. Positions and speeds are 16.16 fixed
 * point, which is why pixel values are taken with >> 16. Every method first compares a static seed
 * with a GuardTable entry and returns, or returns 0, when they differ.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends Actor {
    /**
     * Fixed-point X of the eight overlay particles; both arrays are made with eight entries in the
     * constructor, matching the loops in paint and updateBehavior.
     */
    private int[] particleX = null;
    /**
     * Height of each particle above posY in 16.16 units; it also selects the particle's animation
     * frame in paint.
     */
    private int[] particleY = null;
    public byte level = 0;
    public byte bonusCount = 0;
    public byte comboCount = 0;
    public byte powerLevel = 0;
    public byte powerGain = 0;
    public short stunTimer = 0;
    public byte invulnTimer = 0;
    public byte maxLevel = 2;
    public byte maxBonus = 3;
    /**
     * Distance covered so far in the current spin dash; zeroed by setAction(40) and compared
     * against the total in onFrameChanged.
     */
    private int spinProgress = 0;
    public byte cooldown = 0;
    /**
     * Direction held on the previous tick, or -1 if none; a change while turbo is held can trigger
     * the brake state 6.
     */
    private byte lastDirection = -1;
    public boolean turboHeld = false;
    public boolean isGrabbing = false;
    public Actor grabTarget = null;
    /**
     * Per-tick amount taken from accelRate while braking in state 6, computed by setAction(6).
     */
    private int brakeForce = 0;
    /**
     * Ticks left before another hazard may be spawned while turbo is held.
     */
    private byte spawnCooldown = 0;
    /**
     * Divisor that turns a particle's height into a frame number in paint.
     */
    private int scale = 409600;
    public byte bounceCount = 0;
    public byte maxBounces = 8;
    public byte spinDirection = -1;
    private boolean spinFlipped = false;
    public short chargeTime = 0;
    /**
     * Index into game.images for the particle strip, or -1 while it has not been loaded.
     */
    private byte imageIndex = -1;

    // Integrity values; each method does nothing unless its value matches the guard table.
    public static int guardSeedA = 7128;
    public static int guardSeedB = 7128;
    public static int guardSeedC = 25289;
    public static int guardSeedD = 1978;

    public PlayerSprite(BonksGameCanvas canvas) {
        super(canvas);
        this.mode = 99;
        adjustMeter((byte) 0);
        this.particleX = new int[8];
        this.particleY = new int[8];
    }

    /**
     * Puts the player back to idle state 2 with no grab, power, stun or charge; animState is set
     * directly, so setAction's locked states and side effects are skipped.
     */
    public final void reset2() {
        if (guardSeedD != GuardTable.values[17]) {
            return;
        }
        this.invulnTimer = 0;
        this.cooldown = 0;
        this.isGrabbing = false;
        this.grabTarget = null;
        this.animState = 2;
        this.direction = -1;
        this.prevFrameType = -1;
        this.lastDirection = -1;
        this.chargeTime = 0;
        this.powerLevel = 0;
        this.stunTimer = 0;
        resetMovement();
        stopMoving();
        clearFrames();
        this.imageIndex = -1;
    }

    /**
     * Returns 1 when the guard passes and 0 when it fails; it changes no state.
     */
    public final byte reset() {
        if (guardSeedC != GuardTable.values[16]) {
            return 0;
        }
        return (byte) 1;
    }

    /**
     * Draws the actor through Actor.paint, counts invulnTimer down once per call, and while
     * powerLevel is 2 draws each particle from a strip of 10-pixel frames.
     */
    public final void paint(Graphics graphics) {
        if (guardSeedC != GuardTable.values[16]) {
            return;
        }
        super.paint(graphics);
        if (this.invulnTimer > 0) {
            this.invulnTimer = (byte) (this.invulnTimer - 1);
        }
        if (this.powerLevel == 2) {
            if (this.imageIndex == -1) {
                // Loaded lazily, and again after updateBehavior or finishState resets imageIndex.
                this.imageIndex = this.game.loadImage("/b16");
            }
            for (byte index = 0; index < 8; index++) {
                int drawX = (this.particleX[index] - this.tileMap.scrollX) >> 16;
                int drawY = ((this.posY - this.particleY[index]) >> 16) + 16 - this.height + this.tileMap.scrollY;
                // Frame is particle height over scale; a height of 819200 gives frame 2, so the
                // strip is shifted 20 pixels left and the 10x10 clip shows its third frame.
                int frame = this.particleY[index] / this.scale;
                graphics.setClip(drawX, drawY, 10, 10);
                // Anchor 20 is Graphics.TOP | LEFT.
                graphics.drawImage(this.game.images[this.imageIndex], drawX - frame * 10, drawY, 20);
            }
        }
    }

    /**
     * Runs one tick: particle motion, power decay, timers, then either riding a grab target or
     * steering, followed by collision, hazard spawning, edge clamping, state fixes and level
     * triggers, in that order.
     */
    public final void updateBehavior() {
        if (guardSeedD != GuardTable.values[17]) {
            return;
        }
        if (this.powerLevel == 2) {
            for (byte index = 0; index < 8; index++) {
                switch (this.direction) {
                    case 0:
                    case 1:
                        break;
                    default:
                        // particles drift towards the player while standing
                        if (this.particleX[index] > this.posX) {
                            this.particleX[index] = this.particleX[index] - 65536;
                        } else {
                            this.particleX[index] = this.particleX[index] + 65536;
                        }
                        break;
                }
                // Particles rise 4 pixels per tick, and after passing 25 pixels they respawn near
                // the bottom at a random offset to the right of posX.
                if (this.particleY[index] > 1638400) {
                    this.particleY[index] = BonksGameCanvas.randomInt(8) << 16;
                    this.particleX[index] = this.posX + (BonksGameCanvas.randomInt(10) << 16);
                } else {
                    this.particleY[index] = this.particleY[index] + 262144;
                }
            }
        }
        // While the spin dash (state 40) runs, onFrameChanged moves the player, so the rest of
        // this tick is skipped.
        if (this.animState == 40) {
            return;
        }
        // Power fades one level each time stunTimer hits zero: from 2, the level drops to 1 and
        // the timer restarts at 200, and a later drop to 0 leaves the timer at 0.
        if (this.powerLevel != 0 && this.stunTimer == 0) {
            this.powerLevel = (byte) (this.powerLevel - 1);
            if (this.powerLevel != 0) {
                this.stunTimer = 200;
            }
            this.imageIndex = -1;
        }
        if (this.stunTimer > 0) {
            this.stunTimer = (short) (this.stunTimer - 1);
        }
        if (this.cooldown > 0) {
            this.cooldown = (byte) (this.cooldown - 1);
        }
        if (!this.isGrabbing) {
            applyPhysics();
        }
        if (this.isGrabbing) {
            // A target in state 99 counts as gone, so the grab is released below.
            if (this.grabTarget != null && this.grabTarget.animState != 99) {
                if (this.animState == 36) {
                    // Places the player beside the target: on its left by the player's width when
                    // the target faces 0, otherwise on its right by the target's width.
                    this.posX = this.grabTarget.posX - ((this.grabTarget.facing == 0 ? this.width : -this.grabTarget.width) << 16);
                    this.posY = this.grabTarget.posY;
                    this.facing = this.grabTarget.facing;
                    BonksGameCanvas.cameraDirty = true;
                    // Contact costs meter only while invulnTimer is 0, and the 60 it is then set
                    // to is counted down by paint, which spaces out repeated losses.
                    if (this.invulnTimer == 0) {
                        adjustMeter((byte) 2);
                        // adjustMeter(2) sets state 30 when the meter is emptied, so that check
                        // reads the state adjustMeter has just changed.
                        if (this.animState == 30) {
                            this.posX = this.grabTarget.posX;
                            this.isGrabbing = false;
                            BonksGameCanvas.pauseTimer = 0;
                        }
                        this.invulnTimer = 60;
                    }
                    return;
                }
                // Riding on top of the target: the player follows its knockback offset and sits
                // one target-height above it.
                this.posX = this.grabTarget.posX - this.grabTarget.knockback;
                this.posY = this.grabTarget.posY - (this.grabTarget.height << 16);
                // An upward velocity means a jump off the target, so gravity (reduced by drag) is
                // applied once, the rise is capped at maxFall, and the grab ends.
                if (this.velocityY < 0) {
                    this.posY += this.velocityY;
                    this.velocityY += 65536 - this.drag;
                    if (this.velocityY < -this.maxFall) {
                        this.velocityY = -this.maxFall;
                    }
                    this.isGrabbing = false;
                } else if (this.animState != 48 && this.animState != 8) {
                    this.animState = 2;
                }
            } else {
                this.isGrabbing = false;
            }
        } else {
            switch (this.prevFrameType) {
                case 0:
                case 1:
                    this.direction = this.prevFrameType;
                    // Acceleration grows by 20000 per tick until it reaches half of maxSpeed,
                    // possibly overshooting by less than one step.
                    if (this.accelRate < this.maxSpeed >> 1) {
                        this.accelRate += 20000;
                    }
                    if (this.powerLevel != 0) {
                        this.currentSpeed += this.accelRate;
                        // While powered, speed is capped at 130% of maxSpeed, so 100000 allows at
                        // most 130000 per tick.
                        if (this.currentSpeed > (13 * this.maxSpeed) / 10) {
                            this.currentSpeed = (13 * this.maxSpeed) / 10;
                        }
                        switch (this.direction) {
                            case 0:
                                this.posX -= this.currentSpeed;
                                break;
                            case 1:
                                this.posX += this.currentSpeed;
                                break;
                            default:
                                break;
                        }
                    }
                    if (this.animState == 4) {
                        if (this.chargeTime < 0) {
                            this.chargeTime = 0;
                        } else if (this.chargeTime < 250) {
                            this.chargeTime = (short) (this.chargeTime + 1);
                        }
                    }
                    // Reversing while turbo is held after more than 125 charge ticks keeps the old
                    // direction and enters brake state 6, which derives brakeForce from the
                    // charge.
                    if (this.turboHeld && this.lastDirection != this.direction && this.lastDirection != -1 && this.chargeTime > 125) {
                        this.direction = this.lastDirection;
                        setAction((byte) 6);
                    }
                    this.lastDirection = this.direction;
                    break;
                default:
                    // With no direction held, turbo keeps momentum: state 4 starts braking, and
                    // state 6 bleeds off brakeForce each tick. Without turbo, movement stops, or
                    // braking falls back to state 4.
                    if (this.accelRate > 0) {
                        if (this.turboHeld) {
                            if (this.animState == 4) {
                                setAction((byte) 6);
                            } else if (this.animState == 6) {
                                this.accelRate -= this.brakeForce;
                            }
                        } else {
                            if (this.animState == 4) {
                                resetMovement();
                            } else if (this.animState == 6) {
                                setAction((byte) 4);
                            }
                        }
                    } else {
                        resetMovement();
                        if (this.animState == 4 || this.animState == 6) {
                            setAction((byte) 2);
                        }
                    }
                    break;
            }
        }
        // Flag 4 is always passed; when not grabbing, 2 is added while rising (negative velocityY)
        // and 1 otherwise.
        if (moveAndCollide(4 | (!this.isGrabbing ? this.velocityY < 0 ? 2 : 1 : 0))) {
            if (this.bumps != 0 && (this.animState == 12 || this.animState == 14)) {
                setAction((byte) 42);
            }
            this.prevFrameType = -1;
        }
        // Holding turbo spawns a hazard at the scroll origin every 100 ticks if findHazardSlot
        // returns a slot other than -1; releasing turbo zeroes the cooldown, so the next press
        // spawns at once.
        if (this.turboHeld) {
            if (this.spawnCooldown == 0) {
                this.spawnCooldown = 100;
                int slot = this.game.findHazardSlot();
                if (slot != -1) {
                    Actor hazard = this.game.shots[slot];
                    hazard.loadAnimation();
                    hazard.mode = 9;
                    hazard.animState = 0;
                    hazard.posX = this.tileMap.scrollX;
                    hazard.posY = -this.tileMap.scrollY;
                    hazard.accelRate = 65536;
                    hazard.maxSpeed = 100536;
                    hazard.currentSpeed = hazard.maxSpeed;
                    hazard.maxFall = 201072;
                    hazard.velocityY = 0;
                    hazard.direction = 1;
                    hazard.facing = 1;
                    hazard.prevFrameType = 1;
                    hazard.grounded = true;
                    hazard.nextFrame();
                }
            }
        } else {
            this.spawnCooldown = 0;
        }
        if (this.spawnCooldown > 0) {
            this.spawnCooldown = (byte) (this.spawnCooldown - 1);
        }
        // Clamps X to the map: with 20 columns the right limit is 19 * 16 = 304 pixels, or 304 <<
        // 16, and reaching it also drops any grab.
        if (this.posX < 0) {
            this.posX = 0;
        } else if (this.posX > (((this.tileMap.colCount - 1) * 16) << 16)) {
            this.isGrabbing = false;
            this.posX = ((this.tileMap.colCount - 1) * 16) << 16;
        }
        BonksGameCanvas.cameraDirty = true;
        // Adjusts the state from grounded and velocity after moving; for example, state 10 becomes
        // 12 once velocityY is no longer negative.
        switch (this.animState) {
            case 2:
            case 4:
            case 12:
                if (this.grounded) {
                    setAction((byte) 14);
                }
                break;
            case 8:
            case 20:
            case 30:
            case 32:
            case 40:
                if (!this.grounded) {
                    stopMoving();
                }
                resetMovement();
                break;
            case 10:
                if (this.velocityY >= 0) {
                    setAction((byte) 12);
                }
                break;
            case 18:
                if (!this.grounded) {
                    setAction((byte) 20);
                }
                break;
            case 22:
            case 24:
                stopMoving();
                resetMovement();
                break;
            case 34:
            case 42:
                resetMovement();
                stopMoving();
                break;
            case 46:
                if (!this.grounded) {
                    setAction((byte) 2);
                }
                break;
            default:
                break;
        }
        this.prevFrameType = -1;
        // Active triggers take control: kinds 1 and 2 force walking right or left until the map
        // edge, kind 3 holds state 14 until the last row, and kinds 4 and 5 are met at once.
        if (BonksGameCanvas.triggerActive) {
            boolean triggerMet = false;
            switch (BonksGameCanvas.triggerKind) {
                case 1:
                    if (this.posX >= (((this.tileMap.colCount - 1) * 16) << 16)) {
                        triggerMet = true;
                    }
                    this.prevFrameType = 1;
                    this.facing = this.prevFrameType;
                    this.animState = 4;
                    break;
                case 2:
                    if (this.posX <= 0) {
                        triggerMet = true;
                    }
                    this.prevFrameType = 0;
                    this.facing = this.prevFrameType;
                    this.animState = 4;
                    break;
                case 3:
                    if (this.posY >= (((this.tileMap.rowCount - 1) * 16) << 16)) {
                        triggerMet = true;
                    }
                    this.prevFrameType = -1;
                    this.animState = 14;
                    break;
                case 4:
                case 5:
                    triggerMet = true;
                    this.prevFrameType = -1;
                    break;
                default:
                    break;
            }
            if (triggerMet) {
                // Kind 5 only sets nextScreen to 17. Every other met kind uses one bonus, and
                // stage 1 of worlds 2 to 5 routes to screen 27 with levelType set to the world id.
                if (BonksGameCanvas.triggerKind == 5) {
                    BonksGameCanvas.nextScreen = 17;
                    BonksGameCanvas.screenReady = false;
                    return;
                }
                BonksGameCanvas.nextScreen = 7;
                BonksGameCanvas.currentScreen = 6;
                BonksGameCanvas.screenReady = false;
                BonksGameCanvas.bonusCount = BonksGameCanvas.bonusCount - 1;
                if (BonksGameCanvas.worldId == 2 && BonksGameCanvas.stageId == 1) {
                    BonksGameCanvas.nextScreen = 27;
                    this.game.levelType = 2;
                } else if (BonksGameCanvas.worldId == 3 && BonksGameCanvas.stageId == 1) {
                    BonksGameCanvas.nextScreen = 27;
                    this.game.levelType = 3;
                } else if (BonksGameCanvas.worldId == 4 && BonksGameCanvas.stageId == 1) {
                    BonksGameCanvas.nextScreen = 27;
                    this.game.levelType = 4;
                } else if (BonksGameCanvas.worldId == 5 && BonksGameCanvas.stageId == 1) {
                    BonksGameCanvas.nextScreen = 27;
                    this.game.levelType = 5;
                }
            }
        }
    }

    /**
     * Attaches the player to target: it stops movement and clears grounded, so the next
     * updateBehavior skips physics and follows the target.
     */
    public final void startGrab(Actor target) {
        if (guardSeedB != GuardTable.values[15]) {
            return;
        }
        this.isGrabbing = true;
        this.grounded = false;
        resetMovement();
        stopMoving();
        this.grabTarget = target;
    }

    /**
     * Advances the spin dash one step per frame, over 48 pixels in total (3145728 in 16.16), in
     * spinDirection. The spread field must be nonzero since it divides that distance.
     */
    public final void onFrameChanged() {
        if (guardSeedA != GuardTable.values[14]) {
            return;
        }
        if (this.animState != 40) {
            return;
        }
        int distance = 3145728;
        int step = distance / this.spread;
        // With spread 8 each step is 6 pixels, so facing flips once at the start of the sixth
        // call, when progress is 30 pixels (more than half), and the eighth call reaches 48 and
        // enters state 34.
        if (!this.spinFlipped && this.spinProgress > (distance >> 1)) {
            this.facing = this.facing == 0 ? (byte) 1 : (byte) 0;
            this.spinFlipped = true;
        }
        switch (this.spinDirection) {
            case 0:
                this.posX -= step;
                break;
            case 1:
                this.posX += step;
                break;
            default:
                break;
        }
        this.spinProgress += step;
        if (this.spinProgress >= distance) {
            this.frameCounter = 0;
            setAction((byte) 34);
        }
        BonksGameCanvas.cameraDirty = true;
    }

    /**
     * Changes animState and applies the entry effects of the new state; drag is cleared first, and
     * only state 46 sets it again.
     */
    public final void setAction(byte state) {
        if (guardSeedD != GuardTable.values[17]) {
            return;
        }
        this.drag = 0;
        // States 22 and 30 are locked: they can only move on to 24 and 32, and any other request
        // is ignored.
        switch (this.animState) {
            case 22:
                if (state != 24) {
                    return;
                }
                break;
            case 30:
                if (state != 32) {
                    return;
                }
                break;
            default:
                break;
        }
        switch (state) {
            case 2:
                stopMoving();
                // Asking for idle while speed remains gives state 4 instead.
                if (this.currentSpeed > 0) {
                    state = (byte) 4;
                }
                this.waiting = true;
                break;
            case 6:
                // Raising chargeTime to at least 4 keeps the divisor at 2 or more: accelRate
                // 200000 with chargeTime 126 gives brakeForce 200000 / 63 = 3174.
                if (this.chargeTime < 4) {
                    this.chargeTime = (short) 4;
                }
                this.brakeForce = this.accelRate / (this.chargeTime >> 1);
                this.chargeTime = (short) 0;
                this.waiting = true;
                break;
            case 8:
                this.waiting = false;
                this.game.hud.play((byte) 5);
                break;
            case 10:
                // Each bounce launches upward at maxFall, up to maxBounces times; the count resets
                // whenever the state changes.
                if (this.bounceCount < this.maxBounces) {
                    this.bounceCount = (byte) (this.bounceCount + 1);
                    this.velocityY = -this.maxFall;
                }
                this.waiting = false;
                break;
            case 12:
            case 14:
            case 18:
            case 30:
            case 32:
                this.waiting = false;
                break;
            case 16:
            case 48:
                stopMoving();
                this.waiting = false;
                this.game.playSound((byte) 7);
                break;
            case 20:
                if (this.powerLevel != 0) {
                    BonksGameCanvas.shakeFrames = 4;
                    this.cooldown = (byte) 120;
                }
                this.waiting = false;
                this.game.hud.play((byte) 5);
                break;
            case 22:
            case 24:
                BonksGameCanvas.levelComplete = true;
                this.waiting = false;
                this.prevFrameType = -1;
                break;
            case 28:
                this.waiting = false;
                this.velocityY = -this.maxFall;
                this.invulnTimer = (byte) 60;
                this.game.playSound((byte) 6);
                // When powered, the hit zeroes stunTimer so the next updateBehavior removes a
                // power level instead of meter.
                if (this.powerLevel > 0) {
                    this.stunTimer = (short) 0;
                    break;
                }
                byte previousState = this.animState;
                adjustMeter((byte) 2);
                // If adjustMeter switched to state 30, that state is kept rather than 28.
                if (this.animState != previousState) {
                    state = this.animState;
                }
                break;
            case 34:
                this.waiting = false;
                this.game.playSound((byte) 8);
                break;
            case 40:
                this.spinProgress = 0;
                this.spinFlipped = false;
                resetMovement();
                stopMoving();
                this.game.playSound((byte) 8);
                break;
            case 42:
                this.waiting = false;
                break;
            case 46:
                this.drag = 40960;
                this.waiting = false;
                this.game.playSound((byte) 8);
                break;
            default:
                this.waiting = true;
                break;
        }
        // bounceCount and maxBounces reset only when the state really changes. chargeTime is kept
        // only for states 6 and 2, so a request for 2 turned into 4 still clears it.
        if (this.animState != state) {
            this.bounceCount = (byte) 0;
            this.maxBounces = (byte) 8;
            if (state != 6 && state != 2) {
                this.chargeTime = (short) 0;
            }
        }
        this.animState = state;
    }

    /**
     * Changes the meter: 1 gains a combo point, 2 loses one, 3 raises the level cap, 4 adds a
     * bonus, and any other value does nothing.
     */
    public final void adjustMeter(byte change) {
        if (guardSeedB != GuardTable.values[15]) {
            return;
        }
        switch (change) {
            case 1:
                // Combo counts up to 2 and then rolls into a level: level 0 with combo 2 becomes
                // level 1 with combo 1, and nothing changes once level equals maxLevel.
                if (this.comboCount < 2) {
                    this.comboCount = (byte) (this.comboCount + 1);
                    return;
                }
                if (this.level < this.maxLevel) {
                    this.level = (byte) (this.level + 1);
                    this.comboCount = (byte) 1;
                    return;
                }
                break;
            case 2:
                // Losses go combo first: level 1 with combo 1 goes to combo 0, then to level 0
                // with combo 1, then to combo 0. A loss with combo 0 and level 0 then spends a
                // bonus, sets state 30 and sets levelComplete.
                if (this.comboCount > 0) {
                    this.comboCount = (byte) (this.comboCount - 1);
                    if (this.comboCount == 0 && this.level == 0 && this.bonusCount > 0) {
                        this.bonusCount = (byte) (this.bonusCount - 1);
                        this.animState = 30;
                        resetMovement();
                        this.waiting = false;
                        BonksGameCanvas.levelComplete = true;
                        return;
                    }
                    break;
                }
                if (this.level > 0) {
                    this.comboCount = (byte) 1;
                    this.level = (byte) (this.level - 1);
                    return;
                }
                break;
            case 3: {
                boolean incremented = false;
                // Level 2 with cap 2 gives a cap of 3 and then level 3, while level 1 with cap 2
                // gives level 2 and cap 3. The cap stops at 6.
                if (this.level < this.maxLevel) {
                    this.level = (byte) (this.level + 1);
                    incremented = true;
                }
                if (this.maxLevel < 6) {
                    this.maxLevel = (byte) (this.maxLevel + 1);
                    if (this.level < this.maxLevel && !incremented) {
                        this.level = (byte) (this.level + 1);
                        return;
                    }
                }
                break;
            }
            case 4:
                this.bonusCount = (byte) (this.bonusCount + 1);
                // maxBonus follows bonusCount upward whenever it is exceeded.
                if (this.maxBonus < this.bonusCount) {
                    this.maxBonus = (byte) (this.maxBonus + 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Animation index is animState offset by 2, so state 14 maps to 12.
     */
    public final int getAnimIndex() {
        if (guardSeedB != GuardTable.values[15]) {
            return 0;
        }
        return this.animState - 2;
    }

    /**
     * Screen pixel X; in state 8 after frame 1 it moves half the width toward the facing side, for
     * example -10 for width 20 facing 0.
     */
    public final int getScreenX() {
        if (guardSeedA != GuardTable.values[14]) {
            return 0;
        }
        return ((this.posX - this.tileMap.scrollX) >> 16)
                + (this.animState == 8 && this.frameCounter > 1 ? this.facing == 1 ? this.width >> 1 : -(this.width >> 1) : 0);
    }

    /**
     * Chooses the follow-up state when an animation ends and applies it through setAction; states
     * 10, 18 and 46 persist, and 14 persists while grounded.
     */
    public final void finishState() {
        byte nextState;
        if (guardSeedA != GuardTable.values[14]) {
            return;
        }
        switch (this.animState) {
            case 10:
            case 18:
            case 46:
                return;
            case 12:
                nextState = (byte) 14;
                break;
            case 14:
                if (!this.grounded) {
                    // Momentum is kept only when the held direction matches facing or turbo is
                    // held.
                    if (this.prevFrameType != this.facing && !this.turboHeld) {
                        resetMovement();
                    }
                    nextState = (byte) 2;
                    break;
                }
                return;
            case 16:
                this.drag = 0;
                nextState = (byte) 18;
                break;
            case 22:
                nextState = (byte) 24;
                break;
            case 24:
                // Leaving state 24 adds powerGain, capped at 2, and starts the 200-tick stunTimer
                // that paces the decay in updateBehavior.
                this.imageIndex = this.game.loadImage("/b16");
                BonksGameCanvas.levelComplete = false;
                this.powerLevel = (byte) (this.powerLevel + this.powerGain);
                this.powerGain = (byte) 0;
                if (this.powerLevel > 2) {
                    this.powerLevel = (byte) 2;
                }
                this.stunTimer = (short) 200;
                nextState = (byte) 4;
                break;
            case 30:
                nextState = (byte) 32;
                break;
            case 32:
                // State 32 stays put; outside world 9 with no bonuses left, it requests screen 8.
                if (BonksGameCanvas.worldId != 9 && this.bonusCount == 0) {
                    BonksGameCanvas.nextScreen = 8;
                    BonksGameCanvas.screenReady = false;
                }
                return;
            case 34:
                nextState = (byte) 46;
                break;
            case 42:
                nextState = (byte) 34;
                break;
            case 48:
                nextState = (byte) 10;
                break;
            default:
                nextState = (byte) 2;
                break;
        }
        setAction(nextState);
    }
}
