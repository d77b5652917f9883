/*
 * Plays level 0 from a new game. It picks up three items, checking each tip and the agent's gain,
 * and throws two switches. The exit first shows the banner asking for the equipment (state 15).
 * After a walk that leaves one actor in the list, the exit prompts (state 6) and Center moves on
 * to level 1. The stores then hold level 1, health 3, max 4 and gun 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemsTest {
    /**
     * Set by the test before tip and throwSwitch run, since their lambdas read it.
     */
    static MissionCanvas game;

    static void tip(String text) throws Exception {
        // Sub-state 16 with tipShown set is the shown tip; Center must return play to sub-state 2.
        Phone.until(() -> MissionCanvas.subState == 16 && game.tipShown);
        assertEquals(text, game.tipActor.tip);
        Phone.press(Phone.FIRE);
        assertEquals(2, MissionCanvas.subState);
    }

    // faces the switch, takes its hint, climbs on and waits for its doors
    static void throwSwitch(int key) throws Exception {
        Phone.face(key);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.until(() -> MissionCanvas.subState == 1);
        Phone.until(() -> MissionCanvas.subState == 2 && !game.scrolling);
    }

    @Test
    public void itemsShowTipsAndTheExitWaitsForTheEquipmentThenEndsTheLevel() throws Exception {
        Actor agent = Phone.newGame();
        game = Phone.game;
        Phone.walk(Phone.UP, 2);
        Phone.walk(Phone.LEFT, 2);
        Phone.step(Phone.UP);
        tip(GameText.healthRestoredText);
        Phone.walk(Phone.RIGHT, 3);
        Phone.walk(Phone.UP, 3);
        tip(GameText.healthUpText);
        assertEquals(4, agent.maxHp);
        Phone.step(Phone.DOWN);
        Phone.step(Phone.LEFT);
        throwSwitch(Phone.DOWN);
        Phone.walk(Phone.RIGHT, 3);
        Phone.walk(Phone.DOWN, 5);
        tip(GameText.damageUpText);
        assertEquals(1, agent.gun);
        Phone.walk(Phone.UP, 6);
        throwSwitch(Phone.RIGHT);
        Phone.step(Phone.DOWN);
        Phone.walk(Phone.RIGHT, 6);
        Phone.walk(Phone.DOWN, 2);
        // Without the equipment, stepping onto the exit only shows the banner; Center dismisses
        // it.
        assertEquals(15, MissionCanvas.screenState);
        assertEquals("You need to find the communication equipment!", game.banner);
        Phone.press(Phone.FIRE);
        Phone.walk(Phone.UP, 2);
        Phone.walk(Phone.LEFT, 4);
        Phone.walk(Phone.UP, 2);
        // Only one actor is left in the list after this walk.
        assertEquals(1, game.actorList.size());
        Phone.walk(Phone.DOWN, 2);
        Phone.walk(Phone.RIGHT, 4);
        Phone.walk(Phone.DOWN, 2);
        // the level's end: the prompt, then the next level, saved
        assertEquals(6, MissionCanvas.screenState);
        Phone.press(Phone.FIRE);
        Phone.until(() -> MissionCanvas.screenState == 2 && MissionCanvas.subState == 2 && game.level == 1);
        // The level store's plan holds the new level; the agent store holds the stats as strings.
        RecordStorage levelStore = new RecordStorage(), agentStore = new RecordStorage();
        levelStore.open("rms");
        assertEquals("1", levelStore.getString("plan"));
        agentStore.open("6");
        assertEquals("3", agentStore.getString("hp"));
        assertEquals("4", agentStore.getString("mhp"));
        assertEquals("1", agentStore.getString("gun"));
    }
}
