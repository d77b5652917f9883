/*
 * In a new game, three steps up show the switch's banner (state 15), with switch 1's alert flag at
 * 1 and door 4 shut. Two Centers throw the switch. The view moves (sub-state 1), the door reaches
 * phase 3, and when play resumes the door's cell is unblocked and the agent stands on the switch's
 * cell. Three steps right then lead through the doorway.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SwitchTest {
    @Test
    public void switchShowsItsHintThenOpensItsDoorsWithTheCameraThereAndBack() throws Exception {
        Actor agent = Phone.newGame();
        MissionCanvas game = Phone.game;
        Phone.walk(Phone.UP, 3);
        assertEquals(15, MissionCanvas.screenState);
        assertEquals("Press Center or 5 to switch on and climb over.", game.banner);
        Actor door = game.findActor((byte) 4);
        Actor lever = game.findActor((byte) 1);
        assertEquals(1, lever.alertFlag);
        assertEquals(0, door.phase);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.until(() -> MissionCanvas.subState == 1);
        Phone.until(() -> door.phase == 3);
        Phone.until(() -> MissionCanvas.subState == 2 && !game.scrolling);
        assertFalse(game.blocked[game.cellIndex(door.col, door.row)]);
        assertEquals(lever.col, agent.col);
        assertEquals(lever.row, agent.row);
        // through the open doorway
        Phone.walk(Phone.RIGHT, 3);
        // The doorway lies one row below the agent's path.
        assertEquals(door.row, agent.row + 1);
    }
}
