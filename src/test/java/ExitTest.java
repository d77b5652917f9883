/*
 * From the main menu, Left then Center brings up the exit prompt (state 7), and Back returns to
 * the menu. Two Centers confirm, and the test waits until MicroEmulator no longer holds a context
 * for the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(7, MissionCanvas.screenState);
        Phone.press(Phone.BACK);
        assertEquals(3, MissionCanvas.screenState);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.until(() -> MIDletBridge.getMIDletContext(Main.instance) == null);
    }
}
