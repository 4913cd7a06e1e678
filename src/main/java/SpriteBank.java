import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One bank of palette sprites as a pak holds it: u16 palette count P, u16 colors per palette C,
 * P x C colors as ARGB 4444, u16 frame count, then per frame u8 width, u8 height, s8 x offset,
 * s8 y offset and width x height u8 color indices, 0 transparent. Numbers are little-endian like
 * the pak header. load reads exactly one bank, so banks can lie back to back in one stream.
 */
public class SpriteBank
{

    public static Graphics graphics;
    /**
     * Size and offset of the frame chosen last by setFrame. The offset places the frame's top
     * left corner relative to the point it is drawn at.
     */
    public static int frameWidth;
    public static int frameHeight;
    public static int frameOffsetX;
    public static int frameOffsetY;
    /**
     * Palettes as ARGB 4444; drawTextAligned writes the font's entries [0][1] and [0][2].
     */
    public short colors[][];
    /**
     * The current palette as ARGB 8888. draw reads it directly, so a caller may change an entry
     * without setPalette.
     */
    public int palette[];
    public byte pixels[][];
    public int widths[];
    public int heights[];
    public int offsetsX[];
    public int offsetsY[];

    public static void setGraphics(Graphics g)
    {
        graphics = g;
    }

    /**
     * A read error leaves the bank as far as it got; palette 0 is then current.
     */
    public void load(InputStream in)
    {
        try
        {
            int paletteCount = readShort(in);
            int colorCount = readShort(in);
            colors = new short[paletteCount][colorCount];
            for(int i = 0; i < paletteCount; i++)
            {
                for(int j = 0; j < colorCount; j++)
                {
                    colors[i][j] = (short)readShort(in);
                }
            }
            int frameCount = readShort(in);
            pixels = new byte[frameCount][];
            widths = new int[frameCount];
            heights = new int[frameCount];
            offsetsX = new int[frameCount];
            offsetsY = new int[frameCount];
            for(int i = 0; i < frameCount; i++)
            {
                widths[i] = in.read() & 0xff;
                heights[i] = in.read() & 0xff;
                offsetsX[i] = (byte)in.read();
                offsetsY[i] = (byte)in.read();
                pixels[i] = new byte[widths[i] * heights[i]];
                // a stream may return fewer bytes than asked for, so read until the frame is full
                for(int n = 0; n < pixels[i].length;)
                {
                    int got = in.read(pixels[i], n, pixels[i].length - n);
                    if(got < 0)
                    {
                        break;
                    }
                    n += got;
                }
            }
        }
        catch(Exception ex) { }
        setPalette(0);
    }

    private static int readShort(InputStream in) throws java.io.IOException
    {
        return in.read() & 0xff | (in.read() & 0xff) << 8;
    }

    /**
     * Rebuilds palette from colors[i], each 4-bit channel repeated into 8 bits: 0xF84C becomes
     * 0xFF8844CC.
     */
    public void setPalette(int i)
    {
        short src[] = colors[i];
        palette = new int[src.length];
        for(int j = 0; j < src.length; j++)
        {
            int c = src[j] & 0xffff;
            palette[j] = (c >> 12 & 0xf) * 0x11000000 | (c >> 8 & 0xf) * 0x110000 | (c >> 4 & 0xf) * 0x1100 | (c & 0xf) * 0x11;
        }
    }

    public void setFrame(int frame)
    {
        frameWidth = widths[frame];
        frameHeight = heights[frame];
        frameOffsetX = offsetsX[frame];
        frameOffsetY = offsetsY[frame];
    }

    /**
     * Draws the frame with its offset from (x, y) through the current palette, within the clip. Flag bit 1 mirrors
     * it left to right about x, for actors that face left.
     */
    public void draw(int frame, int x, int y, int flags)
    {
        setFrame(frame);
        int w = frameWidth;
        int h = frameHeight;
        if(w == 0 || h == 0)
        {
            return;
        }
        boolean mirror = (flags & 1) != 0;
        byte src[] = pixels[frame];
        int rgb[] = new int[w * h];
        for(int row = 0; row < h; row++)
        {
            for(int col = 0; col < w; col++)
            {
                int index = src[row * w + col] & 0xff;
                if(index != 0)
                {
                    rgb[row * w + (mirror ? w - 1 - col : col)] = palette[index];
                }
            }
        }
        // The host's drawRGB writes past the clip and fails past the screen's edge, so the pixels
        // go through an image, which the clip holds (drawHud clips the charge bar).
        graphics.drawImage(Image.createRGBImage(rgb, w, h, true), mirror ? x - frameOffsetX - w : x + frameOffsetX, y + frameOffsetY, Graphics.TOP | Graphics.LEFT);
    }
}
