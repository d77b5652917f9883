/*
 * Right and Center from Start open state 8, whose first line is Instructions. After Back, two
 * Lefts and Center bring up the exit prompt (state 7).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void arrowsCycleAndSkipContinueWithoutASave() throws Exception {
        MissionCanvas game = Phone.toMenu();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(8, MissionCanvas.screenState);
        assertEquals("Instructions", game.menuBox.lines[0]);
        Phone.press(Phone.BACK);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(7, MissionCanvas.screenState);
    }
}
