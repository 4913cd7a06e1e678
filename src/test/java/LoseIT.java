import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 11: losing wipes the screen and says so; Retry starts again from the checkpoint, Menu
 * returns to the main menu.
 */
public class LoseIT
{

    @Test
    public void lossRetriesFromCheckpointOrGoesToMenu() throws Exception
    {
        Phone phone = Phone.start().toMenu();
        phone.typeCode();
        phone.selectLevel(4);
        phone.moveTo(37, 13);
        phone.waitFor("the checkpoint", () -> phone.get("overrideVars") != null);
        // the live wires on the floor
        phone.moveTo(12, 13);
        phone.waitFor("the question after the loss", () -> phone.num("gameState") == 23);
        assertEquals("MISSION FAILED", phone.text(4));
        assertEquals(0, phone.playerNum("timer"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("play again", () -> phone.num("gameState") == 12);
        assertEquals("one retry", 1, ((int[])phone.get("counters"))[5]);
        assertEquals("from the checkpoint", 37 * 8 + 4 << 8, phone.playerNum("posX"));
        phone.moveTo(12, 13);
        phone.waitFor("the question after the loss", () -> phone.num("gameState") == 23);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the main menu", () -> phone.num("gameState") == 11);
    }
}
