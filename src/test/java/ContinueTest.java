import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueBringsBackTheSavedLevelAndTheAgentsStats() throws Exception {
        Phone.continueAt(2, 2, 4, 1);
        Phone.walk(Phone.UP, 2);
        Phone.press(Phone.OK);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.until(() -> MissionCanvas.screenState == 3);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Actor agent = Phone.toPlay();
        assertEquals(2, Phone.game.levelKind);
        assertEquals(2, agent.hp);
        assertEquals(4, agent.maxHp);
        assertEquals(1, agent.gun);
        assertEquals(Phone.game.findActor((byte) 2), agent);
    }
}
