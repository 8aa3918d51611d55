/**
 * Tests whether the stored point lies within reach of its owner sprite; isInRange reads the
 * owner's position and size, so it must not run after detach clears the owner.
 */
public final class HitBox {

    public  int  x;
    public  int  y;
    public  byte extentLeft;
    public  byte extentTop;
    public  byte kind;
    private PlayerSprite owner = null;

    public HitBox(PlayerSprite owner) {
        this.owner = owner;
    }

    public final boolean isInRange() {
        int deltaX = this.x - this.owner.posX;
        int deltaY = this.y - this.owner.posY;

        // Reach is 16 on the negative side and the owner's width or height on the positive side,
        // shifted left 16 bits to match coordinate units; a width of 20 gives 1310720.
        int rangeX = (deltaX < 0 ? (byte) 16 : this.owner.width) << 16;
        int rangeY = (deltaY < 0 ? (byte) 16 : this.owner.height) << 16;

        return (deltaX < 0 ? -deltaX : deltaX) < rangeX
            && (deltaY < 0 ? -deltaY : deltaY) < rangeY;
    }

    public final void detach() {
        this.owner = null;
    }
}
