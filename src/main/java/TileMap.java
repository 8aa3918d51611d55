/*
 * Loads a tile map resource and draws it in 16-pixel cells cut from one tileset image. The
 * constructor reads a three-character name, 16-bit little-endian column and row counts, and then
 * row-major tile bytes. It also picks the tileset image and precomputes each tile type's source
 * offset in it. paintRegion fills a sub-rectangle using the 16.16 horizontal scroll, and
 * paintTiles fills the screen from integer scroll. Both wrap indices past the map size by modulo
 * and draw one cell at a time by clipping. After release, imageIndex is -1, so both paint methods
 * return without drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    private int imageIndex = -1;
    public byte[][] tiles;
    public byte[] overlay;
    public short rowCount;
    public short colCount;
    public short layer;
    /**
     * Tileset columns of 16-pixel cells, taken from the image width.
     */
    private short cellsPerRow = (short)8;
    /**
     * Number of cells in the tileset; stored tile values below this are kept as they are.
     */
    private short tileTypeCount = (short)8;
    public int scrollX = 0;
    public short scrollY = 0;
    public short originY = (short)0;
    public String mapName;
    private short[] tileOffsetX;
    private short[] tileOffsetY;
    /**
     * Whole tiles across the screen, used by paintTiles to size its column range.
     */
    private byte viewTileSpan = (byte)0;
    public int backgroundColor = 0;
    public BonksGameCanvas game = null;

    public TileMap(final String mapId, short layer, BonksGameCanvas game)
    {
        this.game = game;
        Utils loader = new Utils();
        byte[] mapData = loader.readResource(mapId);
        StringBuffer nameBuilder = new StringBuffer("/").append((char)mapData[0]).append((char)mapData[1]).append((char)mapData[2]);
        mapName = nameBuilder.toString();
        // Low byte first: bytes 40 and 0 give 40 columns.
        colCount = (short)(mapData[3] & 255 | mapData[4] << 8);
        rowCount = (short)(mapData[5] & 255 | mapData[6] << 8);
        // When gameBackground is not "TRUE", four map names load a tileset whose name ends in "1"
        // in place of the plain name.
        if(BonksGameCanvas.gameBackground.equals("TRUE")) {
            imageIndex = game.loadImage(mapName);
        } else if(mapName.equals("/GRS")) {
            imageIndex = game.loadImage("/GRS1");
        } else if(mapName.equals("/ICE")) {
            imageIndex = game.loadImage("/ICE1");
        } else if(mapName.equals("/HIH")) {
            imageIndex = game.loadImage("/HIH1");
        } else if(mapName.equals("/INV")) {
            imageIndex = game.loadImage("/INV1");
        } else {
            imageIndex = game.loadImage(mapName);
        }
        Image tilesImage = game.images[imageIndex];
        cellsPerRow = (short)(tilesImage.getWidth() / 16);
        int cellRows = tilesImage.getHeight();
        // Counts 16x16 cells: a 128x64 image gives 8 per row and 64 * 8 / 16 = 32 tile types.
        tileTypeCount = (short)(cellRows * cellsPerRow / 16);
        tiles = new byte[rowCount][colCount];
        for(int rowIdx = 0; rowIdx < rowCount; rowIdx++)
        {
            for(int colIdx = 0; colIdx < colCount; colIdx++)
            {
                byte tileValue = mapData[7 + rowIdx * colCount + colIdx];
                // Values at or above tileTypeCount become tile 0, so they can index tileOffsetX
                // and tileOffsetY.
                tiles[rowIdx][colIdx] = tileValue < tileTypeCount ? tileValue : (byte)0;
            }
        }
        // Only ids starting with 'L' get an overlay, read from the map name plus ".dat"; its
        // presence makes paintTiles skip tile 0.
        if(mapId.charAt(0) == 'L')
        {
            backgroundColor = 0;
            if(nameBuilder.toString().equals("/HIH")) {
                backgroundColor = 8106495;
            } else if(nameBuilder.toString().equals("/ICE")) {
                backgroundColor = 6775187;
            }
            // The append changes nameBuilder, but mapName was already copied from it.
            String overlayPath = nameBuilder.append(".dat").toString();
            overlay = loader.readResource(overlayPath);
        }
        this.layer = layer;
        viewTileSpan = (byte)(BonksGameCanvas.screenWidth / 16);
        tileOffsetX = new short[tileTypeCount];
        tileOffsetY = new short[tileTypeCount];
        short t = 0;
        while(t < tileTypeCount)
        {
            // With 8 cells per row, tile 10 sits at x 32, y 16 in the tileset.
            tileOffsetX[t] = (short)(t % cellsPerRow * 16);
            tileOffsetY[t] = (short)(t / cellsPerRow * 16);
            t++;
        }
    }

    public final void paintRegion(Graphics g, int regionX, int regionY, int regionW, int regionH)
    {
        short desiredStepX;
        short desiredStepY;
        if(imageIndex == -1 || tiles == null) {
            return;
        }
        // scrollX is a 16.16 fixed-point value
        short firstTileX = (short)(((regionX << 16) + scrollX) / 16 >> 16);
        // Vertical scroll is in whole pixels, unlike scrollX.
        short firstTileY = (short)((regionY - scrollY) / 16);
        // In background mode, drawing starts at tile 0 and the row and column limits come from the
        // screen size, not the region.
        short startTileX = BonksGameCanvas.gameBackground.equals("TRUE") ? 0 : (firstTileX < 0 ? (short)0 : firstTileX);
        short startTileY = BonksGameCanvas.gameBackground.equals("TRUE") ? 0 : (firstTileY < 0 ? (short)0 : firstTileY);
        short endTileX = (short)(startTileX + regionW / 16);
        short endTileY = (short)(startTileY + regionH / 16);
        if(BonksGameCanvas.gameBackground.equals("TRUE")) {
            desiredStepX = (short)BonksGameCanvas.screenHeight;
            desiredStepY = (short)BonksGameCanvas.screenWidth;
        } else {
            desiredStepX = (short)(endTileX + 2);
            desiredStepY = (short)(endTileY + 2);
        }
        if(BonksGameCanvas.gameBackground.equals("TRUE") && BonksGameCanvas.background != null)
        {
            g.drawImage(BonksGameCanvas.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        short tileXOffset = 0;
        // Starts one cell above, because the loop adds 16 before drawing each row.
        short tileYOffset = (short)(startTileY * 16 - 16 + scrollY);
        short currentTileY = startTileY;
        do
        {
            if(currentTileY >= desiredStepY) {
                break;
            }
            tileYOffset = (short)(tileYOffset + 16);
            // Rows wholly above the screen are skipped, and the first row below the screen ends
            // painting.
            if(tileYOffset + 16 < 0) {
                currentTileY++;
            } else if(tileYOffset <= BonksGameCanvas.screenHeight) {
                // Column offsets also start one cell left and are stepped before use; columns past
                // the right edge end the row.
                tileXOffset = (short)((startTileX * 16 - 16 << 16) - scrollX >> 16);
                short tileX = startTileX;
                do
                {
                    if (tileX >= desiredStepX) {
                        break;
                    }
                    tileXOffset = (short)(tileXOffset + 16);
                    if(tileXOffset + 16 < 0) {
                        tileX++;
                    } else if(tileXOffset > BonksGameCanvas.screenWidth) {
                        break;
                    } else {
                        // Indices past the map edge wrap, so the map repeats.
                        int lookupRow = currentTileY < rowCount ? currentTileY : (currentTileY % rowCount);
                        int lookupCol = tileX < colCount ? tileX : (tileX % colCount);
                        byte tile = tiles[lookupRow][lookupCol];
                        // The clip is reset to the region and then narrowed to one cell, so the
                        // whole tileset can be drawn shifted to show just this tile.
                        g.setClip(regionX, regionY, regionW, regionH);
                        g.clipRect(tileXOffset, tileYOffset, 16, 16);
                        g.setColor(backgroundColor);
                        g.drawImage(game.images[imageIndex], tileXOffset - tileOffsetX[tile], tileYOffset - tileOffsetY[tile], Graphics.TOP | Graphics.LEFT);
                        tileX = (short) (tileX + 1);
                    }
                } while(true);
                currentTileY++;
            } else {
                return;
            }
        } while(true);
    }

    public final void release()
    {
        imageIndex = -1;
        tiles = null;
        overlay = null;
        tileOffsetX = null;
        tileOffsetY = null;
        mapName = null;
        game = null;
    }

    public final void paintTiles(Graphics g)
    {
        short colIdx;
        if(imageIndex == -1 || tiles == null) {
                return;
            }
        // Integer pixel scroll; dividing by 16 gives the first visible column.
        short rightTileX = (short)(scrollX >> 16);
        short leftTileX = (short)(rightTileX / 16);
        // Covers the screen width plus two cells, so a partly shown column is included at each
        // edge.
        short endTileX = (short)(leftTileX + (short)viewTileSpan + 2);
        short rowIdx = 0;
        short firstTileY = (short)(scrollY - 16);
        while(rowIdx < rowCount)
        {
            firstTileY = (short)(firstTileY + 16);
            if(firstTileY + 16 < 0) {
                rowIdx++;
                continue;
            }
            if(firstTileY > BonksGameCanvas.screenHeight) {
                break;
            }
            // With scroll 40, leftTileX is 2 and the first cell is drawn at 2 * 16 - 40 = -8.
            short currentTileX = (short)(leftTileX * 16 - rightTileX - 16);
            colIdx = leftTileX;
            while(colIdx < endTileX) {
                currentTileX = (short)(currentTileX + 16);
                if(currentTileX > BonksGameCanvas.screenWidth) {
                    break;
                }
                // Resetting the clip to the full screen each cell undoes the previous cell's
                // narrowing before clipRect.
                g.setClip(0, 0, BonksGameCanvas.screenWidth, BonksGameCanvas.screenHeight);
                int mapRow = rowIdx >= rowCount ? rowIdx % rowCount : rowIdx;
                int mapCol = colIdx >= colCount ? colIdx % colCount : colIdx;
                byte tile = tiles[mapRow][mapCol];
                // With an overlay loaded, tile 0 is not drawn, so whatever is already on screen
                // shows through.
                if(overlay == null || tile != 0)
                {
                    g.clipRect(currentTileX, firstTileY, 16, 16);
                    // The whole tileset is drawn shifted, so only this tile shows inside the clip.
                    g.drawImage(game.images[imageIndex], currentTileX - tileOffsetX[tile], firstTileY - tileOffsetY[tile], Graphics.TOP | Graphics.LEFT);
                }
                colIdx++;
            }
            rowIdx++;
        }
    }

}
