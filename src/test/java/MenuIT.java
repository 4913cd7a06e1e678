/*
 * Walks the main menu and two submenus by pressing keys through Phone, reading the entry under the
 * cursor as a text and menuDepth as the nesting level. Up from the first entry wraps to the last,
 * Fire enters a submenu, and Back returns one level with the cursor on the entry that opened it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 2: the main menu and its submenus, up and down with wrap-around, fire to enter, Back to
 * return with the cursor where it was.
 */
public class MenuIT
{

    @Test
    public void menusWrapEnterAndGoBack() throws Exception
    {
        Phone phone = Phone.start().toMenu();
        assertEquals("Play", phone.text(phone.menuEntry()));
        phone.press(Phone.DOWN);
        assertEquals("Options", phone.text(phone.menuEntry()));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertEquals("up from the first entry wraps to the last", "Continue", phone.text(phone.menuEntry()));
        phone.press(Phone.DOWN);
        // Down from Continue wraps back to Play, whose Fire enters depth 1.
        phone.press(Phone.FIRE);
        assertEquals(1, phone.num("menuDepth"));
        assertEquals("New game", phone.text(phone.menuEntry()));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.num("menuDepth"));
        assertEquals("Level ", phone.text(phone.menuEntry()));
        phone.press(Phone.DOWN);
        assertEquals("Back", phone.text(phone.menuEntry()));
        phone.press(Phone.FIRE);
        assertEquals(1, phone.num("menuDepth"));
        assertEquals("Back keeps the entry it came from", "Select level", phone.text(phone.menuEntry()));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.num("menuDepth"));
        assertEquals("Play", phone.text(phone.menuEntry()));
        // 11 is the gameState Phone.toMenu waits for at the main menu, so the submenus never left
        // it.
        assertEquals(11, phone.num("gameState"));
    }
}
