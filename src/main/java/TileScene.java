/*
 * Draws a scrolling background of 48 by 96 pixel tiles in a 128 by 96 view and moves that view.
 * The constructor reads a tile grid from a byte map and keeps a pixel sheet whose last two entries
 * are its width and height. clampView moves viewX and viewY toward a point, at most 4 pixels per
 * call in x, keeps them inside the map and adds a shake offset while shake's counter runs;
 * followTarget feeds it a point near the target actor. paint then draws every tile the view
 * touches. pixelWidth and pixelHeight are static, so the last scene built sets them for all.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class TileScene {

    public static int pixelWidth;
    public static int pixelHeight;

    public short[] sheet;
    public short[] tiles;
    public int     sheetColumns;
    public int     tileCols;

    public int     gridHeight;
    public boolean clamped = false;
    public int     limit   = -1;
            boolean locked  = false;

    public int     viewX;
    public int     viewY;

            Actor   target;
            int     shakeFrames = -1;
            int     minX    = 0;
            int     offsetX = 0;
            int     offsetY = 0;

    /**
     * The map starts with two big-endian 16-bit values, columns then rows, followed by one signed
     * byte per tile in row order.
     */
    public TileScene( final short[] tilesheet, final byte[] tilemap )
    {
        int position = 0;
        tileCols = ( (tilemap[position++] & 0xFF) << 8) + (tilemap[position++] & 0xFF);
        gridHeight = ( (tilemap[position++] & 0xFF) << 8) + (tilemap[position++] & 0xFF);
        tiles = new short[tileCols * gridHeight];

        for (int tileRow = 0; tileRow < gridHeight; tileRow += 1) {
            for (int tileCol = 0; tileCol < tileCols; tileCol += 1) {
                // Bytes are sign-extended, so a map byte of 0xFF reads as -1, which paint skips
                // like a cell outside the map.
                this.tiles[tileRow * tileCols + tileCol] = tilemap[position++];
            }
        }

        // The second-to-last sheet entry is its pixel width; a width of 240 gives 5 columns of
        // 48-pixel tiles.
        sheetColumns = tilesheet[tilesheet.length - 2] / 48;
        this.sheet   = tilesheet;

        pixelWidth   = this.tileCols * 48;
        // A map of 10 by 2 tiles is 480 by 192 pixels.
        pixelHeight  = this.gridHeight * 96;
    }

    /**
     * Clips to the tile's rectangle, then draws the whole sheet shifted so that the wanted tile
     * lands inside the clip.
     */
    protected final void paintTile( final Graphics g, int tile, int tileX, int tileY )
    {
        int flip = 0;

        // bit 6 of the tile value mirrors the tile horizontally
        if ( 0 != ( tile & 64 ) )
        {
            flip = 1;
        }

        // Dropping the bits from 6 up leaves an index from 0 to 63.
        tile &= 63;

        int clipY = tileY;

        // Only the clip is raised to 0, and shortened by as much, so it ends with the tile. The
        // pixels still draw at the true, possibly negative, tileY.
        if ( clipY < 0 )
        {
            clipY = 0;
        }

        // With 5 sheet columns, tile 7 sits at column 2 and row 1, so srcX is 96 and srcY is 96.
        int srcX = tile % this.sheetColumns * 48;
        int srcY = tile / this.sheetColumns * 96;

        g.setClip( tileX, clipY, 48, 96 - ( clipY - tileY ) );

        if ( tile < 0 )
        {
            g.setColor( 255, 0, 0 );
            g.fillRect( tileX, tileY, 48, 96 );
            return;
        }

        DirectGraphics dg = DirectUtils.getDirectGraphics( g );

        short width = this.sheet[this.sheet.length - 2];
        short height = this.sheet[this.sheet.length - 1];

        // The flipped sheet has the tile's left edge at width - srcX - 48; width 240 and srcX 96
        // put it at 96, so the sheet starts at tileX - 96. 4444 selects 16-bit ARGB pixels with 4
        // bits each.
        if ( 1 == flip )
        {
            dg.drawPixels( this.sheet, true, 0, width, tileX - (width - srcX - 48), tileY - srcY, width, height, DirectGraphics.FLIP_HORIZONTAL, 4444 );
        }
        else
        {
            dg.drawPixels( this.sheet, true, 0, width, tileX - srcX, tileY - srcY, width, height, 0, 4444 );
        }
    }

    /**
     * Gives -1 when a coordinate exceeds the grid size or the computed index falls outside the
     * array.
     */
    public final int tileAt( final int tileCol, final int tileRow )
    {
        if ( tileCol > this.tileCols || tileRow > this.gridHeight )
        {
            return -1;
        }

        try
        {
            return this.tiles[tileRow * this.tileCols + tileCol];
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Takes (x, y) as the wanted top-left; it does nothing while locked, or while the game is
     * paused unless a shake is running.
     */
    public final void clampView( final int x, final int y )
    {
        if ( ( locked ) || ( ( GameCanvas.paused ) && ( shakeFrames < 0 ) ) )
        {
            return;
        }

        // scroll at most 4 pixels per call
        int rightLimit = viewX + 4;
        int leftLimit = viewX - 4;

        int targetX = x;

        if ( targetX > rightLimit )
        {
            targetX = rightLimit;
        }
        else if ( targetX < leftLimit )
        {
            targetX = leftLimit;
        }

        // When clamped is set, limit caps how far right the view may go.
        if ( ( clamped ) && ( limit < targetX ) )
        {
            targetX = limit;
        }

        // the view never scrolls back more than 40 pixels
        int minRight = targetX - 40;
        // minX only grows, trailing the furthest targetX by 40; after a targetX of 200 the view
        // cannot go left of 160 again.
        if ( ( minRight >= 0 ) && ( minX < minRight ) )
        {
            minX = minRight;
        }

        if ( targetX < minX )
        {
            targetX = minX;
        }


        int targetY = y;

        // Shake offsets are added after the scroll limits but before the map bounds, so a shake
        // cannot push the view past the map edges.
        if ( shakeFrames >= 0 )
        {
            updateOffsets();
            targetX += offsetX;
            targetY += offsetY;
        }

        if ( targetX < 0 )
        {
            targetX = 0;
        }
        if ( targetY < 0 )
        {
            targetY = 0;
        }
        // The top-left stays within pixelWidth - 128 and pixelHeight - 96; on a map narrower than
        // the view, the right bound is checked last and wins over 0.
        if ( targetY > (pixelHeight - 96) )
        {
            targetY = pixelHeight - 96;
        }
        if ( targetX > (pixelWidth - 128) )
        {
            targetX = pixelWidth - 128;
        }


        viewX = targetX;
        viewY = targetY;
    }

    final int getViewX()
    {
        return viewX;
    }
    final int getViewY()
    {
        return viewY;
    }

    protected final void paint( Graphics g )
    {

        // From level index 5 on, the view is first filled white, so cells skipped as -1 show
        // white.
        if ( GameCanvas.levelIndex >= 5 )
        {
            g.setColor( 0xFF, 0xFF, 0xFF );
            g.setClip( 0, 0, 128, 96 );
            g.fillRect( 0, 0, 128, 96 );
        }

        // A viewX of 100 covers pixels 100 to 227, which are tile columns 2 to 4.
        int tileLeft   = viewX / 48;
        int tileRight  = (viewX + 128 - 1) / 48;
        int tileTop    = viewY / 96;
        int tileBottom = (viewY + 96 - 1) / 96;

        for (int tileY = tileTop; tileY <= tileBottom; ++tileY) {
            for (int tileX = tileLeft; tileX <= tileRight; ++tileX) {
                int currentTile = tileAt( tileX, tileY );

                if ( -1 != currentTile )
                {
                    paintTile( g, currentTile, tileX * 48 - viewX, tileY * 96 - viewY );
                }
            }
        }
    }

    /**
     * clampView applies the offsets and counts down while shakeFrames is 0 or more.
     */
    final void shake( int frames )
    {
        shakeFrames = frames;
    }

    // shakes the view while the shakeFrames counter runs down
    private final void updateOffsets()
    {
        // shake(2) yields offsets (0,0), then (1,1), then (2,2) on the step that reaches -1, since
        // Java's remainder of -1 is -1.
        shakeFrames--;
        // offsetX alternates 0 and 1. offsetY cycles 1, 0, -1 as shakeFrames counts down.
        offsetX = 1 - shakeFrames % 2;
        offsetY = 1 - shakeFrames % 3;
    }

    /**
     * Positions are shifted right by 8 to get pixels; with no target, the view heads for the map's
     * top-left corner.
     */
    final void followTarget()
    {
        if ( target == null )
        {
            clampView( 0, 0 );
            return;
        }

        int left;

        // The target sits 51 pixels from the view's left edge, or 76 when bit 1 of renderFlags is
        // set; x 25600, which is 100 pixels, gives a left of 49 or 24.
        if ( 0 == ( target.renderFlags & 1 ) )
        {
            left = (target.x >> 8) - 51;
        }
        else
        {
            left = (target.x >> 8) - 76;
        }

        // The target ends up 72 pixels below the view's top edge.
        clampView( left, (target.y >> 8) - 72 );
    }

    /**
     * Asks the actor whether it overlaps the 128 by 96 rectangle at the current view position.
     */
    final boolean isInView( Actor actor )
    {
        return actor.overlaps( getViewX(), getViewY(), 128, 96 );
    }
}
