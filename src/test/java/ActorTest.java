/*
 * Each test builds a Rig on ROOM, places actors with the level script's type codes and value order
 * (1 player, 2 guard, 5 pickup, 10 zone, 51 prop), then runs frames or holds keys and checks
 * positions, flags and GameCanvas statics. Positions are pixels shifted left by 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules play rests on, frame by frame through GameCanvas: moving against the solid cells,
 * guards' sight and alert levels, attacks, zones, pickups and life.
 */
public class ActorTest
{

    /**
     * Cells are 8 px. Row 8 has a ledge over columns 8 to 10, and columns 11 and 12 stay open to
     * the bottom, a way out of the map.
     */
    static final String ROOM[] = {
        "##############",
        "#............#",
        "#............#",
        "#............#",
        "#............#",
        "#............#",
        "#............#",
        "#............#",
        "#.......###..#",
        "#............#",
        "#............#",
        "#............#",
        "#............#",
        "###########..#",
        "###########..#"
    };
    @Test
    public void playerLandsStopsAtWallsAndCeilingsAndFallsOut() throws Exception
    {
        Rig rig = new Rig(ROOM);
        Actor player = rig.add(1, 1, 20, 60, 0);
        rig.frames(30);
        // posY is the feet: row 13 begins at 104 px, stored as 104 << 8.
        assertEquals("lands flush on the floor", 13 * 8 << 8, player.posY);
        assertEquals(0, player.flags & 0x200);
        rig.hold(Phone.LEFT, 20);
        assertEquals("stops flush at the wall", 8, player.getBounds()[0]);
        // under the ledge at row 8, a jump stops at its underside
        player.posX = 76 << 8;
        rig.canvas.keyPressed(Phone.UP);
        int top = 1000;
        for(int i = 0; i < 20; i++)
        {
            rig.frames(1);
            top = Math.min(top, player.getBounds()[1]);
        }
        rig.canvas.keyReleased(Phone.UP);
        assertEquals("the head stops under the ledge", 9 * 8, top);
        // Walking right from column 9 reaches the open columns and drops below the last row.
        rig.hold(Phone.RIGHT, 30);
        assertEquals("falling out of the map loses the level", 1001, GameCanvas.subStep);
    }

    @Test
    public void sideJumpsAndCrouching() throws Exception
    {
        Rig rig = new Rig(ROOM);
        Actor player = rig.add(1, 1, 20, 104, 0);
        rig.frames(2);
        // 51 is the key code of 3, which jumps to the right.
        rig.hold(51, 1);
        rig.frames(30);
        assertTrue("3 carries the jump right", player.posX > 50 << 8);
        int x = player.posX;
        rig.hold(Phone.DOWN, 1);
        assertEquals("down crouches", 8, player.flags & 8);
        rig.canvas.keyPressed(Phone.LEFT);
        rig.frames(10);
        assertEquals("crouching is quiet", 0, player.flags & 0x1000);
        rig.canvas.keyReleased(Phone.LEFT);
        int crouched = x - player.posX;
        rig.hold(Phone.UP, 1);
        assertEquals("up stands", 0, player.flags & 8);
        x = player.posX;
        rig.canvas.keyPressed(Phone.LEFT);
        rig.frames(10);
        assertTrue("upright walking is noisy", (player.flags & 0x1000) != 0);
        // The tolerance of 600 units is about 2.3 px.
        assertEquals("crouching halves the speed", 2 * crouched, x - player.posX, 600);
    }

    @Test
    public void guardsSeeAheadInRangeWithAClearLine() throws Exception
    {
        Rig rig = new Rig(ROOM);
        Actor player = rig.add(1, 1, 50, 104, 0);
        Actor guard = rig.add(2, 10, 70, 104, 0, 0);
        rig.frames(2);
        assertTrue("facing the player 20 px away", (guard.flags & 1) != 0);
        assertTrue((player.flags & 0x2000) != 0);
        // Bit 1 is seeing the player and bit 8 seeing it far; at 20 px only bit 1 is set.
        assertEquals("near: not flagged far", 0, guard.flags & 8);
        assertEquals("suspicious", 2, guard.stats[5]);
        assertTrue(GameCanvas.savedGauge > 0);
        player.posX = 30 << 8;
        rig.frames(1);
        assertEquals("40 px away is far", 9, guard.flags & 9);
        player.flags |= 8;
        rig.frames(2);
        assertEquals("a crouching player is half as visible", 0, guard.flags & 1);
        // Crouched, the player is out of sight at 40 px and reads as far at 20 px, as it does at
        // 40 px upright.
        player.posX = 50 << 8;
        rig.frames(1);
        assertEquals("seen crouching, only far", 9, guard.flags & 9);
        guard.flags |= 0x80;
        rig.frames(1);
        assertEquals("not from behind", 0, guard.flags & 1);
        guard.flags &= ~0x80;
        GameCanvas.level.layers[0].addEntry(0, 7, 12, 1, 1, 1);
        rig.frames(1);
        assertEquals("not through a wall", 0, guard.flags & 1);
        // The 200-frame cap makes a stuck alert fail the assertion instead of looping on.
        for(int i = 0; i < 200 && guard.stats[5] != 0; i++)
        {
            rig.frames(1);
        }
        assertEquals("calm once the alert runs out", 0, guard.stats[5]);
    }

    @Test
    public void aFullGaugeMakesGuardsHuntAndShoot() throws Exception
    {
        Rig rig = new Rig(ROOM);
        Actor player = rig.add(1, 1, 30, 104, 0);
        Actor guard = rig.add(2, 10, 80, 104, 0, 0);
        GameCanvas.gain = 1000;
        GameCanvas.gaugeFull = true;
        rig.frames(2);
        assertEquals("hunting", 4, guard.stats[5]);
        assertEquals(player, guard.target);
        rig.frames(10);
        assertTrue("closes in", guard.posX < 80 << 8);
        // timer is the player's life, 60 when full, so any drop is a hit.
        assertTrue("shoots", player.timer < 60);
        guard.flags |= 0x80;
        guard.target = null;
        guard.state = guard.homeState;
        rig.frames(1);
        assertEquals("searching while it cannot see", 3, guard.stats[5]);
    }

    @Test
    public void strikesAndShotsKnockGuardsOut() throws Exception
    {
        Rig rig = new Rig(ROOM);
        Actor player = rig.add(1, 1, 30, 104, 0);
        // Both guards face away (0x80); the near one is 8 px off, in reach, and the far one 50 px.
        Actor near = rig.add(2, 10, 38, 104, 0, 0x80);
        Actor far = rig.add(2, 11, 80, 104, 0, 0x80);
        rig.frames(1);
        rig.hold(Phone.FIRE, 1);
        // stats[5] is the alert level, -1 knocked out; the player's stats[6] counts knockouts and
        // stats[7] is the strike charge.
        assertEquals("struck", -1, near.stats[5]);
        assertEquals(0x10000, near.flags & 0x10000);
        assertEquals("counted", 1, player.stats[6]);
        assertTrue("the charge is spent", player.stats[7] < 120);
        rig.hold(Phone.FIRE, 1);
        assertEquals("no attack before the charge is full", 1, player.stats[6]);
        rig.frames(Actor.KNOCKED_OUT_TIME);
        assertNull("a knocked-out guard goes", GameCanvas.findActorById(10));
        // The player's stats[5] is its rounds: with one round, fire shoots rather than strikes.
        player.stats[5] = 1;
        int gain = GameCanvas.gain;
        rig.hold(Phone.FIRE, 1);
        assertEquals("a round shoots the guard ahead", -1, far.stats[5]);
        assertEquals(0, player.stats[5]);
        assertEquals("a shot is loud", gain, GameCanvas.gain);
    }

    @Test
    public void zonesPickupsAndLife() throws Exception
    {
        Rig rig = new Rig(ROOM);
        Actor player = rig.add(1, 1, 30, 104, 0);
        // Zone 30 covers x 40 to 56 and y 80 to 104 and runs event 1; pickup 21 at x 60 holds 2
        // rounds.
        Actor prop = rig.add(51, 20, 80, 104, 1, 3);
        rig.add(10, 30, 40, 80, 16, 24, 1);
        rig.add(5, 21, 60, 104, 0, 3, 2);
        // Event 1 is opcode 5, frame, setting actor 20 to 2; event 2 is opcode 4, flags, for zone
        // 30.
        rig.script(1, 5, 20, 2);
        rig.script(2, 4, 30, 1);
        rig.hold(Phone.RIGHT, 8);
        assertEquals("the zone ran its event", 2, prop.frame);
        prop.frame = 1;
        rig.frames(5);
        assertEquals("only once", 1, prop.frame);
        // Event 2 re-arms the zone; the player still stands in it, so it fires again on the next
        // frame.
        GameCanvas.processEvent(2, null);
        rig.frames(1);
        assertEquals("armed again by opcode 4", 2, prop.frame);
        rig.hold(Phone.RIGHT, 12);
        assertEquals("the pickup gives its rounds", 2, player.stats[5]);
        assertNull("and goes", GameCanvas.findActorById(21));
        player.applyEvent(-50, 0, 0);
        GameCanvas.processEvent(1005, null);
        assertEquals("healed to full", 60, player.timer);
        // 60 minus 70 stops at 0, and with no life the level ends with the gauge cleared.
        player.applyEvent(-70, 0, 0);
        assertEquals(0, player.timer);
        assertEquals("no life loses the level", 1001, GameCanvas.subStep);
        assertFalse(GameCanvas.gaugeFull);
    }
}
