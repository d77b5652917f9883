/*
 * During play, OK opens the pause menu. Going Down through it opens Instructions, state 8, More
 * fun games and the quit prompt (state 7), each left with Back. The Instructions page returns to
 * play, and the quit prompt returns to the open menu. One more Down and Center close the menu, and
 * the Canvas's hideNotify, which the phone calls when it hides the game, opens it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuOffersItsSixItemsAndOpensWhenThePhoneHidesTheGame() throws Exception {
        Phone.newGame();
        MissionCanvas game = Phone.game;
        Phone.press(Phone.OK);
        assertTrue(MissionCanvas.menuOpen);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Instructions", game.menuBox.lines[0]);
        Phone.press(Phone.BACK);
        // Back from Instructions here returns to screen state 2 rather than the main menu.
        assertEquals(2, MissionCanvas.screenState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(8, MissionCanvas.screenState);
        Phone.press(Phone.BACK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("More fun games", game.menuBox.lines[0]);
        Phone.press(Phone.BACK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(7, MissionCanvas.screenState);
        Phone.press(Phone.BACK);
        assertTrue(MissionCanvas.menuOpen);
        // One Down from here and Center close the menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(MissionCanvas.menuOpen);
        game.hideNotify();
        assertTrue(MissionCanvas.menuOpen);
    }
}
