/*
 * Builds a GameCanvas on a plain JVM for unit tests. The constructor starts the emulator's
 * headless device once, resets GameCanvas's static fields and loads sprite banks, fonts and
 * actions from the built paks. It then turns the string rows into a one-layer map for Level. Tests
 * place actors with add, install scripts with script, and run frames through paint. Because the
 * state it resets is static, each new Rig replaces what the last one left, which lets tests run
 * one after another in the same JVM.
 */
import java.io.FileInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A GameCanvas in play on a small map of its own, on a plain JVM: the emulator's device without a
 * MIDlet gives the MIDP classes a screen, and the sprite banks and actions come from the built
 * paks. Frames run through GameCanvas.paint, as the game loop runs them.
 */
public class Rig
{

    /**
     * Set once the headless device has started, so later Rigs in the same JVM do not start it
     * again.
     */
    static boolean device;
    public GameCanvas canvas;
    public Image screen;

    /**
     * rows: # solid, anything else empty; cells of 8 x 8 pixels.
     */
    public Rig(String... rows) throws Exception
    {
        if(!device)
        {
            device = true;
            // No jar is given: the device only provides Image and Graphics with a 96 by 65 screen,
            // the size Phone also asks for.
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "96", "65"});
        }
        screen = Image.createImage(96, 65);
        canvas = new GameCanvas();
        GameCanvas.gameState = 12;
        GameCanvas.subStep = 0;
        GameCanvas.levelIndex = 0;
        GameCanvas.counters = new int[9];
        GameCanvas.savedVars = new int[9];
        GameCanvas.scriptTable = new short[200][];
        GameCanvas.scriptCount = 0;
        GameCanvas.actorSlots = null;
        GameCanvas.activeActors = new Actor[32];
        GameCanvas.activeCount = 0;
        GameCanvas.gain = 0;
        GameCanvas.savedGauge = 0;
        GameCanvas.gaugeFull = false;
        GameCanvas.alertFlag = false;
        GameCanvas.overrideVars = null;
        GameCanvas.camX = 0;
        GameCanvas.camY = 0;
        GameCanvas.musicEnabled = false;
        GameCanvas.paletteColors = new int[11];
        GameCanvas.sprites = new SpriteBank[13];
        // Entry 0 of sprites.pak holds twelve banks back to back, and each load reads on from
        // where the last stopped, so loop order decides which bank lands in which slot.
        InputStream in = pak("sprites.pak", 0);
        for(int i = 0; i < 12; i++)
        {
            GameCanvas.sprites[i] = new SpriteBank();
            GameCanvas.sprites[i].load(in);
        }
        GameCanvas.sprites[12] = new SpriteBank();
        GameCanvas.sprites[12].load(pak("sprites_fonts.pak", 0));
        GameCanvas.charMaps = new short[][] {new short[128]};
        GameCanvas.fontMetrics = new short[][] {{1, 8, 3}};
        canvas.healthBarActor = new Actor(GameCanvas.sprites[7], -1, null, -1);
        Actor.animData = new byte[25][][];
        Actor.load(pak("actions.pak", 0), 0);
        Actor.cellWidth = 8;
        Actor.cellHeight = 8;
        // The map record as Level.load reads it: width and height as little-endian 16-bit values,
        // seven header bytes, then one byte per cell, row by row, 1 for '#' and 0 otherwise.
        Bytes map = new Bytes();
        map.u16(rows[0].length());
        map.u16(rows.length);
        map.write(new byte[] {8, 8, -1, -1, 0, 0, 1});
        for(String row : rows)
        {
            for(int x = 0; x < row.length(); x++)
            {
                map.write(row.charAt(x) == '#' ? 1 : 0);
            }
        }
        GameCanvas.level = new Level();
        GameCanvas.level.load(new java.io.ByteArrayInputStream(map.toByteArray()), 1, 1L);
        SpriteBank tiles = new SpriteBank();
        tiles.load(pak("tilesets.pak", 0));
        // A view of 112 by 120 pixels, which bounds scrolling; on a 336-pixel map the last page
        // starts at 224.
        GameCanvas.level.refresh(112, 120, new SpriteBank[] {tiles});
        GameCanvas.drawEnabled = true;
        GameCanvas.player = null;
    }

    /**
     * An entry of a built pak, read past its header as GameCanvas.seekPakEntry does.
     */
    public static InputStream pak(String name, int entry) throws Exception
    {
        InputStream in = new FileInputStream("target/classes/" + name);
        // The header is a 16-bit little-endian count, then that many 32-bit little-endian offsets
        // counted from the end of the header, so skipping the entry's offset lands on its first
        // byte.
        int count = in.read() | in.read() << 8;
        int offsets[] = new int[count];
        for(int i = 0; i < count; i++)
        {
            offsets[i] = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
        }
        in.skip(offsets[entry]);
        return in;
    }

    /**
     * An actor as loadScript makes it from a record: the player (type 1) becomes GameCanvas.player.
     */
    public Actor add(int type, int... data)
    {
        // Records are 16 ints; shorter data is padded with zeros, and data longer than 16 makes
        // arraycopy throw.
        int record[] = new int[16];
        System.arraycopy(data, 0, record, 0, data.length);
        // The player is registered in slot 0 by hand and made GameCanvas.player; any other actor
        // is looked up after construction by the id in data[0].
        if(type == 1)
        {
            Actor actor = new Actor(GameCanvas.sprites[0], -1, null, -1);
            actor.init(type, record);
            GameCanvas.registerActor(actor, 0);
            GameCanvas.player = actor;
            return actor;
        }
        // Type 2 uses bank 2, types 10 to 50 get no bank, and every other type uses bank 3; only
        // type 2 passes 1 as the last constructor argument.
        SpriteBank bank = type == 2 ? GameCanvas.sprites[2] : type >= 10 && type <= 50 ? null : GameCanvas.sprites[3];
        new Actor(bank, type, record, type == 2 ? 1 : 0);
        return GameCanvas.findActorById(data[0]);
    }

    public void frames(int count)
    {
        for(int i = 0; i < count; i++)
        {
            canvas.paint(screen.getGraphics());
        }
    }

    /**
     * Holds the key for the frames, then releases it.
     */
    public void hold(int code, int count)
    {
        // One more frame after the release lets the key-up be handled before the caller checks
        // state.
        canvas.keyPressed(code);
        frames(count);
        canvas.keyReleased(code);
        frames(1);
    }

    public void script(int id, int... entry)
    {
        // Values are cut to 16 bits as shorts, ids must stay below the table's 200 rows, and
        // scriptCount grows to cover the highest id set.
        GameCanvas.scriptTable[id] = new short[entry.length];
        for(int i = 0; i < entry.length; i++)
        {
            GameCanvas.scriptTable[id][i] = (short)entry[i];
        }
        GameCanvas.scriptCount = Math.max(GameCanvas.scriptCount, id + 1);
    }

    static class Bytes extends java.io.ByteArrayOutputStream
    {

        void u16(int value)
        {
            // Low byte first; write keeps only the low 8 bits of value >> 8, so values above 65535
            // lose their top bits.
            write(value & 0xff);
            write(value >> 8);
        }
    }
}
