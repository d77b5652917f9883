/*
 * Continues a save on level 3 into a fight and wins it with three on-target strikes. It then
 * watches the closing scene for as long as screen state 2 lasts, answering each dialogue line with
 * Center. On every 30 ms pass it records in a set what it sees: new dialogue lines, speaker names,
 * actor states, hidden flags, flashing and acting. Afterwards the set must hold the commands the
 * scene plays, and Center is pressed until the main menu (state 3) returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

public class ClosingSceneTest {
    @Test(timeout = 180000)
    public void drKingFallsTheClosingScenePlaysEachCommandAndTheEndingLeadsToTheMenu() throws Exception {
        // A save on level 3 with 3 of 3 health and gun 0; the walk below runs from that level's
        // start into the fight, sub-state 15, the state Phone.strike waits for.
        Phone.continueAt(3, 3, 3, 0);
        MissionCanvas game = Phone.game;
        Phone.walk(Phone.RIGHT, 3);
        Phone.walk(Phone.UP, 3);
        Phone.step(Phone.RIGHT);
        Phone.until(() -> MissionCanvas.subState == 15);
        assertEquals(9, game.leftActor.uid);
        for (int i = 0; i < 3; i++) {
            Phone.strike(true);
        }
        // The scene has begun once input is suppressed and actor 1 has taken on uid 9.
        Phone.until(() -> MissionCanvas.suppressInput && game.findActor((byte) 1).uid == 9);
        Actor king = game.findActor((byte) 1), michael = game.findActor((byte) 2);
        Set<String> seen = new HashSet<String>();
        int dialogues = 0;
        while (MissionCanvas.screenState == 2) {
            if (MissionCanvas.subState == 3) {
                // Set.add returns false for a line already seen, so each dialogue counts once
                // however many passes it stays on screen. Only the first one queues the extra
                // effect.
                if (seen.add("line " + game.promptLabel) && ++dialogues == 1) {
                    queueEffect(game);
                }
                // The speaker's name from roleNames, checked at the end for both speakers.
                seen.add(MissionCanvas.roleNames[game.playerRole]);
                game.keyPressed(Phone.FIRE);
                game.keyReleased(Phone.FIRE);
            }
            // Adding "panel" last makes this run once, and only after Michael has reached state 7
            // and is hidden.
            if (seen.contains("michael 7") && michael.hidden && MissionCanvas.subState == 4 && seen.add("panel")) {
                // the panel text waits for Center
                Thread.sleep(500);
                assertEquals(4, MissionCanvas.subState);
                Phone.press(Phone.FIRE);
            }
            seen.add((michael.hidden ? "hidden " : "shown ") + "michael");
            seen.add((king.hidden ? "hidden " : "shown ") + "king");
            seen.add("king " + king.state);
            seen.add("michael " + michael.state);
            // A false flag adds the empty string, which is never looked for, so only a true flag
            // leaves a trace.
            seen.add(king.flashing ? "flash" : "");
            seen.add(michael.acting ? "act" : "");
            Thread.sleep(30);
        }
        // Ten distinct dialogue lines, counted as they were added above.
        assertEquals(10, dialogues);
        assertTrue(seen.contains("Dr.King") && seen.contains("Michael"));
        // Each entry matches a string the loop records, such as "michael 13" for Michael in state
        // 13.
        String[] played = { "hidden michael", "shown michael", "michael 2", "flash", "act", "michael 13", "king 13", "king 15",
            "king 2", "hidden king", "michael 7", "panel" };
        for (String command : played) {
            assertTrue(command, seen.contains(command));
        }
        Phone.until(() -> MissionCanvas.screenState == 12);
        // The condition presses Center on every poll until the menu's state appears.
        Phone.until(() -> {
            Phone.press(Phone.FIRE);
            return MissionCanvas.screenState == 3;
        });
    }

    // an effect command (opcode 8) and its record, next in the scene, while the dialogue waits
    private static void queueEffect(MissionCanvas game) throws Exception {
        // scriptQueue is private, so it is reached through reflection.
        Field queue = MissionCanvas.class.getDeclaredField("scriptQueue");
        queue.setAccessible(true);
        Vector commands = (Vector) queue.get(game);
        commands.insertElementAt(new byte[][] { { 2, 0 } }, 0);
        // Both go in at index 0, so inserting "8" second puts the opcode ahead of its record.
        commands.insertElementAt("8", 0);
    }
}
