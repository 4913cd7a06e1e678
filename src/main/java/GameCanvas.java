/*
 * Runs a fixed-rate game on a full-screen canvas. run() asks for a repaint roughly every 66 ms,
 * paint() turns the keys gathered by the key callbacks into pressed and released masks, and
 * renderFrame dispatches on gameState. The states cover boot screens, the logo, menus, staged
 * level loading, play, wipes and two-button dialogs. Every resource comes from a pak file: openPak
 * caches one pak's offset table in static fields, seekPakEntry opens the shared fileStream at an
 * entry, and each loader reads that entry and closes the stream. During play, actors sit in two
 * groups of 48 slots; the visible ones are collected, thought, drawn and acted each frame, and a 0
 * to 1000 gauge alerts or calms enemies. Level progress, seven stored values and the sound
 * settings persist in a single record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable
{

    public static Random random;
    /**
     * Graphics of the frame being painted. renderFrame stores it before dispatching, so methods
     * without a Graphics parameter draw onto the current frame.
     */
    public static Graphics graphics;
    /**
     * Stream shared by all loaders. seekPakEntry replaces it, the loader reads its entry, then
     * closes it and sets it to null, so only one entry can be read at a time.
     */
    public static InputStream fileStream;
    /**
     * Frames spent in the current gameState. renderFrame increments it before dispatching, so a
     * state's first frame sees 1. Code that changes state sets it to 0 to give the next state a
     * fresh count.
     */
    public static int stateTimer = 0;
    /**
     * Camera origin in 1/256 pixel units, so camX >> 8 is the pixel scroll passed to the level.
     * During play it moves in whole screens: 28672 (112 px) across and 30720 (120 px) down.
     */
    public static int camX;
    public static int camY;
    /**
     * Actor used by the camera, the HUD and the built-in events. loadScript sets it from the type
     * 1 record, and script opcode 3 can switch it to another actor.
     */
    public static Actor player;
    /**
     * Eleven shades built in init. Entry i blends -8063348 toward opaque black by 100 * (10 - i) /
     * 10 percent, so entry 0 is black, entry 5 is halfway and entry 10 is the base color itself.
     */
    public static int paletteColors[];
    public static Level level;
    public static int levelIndex;
    /**
     * Step within the current gameState. Menu and pause screens use it as a setup or drawing step.
     * In play, processEvent sets 1000 (level cleared) or 1001 (failed), and renderFrame reacts to
     * those values.
     */
    public static int subStep;
    /**
     * Chosen entry codes, one per menu depth, indexed by menuDepth. A 0 in the slot after the
     * current depth means nothing has been picked at that depth yet.
     */
    public static int menuStack[];
    public static int menuDepth;
    /**
     * Highlighted row, shared by the main menu, the pause menu (rows 0 to 5) and the help pages
     * (pages 0 to 8). States reset it when they hand over.
     */
    public static int cursor;
    public static boolean sfxEnabled = true;
    /**
     * Settings of the two-button dialog, state 23. [0] is the first of two text indices drawn as
     * the corner labels, [1] and [2] are the actions for keys -7 and -6, [3] is the label color,
     * and [4] is the state that opened the dialog, which showNotify uses to redraw.
     */
    public static int stateParams[];
    /**
     * Copy of the last script opcode 2 entry. When set, loadScript initialises the player from it
     * and takes only the first value from the level data, so the player restarts with the stored
     * values. A full resetLevel clears it.
     */
    public static int overrideVars[];
    /**
     * Snapshot of counters taken by opcode 2. resetLevel(false) and softReset copy it back, so
     * counters return to that point.
     */
    public static int savedVars[];
    /**
     * Seven 16-bit values kept in the record store. 65535 marks a slot as unset, and saving
     * rewrites the last slot as the total of the other set slots.
     */
    public static int levelStars[];
    /**
     * Nine play statistics. [0] rises every 16 frames of play, [4] counts how often the gauge
     * filled, and [5] counts retries from the failure dialog.
     */
    public static int counters[];
    /**
     * Saved progress. [0] is how many levels can be selected, and levelIndex wraps within 0 .. [0]
     * - 1. [1] is 1 once the key code is entered this session. [2] is the level reached by normal
     * play. [3] is 1 while a level picked from level select is played. [4] counts launches.
     */
    public static int progress[];
    // cheat code typed on the main menu
    public static byte codeInput[] = new byte["19371".length()];
    /**
     * Number of code keys matched so far. Any press that does not match the next character sets it
     * back to 0.
     */
    public static byte codeIndex;
    /**
     * Displayed gauge, 0 to 1000. It eases down by gaugeDecay toward the floor savedGauge +
     * enemyGauge and jumps straight up to the floor when below it. Reaching 1000 sets gaugeFull.
     */
    public static int gain;
    /**
     * Persistent part of the gauge floor. A soft resetLevel keeps seven eighths of it (800 becomes
     * 700), and softReset halves it.
     */
    public static int savedGauge;
    /**
     * Rebuilt by collectActors every frame. Each enemy (type 2) with flag bit 0 adds
     * gaugeAmounts[levelIndex] shifted right by gaugeShiftNormal, or by gaugeShiftFlagged when its
     * flag 8 is set. At levelIndex 0 that is 250 >> 2 = 62 or 250 >> 5 = 7.
     */
    public static int enemyGauge;
    /**
     * Set when gain passes 1000. While it is set, raiseGauge modes 1 and 2 add nothing, and play
     * drains gain until it reaches 0; that clears the flag and calms enemies.
     */
    public static boolean gaugeFull = false;
    /**
     * Set by raiseGauge mode 3 when a watched actor is found. While it is true, play calls
     * raiseGauge(player, 3) every frame, which keeps adding a quarter of gaugeAmounts.
     */
    public static boolean alertFlag = false;
    /**
     * Thirteen sprite banks: 0 to 11 come from sprites.pak and 12 is the font. Bank 8 is the menu
     * title; it is freed before each level and reloaded by runMenuAction(0). Bank 11 is the logo,
     * freed when showLogo ends.
     */
    public static SpriteBank sprites[];
    /**
     * Two groups of 48 slots holding every actor of the level; a null slot is free. Group 0
     * receives the player.
     */
    public static Actor actorSlots[][];
    /**
     * Actors to update this frame, rebuilt by collectActors. Only the first activeCount entries
     * are current.
     */
    public static Actor activeActors[];
    public static SpriteBank tilesets[];
    public static int activeCount;
    /**
     * Per font, maps a character code to its glyph frame. Codes never listed map to frame 0, and
     * codes at or past the array length are skipped when drawing.
     */
    public static short charMaps[][];
    /**
     * Per font, in pixels: [0] is the gap after each glyph, [1] the line height and [2] the width
     * of a space.
     */
    public static short fontMetrics[][];
    /**
     * Color last packed into the font palette. drawTextAligned rebuilds the palette only when the
     * color differs, so setting -1 forces a rebuild.
     */
    public static int lastColor;
    /**
     * Strings of the texts.pak entry loaded last. An index means a different string depending on
     * which entry that was, so callers load the entry before indexing.
     */
    public static byte texts[][];
    /**
     * Message drawn at the bottom of the play screen by drawWorld until bubbleTimer counts down to
     * 0. Null means no message.
     */
    public static byte bubbleText[] = null;
    public static int bubbleColor;
    public static int bubbleTimer;
    public static int bubbleX;
    public static int bubbleOffsetX;
    public static int bubbleOffsetY;
    public static int fuel;
    /**
     * Number of script table slots in use (highest id + 1). processEvent treats smaller ids as
     * script entries and ids at or above it as built-in events.
     */
    public static int scriptCount;
    /**
     * Each direction mask joins an arrow bit and a number-key bit from keyToMask. 513 is 1 (key
     * -1) plus 512 (key 2), 32770 is 2 plus 32768 (key 8), 2052 is 4 plus 2048 (key 4), 8200 is 8
     * plus 8192 (key 6), and 4112 is 16 plus 4096 (key 5).
     */
    public static int keyUp = 513;
    public static int keyDown = 32770;
    public static int keyLeft = 2052;
    public static int keyRight = 8200;
    public static int keyFire = 4112;
    public static int keyNum0 = 131072;
    public static int keyNum1 = 256;
    public static int keyNum3 = 1024;
    public static int keyNum7 = 16384;
    public static int keyNum9 = 65536;
    /**
     * Tileset pak entries for layers 0 and 1 and their palettes; -1 means none. stepLevelLoad sets
     * them to -1 before loadLevel, and loadTileset skips a layer whose entry is still -1.
     */
    public static byte tilesetId0;
    public static byte tilesetId1;
    public static byte tilesetPalette0;
    public static byte tilesetPalette1;
    /**
     * Rows 2, 3 and 4 are used by the enemy logic and columns follow levelIndex. The value is
     * passed to setStat(1, ...).
     */
    public static short damageTable[][] = {
        {87, 87, 87, 87, 86, 87}, {89, 91, 90, 92, 89, 91}, {96, 99, 102, 99, 93, 95},
        {98, 102, 107, 103, 94, 96}, {101, 108, 116, 106, 96, 98}
    };
    /**
     * These per-level tables hold one value for each levelIndex 0 to 5.
     */
    public static short maxSpeedTable[] = {
        13, 13, 13, 13, 13, 13
    };
    public static short shootCooldownTable[] = {
        8, 8, 8, 8, 8, 8
    };
    public static short chargeTimeTable[] = {
        5, 5, 5, 5, 5, 5
    };
    public static int colorTable[] = {
        -339968, -5373895, -12254081, -118783, -14155621, -16775911, -16776961, -16777216,
        -16776961, -16777216, -2624769, -9387281, -394774, -7028806
    };
    public static byte moveModes[] = {
        1, 2, 2, 2, 2, 2
    };
    public static byte swimSpeedTable[] = {
        5, 5, 5, 5, 5, 5
    };
    /**
     * Shift applied to gaugeAmounts for an enemy without flag 8 when building enemyGauge. At
     * levelIndex 1 it gives 250 >> 3 = 31.
     */
    public static byte gaugeShiftNormal[] = {
        2, 3, 3, 3, 3, 3
    };
    public static byte gaugeShiftFlagged[] = {
        5, 5, 5, 5, 5, 5
    };
    /**
     * Base gauge gain per level. raiseGauge adds half of it in mode 1, all of it in mode 2 and
     * a quarter per call in mode 3, so level index 3 gives 150, 300 and 75.
     */
    public static short gaugeAmounts[] = {
        250, 250, 250, 300, 300, 250
    };
    /**
     * Added to gain every play frame while gain is above the floor or the gauge is full. At -10, a
     * full gauge of 1000 empties in 100 frames.
     */
    public static byte gaugeDecay[] = {
        -10, -10, -10, -10, -10, -10
    };
    public static byte currentMenu[] = null;
    /**
     * Menu lists hold text indices of texts.pak entry 7. Picking the item at 1-based position p
     * yields action code p at the top level and parent * 16 + p in a submenu.
     */
    public static byte mainMenu[] = {
        6, 7, 8, 9, 5
    };
    /**
     * Opened by code 1. Its items give codes 17 (start from level 0), 18 (open subMenuA) and 19,
     * which takes the back path.
     */
    public static byte weaponMenu[] = {
        11, 12, 10
    };
    /**
     * Opened by code 18. Code 289 starts the chosen level and 290 goes back.
     */
    public static byte subMenuA[] = {
        13, 10
    };
    /**
     * Opened by code 2. Code 33 toggles musicEnabled, 34 toggles sfxEnabled and 35 goes back.
     */
    public static byte subMenuB[] = {
        22, 24, 10
    };
    /**
     * Pixel offset at which the HUD is drawn. updateCamera eases it toward targetX and targetY and
     * keeps it within -16..0 across and -55..0 down.
     */
    public static int cameraOffsetX = 0;
    public static int cameraOffsetY = 0;
    public static int targetX = 0;
    public static int targetY = 0;
    /**
     * Player center from the previous frame, used to detect a jump.
     */
    public static int lastX;
    public static int lastY;
    /**
     * Frames left during which updateCamera copies the target directly instead of easing toward
     * it.
     */
    public static int snapFrames = 5;
    /**
     * Path of the pak whose header is loaded. entryOffsets and entrySizes always describe
     * this pak, so opening another pak replaces them.
     */
    public static String currentPath;
    /**
     * Values from the header of currentPath: entryCount entries, entry offsets counted from the
     * end of the header, and headerSize = 2 + 4 * entryCount bytes.
     */
    public static int entryCount;
    public static int entryOffsets[];
    public static int headerSize;
    /**
     * Size of each entry, taken as the gap to the next offset. The last entry has no next offset,
     * so its size stays 0.
     */
    public static int entrySizes[];
    /**
     * When false, drawHud paints black and returns. Level end, failure and script opcode 4 change
     * it, and the resets set it back to true.
     */
    public static boolean drawEnabled = true;
    /**
     * HUD actor drawing frames of sprites[7]. It also draws the frame 8 overlay on the menus.
     */
    public Actor healthBarActor;
    /**
     * Last values shown by the HUD: [0] player.timer, [2] player.stats[5] and [6] player.stats[7].
     * Resetting all to -1 makes the first drawHud after a reset see a change.
     */
    public int hudCache[] = {
        -1, -1, -1, -1, -1, -1, -1, -1
    };
    /**
     * Counts down from 32 after a watched value changes. While it is 8 or more the row stays in
     * place; then it slides one pixel per frame for eight frames.
     */
    public int hudAnimTimer;
    /**
     * Row currently shown: 0 for timer and stats[7], 2 for stats[5].
     */
    public int hudRow;
    public static boolean vibrationEnabled = true;
    public static boolean musicEnabled = true;
    /**
     * Twelve sounds from sounds.pak. currentSound is the index last started, or -1 before any.
     */
    public static Sound sounds[] = new Sound[12];
    public static int currentSound = -1;
    /**
     * Script entries indexed by event id, up to 200. entry[0] is the opcode processEvent switches
     * on.
     */
    public static short scriptTable[][] = new short[200][];
    /**
     * Mask of held keys seen at the last paint, used to find new presses and releases.
     */
    public static int lastKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    /**
     * Written by the key callbacks between frames and read once per paint.
     */
    private static int heldKeys;
    private static int pendingReleases;
    /**
     * Current state for renderFrame. -1 ends run and exits.
     */
    public static int gameState;
    public static long frameStart;
    /**
     * Set while the canvas is hidden. paint then only updates the key masks, and run skips
     * repainting.
     */
    public static boolean paused = false;

    /**
     * Works out where the HUD should sit from the player's on-screen center and moves cameraOffset
     * toward it. Flag 0x80 keeps the target 24 px from the player instead of 72, flag 0x20000 uses
     * a margin of 32 instead of 48, and flag 0x200 adds a share of stats[0]. When neither of the
     * last two flags is set, the target is halved toward a middle position.
     */
    public static void updateCamera()
    {
        boolean center = true;
        if(player != null)
        {
            // Pixel center relative to the scroll: the box midpoint across, and posY >> 8 down.
            int centerX = (player.box[0] + player.box[2]) / 2 - level.scrollX;
            int centerY = (player.posY >> 8) - level.scrollY;
            if((player.flags & 0x80) != 0)
            {
                targetX = -(centerX - 24);
            } else
            {
                targetX = -(centerX - 72);
            }
            if((player.flags & 0x20000) != 0)
            {
                targetY = -centerY + 32;
                center = false;
            } else
            {
                targetY = -centerY + 48;
            }
            if((player.flags & 0x200) != 0)
            {
                // stats[0] of 1280 gives 1280 / 100 * 48 / 256 = 12 * 48 / 256 = 2 pixels.
                targetY += player.stats[0] / 100 * 48 / 256;
                center = false;
            }
            // a large jump of the player snaps the HUD instead of easing it
            if(Math.abs(lastX - centerX) > 56 || Math.abs(lastY - centerY) > 60)
            {
                snapFrames = 5;
            }
            lastX = centerX;
            lastY = centerY;
            // Halving pulls the target toward the center: a targetX of -40 becomes (-40 - 8) / 2 =
            // -24.
            if(center)
            {
                targetX = (targetX - 8) / 2;
                targetY = (targetY - 27) / 2;
            }
            // Bounds from the player's box come first and the fixed ranges after, so the fixed
            // ranges win when they disagree.
            int maxY = level.scrollY - player.box[3] + 65;
            if(targetY > maxY)
            {
                targetY = maxY;
            }
            int minY = level.scrollY - player.box[1];
            if(targetY < minY)
            {
                targetY = minY;
            }
            if(targetX > 0)
            {
                targetX = 0;
            }
            if(targetX < -16)
            {
                targetX = -16;
            }
            if(targetY > 0)
            {
                targetY = 0;
            }
            if(targetY < -55)
            {
                targetY = -55;
            }
        }
        // Easing halves the gap each frame, with division truncated toward zero. Going from 0
        // toward -16, the offset runs -8, -12, -14, -15.
        if(snapFrames > 0)
        {
            cameraOffsetX = targetX;
            cameraOffsetY = targetY;
            snapFrames--;
        } else
        {
            cameraOffsetX = (cameraOffsetX + targetX) / 2;
            cameraOffsetY = (cameraOffsetY + targetY) / 2;
        }
    }

    /**
     * Called when the canvas is hidden. It stops painting. In play with no level end pending it
     * switches to the pause menu, so play resumes through it. In other states it sets subStep to
     * 0, so menu and pause screens rebuild from their first step.
     */
    public void hideNotify()
    {
        paused = true;
        // While subStep is 1000 or 1001 the state stays 12, so the pending level end carries on
        // once the canvas is shown again.
        if(gameState == 12)
        {
            if(subStep == 0)
            {
                gameState = 16;
            }
        } else
        {
            subStep = 0;
        }
    }

    /**
     * Called when the canvas is shown again. The level is marked dirty so the whole map is
     * redrawn. A dialog redraws the screen under it according to stateParams[4]: the main menu
     * (11), the pause page (16), or the failure wipe (14), which restarts as state 14.
     */
    public void showNotify()
    {
        SpriteBank.setGraphics(graphics);
        if(level != null)
        {
            level.dirty = true;
        }
        if(gameState == 23)
        {
            if(stateParams[4] == 11)
            {
                runMenuAction(2);
                runMenuAction(10);
            }
            if(stateParams[4] == 16)
            {
                drawPauseMenu(2);
            }
            if(stateParams[4] == 14)
            {
                gameState = 14;
            }
        }
        paused = false;
        // A stateTimer of 0 makes the current state run its first-frame drawing again.
        stateTimer = 0;
        bubbleText = null;
    }

    /**
     * Reads a pak header: a 16-bit little-endian entry count, then one 32-bit little-endian offset
     * per entry. It returns at once when path is the same String object as currentPath and keeps
     * the cached tables; the callers here pass string literals. It returns false when the resource
     * cannot be read.
     */
    public static boolean openPak(String path)
    {
        if(path == currentPath)
        {
            return true;
        }
        currentPath = path;
        try
        {
            fileStream = currentPath.getClass().getResourceAsStream(path);
            // The two bytes 03 00 give 3 entries and a headerSize of 2 + 3 * 4 = 14.
            entryCount = fileStream.read() & 0xff | (fileStream.read() & 0xff) << 8;
            headerSize = 2 + (entryCount << 2);
            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];
            for(int i = 0; i < entryCount; i++)
            {
                entryOffsets[i] = fileStream.read() & 0xff | (fileStream.read() & 0xff) << 8 | (fileStream.read() & 0xff) << 16 | (fileStream.read() & 0xff) << 24;
                // Each size is known only once the next offset is read, so sizes lag one entry
                // behind.
                if(i != 0)
                {
                    entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                }
            }
            // Only the header is read here; seekPakEntry opens a new stream for entry data.
            fileStream.close();
            fileStream = null;
            System.gc();
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    /**
     * Opens a new stream on the current pak and skips to the entry's data. Offsets count from the
     * end of the header, so headerSize is added. openPak must have been called on the same pak
     * first. An index outside 0..entryCount-1 returns without touching fileStream, and read errors
     * are ignored.
     */
    public static void seekPakEntry(int index)
    {
        if(index < 0 || index >= entryCount)
        {
            return;
        }
        try
        {
            fileStream = currentPath.getClass().getResourceAsStream(currentPath);
            fileStream.skip(entryOffsets[index] + headerSize);
        }
        catch(Exception ex) { }
    }

    /**
     * Startup, run once from state 5. It builds the shade palette and work arrays and loads Actor
     * data from actions.pak entry 0. It then loads sprites, sounds, the font table and font
     * sprites, reads the saved record and counts a launch. levelStars and progress keep their
     * contents when state 0 already created them, and they must exist before saveOrLoadRecords
     * reads into them.
     */
    public void init(Graphics gfx)
    {
        paletteColors = new int[11];
        for(int i = 0; i <= 10; i++)
        {
            paletteColors[i] = blendColor(-8063348, 0xff000000, 100 * (10 - i) / 10);
        }
        stateParams = new int[5];
        random = new Random();
        menuStack = new int[10];
        counters = new int[9];
        savedVars = new int[9];
        if(levelStars == null)
        {
            levelStars = new int[7];
            for(int i = 0; i < 7; i++)
            {
                levelStars[i] = 65535;
            }
        }
        if(progress == null)
        {
            progress = new int[5];
        }
        levelIndex = 0;
        currentMenu = mainMenu;
        progress[0] = 1;
        SpriteBank.setGraphics(gfx);
        // 25 slots: entry 0 from init, plus four groups of six per-level sets loaded by
        // stepLevelLoad.
        Actor.animData = new byte[25][][];
        openPak("/actions.pak");
        seekPakEntry(0);
        Actor.load(fileStream, 0);
        try
        {
            fileStream.close();
            fileStream = null;
        }
        catch(Exception ex) { }
        loadSprites();
        loadSounds();
        loadFontTable();
        loadFonts();
        saveOrLoadRecords(false);
        progress[4]++;
    }

    /**
     * Runs one frame for gameState. States 0 and 1 show boot text, 5 initialises, 10 shows the
     * logo, 11 the main menu and 12 play. 13 and 14 are the clear and failure wipes, 15 the staged
     * level load, 16 the pause menu, 19 the ending, 21 help, 22 a retry reload and 23 the dialog.
     * A state moves on by setting gameState and usually resets stateTimer and subStep.
     */
    public void renderFrame(Graphics gfx)
    {
        graphics = gfx;
        stateTimer++;
        SpriteBank.setGraphics(gfx);
        // The second test implies the first, so the collector runs once every 64 frames.
        if((stateTimer & 0xf) == 0 && (stateTimer & 0x3f) == 0)
        {
            System.gc();
        }
        // Keeps the backlight on at full level every frame.
        DeviceControl.setLights(0, 100);
        switch(gameState)
        {
        case 0:
            // The first frame resets stored values to their defaults, reads the saved record over
            // them and draws texts[0] of entry 6. The screen stays for 32 frames.
            if(stateTimer == 1)
            {
                levelStars = new int[7];
                for(int i = 0; i < 7; i++)
                {
                    levelStars[i] = 65535;
                }
                progress = new int[5];
                progress[0] = 1;
                saveOrLoadRecords(false);
                progress[4]++;
                SpriteBank.setGraphics(graphics);
                loadFontTable();
                loadFonts();
                loadTextResource(6);
                graphics.setColor(0xff000000);
                graphics.setClip(0, 0, 96, 65);
                graphics.fillRect(0, 0, 96, 65);
                drawTextAligned(texts[0], 0, 48, 32, -8063348, 3);
            } else
            if(stateTimer >= 32)
            {
                stateTimer = 0;
                gameState = 1;
            }
            break;

        case 1:
            // The text is drawn on the first frame. The second frame switches to state 5, whose
            // init runs while that text is still on screen.
            if(stateTimer == 1)
            {
                SpriteBank.setGraphics(graphics);
                graphics.setColor(0xff000000);
                graphics.setClip(0, 0, 96, 65);
                graphics.fillRect(0, 0, 96, 65);
                drawTextAligned(texts[1], 0, 48, 32, -8063348, 3);
            } else
            {
                stateTimer = 0;
                gameState = 5;
            }
            break;

        // init loads everything, then the logo follows.
        case 5:
            init(gfx);
            stateTimer = 0;
            subStep = 0;
            gameState = 10;
            break;

        case 10:
            if(showLogo(stateTimer))
            {
                gameState = 11;
                stateTimer = 0;
                subStep = 0;
            }
            break;

        case 11:
            // subStep -1 comes from the dialog's back-to-menu action. It only reloads the menu
            // texts, and the next frame runs step 0.
            if(subStep == -1)
            {
                subStep = 0;
                runMenuAction(-1);
            } else
            {
                // Step 0 resets the menu, loads the title bank and returns true, so later frames
                // draw the title with step 2. Step 10 then redraws the list every frame.
                if(runMenuAction(subStep))
                {
                    subStep = 2;
                }
                runMenuAction(10);
                // The code is accepted only while progress[1] is 0. Loading the record clears it,
                // so the code must be entered again after each launch.
                if(pressedKeys != 0 && progress[1] == 0)
                {
                    int keyCode;
                    if((pressedKeys & keyNum1) != 0)
                    {
                        keyCode = 49;
                    } else
                    if((pressedKeys & keyNum3) != 0)
                    {
                        keyCode = 51;
                    } else
                    if((pressedKeys & keyNum7) != 0)
                    {
                        keyCode = 55;
                    } else
                    if((pressedKeys & keyNum9) != 0)
                    {
                        keyCode = 57;
                    } else
                    {
                        keyCode = 0;
                    }
                    // Keys other than 1, 3, 7 and 9 map to code 0. Any pressed key that is not the
                    // next character, including those, sends the sequence back to the start.
                    if("19371".charAt(codeIndex) == keyCode)
                    {
                        codeInput[codeIndex++] = (byte)keyCode;
                        // A full match plays sound 2, marks the code as active and unlocks all six
                        // levels.
                        if(codeIndex >= codeInput.length)
                        {
                            playSound(2, 1, 100, 0);
                            progress[1] = 1;
                            progress[0] = 6;
                        }
                    } else
                    {
                        codeIndex = 0;
                    }
                }
                // Up and down wrap around the current list.
                if((pressedKeys & keyDown) != 0)
                {
                    playSound(1, 1, 100, 0);
                    if(++cursor >= currentMenu.length)
                    {
                        cursor = 0;
                    }
                }
                if((pressedKeys & keyUp) != 0)
                {
                    playSound(1, 1, 100, 0);
                    if(--cursor < 0)
                    {
                        cursor = currentMenu.length - 1;
                    }
                }
                if((pressedKeys & keyLeft) != 0)
                {
                    playSound(1, 1, 100, 0);
                    // Left and right act only inside submenus. Codes 33 and 34 are the first two
                    // items under main entry 2 (2 * 16 + 1 and 2 * 16 + 2). 289 is the first item
                    // under entry 18. These toggle a setting or step levelIndex through 0 ..
                    // progress[0] - 1 with wrap-around.
                    if(menuDepth > 0)
                    {
                        int action = cursor + 1 + menuStack[menuDepth - 1] * 16;
                        switch(action)
                        {
                        case 33:
                            musicEnabled = !musicEnabled;
                            break;

                        case 34:
                            sfxEnabled = !sfxEnabled;
                            break;

                        case 81:
                        case 289:
                            if(--levelIndex < 0)
                            {
                                levelIndex = progress[0] - 1;
                            }
                            break;
                        }
                    }
                }
                if((pressedKeys & keyRight) != 0)
                {
                    playSound(1, 1, 100, 0);
                    if(menuDepth > 0)
                    {
                        int action = cursor + 1 + menuStack[menuDepth - 1] * 16;
                        switch(action)
                        {
                        case 33:
                            musicEnabled = !musicEnabled;
                            break;

                        case 34:
                            sfxEnabled = !sfxEnabled;
                            break;

                        case 81:
                        case 289:
                            if(++levelIndex >= progress[0])
                            {
                                levelIndex = 0;
                            }
                            break;
                        }
                    }
                }
                // Fire or key -6 (mask 0x200000) selects the highlighted entry.
                if((pressedKeys & (keyFire | 0x200000)) != 0)
                {
                    bubbleText = null;
                    // menu entries are encoded as parent * 16 + position
                    menuStack[menuDepth] = cursor + 1;
                    if(menuDepth > 0)
                    {
                        menuStack[menuDepth] += menuStack[menuDepth - 1] * 16;
                    }
                    // Clearing the next depth lets the cursor logic after this switch start a
                    // freshly opened submenu at row 0.
                    menuStack[menuDepth + 1] = 0;
                    // Marks the menu as the screen under a dialog, so showNotify can redraw it.
                    stateParams[4] = 11;
                    switch(menuStack[menuDepth])
                    {
                    // Code 1 opens the submenu and clears any level in memory.
                    case 1:
                        currentMenu = weaponMenu;
                        resetLevel(true);
                        break;

                    case 2:
                        currentMenu = subMenuB;
                        break;

                    // Code 3 opens the help pages.
                    case 3:
                        gameState = 21;
                        stateTimer = 0;
                        subStep = 0;
                        break;

                    // Code 4 saves and opens the exit dialog. Key -7 runs action 1 (quit) and key
                    // -6 runs action 2 (back to the menu).
                    case 4:
                        saveOrLoadRecords(true);
                        gameState = 23;
                        stateTimer = 0;
                        stateParams[0] = 0;
                        stateParams[1] = 1;
                        stateParams[2] = 2;
                        stateParams[3] = paletteColors[10];
                        break;

                    // Code 5 resumes normal play at the level stored in progress[2].
                    case 5:
                        subStep = 0;
                        resetLevel(true);
                        progress[3] = 0;
                        levelIndex = progress[2];
                        sprites[8] = null;
                        gameState = 15;
                        stateTimer = 0;
                        break;

                    // Code 17 starts normal play at the first level. sprites[8] is freed here and
                    // reloaded when the menu returns.
                    case 17:
                        sprites[8] = null;
                        progress[3] = 0;
                        gameState = 15;
                        stateTimer = 0;
                        levelIndex = 0;
                        subStep = 0;
                        break;

                    // Code 18 opens level select. progress[3] = 1 keeps the chosen level from
                    // advancing or recording progress.
                    case 18:
                        progress[3] = 1;
                        currentMenu = subMenuA;
                        break;

                    // The decrement cancels the depth increase below, so the menu stays open on
                    // the same row.
                    case 33:
                        menuDepth--;
                        musicEnabled = !musicEnabled;
                        break;

                    case 34:
                        menuDepth--;
                        sfxEnabled = !sfxEnabled;
                        break;

                    // Starts the level chosen with left and right in level select.
                    case 81:
                    case 289:
                        sprites[8] = null;
                        gameState = 15;
                        stateTimer = 0;
                        break;

                    // Any other code is a back entry. Going back from depth 1 sets the depth to
                    // -1, so the increase below returns it to 0 with the main menu. From deeper,
                    // it steps back two, saves the settings and picks the parent's list.
                    default:
                        playSound(3, 1, 100, 1);
                        menuDepth--;
                        if(menuDepth <= 0)
                        {
                            menuDepth = -1;
                            currentMenu = mainMenu;
                        } else
                        {
                            saveOrLoadRecords(true);
                            menuDepth--;
                            switch(menuStack[menuDepth])
                            {
                            case 1:
                                currentMenu = weaponMenu;
                                break;

                            case 2:
                                currentMenu = subMenuB;
                                break;

                            default:
                                currentMenu = mainMenu;
                                break;
                            }
                        }
                        break;
                    }
                    playSound(2, 1, 100, 0);
                    menuDepth++;
                    // Returning to a depth restores its stored choice. Going back to the main menu
                    // after code 2, for example, puts the cursor on row 1.
                    if(menuStack[menuDepth] != 0)
                    {
                        cursor = (menuStack[menuDepth] & 0xf) - 1;
                    } else
                    if(menuStack[menuDepth - 1] != 4)
                    {
                        cursor = 0;
                    }
                }
            }
            break;

        // Play. The gauge, camera steps and collectActors run before think. The HUD offset and
        // world drawing come after it, and act runs last on actors without flag 0x20 that are not
        // type 9.
        case 12:
            if((stateTimer & 0xf) == 0)
            {
                counters[0]++;
            }
            // While a watched actor is around, the gauge keeps rising every frame.
            if(alertFlag)
            {
                raiseGauge(player, 3);
            }
            // A full gauge drains by gaugeDecay each frame and, once empty, resets alerted enemies.
            // Otherwise gain eases down to the floor or jumps up to it.
            if(gaugeFull)
            {
                if(gain <= 0)
                {
                    gaugeFull = false;
                    resetEnemies();
                } else
                {
                    gain += gaugeDecay[levelIndex];
                }
            } else
            if(gain > savedGauge + enemyGauge)
            {
                gain += gaugeDecay[levelIndex];
            } else
            {
                gain = savedGauge + enemyGauge;
            }
            // When the floor overflows, the gauge is forced full and savedGauge is trimmed so the
            // floor is exactly 1000.
            if(savedGauge + enemyGauge > 1000)
            {
                gain = 1000;
                savedGauge = 1000 - enemyGauge;
                gaugeFull = true;
            }
            // The camera steps a whole screen when the player leaves it. posX 30000 with camX 0 is
            // past 28672, so camX becomes 28672.
            if(player.posX - camX < 0)
            {
                camX -= 28672;
            }
            if(player.posX - camX > 28672)
            {
                camX += 28672;
            }
            if(player.posY - camY < 0)
            {
                camY -= 30720;
            }
            if(player.posY - camY > 30720)
            {
                camY += 30720;
            }
            graphics = gfx;
            SpriteBank.setGraphics(gfx);
            collectActors();
            // When level.pendingX or pendingY is non-zero, a full gauge alerts enemies; otherwise
            // alerted enemies calm down.
            if(level.pendingX != 0 || level.pendingY != 0)
            {
                if(gaugeFull)
                {
                    alertNearby(player);
                } else
                {
                    resetEnemies();
                }
            }
            for(int i = 0; i < activeCount; i++)
            {
                if(activeActors[i] != null)
                {
                    activeActors[i].think();
                }
            }
            // Flag 0x200 on a type 1 player triggers onLand after all think calls.
            if(player.type == 1 && (player.flags & 0x200) != 0)
            {
                player.onLand();
            }
            updateCamera();
            drawWorld();
            for(int i = 0; i < activeCount; i++)
            {
                if(activeActors[i] != null && (activeActors[i].flags & 0x20) == 0 && activeActors[i].type != 9)
                {
                    activeActors[i].act();
                }
            }
            // 1000 ends the level at once with the column wipe. 1001 waits 10 frames before the
            // line wipe.
            if(subStep == 1000)
            {
                gameState = 13;
                stateTimer = 0;
                drawEnabled = false;
            } else
            if(subStep == 1001)
            {
                if(stateTimer >= 10)
                {
                    gameState = 14;
                    stateTimer = 0;
                    drawEnabled = false;
                }
            } else
            if((pressedKeys & 0x400000) != 0)
            {
                // Key -7 opens the pause menu from its first step.
                processEvent(1003, null);
                subStep = 0;
                gameState = 16;
            }
            break;

        // A level started by normal play advances levelIndex. Past the sixth level, the ending
        // (state 19) runs instead of the next load.
        case 13:
            if(wipeColumns(stateTimer))
            {
                resetLevel(true);
                if(progress[3] == 0)
                {
                    levelIndex++;
                }
                if(levelIndex >= 6)
                {
                    gameState = 19;
                } else
                {
                    gameState = 15;
                }
                stateTimer = 0;
                subStep = 0;
            }
            break;

        // Failure. After the line wipe, the dialog offers action 3 (retry) on key -7 and action 2
        // (back to the menu) on key -6, with red labels.
        case 14:
            if(wipeLines(stateTimer))
            {
                gameState = 23;
                stateTimer = 0;
                stateParams[0] = 2;
                stateParams[1] = 3;
                stateParams[2] = 2;
                stateParams[3] = 0xffff0000;
                stateParams[4] = 14;
            }
            break;

        case 15:
            // The first frame draws the title card and saves. From frame 3, stepLevelLoad runs
            // steps 0 to 5 one per frame, so loading ends on frame 8.
            if(stateTimer == 1)
            {
                initMap();
                saveOrLoadRecords(true);
            } else
            if(stepLevelLoad(stateTimer - 3))
            {
                System.gc();
                subStep = 0;
                gameState = 12;
                graphics.setColor(0xff000000);
                graphics.setClip(0, 0, 96, 65);
                graphics.fillRect(0, 0, 96, 65);
            }
            break;

        case 16:
            // Steps 0 and 1 set up and return true, which advances subStep to 2. Step 2 redraws
            // the page each frame and returns false. subStep 4, set by resume, returns true and
            // goes back to play.
            if(drawPauseMenu(subStep))
            {
                if(subStep == 4)
                {
                    subStep = 0;
                    loadTextResource(levelIndex);
                    level.dirty = true;
                    gameState = 12;
                } else
                {
                    subStep++;
                }
            }
            // Six rows with wrap-around.
            if((pressedKeys & keyUp) != 0 && --cursor < 0)
            {
                cursor = 5;
            }
            if((pressedKeys & keyDown) != 0 && ++cursor >= 6)
            {
                cursor = 0;
            }
            // Left or right toggles the setting on rows 2 and 3.
            if((pressedKeys & (keyLeft | keyRight)) != 0)
            {
                switch(cursor)
                {
                case 2:
                    musicEnabled = !musicEnabled;
                    break;

                case 3:
                    sfxEnabled = !sfxEnabled;
                    break;
                }
            }
            if((pressedKeys & (keyFire | 0x200000)) != 0)
            {
                // Each selection sets the dialog defaults: texts 0 and 1 of the pause entry, key
                // -6 returning to this menu, and a forced font palette rebuild.
                lastColor = -1;
                stateParams[0] = 0;
                stateParams[2] = 4;
                stateParams[3] = paletteColors[10];
                stateParams[4] = 16;
                playSound(2, 1, 100, 0);
                switch(cursor)
                {
                // Row 0 resumes. It reloads the level texts, and subStep 4 makes drawPauseMenu
                // hand control back to play.
                case 0:
                    loadTextResource(levelIndex);
                    subStep = 4;
                    break;

                // Row 1 confirms with action 0, which restarts the level.
                case 1:
                    gameState = 23;
                    stateTimer = 0;
                    stateParams[1] = 0;
                    break;

                case 2:
                    musicEnabled = !musicEnabled;
                    break;

                case 3:
                    sfxEnabled = !sfxEnabled;
                    break;

                // Row 4 confirms with action 2 (back to the main menu), and row 5 with action 1
                // (quit).
                case 4:
                    gameState = 23;
                    stateTimer = 0;
                    stateParams[1] = 2;
                    break;

                case 5:
                    gameState = 23;
                    stateTimer = 0;
                    stateParams[1] = 1;
                    break;

                default:
                    break;
                }
                // Settings changed here are saved on every selection.
                saveOrLoadRecords(true);
            }
            break;

        // waitOneStep returns true at once, so this state lasts one frame.
        case 18:
            if(waitOneStep(stateTimer))
            {
                gameState = 11;
                subStep = 0;
                levelIndex = 0;
                stateTimer = 0;
            }
            break;

        case 19:
            if(showEnding(stateTimer))
            {
                gameState = 20;
                cursor = 0;
                subStep = 0;
                levelIndex = 0;
                stateTimer = 0;
            }
            break;

        // waitForTimer returns true at once, so the menu follows the ending on the next frame.
        case 20:
            if(waitForTimer(stateTimer))
            {
                gameState = 11;
                cursor = 0;
                subStep = 0;
                levelIndex = 0;
                stateTimer = 0;
            }
            break;

        case 21:
            if(showHelpPages(stateTimer))
            {
                gameState = 11;
                cursor = 0;
                subStep = 0;
                levelIndex = 0;
                stateTimer = 0;
            }
            break;

        // Retry after softReset. The first frame draws the title card, and the second rebuilds the
        // level in one go, reusing the tilesets and action data that softReset keeps.
        case 22:
            if(stateTimer == 1)
            {
                initMap();
            } else
            {
                reloadLevel();
                System.gc();
                subStep = 0;
                gameState = 12;
                graphics.setColor(0xff000000);
                graphics.setClip(0, 0, 96, 65);
                graphics.fillRect(0, 0, 96, 65);
            }
            break;

        case 23:
            if(stateTimer == 1)
            {
                SpriteBank.setGraphics(graphics);
                // On the first frame only, draws texts[[0] + 1] at the bottom left and texts[[0]]
                // at the bottom right (anchors 36 and 40).
                drawTextWithShadow(texts[stateParams[0] + 1], 0, 1, 64, blendColor(stateParams[3], 0xff000000, 80), stateParams[3], 36);
                drawTextWithShadow(texts[stateParams[0]], 0, 95, 64, blendColor(stateParams[3], 0xff000000, 80), stateParams[3], 40);
            }
            // Only the two soft keys (0x200000 and 0x400000) answer the dialog.
            if((pressedKeys & 0x600000) != 0)
            {
                playSound(2, 1, 100, 1);
                stateTimer = 0;
                subStep = 0;
                stateParams[4] = 0;
                // Key -6 alone runs the action in stateParams[2]. Key -7, or # pressed together
                // with key -6, runs stateParams[1].
                int i = 1;
                if((pressedKeys & 0x480000) != 0)
                {
                    i = 0;
                }
                switch(stateParams[1 + i])
                {
                // Action 0 restarts the level. With the code active, it moves to the next unlocked
                // level instead and wraps to 0.
                case 0:
                    resetLevel(true);
                    if(progress[1] != 0)
                    {
                        if(++levelIndex >= progress[0])
                        {
                            levelIndex = 0;
                        }
                    }
                    gameState = 15;
                    break;

                // Action 1 saves and ends the run loop.
                case 1:
                    saveOrLoadRecords(true);
                    gameState = -1;
                    break;

                // Action 2 returns to the main menu, whose subStep -1 reloads its texts.
                case 2:
                    resetLevel(true);
                    gameState = 11;
                    subStep = -1;
                    levelIndex = 0;
                    break;

                // Action 3 retries. Counters other than [5] return to the snapshot, and [5] counts
                // the retry.
                case 3:
                    softReset();
                    counters[5]++;
                    gameState = 22;
                    break;

                // Action 4 returns to the pause menu and redraws the map.
                case 4:
                    level.dirty = true;
                    gameState = 16;
                    break;
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Scrolls the level to the camera, then draws the map, the actors, the HUD and any message.
     * The map area is 112 by 120 pixels, while the screen clip is 96 by 65.
     */
    public void drawWorld()
    {
        level.scrollTo(camX >> 8, camY >> 8);
        level.drawLevel(graphics);
        // Reading the scroll back keeps camX and camY equal to whatever position Level.scrollTo
        // settled on.
        camX = level.scrollX << 8;
        camY = level.scrollY << 8;
        SpriteBank.setGraphics(graphics);
        graphics.setClip(0, 0, 112, 120);
        for(int i = 0; i < activeCount; i++)
        {
            if(activeActors[i] != null)
            {
                // Actors draw relative to the scroll, passed in 1/256 pixel units like their
                // positions.
                activeActors[i].draw(level.scrollX << 8, level.scrollY << 8);
            }
        }
        graphics.setClip(0, 0, 96, 65);
        drawHud();
        graphics.setColor(0);
        graphics.setClip(0, 0, 96, 65);
        graphics.fillRect(0, 0, 0, 120);
        graphics.fillRect(112, 0, 0, 120);
        if(bubbleText != null)
        {
            SpriteBank.setGraphics(graphics);
            graphics.setClip(0, 0, 96, 65);
            drawTextAligned(bubbleText, 0, 48, 65, bubbleColor, 33);
            // The message lasts bubbleTimer frames, counting down once per drawn frame.
            bubbleTimer--;
            if(bubbleTimer <= 0)
            {
                bubbleText = null;
            }
        }
    }

    /**
     * Draws the HUD at cameraOffset. A change in timer or stats[7] (hudRow 0), or in stats[5]
     * (hudRow 2), restarts a 32-frame display of that row.
     */
    public void drawHud()
    {
        // A hidden HUD paints its black fills and returns before touching hudCache.
        if(!drawEnabled)
        {
            graphics.setColor(0);
            graphics.setClip(0, 0, 96, 65);
            graphics.fillRect(0, 0, 96, 0);
            graphics.fillRect(0, 120, 96, -55);
            return;
        }
        if(player.stats[5] != hudCache[2])
        {
            hudCache[2] = player.stats[5];
            hudAnimTimer = 32;
            hudRow = 2;
        }
        if(player.stats[7] != hudCache[6] || player.timer != hudCache[0])
        {
            hudCache[6] = player.stats[7];
            hudCache[0] = player.timer;
            hudAnimTimer = 32;
            hudRow = 0;
        }
        // i takes the value before the decrement and is capped at 8. So j stays 0 for the first 24
        // frames after a change, then runs -1 to -8.
        int i = hudAnimTimer--;
        if(hudAnimTimer < 0)
        {
            hudAnimTimer = 0;
        }
        if(i > 8)
        {
            i = 8;
        }
        // slide-in offset of the top HUD row
        int j = i - 8;
        SpriteBank.setGraphics(graphics);
        if(hudRow == 0)
        {
            healthBarActor.setFrame(0);
            int bbox[] = healthBarActor.getBounds();
            bbox[1] += j;
            bbox[3] += j;
            graphics.setColor(0xff000000);
            graphics.fillRect(bbox[0], bbox[1], bbox[2] - bbox[0], bbox[3] - bbox[1]);
            graphics.setColor(-8327040);
            // The fill is proportional to timer out of 60: a 30 px box with timer 30 fills 15 px.
            graphics.fillRect(bbox[0], bbox[1], ((bbox[2] - bbox[0]) * player.timer) / 60, bbox[3] - bbox[1]);
            healthBarActor.drawAt(cameraOffsetX << 8, -j + cameraOffsetY << 8);
            // While stats[7] is below 119, frame 1 is drawn clipped to (stats[7] + 1) / 120 of its
            // width, so a value of 59 shows half.
            if(player.stats[7] < 119)
            {
                healthBarActor.spriteBank.setPalette(3);
                healthBarActor.setFrame(1);
                int bbox2[] = healthBarActor.getBounds();
                if(player.stats[7] > 0)
                {
                    int w = ((bbox2[2] - bbox2[0]) * (player.stats[7] + 1)) / 120;
                    bbox2[1] += j;
                    bbox2[3] += j;
                    graphics.setClip(bbox2[0], bbox2[1], w, bbox2[3] - bbox2[1]);
                    healthBarActor.drawAt(cameraOffsetX << 8, -j + cameraOffsetY << 8);
                    graphics.setClip(0, 0, 96, 65);
                }
            }
        }
        // -12288 is -48 px, and subtracting x >> 8 moves the gauge box 48 px to the right.
        int x = -12288;
        healthBarActor.setFrame(4);
        int bbox[] = healthBarActor.getBounds();
        bbox[0] -= x >> 8;
        bbox[2] -= x >> 8;
        graphics.setColor(0xff000000);
        graphics.fillRect(bbox[0], bbox[1], bbox[2] - bbox[0], bbox[3] - bbox[1]);
        // A full gauge flashes palette entry 4 between two colors on alternate frames and fills
        // gain / 1000 of the box in red.
        if(gaugeFull)
        {
            if((stateTimer & 1) == 0)
            {
                healthBarActor.spriteBank.palette[4] = -256;
            } else
            {
                healthBarActor.spriteBank.palette[4] = -3328;
            }
            int fillWidth = ((bbox[2] - bbox[0]) * gain) / 1000;
            graphics.setColor(0xffff0000);
            graphics.fillRect(bbox[0], bbox[1], fillWidth, bbox[3] - bbox[1]);
        } else
        {
            // Gain above the floor shows as a red segment starting at the floor. A 40 px box with
            // floor 250 and gain 500 gets red from 10 px, 10 px wide.
            if(gain > savedGauge + enemyGauge)
            {
                healthBarActor.spriteBank.palette[4] = -1800;
                graphics.setColor(0xffff0000);
                graphics.fillRect(bbox[0] + ((bbox[2] - bbox[0]) * (savedGauge + enemyGauge)) / 1000, bbox[1], ((bbox[2] - bbox[0]) * (gain - savedGauge - enemyGauge)) / 1000, bbox[3] - bbox[1]);
            } else
            {
                healthBarActor.spriteBank.palette[4] = -1800;
            }
            int floor = savedGauge + enemyGauge;
            // The floor fill shifts from paletteColors[10] toward -33024 as the floor rises, by
            // floor / 10 percent.
            graphics.setColor(blendColor(paletteColors[10], -33024, (100 * floor) / 1000));
            graphics.fillRect(bbox[0], bbox[1], ((bbox[2] - bbox[0]) * floor) / 1000, bbox[3] - bbox[1]);
        }
        healthBarActor.drawAt(x + (cameraOffsetX << 8), cameraOffsetY << 8);
        // Row 2 shows stats[6] as a number and one icon per point of stats[5]. The icons are
        // offset 6 px from the row origin and spaced 2 px apart.
        if(hudRow == 2)
        {
            hudCache[2] = player.stats[5];
            int rowX = cameraOffsetX << 8;
            healthBarActor.setFrame(5);
            healthBarActor.drawAt(rowX, -j + cameraOffsetY << 8);
            drawText("" + player.stats[6], 0, 1, j + 2, paletteColors[10], 20);
            int viewX = rowX - 1536;
            healthBarActor.setFrame(6);
            for(int n = 0; n < player.stats[5]; n++)
            {
                healthBarActor.drawAt(viewX, -j + cameraOffsetY << 8);
                viewX -= 512;
            }

        }
        // Flag 8 on the player selects frame 3 instead of 2 for the corner icon.
        if((player.flags & 8) == 0)
        {
            healthBarActor.setFrame(2);
        } else
        {
            healthBarActor.setFrame(3);
        }
        healthBarActor.drawAt(-(96 - cameraOffsetX) << 8, cameraOffsetY << 8);
        healthBarActor.getBounds();
        healthBarActor.setFrame(9);
        healthBarActor.drawAt(-(96 - cameraOffsetX) << 8, -(65 - cameraOffsetY) << 8);
    }

    /**
     * Draws the logo each frame as eight tiles of sprites[11] side by side, centered. On the first
     * frame camX and camY are borrowed to hold the logo width (frameWidth * 8) and height;
     * resetLevel later sets them to 0. Returns true after frame 30 on a key press, or after frame
     * 60, and then frees the bank.
     */
    public boolean showLogo(int frame)
    {
        int j = 0;
        SpriteBank spritebank = sprites[11];
        if(frame == 1)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 65);
            spritebank.setFrame(0);
            camX = SpriteBank.frameWidth << 3;
            camY = SpriteBank.frameHeight;
            SpriteBank.setGraphics(graphics);
        }
        for(j = 0; j < 8; j++)
        {
            spritebank.draw(j, (96 - camX >> 1) + (camX >> 3) * j, 65 - camY >> 1, 0);
        }

        if((frame > 30 && pressedKeys != 0) || frame > 60)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 65);
            sprites[11] = null;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Menu helper selected by step. -1 reloads the menu texts; 0 resets the menu and loads the
     * title bank and is the only step that returns true; 2 draws the title and the app version; 10
     * draws the three visible rows of the current list.
     */
    public boolean runMenuAction(int step)
    {
        switch(step)
        {
        case -1:
            loadTextResource(7);
            stateTimer = 0;
            System.gc();
            break;

        case 0:
            playSound(8, 1, 100, 1);
            saveOrLoadRecords(true);
            currentMenu = mainMenu;
            cursor = 0;
            menuDepth = 0;
            graphics.setColor(0);
            graphics.setClip(0, 0, 96, 65);
            graphics.fillRect(0, 0, 96, 65);
            loadTextResource(7);
            SpriteBank.setGraphics(graphics);
            // The title bank is freed whenever a level starts, so it is read again here.
            if(sprites[8] == null)
            {
                openPak("/sprites.pak");
                seekPakEntry(8);
                sprites[8] = new SpriteBank();
                sprites[8].load(fileStream);
                try
                {
                    fileStream.close();
                    fileStream = null;
                }
                catch(Exception ex) { }
            }
            System.gc();
            return true;

        case 2:
            sprites[8].setFrame(0);
            for(int j = 0; j < 8; j++)
            {
                sprites[8].draw(j, SpriteBank.frameWidth * j, 8, 0);
            }
            // Concatenating with "" turns a null property into the text null instead of failing.
            String s = "" + cMIDlet.instance.getAppProperty("MIDlet-Version");
            // Anchor 24 lines the version's right edge up with the end of the eight title tiles.
            drawText(s, 0, SpriteBank.frameWidth << 3, 0, paletteColors[5], 24);
            break;

        case 10:
            boolean flag = false;
            // Clears the band of five text lines at the bottom of the screen.
            graphics.setClip(0, 65 - 5 * fontMetrics[0][1], 96, 65);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 96, 65);
            for(int k = 0; k < 3; k++)
            {
                int color;
                if(k == 1)
                {
                    color = paletteColors[10];
                } else
                {
                    color = paletteColors[6];
                }
                // Rows k = 0, 1 and 2 show the items before, at and after the cursor, with
                // wrap-around. Cursor 0 in the five-item main menu shows items 4, 0 and 1.
                byte entryIndex = currentMenu[(cursor + k + currentMenu.length - 1) % currentMenu.length];
                // The rows sit 4, 3 and 2 line heights above the bottom, moved down by 4 px.
                int yPos = (65 - (4 - k) * fontMetrics[0][1]) + 4;
                if(entryIndex == 13)
                {
                    // Level numbers are 1-based and padded to two digits: levelIndex 0 shows 01,
                    // and 9 shows 10.
                    String menuText = "< " + new String(texts[entryIndex]) + (levelIndex + 1 < 10 ? ("0" + (levelIndex + 1)) : "" + (levelIndex + 1));
                    menuText += " >";
                    drawText(menuText, 0, 48, yPos, color, 33);
                } else
                {
                    // These items append on or off (texts 25 and 26) for music, vibration and
                    // sound effects.
                    if(entryIndex == 22 || entryIndex == 23 || entryIndex == 24)
                    {
                        if(entryIndex == 22)
                        {
                            flag = musicEnabled;
                        }
                        if(entryIndex == 23)
                        {
                            flag = vibrationEnabled;
                        }
                        if(entryIndex == 24)
                        {
                            flag = sfxEnabled;
                        }
                        drawText(new String(texts[entryIndex]) + new String(flag ? texts[25] : texts[26]), 0, 48, yPos, color, 33);
                    } else
                    {
                        drawTextAligned(texts[entryIndex], 0, 48, yPos, color, 33);
                    }
                }
            }

            // Anchor 33 centers the footer across and puts its bottom at y 64.
            drawTextAligned(texts[2], 0, 48, 64, paletteColors[6], 33);
            SpriteBank.setGraphics(graphics);
            healthBarActor.setFrame(8);
            healthBarActor.drawAt(0, -16640);
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Draws the pause page in steps. Step 0 loads the pause texts and resets the cursor; step 1
     * does nothing. Step 2 clears the screen, draws the page with a bar behind the cursor row,
     * then redraws that row in the highlight color. Steps other than 2 return true without
     * drawing, and step 2 returns false.
     */
    public boolean drawPauseMenu(int step)
    {
        // j is five line heights, so j >> 1 puts the top of the block 2.5 lines above the middle.
        int j = (10 * fontMetrics[0][1]) / 2;
        switch(step)
        {
        case 0:
            loadTextResource(8);
            cursor = 0;
            stateTimer = 0;
            return true;

        default:
            return true;

        case 1:
            return true;

        case 2:
            graphics.setColor(0xff000000);
            graphics.setClip(0, 0, 96, 65);
            graphics.fillRect(0, 0, 96, 65);
            SpriteBank.setGraphics(graphics);
            drawTextAligned(texts[6], 0, 48, 32 - (j >> 1), paletteColors[5], 1);
            graphics.setColor(paletteColors[1]);
            graphics.fillRect(0, 32 - (j >> 1) + cursor * fontMetrics[0][1], 96, fontMetrics[0][1] - 1);
            break;
        }
        if(cursor == 2 || cursor == 3)
        {
            boolean flag = false;
            if(cursor == 2)
            {
                flag = musicEnabled;
            } else
            {
                flag = sfxEnabled;
            }
            // Rows 2 and 3 show texts 9 and 10 followed by on or off (texts 14 and 15).
            drawText(new String(texts[7 + cursor]) + new String(flag ? texts[14] : texts[15]), 0, 48, 32 - (j >> 1) + cursor * fontMetrics[0][1], paletteColors[10], 1);
        } else
        {
            int l = cursor;
            // While the code is active, row 1 shows text 13 instead of text 8.
            if(cursor == 1 && progress[1] != 0)
            {
                l = 6;
            }
            drawTextAligned(texts[7 + l], 0, 48, 32 - (j >> 1) + cursor * fontMetrics[0][1], paletteColors[10], 1);
        }
        healthBarActor.setFrame(8);
        healthBarActor.drawAt(cameraOffsetX << 8, -(65 - cameraOffsetY) << 8);
        return false;
    }

    /**
     * Failure wipe. For the first 19 frames, black horizontal lines one cell apart creep down by
     * frame / 2 pixels. Once frame passes 5 + 2 * cellHeight, it draws texts[4] of the pause entry
     * and returns true; with 8 px cells that is frame 22.
     */
    public boolean wipeLines(int frame)
    {
        if(frame == 1)
        {
            playSound(10, 1, 100, 1);
        }
        if(frame < 20)
        {
            graphics.setColor(0);
            graphics.setClip(0, 0, 96, 65);
            for(int j = 0; j < 65 / level.cellHeight; j++)
            {
                graphics.drawLine(0, frame / 2 + j * level.cellHeight, 96, frame / 2 + j * level.cellHeight);
            }

        }
        if(frame > 5 + level.cellHeight * 2)
        {
            loadTextResource(8);
            SpriteBank.setGraphics(graphics);
            drawTextWithShadow(texts[4], 0, 48, 32, -12648448, 0xffff0000, 3);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Clear wipe. It works the same way with vertical lines one cell apart and shows texts[5] in
     * green. The text is redrawn every frame after 5 + 2 * cellHeight, and the wipe ends only
     * after frame 32.
     */
    public boolean wipeColumns(int frame)
    {
        if(frame == 1)
        {
            playSound(11, 1, 100, 1);
        }
        if(frame < 20)
        {
            graphics.setColor(0);
            graphics.setClip(0, 0, 96, 65);
            for(int j = 0; j < 96 / level.cellWidth; j++)
            {
                graphics.drawLine(frame / 2 + j * level.cellWidth, 0, frame / 2 + j * level.cellWidth, 65);
            }

        }
        if(frame > 5 + level.cellHeight * 2)
        {
            loadTextResource(8);
            SpriteBank.setGraphics(graphics);
            drawTextWithShadow(texts[5], 0, 48, 32, -16761088, -16711936, 3);
        }
        if(frame > 32)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public boolean waitOneStep(int frame)
    {
        return true;
    }

    public boolean waitForTimer(int frame)
    {
        return true;
    }

    /**
     * Ending. The first frame unlocks all six levels and draws texts 0 to 2 of entry 9 centered on
     * three lines. It ends on any key or after 176 frames.
     */
    public boolean showEnding(int frame)
    {
        if(frame == 1)
        {
            progress[0] = 6;
            loadTextResource(9);
            SpriteBank.setGraphics(graphics);
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, 96, 65);
            for(int j = 0; j < 3; j++)
            {
                drawTextAligned(texts[j], 0, 48, 32 - fontMetrics[0][1] * (1 - j), paletteColors[10], 1);
            }

        }
        if(pressedKeys != 0)
        {
            return true;
        }
        if(frame > 176)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Help. It shows page cursor (0 to 8) as text 32 + cursor of the menu entry, wrapped to 84 by
     * 60 px, and redraws only on the first frame or a key press. Right or key -7 goes forward and
     * left or key -6 goes back, clamped at the ends; fire leaves. The back and forward hints
     * (texts 29 and 30) appear only when a page exists in that direction.
     */
    public boolean showHelpPages(int frame)
    {
        if(frame == 1 || pressedKeys != 0)
        {
            if((pressedKeys & keyRight) != 0 || (pressedKeys & 0x400000) != 0)
            {
                // At the last page the cursor is set back to 8. stateTimer is reset only when the
                // page actually changes.
                if(++cursor >= 9)
                {
                    cursor = 8;
                } else
                {
                    stateTimer = 0;
                }
            }
            if((pressedKeys & keyLeft) != 0 || (pressedKeys & 0x200000) != 0)
            {
                if(--cursor < 0)
                {
                    cursor = 0;
                } else
                {
                    stateTimer = 0;
                }
            }
            if((pressedKeys & keyFire) != 0)
            {
                return true;
            }
            graphics.setColor(0xff000000);
            graphics.setClip(0, 0, 96, 65);
            graphics.fillRect(0, 0, 96, 65);
            drawTextAligned(wrapText(texts[32 + cursor], 0, 84, 60), 0, 48, 32, paletteColors[10], 3);
            if(cursor != 0)
            {
                drawTextAligned(texts[29], 0, 0, 65, paletteColors[6], 32);
            }
            drawTextAligned(texts[31], 0, 48, 1, paletteColors[6], 17);
            if(cursor != 8)
            {
                drawTextAligned(texts[30], 0, 96, 65, paletteColors[6], 40);
            }
        }
        return false;
    }

    /**
     * Draws the level title card and records progress: progress[2] changes only for levels reached
     * by normal play, and progress[0] is raised to levelIndex when lower. Loads the menu texts (7),
     * so the text indices used here refer to that entry.
     */
    public void initMap()
    {
        playSound(9, 1, 100, 1);
        if(progress[3] == 0)
        {
            progress[2] = levelIndex;
        }
        if(progress[0] < levelIndex)
        {
            progress[0] = levelIndex;
        }
        loadTextResource(7);
        graphics.setColor(0);
        graphics.setClip(0, 0, 96, 65);
        graphics.fillRect(0, 0, 96, 65);
        sprites[12].setPalette(0);
        drawTextAligned(texts[27], 0, 0, 0, paletteColors[5], 20);
        drawText(new String(texts[13]) + (levelIndex + 1 < 10 ? ("0" + (levelIndex + 1)) : "" + (levelIndex + 1)), 0, 48, 30, paletteColors[10], 33);
        // The level name is text 14 + levelIndex of the menu entry.
        drawTextAligned(texts[14 + levelIndex], 0, 50, 32, paletteColors[10], 17);
    }

    /**
     * Reads sprite banks 0 to 11 back to back from entry 0 of sprites.pak, so the pak must store
     * them in that order. It then makes the HUD actor from bank 7. The arrays are created only if
     * missing, and slot 12 is left for loadFonts.
     */
    public void loadSprites()
    {
        if(sprites == null)
        {
            sprites = new SpriteBank[13];
        }
        if(activeActors == null)
        {
            activeActors = new Actor[32];
        }
        openPak("/sprites.pak");
        seekPakEntry(0);
        for(int i = 0; i < 12; i++)
        {
            sprites[i] = new SpriteBank();
            sprites[i].load(fileStream);
        }

        try
        {
            fileStream.close();
            fileStream = null;
        }
        catch(Exception ex) { }
        System.gc();
        healthBarActor = new Actor(sprites[7], -1, null, -1);
    }

    /**
     * Reads the single font bank into sprites[12]. It creates the arrays the same way loadSprites
     * does, so either can run first.
     */
    public void loadFonts()
    {
        if(sprites == null)
        {
            sprites = new SpriteBank[13];
        }
        if(activeActors == null)
        {
            activeActors = new Actor[32];
        }
        openPak("/sprites_fonts.pak");
        seekPakEntry(0);
        for(int i = 0; i < 1; i++)
        {
            sprites[12 + i] = new SpriteBank();
            sprites[12 + i].load(fileStream);
        }

        try
        {
            fileStream.close();
            fileStream = null;
        }
        catch(Exception ex) { }
        System.gc();
    }

    /**
     * Loads the tileset for layer phase (0 or 1) from tilesets.pak and applies its palette. It
     * does nothing when the entry id is -1 or the level has no layer with that index.
     */
    public void loadTileset(int phase)
    {
        byte key = phase != 0 ? tilesetId1 : tilesetId0;
        if(tilesets == null)
        {
            tilesets = new SpriteBank[2];
        }
        if(key == -1 || phase >= level.layers.length)
        {
            return;
        }
        openPak("/tilesets.pak");
        seekPakEntry(key);
        tilesets[phase] = new SpriteBank();
        tilesets[phase].load(fileStream);
        tilesets[phase].setPalette(phase != 0 ? tilesetPalette1 : tilesetPalette0);
        try
        {
            fileStream.close();
            fileStream = null;
        }
        catch(Exception ex) { }
        fileStream = null;
        System.gc();
    }

    /**
     * Builds the level's actors and scripts from scripts.pak entry levelIndex. Each record is a
     * count byte N followed by N 16-bit big-endian words: the first is the type and the rest are
     * data, so N = 3 takes 7 bytes with two data words. The old script table and actor slots are
     * cleared first, and a read error ends the loop quietly.
     */
    public void loadScript()
    {
        int i = 0;
        int data[] = new int[16];
        Actor.cellWidth = level.cellWidth;
        Actor.cellHeight = level.cellHeight;
        scriptCount = 0;
        if(scriptTable != null)
        {
            scriptCount = 0;
            for(int j = 0; j < 200; j++)
            {
                scriptTable[j] = null;
            }

            System.gc();
        } else
        {
            scriptTable = new short[200][];
        }
        if(actorSlots != null)
        {
            for(int k = 0; k < 2; k++)
            {
                for(int j = 0; j < 48; j++)
                {
                    actorSlots[k][j] = null;
                }

            }

            System.gc();
        }
        openPak("/scripts.pak");
        seekPakEntry(levelIndex);
        try
        {
            // entrySizes describes scripts.pak here because openPak was just called on it.
            while(i < entrySizes[levelIndex])
            {
                // Clears the data so values left from a longer record do not carry into a shorter
                // one.
                copyArray(data, 0, null);
                int count = fileStream.read() & 0xff;
                i += (count << 1) + 1;
                int type = ((fileStream.read() & 0xff) << 8) + (fileStream.read() & 0xff);
                count--;
                for(int x = 0; x < count; x++)
                {
                    data[x] = ((fileStream.read() & 0xff) << 8) + (fileStream.read() & 0xff);
                    // sign-extend the 16-bit value
                    if((data[x] & 0x8000) != 0)
                    {
                        // For example, 0xFFFE becomes -(65535 - 65533) = -2.
                        data[x] = -(65535 - (data[x] - 1));
                    }
                }
                switch(type)
                {
                // Type 1 is the player: it is registered in group 0 and becomes the current
                // player.
                case 1:
                    Actor actor = new Actor(sprites[0], -1, null, -1);
                    if(overrideVars == null)
                    {
                        actor.init(type, data);
                    } else
                    {
                        overrideVars[0] = data[0];
                        actor.init(type, overrideVars);
                    }
                    registerActor(actor, 0);
                    ignoreGroup(actor.groupIds[0], 0);
                    ignoreGroup(actor.groupIds[1], 1);
                    player = actor;
                    break;

                case 2:
                    new Actor(sprites[2], type, data, 1);
                    break;

                case 5:
                    new Actor(sprites[3], type, data, 1);
                    break;

                case 10:
                case 11:
                case 12:
                    new Actor(null, type, data, 0);
                    break;

                case 50:
                    new Actor(null, type, data, 1);
                    break;

                case 51:
                    new Actor(sprites[3], type, data, 1);
                    break;

                case 52:
                case 53:
                    new Actor(sprites[3], type, data, 0);
                    break;

                case 55:
                    new Actor(sprites[data[4]], type, data, 0);
                    break;

                // Type 99 runs an event while the level loads.
                case 99:
                    processEvent(data[0], null);
                    break;

                // Type 100 stores a script. data[0] is the event id and the remaining values
                // become the entry, so count drops by one more. scriptCount follows the highest
                // id.
                case 100:
                    count--;
                    scriptTable[data[0]] = new short[count];
                    if(scriptCount < data[0] + 1)
                    {
                        scriptCount = data[0] + 1;
                    }
                    for(int j = 0; j < count; j++)
                    {
                        scriptTable[data[0]][j] = (short)data[j + 1];
                    }
                    break;

                default:
                    break;
                }
            }
        }
        catch(Exception ex) { }
        try
        {
            fileStream.close();
            fileStream = null;
        }
        catch(Exception ex) { }
        System.gc();
    }

    /**
     * Builds the Level for levelIndex from levels.pak and starts it in mode 0, phase 0.
     */
    public void loadLevel()
    {
        level = new Level();
        openPak("/levels.pak");
        seekPakEntry(levelIndex);
        level.load(fileStream, 1, 1L);
        try
        {
            fileStream.close();
            fileStream = null;
        }
        catch(Exception ex) { }
        level.mode = 0;
        level.phase = 0;
    }

    /**
     * Drops the current level, tilesets, actors and scripts and clears the gauge and HUD cache. A
     * full reset also zeroes savedGauge, enemyGauge, overrideVars, counters and savedVars.
     * Otherwise counters return to savedVars and savedGauge keeps seven eighths. Either way it
     * frees this level's four action sets.
     */
    public void resetLevel(boolean reset)
    {
        camY = 0;
        camX = 0;
        gain = 0;
        fuel = 0;
        gaugeFull = false;
        alertFlag = false;
        level = null;
        tilesets = null;
        bubbleText = null;
        drawEnabled = true;
        actorSlots = null;
        scriptTable = null;
        processEvent(1003, null);
        for(int i = 0; i < hudCache.length; i++)
        {
            hudCache[i] = -1;
        }
        if(reset)
        {
            savedGauge = 0;
            enemyGauge = 0;
            overrideVars = null;
            for(int j = 0; j < 9; j++)
            {
                counters[j] = savedVars[j] = 0;
            }

        } else
        {
            savedGauge -= savedGauge >> 3;
            for(int k = 0; k < 9; k++)
            {
                counters[k] = savedVars[k];
            }

        }
        // The sets sit at 1, 7, 13 and 19 plus levelIndex, six per group; animData has 25 slots (1
        // + 4 * 6).
        Actor.animData[1 + levelIndex] = null;
        Actor.animData[7 + levelIndex] = null;
        Actor.animData[13 + levelIndex] = null;
        Actor.animData[19 + levelIndex] = null;
        System.gc();
    }

    /**
     * Runs one loading step per call: 0 action sets, 1 level data, 2 tileset 0, 3 tileset 1, 4 map
     * refresh, and 5 scripts, texts and camera. Only step 5 returns true; other values return
     * false without work.
     */
    public boolean stepLevelLoad(int step)
    {
        switch(step)
        {
        case 0:
            openPak("/actions.pak");
            // Set 1 + levelIndex is always read; the other three are read only when present.
            seekPakEntry(1 + levelIndex);
            Actor.load(fileStream, 1 + levelIndex);
            try
            {
                fileStream.close();
                fileStream = null;
            }
            catch(Exception ex) { }
            // Entries of 1 byte or less count as empty. entrySizes describes actions.pak here
            // because it was opened above.
            if(entrySizes[7 + levelIndex] > 1)
            {
                seekPakEntry(7 + levelIndex);
                Actor.load(fileStream, 7 + levelIndex);
                try
                {
                    fileStream.close();
                    fileStream = null;
                }
                catch(Exception ex) { }
            }
            if(entrySizes[13 + levelIndex] > 1)
            {
                seekPakEntry(13 + levelIndex);
                Actor.load(fileStream, 13 + levelIndex);
                try
                {
                    fileStream.close();
                    fileStream = null;
                }
                catch(Exception ex) { }
            }
            if(entrySizes[19 + levelIndex] > 1)
            {
                seekPakEntry(19 + levelIndex);
                Actor.load(fileStream, 19 + levelIndex);
                try
                {
                    fileStream.close();
                    fileStream = null;
                }
                catch(Exception ex) { }
            }
            break;

        case 1:
            tilesetId0 = -1;
            tilesetId1 = -1;
            tilesetPalette0 = -1;
            tilesetPalette1 = -1;
            loadLevel();
            break;

        case 2:
            loadTileset(0);
            break;

        case 3:
            loadTileset(1);
            break;

        case 4:
            // Rebuilds the map for a 112 by 120 view with both tilesets.
            level.refresh(112, 120, tilesets);
            break;

        case 5:
            loadScript();
            loadTextResource(levelIndex);
            clampCamera();
            return true;

        default:
            return false;
        }
        return false;
    }

    /**
     * Retry reset. Like resetLevel, but it keeps the tilesets and action data and halves both
     * gauge parts. It restores counters from savedVars except [5], which counts retries.
     */
    public void softReset()
    {
        camY = 0;
        camX = 0;
        gain = 0;
        fuel = 0;
        gaugeFull = false;
        alertFlag = false;
        level = null;
        bubbleText = null;
        drawEnabled = true;
        actorSlots = null;
        scriptTable = null;
        savedGauge >>= 1;
        enemyGauge >>= 1;
        processEvent(1003, null);
        for(int i = 0; i < hudCache.length; i++)
        {
            hudCache[i] = -1;
        }

        for(int j = 0; j < 9; j++)
        {
            if(j != 5)
            {
                counters[j] = savedVars[j];
            }
        }

    }

    /**
     * Rebuilds the level, map, scripts, texts and camera in one call, as steps 1, 4 and 5 do,
     * using the tilesets still in memory.
     */
    public void reloadLevel()
    {
        loadLevel();
        level.refresh(112, 120, tilesets);
        loadScript();
        loadTextResource(levelIndex);
        clampCamera();
        System.gc();
    }

    /**
     * Reads font 0: a glyph count, the highest character code, three metrics, then one character
     * code per glyph, all 16-bit little-endian. charMaps gets highest code + 1 slots, so a highest
     * code of 90 needs 91.
     */
    public void loadFontTable()
    {
        charMaps = new short[1][];
        fontMetrics = new short[1][3];
        openPak("/fonts.pak");
        seekPakEntry(0);
        int i = 0;
        try
        {
            for(; i < 1; i++)
            {
                short glyphCount = (short)(fileStream.read() & 0xff | (fileStream.read() & 0xff) << 8);
                charMaps[i] = new short[(fileStream.read() & 0xff | (fileStream.read() & 0xff) << 8) + 1];
                for(short m = 0; m < 3; m++)
                {
                    fontMetrics[i][m] = (short)(fileStream.read() & 0xff | (fileStream.read() & 0xff) << 8);
                }
                // maps each character code to its glyph frame
                for(short glyph = 0; glyph < glyphCount; glyph++)
                {
                    charMaps[i][fileStream.read() & 0xff | (fileStream.read() & 0xff) << 8] = glyph;
                }
            }
        }
        catch(Exception ex) { }
        try
        {
            fileStream.close();
            fileStream = null;
        }
        catch(Exception ex) { }
        System.gc();
    }

    /**
     * Replaces texts with the strings of one entry: a 16-bit little-endian count, that many 16-bit
     * lengths, then the bytes of each string in turn.
     */
    public void loadTextResource(int entry)
    {
        openPak("/texts.pak");
        seekPakEntry(entry);
        try
        {
            short count = (short)(fileStream.read() & 0xff | (fileStream.read() & 0xff) << 8);
            texts = new byte[count][];
            short lengths[] = new short[count];
            for(int k = 0; k < count; k++)
            {
                lengths[k] = (short)(fileStream.read() & 0xff | (fileStream.read() & 0xff) << 8);
            }

            for(int l = 0; l < count; l++)
            {
                byte bytes[] = new byte[lengths[l]];
                fileStream.read(bytes);
                texts[l] = bytes;
            }

        }
        catch(Exception ex) { }
        try
        {
            fileStream.close();
            fileStream = null;
        }
        catch(Exception ex) { }
        System.gc();
    }

    /**
     * Stores the actor in the first free slot of its group, creating both groups on first use.
     * When all 48 slots are taken, the actor is not stored.
     */
    public static void registerActor(Actor actor, int group)
    {
        if(group > 2)
        {
            return;
        }
        if(actorSlots == null)
        {
            actorSlots = new Actor[2][];
            for(int i = 0; i < 2; i++)
            {
                actorSlots[i] = new Actor[48];
            }
        }
        for(int i = 0; i < 48; i++)
        {
            if(actorSlots[group][i] == null)
            {
                actorSlots[group][i] = actor;
                return;
            }
        }
    }

    /**
     * Returns the first actor with the id, searching group 0 before group 1, or null.
     */
    public static Actor findActorById(int id)
    {
        for(int i = 0; i < 2; i++)
        {
            Actor actors[] = actorSlots[i];
            for(int j = 0; j < 48; j++)
            {
                if(actors[j] != null && actors[j].id == id)
                {
                    return actors[j];
                }
            }
        }
        return null;
    }

    /**
     * Returns the first active actor, other than actor itself, that has any bit of mask in its
     * flags and overlaps actor's bounds, or null.
     */
    public static Actor findOverlapping(Actor actor, int mask)
    {
        int bounds[] = actor.getBounds();
        for(int i = 0; i < activeCount; i++)
        {
            if(activeActors[i] != null && (activeActors[i].flags & mask) != 0 && activeActors[i] != actor && activeActors[i].overlaps(bounds))
            {
                return activeActors[i];
            }
        }
        return null;
    }

    /**
     * Clears the first slot holding the actor in each group.
     */
    public static void unregisterActor(Actor actor)
    {
        for(int i = 0; i < 2; i++)
        {
            for(int j = 0; j < 48; j++)
            {
                if(actorSlots[i][j] == actor)
                {
                    actorSlots[i][j] = null;
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds activeActors from both groups. Flag 4 marks actors overlapping the 112 by 120 view,
     * and an actor is active when flag 4 or 0x100 is set, so 0x100 keeps one running off-screen.
     * It also recomputes enemyGauge from scratch.
     */
    public void collectActors()
    {
        int view[] = {
            level.scrollX, level.scrollY, level.scrollX + 112, level.scrollY + 120
        };
        activeCount = 0;
        enemyGauge = 0;
        for(int i = 0; i < 2; i++)
        {
            Actor actors[] = actorSlots[i];
            for(int j = 0; j < 48; j++)
            {
                if(actors[j] != null)
                {
                    if(actors[j].overlaps(view))
                    {
                        actors[j].flags |= 4;
                    } else
                    {
                        actors[j].flags &= ~4;
                    }
                    if(actors[j].type == 2 && (actors[j].flags & 1) != 0)
                    {
                        enemyGauge += gaugeAmounts[levelIndex] >> ((actors[j].flags & 8) == 0 ? gaugeShiftNormal[levelIndex] : gaugeShiftFlagged[levelIndex]);
                    }
                    if((actors[j].flags & 0x104) != 0)
                    {
                        activeActors[activeCount++] = actors[j];
                    }
                }
            }
        }
    }

    /**
     * Runs event id. Ids below scriptCount run scriptTable entries by opcode; larger ids are
     * built-in. 1000 clears the level and 1001 fails it, each only once. 1002 raises the gauge as
     * mode 3, 1004 adds 1000 first, and 1005 applies event 60 to the player. Other large ids do
     * nothing.
     */
    public static void processEvent(int id, Actor obj)
    {
        if(id >= scriptCount)
        {
            switch(id)
            {
            case 1000:
                if(subStep == 1000)
                {
                    return;
                }
                subStep = 1000;
                stateTimer = 0;
                break;

            case 1001:
                if(subStep == 1001)
                {
                    return;
                }
                subStep = 1001;
                player.timer = 0;
                stateTimer = 0;
                break;

            case 1004:
                // After adding 1000, raiseGauge fills the gauge whenever gain was already above 0
                // or its check finds a hit.
                gain += 1000;
                // fall through

            case 1002:
                raiseGauge(player, 3);
                break;

            case 1005:
                player.applyEvent(60, 0, 0);
                break;

            default:
                break;
            }
            return;
        }
        short entry[] = scriptTable[id];
        if(entry == null)
        {
            return;
        }
        switch(entry[0])
        {
        default:
            break;

        // Opcode 20 shows a message bubble, only while sfxEnabled. entry[3] is the text, entry[4]
        // the color and entry[7] the duration in frames.
        case 20:
            if(!sfxEnabled)
            {
                break;
            }
            bubbleText = wrapText(texts[entry[3]], 0, 94, 32);
            // expands a 16-bit 4444 color to 32-bit ARGB
            bubbleColor = ((entry[4] & 0xf000) >>> 12) * 285212672 | ((entry[4] & 0xf00) >>> 8) * 1114112 | ((entry[4] & 0xf0) >>> 4) * 4352 | (entry[4] & 0xf) * 17;
            // For example, 0xF00F gives 0xFF0000FF, since each nibble times 17 fills its byte.
            bubbleOffsetX = entry[1];
            bubbleOffsetY = entry[2];
            bubbleX = entry[6];
            bubbleTimer = entry[7];
            bubbleOffsetX = 48;
            break;

        case 8:
            // Opcode 8 spawns an enemy (type 2) with sprites[2], using the whole entry as its
            // data.
            int params[] = new int[entry.length];
            for(int j = 0; j < entry.length; j++)
            {
                params[j] = entry[j];
            }

            new Actor(sprites[2], 2, params, 1);
            break;

        // Opcode 0 runs entry[1] other events in turn. A list must not lead back to itself, or the
        // recursion never ends.
        case 0:
            for(int k = 0; k < entry[1]; k++)
            {
                processEvent(entry[2 + k], obj);
            }

            break;

        case 6:
            // Opcode 6 snaps the two corners down to the cell grid (37 with 8 px cells becomes 32)
            // and writes them back into the entry before setting the level limits.
            for(int l = 0; l < 2; l++)
            {
                entry[1 + (l << 1)] = (short)((entry[1 + (l << 1)] / level.cellWidth) * level.cellWidth);
                entry[2 + (l << 1)] = (short)((entry[2 + (l << 1)] / level.cellHeight) * level.cellHeight);
            }

            level.setLimits(entry[1], entry[2], entry[3], entry[4]);
            break;

        // Opcode 3 switches the player to actor entry[1], then also does opcode 1, adding
        // entry[1..6] to the last layer.
        case 3:
            Actor newPlayer = findActorById(entry[1]);
            if(newPlayer != null)
            {
                player = newPlayer;
            }
            // fall through

        case 1:
            level.layers[level.layers.length - 1].addEntry(entry[1], entry[2], entry[3], entry[4], entry[5], entry[6]);
            level.dirty = true;
            break;

        case 5:
            // Opcode 5 sets lifeTime -1 and frame entry[2] on actor entry[1].
            Actor target = findActorById(entry[1]);
            if(target != null)
            {
                target.lifeTime = -1;
                target.setFrame(entry[2]);
            }
            break;

        case 7:
            // Opcode 7 snaps a position to the grid and moves the camera there.
            entry[1] = (short)((entry[1] / level.cellWidth) * level.cellWidth);
            entry[2] = (short)((entry[2] / level.cellHeight) * level.cellHeight);
            camX = entry[1] << 8;
            camY = entry[2] << 8;
            break;

        // Opcode 4 with entry[1] = 0 controls HUD drawing: entry[2] 0 turns it on, 1 off, 2 toggles
        // it. Otherwise, for every actor with id entry[1], entry[2] 0 clears bit 0, 1 sets it and 2
        // toggles it, and entry[3] is ORed into the flags when present.
        case 4:
            if(entry[1] == 0)
            {
                switch(entry[2])
                {
                case 0:
                    drawEnabled = true;
                    return;

                case 1:
                    drawEnabled = false;
                    return;

                case 2:
                    drawEnabled = !drawEnabled;
                    break;
                }
                return;
            }
            for(int i = 0; i < 2; i++)
            {
                Actor actors[] = actorSlots[i];
                for(int j = 0; j < 48; j++)
                {
                    Actor actor = actors[j];
                    if(actor != null && actor.id == entry[1])
                    {
                        if(entry[2] == 0)
                        {
                            actor.flags &= -2;
                        }
                        if(entry[2] == 1)
                        {
                            actor.flags |= 1;
                        }
                        if(entry[2] == 2)
                        {
                            // Flips bit 0: flags 5 become 4, and 4 become 5.
                            actor.flags = actor.flags & -2 | ((actor.flags ^ 1) & 1);
                        }
                        if(entry.length > 3)
                        {
                            actor.flags |= entry[3];
                        }
                    }
                }

            }

            break;

        case 10:
            ignoreEvent(entry[1], entry[2], entry[3]);
            break;

        case 11:
            // Opcode 11 plays sound entry[1].
            playSound(entry[1], entry[2], entry[3], 4);
            break;

        case 2:
            // Opcode 2 stores the entry in overrideVars and snapshots the counters, so later
            // reloads restart the player from it.
            if(overrideVars == null)
            {
                overrideVars = new int[16];
            }
            for(int i = 0; i < entry.length; i++)
            {
                overrideVars[i] = entry[i];
            }

            for(int i = 0; i < savedVars.length; i++)
            {
                savedVars[i] = counters[i];
            }

            break;
        }
    }

    /**
     * Moves the camera in whole screens until the player is within one. Unlike the single step in
     * play, this handles any distance: posX 65536 with camX 0 moves camX to 28672 and then 57344.
     */
    public void clampCamera()
    {
        if(player == null)
        {
            return;
        }
        for(; player.posX - camX < 0; camX -= 28672);
        for(; player.posX - camX > 28672; camX += 28672);
        for(; player.posY - camY < 0; camY -= 30720);
        for(; player.posY - camY > 30720; camY += 30720);
    }

    /**
     * Raises gain by mode. Modes 1 and 2 do nothing while the gauge is full. They count a hit from
     * source flag 0x1000 (mode 1) or 0x2000 (mode 2), or from any active enemy with flags 0x10001
     * clear, and add half or all of gaugeAmounts. Mode 3 looks for actors with flag 0x1000, sets
     * alertFlag and adds a quarter. Passing 1000 fills the gauge and alerts enemies.
     */
    public static void raiseGauge(Actor source, int mode)
    {
        int px = source.posX;
        int py = source.posY;
        boolean hit = false;
        switch(mode)
        {
        case 1:
            if(gaugeFull)
            {
                break;
            }
            if((source.flags & 0x1000) != 0)
            {
                hit = true;
            }
            for(int i = 0; i < activeCount; i++)
            {
                if(activeActors[i] != null && activeActors[i].type == 2 && (activeActors[i].flags & 0x10001) == 0)
                {
                    hit = true;
                    // Only enemies with stat 5 below 2, within 6 cells across and 2 cells up or
                    // down, are sent back to their home state.
                    if(activeActors[i].getStat(5) < 2)
                    {
                        int dx = px - activeActors[i].posX >> 8;
                        int dy = py - activeActors[i].posY >> 8;
                        if(Math.abs(dx) <= level.cellWidth * 6 && Math.abs(dy) <= level.cellHeight * 2)
                        {
                            activeActors[i].target = null;
                            activeActors[i].state = activeActors[i].homeState;
                            activeActors[i].setStat(1, damageTable[2][levelIndex]);
                        }
                    }
                }
            }
            if(hit)
            {
                gain += gaugeAmounts[levelIndex] >> 1;
            }
            break;

        case 2:
            if(gaugeFull)
            {
                break;
            }
            if((source.flags & 0x2000) != 0)
            {
                hit = true;
            }
            for(int i = 0; i < activeCount; i++)
            {
                if(activeActors[i] != null && activeActors[i].type == 2 && (activeActors[i].flags & 0x10001) == 0)
                {
                    hit = true;
                    // Mode 2 sends every such enemy home, regardless of distance.
                    if(activeActors[i].stats[5] < 2)
                    {
                        activeActors[i].target = null;
                        activeActors[i].state = activeActors[i].homeState;
                        activeActors[i].setStat(1, damageTable[2][levelIndex]);
                    }
                }
            }
            if(hit)
            {
                gain += gaugeAmounts[levelIndex];
            }
            break;

        case 3:
            if((source.flags & 0x2000) != 0)
            {
                hit = true;
            }
            for(int i = 0; i < activeCount; i++)
            {
                if(activeActors[i] != null && (activeActors[i].flags & 0x1000) != 0 && (activeActors[i].flags & 0x10001) == 0)
                {
                    hit = true;
                    break;
                }
            }
            if(hit)
            {
                alertFlag = true;
                gain += gaugeAmounts[levelIndex] >> 2;
                break;
            }
            alertFlag = false;
            break;

        default:
            break;
        }
        if(gain > 1000)
        {
            // counters[4] counts only the overflow that first fills the gauge.
            if(!gaugeFull)
            {
                counters[4]++;
            }
            alertNearby(source);
            gain = 1000;
            gaugeFull = true;
            alertFlag = false;
        }
    }

    /**
     * Alerts enemies. If actor is an eligible enemy and the gauge is full, it gets damageTable[4].
     * Every active enemy whose stat 5 is not 3, 4 or -1 returns home with stat 12 set to 503 and
     * stat 1 set to damageTable[3].
     */
    public static void alertNearby(Actor actor)
    {
        if(gaugeFull && actor != null && actor.type == 2 && (actor.flags & 0x10001) == 0 && actor.stats[5] != 4 && actor.stats[5] != -1)
        {
            actor.target = null;
            actor.state = actor.homeState;
            actor.setStat(1, damageTable[4][levelIndex]);
        }
        for(int i = 0; i < activeCount; i++)
        {
            if(activeActors[i] != null && activeActors[i].type == 2 && (activeActors[i].flags & 0x10001) == 0 && activeActors[i].stats[5] != 3 && activeActors[i].stats[5] != 4 && activeActors[i].stats[5] != -1)
            {
                activeActors[i].target = null;
                activeActors[i].state = activeActors[i].homeState;
                activeActors[i].setStat(12, 503);
                activeActors[i].setStat(1, damageTable[3][levelIndex]);
            }
        }

    }

    /**
     * Sends active enemies whose stat 5 is 3 or 4 back home with stat 1 set to 8.
     */
    public static void resetEnemies()
    {
        for(int i = 0; i < activeCount; i++)
        {
            if(activeActors[i] != null && activeActors[i].type == 2 && activeActors[i].stats[5] != -1 && (activeActors[i].flags & 0x10001) == 0 && (activeActors[i].stats[5] == 3 || activeActors[i].stats[5] == 4))
            {
                activeActors[i].target = null;
                activeActors[i].state = activeActors[i].homeState;
                activeActors[i].setStat(1, 8);
            }
        }

    }

    /**
     * Reads twelve sounds back to back from sounds.pak, each entrySizes[i] bytes long, then sets
     * the gains of sounds 8 and 2.
     */
    public static void loadSounds()
    {
        openPak("/sounds.pak");
        seekPakEntry(0);
        int i = 0;
        try
        {
            for(; i < 12; i++)
            {
                byte data[] = new byte[entrySizes[i]];
                fileStream.read(data);
                sounds[i] = new Sound(data, 1);
            }
        }
        catch(Exception ex) { }
        try
        {
            fileStream.close();
            fileStream = null;
        }
        catch(Exception ex) { }
        System.gc();
        sounds[8].setGain(255);
        sounds[2].setGain(32);
    }

    public static void ignoreEvent(int arg0, int arg1, int arg2)
    {
    }

    /**
     * Plays sound id once while musicEnabled is set. It first stops the sound started before, so
     * only one plays at a time. Only id is used.
     */
    public static void playSound(int id, int arg1, int arg2, int arg3)
    {
        if(musicEnabled && (id & 0xff) < 12)
        {
            if(currentSound != -1 && sounds[currentSound] != null)
            {
                sounds[currentSound].stop();
            }
            sounds[id].play(1);
            currentSound = id;
        }
    }

    public static void ignoreGroup(int arg0, int arg1)
    {
    }

    /**
     * Saves or loads a single record of 22 bytes: seven 16-bit little-endian values, the five
     * progress bytes, and the music, vibration and effects flags. Save overwrites the first record
     * or adds one. Load reads the first record, keeps the defaults when there is none, and clears
     * progress[1]. Errors are ignored, and the store is closed whenever it was opened.
     */
    public void saveOrLoadRecords(boolean save)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("SC-PT", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if(save)
            {
                // the last slot holds the total of all recorded values
                levelStars[levelStars.length - 1] = 0;
                for(int i = 0; i < levelStars.length - 1; i++)
                {
                    if(levelStars[i] != 65535)
                    {
                        levelStars[levelStars.length - 1] += levelStars[i];
                    }
                }
                byte data[] = new byte[levelStars.length * 2 + progress.length + 3];
                for(int i = 0; i < levelStars.length; i++)
                {
                    data[i * 2] = (byte)(levelStars[i] & 0xff);
                    data[i * 2 + 1] = (byte)(levelStars[i] >> 8);
                }
                for(int i = 0; i < progress.length; i++)
                {
                    // Progress values are stored as single bytes.
                    data[levelStars.length * 2 + i] = (byte)progress[i];
                }
                data[levelStars.length * 2 + progress.length] = musicEnabled ? (byte)1 : (byte)0;
                data[levelStars.length * 2 + progress.length + 1] = vibrationEnabled ? (byte)1 : (byte)0;
                data[levelStars.length * 2 + progress.length + 2] = sfxEnabled ? (byte)1 : (byte)0;
                if(enumeration.hasNextElement())
                {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else
                {
                    store.addRecord(data, 0, data.length);
                }
            } else
            {
                try
                {
                    byte record[] = store.getRecord(enumeration.nextRecordId());
                    for(int i = 0; i < levelStars.length; i++)
                    {
                        levelStars[i] = record[i * 2] & 0xff | (record[i * 2 + 1] & 0xff) << 8;
                    }
                    for(int i = 0; i < progress.length; i++)
                    {
                        progress[i] = record[levelStars.length * 2 + i];
                    }
                    musicEnabled = record[levelStars.length * 2 + progress.length] != 0;
                    vibrationEnabled = record[levelStars.length * 2 + progress.length + 1] != 0;
                    sfxEnabled = record[levelStars.length * 2 + progress.length + 2] != 0;
                    progress[1] = 0;
                }
                catch(InvalidRecordIDException ex)
                {
                    enumeration.reset();
                }
            }
        }
        catch(Exception ex) { }
        try
        {
            if(store != null)
            {
                store.closeRecordStore();
            }
        }
        catch(Exception ex) { }
        System.gc();
    }

    // integer square root
    public static final int sqrtFixed(long value)
    {
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        // Tries each result bit from 2^15 down and keeps it when the remainder allows. This gives
        // the floor of the square root for values below 2^32; 99 gives 9.
        do
        {
            long currentShift = shift;
            shift = currentShift - 1L;
            long step;
            if(value >= (step = (root << 1) + bit << (int)currentShift))
            {
                root += bit;
                value -= step;
            }
        } while((bit >>= 1) > 0L);
        return (int)root;
    }

    /**
     * Word-wraps src to lines of at most maxWidth pixels, separated by byte 10, measuring glyphs
     * the way drawTextAligned does. It stops after maxHeight / line height lines. Words for the
     * current line collect in tempBuf; when the next word does not fit, the line is flushed and
     * scanning restarts at that word.
     */
    public static byte[] wrapText(byte src[], int fontId, int maxWidth, int maxHeight)
    {
        if(fontId >= 1)
        {
            fontId = 0;
        }
        SpriteBank font = sprites[12 + fontId];
        short map[] = charMaps[fontId];
        short widths[] = fontMetrics[fontId];
        int accumulatedWidth = 0;
        int lineCount = 0;
        int maxLines = maxHeight / widths[1];
        byte tempBuf[] = new byte[256];
        // dest leaves room for the added newlines: one per maxWidth / (line height - 1) bytes of
        // source.
        byte dest[] = new byte[src.length + src.length / (maxWidth / (widths[1] - 1))];
        int destIdx = 0;
        int currentWordWidth = 0;
        int currentSpaceWidth = 0;
        int wordStart = 0;
        int tempIdx = 0;
        for(int i = 0; i < src.length; i++)
        {
            int end = i;
            if(end < src.length && src[end] == 32)
            {
                currentSpaceWidth = 0;
                for(; end < src.length && src[end] == 32; end++)
                {
                    currentSpaceWidth += widths[2];
                }
            }
            if(end < src.length && src[end] != 32 && src[end] != 10)
            {
                currentWordWidth = 0;
                wordStart = end;
                for(; end < src.length && src[end] != 32 && src[end] != 10; end++)
                {
                    if((src[end] & 0xff) < map.length)
                    {
                        font.setFrame(map[src[end] & 0xff]);
                        currentWordWidth += SpriteBank.frameWidth + widths[0];
                    }
                }
            }
            if(currentWordWidth + currentSpaceWidth + accumulatedWidth <= maxWidth)
            {
                accumulatedWidth += currentWordWidth + currentSpaceWidth;
                currentWordWidth = 0;
                currentSpaceWidth = 0;
                for(int j = i; j < end; j++)
                {
                    tempBuf[tempIdx++] = src[j];
                }

                if(end < src.length)
                {
                    i = end - 1;
                }
            }
            if(currentWordWidth + currentSpaceWidth + accumulatedWidth > maxWidth || end == src.length || src[end] == 10)
            {
                if(tempIdx != 0)
                {
                    // The copy stops at the first 0 byte, which is why tempBuf is cleared after
                    // each line.
                    for(int k = 0; tempBuf[k] != 0; k++)
                    {
                        dest[destIdx++] = tempBuf[k];
                    }

                    for(int k = 0; k < 256; k++)
                    {
                        tempBuf[k] = 0;
                    }

                    // After an overflow, the scan resumes just before the word that did not fit;
                    // otherwise it continues past the line end.
                    i = currentWordWidth + currentSpaceWidth + accumulatedWidth > maxWidth ? wordStart - 1 : end;
                    currentWordWidth = 0;
                    currentSpaceWidth = 0;
                    tempIdx = 0;
                } else
                {
                    i = end;
                }
                if(i != src.length)
                {
                    dest[destIdx++] = 10;
                }
                accumulatedWidth = 0;
                // Text beyond the last allowed line is dropped.
                if(++lineCount == maxLines)
                {
                    break;
                }
            }
        }

        byte result[] = new byte[destIdx];
        System.arraycopy(dest, 0, result, 0, destIdx);
        return result;
    }

    /**
     * Converts each char to its low byte and draws the result as a byte string.
     */
    public static void drawText(String text, int fontId, int x, int y, int color, int anchor)
    {
        byte bytes[] = new byte[text.length()];
        for(int i = 0; i < text.length(); i++)
        {
            bytes[i] = (byte)text.charAt(i);
        }

        drawTextAligned(bytes, fontId, x, y, color, anchor);
    }

    /**
     * Sets entry 2 of the font's first color set to -1 for this draw and to -4096 afterwards.
     */
    public static void drawTextWithShadow(byte bytes[], int fontId, int x, int y, int unusedColor, int color, int anchor)
    {
        sprites[12 + fontId].colors[0][2] = -1;
        drawTextAligned(bytes, fontId, x, y, color, anchor);
        sprites[12 + fontId].colors[0][2] = -4096;
    }

    /**
     * Draws a byte string with font 0 at x, y. Anchor bits choose the origin: 8 right, 1 centered
     * across, 0x20 bottom, 2 centered down; otherwise left and top. Width is measured on the first
     * line only, and each later line is realigned on its own when its newline is reached.
     */
    public static void drawTextAligned(byte text[], int fontId, int x, int y, int color, int anchor)
    {
        if(fontId >= 1)
        {
            fontId = 0;
        }
        SpriteBank spritebank = sprites[12 + fontId];
        short map[] = charMaps[fontId];
        short metrics[] = fontMetrics[fontId];
        int height = metrics[1];
        int width = 0;
        int drawX = x;
        int drawY = y;
        if(lastColor != color)
        {
            lastColor = color;
            spritebank.palette = null;
            // packs the color into the font's 4444 palette entry
            spritebank.colors[0][1] = (short)(color >>> 16 & 0xf000 | color >>> 12 & 0xf00 | color >>> 8 & 0xf0 | color >>> 4 & 0xf);
            // For example, 0xFFFF0000 packs to 0xFF00.
            spritebank.setPalette(0);
        }
        for(int i = 0; i < text.length; i++)
        {
            int ch = text[i] & 0xff;
            if(ch >= map.length)
            {
                continue;
            }
            if(ch == 10)
            {
                height += metrics[1];
                continue;
            }
            // Once a newline has been seen, characters stop adding to width, so width covers the
            // first line while height counts every line.
            if(height != metrics[1])
            {
                continue;
            }
            if(ch == 32)
            {
                width += metrics[2];
            } else
            {
                spritebank.setFrame(map[ch]);
                width += SpriteBank.frameWidth + metrics[0];
            }
        }

        // Two 5 px glyphs with a 1 px gap measure 12, so anchor 1 at x 48 starts drawing at 42.
        if((anchor & 8) != 0)
        {
            drawX -= width - 1;
        } else
        if((anchor & 1) != 0)
        {
            drawX -= width >> 1;
        }
        if((anchor & 0x20) != 0)
        {
            drawY -= height;
        } else
        if((anchor & 2) != 0)
        {
            drawY -= height >> 1;
        }
        for(int i = 0; i < text.length; i++)
        {
            int ch = text[i] & 0xff;
            if(ch >= map.length)
            {
                continue;
            }
            if(ch == 32)
            {
                drawX += metrics[2];
                continue;
            }
            // A newline returns to x and measures the next line so it is aligned the same way.
            if(ch == 10)
            {
                drawX = x;
                int lineWidth = 0;
                for(int j = i + 1; j < text.length; j++)
                {
                    int next = text[j] & 0xff;
                    if(next == 10)
                    {
                        break;
                    }
                    if(next == 32)
                    {
                        lineWidth += metrics[2];
                        continue;
                    }
                    spritebank.setFrame(map[next]);
                    lineWidth += SpriteBank.frameWidth + metrics[0];
                }

                if((anchor & 8) != 0)
                {
                    drawX -= lineWidth - 1;
                } else
                if((anchor & 1) != 0)
                {
                    drawX -= lineWidth >> 1;
                }
                drawY += metrics[1];
                continue;
            }
            spritebank.draw(map[ch], drawX, drawY, 0);
            drawX += SpriteBank.frameWidth + metrics[0];
        }

    }

    /**
     * Blends two ARGB colors channel by channel, taking percent of to and the rest of from: 0
     * returns from and 100 returns to. 50 % of 0xFF000000 into 0xFFC8C8C8 gives 0xFF646464.
     */
    public static int blendColor(int from, int to, int percent)
    {
        return (((to >> 24 & 255) * percent + (from >> 24 & 255) * (100 - percent)) / 100 << 24) + (((to >> 16 & 255) * percent + (from >> 16 & 255) * (100 - percent)) / 100 << 16) + (((to >> 8 & 255) * percent + (from >> 8 & 255) * (100 - percent)) / 100 << 8) + ((to & 255) * percent + (from & 255) * (100 - percent)) / 100;
    }

    /**
     * Fills dest with value when src is null; otherwise copies dest.length values from src, which
     * must be at least that long.
     */
    public static void copyArray(int dest[], int value, int src[])
    {
        for(int i = 0; i < dest.length; i++)
        {
            if(src == null)
            {
                dest[i] = value;
            } else
            {
                dest[i] = src[i];
            }
        }

    }

    public void saveProgress()
    {
        saveOrLoadRecords(true);
    }

    /**
     * Adds the key's bit to the held mask; repeats do the same.
     */
    public void keyPressed(int keyCode)
    {
        heldKeys |= keyToMask(keyCode);
    }

    public void keyRepeated(int keyCode)
    {
        heldKeys |= keyToMask(keyCode);
    }

    public void keyReleased(int keyCode)
    {
        // a key released before its press was seen is cleared after the next frame
        if((lastKeys & keyToMask(keyCode)) != 0)
        {
            heldKeys &= ~keyToMask(keyCode);
        } else
        {
            pendingReleases |= keyToMask(keyCode);
        }
    }

    /**
     * Maps key codes to bits. -1 to -5 become bits 0 to 4, -10 and -11 bits 6 and 7, keys 1 to 9
     * bits 8 to 16, key 0 bit 17, * bit 18, # bit 19, -6 bit 21 and -7 bit 22. Any other code
     * gives 0.
     */
    private int keyToMask(int keyCode)
    {
        if(keyCode == -1)
        {
            return 1;
        }
        if(keyCode == -2)
        {
            return 2;
        }
        if(keyCode == -3)
        {
            return 4;
        }
        if(keyCode == -4)
        {
            return 8;
        }
        if(keyCode == -5)
        {
            return 16;
        }
        if(keyCode == -6)
        {
            return 2097152;
        }
        if(keyCode == -7)
        {
            return 4194304;
        }
        if(keyCode == -10)
        {
            return 64;
        }
        if(keyCode == -11)
        {
            return 128;
        }
        if(keyCode == 49)
        {
            return 256;
        }
        if(keyCode == 50)
        {
            return 512;
        }
        if(keyCode == 51)
        {
            return 1024;
        }
        if(keyCode == 52)
        {
            return 2048;
        }
        if(keyCode == 53)
        {
            return 4096;
        }
        if(keyCode == 54)
        {
            return 8192;
        }
        if(keyCode == 55)
        {
            return 16384;
        }
        if(keyCode == 56)
        {
            return 32768;
        }
        if(keyCode == 57)
        {
            return 65536;
        }
        if(keyCode == 48)
        {
            return 131072;
        }
        if(keyCode == 42)
        {
            return 262144;
        }
        if(keyCode == 35)
        {
            return 524288;
        } else
        {
            return 0;
        }
    }

    public void noop()
    {
    }

    /**
     * Game loop on its own thread. It repaints and waits for the paint to finish, then spins until
     * 66 ms have passed since the frame began, about 15 frames a second. When gameState becomes
     * -1, it saves and asks the MIDlet to end.
     */
    public void run()
    {
        while(gameState != -1)
        {
            frameStart = System.currentTimeMillis();
            if(!paused)
            {
                repaint();
                serviceRepaints();
            }
            try
            {
                while((System.currentTimeMillis() - frameStart) < 66L)
                {
                    Thread.sleep(0L);
                }
            }
            catch(Exception ex) { }
        }
        if(gameState == -1)
        {
            saveProgress();
            cMIDlet.instance.destroyApp(true);
        }
    }

    /**
     * Edge detection: with lastKeys 0b01 and heldKeys 0b11, pressedKeys is 0b10. It runs before
     * the paused check, so key state stays current while hidden.
     */
    public void paint(Graphics gfx)
    {
        pressedKeys = ~lastKeys & heldKeys;
        releasedKeys = lastKeys & ~heldKeys;
        lastKeys = heldKeys;
        if(paused)
        {
            return;
        }
        renderFrame(gfx);
        // Releases held back during the frame take effect now, after the frame has seen the press.
        heldKeys &= ~pendingReleases;
        pendingReleases = 0;
    }
}
