/*
 * Continues a save on level 1. Center on the plate opens doors 9, 10 and 11 one after another.
 * Holding Right pushes a box until it lies one row up from the agent, and a second box that stays
 * put when faced is climbed over with Center twice. A step down then reaches the exit prompt
 * (state 6).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Level1Test {
    @Test
    public void plateOpensDoorsInTurnBoxGoesOntoThePadAndAnotherIsClimbedOver() throws Exception {
        Actor agent = Phone.continueAt(1, 3, 3, 0);
        MissionCanvas game = Phone.game;
        Actor push = game.findActor((byte) 3), climb = game.findActor((byte) 2);
        Actor d2 = game.findActor((byte) 9), d3 = game.findActor((byte) 10), d4 = game.findActor((byte) 11);
        assertEquals(1, game.findActor((byte) 13).type);
        Phone.walk(Phone.UP, 4);
        Phone.step(Phone.RIGHT);
        Phone.face(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.until(() -> d2.phase == 3);
        // Door 9 has finished opening while door 10 has not started, so the doors open in turn.
        assertEquals(0, d3.phase);
        Phone.until(() -> d4.phase == 3 && MissionCanvas.subState == 2 && !game.scrolling);
        // the box: its hint, then pushed on till the pad holds it
        Phone.walk(Phone.RIGHT, 4);
        assertEquals("Press direction keys to push the box.", game.banner);
        Phone.press(Phone.FIRE);
        // The key is held rather than stepped, until the box's phase reaches 3.
        game.keyPressed(Phone.RIGHT);
        Phone.until(() -> push.phase == 3);
        game.keyReleased(Phone.RIGHT);
        Phone.until(() -> MissionCanvas.subState == 2 && agent.state == 0);
        // The target cell is one row up, one column further right when the agent's row is odd: an
        // agent at column 5, row 7 means the box sits at column 6, row 6.
        assertEquals(game.cellIndex(push.col, push.row), game.cellIndex(agent.col + (agent.row & 1), agent.row - 1));
        Phone.step(Phone.DOWN);
        Phone.walk(Phone.RIGHT, 4);
        Phone.step(Phone.DOWN);
        // the other box stands fast: Center climbs on, Center again climbs down beyond it
        int row = climb.row;
        Phone.face(Phone.DOWN);
        // Facing the box does not move it.
        assertEquals(row, climb.row);
        Phone.press(Phone.FIRE);
        Phone.until(() -> agent.row == climb.row && agent.state == 0);
        Phone.press(Phone.FIRE);
        Phone.until(() -> agent.row == climb.row + 1 && agent.state == 0);
        Phone.step(Phone.RIGHT);
        Phone.step(Phone.DOWN);
        assertEquals(6, MissionCanvas.screenState);
    }
}
