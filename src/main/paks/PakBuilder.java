import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Build step, run by Maven as a single-file program: writes the game's nine paks from the readable
 * sources beside it (texts.txt, sprites.txt, actions.txt, level1.txt to level6.txt) into the
 * folder that becomes the jar's root.
 *
 * A pak is a u16 entry count and a u32 offset per entry, little-endian, then the entries. It lists
 * one offset more than it has entries, the end of the data, so that every real entry has a size.
 */
public class PakBuilder
{

    static File source;

    public static void main(String[] args) throws IOException
    {
        source = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        List<byte[]> levels = new ArrayList<>();
        List<byte[]> scripts = new ArrayList<>();
        List<byte[]> texts = new ArrayList<>();
        for(int i = 1; i <= 6; i++)
        {
            LevelSource level = new LevelSource(lines("level" + i + ".txt"));
            levels.add(level.map());
            scripts.add(level.script());
            texts.add(textEntry(level.texts));
        }
        List<List<String>> menuTexts = sections(lines("texts.txt"));
        for(List<String> entry : menuTexts)
        {
            texts.add(textEntry(entry));
        }
        Map<String, List<byte[]>> banks = banks(lines("sprites.txt"));
        write(new File(out, "levels.pak"), levels);
        write(new File(out, "scripts.pak"), scripts);
        write(new File(out, "texts.pak"), texts);
        write(new File(out, "sprites.pak"), banks.get("sprites"));
        write(new File(out, "tilesets.pak"), banks.get("tilesets"));
        write(new File(out, "actions.pak"), actions(lines("actions.txt")));
        List<byte[]> sounds = new ArrayList<>();
        for(int i = 0; i < 12; i++)
        {
            // a blank sound: the emulator's speaker stand-in plays nothing
            sounds.add(new byte[4]);
        }
        write(new File(out, "sounds.pak"), sounds);
        byte font[][] = font();
        write(new File(out, "fonts.pak"), List.of(font[0]));
        write(new File(out, "sprites_fonts.pak"), List.of(font[1]));
    }

    /**
     * The file's lines without comments (from #) and blank lines.
     */
    static List<String> lines(String name) throws IOException
    {
        List<String> result = new ArrayList<>();
        for(String line : Files.readAllLines(new File(source, name).toPath(), StandardCharsets.UTF_8))
        {
            int hash = line.indexOf('#');
            if(hash >= 0 && !line.startsWith("|"))
            {
                line = line.substring(0, hash);
            }
            if(!line.trim().isEmpty())
            {
                result.add(line.trim());
            }
        }
        return result;
    }

    /**
     * Lines grouped under headings "[...]".
     */
    static List<List<String>> sections(List<String> lines)
    {
        List<List<String>> result = new ArrayList<>();
        for(String line : lines)
        {
            if(line.startsWith("["))
            {
                result.add(new ArrayList<>());
            } else
            {
                result.get(result.size() - 1).add(line);
            }
        }
        return result;
    }

    static void write(File file, List<byte[]> entries) throws IOException
    {
        Bytes out = new Bytes();
        out.u16(entries.size() + 1);
        int offset = 0;
        for(byte entry[] : entries)
        {
            out.u32(offset);
            offset += entry.length;
        }
        out.u32(offset);
        for(byte entry[] : entries)
        {
            out.write(entry);
        }
        try(FileOutputStream stream = new FileOutputStream(file))
        {
            stream.write(out.toByteArray());
        }
    }

    /**
     * A texts.pak entry as GameCanvas.loadTextResource reads it: u16 count, u16 lengths, the bytes.
     * A text line is quoted, "" is an empty text and \n a line break.
     */
    static byte[] textEntry(List<String> texts)
    {
        Bytes out = new Bytes();
        out.u16(texts.size());
        List<byte[]> encoded = new ArrayList<>();
        for(String text : texts)
        {
            text = text.substring(text.indexOf('"') + 1, text.lastIndexOf('"')).replace("\\n", "\n");
            encoded.add(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        for(byte text[] : encoded)
        {
            out.u16(text.length);
        }
        for(byte text[] : encoded)
        {
            out.write(text);
        }
        return out.toByteArray();
    }

    /**
     * Banks of flat-box placeholder frames. "bank sprites" or "bank tilesets" starts a bank in that
     * pak, "palette" adds a palette of 4444 colors in hex, and "frame w h x y color [outline]" a box
     * of one palette color, filled or as an outline.
     */
    static Map<String, List<byte[]>> banks(List<String> lines)
    {
        Map<String, List<byte[]>> paks = new HashMap<>();
        List<List<Integer>> palettes = new ArrayList<>();
        List<byte[]> frames = new ArrayList<>();
        String pak = null;
        for(String line : lines)
        {
            String word[] = line.split("\\s+");
            if(word[0].equals("bank") || word[0].equals("end"))
            {
                if(pak != null)
                {
                    paks.computeIfAbsent(pak, k -> new ArrayList<>()).add(bank(palettes, frames));
                }
                pak = word.length > 1 ? word[1] : null;
                palettes = new ArrayList<>();
                frames = new ArrayList<>();
            } else
            if(word[0].equals("palette"))
            {
                List<Integer> palette = new ArrayList<>();
                for(int i = 1; i < word.length; i++)
                {
                    palette.add(Integer.parseInt(word[i], 16));
                }
                palettes.add(palette);
            } else
            if(word[0].equals("frame"))
            {
                int w = Integer.parseInt(word[1]);
                int h = Integer.parseInt(word[2]);
                int color = Integer.parseInt(word[5]);
                boolean outline = word.length > 6;
                Bytes frame = new Bytes();
                frame.write(new byte[] {(byte)w, (byte)h, (byte)Integer.parseInt(word[3]), (byte)Integer.parseInt(word[4])});
                for(int y = 0; y < h; y++)
                {
                    for(int x = 0; x < w; x++)
                    {
                        boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                        frame.write(new byte[] {(byte)(outline && !edge ? 0 : color)});
                    }
                }
                frames.add(frame.toByteArray());
            }
        }
        return paks;
    }

    /**
     * A SpriteBank: u16 palette count, u16 colors per palette, the colors, u16 frame count, frames.
     */
    static byte[] bank(List<List<Integer>> palettes, List<byte[]> frames)
    {
        Bytes out = new Bytes();
        out.u16(palettes.size());
        out.u16(palettes.get(0).size());
        for(List<Integer> palette : palettes)
        {
            for(int color : palette)
            {
                out.u16(color);
            }
        }
        out.u16(frames.size());
        for(byte frame[] : frames)
        {
            out.write(frame);
        }
        return out.toByteArray();
    }

    /**
     * actions.pak: per "[...]" entry a count byte, then per action line a length byte and the
     * frame indices. An empty entry is the single byte 0.
     */
    static List<byte[]> actions(List<String> lines)
    {
        List<byte[]> entries = new ArrayList<>();
        for(List<String> section : sections(lines))
        {
            Bytes out = new Bytes();
            out.write(new byte[] {(byte)section.size()});
            for(String line : section)
            {
                String word[] = line.split("\\s+");
                out.write(new byte[] {(byte)word.length});
                for(String frame : word)
                {
                    out.write(new byte[] {(byte)Integer.parseInt(frame)});
                }
            }
            entries.add(out.toByteArray());
        }
        return entries;
    }

    /**
     * The font, drawn from the JDK's default font: fonts.pak's entry (glyph count, highest code,
     * gap 1, line height 8, space width 3, then the code of each glyph) and a SpriteBank with one
     * 8-pixel-high glyph per code from 32 to 126. Glyph pixels use color 1, the text color, and
     * their shadow, one pixel right and down, color 2.
     */
    static byte[][] font()
    {
        Font font = new Font(Font.DIALOG, Font.PLAIN, 8);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        Bytes table = new Bytes();
        table.u16(95);
        table.u16(126);
        table.u16(1);
        table.u16(8);
        table.u16(3);
        Bytes bank = new Bytes();
        bank.u16(1);
        bank.u16(3);
        bank.u16(0x0000);
        bank.u16(0xffff);
        bank.u16(0xf000);
        bank.u16(95);
        // the 8 rows kept start at the highest ink of the letters and digits
        boolean glyphs[][][] = new boolean[127][][];
        int top = metrics.getAscent();
        for(char c = 32; c <= 126; c++)
        {
            boolean ink[][] = glyphs[c] = glyph(font, metrics, c);
            for(int y = 0; y < ink.length && Character.isLetterOrDigit(c); y++)
            {
                for(int x = 0; x < ink[y].length; x++)
                {
                    if(ink[y][x] && y < top)
                    {
                        top = y;
                    }
                }
            }
        }
        for(char c = 32; c <= 126; c++)
        {
            table.u16(c);
            boolean ink[][] = glyphs[c];
            int w = ink[0].length;
            bank.write(new byte[] {(byte)w, 8, 0, 0});
            for(int y = top; y < top + 8; y++)
            {
                for(int x = 0; x < w; x++)
                {
                    int color = 0;
                    if(y < ink.length && ink[y][x])
                    {
                        color = 1;
                    } else
                    if(y > 0 && x > 0 && y - 1 < ink.length && ink[y - 1][x - 1])
                    {
                        color = 2;
                    }
                    bank.write(new byte[] {(byte)color});
                }
            }
        }
        return new byte[][] {table.toByteArray(), bank.toByteArray()};
    }

    /**
     * The character's pixels, as wide as its advance.
     */
    static boolean[][] glyph(Font font, FontMetrics metrics, char c)
    {
        int w = Math.max(1, metrics.charWidth(c));
        int h = metrics.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.drawString(String.valueOf(c), 0, metrics.getAscent());
        boolean ink[][] = new boolean[h][w];
        for(int y = 0; y < h; y++)
        {
            for(int x = 0; x < w; x++)
            {
                ink[y][x] = (image.getRGB(x, y) & 0xff) > 127;
            }
        }
        return ink;
    }

    /**
     * A level file: "size w h", "tilesets id0 palette0 id1 palette1" (layer 0 the background,
     * layer 1 the solid cells), "map" and its rows, "texts" and the level's messages, "script" and
     * its records.
     *
     * Map characters: solid layer # wall, = floor, - ledge, D door, X crate; background layer w
     * window, p pipe, l lamp, m panel; . empty.
     *
     * Script records, each a type and its values: "player id x y rounds", "guard id x y width
     * flags", "pickup id x y frame bank rounds", "prop id x y frame bank", "zone id x y w h event",
     * "load event", "event id opcode values..." (opcode names: list, cells, checkpoint, switch,
     * flags, frame, limits, camera, spawn, sound, say; "say text color frames" stands for the eight
     * values of opcode 20), or a number for any other type. A value "12c" is 12 cells, 96 pixels,
     * and "12c+4" adds 4.
     */
    static class LevelSource
    {

        static final String SOLID = ".#=-DX";
        static final String BACK = ".wplm";
        static final Map<String, Integer> TYPES = Map.of("player", 1, "guard", 2, "pickup", 5, "zone", 10, "prop", 51, "load", 99, "event", 100);
        static final Map<String, Integer> OPCODES = new HashMap<>();
        static
        {
            String names[] = {"list", "cells", "checkpoint", "switch", "flags", "frame", "limits", "camera", "spawn"};
            for(int i = 0; i < names.length; i++)
            {
                OPCODES.put(names[i], i);
            }
            OPCODES.put("sound", 11);
            OPCODES.put("say", 20);
        }
        int width;
        int height;
        int tilesets[];
        List<String> rows = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        List<int[]> records = new ArrayList<>();

        LevelSource(List<String> lines)
        {
            String part = "";
            for(String line : lines)
            {
                String word[] = line.split("\\s+");
                if(line.equals("map") || line.equals("texts") || line.equals("script"))
                {
                    part = line;
                } else
                if(word[0].equals("size"))
                {
                    width = Integer.parseInt(word[1]);
                    height = Integer.parseInt(word[2]);
                } else
                if(word[0].equals("tilesets"))
                {
                    tilesets = new int[] {Integer.parseInt(word[1]), Integer.parseInt(word[2]), Integer.parseInt(word[3]), Integer.parseInt(word[4])};
                } else
                if(part.equals("map"))
                {
                    // rows start with | so that # (a wall) is not read as a comment
                    rows.add(line.substring(1));
                } else
                if(part.equals("texts"))
                {
                    texts.add(line);
                } else
                {
                    records.add(record(word));
                }
            }
        }

        static int value(String word)
        {
            int sum = 0;
            for(String part : word.split("\\+"))
            {
                if(part.endsWith("c"))
                {
                    sum += Integer.parseInt(part.substring(0, part.length() - 1)) * 8;
                } else
                {
                    sum += Integer.decode(part);
                }
            }
            return sum;
        }

        static int[] record(String word[])
        {
            List<Integer> values = new ArrayList<>();
            values.add(TYPES.containsKey(word[0]) ? TYPES.get(word[0]) : value(word[0]));
            for(int i = 1; i < word.length; i++)
            {
                if(i == 2 && values.get(0) == 100 && word[i].equals("say"))
                {
                    // opcode 20: x, y, text, color, unused, x, frames
                    values.addAll(List.of(20, 0, 0, value(word[3]), value(word[4]), 0, 0, value(word[5])));
                    break;
                }
                values.add(OPCODES.containsKey(word[i]) ? OPCODES.get(word[i]) : value(word[i]));
            }
            int result[] = new int[values.size()];
            for(int i = 0; i < result.length; i++)
            {
                result[i] = values.get(i);
            }
            return result;
        }

        byte[] map()
        {
            Bytes out = new Bytes();
            out.u16(width);
            out.u16(height);
            out.write(new byte[] {8, 8, (byte)tilesets[0], (byte)tilesets[1], (byte)tilesets[2], (byte)tilesets[3], 2});
            // layer 0 the background, layer 1 the solid cells
            for(String tiles : new String[] {BACK, SOLID})
            {
                for(int y = 0; y < height; y++)
                {
                    if(rows.get(y).length() != width)
                    {
                        throw new IllegalArgumentException("map row " + y + " is not " + width + " cells wide");
                    }
                    for(int x = 0; x < width; x++)
                    {
                        out.write(new byte[] {(byte)Math.max(0, tiles.indexOf(rows.get(y).charAt(x)))});
                    }
                }
            }
            return out.toByteArray();
        }

        /**
         * Records as GameCanvas.loadScript reads them: a count byte (the type and its values),
         * then big-endian 16-bit words.
         */
        byte[] script()
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for(int record[] : records)
            {
                out.write(record.length);
                for(int value : record)
                {
                    out.write(value >> 8);
                    out.write(value);
                }
            }
            return out.toByteArray();
        }
    }

    static class Bytes extends ByteArrayOutputStream
    {

        void u16(int value)
        {
            write(value & 0xff);
            write(value >> 8 & 0xff);
        }

        void u32(int value)
        {
            u16(value & 0xffff);
            u16(value >>> 16);
        }

        @Override
        public void write(byte data[])
        {
            write(data, 0, data.length);
        }
    }
}
