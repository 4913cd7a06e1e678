import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level's map as levels.pak holds it: u16 width and u16 height in cells, u8 cell width and
 * height, then tileset id and palette for layer 0 and for layer 1 as signed bytes (-1 for none),
 * the layer count (1 or 2) and each layer's cells, one byte a cell, row by row. The last layer is
 * the solid one. The map shows through a buffer of one camera page, redrawn when it scrolls or a
 * script changes cells.
 */
public class Level
{

    public int width;
    public int height;
    public int cellWidth;
    public int cellHeight;
    /**
     * Origin of the buffered page in pixels.
     */
    public int scrollX;
    public int scrollY;
    /**
     * The scroll change made by the last scrollTo.
     */
    public int pendingX;
    public int pendingY;
    public boolean dirty;
    public int mode;
    public int phase;
    public Layer layers[];
    /**
     * Scroll limits in pixels, x1 y1 x2 y2: the page stays inside them.
     */
    public int limits[] = new int[4];
    public Image buffer;
    public SpriteBank tilesets[];

    /**
     * The game always passes 1 and 1L; the map format has nothing for them to select. Sets the
     * tileset ids and palettes in GameCanvas, where loadTileset reads them.
     */
    public void load(InputStream in, int version, long flags)
    {
        try
        {
            width = in.read() & 0xff | (in.read() & 0xff) << 8;
            height = in.read() & 0xff | (in.read() & 0xff) << 8;
            cellWidth = in.read() & 0xff;
            cellHeight = in.read() & 0xff;
            GameCanvas.tilesetId0 = (byte)in.read();
            GameCanvas.tilesetPalette0 = (byte)in.read();
            GameCanvas.tilesetId1 = (byte)in.read();
            GameCanvas.tilesetPalette1 = (byte)in.read();
            layers = new Layer[in.read() & 0xff];
            for(int i = 0; i < layers.length; i++)
            {
                layers[i] = new Layer(width, height);
                for(int n = 0; n < layers[i].cells.length;)
                {
                    int got = in.read(layers[i].cells, n, layers[i].cells.length - n);
                    if(got < 0)
                    {
                        break;
                    }
                    n += got;
                }
            }
        }
        catch(Exception ex) { }
        setLimits(0, 0, width * cellWidth, height * cellHeight);
        dirty = true;
    }

    /**
     * Makes the page buffer of w x h pixels, drawn with tilesets[i] for layer i.
     */
    public void refresh(int w, int h, SpriteBank tilesets[])
    {
        this.tilesets = tilesets;
        buffer = Image.createImage(w, h);
        dirty = true;
    }

    public void setLimits(int x1, int y1, int x2, int y2)
    {
        limits[0] = x1;
        limits[1] = y1;
        limits[2] = x2;
        limits[3] = y2;
    }

    /**
     * Clamps the page origin so the page stays inside the limits (the left and top limits win
     * when the limits are smaller than a page) and records the change.
     */
    public void scrollTo(int x, int y)
    {
        if(x > limits[2] - buffer.getWidth())
        {
            x = limits[2] - buffer.getWidth();
        }
        if(x < limits[0])
        {
            x = limits[0];
        }
        if(y > limits[3] - buffer.getHeight())
        {
            y = limits[3] - buffer.getHeight();
        }
        if(y < limits[1])
        {
            y = limits[1];
        }
        pendingX = x - scrollX;
        pendingY = y - scrollY;
        if(pendingX != 0 || pendingY != 0)
        {
            scrollX = x;
            scrollY = y;
            dirty = true;
        }
    }

    /**
     * Columns outside the map are solid, so nothing walks off its sides; rows above and below are
     * open, so the player can fall out of it.
     */
    public boolean isSolid(int x, int y)
    {
        if(x < 0 || x >= width)
        {
            return true;
        }
        return layers[layers.length - 1].getCell(x, y) != 0;
    }

    /**
     * Redraws the buffer from the layers' cells when dirty, then draws it at the camera offset.
     */
    public void drawLevel(Graphics g)
    {
        if(dirty)
        {
            dirty = false;
            Graphics bg = buffer.getGraphics();
            bg.setColor(0xff000000);
            bg.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            SpriteBank.setGraphics(bg);
            int firstX = scrollX / cellWidth;
            int firstY = scrollY / cellHeight;
            for(int i = 0; i < layers.length; i++)
            {
                if(tilesets[i] == null)
                {
                    continue;
                }
                for(int row = 0; row * cellHeight < buffer.getHeight(); row++)
                {
                    for(int col = 0; col * cellWidth < buffer.getWidth(); col++)
                    {
                        int tile = layers[i].getCell(firstX + col, firstY + row);
                        if(tile != 0)
                        {
                            tilesets[i].draw(tile - 1, col * cellWidth, row * cellHeight, 0);
                        }
                    }
                }
            }
            SpriteBank.setGraphics(g);
        }
        g.drawImage(buffer, GameCanvas.cameraOffsetX, GameCanvas.cameraOffsetY, Graphics.TOP | Graphics.LEFT);
    }
}
