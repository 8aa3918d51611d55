/*
 * Turns the Ok and Cancel commands into simulated soft-key presses on the canvas held in gameRef,
 * and guesses an audio MIME type from a byte header. A command reaches commandAction, which passes
 * its action code to runDelayedAction. On the first call only, that method checks the platform
 * property and may switch soft keys off for good. While soft keys stay on, each command starts its
 * own thread, which presses the key, waits 200 ms and releases it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameConfig {
    public static Command okCommand;
    public static Command cancelCommand;    
    
    /**
     * Action codes passed to runDelayedAction; only equality with these fields decides which key
     * is sent.
     */
    public static int actionOk = 2;
    public static int actionCancel = 1;           
    
    public static boolean softKeysEnabled = true;
    
    static {
        new CommandCanvas();
        // firstRun has no initializer at its declaration, so the true set here is the value the
        // first command sees.
        firstRun = true;
    }
    
    private static final class CommandCanvas extends Canvas implements CommandListener{
        
        private CommandCanvas()
        {
            
        }

        public final synchronized void commandAction(Command command, Displayable displayable)
        {
            try
            {                
                // Commands are matched by identity, so they must be the same objects stored in
                // okCommand and cancelCommand.
                if (command == okCommand)
                {
                    runDelayedAction(GameConfig.actionOk);
                    return;
                }
                if (command == cancelCommand)
                {
                    runDelayedAction(GameConfig.actionCancel);
                }
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
        }

        /**
         * Simulates a soft key press and release on a separate thread.
         *
         * @param action One of the GameConfig.action* values.
         */
        private void runDelayedAction(final int action)
        {
            if (firstRun)
            {
                try
                {
                    String manufacturer = System.getProperty("microedition.platform");

                    // On these two platforms, softKeysEnabled goes false, which stops all
                    // simulated key presses.
                    if( manufacturer != null && ( manufacturer.equals( "GX25" ) || manufacturer.equals( "GX15" ) ) )
                    {
                        softKeysEnabled = false;
                    }
                }
                catch( Throwable t )
                {
                }
                finally
                {
                    // Cleared in finally so the platform check runs once even if reading the
                    // property throws.
                    firstRun = false;
                }
            }

            if (softKeysEnabled)
            {
                // Each thread sends the action it was started with, whatever commands come later.
                Runnable pend = new Runnable() {

                    public final void run()
                    {
                        // gameRef is read when the thread runs, not when the command arrived, and
                        // it must be set by then or pressKey throws on this thread.
                        FullScreenCanvas canvas = GameConfig.gameRef;

                        // 1: cancel, soft key code -6
                        if (action == actionCancel)
                        {
                            canvas.pressKey(-6);
                            
                            try
                            {
                                // The key stays pressed for 200 ms between the two calls; an
                                // interrupt cuts the wait short and the key is still released.
                                Thread.sleep(200);
                            }
                            catch (InterruptedException ex)
                            {
                                ex.printStackTrace();
                            }
                            
                            canvas.releaseKey(-6);                            
                        }
                        else
                            // 2: ok, soft key code -7
                            if (action == actionOk)
                            {
                                canvas.pressKey(-7);
                            
                                try
                                {
                                    Thread.sleep(200);
                                }
                                catch (InterruptedException ex)
                                {
                                    ex.printStackTrace();
                                }
                            
                                canvas.releaseKey(-7); 
                            }
                    }
                };

                // Runs off the command thread, so commandAction returns before the key is pressed
                // or released.
                new Thread(pend).start();
            }            
        }

        /**
         * Draws nothing.
         */
        public final void paint(Graphics g){}
    
    }            
    
    public static boolean firstRun;    
    public static FullScreenCanvas gameRef;
    
    /**
     * Checks fixed header bytes in order and falls back to MIDI when none match, including RIFF
     * data whose byte 8 is neither W nor Q. The caller must pass enough bytes: at least 9 for the
     * RIFF case and more for the MM case.
     */
    public static String detectMimeType(final byte[] bytes)
    {                                
        //RIFF - WaveForm Data
        if (bytes[0] == 'R')
        {
            //WAVe - Waveform
            if (bytes[8] == 'W')
            {
                return "audio/x-wav";
            } //QLCMf - QCELP
            else if (bytes[8] == 'Q')
            {
                return "audio/vnd.qcelp";
            }
        } //MThd - Midi file
        else if (bytes[0] == 'M' && bytes[1] == 'T')
        {
            return "audio/midi";
        } //#!AMR - AMR WB
        else if (bytes[0] == '#')
        {
            return "audio/amr";
        } //SP-MIDI or adpMIDI or PMD or Melody
        else if (bytes[0] == 'M' && bytes[1] == 'M')
        {
            // Byte 15 gives an offset past the 16-byte header; with bytes[15] = 4, bytes 20 to 22
            // are compared.
            int i = bytes[15];
            i += 16;
            if (bytes[i] == 'A' && bytes[i + 1] == 'T' && bytes[i + 2] == 'R')
            {
                return "audio/adpmc";
            } else if (bytes[i] == 'M' && bytes[i + 1] == 'T' && bytes[i + 2] == 'R')
            {
                return "audio/adpmc";
            } else if (bytes[i] == 'M' && bytes[i + 1] == 'M' && bytes[i + 2] == 'M')
            {
                return "audio/smaf-phrase";
            }
            
        } //MPEG audio frame sync
        else if ((bytes[0] & 0xFF) == 0xFF)
        {
            return "audio/mp3";
        }
        
        return "audio/midi";
    }    
}
