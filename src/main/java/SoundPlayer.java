/*
 * Plays one sound from an in-memory byte array through an MMAPI Player. The constructor stores the
 * data and builds a realized player for the MIME type GameConfig detects, with this object as its
 * listener and a loop count of 1. playerUpdate then mirrors player events into state: 0 started, 1
 * stopped or ended, 3 closed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
   private Player player;
   private byte[] data = null;
   private int state;
   private int locked;

   public SoundPlayer(byte[] data, int type) {
      // state starts at 3, and load sets it to 1 even if creating the player failed.
      this.state = 3;
      this.locked = 0;
      this.load(data);
   }

   private void startPlayer() {
      try {
         String mimeType = GameConfig.detectMimeType(this.data);
         ByteArrayInputStream stream = new ByteArrayInputStream(this.data);
         this.player = Manager.createPlayer(stream, mimeType);
         this.player.addPlayerListener(this);
         this.player.realize();
         this.player.setLoopCount(1);

         // Closing a ByteArrayInputStream has no effect, so closing it after realize leaves the
         // player's data intact.
         stream.close();
      } catch (Exception e) {
         System.out.println(e.toString());
      }

   }

   private void load(byte[] data) throws IllegalArgumentException {
      this.data = data;
      this.startPlayer();
      this.state = 1;
   }

   public final synchronized void stop() {
      try {
         // A nonzero locked blocks stopping. A closed player is skipped.
         if(this.locked == 0 && this.player != null && this.player.getState() != Player.CLOSED) {
            this.player.stop();
            // Stopping sets state 1 at once instead of waiting for the STOPPED event.
            this.state = 1;
         }
      } catch (MediaException e) {
         System.out.println(e.toString());
      } catch (Exception e) {
         System.out.println(e.toString());
      }

   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      // Events are compared by reference with the listener's constants. Any other event leaves
      // state unchanged.
      if(event == PlayerListener.STARTED) {
         this.state = 0;
      } else if(event != PlayerListener.STOPPED && event != PlayerListener.END_OF_MEDIA) {
         if(event == PlayerListener.CLOSED) {
            this.state = 3;
         }
      } else {
         this.state = 1;
      }

   }

   static {
      // Frequency (Hz) and MIDI note number pairs; built but not used
      int[][] noteTable = {{28, 21}, {31, 23}, {33, 24}, {37, 26}, {41, 28}, {44, 29}, {49, 31}, {55, 33}, {62, 35},
            {65, 36}, {73, 38}, {82, 40}, {87, 41}, {98, 43}, {110, 45}, {123, 47}, {131, 48}, {147, 50}, {165, 52},
            {175, 53}, {196, 55}, {220, 57}, {247, 59}, {262, 60}, {294, 62}, {330, 64}, {349, 65}, {392, 67},
            {440, 69}, {494, 71}, {523, 72}, {587, 74}, {659, 76}, {698, 77}, {784, 79}, {880, 81}, {988, 83},
            {1047, 84}, {1175, 86}, {1319, 88}, {1397, 89}, {1568, 91}, {1760, 93}, {1976, 95}, {2093, 96},
            {2349, 98}, {2637, 100}, {2793, 101}, {3136, 103}, {3520, 105}, {3951, 107}, {4186, 108}};
   }
}
