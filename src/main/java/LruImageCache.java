import java.io.IOException;

import javax.microedition.lcdui.Image;

/*
A cache specialized for J2ME. Uses memory thresholds and LRU eviction policy.
*/
public final class LruImageCache extends ImageLoader
{
    private Runtime runtime = Runtime.getRuntime();
    private long[]  accessTimes;
    private long    initialMemory;
    
    /**
     * Always false, so with keepLoaded set, loadImage returns without loading and images load
     * through onImageAccess instead.
     */
    public final boolean needsFlush()
    {
        return false;
    }
    
    // Eviction policy: LRU (Least Recently Used)
    public final boolean evictImage()
    {
        // Picks the real image with the oldest access time, and the lower index wins a tie.
        // Placeholders are skipped, so false means nothing is left to free.
        int lru = -1;
        
        for(int i = 0; i < images.length; i++)
        {
            if(loaded[i] && (images[i] != placeholders[i]) && 
               ((lru == -1) || (accessTimes[lru] > accessTimes[i])))
                lru = i;
        }
        
        if(lru != -1)
        {
            images[lru] = placeholders[lru];
            System.gc();
            return true;
        }
        return false;
    }
    
    // Memory usage limits
    public final boolean hasMemory()
    {
        // Used bytes are total memory at construction minus current free memory. Example:
        // 1,000,000 total and 250,000 free gives 750,000 used, which is under the 1,000,000
        // threshold, so this returns true; a real OutOfMemoryError still evicts and retries.
        return (initialMemory - runtime.freeMemory()) < memoryThreshold;
    }
    
    // Trace image usage
    public final Image onImageAccess(Image image) throws IOException
    {
        int index = indexOfImage(image);
        Image result = super.getImageAt(image, index);
        
        if(index < 0) {return result;}
        else
        {
            // The time is stamped after loading, so an eviction during the load cannot pick this
            // slot, which still held its placeholder.
            accessTimes[index] = System.currentTimeMillis();
            return result;
        }
    }
    
    public LruImageCache()
    {
        // The threshold is the heap's size at start, whatever the device, so images are not
        // evicted before the heap is really used up.
        memoryThreshold = runtime.totalMemory();
        initialMemory   = runtime.totalMemory();
        // The length of 77 must match the arrays below and register indices 0 to 76.
        accessTimes = new long[77];
        keepLoaded = true; // loadImage only loads when the cache is flushed
        
        names    = new String[77];    
        heights  = new int[77];
        widths   = new int[77];
        images   = new Image[77];
        loaded   = new boolean[77];
        placeholders  = new Image[77];
// Entries must stay in String.compareTo order because findIndex binary searches names, so
// uppercase sorts before lowercase and "/10.png" before "/2.png".
register("/1.png",204,176,0);
register("/10.png",204,176,1);
register("/11.png",204,176,2);
register("/12.png",204,176,3);
register("/13.png",204,176,4);
register("/14.png",204,176,5);
register("/15.png",204,176,6);
register("/2.png",204,176,7);
register("/3.png",204,176,8);
register("/4.png",204,176,9);
register("/5.png",204,176,10);
register("/6.png",204,176,11);
register("/7.png",204,176,12);
register("/8.png",204,176,13);
register("/9.png",204,176,14);
register("/CLO.png",16,64,15);
register("/GRS.png",16,800,16);
register("/GRS1.png",16,800,17);
register("/GRSbg.png",210,180,18);
register("/HIH.png",16,1088,19);
register("/HIH1.png",16,1088,20);
register("/HIHbg.png",210,180,21);
register("/ICE.png",16,624,22);
register("/ICE1.png",16,624,23);
register("/ICEbg.png",210,180,24);
register("/INV.png",16,736,25);
register("/INV1.png",16,736,26);
register("/INVbg.png",210,180,27);
register("/SKY.png",16,80,28);
register("/TRE.png",16,48,29);
register("/VUL.png",32,128,30);
register("/arrows.png",11,13,31);
register("/b0.png",28,114,32);
register("/b1.png",31,98,33);
register("/b10.png",29,114,34);
register("/b11.png",32,98,35);
register("/b12.png",30,111,36);
register("/b13.png",29,38,37);
register("/b14.png",31,127,38);
register("/b15.png",32,85,39);
register("/b16.png",10,40,40);
register("/b17.png",25,24,41);
register("/b2.png",29,109,42);
register("/b3.png",28,38,43);
register("/b4.png",30,106,44);
register("/b5.png",31,84,45);
register("/b6.png",53,154,46);
register("/bo0.png",79,72,47);
register("/cbb1.png",102,88,48);
register("/cbd1.png",102,88,49);
register("/cbp1.png",102,88,50);
register("/e1.png",29,52,51);
register("/e10.png",30,36,52);
register("/e11.png",18,46,53);
register("/e12.png",10,67,54);
register("/e13.png",16,31,55);
register("/e14.png",17,18,56);
register("/e15.png",22,154,57);
register("/e2.png",17,82,58);
register("/e3.png",29,29,59);
register("/e4.png",14,54,60);
register("/e6.png",33,89,61);
register("/e7.png",28,97,62);
register("/e8.png",38,54,63);
register("/e9.png",25,60,64);
register("/hud.png",9,36,65);
register("/i.png",15,15,66);
register("/l0.png",87,160,67);
register("/l1.png",23,100,68);
register("/l2.png",69,108,69);
register("/o0.png",31,80,70);
register("/o1.png",19,19,71);
register("/o2.png",9,27,72);
register("/o3.png",13,12,73);
register("/o4.png",12,11,74);
register("/p.png",29,44,75);
register("/p2.png",92,121,76);
        
    } // LruImageCache()
} // LruImageCache
