import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Banks read back to back from one stream, 4444 palettes expanded to 8888, and frames drawn with
 * transparency, mirrored and within the clip.
 */
public class SpriteBankTest
{

    /**
     * Two banks: the first with one palette and a 1x1 frame; the second with two palettes of
     * three colors and a 3x1 frame of colors 1, 0, 2 hanging one pixel left of its point.
     */
    static final byte BANKS[] = {
        1, 0, 2, 0, 0, 0, (byte)0xff, (byte)0xff, 1, 0, 1, 1, 0, 0, 1,
        2, 0, 3, 0, 0, 0, 0x4c, (byte)0xf8, 0x00, (byte)0xf0, 0, 0, (byte)0xff, (byte)0xff, 0x0f, (byte)0xf0,
        1, 0, 3, 1, -1, 0, 1, 0, 2
    };

    @Test
    public void banksLoadBackToBackAndPalettesExpand() throws Exception
    {
        ByteArrayInputStream in = new ByteArrayInputStream(BANKS);
        SpriteBank first = new SpriteBank();
        first.load(in);
        SpriteBank second = new SpriteBank();
        second.load(in);
        assertEquals(1, first.widths[0]);
        assertEquals(3, second.widths[0]);
        assertEquals(-1, second.offsetsX[0]);
        assertEquals("palette 0 after load", 0xff8844cc, second.palette[1]);
        assertEquals(0xff000000, second.palette[2]);
        second.setPalette(1);
        assertEquals(0xffffffff, second.palette[1]);
        assertEquals(0xff0000ff, second.palette[2]);
    }

    @Test
    public void framesDrawWithTransparencyMirroredAndClipped() throws Exception
    {
        new Rig(ActorTest.ROOM);
        SpriteBank bank = new SpriteBank();
        ByteArrayInputStream in = new ByteArrayInputStream(BANKS);
        bank.load(in);
        bank.load(in);
        Image image = Image.createImage(8, 1);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 8, 1);
        SpriteBank.setGraphics(g);
        bank.draw(0, 2, 0, 0);
        bank.draw(0, 6, 0, 1);
        g.setClip(0, 0, 7, 1);
        bank.draw(0, 8, 0, 0);
        int row[] = new int[8];
        image.getRGB(row, 0, 8, 0, 0, 8, 1);
        assertEquals("hung one pixel left", 0xff8844cc, row[1]);
        assertEquals("index 0 is transparent", 0xff123456, row[2]);
        assertEquals(0xff000000, row[3]);
        assertEquals("mirrored about x", 0xff000000, row[4]);
        assertEquals(0xff8844cc, row[6]);
        assertEquals("clipped out", 0xff123456, row[7]);
    }
}
