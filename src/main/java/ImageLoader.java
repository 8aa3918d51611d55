import java.io.IOException;

import javax.microedition.lcdui.Image;

/*
 A cache for images loaded from the JAR.
*/
public abstract class ImageLoader
{
    public String[]    names;   // sorted resource paths
    /**
     * A slot counts as unloaded exactly when it holds its own placeholder, and checks compare by
     * identity.
     */
    public Image[]     images;  // holds the loaded image or the placeholder
    public Image[]     placeholders;  // holds 1x1 placeholder images
    public int[]       heights;
    public int[]       widths;
    public boolean[]   loaded;
    public boolean     keepLoaded = false;
    public long        memoryThreshold; // in bytes

    
    // Support for manual cache management:
    
    // Do not request disposal of images by default.
    public boolean needsFlush()
    {
        return false;
    }
    
    // Manual cache return
    public final void releaseAll()
    {
        for(int i = 0; i < images.length; i++)
        if(loaded[i])
            images[i] = placeholders[i];
        System.gc();
    }
    
    // Eviction policy hook; nothing can be evicted by default.
    public boolean evictImage()
    {
        return false;
    }
    
    public boolean hasMemory()
    {
        return true; // don't use cache sampling  (try to load everything)
    }
    
    // Support for manual cache tracing
    public Image onImageAccess(Image image) throws IOException
    {
        return null;
    }
    
    // Loads the image if needed
    public final Image getImage(String path) throws IOException
    {
        int index;
        
        // Unknown paths throw. If loadImage declines to load, the 1x1 placeholder is returned.
        if((index = findIndex(path)) < 0)
            throw new IllegalStateException("Image: " + path + " not found in cache");
        else
        if(images[index] != placeholders[index])
            return images[index];
        else
        {
            loadImage(names[index], index);
            return images[index];
        }
    }
    
    public final int heightOf(Image image)
    {
        int idx;
        
        // Registered sizes are returned even while only the placeholder is held, so layout needs
        // no load. Images not in the cache report their own size.
        return ((idx = indexOfImage(image)) < 0 ? image.getHeight() : heights[idx]);
    }
    
    public final int widthOf(Image image)
    {
        int idx;
        
        return ((idx = indexOfImage(image)) < 0 ? image.getWidth() : widths[idx]);
    }
    
    public final void loadImage(String path, int index) throws IOException
    {
        if(index < 0) {throw new IllegalStateException(
            "Image: " + path + " not found in cache");}
        else
        {
            Image pic = images[index];
        
            if(pic == placeholders[index])
            {
                // Load directly only when not keeping images loaded and memory is available;
                // otherwise load only after a flush was requested.
                
                if(keepLoaded || !hasMemory())
                {
                    if(needsFlush())
                    {
                        releaseAll();
                        // fall through to reload
                    }
                    else {return;}
                }
                
                reloadImage(index);
            }
        }
    }
    
    // Returns the image at index, loading it if only the placeholder is held.
    public final Image getImageAt(Image image, int index) throws IOException
    {
        if(index < 0) {return image;}
        else
        {
            if(images[index] == placeholders[index]) {reloadImage(index);}
            return images[index];
        }
    }
    
    // Allow out of memory errors to actually occur
    public final void reloadImage(int index) throws IOException
    {
        // Evicts until usage is under the threshold, and throws OutOfMemoryError once nothing more
        // can be evicted.
        while(hasMemory() == false)
        {
            if(evictImage() == false)
                throw new OutOfMemoryError();
            // Don't call System.gc - a successful evictImage collects the garbage itself
        }
        
        try
        {
            images[index] = Image.createImage(names[index]);
        }
        catch(OutOfMemoryError fail)
        {
            // Each retry first frees one image, so the recursion ends once evictImage returns
            // false and the error is rethrown.
            if(evictImage() == false) {throw fail;}
            reloadImage(index);
        }
    }
    
    // Binary search algorithm for finding index of a file.
    public final int findIndex(String path)
    {
        int bottom  = 0;
        int top     = names.length - 1;
        
        while(bottom <= top)
        {
            int    middle = (bottom + top) >> 1;
            String image  = names[middle];
            int    result = image.compareTo(path);  
            
            if(result < 0)
                bottom = ++middle;
            else
            if(result > 0)
                top = --middle;
            else
                return middle;
        }
        
        // Absent paths give -(insertion point + 1), which is always negative, and an empty array
        // gives -1.
        return -(bottom + 1);
    } // findIndex
    
    public final int indexOfImage(Image image)
    {
        // Matches by identity against both the loaded image and the placeholder. The first hit
        // wins, and -1 means none.
        for(int i = 0; i < images.length; i++)
        if((image == images[i]) || (image == placeholders[i]))
            return i;
        return -1;    
    }
    
    public final void register(String name, int height, int width, int index)
    {
        names[index]  = name;
        heights[index] = height;
        widths[index]  = width;
        // Each slot gets its own placeholder so identity lookups map back to one slot. Every slot
        // is marked loaded here, so releaseAll and evictImage consider all of them.
        placeholders[index] = Image.createImage(1, 1);
        images[index]  = placeholders[index];
        loaded[index]  = true;
    }

} // ImageLoader
