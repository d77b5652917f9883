/*
 * Writes value "1" to the "ctrl" store once the phone has started, as if the player had chosen
 * Type 2 before. By the title, controlTypeOne must be false. On the page in state 8, Center
 * switches control to Type 1, and the store's value becomes "0".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void directionControlIsReadAtStartAndSwitchedWithCenter() throws Exception {
        Phone.start();
        // Type 2, as a player chose it before this start
        RecordStorage store = new RecordStorage();
        store.open("ctrl");
        store.put("value", "1");
        store.close();
        Phone.until(() -> MissionCanvas.screenState == 13);
        assertFalse(MissionCanvas.controlTypeOne);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(8, MissionCanvas.screenState);
        Phone.press(Phone.FIRE);
        assertTrue(MissionCanvas.controlTypeOne);
        // The closed store object is opened again to read back what Center wrote.
        store.open("ctrl");
        assertEquals("0", store.getString("value"));
    }
}
