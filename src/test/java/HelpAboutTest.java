/*
 * From the main menu, Right and Center open the page headed Instructions. Down and Up turn its
 * pages, and Back returns to the menu. Two more Rights reach the page headed More fun games, also
 * left with Back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpAndAboutPageAndGoBack() throws Exception {
        MissionCanvas game = Phone.toMenu();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("Instructions", game.menuBox.lines[0]);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.menuBox.currentPage);
        Phone.press(Phone.UP);
        assertEquals(0, game.menuBox.currentPage);
        Phone.press(Phone.BACK);
        assertEquals(3, MissionCanvas.screenState);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("More fun games", game.menuBox.lines[0]);
        Phone.press(Phone.BACK);
        assertEquals(3, MissionCanvas.screenState);
    }
}
