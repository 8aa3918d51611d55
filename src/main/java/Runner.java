/*
 * The player's Actor. Each update call advances one tick: it counts down timers, decays the power
 * mode, and moves either by the actor's own physics or by following a target Actor. It also turns
 * walking input into speed and skids, spawns bonus actors while jump is held, clamps x to the
 * level and handles a reached exit. setState checks and applies most state changes along with
 * looping, drag and per-state effects. endAction maps the current state to the next one, and
 * adjustHealth steps the heart counters. Results are shared through static BonksGameCanvas fields
 * such as cameraDirty, levelEnding and nextState.
 */
import javax.microedition.lcdui.Graphics;

public final class Runner extends Actor {
   /**
    * Fixed-point x of each of the eight mode-2 particles; update drifts it and paint turns it into
    * screen pixels with >> 16.
    */
   private int[] slotX   = null;
   /**
    * Age of each particle in 16.16 units; it sets both how high the particle has risen and which
    * strip cell is drawn.
    */
   private int[] slotTimer = null;

   public byte hearts    = 0;
   public byte extraLives    = 0;
   public byte heartFill     = 0;
   /**
    * Power level 0 to 2. endAction adds pendingMode and caps it at 2, update lowers it one level
    * whenever modeTimer reaches 0, and level 2 shows the particles.
    */
   public byte mode          = 0;
   public byte pendingMode   = 0;
   public short modeTimer    = 0;
   /**
    * Counted down in paint, not update. In state 36, contact damage waits for it to reach 0, and
    * state 28 sets it to 60.
    */
   public byte hitTimer      = 0;
   public byte maxHearts      = 2;
   public byte maxExtraLives = 3;

   private int distance    = 0;
   public byte invulnTimer = 0;
   /**
    * The heading from the previous walking tick, or -1 after a reset; it is used to spot a
    * reversal.
    */
   private byte lastDir    = -1;

   public boolean jumpHeld   = false;
   public boolean following  = false;
   public Actor target       = null;

   /**
    * Amount taken off walkAccel each tick during a skid, fixed when state 6 is entered.
    */
   private int brakeForce = 0;
   private byte spawnTimer = 0;
   /**
    * 409600 is 6.25 in 16.16, so dividing a particle's age by it gives the strip cell. Example:
    * age 819200 gives cell 2.
    */
   private int scale = 0;

   /**
    * Raised by setState(10) and cleared whenever the state actually changes, so it only builds up
    * over repeated setState(10) calls made while already in state 10.
    */
   public byte streak    = 0;
   public byte maxStreak = 8;

   /**
    * Direction of the state-40 travel in onFrame: 0 moves left, 1 right, and other values leave x
    * alone.
    */
   public byte turnDir = -1;
   private boolean flipped  = false;
   /**
    * Walking momentum, counted up to 250 in state 4. Above 125 it allows a skid, and setState(6)
    * turns it into brakeForce.
    */
   public short momentum    = 0;
   public byte pushDirection = 0;
   public boolean onSpecialTile = false;
   /**
    * Slot of "/b16" in world.images, or -1 when it must be loaded again; update sets -1 whenever
    * the mode drops.
    */
   private byte imageIndex  = -1;

   public Runner(BonksGameCanvas canvas) {
      super(canvas);
      this.typeId = 99;
      // Event 0 matches no case in adjustHealth, so this call changes nothing.
      this.adjustHealth((byte)0);
      this.slotX = new int[8];
      this.slotTimer = new int[8];
      this.scale = 409600;
   }

   /**
    * Returns the runner to state 2 with no motion, mode or follow target, and drops its images.
    * hearts, heartFill and the life counters are kept.
    */
   public final void resetToStanding() {
      this.hitTimer = 0;
      this.invulnTimer = 0;
      this.following = false;
      this.target = null;
      // Assigning state directly skips setState, whose guard refuses to leave states 22 and 30 for
      // most targets.
      this.state = 2;
      this.heading = -1;
      this.pendingDir = -1;
      this.lastDir = -1;
      this.momentum = 0;
      this.mode = 0;
      this.modeTimer = 0;
      this.clearHorizontal();
      this.clearVertical();
      this.unloadImages();
      this.imageIndex = -1;
   }

   public final byte reset() {
      return (byte)1;
   }

   public final void paint(Graphics graphics) {
      super.paint(graphics);
      if(this.hitTimer > 0) {
         --this.hitTimer;
      }

      // In mode 2, eight small particles rise around the runner
      if(this.mode == 2) {
         // Loaded lazily, so the image is fetched again after update or resetToStanding clears the
         // index.
         if(this.imageIndex == -1) {
            this.imageIndex = this.world.loadImage("/b16");
         }

         int frame = 0;
         int drawX = 0;

         int drawY = 0;

         for(byte slot = 0; slot < 8; ++slot) {
            drawX = this.slotX[slot] - this.level.scrollX >> 16;
            // Height grows with the slot timer, so each particle climbs as it ages. scrollY is
            // added here, while scrollX is subtracted above.
            drawY = 16 + (this.posY - this.slotTimer[slot] >> 16) - this.height + this.level.scrollY;
            frame = this.slotTimer[slot] / this.scale;
            // The 10x10 clip shows one cell of the strip, and shifting left by frame * 10 picks
            // cell 0..4.
            graphics.setClip(drawX, drawY, 10, 10);
            ImageHelper.drawImage(graphics, this.world.images[this.imageIndex], drawX - frame * 10, drawY, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   public final void update() {
      if(this.mode == 2) {
         for(int slot = 0; slot < 8; ++slot) {
            switch(this.heading) {
            case 0:
            case 1:
               break;
            default:
               // Unless heading is 0 or 1, each particle drifts one pixel (65536) a tick toward
               // the runner's x. A particle already at posX moves right.
               this.slotX[slot] = this.slotX[slot] > this.posX?this.slotX[slot] - 65536:this.slotX[slot] + 65536;
            }

            // A particle that has risen far enough restarts near the runner
            if(this.slotTimer[slot] > 1638400) {
               this.slotTimer[slot] = BonksGameCanvas.randomInt(8) << 16;
               this.slotX[slot] = this.posX + (BonksGameCanvas.randomInt(10) << 16);
            } else {
               // Each tick adds 4 px (262144). From age 0, a particle restarts on the eighth tick,
               // once its age of 1835008 passes 1638400 (25 px).
               this.slotTimer[slot] += 262144;
            }
         }
      }

      // In state 40, onFrame drives the movement, so timers, input and physics are all skipped.
      if(this.state == 40) {
         return;
      }

      // When modeTimer runs out, the mode drops one level and any level left gets another 200
      // ticks, so mode 2 becomes 1 and then 0. Clearing imageIndex makes paint reload its image.
      if(this.mode != 0 && this.modeTimer == 0) {
         --this.mode;
         if(this.mode != 0) {
            this.modeTimer = 200;
         }

         this.imageIndex = -1;
      }

      if(this.modeTimer > 0) {
         --this.modeTimer;
      }

      if(this.invulnTimer > 0) {
         --this.invulnTimer;
      }

      // integrate is skipped while following, because the position is then copied from the target.
      if(!this.following) {
         this.integrate();
      }

      if(this.following) {
         if(this.target == null || this.target.state == 99) {
            this.following = false;
         } else if(this.state == 36) {
            // The runner is held left of the target by its own width when the target faces 0, or
            // right of it by the target's width otherwise.
            this.posX = this.target.posX - ((this.target.facing == 0?this.width:-this.target.width) << 16);
            this.posY = this.target.posY;
            this.facing = this.target.facing;
            BonksGameCanvas.cameraDirty = true;
            // Every 60 ticks of contact costs health. If that enters state 30, the runner is
            // dropped at the target's x and the mashes left are zeroed.
            if(this.hitTimer == 0) {
               this.adjustHealth((byte)2);
               if(this.state == 30) {
                  this.posX = this.target.posX;
                  this.following = false;
                  BonksGameCanvas.mashesLeft = 0;
               }

               this.hitTimer = 60;
            }

            // Returning here skips walking, move, bonus spawning, clamping and exit handling for
            // this tick.
            return;
         } else {
            // Otherwise the runner rides on top of the target, offset by its rideOffset. A negative
            // fallSpeed lifts it off and ends following.
            this.posX = this.target.posX - this.target.rideOffset;
            this.posY = this.target.posY - (this.target.height << 16);
            if(this.fallSpeed < 0) {
               this.posY += this.fallSpeed;
               // While rising, fallSpeed gains 65536 minus drag each tick and is kept no lower
               // than -maxFallSpeed.
               this.fallSpeed += 65536 - this.drag;
               if(this.fallSpeed < -this.maxFallSpeed) {
                  this.fallSpeed = -this.maxFallSpeed;
               }

               this.following = false;
            } else if(this.state != 48 && this.state != 8) {
               this.state = 2;
            }
         }
      } else {
         // pendingDir 0 walks left and 1 walks right; other values mean no walking input this
         // tick.
         switch(this.pendingDir) {
         case 0:
         case 1:
            this.heading = this.pendingDir;
            if(this.walkAccel < this.maxWalkSpeed >> 1) {
               this.walkAccel += 20000;
            }

            // With a mode active, the runner is also moved here at up to 1.3 times maxWalkSpeed.
            // For maxWalkSpeed 100000 the cap is 130000 a tick.
            if(this.mode != 0) {
               this.walkSpeed += this.walkAccel;
               if(this.walkSpeed > this.maxWalkSpeed * 13 / 10) {
                  this.walkSpeed = this.maxWalkSpeed * 13 / 10;
               }

               switch(this.heading) {
               case 0:
                  this.posX -= this.walkSpeed;
                  break;
               case 1:
                  this.posX += this.walkSpeed;
               }
            }

            if(this.state == 4) {
               if(this.momentum < 0) {
                  this.momentum = 0;
               } else if(this.momentum < 250) {
                  ++this.momentum;
               }
            }

            // Reversing direction at speed while the jump key is held starts a skid
            if(this.jumpHeld && this.lastDir != this.heading && this.lastDir != -1 && this.momentum > 125) {
               // Restoring the old heading makes the skid slide the way the runner was moving.
               this.heading = this.lastDir;
               this.setState((byte)6);
            }

            this.lastDir = this.heading;
            break;
         default:
            // With no direction, leftover walkAccel decides the case. Holding jump turns a walk
            // into a skid and shortens the skid by brakeForce each tick. Releasing jump ends the
            // walk, or returns a skid to walking.
            if(this.walkAccel > 0) {
               if(this.jumpHeld) {
                  if(this.state == 4) {
                     this.setState((byte)6);
                  } else if(this.state == 6) {
                     this.walkAccel -= this.brakeForce;
                  }
               } else if(this.state == 4) {
                  this.clearHorizontal();
               } else if(this.state == 6) {
                  this.setState((byte)4);
               }
            } else {
               this.clearHorizontal();
               if(this.state == 4 || this.state == 6) {
                  this.setState((byte)2);
               }
            }
         }
      }

      // Flags for move: 0 while following, 2 while rising (negative fallSpeed) and 1 otherwise,
      // always with 4 added.
      byte moveFlags = !this.following?(this.fallSpeed < 0?(byte)2:(byte)1):0;
      if(this.move(moveFlags | 4)) {
         // When move reports true, states 12 and 14 with a nonzero adjacentCount switch to 42, and
         // walking input is dropped.
         if(this.adjacentCount != 0 && (this.state == 12 || this.state == 14)) {
            this.setState((byte)42);
         }

         this.pendingDir = -1;
      }

      if(this.jumpHeld) {
         // A spawn happens on the first held tick and then every 100 ticks. The timer restarts
         // even when findFreeBonusSlot returns -1.
         if(this.spawnTimer == 0) {
            this.spawnTimer = 100;
            int slot;
            if((slot = this.world.findFreeBonusSlot()) != -1) {
               // A pooled bonus actor is reset in full: type 9, state 0, placed from the level's
               // scroll values, heading 1 at top speed and marked grounded.
               Actor bonus = this.world.bonusSlots[slot];
               bonus.loadImages();
               bonus.typeId = 9;
               bonus.state = 0;
               bonus.posX = this.level.scrollX;
               bonus.posY = -this.level.scrollY;
               bonus.walkAccel = 65536;
               bonus.maxWalkSpeed = 100536;
               bonus.walkSpeed = bonus.maxWalkSpeed;
               bonus.maxFallSpeed = 201072;
               bonus.fallSpeed = 0;
               bonus.heading = 1;
               bonus.facing = 1;
               bonus.pendingDir = 1;
               bonus.grounded = true;
               bonus.animate();
            }
         }
      } else {
         // Releasing jump clears the timer, so the next press spawns at once.
         this.spawnTimer = 0;
      }

      if(this.spawnTimer > 0) {
         --this.spawnTimer;
      }

      // x is clamped to 0..(colCount - 1) * 16 px in fixed point; colCount 20 gives 304 << 16.
      // Reaching the right edge also ends following.
      if(this.posX < 0) {
         this.posX = 0;
      } else if(this.posX > (this.level.colCount - 1) * 16 << 16) {
         this.following = false;
         this.posX = (this.level.colCount - 1) * 16 << 16;
      }

      BonksGameCanvas.cameraDirty = true;
      // After moving, 2, 4 and 12 become 14 when grounded. 8, 20, 30, 32 and 40 stop horizontal
      // motion, and vertical motion too when airborne. 10 becomes 12 once fallSpeed is no longer
      // negative. 18 becomes 20 and 46 becomes 2 once airborne. 22, 24, 34 and 42 stop both.
      switch(this.state) {
      case 2:
      case 4:
      case 12:
         if(this.grounded) {
            this.setState((byte)14);
         }
         break;
      case 8:
      case 20:
      case 30:
      case 32:
      case 40:
         if(!this.grounded) {
            this.clearVertical();
         }

         this.clearHorizontal();
         break;
      case 10:
         if(this.fallSpeed >= 0) {
            this.setState((byte)12);
         }
         break;
      case 18:
         if(!this.grounded) {
            this.setState((byte)20);
         }
         break;
      case 22:
      case 24:
         this.clearVertical();
         this.clearHorizontal();
         break;
      case 34:
      case 42:
         this.clearHorizontal();
         this.clearVertical();
         break;
      case 46:
         if(!this.grounded) {
            this.setState((byte)2);
         }
      }

      // Walking input is used up here; an exit below may set pendingDir again for the next tick.
      this.pendingDir = -1;
      // A reached exit walks the runner right (1) or left (2), or lets it fall (3), until it
      // reaches that level edge. Types 4 and 5 finish at once.
      if(BonksGameCanvas.exitReached) {
         boolean finished = false;
         switch(BonksGameCanvas.exitType) {
         case 1:
            finished = this.posX >= (this.level.colCount - 1) * 16 << 16;
            this.pendingDir = 1;
            this.facing = this.pendingDir;
            this.state = 4;
            break;
         case 2:
            finished = this.posX <= 0;
            this.pendingDir = 0;
            this.facing = this.pendingDir;
            this.state = 4;
            break;
         case 3:
            finished = this.posY >= (this.level.rowCount - 1) * 16 << 16;
            this.pendingDir = -1;
            this.state = 14;
            break;
         case 4:
         case 5:
            finished = true;
            this.pendingDir = -1;
         }

         if(finished) {
            // Type 5 goes to state 17. Every other exit costs a life and goes to state 7, or to 27
            // with story set to the world for stage 1 of worlds 2 to 5.
            if(BonksGameCanvas.exitType == 5) {
               BonksGameCanvas.nextState = 17;
               BonksGameCanvas.stateReady = false;
            } else {
               BonksGameCanvas.nextState = 7;
               BonksGameCanvas.currentState = 6;
               BonksGameCanvas.stateReady = false;
               --BonksGameCanvas.lives;
               if(BonksGameCanvas.worldId == 2 && BonksGameCanvas.stageId == 1) {
                  BonksGameCanvas.nextState = 27;
                  this.world.story = 2;
               } else if(BonksGameCanvas.worldId == 3 && BonksGameCanvas.stageId == 1) {
                  BonksGameCanvas.nextState = 27;
                  this.world.story = 3;
               } else if(BonksGameCanvas.worldId == 4 && BonksGameCanvas.stageId == 1) {
                  BonksGameCanvas.nextState = 27;
                  this.world.story = 4;
               } else {
                  // Only stage 1 of worlds 2 to 5 leads to state 27; any other world and stage
                  // keeps nextState 7.
                  if(BonksGameCanvas.worldId != 5 || BonksGameCanvas.stageId != 1) {
                     return;
                  }

                  BonksGameCanvas.nextState = 27;
                  this.world.story = 5;
               }
            }
         }
      }

   }

   /**
    * Attaches the runner to actor and stops its motion. From then on, update places it beside or
    * on top of actor each tick until following ends.
    */
   public final void follow(Actor actor) {
      this.following = true;
      this.grounded = false;
      this.clearHorizontal();
      this.clearVertical();
      this.target = actor;
   }

   public final void onFrame() {
      if(this.state != 40) {
         return;
      }

      // 3145728 is 48 px in 16.16. frameCount must be nonzero; with 12 frames each step is 262144,
      // or 4 px.
      int totalDistance = 3145728;
      int step = totalDistance / this.frameCount;
      // Turn around once half the distance has been covered
      if(!this.flipped && this.distance > totalDistance >> 1) {
         this.facing = this.facing == 0?(byte)1:(byte)0;
         this.flipped = true;
      }

      switch(this.turnDir) {
      case 0:
         this.posX -= step;
         break;
      case 1:
         this.posX += step;
      }

      this.distance += step;
      // After the full distance, the animation restarts at frame 0 in state 34.
      if(this.distance >= totalDistance) {
         this.frameIndex = 0;
         this.setState((byte)34);
      }

      BonksGameCanvas.cameraDirty = true;
   }

   public final void setState(byte newState) {
      // drag is cleared even when the guard below refuses the change.
      this.drag = 0;
      // From state 22 only 24 is accepted, and from 30 only 32; any other request returns and
      // leaves state unchanged.
      switch(this.state) {
      case 22:
         if(newState == 24) {
            break;
         }

         return;
      case 30:
         if(newState == 32) {
            break;
         }

         return;
      }

      switch(newState) {
      case 2:
         this.clearVertical();
         if(this.walkSpeed > 0) {
            newState = 4;
         }

         this.looping = true;
         break;
      case 6:
         // Raising momentum to at least 4 makes momentum >> 1 at least 2, so the division never
         // divides by zero. Example: walkAccel 50000 and momentum 125 give brakeForce 50000 / 62 =
         // 806.
         if(this.momentum < 4) {
            this.momentum = 4;
         }

         this.brakeForce = this.walkAccel / (this.momentum >> 1);
         this.momentum = 0;
         this.looping = true;
         break;
      case 8:
         this.looping = false;
         SoundManager.playTrack((byte)5);
         break;
      case 10:
         // A new upward launch is given only while streak is below maxStreak; beyond that, the
         // state still becomes 10 but with no jump speed.
         if(this.streak < this.maxStreak) {
            ++this.streak;
            this.fallSpeed = -this.maxFallSpeed;
         }

         this.looping = false;
         break;
      case 12:
      case 14:
      case 18:
      case 30:
      case 32:
         this.looping = false;
         break;
      case 16:
      case 48:
         this.clearVertical();
         this.looping = false;
         break;
      case 20:
         // With a mode active, entering 20 shakes the screen for 4 frames and gives 120 ticks of
         // invulnTimer.
         if(this.mode != 0) {
            BonksGameCanvas.shakeFrames = 4;
            this.invulnTimer = 120;
         }

         this.looping = false;
         SoundManager.playTrack((byte)5);
         break;
      case 22:
      case 24:
         // levelEnding is raised for 22 and 24 and cleared by endAction when 24 ends.
         BonksGameCanvas.levelEnding = true;
         this.looping = false;
         this.pendingDir = -1;
         break;
      case 28:
         this.looping = false;
         // The runner bounces up and starts 60 hit ticks. With a mode active, zeroing modeTimer
         // makes update drop one mode level instead of costing health here.
         this.fallSpeed = -this.maxFallSpeed;
         this.hitTimer = 60;
         if(this.mode > 0) {
            this.modeTimer = 0;
            break;
         }

         byte previousState = this.state;
         this.adjustHealth((byte)2);
         // adjustHealth sets state 30 when an extra life is spent; adopting it keeps the final
         // assignment from overwriting it.
         if(this.state != previousState) {
            newState = this.state;
         }
         break;
      case 34:
         this.looping = false;
         break;
      case 40:
         // Clearing distance and flipped lets onFrame start a new 48 px travel.
         this.distance = 0;
         this.flipped = false;
         this.clearHorizontal();
         this.clearVertical();
         break;
      case 42:
         this.looping = false;
         break;
      case 46:
         this.drag = 40960;
         this.looping = false;
         break;
      default:
         this.looping = true;
         break;
      }

      // newState is tested after case 2 may have turned into 4. momentum therefore survives only a
      // request of 2 that stayed 2, since case 6 zeroes momentum itself.
      if(this.state != newState) {
         this.streak = 0;
         this.maxStreak = 8;
         if(newState != 6 && newState != 2) {
            this.momentum = 0;
         }
      }

      // The state is written last, so every check above sees the old state.
      this.state = newState;
   }

   /**
    * Event 1 raises heartFill to 2, then rolls into hearts (up to maxHearts) with heartFill 1:
    * (0,0) -> (0,1) -> (0,2) -> (1,1) -> (1,2). Event 2 steps back, event 3 raises maxHearts and
    * event 4 adds an extra life. Other values do nothing.
    */
   public final void adjustHealth(byte event) {
      switch(event) {
      case 1:
         if(this.heartFill < 2) {
            ++this.heartFill;
            return;
         }

         if(this.hearts < this.maxHearts) {
            ++this.hearts;
            this.heartFill = 1;
            return;
         }
         // At full health, with hearts at maxHearts and fill 2, event 1 changes nothing.
         break;
      case 2:
         // Example: from (1,1), event 2 gives (1,0), then (0,1), then (0,0), where an extra life
         // is spent if one is left.
         if(this.heartFill > 0) {
            --this.heartFill;
            // Reaching fill 0 at hearts 0 spends an extra life and sets state 30 directly,
            // bypassing setState. Without extra lives, nothing more happens.
            if(this.heartFill == 0 && this.hearts == 0 && this.extraLives > 0) {
               --this.extraLives;
               this.state = 30;
               this.clearHorizontal();
               this.looping = false;
               BonksGameCanvas.levelEnding = true;
               return;
            }
            break;
         } else {
            if(this.hearts > 0) {
               this.heartFill = 1;
               --this.hearts;
               return;
            }
            break;
         }
      case 3:
         boolean gained = false;
         if(this.hearts < this.maxHearts) {
            ++this.hearts;
            gained = true;
         }

         // maxHearts stops at 6. hearts gains at most one per event; if it was already at the
         // cap, it follows the raised cap.
         if(this.maxHearts < 6) {
            ++this.maxHearts;
            if(this.hearts < this.maxHearts && !gained) {
               ++this.hearts;
            }
         }
         break;
      case 4:
         ++this.extraLives;
         // maxExtraLives follows extraLives upward, so it records the highest count reached.
         if(this.maxExtraLives < this.extraLives) {
            ++this.maxExtraLives;
         }
      }

   }

   public final int getAnimKey() {
      return this.state - 2;
   }

   public final int getScreenX() {
      // Example: in state 8 past frame 1 with width 20, x is shifted 10 px right when facing 1,
      // and 10 px left otherwise.
      return (this.posX - this.level.scrollX >> 16) + (this.state == 8 && this.frameIndex > 1?(this.facing == 1?this.width >> 1:-(this.width >> 1)):0);
   }

   public final void endAction() {
      byte next = 2;

      switch(this.state) {
      // 10, 18 and 46 keep their state here; update's own checks move them on.
      case 10:
      case 18:
      case 46:
         return;
      case 12:
         next = 14;
         break;
      case 14:
         // 14 leads to 2 only while airborne. Horizontal motion is dropped when the held direction
         // differs from facing and jump is not held.
         if(!this.grounded) {
            if(this.pendingDir != this.facing && !this.jumpHeld) {
               this.clearHorizontal();
            }
            next = 2;
            break;
         }

         return;
      case 16:
         this.drag = 0;
         next = 18;
         break;
      case 22:
         next = 24;
         break;
      case 24:
         // Ending state 24 applies the pending mode: the particle image is loaded, mode rises by
         // pendingMode up to 2 with 200 ticks, and walking resumes in state 4.
         this.imageIndex = this.world.loadImage("/b16");
         BonksGameCanvas.levelEnding = false;
         this.mode += this.pendingMode;
         this.pendingMode = 0;
         if(this.mode > 2) {
            this.mode = 2;
         }

         this.modeTimer = 200;
         next = 4;
         break;
      case 30:
         next = 32;
         break;
      case 32:
         // In any world but 9, having no extra lives sends the canvas to state 8; the runner stays
         // in state 32 either way.
         if(BonksGameCanvas.worldId != 9 && this.extraLives == 0) {
            BonksGameCanvas.nextState = 8;
            BonksGameCanvas.stateReady = false;
            return;
         }

         return;
      case 34:
         next = 46;
         break;
      case 42:
         next = 34;
         break;
      case 48:
         next = 10;
         break;
      default:
         next = 2;
         break;
      }

      this.setState(next);
   }
}
