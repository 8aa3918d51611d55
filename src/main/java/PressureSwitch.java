/*
 * Runs a moving switch actor that the player must hit a set number of times. The constructor
 * unpacks two trigger boxes from the frame data of its mode. Each update accelerates the actor,
 * applies physics, sometimes spawns an enemy or jumps, and reverses it on collision. It then tests
 * the player against the first box: in player state 18 a press is counted, and reaching
 * requiredCount ends the level. Other contact with either box goes to notifyPlayer. paint counts
 * down the cooldown after each press, and drawProgress shows the remaining presses as a bar.
 */
import javax.microedition.lcdui.Graphics;

public final class PressureSwitch extends Actor {

    /**
     * Number of counted presses that finishes the switch; drawProgress divides by it, so it must
     * stay nonzero.
     */
    public byte requiredCount = 8;
    public byte pressCount = 0;
    private int secondLeft = 0;
    private int secondTop = 0;
    private int secondRight = 0;
    private int secondBottom = 0;
    private int firstLeft = 0;
    private int firstTop = 0;
    private int firstRight = 0;
    private int firstBottom = 0;
    /**
     * Set to 60 by a counted press and lowered by one on each paint call until it reaches zero.
     */
    public byte cooldown = 0;
    /**
     * Side result of the latest inRange call, so a second call overwrites the value left by the
     * first.
     */
    private boolean hitFromLeft = false;

    public PressureSwitch(int mode, BonksGameCanvas r)
    {
        super(r);
        this.mode = mode;
        // The entries one and two past getAnimIndex each pack a box: bits 40, 24, 16 and 8 give
        // left, top, right and bottom as unsigned bytes.
        long statValue1 = getFrameData((this.mode - 15) * 3 + 1);
        firstLeft = (int)(statValue1 >> 40 & 255L);
        firstTop = (int)(statValue1 >> 24 & 255L);
        firstRight = (int)(statValue1 >>  16 & 255L);
        firstBottom = (int)(statValue1 >>  8 & 255L);
        long statValue2 = getFrameData((this.mode - 15) * 3 + 2);
        secondLeft = (int)(statValue2 >> 40 & 255L);
        secondTop = (int)(statValue2 >> 24 & 255L);
        secondRight = (int)(statValue2 >>  16 & 255L);
        secondBottom = (int)(statValue2 >>  8 & 255L);
    }

    public final byte reset()
    {
        return (byte)3;
    }

    public final void drawProgress(Graphics g)
    {
        g.setColor(65280);
        // Bar width shrinks as presses grow: requiredCount 8, pressCount 2 and screenWidth 176
        // give 6 * 112 / 8 = 84 pixels, and 0 once the count is reached.
        int w = ((requiredCount - pressCount) * (BonksGameCanvas.screenWidth - 64)) / requiredCount;
        g.setClip(32, 16, w, 2);
        g.fillRect(32, 16, w, 2);
    }

    public final int getAnimIndex()
    {
        return (mode - 15) * 3;
    }

    private void toggleState()
    {
        facing = facing == 0 ? (byte)1 : (byte)0;
        direction = facing;
    }

    private boolean inRange(int i, int j, int k, int l)
    {
		int fzero = 0;
        // d and e are 16.16 offsets from the player to the box point. Because shift binds looser
        // than addition, the whole vertical sum is shifted. With i = 0 and the switch 10 pixels
        // left of the player, d is -10 << 16, so the test becomes 10 < k.
        int d = (int)(posX + (i << 16) - game.player.posX);
        int e = (int)(posY + (0 - height + j + game.player.height << 16) - game.player.posY);
        int m = d < 0 ? (int)(k) : (int)(game.player.width);
        int n = e < 0 ? (int)(l) : (int)(game.player.height);
        hitFromLeft = d < 0;
        // A negative offset is measured against the box size, and a positive one against the
        // player's size.
        return (d < 0 ? (int)fzero - d : d) < (m << 16) && (e < 0 ? (int)fzero - e : e) < (n << 16);
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        if(cooldown > 0) {
                cooldown = (byte)(cooldown - 1);
            }
    }

    public final void updateBehavior()
    {
        if(animState == 99) {
            return;
        }
        switch(direction)
        {
        case 0: // '\0'
        case 1: // '\001'
            // Speeds up in steps of 4000 only while accelRate is below half of maxSpeed.
            if(accelRate < maxSpeed >> 1) {
                accelRate += 4000;
            }
            break;
        default:
            break;
        }
        applyPhysics();
        if (BonksGameCanvas.randomInt(10) == 1) {
            game.spawnEnemy(posX, posY, (byte)12);
        }
        if (moveAndCollide(5))
        {
            toggleState();
        }
        // Jumps from rest at random, but only while the player is airborne.
        if (velocityY == 0 && BonksGameCanvas.randomInt(6) == 1 && game.player.velocityY != 0) {
            velocityY = -maxFall;
        }
        if (inRange(firstLeft, firstTop, firstRight, firstBottom))
        {
            switch(game.player.animState)
            {
            case 10: // '\n'
            case 16: // '\020'
                return;

            case 18: // '\022'
                // Presses are ignored while game.boss.cooldown is nonzero.
                if (game.boss.cooldown != 0) {
                    return;
                }
                game.player.direction = hitFromLeft ? (byte)1 : (byte)0;
                game.player.setState((byte)10);
                pressCount++;
                if (velocityY == 0) {
                    velocityY = -maxFall;
                }
                // Sends the switch away from the side the player hit from.
                direction = hitFromLeft ? (byte)0 : (byte)1;
                if (pressCount >= requiredCount)
                {
                    BonksGameCanvas.addScore(1000);
                    // animState 99 makes later updateBehavior calls return at once.
                    animState = 99;
                    BonksGameCanvas.nextScreen = (byte)27;
                    game.levelType = (byte)6;
                }
                velocityY = -maxFall;
                cooldown = (byte)60;
                return;

            default:
                break;
            }
        } else
        if (!inRange(secondLeft, secondTop, secondRight, secondBottom))
        {
            return;
        }
        notifyPlayer();
    }

    private void notifyPlayer()
    {
        // The player is only pushed into state 28 when its blockedFlag is zero.
        if (game.player.blockedFlag != 0) {
            return;
        } else {
        	game.player.direction = hitFromLeft ? (byte)1 : (byte)0;
            game.player.setState((byte)28);
            return;
        }
    }
}
