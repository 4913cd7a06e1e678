/*
 * Drives the game through the phone harness: walks to the second level, returns to the main menu,
 * and checks that Continue resumes there. It then types the code and picks the third level,
 * checking that progress keeps the level reached apart from the one picked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 8: Continue starts at the level reached by normal play; Select level starts any selectable
 * level without changing that.
 */
public class SelectIT
{

    @Test
    public void continueAndSelectLevel() throws Exception
    {
        Phone phone = Phone.start().toMenu().newGame();
        phone.moveTo(26, 13);
        phone.waitFor("the second level", () -> phone.num("gameState") == 12 && phone.num("levelIndex") == 1);
        toMainMenu(phone);
        // One UP press from the entry the menu opens on lands on Continue.
        phone.press(Phone.UP);
        assertEquals("Continue", phone.text(phone.menuEntry()));
        phone.press(Phone.FIRE);
        phone.waitFor("play", () -> phone.num("gameState") == 12);
        assertEquals("continues at the second level", 1, phone.num("levelIndex"));
        toMainMenu(phone);
        phone.typeCode();
        phone.selectLevel(2);
        assertEquals("the third level", 2, phone.num("levelIndex"));
        int progress[] = (int[])phone.get("progress");
        assertEquals("picked from level select", 1, progress[3]);
        assertEquals("the level reached stays", 1, progress[2]);
    }

    /**
     * Pause, Main menu, Yes.
     */
    static void toMainMenu(Phone phone) throws Exception
    {
        phone.press(Phone.RIGHT_SOFT);
        // Four DOWN presses step from the pause menu's first entry to Main menu; FIRE picks it and
        // the second soft key answers Yes.
        for(int i = 0; i < 4; i++)
        {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the main menu", () -> phone.num("gameState") == 11 && phone.num("subStep") == 2);
    }
}
