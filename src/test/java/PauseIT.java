import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * Job 12: the right soft key pauses play: continue, restart, music, sound, main menu, and save
 * and quit, each choice but the toggles confirmed with Yes or No.
 */
public class PauseIT
{

    @Test
    public void pauseMenuRows() throws Exception
    {
        Phone phone = Phone.start().toMenu().newGame();
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, phone.num("gameState"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        assertFalse((Boolean)phone.get("musicEnabled"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertFalse((Boolean)phone.get("sfxEnabled"));
        for(int i = 0; i < 3; i++)
        {
            phone.press(Phone.UP);
        }
        phone.press(Phone.FIRE);
        phone.waitFor("play", () -> phone.num("gameState") == 12);
        // Restart, No: back to the pause menu; Restart, Yes: the level again
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(23, phone.num("gameState"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the pause menu", () -> phone.num("gameState") == 16);
        Object before = phone.player();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the level again", () -> phone.num("gameState") == 12 && phone.player() != before);
        assertEquals(0, phone.num("levelIndex"));
        SelectIT.toMainMenu(phone);
        // save and quit
        phone.newGame();
        phone.press(Phone.RIGHT_SOFT);
        for(int i = 0; i < 5; i++)
        {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
