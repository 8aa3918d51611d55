/*
 * Passes track requests to MusicPlayer when sound is on. Constructing it builds the MusicPlayer,
 * which loads every track, and sizes a Player array to match the sound names. pause and resume do
 * nothing.
 */
import javax.microedition.media.Player;

public final class SoundManager {
    private byte type; 
    private byte playType;
    private boolean mute;
        
    private final String[] sounds = new String[]{  "/intro" ,  "/win"  ,  "/lose",
                                                   "/oneup"  ,  "/eat"   ,  "/headbutt",
                                                   "/hit"  ,  "/jump"  ,  "/grab",
                                                   "/killed"    
                                            };
    private Player[] players;                    
        public static MusicPlayer musicPlayer;
        
        
        
    /** Creates a new instance of SoundManager */
    public SoundManager()
    {
        this.type = 0;
        this.playType = -1;
        this.mute = false;        
        
        this.players = new Player[sounds.length];
        musicPlayer = new MusicPlayer();
    }    
    
    public final void pause()
    {
    }
    
    public final void resume()
    {
    }
    
    
    public final void stopMusic()
    {
        
                        MusicPlayer.stopPlayer();
    }
    
    /**
     * musicPlayer is set only in the constructor, so a SoundManager must exist before this is
     * called; the byte index widens to the int track number.
     */
    public static  void playTrack( byte index )
    {        
    if( !BonksGameCanvas.soundOn )
        return;
        
       musicPlayer.playTrack(index);
    }
}
