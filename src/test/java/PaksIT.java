import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The paks as GameCanvas reads them: every header lists one offset more than its entries, so
 * each entry has a size; every message fits the box wrapText gives it, and every help page
 * wraps to six lines, which clear the HELP title.
 */
public class PaksIT
{

    static Phone phone;

    @BeforeClass
    public static void start() throws Exception
    {
        phone = Phone.start().toMenu();
    }

    @Test
    public void everyEntryHasASize() throws Exception
    {
        String names[] = {"/fonts.pak", "/sprites_fonts.pak", "/texts.pak", "/scripts.pak", "/levels.pak", "/sounds.pak", "/sprites.pak", "/actions.pak", "/tilesets.pak"};
        int entries[] = {1, 1, 10, 6, 6, 12, 12, 25, 2};
        Method openPak = phone.canvas.getClass().getMethod("openPak", String.class);
        for(int i = 0; i < names.length; i++)
        {
            assertTrue(names[i], (Boolean)openPak.invoke(null, new String(names[i])));
            assertEquals(names[i], entries[i] + 1, phone.num("entryCount"));
            int sizes[] = (int[])phone.get("entrySizes");
            for(int entry = 0; entry < entries[i]; entry++)
            {
                assertTrue(names[i] + " entry " + entry, sizes[entry] > 0);
            }
            assertEquals("the end mark", 0, sizes[entries[i]]);
        }
    }

    @Test
    public void messagesAndHelpPagesFitTheirBoxes() throws Exception
    {
        // the game stands still while its texts are borrowed
        phone.set(null, "paused", true);
        for(int entry = 0; entry < 6; entry++)
        {
            fits(entry, 0, 94, 32);
        }
        // a help page is centred on the screen: seven lines reach the HELP title, six clear it
        fits(7, 32, 84, 6 * ((short[][])phone.get("fontMetrics"))[0][1]);
        phone.set(null, "paused", false);
    }

    /**
     * Texts from first on of a texts.pak entry keep every word within maxWidth x maxHeight.
     */
    static void fits(int entry, int first, int maxWidth, int maxHeight) throws Exception
    {
        phone.canvas.getClass().getMethod("loadTextResource", int.class).invoke(phone.canvas, entry);
        Method wrap = phone.canvas.getClass().getMethod("wrapText", byte[].class, int.class, int.class, int.class);
        byte texts[][] = (byte[][])phone.get("texts");
        for(int i = first; i < texts.length; i++)
        {
            byte wrapped[] = (byte[])wrap.invoke(null, texts[i], 0, maxWidth, maxHeight);
            assertEquals("entry " + entry + " text " + i, new String(texts[i]).replace(" ", ""), new String(wrapped).replace(" ", "").replace("\n", ""));
        }
    }
}
