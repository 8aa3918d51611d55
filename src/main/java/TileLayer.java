/*
 * Reads a tile map resource, loads the matching tile sheet through the game, and draws the map in
 * 16-pixel cells. Each cell is drawn by clipping to a 16 by 16 rectangle and then drawing the
 * whole sheet, shifted by the tile's precomputed offsets, so that only that tile shows. drawTiles
 * draws inside a given rectangle and has a separate background mode, while drawLayer covers the
 * screen. Both treat scrollX as a 16.16 fixed-point value and wrap indices past the map edge.
 * After release, sheetIndex is -1 and both draw methods return at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer
{
    /**
     * Index into game.images; -1 means no sheet, which both draw methods check first.
     */
    private int sheetIndex;
    
    public byte[][] tiles;
    
    public byte[] extraData;
    
    public short  rowCount;
    public short  colCount;
    
    public short parallax;                
    
    private short tilesPerRow, tileCount;
    
    /**
     * Horizontal scroll in 16.16 fixed point, so the pixel amount is scrollX >> 16; scrollY holds
     * whole pixels.
     */
    public int scrollX;
    public short scrollY;
    
    public short offsetY;
    
    public String sheetName;
    
    private short[] tileOffsetsX, tileOffsetsY;                
    
    private byte visibleCols;            
    public int tint;
    
    public BonksGameCanvas game;
    
        
    
    /**
     * Resource layout: bytes 0-2 are the sheet code, 3-4 the column count (LE), 5-6 the row count
     * (LE), then the tile bytes row by row.
     */
    public TileLayer( String resourceName, short parallax, BonksGameCanvas game )
    {
        // Placeholders; both are recomputed from the sheet image size once it is loaded.
        this.tilesPerRow = 8;    
        this.tileCount = tilesPerRow;
        
        this.sheetIndex = -1;
        
        this.scrollX = 0;
        this.scrollY = 0;
        
        this.offsetY = 0;
        
        this.visibleCols = 0;    
        
        this.tint = 0x000000;
        
        this.game = game;
        
        ResourceHelper helper = new ResourceHelper();
        
        byte[] buffer = helper.readResourceBytes(resourceName);
        
        StringBuffer sheetNameBuilder = new StringBuffer("/");
        sheetNameBuilder.append( (char)buffer[0]);
        sheetNameBuilder.append( (char)buffer[1]);
        sheetNameBuilder.append( (char)buffer[2]);
        
        this.sheetName = sheetNameBuilder.toString();
                
        // The low byte is masked and the high byte shifted by 8, so bytes 0x40, 0x01 give 320
        // columns.
        this.colCount = (short)((buffer[3] & 0xff) | (((short)buffer[4]) << 8));
        this.rowCount = (short)((buffer[5] & 0xff) | (((short)buffer[6]) << 8));         
        // In background mode the sheet is loaded by its own code; otherwise four codes load a
        // variant sheet with 1 appended.
        if( BonksGameCanvas.gameBackground.equals("TRUE") )
        {
            this.sheetIndex = game.loadImage( this.sheetName );
        }
        else
        {
            if( this.sheetName.equals("/GRS") )
            {
                this.sheetIndex = game.loadImage( "/GRS1" );
            }
            else if( this.sheetName.equals("/ICE") )
            {
                this.sheetIndex = game.loadImage( "/ICE1" );
            }
            else if( this.sheetName.equals("/HIH") )
            {
                this.sheetIndex = game.loadImage( "/HIH1" );
            }
            else if( this.sheetName.equals("/INV") )
            {
                this.sheetIndex = game.loadImage( "/INV1" );
            }
            else
            {
                this.sheetIndex = game.loadImage( this.sheetName );
            }
                
        }
        
        Image sheetImage = game.images[ this.sheetIndex ];
        // tilesPerRow is the number of tiles per sheet row, since x offsets use t % tilesPerRow.
        // With sizes 128 and 64, the divisor is 8 and tileCount is 64*8/16 = 32.
        tilesPerRow = (short)(ImageHelper.imageWidth(sheetImage) / 16);
        tileCount = (short)(ImageHelper.imageHeight(sheetImage) * tilesPerRow / 16);
        
        this.tiles = new byte[this.rowCount][this.colCount];

        for (short row = 0; row < this.rowCount; row++)
        {
            for (int col = 0; col < this.colCount; col++)
            {
                // Tile bytes start after the 7-byte header and run row by row, so row 2, col 5 in
                // a 320-wide map is byte 7 + 645 = 652.
                byte tile = buffer[ 7 + ((row * this.colCount) + col) ];
                
                // Tile values at or above tileCount become tile 0.
                this.tiles[row][col] = (tile < tileCount) ? tile : 0;
            }
        }
        
        // Only resources whose name starts with L get a tint and extraData, which is read from the
        // sheet code plus .dat.
        if( resourceName.charAt(0) == 'L' )
        {
            this.tint = 0x000000;
            
            if(this.sheetName.equals("/HIH"))
            {
                tint = 0x7bb1ff;
            }
            else if(this.sheetName.equals("/ICE"))
            {
                tint = 0x676193;
            }
            
            buffer = helper.readResourceBytes(this.sheetName + ".dat");
            this.extraData = buffer;
        }
        
        this.parallax = parallax;
        
        // Whole tiles across the screen, 11 for a 176-pixel width; drawLayer adds 2 to cover
        // partly shown edge tiles.
        this.visibleCols = (byte)(BonksGameCanvas.screenWidth / 16);                            
        
        this.tileOffsetsX = new short[tileCount];
        this.tileOffsetsY = new short[tileCount];
        
        // Tile t sits at column t % tilesPerRow and row t / tilesPerRow of the sheet; with 8 per
        // row, tile 10 is at (32, 16).
        for (short t = 0; t < tileCount; t++)
        {
            tileOffsetsX[ t ] = (short)((t % tilesPerRow) * 16);
            tileOffsetsY[ t ] = (short)((t / tilesPerRow) * 16);
        }        
    }
    
    
    
    /**
     *  Draws the tile layer.
     *
     *  @param g Graphics context to draw the layer on.
     */
     public final void drawTiles(Graphics g, int startX, int startY, int boundWidth, int boundHeight)
     {                  
        if( sheetIndex == -1 || tiles == null )
            return;                
                
        // First column in view: with startX 0 and scrollX = 40 << 16 this is 2, which matches
        // drawLayer.
        int xStart  = ((startX << 16) + scrollX) / 16 >> 16;
        // scrollY is added to screen y, so a negative scrollY brings later rows into view: startY
        // 0 and scrollY -40 give row 2.
        int yStart  = (startY - scrollY) / 16;                                 
        
        // Background mode always starts at the map's top-left and draws the background image
        // before the tiles.
        if(BonksGameCanvas.gameBackground.equals("TRUE"))
        {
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
            // In background mode the end bounds come from the screen size; the pixel checks inside
            // the loops stop drawing at the screen edge.
            xEnd  =  BonksGameCanvas.screenHeight;
            yEnd  =  BonksGameCanvas.screenWidth;
            
        }
        else
        {
            // Two extra rows and columns cover tiles cut by the scroll offset at the far edges.
            xEnd = xEnd + 2;
            yEnd = yEnd + 2;
        }
        
        int tileY = 0;
        
        if(BonksGameCanvas.gameBackground.equals("TRUE") && BonksGameCanvas.background != null)
        {
            ImageHelper.drawImage(g, BonksGameCanvas.background, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
                
        // Starts one tile early so the first y += 16 lands on row yStart: with yStart 2 and
        // scrollY -40, the first row is drawn at y = -8.
        int y = (yStart * 16 - 16) + scrollY;

        for (tileY = yStart; tileY < yEnd; tileY++)
        {
            y += 16;            
            if ((y + 16) < 0)
                continue;
            
            if (y > BonksGameCanvas.screenHeight)
                break;                                        
            
            // Same fixed-point step as xStart: with xStart 2 and scrollX = 40 << 16, x starts at
            // -24 and the first tile lands at -8.
            int x = (((xStart * 16 - 16) << 16) - scrollX) >> 16;
            for (int tileX = xStart; tileX < xEnd; tileX++)
            {
                x += 16;                
                if ((x + 16) < 0)
                    continue;
                
                if (x > BonksGameCanvas.screenWidth)
                    break;                                
                
                // Indices past the map wrap back with modulo, so the map repeats in both
                // directions.
                int row = (tileY < rowCount) ? tileY : (tileY % rowCount);
                int col = (tileX  < colCount) ? tileX : (tileX % colCount);      
                int tileIndex = tiles[row][col];
                
                // The clip is reset to the bounding rectangle for every tile, because clipRect
                // only narrows the current clip and would otherwise shrink with each cell.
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
    
    /**
     * Drops all references, game included, so the layer cannot draw or load again.
     */
    public final void release()
    {
        this.sheetIndex = -1;
        
        this.tiles  = null;
        this.extraData = null;
        
        this.tileOffsetsX = null;           
        this.tileOffsetsY = null;
        
        this.sheetName = null;
        
        this.game = null;
    }
    
    /**
     * Draw the tile layer.
     *
     * @param g Graphics context to draw the layer on.
     */
    public final void drawLayer(Graphics g)
    {         
        if( sheetIndex == -1 || tiles == null )
            return;                
        
        int x   = 0;
        int y   = 0; 
        // Integer part of scrollX. With scrollX = 40 << 16, firstCol = 2 and the first tile
        // starts at x = -8.
        int scrollPixels  = scrollX >> 16;
        int firstCol  = scrollPixels / 16;
        int endCol  = firstCol + visibleCols + 2;
        int row  = 0;
        int col = 0;
        
        // drawLayer always starts at row 0 and skips rows above the screen with continue.
        y = scrollY - 16;

        for (short tileY = 0; tileY < rowCount; tileY++)
        {
            y += 16;
            if ((y + 16) < 0)
                continue;            
            
            if (y > BonksGameCanvas.screenHeight)
                break;            
            
            // x starts one tile left of the first column's position so that the first += 16 lands
            // on it.
            x = (firstCol * 16) - scrollPixels - 16;
            for (short tileX = (short) firstCol; tileX < endCol; tileX++)
            {
                x += 16;
                if (x > BonksGameCanvas.screenWidth)
                    break;
                
                // Resets to the full screen for each tile so the following clipRect narrows to
                // this cell only.
                g.setClip(0, 0, BonksGameCanvas.screenWidth, BonksGameCanvas.screenHeight);

                row = (tileY >= rowCount) ? (tileY % rowCount) : tileY;
                col = (tileX >= colCount) ? (tileX % colCount) : tileX;
                int tileIndex = tiles[row][col];
                 
                // layers with extra data leave tile 0 transparent
                if (extraData != null && tileIndex == 0)
                    continue;

                g.clipRect(x, y, 16, 16);
                ImageHelper.drawImage(g, game.images[ sheetIndex ], (x 
                                    -                tileOffsetsX[ tileIndex ]), (y 
                                    -                tileOffsetsY[ tileIndex ]), Graphics.TOP|Graphics.LEFT);
            }

        }
    }
    
}
