/*
 * Continues a save on level 2 with 2 of 4 health and gun 1, quits to the main menu through the
 * pause menu, and continues again. The agent must come back with the saved level and stats. The
 * agent's store "6" is then used while the level's store "rms" is also open, and an hp written to
 * it must survive closing and reopening.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueBringsBackTheSavedLevelAndTheAgentsStats() throws Exception {
        Phone.continueAt(2, 2, 4, 1);
        Phone.walk(Phone.UP, 2);
        // OK opens the pause menu, two Ups reach Menu, and two Centers leave for the main menu.
        Phone.press(Phone.OK);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.until(() -> MissionCanvas.screenState == 3);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Actor agent = Phone.toPlay();
        assertEquals(2, Phone.game.level);
        assertEquals(2, agent.hp);
        assertEquals(4, agent.maxHp);
        assertEquals(1, agent.gun);
        assertEquals(Phone.game.findActor((byte) 2), agent);
        // the agent's store, read and written while the level's is open too, and opened again
        RecordStorage agentStore = new RecordStorage(), levelStore = new RecordStorage();
        agentStore.open("6");
        levelStore.open("rms");
        assertEquals(4, agentStore.getInt("mhp", 3));
        agentStore.put("hp", "1");
        agentStore.close();
        agentStore.open("6");
        assertEquals(1, agentStore.getInt("hp", 3));
        agentStore.close();
        levelStore.close();
    }
}
