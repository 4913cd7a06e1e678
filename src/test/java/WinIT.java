import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 10: reaching the exit wipes the screen and loads the next level; after the sixth comes the
 * ending, which makes all levels selectable, and then the main menu.
 */
public class WinIT
{

    static final int EXIT_COLUMNS[] = {26, 26, 40, 39, 40, 40};

    @Test
    public void exitsLeadThroughAllLevelsToTheEnding() throws Exception
    {
        Phone phone = Phone.start().toMenu().newGame();
        // the first level on foot: right, jumping over what is in the way, to the exit
        phone.key(true, Phone.RIGHT);
        while(phone.num("gameState") == 12)
        {
            phone.press(Phone.UP);
            Thread.sleep(300);
        }
        phone.key(false, Phone.RIGHT);
        assertEquals("the win wipe", 13, phone.num("gameState"));
        for(int level = 1; level < 6; level++)
        {
            int index = level;
            phone.waitFor("level " + (level + 1), () -> phone.num("gameState") == 12 && phone.num("levelIndex") == index);
            assertEquals("the level reached", level, ((int[])phone.get("progress"))[2]);
            if(level == 2)
            {
                // the third level shows only its first page until the switch opens the rest
                phone.moveTo(11, 13);
                phone.waitFor("the switch", () -> PlayIT.cell(phone, 13, 10) == 0);
            }
            phone.moveTo(EXIT_COLUMNS[level], 13);
            phone.waitFor("the exit of level " + (level + 1), () -> phone.num("gameState") != 12);
        }
        phone.waitFor("the ending", () -> phone.num("gameState") == 19 && phone.num("stateTimer") > 1);
        assertEquals("Well done, agent.", phone.text(2));
        assertEquals(6, ((int[])phone.get("progress"))[0]);
        phone.press(Phone.FIRE);
        phone.waitFor("the main menu", () -> phone.num("gameState") == 11);
    }
}
