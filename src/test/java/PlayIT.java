/*
 * Plays the first level in a live emulator by holding and pressing keys, and reads the player's
 * position, flag bits, stats, the gauge and the level's cells by reflection. Positions are pixels
 * shifted 8 bits, so floor row 13 sits at 13 * 8 << 8. The steps share one game and run in order:
 * the jump starts where the walk ended, and the move to the switch comes after the guard and the
 * attack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: play in the first level: walk, jump, crouch and attack, a guard that sees the player and
 * fills the gauge, a zone whose script opens a door, and the camera paging with the player.
 */
public class PlayIT
{

    @Test
    public void walkJumpCrouchAttackAndTheLevelAnswers() throws Exception
    {
        Phone phone = Phone.start().toMenu().newGame();
        int x0 = phone.playerNum("posX");
        phone.key(true, Phone.RIGHT);
        // The key is held across frames by sleeping between its press and release, where
        // Phone.press would release it at once.
        Thread.sleep(500);
        assertTrue("walking upright is noisy", (phone.playerNum("flags") & 0x1000) != 0);
        phone.key(false, Phone.RIGHT);
        assertTrue("walked right", phone.playerNum("posX") > x0);
        assertTrue("faces right", (phone.playerNum("flags") & 0x80) != 0);
        // 3 jumps to the right, over the crate
        phone.press(51);
        assertTrue("in the air", (phone.playerNum("flags") & 0x200) != 0);
        phone.waitFor("the landing", () -> (phone.playerNum("flags") & 0x200) == 0);
        assertEquals("back on the floor", 13 * 8 << 8, phone.playerNum("posY"));
        // Column 6 in the same fixed point: 6 * 8 << 8 = 12288.
        assertTrue("past the crate", phone.playerNum("posX") > 6 * 8 << 8);
        phone.press(Phone.DOWN);
        assertTrue("crouching", (phone.playerNum("flags") & 8) != 0);
        phone.press(Phone.UP);
        assertEquals("up stands", 0, phone.playerNum("flags") & 8);
        phone.waitFor("the guard to see the player", () -> (phone.playerNum("flags") & 0x2000) != 0);
        phone.waitFor("the gauge to rise", () -> phone.num("gain") > 0);
        phone.press(Phone.FIRE);
        assertTrue("the attack spends the charge", ((int[])phone.get(phone.player(), "stats"))[7] < 120);
        phone.waitFor("the charge to refill", () -> ((int[])phone.get(phone.player(), "stats"))[7] == 120);
        assertEquals("the HUD shows the life", 60, ((int[])phone.get(phone.canvas, "hudCache"))[0]);
        phone.moveTo(16, 13);
        // moveTo puts the player in column 16, at pixel 132; waitFor then polls until cell (18,
        // 10) of layer 1 reads 0.
        phone.waitFor("the switch to open the door", () -> cell(phone, 18, 10) == 0);
        Object light = phone.canvas.getClass().getMethod("findActorById", int.class).invoke(null, 20);
        assertEquals("the switch lights up", 2, phone.get(light, "frame"));
        // With the player at pixel 132, past 112, the view has moved to scrollX 112.
        assertEquals("the camera pages with the player", 112, phone.get(phone.get("level"), "scrollX"));
    }

    /**
     * The layer's class belongs to the emulator's class loader, so getCell is reached by
     * reflection.
     */
    static int cell(Phone phone, int x, int y) throws Exception
    {
        Object layers[] = (Object[])phone.get(phone.get("level"), "layers");
        return (Integer)layers[1].getClass().getMethod("getCell", int.class, int.class).invoke(layers[1], x, y);
    }
}
