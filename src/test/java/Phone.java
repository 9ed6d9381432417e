import app.game.GameState;
import java.io.File;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real GameMIDlet in MicroEmulator's headless mode. Tests hold the GameState's lock, so the
 * game loop waits while they press keys and call tick() themselves.
 */
public class Phone {
    /**
     * Negative key codes passed to onKeyPressed. Digits go in as their characters, such as '5'.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static GameScreen screen;

    // The running game, started anew (with an empty record store when freshStore) when asked or gone.
    static GameState start(boolean freshStore) throws Exception {
        // One running game is shared by all tests unless a fresh store is asked for, so each test
        // sets the screen it needs.
        boolean running = MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet;
        if (running && !freshStore) {
            return screen.state;
        }
        if (running) {
            screen.stop();
            // The old MIDlet must be gone before its store file is deleted and a new one starts.
            waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
        }
        if (freshStore || screen == null) {
            // The file is also deleted on the first start in this JVM, so a run never begins with
            // a leftover store.
            new File(System.getProperty("user.home"), ".microemulator/suite-null/game.rs").delete();
        }
        Headless.main(new String[]{"--rms", "file", "--usesystemclassloader", "GameMIDlet"});
        waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
        screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        waitFor(() -> screen.state.screenState == GameState.MUSIC);
        return screen.state;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after 300 × 50 ms = 15 s, so callers assert the condition themselves.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    static void press(GameState state, int... keys) {
        for (int key : keys) {
            state.onKeyPressed(key);
        }
    }

    static void tick(GameState state, int times) {
        for (int i = 0; i < times; i++) {
            state.tick();
        }
    }

    // A new game placed at a step of an area's script, through the level's title, loading and the
    // area's title.
    static void battle(GameState state, int level, int area, int step) {
        state.screenState = GameState.TITLE;
        state.menuIndex = 0;
        // FIRE on menu entry 0 starts a new game.
        press(state, FIRE);
        state.level = (byte) level;
        state.area = (byte) area;
        state.screenState = GameState.LEVEL_TITLE;
        for (int i = 0; i < 150 && state.screenState != GameState.BATTLE; i++) {
            state.tick();
        }
        state.scriptStep = step;
        state.hurtTimer = 60;
        state.onKeyReleased();
    }
}
