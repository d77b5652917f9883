/*
 * Starting the MIDlet passes screen state 1, then the title (13), by which time the atlas and
 * cursor image are loaded. Center then opens the main menu.
 */
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashStudioAndTitleLeadToTheMainMenu() throws Exception {
        Phone.start();
        Phone.until(() -> MissionCanvas.screenState == 1);
        Phone.until(() -> MissionCanvas.screenState == 13);
        assertNotNull(Phone.game.atlas);
        assertNotNull(Phone.game.cursorImage);
        Phone.press(Phone.FIRE);
        Phone.until(() -> MissionCanvas.screenState == 3);
    }
}
