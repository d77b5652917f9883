import static org.junit.Assert.fail;

import org.microemu.app.Headless;

// Starts the game on MicroEmulator's headless phone, as the phone creates Main, and presses its keys
final class Phone {
    /**
     * Key codes as the canvas receives them; 48 is the code for the 0 key.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7, ZERO = 48;

    interface Condition {
        boolean holds() throws Exception;
    }

    static MissionCanvas game;

    static MissionCanvas start() throws Exception {
        // The game loads through the test's class loader, so the statics the tests read are the
        // game's own.
        Headless.main(new String[] { "--usesystemclassloader", "Main" });
        // The emulator builds Main and its canvas on its own threads, so this waits for them.
        until(() -> Main.instance != null && Main.instance.gameCanvas != null);
        game = Main.instance.gameCanvas;
        return game;
    }

    // from the splash, past the title, to the main menu
    static MissionCanvas toMenu() throws Exception {
        start();
        toTitle();
        press(FIRE);
        until(() -> MissionCanvas.screenState == 3);
        return game;
    }

    static void toTitle() throws Exception {
        press(FIRE);
        press(FIRE);
        until(() -> MissionCanvas.screenState == 13);
    }

    // a saved game, as the level's end leaves it in the record store
    static void save(int level, int hp, int maxHp, int gun) throws Exception {
        RecordStorage store = new RecordStorage();
        store.open("rms");
        // The save is written after start but before leaving the splash, so the menu already
        // offers Continue.
        store.put("record", "0");
        store.put("plan", "" + level);
        store.close();
        store = new RecordStorage();
        store.open("6");
        store.put("hp", "" + hp);
        store.put("mhp", "" + maxHp);
        store.put("gun", "" + gun);
        store.close();
    }

    // Start Game from the main menu, on to play on level 0
    static Actor newGame() throws Exception {
        toMenu();
        press(FIRE);
        return toPlay();
    }

    // from a saved game, through Continue, to play on its level
    static Actor continueAt(int level, int hp, int maxHp, int gun) throws Exception {
        start();
        save(level, hp, maxHp, gun);
        toTitle();
        press(FIRE);
        // Right from Start Game reaches Continue, which is there only with a save.
        press(RIGHT);
        press(FIRE);
        return toPlay();
    }

    // the briefing paged through, the fade, then play
    static Actor toPlay() throws Exception {
        until(() -> MissionCanvas.screenState == 4 || MissionCanvas.screenState == 2);
        // Center pages the briefing until it gives way to play.
        while (MissionCanvas.screenState == 4) {
            press(FIRE);
        }
        until(() -> MissionCanvas.screenState == 2 && MissionCanvas.subState == 2);
        return game.currentActor;
    }

    // one cell in the key's direction, the key let go as the agent sets off
    static void step(int key) throws Exception {
        Actor agent = game.currentActor;
        int col = agent.col, row = agent.row;
        game.keyPressed(key);
        // Released only once the cell changes, so the agent moves one cell; a blocked move makes
        // this wait fail.
        until(() -> agent.col != col || agent.row != row);
        game.keyReleased(key);
        until(() -> agent.state == 0 && agent.step == 0);
    }

    // the key held a moment where the agent cannot go
    static void face(int key) throws Exception {
        Actor agent = game.currentActor;
        game.keyPressed(key);
        // Held too briefly to move; it only turns the agent.
        Thread.sleep(150);
        game.keyReleased(key);
        until(() -> agent.state == 0 && agent.step == 0);
    }

    static void walk(int key, int cells) throws Exception {
        for (int i = 0; i < cells; i++) {
            step(key);
        }
    }

    static void press(int key) throws Exception {
        game.keyPressed(key);
        // The pauses give the game loop time to see both the press and the release.
        Thread.sleep(40);
        game.keyReleased(key);
        Thread.sleep(80);
    }

    // Center when the sweeping ring is on the target, or well off it
    static void strike(boolean onTarget) throws Exception {
        // On target means ringX is within targetX - 2 .. targetX + 4; with targetX 60, that is
        // 58..64. A miss must still be within 30.
        until(() -> MissionCanvas.subState == 15 && game.ready && !game.introRunning
                && (Math.abs(BattleLayout.ringX - BattleLayout.targetX - 1) <= 3) == onTarget
                && Math.abs(BattleLayout.ringX - BattleLayout.targetX - 1) < 30);
        game.keyPressed(FIRE);
        game.keyReleased(FIRE);
        // Waiting for ready to drop keeps one strike from counting twice.
        until(() -> !game.ready);
    }

    static void until(Condition condition) throws Exception {
        // Polls every 20 ms and fails after 20 seconds; an exception from the condition ends the
        // wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("the game never got there");
            }
            Thread.sleep(20);
        }
    }
}
