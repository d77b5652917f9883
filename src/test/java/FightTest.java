/*
 * Walks a new game to guard 13, whose watched cells 3 to 5 hold tile 1, and steps into its watch
 * to start a fight. An off-target strike brings the agent to 2 health, and on-target strikes bring
 * the guard to 1 and then end the fight. Guard 13 is then gone and its first checked cell is back
 * to tile 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FightTest {
    /**
     * Shared with LoseTest, which sets it before calling toGuard, because the lambdas here read
     * it.
     */
    static MissionCanvas game;

    // from the start of level 0, through the first doors, to the cell beside the guard's watch
    static Actor toGuard() throws Exception {
        Actor agent = Phone.toPlay();
        Phone.walk(Phone.UP, 3);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Two Centers throw the switch; the test waits out sub-state 1 and the scroll back before
        // walking on.
        Phone.until(() -> MissionCanvas.subState == 1);
        Phone.until(() -> MissionCanvas.subState == 2 && !game.scrolling);
        Phone.walk(Phone.RIGHT, 3);
        Phone.walk(Phone.DOWN, 4);
        return agent;
    }

    static void walkIntoWatch() throws Exception {
        Phone.step(Phone.RIGHT);
        Phone.until(() -> MissionCanvas.subState == 15);
    }

    @Test
    public void guardsWatchedCellsStartAFightThatTheAgentWins() throws Exception {
        game = Phone.toMenu();
        Phone.press(Phone.FIRE);
        Actor agent = toGuard();
        Actor guard = game.findActor((byte) 13);
        for (int i = 3; i < 6; i++) {
            assertEquals(1, game.cellTiles[guard.watchedCells[i]]);
        }
        int watched = guard.watchedCells[3];
        walkIntoWatch();
        assertEquals(guard, game.leftActor);
        Phone.strike(false);
        Phone.until(() -> agent.hp == 2);
        Phone.strike(true);
        Phone.until(() -> guard.hp == 1);
        Phone.strike(true);
        Phone.until(() -> MissionCanvas.subState == 2);
        assertNull(game.findActor((byte) 13));
        assertEquals(0, game.cellTiles[watched]);
    }
}
