/*
 * Watches guard 14 turn twice; after each turn, the low six bits of its cell's tile data must
 * equal its team. It then waits until the guard is back on its first row at step 0, where its
 * watched cell 3 holds tile 1. With its team set to 63, the guard keeps its column and drawn
 * position for 1.5 seconds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PatrolTest {
    @Test
    public void patrollingGuardKeepsToItsTeamsFloorAndTurnsAtItsEnd() throws Exception {
        Phone.newGame();
        MissionCanvas game = Phone.game;
        Actor guard = game.findActor((byte) 14);
        int row = guard.row;
        for (int turns = 0; turns < 2;) {
            byte dir = guard.dir;
            Phone.until(() -> guard.dir != dir);
            turns++;
            // & 63 keeps the low six bits of the tile data, which are compared with the team.
            assertEquals(guard.team, game.tileData[game.cellIndex(guard.col, guard.row)] & 63);
        }
        Phone.until(() -> guard.row == row && guard.step == 0);
        assertEquals(1, game.cellTiles[guard.watchedCells[3]]);
        // no cell of his floor around him: he stands where his cell is
        guard.team = 63;
        // The first 500 ms let it settle before its position is taken.
        Thread.sleep(500);
        int col = guard.col, x = guard.drawX, y = guard.drawY;
        Thread.sleep(1500);
        assertEquals(col, guard.col);
        assertEquals(x, guard.drawX);
        assertEquals(y, guard.drawY);
    }
}
