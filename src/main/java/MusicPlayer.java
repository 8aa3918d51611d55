/*
 * Loads each MIDI resource into a byte array when constructed and plays one at a time through a
 * single shared Player. playTrack closes any current player before it builds a new one from the
 * stored bytes, so starting a track cuts off the previous one. Track 0 loops and is not started
 * while any player is in the STARTED state. All fields are static, so every instance shares them.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
    
    public static ByteArrayInputStream inputStream = null;
    /**
     * Indexed together with midiLengths: entry i is read into a buffer of midiLengths[i] bytes.
     */
    public static String[] midis =  {                                          
                                          "/intro.mid",
                                          "/win.mid",
                                          "/lose.mid",
                                          "/oneup.mid",
                                          "/eat.mid",
                                          "/headbutt.mid",
                                          "/hit.mid",
                                          "/jump.mid",
                                          "/grab.mid",
                                          "/killed.mid",                                                                                
                                  };
    
    public static byte[][] midiArray;    
    /**
     * Buffer sizes in bytes; loadTrack reads no more than this, so a longer file is cut off at
     * that size.
     */
    public static int[] midiLengths =  {                                          
                                          3474,
                                          974,
                                          945,
                                          154,
                                          134,
                                          133,
                                          151,
                                          149,
                                          130,
                                          130,
                                                                                
                                  };
    public static Player currentPlayer = null;
    
    /** Creates a new instance of MusicPlayer */
    public MusicPlayer() {
        // Set on each construction, so playTrack works only after a MusicPlayer has been built;
        // before that midiArray is null and the length check throws.
        midiArray = new byte[midis.length][];
         try
        {
            
            for(byte i = 0; i < midiArray.length; i++) 
            {
                // One failing load ends the loop and later slots stay null; playing such a slot
                // fails inside the try in playTrack and is ignored.
                midiArray[i] = loadTrack(midis[i], midiLengths[i]);                
            }
            
        }            
         catch(Exception e)
         {}
    }
    
    public static final void playTrack(int trackNo)
    {
            if(trackNo>=0 && trackNo < midiArray.length)
            {
         try
        {
                if( null != currentPlayer )
                {
                    if( Player.STARTED == currentPlayer.getState() )
                    {
                        // A started player blocks a new track 0 whatever track it is playing; any
                        // other track stops it and takes over.
                        if(trackNo==0){
                            return;
                            }
                        try{
                    currentPlayer.stop();
                    
                        }
                    catch(Exception e){
                        
                    }
                    }
                
                // Closing also covers players that were never started, so each call releases the
                // old player before creating the next.
                currentPlayer.close();
                currentPlayer=null;
                }
                inputStream = new ByteArrayInputStream(midiArray[trackNo]);
                
                currentPlayer = Manager.createPlayer(inputStream, "audio/midi");            
                if(trackNo==0){
                    // Track 0 is set to play 20 times through; other tracks play once.
                    currentPlayer.setLoopCount(20);
                }
                currentPlayer.start();
                
        
                inputStream = null;
        }            
         catch(Exception e)
         {}
            }
    }
    
    /**
     * Only a player in the STARTED state is closed; a stopped one is kept and gets closed by the
     * next playTrack.
     */
    public static final void stopPlayer()
    {
        if( null != currentPlayer && Player.STARTED == currentPlayer.getState()  )
        {             
            currentPlayer.close();
            currentPlayer = null;
        }
    }    
    
    
    private byte[] loadTrack(String filename, int trackSize) throws Exception
    {                      
        byte[] trackData = new byte[trackSize];
        // A missing resource gives null here, and the read then throws out to the constructor.
        InputStream inputStream = getClass().getResourceAsStream(filename);        
        try
        {             
            // Reads until the buffer is full or the file ends; a shorter file leaves the rest zero.
            int filled = 0, read;
            while ((read = inputStream.read(trackData, filled, trackSize - filled)) > 0)
                filled += read;

        }
        finally
        {
            inputStream.close();
        }

        return trackData;
    }        
}
