/*
 * Models one game object (the player, pickups, blocks, hazards or boss pieces) in 16.16
 * fixed-point world coordinates against a tile layer. The canvas drives it through update for
 * physics and contact with the player, animate to step frames, and paint to draw, while move
 * probes the tiles around the actor's box for collisions. Each animation entry in the canvas's
 * animSets packs a frame-data index and a duration, and the indexed long packs the draw offsets,
 * size and image slot. Images are loaded through the canvas by prefix plus slot number, and state
 * 99 makes update, paint and animate return early.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
   private static final int SET_PLAYER = 1;
   private static final int TYPE_BOMB = 7;
   private static final int TYPE_CARDBOARD_BLOCK = 8;
   private static final int TYPE_BREAKABLE_BLOCK_ROCK = 9;
   private static final int TYPE_DYNAMITE = 10;
   private static final int TYPE_MUSHROOM = 11;
   private static final int TYPE_BOSS_ROCK = 13;
   private static final int TYPE_BOSS = 15;
   private static final int TYPE_PLAYER = 99;
   private static final int STATE_GONE = 99;
   public int typeId;
   public int animSet = 0;	// animation set index
   /**
    * Type the actor changes into when endAction runs; -1 means none. update's default branch runs
    * physics only while typeId equals this value.
    */
   public int nextType = -1;
   public byte facing;
   public byte state;
   private byte[] imageIds;
   public byte prevState;
   public boolean grounded;
   public boolean looping = true;
   /**
    * Set by move: for non-players it counts, up to two, the cells below the next wall column whose
    * code is not 1, 6 or 7; for the player pushed against codes 5, 8 or 9 it becomes 1.
    */
   public byte adjacentCount;
   public int frameCount;
   /**
    * After animate, holds the low 16 bits of the current animation entry, which is the minimum
    * number of milliseconds before the next frame.
    */
   private int frameData;
   public int frameIndex;
   public int dataIndex;
   public byte pendingDir;
   private long lastTickTime;
   private short offsetX;
   private short offsetY;
   public byte width;
   public byte height;
   private byte imageSlot;
   /**
    * Position in 16.16 fixed point, so 40 px is stored as 40 << 16 = 2621440; speeds below use the
    * same scale per tick.
    */
   public int posX;
   public int posY;
   public int walkSpeed;
   public int fallSpeed;
   public int walkAccel;
   public int drag;
   /**
    * 1 moves right and 0 left in integrate; -1, set by clearHorizontal, makes move fall back to
    * facing.
    */
   public byte heading;
   public TileLayer level;
   public int maxWalkSpeed;
   public int maxFallSpeed;
   public int rideOffset;
   private String imagePrefix;
   private byte slotCount;
   /**
    * When set, bombs and dynamite are neither animated nor drawn, the boss rock draws its
    * eight-way burst, and a breakable rock skips the tall-sprite shift in paint.
    */
   private boolean airborne;
   public BonksGameCanvas world;
   /**
    * Dynamite fire cycle counter, stepping 0 to 60 and wrapping to 0.
    */
   private int tickCounter;
   /**
    * Set when the player lands on a type-0 actor; endAction reads it to decide whether the actor
    * changes type.
    */
   private boolean touched;

   /**
    * Rebinds the actor to canvas with the single image "/b16" in slot 0; release runs first so the
    * old world, level and image references are dropped.
    */
   public final void initSingleImage(BonksGameCanvas canvas) {
      this.release();
      this.world = canvas;
      this.imageIds = new byte[1];
      this.imageIds[0] = this.world.loadImage("/b16");
      this.airborne = true;
      this.state = 0;
   }

   /**
    * Because loadImages calls the overridable reset from here, a subclass's reset runs before that
    * subclass's own field initializers.
    */
   public Actor(BonksGameCanvas bonksCanvas) {
      this.frameCount = this.frameIndex = 0;
      this.pendingDir = -1;
      this.walkSpeed = this.fallSpeed = this.walkAccel = this.drag = 0;
      this.heading = 0;
      this.maxWalkSpeed = this.maxFallSpeed = 0;
      this.rideOffset = 0;
      this.level = null;
      this.imagePrefix = null;
      this.slotCount = 1;
      this.airborne = false;
      this.world = null;
      this.tickCounter = 0;
      this.touched = false;

      // world must be set before loadImages, which loads through it.
      this.world = bonksCanvas;
      this.loadImages();
   }

   public final void loadImages() {
      this.facing = 1;
      // reset is overridable. Its return value picks the animation data block, slot count,
      // animation set and image prefix.
      byte type = this.reset();
      this.world.loadAnimSet(type);
      // Types 0 to 3 fix the slot count; any other value keeps the slotCount that reset left,
      // which is 1 in the base reset.
      switch (type) {
         case 0:
            this.slotCount = 5;
            this.airborne = true;
            break;
         case 1:
            this.slotCount = 18;
            break;
         case 2:
            this.slotCount = 16;
            break;
         case 3:
            this.slotCount = 3;
      }

      this.animSet = type;
      // type also indexes animPrefixes, so it must be a valid index there.
      this.imagePrefix = BonksGameCanvas.animPrefixes[type];
      this.imageIds = new byte[this.slotCount];

      // For the player set this loads 15 of 18 slots, with names such as prefix followed by "3".
      for (int i = 0; i < this.slotCount; ++i) {
         // The player's set skips slots 7-9, and animate loads them on demand if they are drawn.
         if (type != SET_PLAYER || i < 7 || i > 9) {
            this.imageIds[i] = this.world.loadImage((new StringBuffer(this.imagePrefix)).append(i).toString());
         }
      }
   }

   /**
    * Returns false for a released actor. Otherwise it tests the sprite's top-left against the
    * screen widened by a margin of four times the actor's size, using 16 when the size is still
    * zero.
    */
   public final boolean isVisible() {
      if (this.world == null) {
         return false;
      } else {
         if (this.level == null) {
            this.level = BonksGameCanvas.focusLayer;
         }

         int screenX = this.getScreenX();
         int screenTop = this.getScreenY() - (this.height - 16);
         // Example: width 20 gives a margin of 80 px, so screenX must lie strictly between -80 and
         // screenWidth + 80.
         int marginX = ((this.width == 0 ? 16 : this.width) << 2);
         int marginY = ((this.height == 0 ? 16 : this.height) << 2);
         boolean visible = true;
         if (this.state == STATE_GONE) {
            visible = false;
         } else {
            visible = screenX > -marginX && screenX < BonksGameCanvas.screenWidth + marginX && screenTop > -marginY && screenTop < BonksGameCanvas.screenHeight + marginY;
            // A breakable rock with airborne set stays visible anywhere left of the right screen
            // edge.
            if (!visible && this.typeId == TYPE_BREAKABLE_BLOCK_ROCK && this.airborne && screenX < BonksGameCanvas.screenWidth) {
               visible = true;
            }

            // A mushroom only needs the vertical test to pass.
            if (!visible && this.typeId == TYPE_MUSHROOM && screenTop > -marginY && screenTop < BonksGameCanvas.screenHeight + marginY) {
               visible = true;
            }
         }

         return visible;
      }
   }

   /**
    * Applies a collision code found under the player's feet. Code 2 hurts (state 28) only while
    * hitTimer is 0, code 6 sets state 10, code 7 marks onSpecialTile, and code 10 resets run stats
    * and switches the canvas to state 6 with next state 7; every other code does nothing.
    */
   private void applyTileEffect(int tile) {
      switch (tile) {
         case 0:
         case 1:
         case 3:
         case 4:
         case 5:
         case 8:
         case 9:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         default:
            break;
         case 2:
            if (this.world.player.hitTimer == 0) {
               this.world.player.setState((byte) 28);
            }
            break;
         case 6:
            this.world.player.setState((byte) 10);
            break;
         case 7:
            this.world.player.onSpecialTile = true;
            break;
         case 10:
            this.world.resetRunStats();
            BonksGameCanvas.nextState = 7;
            BonksGameCanvas.currentState = 6;
            BonksGameCanvas.stateReady = false;
      }

   }

   /**
    * flags bit 2 tests the ceiling, bit 1 the floor, and bit 4 the wall in the moving direction.
    * The return value is true when a ceiling is hit, when a player in state 30 or 32 lands, or
    * when a wall blocks the move. Columns and rows come from dividing by 16 and shifting out the
    * fraction: posX 40 px plus the 3 px inset is 43 px, which is column 2.
    */
   public final boolean move(int flags) {
      if (this.level == null) {
         this.level = BonksGameCanvas.focusLayer;
      }

      int dir = this.heading != -1 ? this.heading : this.facing;
      // A player in state 6 who is being pushed probes toward the push instead of the heading.
      if (this.typeId == TYPE_PLAYER && this.state == 6 && this.world.player.pushDirection != 0) {
         dir = this.world.player.pushDirection > 0 ? 1 : 0;
      }

      this.adjacentCount = 0;
      boolean flag = false;

      int i;
      int j;
      int k;
      // Probes at the top pixel row of the sprite, 3 px in from the left and width - 6 px from
      // posX.
      if ((flags & 2) != 0) {
         i = this.posX + 196608;	// 3 << 16
         j = this.posY - (this.height - 16 << 16);
         k = this.posX + (this.width - 6 << 16);
         int col = i / 16 >> 16;
         int row = j / 16 >> 16;
         int col2 = k / 16 >> 16;
         // On a ceiling hit the vertical speed is reflected and the top is snapped below that row:
         // with row 4 and height 24, posY becomes 88 px and the top lands at 80 px, the start of
         // row 5.
         if (this.getTile(row, col) != 0 || this.getTile(row, col2) != 0) {
            this.fallSpeed = -this.fallSpeed;
            this.grounded = true;
            this.posY = row * 16 + this.height << 16;
            return true;
         }
      }

      // Probes the row 17 px below posY. grounded ends true only when both cells there have code
      // 0, and drag 0 lets integrate apply full gravity.
      if ((flags & 1) != 0) {
         this.grounded = false;
         i = this.posX + 196608;
         j = this.posY + 1114112;
         k = this.posX + (this.width - 6 << 16);
         int col = i / 16 >> 16;
         int row = j / 16 >> 16;
         int col2 = k / 16 >> 16;
         byte tile = this.getTile(row, col);
         byte tile2 = this.getTile(row, col2);
         if (tile == 0 && tile2 == 0) {
            this.grounded = true;
            this.drag = 0;
         } else {
            // clearVertical stops gravity and posY snaps to (row - 1) * 16 px; row 6 gives 80 px,
            // so the bottom sits at 96 px, the top of that row.
            this.clearVertical();
            this.posY = row - 1 << 4 << 16;
            if (this.typeId == TYPE_PLAYER) {
               // Players in state 30 or 32 return before any tile effect applies.
               if (this.state == 30 || this.state == 32) {
                  return true;
               }

               // Cleared first so that only a code-7 cell under the feet this tick leaves it set.
               this.world.player.onSpecialTile = false;
               this.applyTileEffect(tile);
               this.applyTileEffect(tile2);
            }
         }
      }

      if ((flags & 4) != 0) {
         // Probes one pixel past the leading edge, at the sprite's top row and at posY + 15 px.
         i = this.posX + ((dir == 1 ? this.width + 1 : -1) << 16);
         j = this.posY - (this.height - 16 << 16);
         k = this.posY + 983040;
         int col = i / 16 >> 16;
         int topRow = j / 16 >> 16;
         int bottomRow = k / 16 >> 16;
         byte top = this.getTile(topRow, col);
         byte bottom = this.getTile(bottomRow, col);
         if (top == 0 && bottom == 0) {
            if (this.typeId != TYPE_PLAYER) {
               byte below = this.getTile(bottomRow + 1, col);
               byte below2 = this.getTile(bottomRow + 2, col);
               if (below != 1 && below != 6 && below != 7) {
                  ++this.adjacentCount;
                  if (below2 != 1 && below2 != 6 && below2 != 7) {
                     ++this.adjacentCount;
                  }
               }
            }
         } else if (this.typeId == TYPE_PLAYER && (top == 5 || top == 9 || top == 8)) {
            // In state 34, running left into code 9 or right into code 8 hands the heading to
            // turnDir and switches to state 40 instead of blocking.
            if (this.state == 34 && (top == 9 && this.heading == 0 || top == 8 && this.heading == 1)) {
               this.world.player.turnDir = this.heading;
               this.world.player.setState((byte) 40);
            } else if (this.state != 40 && this.state != 34) {
               flag = true;
               if (this.facing == dir) {
                  this.adjacentCount = 1;
                  // Moving right, the right edge is left one pixel inside the wall column: column
                  // 10 with width 20 gives posX 141 px and an edge at 161 px.
                  this.posX = col * 16 + (dir == 1 ? -this.width + 1 : 16) << 16;
               }

               this.clearHorizontal();
            }
         } else {
            flag = true;
            this.clearHorizontal();
            // Snaps flush to the wall for non-players, and for the player only in a non-zero mode
            // or in state 28 or 12. Moving right with column 10 and width 20, posX becomes 140 px.
            if (this.typeId != TYPE_PLAYER || this.world.player.mode != 0 || this.world.player.state == 28 || this.world.player.state == 12) {
               this.posX = col * 16 + (dir == 1 ? -this.width : 16) << 16;
            }
         }
      }

      return flag;
   }

   /**
    * Maps the layer's tile index through extraData to a collision code. Any out-of-range row,
    * column or tile index yields 0, so cells outside the map count as empty.
    */
   private byte getTile(int row, int col) {
      byte b = 0;

      try {
         b = this.level.extraData[this.level.tiles[row][col]];
      } catch (ArrayIndexOutOfBoundsException e) {
         ;
      }

      return b;
   }

   /**
    * Runs type-specific physics first, then measures the distance to the player for ranged
    * behaviour, then handles overlap with the player. The boss rock returns before the player
    * checks.
    */
   public void update() {
      if (this.state == STATE_GONE) {
         return;
      }
      switch (this.typeId) {
         case TYPE_CARDBOARD_BLOCK:
         case TYPE_BREAKABLE_BLOCK_ROCK:
            // Blocks fall and slide until they hit a wall or pass the right limit, then they stop
            // in non-looping state 1 so that animate calls endAction, which removes them.
            this.integrate();
            // The right-hand limit is (colCount - 1) * 16 px.
            if (this.move(5) || this.posX > (this.level.colCount - 1) * 16 << 16) {
               this.clearHorizontal();
               this.clearVertical();
               this.looping = false;
               this.state = 1;
            }
            // When both floor cells are empty, vertical motion is cancelled; a cardboard block
            // also stops sliding and ends its action.
            if (!this.grounded) {
               this.clearVertical();
               if (this.typeId == TYPE_CARDBOARD_BLOCK) {
                  this.clearHorizontal();
                  this.looping = false;
                  this.state = 1;
               }
            }
            break;

         case TYPE_BOSS_ROCK:
            // frameIndex doubles as the burst radius in pixels and grows 8 per tick, with
            // frameCount as the diagonal component: a radius of 64 gives 45. The rock is gone once
            // the radius exceeds 128.
            this.frameIndex += 8;
            frameCount = this.frameIndex * 1000 / 1414;	// about 1 / sqrt(2), diagonal offset
            if (this.frameIndex > 128) {
               this.state = STATE_GONE;
               return;
            }
            return;
         default:
            if (this.typeId != this.nextType) {
               break;
            }

            this.integrate();
            if (this.move(5) || this.posX > (this.level.colCount - 1) * 16 << 16) {
               this.clearHorizontal();
               this.clearVertical();
               this.looping = false;
               this.state = 1;
            }

            if (!this.grounded) {
               this.clearVertical();
               this.clearHorizontal();
               this.looping = false;
               this.state = 1;
            }
            break;
      }

      // dy compares the two sprites' top edges, since each top lies height - 16 px above its posY;
      // a negative value means this actor's top is higher.
      int dx = this.posX - this.world.player.posX;
      int dy = this.posY - this.world.player.posY + (this.world.player.height - this.height << 16);
      byte leftOfPlayer;
      if (dx < 0) {
         leftOfPlayer = 1;
      } else {
         leftOfPlayer = 0;
      }

      byte abovePlayer;
      if (dy < 0) {
         abovePlayer = 1;
      } else {
         abovePlayer = 0;
      }

      // Overlap reach is the width of whichever sprite is on the left, less 2 px, and the height
      // of whichever is higher. An actor on the left with width 16 needs dx under 14 px.
      int reachX = ((leftOfPlayer != 0 ? this.width : this.world.player.width) - 2 << 16);
      int reachY = (abovePlayer != 0 ? this.height : this.world.player.height) << 16;
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      if (dx < 8388608) {	// 128 << 16
         switch (this.typeId) {
            case TYPE_BOMB:
               // Fires when randomInt(10) returns 1, and returns either way, so a bomb within this
               // range never reaches the contact checks.
               if (BonksGameCanvas.randomInt(10) == 1) {
                  this.world.spawnBullet(this.posX, this.posY, (byte) 12);
               }
               return;

            case TYPE_DYNAMITE:
               if (dy <= 6291456) {	// 96 << 16
                  // While the player is within 96 px vertically, the counter cycles through 61
                  // values and fires at ticks 12, 24 and 36, three shots per cycle.
                  if (this.tickCounter < 60) {
                     this.tickCounter++;
                  } else {
                     this.tickCounter = 0;
                  }

                  switch (this.tickCounter) {
                     case 12:
                     case 24:
                     case 36:
                        this.world.spawnBullet(this.posX, -(this.level.scrollY + this.height << 16), (byte) 13);
                  }
                  return;
               }
               break;
         }
      }

      // Contact counts only while the actor is not moving upward.
      if (dy < reachY && dx < reachX && this.fallSpeed > -1) {
         switch (this.typeId) {
            case 0:
               // Overlapping by less than half the player's height only stops a player who faces
               // toward the actor. A deeper overlap puts the player on top in state 10, flags
               // touched, and ends the actor's action.
               if (dy < this.world.player.height << 15) {
                  if (leftOfPlayer == 0 && this.world.player.facing == 1 || leftOfPlayer != 0 && this.world.player.facing == 0) {
                     this.world.player.clearHorizontal();
                  }
               } else {
                  if (this.world.player.state != 10) {
                     this.world.player.posY = this.posY - (this.height << 16);
                     this.world.player.setState((byte) 10);
                     this.world.player.maxStreak = 12;
                     this.world.player.clearHorizontal();
                     this.touched = true;
                  }

                  this.state = 1;
                  this.looping = false;
               }
               break;

            case 1:
               // Pickups raise the player's pending mode by 1 or 2 and remove themselves.
               ++this.world.player.pendingMode;
               this.world.player.setState((byte) 22);
               this.state = STATE_GONE;
               BonksGameCanvas.addScore(50);
               break;

            case 2:
               this.world.player.pendingMode += 2;
               this.world.player.setState((byte) 22);
               this.state = STATE_GONE;
               BonksGameCanvas.addScore(100);
               break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
               BonksGameCanvas.addScore(50);
               this.state = STATE_GONE;
               this.world.player.adjustHealth((byte) 1);
               break;

            case 9:
               // The player grabs from state 14 when this actor is not above. rideOffset becomes
               // minus half the width difference, in 16.16.
               if (abovePlayer == 0 && dy < this.world.player.height << 16 && this.world.player.state == 14) {
                  if (!this.world.player.following) {
                     // Example: width 32 against a player 16 wide gives -(16 << 15), which is -8
                     // px.
                     this.rideOffset = -(this.width - this.world.player.width << 15);
                     this.world.player.follow(this);
                  }
                  return;
               }

               // A player in state 10 or 12 knocks the actor only when the actor's top is higher
               // and the gap is under its height; state 18 halts the player and sets state 10;
               // every other state leaves the actor untouched.
               switch (this.world.player.state) {
                  case 10:
                  case 12:
                     if (abovePlayer == 0 || dy >= this.height << 16) {
                        return;
                     }
                     break;
                  case 18:
                     this.world.player.clearVertical();
                     this.world.player.setState((byte) 10);
                     break;
                  default:
                     return;
               }

               this.clearHorizontal();
               this.clearVertical();
               // The actor is knocked upward at its full fall speed and ends its action.
               this.fallSpeed = -this.maxFallSpeed;
               this.looping = false;
               this.state = 1;
               break;

            case 11:
               BonksGameCanvas.addScore(250);
               this.state = STATE_GONE;
               this.world.player.adjustHealth((byte) 3);
               break;

            case 12:
               BonksGameCanvas.addScore(50);
               this.state = STATE_GONE;
               this.world.player.adjustHealth((byte) 4);
               break;

            case 14:
               --BonksGameCanvas.elapsedSeconds;
               this.state = STATE_GONE;
               break;

            case 15:
               // Takes 5 seconds off elapsedSeconds in all.
               BonksGameCanvas.elapsedSeconds -= 4;
               BonksGameCanvas.elapsedSeconds--;
               this.state = STATE_GONE;
         }
      }

   }

   /**
    * Runs only from state 1, when a non-looping animation has finished, and sets the new state
    * from type. A touched type-0 actor whose nextType is the bomb spawns bullet 7 at 38 px above
    * itself (2490368 = 38 << 16) and is gone; any other nextType changes its type and launches it
    * upward at twice the player's maxFallSpeed. Blocks are removed, and all other actors return to
    * state 0.
    */
   public void endAction() {
      if (this.state == 1) {
         byte type = 0;
         switch (this.typeId) {
            case 0:
               if (this.touched && this.nextType != -1) {
                  if (this.nextType == TYPE_BOMB) {
                     this.world.spawnBullet(this.posX, this.posY - 2490368, (byte) 7);
                     type = STATE_GONE;
                     break;
                  } else {
                     this.typeId = this.nextType;
                     this.maxFallSpeed = this.world.player.maxFallSpeed << 1;
                     this.fallSpeed = -this.maxFallSpeed;
                     this.looping = true;
                  }
               }
               this.touched = false;
               break;
            case TYPE_CARDBOARD_BLOCK:
            case TYPE_BREAKABLE_BLOCK_ROCK:
               type = STATE_GONE;
               break;
            default:
               break;
         }
         this.state = type;
      }
   }

   public int getAnimKey() {
      // Two animations per type, chosen by state 0 or 1; typeId 9 in state 1 gives key 19.
      return typeId * 2 + state;
   }

   public final void integrate() {
      // Moves by the old speed before updating it. With fallSpeed 2 px, drag 0 and max 6 px, posY
      // gains 2 px and fallSpeed becomes 3 px.
      this.posY += this.fallSpeed;
      this.fallSpeed += 65536 - this.drag;	// 65536 = 1.0 in 16.16 fixed point
      if (this.fallSpeed > this.maxFallSpeed) {
         this.fallSpeed = this.maxFallSpeed;
      }

      this.posX += this.heading == 1 ? this.walkSpeed : -this.walkSpeed;
      // The speed is clamped only once it is above the maximum, so it can exceed maxWalkSpeed by
      // up to one walkAccel for a tick.
      this.walkSpeed = this.walkSpeed > this.maxWalkSpeed ? this.maxWalkSpeed : this.walkSpeed + this.walkAccel;
   }

   public final void clearHorizontal() {
      this.walkSpeed = this.walkAccel = 0;
      this.heading = -1;
   }

   public final void clearVertical() {
      // A drag equal to gravity makes integrate add nothing to fallSpeed, so the actor stays still
      // vertically until move's floor check sets drag back to 0.
      this.drag = 65536;	// 65536 = 1.0 in 16.16 fixed point
      this.fallSpeed = 0;
   }

   /**
    * Restores default fields and returns the animation set to use, 0 here; overrides choose their
    * own set, and loadImages uses the value to choose slots and prefix.
    */
   public byte reset() {
      this.typeId = 0;
      this.nextType = -1;
      this.pendingDir = -1;
      this.facing = 1;
      this.state = this.prevState = 0;
      this.grounded = true;
      this.looping = true;
      this.adjacentCount = 0;
      this.frameCount = 0;
      this.frameIndex = 0;
      this.dataIndex = 0;
      this.frameData = 0;
      this.lastTickTime = 0L;
      this.offsetX = this.offsetY = 0;
      this.width = this.height = 0;
      this.imageSlot = 0;
      this.walkSpeed = this.fallSpeed = this.walkAccel = this.drag = 0;
      this.heading = 0;
      this.maxWalkSpeed = this.maxFallSpeed = 0;
      this.rideOffset = 0;
      this.slotCount = 1;
      this.airborne = true;
      return 0;
   }

   public int getScreenX() {
      // Subtracts the layer scroll and drops the 16-bit fraction to get whole screen pixels.
      return this.posX - this.level.scrollX >> 16;
   }

   public final int getScreenY() {
      return (this.posY >> 16) + this.level.scrollY;
   }

   private boolean hasImage() {
      // An id of -1, as set by unloadImages, or an empty canvas slot counts as no image.
      return this.imageIds[this.imageSlot] != -1 && this.world.images[this.imageIds[this.imageSlot]] != null;
   }

   public final void paintAt(Graphics g, int x, int y) {
      if(!this.hasImage())
         return;

      // The clip limits drawing to one frame of a strip image.
      g.setClip(x, y, this.width, this.height);
      // The offsets shift the strip so that the current frame's region lands at x, y.
      ImageHelper.drawImage(g, this.world.images[this.imageIds[this.imageSlot]], x - this.offsetX, y - this.offsetY, Graphics.TOP | Graphics.LEFT);
   }

   public void paint(Graphics g) {
      if (this.state == STATE_GONE) {
         return;
      }

      if (this.level == null) {
         this.level = BonksGameCanvas.focusLayer;
      }
      // blink while the player is hurt
      if (this.typeId == TYPE_PLAYER && this.world.player.hitTimer > 0 && this.world.player.hitTimer % 2 == 0) {
         return;
      }

      if (this.typeId == TYPE_BOSS && this.world.boss.cooldown > 0 && this.world.boss.cooldown % 2 == 0) {
         return;
      }

      if (this.airborne && (this.typeId == TYPE_BOMB || this.typeId == TYPE_DYNAMITE)) {
         return;
      }

      if (!this.hasImage()) {
         return;
      }

      byte imageId = this.imageIds[this.imageSlot];
      int screenX = this.getScreenX();
      int screenY = this.getScreenY();
      // offsetX steps through 10, 20, 30 and back to 0 to pick the burst frame. Four copies sit on
      // the axes at radius frameIndex and four on the diagonals at frameCount per axis, roughly
      // the same distance.
      if (this.airborne && this.typeId == TYPE_BOSS_ROCK) {
         this.offsetX = (short) (this.offsetX + 10);
         this.offsetY = 0;
         this.imageSlot = 0;
         if (this.offsetX > 30) {
            this.offsetX = 0;
         }

         this.paintAt(g, screenX + this.frameIndex, screenY);
         this.paintAt(g, screenX - this.frameIndex, screenY);
         this.paintAt(g, screenX, screenY - this.frameIndex);
         this.paintAt(g, screenX, screenY + this.frameIndex);
         this.paintAt(g, screenX - this.frameCount, screenY - this.frameCount);
         this.paintAt(g, screenX + this.frameCount, screenY + this.frameCount);
         this.paintAt(g, screenX + this.frameCount, screenY - this.frameCount);
         this.paintAt(g, screenX - this.frameCount, screenY + this.frameCount);
      } else {
         // Sprites taller than 16 px are raised so that posY marks their bottom 16-pixel row,
         // except a breakable rock without airborne set.
         if (this.typeId != TYPE_BREAKABLE_BLOCK_ROCK || this.airborne) {
            screenY -= this.height - 16;
         }

         if (screenX + this.width < 0 || screenY + this.height < 0 || screenX > BonksGameCanvas.screenWidth || screenY > BonksGameCanvas.screenHeight) {
            return;
         }

         // The clip is reset to the full screen first because paintAt leaves a narrower clip
         // behind.
         g.setClip(0, 0, BonksGameCanvas.screenWidth, BonksGameCanvas.screenHeight);
         g.clipRect(screenX, screenY, this.width, this.height);
         if (this.facing == 0) {
            // For a mirrored draw the image's left edge moves so the frame region still lands at
            // screenX: with an image 64 px wide, offsetX 16 and width 16, drawX is screenX - 32,
            // and mirrored columns 32 to 47 show original columns 16 to 31.
            int drawX = screenX - ImageHelper.imageWidth(this.world.images[imageId]);
            drawX = drawX + this.offsetX + this.width;
            ImageHelper.drawImageWrapped(GraphicsFactory.wrapGraphics(g), this.world.images[imageId], drawX, screenY - this.offsetY, Graphics.TOP | Graphics.LEFT, 8192);
         } else {
            ImageHelper.drawImage(g, this.world.images[imageId], screenX - this.offsetX, screenY - this.offsetY, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   public final void animate() {
      if (this.state == STATE_GONE)
    	  return;
      
      if (this.airborne) {
    	  switch(this.typeId) {
			case TYPE_BOMB:
			case TYPE_DYNAMITE:
			case TYPE_BOSS_ROCK:
				return;
    	  }
      }
      
      // Waits for the current frame's duration unless the state changed, in which case the new
      // animation starts at once.
      if (System.currentTimeMillis() - this.lastTickTime < (long) this.frameData && this.state == this.prevState)
    	  return;

      try {
         if (this.state != this.prevState) {
            this.frameIndex = 0;
         }

         int key = this.getAnimKey();
         if (this.state == STATE_GONE)
        	 return;
         
         this.frameCount = this.world.animSets[this.animSet].animations[key].length;
         // Past the last frame, a looping animation restarts; otherwise endAction may change state
         // or type, the key is refetched, and the index is clamped to the last frame of the new
         // animation.
         if (this.frameIndex > this.frameCount - 1) {
            if (this.looping) {
               this.frameIndex = 0;
            } else {
               this.endAction();
               int newKey = this.getAnimKey();
               if (this.state == STATE_GONE)
            	   return;
               
               if (newKey != key) {
                  key = newKey;
                  this.frameCount = this.world.animSets[this.animSet].animations[key].length;
               }

               if (this.frameIndex > this.frameCount - 1) {
                  this.frameIndex = (byte) (this.frameCount - 1);
               }
            }
         }

         // Each entry holds the frame-data index in its high 16 bits and the duration in
         // milliseconds in its low 16 bits.
         this.frameData = this.world.animSets[this.animSet].animations[key][this.frameIndex];
         this.dataIndex = (this.frameData & -65536) >> 16;
         this.frameData &= '\uffff';
         long frame = this.getFrameData(this.dataIndex);
         // The frame long packs offsetX in bits 40 to 47, offsetY in bits 24 to 31, width in bits
         // 16 to 23, height in bits 8 to 15 and the image slot in bits 0 to 7.
         this.offsetX = (short) (frame >> 40 & 255L);
         this.offsetY = (short) (frame >> 24 & 255L);
         this.width = (byte) (frame >> 16 & 255L);
         this.height = (byte) (frame >> 8 & 255L);
         this.imageSlot = (byte) (frame & 255L);
         ++this.frameIndex;
         this.onFrame();
         // A player in a non-zero mode draws from slots 10 higher, except in states 22 and 24.
         if (this.typeId == TYPE_PLAYER && this.world.player.mode != 0 && this.world.player.state != 22 && this.world.player.state != 24) {
            this.imageSlot += 10;
         }

         if (!this.hasImage()) {
            this.imageIds[this.imageSlot] = this.world.loadImage((new StringBuffer(this.imagePrefix)).append(this.imageSlot).toString());
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         ;
      }

      this.prevState = this.state;
      this.lastTickTime = System.currentTimeMillis();
   }

   public final long getFrameData(int index) {
      return world.animSets[animSet].frames[index];
   }

   /**
    * Hook called after each new frame is decoded and before the player's slot shift is applied.
    */
   public void onFrame() {
   }

   /**
    * Marks every slot as unloaded so that hasImage fails and animate reloads the images one at a
    * time as frames use them.
    */
   public final void unloadImages() {
      for (int i = 0; i < this.slotCount; ++i) {
         this.imageIds[i] = -1;
      }

   }

   /**
    * After release, update, paint and animate skip the actor, and isVisible returns false. level
    * is refilled lazily from focusLayer.
    */
   public final void release() {
      this.world = null;
      this.animSet = -1;
      this.level = null;
      this.imagePrefix = null;
      this.imageIds = null;
      this.state = STATE_GONE;
   }
}
