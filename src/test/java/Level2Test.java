/*
 * Continues a save on level 2. A switch lowers barriers 6 and 7, freeing barrier 7's cell, and
 * another starts platform 11. The agent boards the platform with Center once it rests at its first
 * waypoint. It rides until the platform stops elsewhere, then gets off with Center one row above
 * the third waypoint's row. A third switch lowers barrier 8; after a walk that leaves one actor,
 * the exit prompts (state 6).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class Level2Test {
    @Test
    public void barriersFallAPlatformCarriesTheAgentAndTheExitTakesTheCard() throws Exception {
        Actor agent = Phone.continueAt(2, 3, 3, 0);
        MissionCanvas game = Phone.game;
        Actor b1 = game.findActor((byte) 6), b2 = game.findActor((byte) 7), b3 = game.findActor((byte) 8);
        Actor ride = game.findActor((byte) 11);
        Phone.step(Phone.UP);
        Phone.face(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.until(() -> b1.phase == 0 && b2.phase == 0 && MissionCanvas.subState == 2 && !game.scrolling);
        assertFalse(game.blocked[game.cellIndex(b2.col, b2.row)]);
        Phone.walk(Phone.RIGHT, 3);
        Phone.walk(Phone.DOWN, 2);
        Phone.step(Phone.RIGHT);
        Phone.face(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.until(() -> ride.state == 1 && MissionCanvas.subState == 2 && !game.scrolling);
        Phone.walk(Phone.UP, 2);
        Phone.walk(Phone.RIGHT, 2);
        int col = ride.waypointsX[0], row = ride.waypointsY[0];
        // Boarding waits for the platform to be idle on its first waypoint, at step 0.
        Phone.until(() -> ride.col == col && ride.row == row && ride.idle && ride.step == 0);
        Phone.face(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.until(() -> ride.hasRider);
        Phone.until(() -> ride.col != col && ride.idle);
        game.keyPressed(Phone.FIRE);
        game.keyReleased(Phone.FIRE);
        // Getting off puts the agent one row above the third waypoint's row, no longer riding.
        Phone.until(() -> !agent.riding && agent.state == 0 && agent.row == ride.waypointsY[2] - 1);
        Phone.step(Phone.RIGHT);
        Phone.face(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.until(() -> b3.phase == 0 && MissionCanvas.subState == 2 && !game.scrolling);
        Phone.step(Phone.DOWN);
        Phone.walk(Phone.RIGHT, 2);
        assertEquals(1, game.actorList.size());
        Phone.step(Phone.LEFT);
        Phone.walk(Phone.DOWN, 4);
        assertEquals(6, MissionCanvas.screenState);
    }
}
