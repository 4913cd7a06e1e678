/*
 * Selects Exit from the main menu twice. Left soft answers No and returns to the menu, and Right
 * soft answers Yes. After Yes the MIDlet ends with gameState -1, and record 1 of the store holds
 * the 22-byte progress record.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * Job 5: Exit on the main menu asks; No returns to the menu, Yes saves and ends the MIDlet.
 */
public class QuitIT
{

    @Test
    public void exitAsksNoReturnsYesSavesAndEnds() throws Exception
    {
        Phone phone = Phone.start().toMenu();
        // Three Downs from Play reach Exit, the fourth entry.
        for(int i = 0; i < 3; i++)
        {
            phone.press(Phone.DOWN);
        }
        assertEquals("Exit", phone.text(phone.menuEntry()));
        phone.press(Phone.FIRE);
        assertEquals(23, phone.num("gameState"));
        phone.press(Phone.LEFT_SOFT);
        // Waiting for subStep 2 as well, the same condition toMenu uses, keeps the next Down from
        // arriving before the menu takes keys.
        phone.waitFor("the main menu", () -> phone.num("gameState") == 11 && phone.num("subStep") == 2);
        for(int i = 0; i < 3; i++)
        {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertEquals(-1, phone.num("gameState"));
        RecordStore store = RecordStore.openRecordStore("SC-PT", false);
        assertEquals("the progress record", 22, store.getRecord(1).length);
        store.closeRecordStore();
    }
}
