/*
 * Starts a new game from the main menu and follows its states: 15 while the title card shows, then
 * 12, which Phone treats as play. By then level 0 is loaded with 28 columns and two layers, and
 * the player stands in column 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 7: New game shows the title card, loads the first level and plays it.
 */
public class NewGameIT
{

    @Test
    public void newGameShowsTitleLoadsAndPlays() throws Exception
    {
        Phone phone = Phone.start().toMenu();
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitFor("the title card", () -> phone.num("gameState") == 15);
        assertEquals("The Yard", phone.text(14));
        phone.waitFor("play", () -> phone.num("gameState") == 12);
        assertEquals(0, phone.num("levelIndex"));
        Object level = phone.get("level");
        assertEquals(28, phone.get(level, "width"));
        assertEquals(2, ((Object[])phone.get(level, "layers")).length);
        // Column 2 with the feet 4 pixels in, shifted 8 bits: (2 * 8 + 4) << 8 = 5120, the form
        // Phone.moveTo uses.
        assertEquals(2 * 8 + 4 << 8, phone.playerNum("posX"));
        phone.waitFor("the opening message", () -> phone.get("bubbleText") != null);
        assertEquals("the level's own texts", "The door is open.", phone.text(1));
    }
}
