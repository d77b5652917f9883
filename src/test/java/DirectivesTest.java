/*
 * Holding 0 during play switches to sub-state 6, where the agent's name and description carry the
 * place and the directive. Letting go returns to play, sub-state 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DirectivesTest {
    @Test
    public void holdingZeroShowsPlaceAndDirective() throws Exception {
        Actor agent = Phone.newGame();
        MissionCanvas game = Phone.game;
        game.keyPressed(Phone.ZERO);
        assertEquals(6, MissionCanvas.subState);
        assertEquals("B5", agent.name);
        assertEquals("Go to B4", agent.description);
        game.keyReleased(Phone.ZERO);
        assertEquals(2, MissionCanvas.subState);
    }
}
