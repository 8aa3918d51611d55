/*
 * Draws an Image through one shared Graphics with a turn of 0, 90, 180 or 270 plus optional flip
 * bits 8192 and 16384. When ImageCache holds a tile grid for the image, drawImage rearranges the
 * grid so each tile lands in its turned position. drawTileGrid then draws the tiles within the
 * caller's clip, and drawTransformed turns each tile on its own. An image without a grid goes
 * straight to drawTransformed, which maps the flags to a Sprite transform for drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageDrawer
{
   /**
    * Every draw goes through this Graphics, including the setClip calls made for each tile.
    */
   public Graphics graphics;

   public ImageDrawer(final Graphics graphics) {
         this.graphics = graphics;
   }

   public final void drawImage(final Image image, final int x, final int y, final int anchor, final int transform) {
         Image[][] frames;
         if ((frames = ImageCache.getFrames(image)) != null) {
            final int rows = frames.length;
            // cols is read from row 0, so the grid is taken as rectangular with at least one row.
            final int cols = frames[0].length;
            Image[][] array = new Image[rows][cols];
            // The flips are applied first, then the rotation, as drawTransformed does for a tile.
            final int turn = transform & ~(8192 | 16384);
            // A 90 or 270 turn fills array[i][j] from frames[j][...], which only fits a square
            // grid; otherwise a message is printed and nothing is drawn.
            if ((turn == 90 || turn == 270) && rows != cols) {
               System.out.println("To manipulate split images: ROTATE_90, ROTATE_270, the height and width of the image matrix must be equal");
               return;
            }
            // Bit 8192 reverses the columns of each row: [[A,B],[C,D]] becomes [[B,A],[D,C]].
            if ((transform & 8192) != 0) {
               for (int i = 0; i < rows; ++i) {
                  for (int j = 0; j < cols; ++j) {
                     array[i][j] = frames[i][cols - 1 - j];
                  }
               }
               frames = array;
               // Each step needs a fresh grid, because writing into the grid being read would
               // overwrite entries that later indices still read.
               array = new Image[rows][cols];
            }
            // Bit 16384 reverses the order of rows: [[A,B],[C,D]] becomes [[C,D],[A,B]].
            if ((transform & 16384) != 0) {
               for (int i = 0; i < rows; ++i) {
                  for (int j = 0; j < cols; ++j) {
                     array[i][j] = frames[rows - 1 - i][j];
                  }
               }
               frames = array;
               array = new Image[rows][cols];
            }
            if (turn == 0) {
               array = frames;
            }
            // Turn 90 moves the grid counterclockwise: [[A,B],[C,D]] becomes [[B,D],[A,C]]. This
            // matches the TRANS_ROT270 that drawTransformed gives each tile for 90.
            if (turn == 90) {
               for (int i = 0; i < rows; ++i) {
                  for (int j = 0; j < cols; ++j) {
                     array[i][j] = frames[j][rows - 1 - i];
                  }
               }
            }
            // Turn 180 reverses both rows and columns: [[A,B],[C,D]] becomes [[D,C],[B,A]].
            if (turn == 180) {
               for (int i = 0; i < rows; ++i) {
                  for (int j = 0; j < cols; ++j) {
                     array[i][j] = frames[rows - 1 - i][cols - 1 - j];
                  }
               }
            }
            // Turn 270 moves the grid clockwise: [[A,B],[C,D]] becomes [[C,A],[D,B]].
            if (turn == 270) {
               for (int i = 0; i < rows; ++i) {
                  for (int j = 0; j < cols; ++j) {
                     array[i][j] = frames[cols - 1 - j][i];
                  }
               }
            }
            // The full transform, flips included, is passed on, so each tile is also turned and
            // flipped in place.
            this.drawTileGrid(this.graphics, array, x, y, anchor, transform);
         }
         else {
            this.drawTransformed(image, x, y, anchor, transform);
         }
   }

   /**
    * Draws each tile clipped to its overlap with the caller's clip, then restores that clip. For
    * 90 and 270, with or without flips, a tile's width and height swap, and row height comes from
    * the last tile visited in the row.
    */
   private void drawTileGrid(final Graphics graphics, final Image[][] array, final int startX, final int startY, final int anchor, final int transform) {
         // The caller's clip is saved first because each drawn tile narrows it, and the final
         // setClip puts it back.
         final int clipX = graphics.getClipX();
         final int clipY = graphics.getClipY();
         final int clipHeight = graphics.getClipHeight();
         final int clipWidth = graphics.getClipWidth();
         final int turn = transform & ~(8192 | 16384);
         int height = 0;
         int width = 0;
         int x = startX;
         int y = startY;
         // Tiles are laid left to right from startX and rows top to bottom from startY, with x
         // returning to startX for each row.
         for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < array[i].length; ++j) {
               final Image image = array[i][j];
               if (turn == 90 || turn == 270) {
                  height = image.getWidth();
                  width = image.getHeight();
               }
               else {
                  height = image.getHeight();
                  width = image.getWidth();
               }
               // Skip tiles that lie horizontally outside the clip
               if ((x > clipX || x + width < clipX) && (x < clipX || x > clipX + clipWidth)) {
                  x += width;
               }
               else {
                  // The visible span is the overlap of tile and clip. With clip x 10 and width
                  // 100, a 16-wide tile at x 0 gives width min(100, 16 - 10) = 6 starting at x 10.
                  // A tile at x 100 gives min(100, 110 - 100) = 10.
                  final int visibleX = Math.max(x, clipX);
                  final int visibleY = Math.max(y, clipY);
                  int visibleWidth = Math.min(clipWidth, x + width - clipX);
                  int visibleHeight = Math.min(clipHeight, y + height - clipY);
                  if (x > clipX) {
                     visibleWidth = Math.min(clipWidth, clipX + clipWidth - x);
                  }
                  if (y > clipY) {
                     visibleHeight = Math.min(clipHeight, clipY + clipHeight - y);
                  }
                  // A tile with no vertical overlap gets a zero or negative height here and is not
                  // drawn, though x still moves past it.
                  if (visibleHeight > 0 && visibleWidth > 0) {
                     graphics.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
                     // The tile is drawn at its grid position with the caller's anchor, and the
                     // narrowed clip keeps it inside both its slot and the caller's clip.
                     this.drawTransformed(image, x, y, anchor, transform);
                  }
                  // The rest of this row is past the clip's right edge
                  if (x > clipX + clipWidth || x + width < clipX + clipWidth) {
                     x += width;
                  }
                  else {
                     break;
                  }
               }
            }
            x = startX;
            y += height;
         }
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private void drawTransformed(final Image image, final int x, final int y, final int anchor, final int transform) {
         int spriteTransform = Sprite.TRANS_NONE;
         // 0x5A, 0xB4 and 0x10E are 90, 180 and 270. Each is tested as a bit pattern, so a value
         // holding two of the patterns is rejected here.
         if ((((transform & 0x5A) == 0x5A && (transform & 0xB4) == 0xB4) || ((transform & 0x5A) == 0x5A && (transform & 0x10E) == 0x10E)) || ((transform & 0xB4) == 0xB4 && (transform & 0x10E) == 0x10E)) {
            throw new IllegalArgumentException("Can only have at most one rotation, at most one horizontal flip, and at most one vertical flip");
         }
         // Turn 90 maps to TRANS_ROT270 and turn 270 to TRANS_ROT90, because these rotation flags
         // turn counterclockwise while Sprite's transforms turn clockwise.
         if ((transform & 0x5A) == 0x5A) {
            spriteTransform = Sprite.TRANS_ROT270;
         }
         else if ((transform & 0xB4) == 0xB4) {
            spriteTransform = Sprite.TRANS_ROT180;
         }
         else if ((transform & 0x10E) == 0x10E) {
            spriteTransform = Sprite.TRANS_ROT90;
         }
         // Bit 0x2000 adds a mirror to whatever rotation was picked above.
         if ((transform & 0x2000) == 0x2000) {
            switch (spriteTransform) {
               case Sprite.TRANS_ROT180: {
                  spriteTransform = Sprite.TRANS_MIRROR_ROT180;
                  break;
               }
               case Sprite.TRANS_NONE: {
                  spriteTransform = Sprite.TRANS_MIRROR;
                  break;
               }
               case Sprite.TRANS_ROT270: {
                  spriteTransform = Sprite.TRANS_MIRROR_ROT90;
                  break;
               }
               case Sprite.TRANS_ROT90: {
                  spriteTransform = Sprite.TRANS_MIRROR_ROT270;
                  break;
               }
            }
         }
         // Bit 0x4000 is looked up from the value left by the 0x2000 step, so the two flips
         // compose. With nothing else set it gives TRANS_MIRROR_ROT180, a mirror turned half a
         // turn, which is a vertical flip. Example: 0x6000 gives MIRROR, then ROT180.
         if ((transform & 0x4000) == 0x4000) {
            switch (spriteTransform) {
               case Sprite.TRANS_MIRROR: {
                  spriteTransform = Sprite.TRANS_ROT180;
                  break;
               }
               case Sprite.TRANS_ROT180: {
                  spriteTransform = Sprite.TRANS_MIRROR;
                  break;
               }
               case Sprite.TRANS_MIRROR_ROT270: {
                  spriteTransform = Sprite.TRANS_ROT270;
                  break;
               }
               case Sprite.TRANS_ROT270: {
                  spriteTransform = Sprite.TRANS_MIRROR_ROT270;
                  break;
               }
               case Sprite.TRANS_ROT90: {
                  spriteTransform = Sprite.TRANS_MIRROR_ROT90;
                  break;
               }
               case Sprite.TRANS_MIRROR_ROT90: {
                  spriteTransform = Sprite.TRANS_ROT90;
                  break;
               }
               case Sprite.TRANS_MIRROR_ROT180: {
                  spriteTransform = Sprite.TRANS_NONE;
                  break;
               }
               case Sprite.TRANS_NONE: {
                  spriteTransform = Sprite.TRANS_MIRROR_ROT180;
                  break;
               }
            }
         }
         if (transform == 0) {
            spriteTransform = Sprite.TRANS_NONE;
         }
         // The whole image is the source region, so tiles and untiled images are drawn the same
         // way.
         this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), spriteTransform, x, y, anchor);
   }
}
