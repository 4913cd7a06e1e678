/*
 * Toggles music with Fire and sound with Right and Left in the options menu. It then leaves
 * through Exit so the settings are saved, and reads them back from record 1 of the record store.
 * Each toggle keeps the menu at depth 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 3: music and sound switched on and off from the options menu, and kept in the record
 * store.
 */
public class OptionsIT
{

    @Test
    public void musicAndSoundToggleAndAreSaved() throws Exception
    {
        Phone phone = Phone.start().toMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("Music: ", phone.text(phone.menuEntry()));
        phone.press(Phone.FIRE);
        assertFalse((Boolean)phone.get("musicEnabled"));
        assertEquals("the toggle stays in the options menu", 1, phone.num("menuDepth"));
        phone.press(Phone.DOWN);
        // Right turns sound off, the first Left turns it back on and the second Left off again, so
        // each side key flips the setting.
        phone.press(Phone.RIGHT);
        assertFalse((Boolean)phone.get("sfxEnabled"));
        phone.press(Phone.LEFT);
        assertTrue((Boolean)phone.get("sfxEnabled"));
        phone.press(Phone.LEFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Exit saves before it asks; No returns to the menu
        phone.press(Phone.DOWN);
        // Back left the cursor on Options, so two Downs reach Exit, the fourth entry, which QuitIT
        // reaches with three Downs from Play.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the main menu", () -> phone.num("gameState") == 11);
        RecordStore store = RecordStore.openRecordStore("SC-PT", false);
        byte record[] = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("music off", 0, record[19]);
        assertEquals("sound off", 0, record[21]);
    }
}
