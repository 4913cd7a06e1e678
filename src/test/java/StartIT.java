import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Job 1: the start runs the splash screens, loads, shows the logo and reaches the main menu with
 * the version from the jar's manifest.
 */
public class StartIT
{

    @Test
    public void startShowsSplashLogoAndMenuWithVersion() throws Exception
    {
        Phone phone = Phone.start();
        phone.waitFor("the first splash", () -> phone.num("gameState") == 0 && phone.num("stateTimer") > 1);
        assertEquals("A stealth game", phone.text(0));
        phone.waitFor("the logo", () -> phone.num("gameState") == 10);
        assertNotNull("loading read the sprite banks", ((Object[])phone.get("sprites"))[11]);
        phone.toMenu();
        assertEquals("the logo bank is released", null, ((Object[])phone.get("sprites"))[11]);
        assertEquals("Play", phone.text(phone.menuEntry()));
        assertEquals("1.0", phone.midlet.getAppProperty("MIDlet-Version"));
    }
}
