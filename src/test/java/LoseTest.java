/*
 * Loses the guard's fight with three off-target strikes, reaching screen state 5. Center there
 * continues from the save with health 3. A second loss answered with Back returns to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoseTest {
    static void lose() throws Exception {
        FightTest.toGuard();
        FightTest.walkIntoWatch();
        for (int i = 0; i < 3; i++) {
            Phone.strike(false);
        }
        Phone.until(() -> MissionCanvas.screenState == 5);
    }

    @Test
    public void aLostFightContinuesFromTheSaveOrGoesBackToTheMenu() throws Exception {
        // FightTest.toGuard reads FightTest.game, so it is set first.
        FightTest.game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        lose();
        Phone.press(Phone.FIRE);
        Actor agent = Phone.toPlay();
        assertEquals(3, agent.hp);
        lose();
        Phone.press(Phone.BACK);
        Phone.until(() -> MissionCanvas.screenState == 3);
    }
}
