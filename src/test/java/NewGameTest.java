/*
 * Start Game shows the briefing (state 4), which opens with the story text, and play then starts
 * with an agent of uid 6. Quitting through the pause menu returns to the main menu. There, Center
 * brings up state 9, which Back cancels, and two Centers open the briefing again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameBriefsThenPlaysAndAsksBeforeDeletingASave() throws Exception {
        MissionCanvas game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.until(() -> MissionCanvas.screenState == 4);
        assertTrue(GameText.storyIntro.startsWith(game.titleBox.lines[0]));
        Actor agent = Phone.toPlay();
        assertEquals(6, agent.uid);
        // the pause menu's Menu, the quit prompt, and the main menu again
        Phone.press(Phone.OK);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(7, MissionCanvas.screenState);
        Phone.press(Phone.FIRE);
        Phone.until(() -> MissionCanvas.screenState == 3);
        Phone.press(Phone.FIRE);
        assertEquals(9, MissionCanvas.screenState);
        Phone.press(Phone.BACK);
        assertEquals(3, MissionCanvas.screenState);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.until(() -> MissionCanvas.screenState == 4);
    }
}
