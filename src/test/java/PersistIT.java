import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 14: progress and settings saved by one run are loaded by the next, from the record store
 * "SC-PT" kept on disk.
 */
public class PersistIT
{

    @Test
    public void progressAndSettingsSurviveARestart() throws Exception
    {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        Phone first = Phone.start("--rms", "file").toMenu();
        // the code opens all six levels; options: music off
        first.typeCode();
        assertEquals(6, ((int[])first.get("progress"))[0]);
        first.press(Phone.DOWN);
        first.press(Phone.FIRE);
        first.press(Phone.FIRE);
        assertFalse((Boolean)first.get("musicEnabled"));
        first.press(Phone.DOWN);
        first.press(Phone.DOWN);
        first.press(Phone.FIRE);
        // Back returns to Options; Exit, Yes saves and ends the MIDlet
        first.press(Phone.DOWN);
        first.press(Phone.DOWN);
        first.press(Phone.FIRE);
        first.press(Phone.RIGHT_SOFT);
        first.waitFor("the end of the first run", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMIDlet")));
        Phone second = Phone.start("--rms", "file").toMenu();
        assertFalse("music stays off", (Boolean)second.get("musicEnabled"));
        int progress[] = (int[])second.get("progress");
        assertEquals("six levels stay selectable", 6, progress[0]);
        assertEquals("the code itself is not kept", 0, progress[1]);
    }
}
