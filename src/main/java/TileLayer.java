import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map of 16x16-pixel tiles drawn from one sheet image.
 */
public final class TileLayer
{
    private int sheetIndex;
    
    public byte[][] tiles;
    
    public byte[] extraData;
    
    public short  mapWidth;
    public short  mapHeight;
    
    public short layerIndex;                
    
    private short tileDivisor, tileTotal;
    
    public int scrollX;
    public short scrollY;
    
    public short offsetX;
    
    public String levelCode;
    
    private short[] tileOffsetsX, tileOffsetsY;                
    
    private byte visibleCols;            
    public int tint;
    
    public BonksGameCanvas game;
    
        
    
    /**
     * Resource layout: bytes 0-2 are the sheet code, 3-4 the height (LE), 5-6 the width (LE), then
     * the tile bytes column by column.
     */
    public TileLayer( String levelCode, short layerIndex, BonksGameCanvas game )
    {
        this.tileDivisor = 8;    
        this.tileTotal = tileDivisor;
        
        this.sheetIndex = -1;
        
        this.scrollX = 0;
        this.scrollY = 0;
        
        this.offsetX = 0;
        
        this.visibleCols = 0;    
        
        this.tint = 0x000000;
        
        this.game = game;
        
        ResourceHelper helper = new ResourceHelper();
        
        byte[] buffer = helper.readResourceBytes(levelCode);
        
        StringBuffer optimisedLevelCode = new StringBuffer("/");
        optimisedLevelCode.append( (char)buffer[0]);
        optimisedLevelCode.append( (char)buffer[1]);
        optimisedLevelCode.append( (char)buffer[2]);
        
        this.levelCode = optimisedLevelCode.toString();
                
        this.mapHeight = (short)((buffer[3] & 0xff) | (((short)buffer[4]) << 8));
        this.mapWidth = (short)((buffer[5] & 0xff) | (((short)buffer[6]) << 8));         
        // Outside bgMode, the four listed codes load a sheet named with "1" appended.
        if( BonksGameCanvas.gameBackground.equals("TRUE") )
        {
            this.sheetIndex = game.loadImage( this.levelCode );
        }
        else
        {
            if( this.levelCode.equals("/GRS") )
            {
                this.sheetIndex = game.loadImage( "/GRS1" );
            }
            else if( this.levelCode.equals("/ICE") )
            {
                this.sheetIndex = game.loadImage( "/ICE1" );
            }
            else if( this.levelCode.equals("/HIH") )
            {
                this.sheetIndex = game.loadImage( "/HIH1" );
            }
            else if( this.levelCode.equals("/INV") )
            {
                this.sheetIndex = game.loadImage( "/INV1" );
            }
            else
            {
                this.sheetIndex = game.loadImage( this.levelCode );
            }
                
        }
        
        Image sheetImage = game.images[ this.sheetIndex ];
        // tileDivisor is the number of tiles per sheet row, since x offsets use t % tileDivisor.
        // With sizes 128 and 64, the divisor is 8 and tileTotal is 64*8/16 = 32.
        tileDivisor = (short)(ImageHelper.imageWidth(sheetImage) / 16);
        tileTotal = (short)(ImageHelper.imageHeight(sheetImage) * tileDivisor / 16);
        
        this.tiles = new byte[this.mapWidth][this.mapHeight];

        for (short cols = 0; cols < this.mapWidth; cols++)
        {
            for (int rows = 0; rows < this.mapHeight; rows++)
            {
                byte tile = buffer[ 7 + ((cols * this.mapHeight) + rows) ];
                
                // Tile values at or above tileTotal become tile 0.
                this.tiles[cols][rows] = (tile < tileTotal) ? tile : 0;
            }
        }
        
        // This tests the resource name passed in, not the sheet code. Such layers also load sheet
        // code + ".dat" as extraData.
        if( levelCode.charAt(0) == 'L' )
        {
            this.tint = 0x000000;
            
            if(this.levelCode.toString().equals("/HIH"))
            {
                tint = 0x7bb1ff;
            }
            else if(this.levelCode.toString().equals("/ICE"))
            {
                tint = 0x676193;
            }
            
            buffer = helper.readResourceBytes(this.levelCode + ".dat");
            this.extraData = buffer;
        }
        
        this.layerIndex = layerIndex;
        
        this.visibleCols = (byte)(BonksGameCanvas.screenWidth / 16);                            
        
        // Each tile is drawn by placing the whole sheet shifted by these offsets and clipping to
        // 16x16. With a divisor of 8, tile 10 sits at (32, 16).
        this.tileOffsetsX = new short[tileTotal];
        this.tileOffsetsY = new short[tileTotal];
        
        for (short t = 0; t < tileTotal; t++)
        {
            tileOffsetsX[ t ] = (short)((t % tileDivisor) * 16);
            tileOffsetsY[ t ] = (short)((t / tileDivisor) * 16);
        }        
    }
    
    
    
    /**
     *  Draws the tile layer.
     *
     *  @param g Graphics context to draw the layer on.
     */
     public final void drawTiles(Graphics g, int startX, int startY, int boundWidth, int boundHeight)
     {                  
        try
        {
            if( sheetIndex == -1 || tiles == null )
                return;                
                    
            // scrollX is 16.16 fixed point, so startX is shifted to match before the division.
            // scrollY is plain pixels.
            int xStart  = ((startX << 16) + scrollX) / 16 >> 16;
            int yStart  = (startY - scrollY) / 16;                                 
            
            if(BonksGameCanvas.gameBackground.equals("TRUE"))
            {
                // In bgMode the layer is drawn from the map origin over screen-sized extents.
                xStart = yStart = 0;
            }
            else
            {
                xStart = (xStart < 0) ? 0 : xStart;
                yStart = (yStart < 0) ? 0 : yStart;
            }
                    
            int xEnd  = xStart + boundWidth / 16;
            int yEnd  = yStart + boundHeight / 16;
            
            if(BonksGameCanvas.gameBackground.equals("TRUE"))
            {
                xEnd  =  BonksGameCanvas.screenHeight;
                yEnd  =  BonksGameCanvas.screenWidth;
                
            }
            else
            {
                // Two extra tiles cover partly visible tiles at the edges.
                xEnd = xEnd + 2;
                yEnd = yEnd + 2;
            }
            
            int ptr = 0;
            
            if(BonksGameCanvas.gameBackground.equals("TRUE") && BonksGameCanvas.background != null)
            {
                ImageHelper.drawImage(g, BonksGameCanvas.background, 0, 0, Graphics.TOP|Graphics.LEFT);
            }
                    
            // Starts one tile back because the loop adds 16 before each use.
            int y = (yStart * 16 - 16) + scrollY;

            for (ptr = yStart; ptr < yEnd; ptr++)
            {
                y += 16;            
                if ((y + 16) < 0)
                    continue;
                
                if (y > BonksGameCanvas.screenHeight)
                    break;                                        
                
                int x = (((xStart * 16 - 16) << 16) - scrollX) >> 16;
                for (int i = xStart; i < xEnd; i++)
                {
                    x += 16;                
                    if ((x + 16) < 0)
                        continue;
                    
                    if (x > BonksGameCanvas.screenWidth)
                        break;                                
                    
                    // Indices wrap with modulo, so the map repeats beyond its size.
                    int row = (ptr < mapWidth) ? ptr : (ptr % mapWidth);
                    int col = (i  < mapHeight) ? i : (i % mapHeight);      
                    int tileIndex = tiles[row][col];
                    
                    // The clip is reset to the bounds for each tile, because clipRect can only
                    // narrow it.
                    g.setClip(startX, startY, boundWidth, boundHeight);
                    g.clipRect(x, y, 16, 16);
                    g.setColor(tint);
                    ImageHelper.drawImage(g, game.images[ sheetIndex ], (x 
                                         -                           tileOffsetsX[ tileIndex ]), 
                                        (y -                           tileOffsetsY[ tileIndex ]), 
                                        Graphics.TOP|Graphics.LEFT);
                }
                
            }
        }
        catch (Throwable t)
        {
            // The original throwable propagates unchanged, checked or not.
            throw TileLayer.<RuntimeException>rethrow(t);
        }
    }
    
    public final void release()
    {
        // sheetIndex -1 and null tiles make both draw methods return at once.
        this.sheetIndex = -1;
        
        this.tiles  = null;
        this.extraData = null;
        
        this.tileOffsetsX = null;           
        this.tileOffsetsY = null;
        
        this.levelCode = null;
        
        this.game = null;
    }
    
    /**
     * Draw the tile layer.
     *
     * @param g Graphics context to draw the layer on.
     */
    public final void drawLayer(Graphics g)
    {         
        try
        {
            if( sheetIndex == -1 || tiles == null )
                return;                
            
            int x   = 0;
            int y   = 0; 
            // Integer part of scrollX. With scrollX = 40 << 16, j1 = 2 and the first tile starts
            // at x = -8.
            int i1  = scrollX >> 16;
            int j1  = i1 / 16;
            // Two extra columns cover partial tiles at both edges.
            int i2  = j1 + visibleCols + 2;
            int j2  = 0;
            int ptr = 0;
            
            y = scrollY - 16;

            for (short ptr0 = 0; ptr0 < mapWidth; ptr0++)
            {
                y += 16;
                if ((y + 16) < 0)
                    continue;            
                
                if (y > BonksGameCanvas.screenHeight)
                    break;            
                
                x = (j1 * 16) - i1 - 16;
                for (short i = (short) j1; i < i2; i++)
                {
                    x += 16;
                    if (x > BonksGameCanvas.screenWidth)
                        break;
                    
                    // The clip is restored to the full screen before each tile's clipRect narrows
                    // it.
                    g.setClip(0, 0, BonksGameCanvas.screenWidth, BonksGameCanvas.screenHeight);

                    j2 = (ptr0 >= mapWidth) ? (ptr0 % mapWidth) : ptr0;
                    ptr = (i >= mapHeight) ? (i % mapHeight) : i;
                    int q = tiles[j2][ptr];
                     
                    // layers with extra data leave tile 0 transparent
                    if (extraData != null && q == 0)
                        continue;

                    g.clipRect(x, y, 16, 16);
                    ImageHelper.drawImage(g, game.images[ sheetIndex ], (x 
                                        -                tileOffsetsX[ q ]), (y 
                                        -                tileOffsetsY[ q ]), Graphics.TOP|Graphics.LEFT);
                }

            }
        }
        catch (Throwable t)
        {
            throw TileLayer.<RuntimeException>rethrow(t);
        }
    }
    
    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast is erased, so any throwable leaves undeclared. Callers write "throw rethrow(t)"
        // so the compiler sees the method end.
        throw (T) thrown;
    }
    
}
