import static org.junit.Assert.fail;

import org.microemu.app.Headless;

// Starts the game on MicroEmulator's headless phone, as the phone creates Main, and presses its keys
final class Phone {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7, ZERO = 48;

    interface Condition {
        boolean holds() throws Exception;
    }

    static MissionCanvas game;

    static MissionCanvas start() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "Main" });
        until(() -> Main.instance != null && Main.instance.gameCanvas != null);
        game = Main.instance.gameCanvas;
        return game;
    }

    // from the splash, past the title, to the main menu
    static MissionCanvas toMenu() throws Exception {
        start();
        press(FIRE);
        press(FIRE);
        until(() -> MissionCanvas.screenState == 13);
        press(FIRE);
        until(() -> MissionCanvas.screenState == 3);
        return game;
    }

    static void press(int key) throws Exception {
        game.keyPressed(key);
        Thread.sleep(40);
        game.keyReleased(key);
        Thread.sleep(80);
    }

    static void until(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("the game never got there");
            }
            Thread.sleep(20);
        }
    }
}
