/**
 * An Actor driven by the shared game that walks, hops and falls using its base physics, turns at
 * walls, and reacts each tick to overlapping the actor held in game.player. updateBehavior is the
 * per-tick entry: it steers and moves, advances animState through its 4, 6, 10 and 12 steps, then
 * tests the distance to game.player and either pushes that actor into action 28 through
 * triggerEvent, grabs it, or is knocked into state 10 by setState, which can spawn shots into
 * game.shots and add score. finishState adds 100 points once mode is 14. Each method except the
 * constructor first compares validationA or validationB with a keyTable entry and does nothing, or
 * returns 0, when they differ.
 */
public final class PlayerCharacter
extends Actor {
    /**
     * Once penalty reaches this value, setState(10) runs the launch block instead of staying in
     * state 10.
     */
    public byte retryLimit = 2;
    /**
     * Raised by 1 or 2 on each contact while below 100, so it never passes 101.
     */
    public byte penalty = 0;
    /**
     * Set to 6 by setState(10) and counted down once per updateBehavior; states 6, 10 and 12 skip
     * contact checks until it reaches 0.
     */
    private byte cooldown = 0;
    /**
     * Stays true after the first 1-in-3 roll in the launch block, even when no shot slot was free,
     * so the roll happens at most once per actor.
     */
    public boolean extraSpawned = false;
    /**
     * Set by updateBehavior when this actor lies left of game.player (dx < 0); setState and
     * triggerEvent read it to choose a direction.
     */
    private boolean facingLeft = false;
    // Must match the entries decoded by the splash screen, or the methods below do nothing.
    public static int validationA = 31374;
    public static int validationB = 61155;

    public PlayerCharacter(BonksGameCanvas game) {
        super(game);
    }

    /**
     * Returns 2 when the check value matches, 0 otherwise.
     */
    public final byte reset() {
        if (PlayerCharacter.validationB != EncryptedSplashCanvas.keyTable[19]) {
            return 0;
        }
        return 2;
    }

    public final int getAnimIndex() {
        if (PlayerCharacter.validationB != EncryptedSplashCanvas.keyTable[19]) {
            return 0;
        }
        // Example: mode 3 with animState 1 gives 3 * 4 + 1 = 13; any animState above 2 uses row 2,
        // column 0, which gives 8.
        int index = (this.animState > 2 ? 2 : this.mode) * 4 + (this.animState > 2 ? 0 : this.animState);
        // States 10 and 12, and modes 12 and 13, take the first frame of the mode's own row
        // instead; mode 5 in state 10 gives 20.
        if (this.animState == 10 || this.animState == 12 || this.mode == 12 || this.mode == 13) {
            index = this.mode * 4 + 0;
        }
        return index;
    }

    public final void finishState() {
        if (PlayerCharacter.validationA != EncryptedSplashCanvas.keyTable[18]) {
            return;
        }
        switch (this.animState) {
            case 2: {
                this.setState((byte)0);
            }
        }
        // Mode 14 is set by updateBehavior when state 6 ends; animState 99 then stops
        // updateBehavior from running any further logic.
        if (this.mode == 14) {
            BonksGameCanvas.addScore(100);
            this.game.playSound((byte)9);
            this.animState = 99;
        }
    }

    private void setState(byte state) {
        if (PlayerCharacter.validationA != EncryptedSplashCanvas.keyTable[18]) {
            return;
        }
        // Cases that break out of this label skip the launch block and only store state as
        // animState; case 4, and case 10 at the penalty limit, break from the switch instead and
        // run the launch block.
        stateChange : {
            // Every state except 2 leaves waiting set to true.
            this.waiting = true;
            switch (state) {
                case 2: {
                    this.waiting = false;
                    if (this.mode == 5) break stateChange;
                    this.prevFrameType = -1;
                    this.resetMovement();
                    break stateChange;
                }
                case 4: {
                    break;
                }
                case 10: {
                    int slot;
                    Actor shot;
                    this.cooldown = 6;
                    this.prevFrameType = this.facingLeft ? (byte)0 : (byte)1;
                    // The unary minus binds before the shift, so this is -(maxFall * 2): an upward
                    // start at twice maxFall.
                    this.velocityY = -this.maxFall << 1;
                    this.drag = 0;
                    this.grounded = true;
                    // Mode 13 also changes speed and then falls into mode 12, where state is reset
                    // to the current animState, so these modes keep their state while counting one
                    // collection.
                    switch (this.mode) {
                        case 13: {
                            this.maxSpeed = this.maxFall;
                            this.accelRate = 65536;
                        }
                        // falls through
                        case 12: {
                            state = this.animState;
                            BonksGameCanvas.collectedCount++;
                        }
                    }
                    // When findHazardSlot gives a free slot, a 10 by 10 shot in mode 13 is placed
                    // at this actor's position.
                    if ((slot = this.game.findHazardSlot()) != -1) {
                        shot = this.game.shots[slot];
                        shot.reset();
                        shot.posX = this.posX;
                        shot.posY = this.posY;
                        shot.width = 10;
                        shot.height = 10;
                        shot.mode = 13;
                        shot.currentSpeed = 0;
                        shot.attachGame(this.game);
                    }
                    // At the limit, state 4 is taken and the launch block below runs; with
                    // retryLimit 2, two contacts that add 1 each are enough.
                    if (this.penalty >= this.retryLimit) {
                        state = 4;
                        break;
                    }
                    break stateChange;
                }
                case 12: {
                    this.resetMovement();
                    break stateChange;
                }
                // Entering 0 from another state also stops horizontal movement; re-entering 0
                // keeps the current speed.
                case 0: {
                    this.prevFrameType = this.facing;
                    if (this.animState == state) break stateChange;
                    this.currentSpeed = 0;
                    break stateChange;
                }
                default: {
                    break stateChange;
                }
            }
            {
                Actor shot;
                int slot;
                // A maxFall of 0 is replaced by 262144, which is 4 in the 16.16 units used for
                // positions, so the launch still goes upward.
                if (this.maxFall == 0) {
                    this.maxFall = 262144;
                }
                this.velocityY = -this.maxFall << 1;
                this.drag = 0;
                this.currentSpeed = this.maxSpeed;
                this.prevFrameType = this.facingLeft ? (byte)0 : (byte)1;
                // Only when randomInt(3) returns 1 and no extra shot has been tried yet: a shot in
                // mode 8 takes this actor's direction and twice its speeds.
                if (!this.extraSpawned && BonksGameCanvas.randomInt(3) == 1) {
                    slot = this.game.findHazardSlot();
                    if (slot != -1) {
                        shot = this.game.shots[slot];
                        shot.create();
                        shot.posX = this.posX;
                        shot.posY = this.posY;
                        shot.mode = 8;
                        shot.facing = this.prevFrameType;
                        shot.maxFall = this.maxFall << 1;
                        shot.maxSpeed = this.maxSpeed << 1;
                        shot.drag = 0;
                        shot.accelRate = 65536;
                        shot.velocityY = -shot.maxFall;
                        shot.direction = this.prevFrameType;
                    }
                    this.extraSpawned = true;
                }
                BonksGameCanvas.addScore(10);
                // Mode 7 ends in state 99, the same value updateBehavior treats as finished.
                if (this.mode != 7) break stateChange;
                this.animState = 99;
                state = this.animState;
            }
        }
        // Reached by every path; case 10 without the limit and the earlier cases store the state
        // they chose here.
        this.animState = state;
    }

    private void toggleDirection() {
        if (PlayerCharacter.validationB != EncryptedSplashCanvas.keyTable[19]) {
            return;
        }
        // facing and prevFrameType both become the flipped value, so steering in updateBehavior
        // follows the turn.
        this.facing = this.facing == 0 ? (byte)1 : 0;
        this.prevFrameType = this.facing;
    }

    public final void updateBehavior() {
        if (PlayerCharacter.validationB != EncryptedSplashCanvas.keyTable[19]) {
            return;
        }
        // State 99 and mode 14 mark an actor that updateBehavior no longer moves or checks.
        if (this.animState == 99) {
            return;
        }
        if (this.mode == 14) {
            return;
        }
        // While game.player's freezeTimer runs, actors in the knocked states keep their physics;
        // any other actor goes to state 12 and stops steering, and it returns to 0 when the timer
        // ends.
        if (this.game.player.freezeTimer != 0) {
            switch (this.animState) {
                case 4: 
                case 6: 
                case 10: 
                case 12: {
                    this.applyPhysics();
                    break;
                }
                default: {
                    this.setState((byte)12);
                    this.prevFrameType = -1;
                    break;
                }
            }
        } else {
            switch (this.prevFrameType) {
                case 0: 
                case 1: {
                    this.direction = this.prevFrameType;
                    // Accelerates by 10000 per tick until accelRate is at least half of maxSpeed.
                    // Example: maxSpeed 65536 gives a cap of 32768, so 30000 rises to 40000 and
                    // then stays. Without a direction it slows by 10000 per tick and resets
                    // movement once accelRate is 0 or less.
                    if (this.accelRate >= this.maxSpeed >> 1) break;
                    this.accelRate += 10000;
                    break;
                }
                default: {
                    if (this.accelRate > 0) {
                        this.accelRate -= 10000;
                        break;
                    }
                    this.resetMovement();
                }
            }
            this.applyPhysics();
        }
        switch (this.mode) {
            case 9: {
                break;
            }
            case 12: 
            case 13: {
                // Modes 12 and 13 fall without collision and end once below the last tile row, as
                // 16-pixel rows are shifted into 16.16 units. Example: 10 rows gives a limit of
                // 144 << 16.
                if (this.posY > (this.tileMap.rowCount - 1) * 16 << 16) {
                    this.animState = 99;
                    return;
                }
                this.grounded = true;
                break;
            }
            default: {
                // Collision flags: 4 combined with 2 when moving up or 1 otherwise. A true result
                // turns the actor around, and so do more than one bump while in state 0, except in
                // modes 5, 7, 8 and 11.
                if (this.moveAndCollide(4 | (this.velocityY < 0 ? 2 : 1))) {
                    this.toggleDirection();
                } else if (this.bumps > 1 && this.animState == 0) {
                    switch (this.mode) {
                        case 5: 
                        case 7: 
                        case 8: 
                        case 11: {
                            break;
                        }
                        default: {
                            this.toggleDirection();
                        }
                    }
                }
                // Checked on ticks where the grounded flag is false and vertical speed is 0: mode
                // 7 always hops at twice maxFall, modes 5 and 10 hop when randomInt(40) returns 0,
                // and mode 5 never hops while game.player is in state 36.
                if (!this.grounded && this.velocityY == 0) {
                    switch (this.mode) {
                        case 5: {
                            if (this.game.player.animState == 36) {
                                this.resetMovement();
                            }
                            if (this.game.player.animState == 36) break;
                            if (BonksGameCanvas.randomInt(40) != 0) break;
                            this.setState((byte)2);
                            this.velocityY = -this.maxFall;
                            this.grounded = true;
                            this.drag = 0;
                            break;
                        }
                        case 7: {
                            this.velocityY = -this.maxFall << 1;
                            this.frameCounter = 0;
                            this.grounded = true;
                            this.waiting = false;
                            this.drag = 0;
                            break;
                        }
                        case 10: {
                            if (BonksGameCanvas.randomInt(40) != 0) break;
                            this.resetMovement();
                            this.setState((byte)2);
                            this.velocityY = -this.maxFall;
                            this.grounded = true;
                            this.drag = 0;
                            break;
                        }
                    }
                }
                if (this.mode == 7 && this.animState == 0) {
                    this.waiting = false;
                }
                break;
            }
        }
        // Knock sequence: 4 moves to 6 while grounded is true, 6 turns into mode 14 once grounded
        // clears, 10 returns to 0 when grounded clears, and 12 returns to 0 when the freeze ends.
        switch (this.animState) {
            case 4: {
                if (!this.grounded) break;
                this.setState((byte)6);
                break;
            }
            case 6: {
                if (this.grounded) break;
                this.mode = 14;
                this.waiting = false;
                this.animState = 0;
                this.prevFrameType = -1;
                this.frameCounter = 0;
                this.resetMovement();
                this.stopMoving();
                return;
            }
            case 10: {
                if (this.grounded) break;
                this.setState((byte)0);
                break;
            }
            case 12: {
                if (this.game.player.freezeTimer != 0) break;
                this.setState((byte)0);
            }
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // Contact is tested only in state 0, or in 6, 10 and 12 once cooldown is 0 and the actor
        // is not rising, or is in mode 12.
        switch (this.animState) {
            case 0: {
                break;
            }
            case 6: 
            case 10: 
            case 12: {
                if (this.cooldown == 0 && (this.velocityY >= 0 || this.mode == 12)) {
                    break;
                }
                return;
            }
            default: {
                return;
            }
        }
        int dx = this.posX - this.game.player.posX;
        // dy adds the height difference so that the bottom edges are compared; mode 9 uses a fixed
        // height of 16.
        int dy = this.posY - this.game.player.posY + (this.game.player.height - (this.mode == 9 ? 16 : this.height) << 16);
        // From its second frame, game.player's action 8 shifts its reference point half its width
        // (width << 15) toward its facing.
        if (this.game.player.animState == 8 && this.game.player.frameCounter > 1) {
            switch (this.game.player.facing) {
                case 0: {
                    dx += this.game.player.width << 15;
                    break;
                }
                case 1: {
                    dx -= this.game.player.width << 15;
                }
            }
        }
        boolean left = dx < 0;
        boolean above = dy < 0;
        this.facingLeft = left;
        // Box overlap test in 16.16 units: the reach is the width of whichever box lies on the
        // left and the height of whichever lies above. Example: width 16, player width 12, dx =
        // -10 << 16 gives left, a reach of 16 << 16, and an overlap in x.
        int reachX = left ? this.width : this.game.player.width;
        reachX <<= 16;
        int reachY = above ? this.height : this.game.player.height;
        reachY <<= 16;
        int distX = dx < 0 ? -dx : dx;
        int distY = dy < 0 ? -dy : dy;
        // Mode 8 turns to face 1 when it lies left of game.player, and 0 otherwise, once more than
        // four reaches away.
        if (this.mode == 8 && distX > 4 * reachX) {
            this.facing = left ? (byte)1 : 0;
            this.prevFrameType = this.facing;
        }
        if (distY > reachY) {
            return;
        }
        if (distX < reachX) {
            // At powerLevel 2, contact knocks this actor with a penalty of 2, unless mode is 4 or
            // it sits in state 6 while game.player is not in state 10 or 12.
            if (this.game.player.powerLevel == 2) {
                if (this.animState == 6 && this.game.player.animState != 10 && this.game.player.animState != 12 || this.mode == 4) return;
                if (this.penalty < 100) {
                    this.penalty = (byte)(this.penalty + 2);
                }
                this.setState((byte)10);
                return;
            }
            if (this.mode == 4 || this.mode == 9) {
                this.triggerEvent();
                return;
            }
            if (this.mode == 11) {
                if (!this.game.player.isGrabbing) {
                    // Centres this actor on game.player: half the width difference, in 16.16
                    // units.
                    this.grabOffset = -(this.width - this.game.player.width << 15);
                    this.game.player.startGrab(this);
                }
                return;
            }
            switch (this.game.player.animState) {
                case 8: {
                    // During action 8, facing 1 with this actor on the left, or 0 on the right,
                    // triggers the event; any other case counts a penalty and knocks the actor.
                    if (left && this.game.player.facing == 1 || !left && this.game.player.facing == 0) {
                        this.triggerEvent();
                        return;
                    }
                    if (this.penalty < 100) {
                        this.penalty = (byte)(this.penalty + 1);
                    }
                    if (this.animState == 6) return;
                    this.setState((byte)10);
                    return;
                }
                case 10: 
                case 12: {
                    // Contact during player states 10 and 12 counts only when the vertical
                    // distance is more than half the vertical reach.
                    if (distY <= reachY >> 1) return;
                    if (above) {
                        if (this.penalty < 100) {
                            this.penalty = (byte)(this.penalty + 1);
                        }
                        this.setState((byte)10);
                    } else {
                        this.triggerEvent();
                    }
                    return;
                }
                // Action 18 knocks both actors: this one goes to state 10 with a penalty of 2 and
                // game.player to action 10.
                case 18: {
                    if (this.animState == 6) return;
                    if (this.penalty < 100) {
                        this.penalty = (byte)(this.penalty + 2);
                    }
                    this.setState((byte)10);
                    this.game.player.setAction((byte)10);
                    return;
                }
                default: {
                    if (this.animState == 6 || this.animState == 12 || this.game.player.invulnTimer != 0) {
                        return;
                    }
                    switch (this.mode) {
                        case 5: {
                            if (this.game.player.isGrabbing) {
                                return;
                            }
                            // Mode 5 grabs game.player only when facing toward it; it drops
                            // game.player's power and stun, sets action 36 and pauses the game for
                            // 8 through pauseTimer. Otherwise it falls through to triggerEvent.
                            if (this.game.player.invulnTimer == 0 && (this.facing == 0 && !left || this.facing == 1 && left)) {
                                this.game.player.powerLevel = (byte)0;
                                this.game.player.stunTimer = 0;
                                this.game.player.setAction((byte)36);
                                this.grabOffset = (left ? -this.width : 12) << 16;
                                this.game.player.startGrab(this);
                                BonksGameCanvas.pauseTimer = 8;
                                return;
                            }
                            break;
                        }
                        case 0: 
                        case 6: {
                            this.setState((byte)2);
                            break;
                        }
                        // Modes 12 and 13 trigger the event and then end themselves with state 99.
                        case 12: 
                        case 13: {
                            this.triggerEvent();
                            this.animState = 99;
                            return;
                        }
                    }
                    this.triggerEvent();
                    return;
                }
            }
        }
        // Without overlap, only actors between three and four reaches away with grounded false
        // react: modes 0 and 5 turn toward game.player, and mode 6 also hops when randomInt(8)
        // returns 0.
        if (distX < 3 * reachX) {
            return;
        }
        if (distX >= 4 * reachX) return;
        if (this.grounded) return;
        switch (this.mode) {
            case 0: 
            case 5: {
                if (this.prevFrameType == (left ? (byte)1 : 0)) return;
                this.toggleDirection();
                break;
            }
            case 6: {
                if (this.prevFrameType != (left ? (byte)1 : 0)) {
                    this.toggleDirection();
                }
                if (BonksGameCanvas.randomInt(8) != 0) return;
                this.setState((byte)2);
                return;
            }
        }
    }

    private void triggerEvent() {
        if (PlayerCharacter.validationB != EncryptedSplashCanvas.keyTable[19]) {
            return;
        }
        // No effect while game.player is already in action 28 or invulnerable, or while this actor
        // is in state 6.
        if (this.game.player.animState == 28 || this.game.player.invulnTimer != 0) {
            return;
        }
        if (this.animState == 6) {
            return;
        }
        this.game.player.currentSpeed = this.game.player.maxSpeed;
        // game.player is sent at full speed with direction 1 when this actor lay left of it at the
        // last contact check, and 0 otherwise.
        this.game.player.direction = this.facingLeft ? (byte)1 : 0;
        this.game.player.setAction((byte)28);
    }
}
