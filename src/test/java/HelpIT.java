/*
 * Opens help from the third main-menu item and checks the page cursor, which counts from 0 and
 * clamps at 0 and 8.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 4: nine help pages, stepped with left and right or the soft keys without wrapping; fire
 * leaves.
 */
public class HelpIT
{

    @Test
    public void helpPagesStepAndFireLeaves() throws Exception
    {
        Phone phone = Phone.start().toMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(21, phone.num("gameState"));
        assertEquals(0, phone.num("cursor"));
        phone.press(Phone.LEFT);
        assertEquals("no page before the first", 0, phone.num("cursor"));
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.num("cursor"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.num("cursor"));
        // Without the clamp, nine presses from page 1 would go past the ninth page.
        for(int i = 0; i < 9; i++)
        {
            phone.press(Phone.RIGHT);
        }
        assertEquals("no page after the ninth", 8, phone.num("cursor"));
        phone.press(Phone.FIRE);
        // waitFor polls, since the menu comes up on the canvas's own game-loop thread.
        phone.waitFor("the main menu", () -> phone.num("gameState") == 11);
    }
}
