/**
 * Holds a point with type, world and stage bytes and tests it against its Runner. isInRange needs
 * both 16.16 gaps inside 16 px when the point lies left or above, or inside the runner's width or
 * height otherwise.
 */
public final class Target
{
   public int targetX;
   public int targetY;
   public byte type;
   public byte world;
   public byte stage;
   private Runner owner;

   public Target(final Runner owner) {
      this.owner = owner;
   }

   public final boolean isInRange() {
      final int dx = this.targetX - this.owner.posX;
      final int dy = this.targetY - this.owner.posY;
      int width = (dx < 0) ? 16 : this.owner.width;
      int height = (dy < 0) ? 16 : this.owner.height;
      width <<= 16;
      height <<= 16;
      return ((dx < 0) ? (-dx) : dx) < width && ((dy < 0) ? (-dy) : dy) < height;
   }

   public final void release() {
      this.owner = null;
   }
}
