/*
 * Switches the directions from the main menu's settings, then starts a game. There, Up walks in
 * direction 3 and Left in direction 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TypeTwoTest {
    @Test
    public void typeTwoTurnsWhichKeyWalksWhichWay() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // The second Center switches the control type; Back and two Lefts return to Start Game.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.BACK);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Actor agent = Phone.toPlay();
        Phone.step(Phone.UP);
        assertEquals(3, agent.dir);
        Phone.step(Phone.LEFT);
        assertEquals(0, agent.dir);
    }
}
