/*
 * Drives the MIDlet through a Phone: the same key run from the main menu reaches level selection
 * before and after the code, and only after the code are six levels unlocked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 6: typing 1 9 3 7 1 on the main menu makes all six levels selectable.
 */
public class CodeIT
{

    @Test
    public void codeUnlocksAllLevels() throws Exception
    {
        Phone phone = Phone.start().toMenu();
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        assertEquals("only the first level is selectable yet", 0, phone.num("levelIndex"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // typeCode enters the code, and progress[0] becomes 6.
        phone.typeCode();
        int progress[] = (int[])phone.get("progress");
        assertEquals(6, progress[0]);
        assertEquals(1, progress[1]);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT);
        assertEquals("left from the first level wraps to the sixth", 5, phone.num("levelIndex"));
    }
}
