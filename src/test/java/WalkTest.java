/*
 * In a new game, one step up moves the agent a row and the camera with it, and the agent stays
 * there after the key is let go. The next step takes the stairs to four rows above the start. Two
 * steps left and a blocked third leave it one column left, two rows above the start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class WalkTest {
    @Test
    public void agentWalksCellByCellTakesStairsAndStopsAtWalls() throws Exception {
        Actor agent = Phone.newGame();
        MissionCanvas game = Phone.game;
        int row = agent.row, camY = game.camY;
        Phone.step(Phone.UP);
        assertEquals(row - 1, agent.row);
        assertNotEquals(camY, game.camY);
        Thread.sleep(300);
        assertEquals(row - 1, agent.row);
        // the stairs take him two rows further on
        Phone.step(Phone.UP);
        assertEquals(row - 4, agent.row);
        int col = agent.col;
        Phone.walk(Phone.LEFT, 2);
        Phone.face(Phone.LEFT);
        assertEquals(row - 2, agent.row);
        assertEquals(col - 1, agent.col);
    }
}
