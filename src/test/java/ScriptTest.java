/*
 * Runs GameCanvas.processEvent and raiseGauge on a walled hall and checks what they change in
 * Level, the actors and the gauge. Scripts are set with Rig.script as lists whose first value
 * selects the opcode, and processEvent is called with the script id. The first test chains scripts
 * through opcode 0. The second places guards at different distances to see who hears each mode of
 * noise.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The script opcodes and the alert gauge as GameCanvas runs them on Level and Actor.
 */
public class ScriptTest
{

    static final String HALL[] = new String[15];
    static
    {
        for(int y = 0; y < 15; y++)
        {
            // Rows 0, 13 and 14 are solid end to end; the others are solid only in columns 0 and
            // 27.
            HALL[y] = y == 0 || y >= 13 ? "############################" : "#..........................#";
        }
    }

    @Test
    public void opcodesChangeTheLevelAndItsActors() throws Exception
    {
        Rig rig = new Rig(HALL);
        // add makes each player actor GameCanvas.player in turn, so the first is set back before
        // the scripts run.
        Actor player = rig.add(1, 1, 20, 104, 0);
        Actor twin = rig.add(1, 2, 200, 104, 0);
        GameCanvas.player = player;
        Actor lamp = rig.add(51, 20, 60, 104, 1, 3);
        // Script 1 is opcode 0 with a count of 3 followed by ids 2, 3 and 4, which it runs in
        // turn; the first asserts check one effect from each.
        rig.script(1, 0, 3, 2, 3, 4);
        // Scripts 2 and 6 differ only in their last value: 1 here closes column 5, rows 11 and 12,
        // and 0 in script 6 opens them again.
        rig.script(2, 1, 0, 5, 11, 1, 2, 1);
        rig.script(3, 5, 20, 2);
        rig.script(4, 2, 40, 104, 3);
        rig.script(5, 6, 13, 3, 227, 120);
        rig.script(6, 3, 2, 5, 11, 1, 2, 0);
        rig.script(7, 8, 100, 104, 16, 0x80);
        rig.script(8, 7, 117, 9);
        // counters[0] is set before the checkpoint so savedVars can show the copy taken with it.
        GameCanvas.counters[0] = 7;
        GameCanvas.processEvent(1, null);
        assertTrue("opcode 0 runs its list: cells closed", GameCanvas.level.isSolid(5, 12));
        assertEquals("a frame kept", 2, lamp.frame);
        assertEquals(-1, lamp.lifeTime);
        assertEquals("a checkpoint", 40, GameCanvas.overrideVars[1]);
        assertEquals("counters kept with it", 7, GameCanvas.savedVars[0]);
        GameCanvas.processEvent(5, null);
        // Script 5 gives 13 and 227, which are snapped down to multiples of 8: 8 and 224.
        int limits[] = GameCanvas.level.limits;
        assertEquals("limits snap to cells", 8, limits[0]);
        assertEquals(224, limits[2]);
        // With the right limit at 224 and a 112-pixel page, scrolling to 200 stops at 224 - 112 =
        // 112.
        GameCanvas.level.scrollTo(200, 0);
        assertEquals(112, GameCanvas.level.scrollX);
        GameCanvas.processEvent(6, null);
        assertSame("opcode 3 hands control over", twin, GameCanvas.player);
        assertTrue("and opens the cells", !GameCanvas.level.isSolid(5, 12));
        GameCanvas.processEvent(7, null);
        Actor spawned = GameCanvas.findActorById(8);
        assertNotNull("opcode 8 spawns a guard", spawned);
        assertEquals(2, spawned.type);
        assertEquals(100 << 8, spawned.posX);
        GameCanvas.processEvent(8, null);
        assertEquals("the camera snaps to a cell", 112 << 8, GameCanvas.camX);
        GameCanvas.processEvent(1000, null);
        GameCanvas.processEvent(1001, null);
        assertEquals("the first outcome stands", 1001, GameCanvas.subStep);
    }

    @Test
    public void noiseAndSightFillTheGauge() throws Exception
    {
        Rig rig = new Rig(HALL);
        Actor player = rig.add(1, 1, 20, 104, 0);
        // The guards stand 40 and 80 pixels from the player at x 20; one frame runs so they are
        // set up before the gauge rises.
        Actor near = rig.add(2, 10, 60, 104, 0, 0x80);
        Actor far = rig.add(2, 11, 100, 104, 0, 0x80);
        rig.frames(1);
        GameCanvas.raiseGauge(player, 1);
        assertEquals("mode 1 adds half", 125, GameCanvas.gain);
        assertEquals("a calm guard near the noise turns", 96, near.stats[1]);
        assertEquals("one far away does not", 0, far.stats[1]);
        GameCanvas.raiseGauge(player, 2);
        // Mode 2 adds 250 in full, taking the gain from 125 to 375, twice what mode 1 added.
        assertEquals("mode 2 adds all, heard everywhere", 375, GameCanvas.gain);
        assertEquals(96, far.stats[1]);
        player.flags |= 0x1000;
        GameCanvas.raiseGauge(player, 3);
        assertTrue("mode 3 sets the alarm", GameCanvas.alertFlag);
        // From 990, the next mode 3 rise passes 1000, which fills the gauge and counts once in
        // counters[4].
        GameCanvas.gain = 990;
        GameCanvas.raiseGauge(player, 3);
        assertTrue("past 1000 the gauge is full", GameCanvas.gaugeFull);
        assertEquals(1, GameCanvas.counters[4]);
        assertEquals("guards in view look far", 503, far.stats[12]);
        GameCanvas.unregisterActor(near);
        GameCanvas.unregisterActor(far);
        rig.frames(110);
        assertTrue("a full gauge drains", !GameCanvas.gaugeFull);
    }
}
