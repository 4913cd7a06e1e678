/*
 * Hides the canvas behind a Form during play and shows it again, twice: once from play, and once
 * while the pause menu's Yes or No question (state 23) is up. Each change is awaited with waitFor,
 * as setCurrent may return before the canvas has reacted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Job 13: hidden during play (a call, another screen) and shown again, the game comes back in
 * its pause menu.
 */
public class HideIT
{

    @Test
    public void hiddenPlayComesBackPaused() throws Exception
    {
        Phone phone = Phone.start().toMenu().newGame();
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("Call"));
        phone.waitFor("the game to be hidden", () -> (Boolean)phone.get("paused"));
        assertEquals(16, phone.num("gameState"));
        // stateTimer counts frames; if it is unchanged after 300 ms, the loop has stopped while
        // hidden.
        int frames = phone.num("stateTimer");
        Thread.sleep(300);
        assertEquals("nothing runs while hidden", frames, phone.num("stateTimer"));
        display.setCurrent((Displayable)phone.canvas);
        phone.waitFor("the game to be shown", () -> !(Boolean)phone.get("paused"));
        phone.waitFor("the pause menu drawn", () -> phone.num("subStep") == 2);
        assertEquals(16, phone.num("gameState"));
        // Either the level is marked dirty for a redraw or frames have run since, which would have
        // drawn it.
        assertTrue("the level is redrawn", (Boolean)phone.get(phone.get("level"), "dirty") || phone.num("stateTimer") > 0);
        // hidden again while the pause menu asks Yes or No: the pause menu is redrawn under it
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(23, phone.num("gameState"));
        display.setCurrent(new Form("Call"));
        phone.waitFor("the game to be hidden", () -> (Boolean)phone.get("paused"));
        display.setCurrent((Displayable)phone.canvas);
        phone.waitFor("the game to be shown", () -> !(Boolean)phone.get("paused"));
        // Left soft answers the question and goes back to the pause menu, and fire there resumes
        // play, state 12.
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the pause menu", () -> phone.num("gameState") == 16 && phone.num("subStep") == 2);
        phone.press(Phone.FIRE);
        phone.waitFor("play", () -> phone.num("gameState") == 12);
    }
}
