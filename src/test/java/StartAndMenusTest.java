/*
 * Checks the start-up and the title menu: loading up to the music prompt, the music choice, menu
 * wrapping, the intro story, continue with and without a save, help, settings and their saved
 * volume, credits, the coming-soon pages, blank records and the pause on hide. Tests set
 * screenState and menuIndex directly, press keys while holding the GameState lock and check the
 * screen each key leads to. By these tests, the title entries run from 0 to 7: new game, continue,
 * help, settings, credits, records, coming soon and exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.game.GameState;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartAndMenusTest {

    @Test
    public void startShowsLogoThenLoadsEverythingUpToTheMusicPrompt() throws Exception {
        // With a fresh store, Phone.start returns only after the music prompt shows. By then
        // loading is complete and the first actor has 11 frames.
        GameState state = Phone.start(true);
        assertEquals(GameState.MUSIC, state.screenState);
        assertEquals(100, state.loadPercent);
        assertNotNull(state.introLogo);
        assertNotNull(state.backgroundBuffer);
        assertEquals(11, state.actorFrames[0].length);
    }

    @Test
    public void musicPromptTurnsTheVolumeOnOrOff() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            state.screenState = GameState.MUSIC;
            state.volume = 0;
            // LEFT_SOFT answers yes, setting a volume above 0 and going to the title; RIGHT_SOFT
            // answers no and sets 0.
            Phone.press(state, Phone.LEFT_SOFT);
            assertEquals(GameState.TITLE, state.screenState);
            assertTrue(state.volume > 0);
            state.screenState = GameState.MUSIC;
            Phone.press(state, Phone.RIGHT_SOFT);
            assertEquals(0, state.volume);
        }
    }

    @Test
    public void titleMenuWrapsBothWaysAndIgnoresOtherKeys() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            state.screenState = GameState.TITLE;
            state.menuIndex = 0;
            // UP from the first entry wraps to the last, 7, so there are eight entries. DOWN wraps
            // back to 0, and after '8' and '4' the index ends at 1 while the title stays.
            Phone.press(state, Phone.UP);
            assertEquals(7, state.menuIndex);
            Phone.press(state, Phone.DOWN, '8', '4');
            assertEquals(1, state.menuIndex);
            assertEquals(GameState.TITLE, state.screenState);
        }
    }

    @Test
    public void newGameScrollsTheIntroStoryUntilFiveEndsIt() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            state.screenState = GameState.TITLE;
            state.menuIndex = 0;
            Phone.press(state, Phone.FIRE);
            assertEquals(GameState.INTRO, state.screenState);
            assertEquals(0, state.textScroll);
            // The speed moves by one per press: two UPs from 1 give 3, and three DOWNs stop at 1
            // instead of reaching 0.
            state.scrollSpeed = 1;
            Phone.press(state, Phone.UP, Phone.UP);
            assertEquals(3, state.scrollSpeed);
            Phone.press(state, Phone.DOWN, Phone.DOWN, Phone.DOWN);
            assertEquals(1, state.scrollSpeed);
            // '5' ends the story and starts a game with three lives at the level title.
            Phone.press(state, '5');
            assertEquals(GameState.LEVEL_TITLE, state.screenState);
            assertEquals(3, state.lives);
        }
    }

    @Test
    public void continueStartsNewGameWithoutSaveAndResumesTheSavedLevel() throws Exception {
        GameState state = Phone.start(true);
        synchronized (state) {
            state.screenState = GameState.TITLE;
            state.menuIndex = 1;
            // With a fresh store there is no save, so continue falls back to a new game's intro.
            Phone.press(state, Phone.FIRE);
            assertEquals(GameState.INTRO, state.screenState);
            // A level's loading saves the progress.
            state.level = 2;
            // Money and one arm level are set along with level 2 so that the resumed game shows
            // each was saved; 60 ticks carry the level title into the area title.
            state.money = 4321;
            state.armLevels[2] = 1;
            state.screenState = GameState.LEVEL_TITLE;
            Phone.tick(state, 60);
            assertEquals(GameState.AREA_TITLE, state.screenState);
            // Clearing level and money first means the later values can only come from the save.
            // menuIndex is still 1, so FIRE picks continue again.
            state.level = 0;
            state.money = 0;
            state.screenState = GameState.TITLE;
            Phone.press(state, Phone.FIRE);
            assertEquals(GameState.LEVEL_TITLE, state.screenState);
            assertEquals(2, state.level);
            assertEquals(4321, state.money);
            // Arm 0 is owned at level 0 and arm 2 at the level set here, while arms 1 and 3 are
            // unowned at -1.
            assertArrayEquals(new byte[]{0, -1, 1, -1}, state.armLevels);
        }
    }

    @Test
    public void helpHasTwoPagesAndReturnsToTheTitle() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            state.screenState = GameState.TITLE;
            state.menuIndex = 2;
            // Help has pages 0 and 1: two RIGHT presses stop at 1, and LEFT returns to 0.
            Phone.press(state, Phone.FIRE, Phone.RIGHT, Phone.RIGHT);
            assertEquals(GameState.HELP, state.screenState);
            assertEquals(1, state.helpPage);
            Phone.press(state, Phone.LEFT);
            assertEquals(0, state.helpPage);
            Phone.press(state, Phone.RIGHT_SOFT);
            assertEquals(GameState.TITLE, state.screenState);
        }
    }

    @Test
    public void settingsVolumeStaysInRangeAndIsKeptAcrossStarts() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            state.screenState = GameState.TITLE;
            state.menuIndex = 3;
            state.volume = 3;
            // Volume tops out at 4: two RIGHT presses from 3 stop there.
            Phone.press(state, Phone.FIRE, Phone.RIGHT, Phone.RIGHT);
            assertEquals(4, state.volume);
            Phone.press(state, Phone.LEFT);
            assertEquals(3, state.volume);
            Phone.press(state, Phone.FIRE);
            assertEquals(GameState.TITLE, state.screenState);
        }
        // Exit, entry 7, ends the MIDlet; starting again reads the volume back from the store,
        // still 3.
        state = Phone.start(false);
        state.screenState = GameState.TITLE;
        state.menuIndex = 7;
        Phone.press(state, Phone.FIRE);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        state = Phone.start(false);
        assertEquals(3, state.volume);
    }

    @Test
    public void creditsAndComingSoonPagesReturnToTheTitle() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            state.screenState = GameState.TITLE;
            state.menuIndex = 4;
            Phone.press(state, Phone.FIRE);
            assertEquals(GameState.CREDITS, state.screenState);
            Phone.press(state, Phone.RIGHT_SOFT);
            state.menuIndex = 6;
            // Credits close with RIGHT_SOFT. Coming soon, entry 6, opens on FIRE; three RIGHT
            // presses leave aboutPage at 2, and one LEFT brings it to 1.
            Phone.press(state, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
            assertEquals(GameState.SOON, state.screenState);
            assertEquals(2, state.aboutPage);
            Phone.press(state, Phone.LEFT);
            assertEquals(1, state.aboutPage);
            Phone.press(state, Phone.RIGHT_SOFT);
            assertEquals(GameState.TITLE, state.screenState);
        }
    }

    @Test
    public void recordsOfANewStoreAreBlankAndCloseToTheTitle() throws Exception {
        GameState state = Phone.start(true);
        synchronized (state) {
            state.screenState = GameState.TITLE;
            state.menuIndex = 5;
            Phone.press(state, Phone.FIRE);
            assertEquals(GameState.RECORDS, state.screenState);
            assertEquals(-1, state.newRecordIndex);
            // A new store has five zero scores at entries 4 to 8, names of three 26s at entries 9
            // to 13, and no new record marked.
            for (int i = 0; i < 5; i++) {
                assertEquals(0, state.readRecordInt(4 + i));
                assertArrayEquals(new byte[]{26, 26, 26}, state.readRecordBytes(9 + i));
            }
            Phone.press(state, Phone.RIGHT_SOFT);
            assertEquals(GameState.TITLE, state.screenState);
        }
    }

    @Test
    public void hidingShowsThePauseScreenAndBackReturnsToTheScreenBefore() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            state.screenState = GameState.TITLE;
            // Hiding twice must still keep the title as the screen to return to, not the pause
            // screen itself.
            Phone.screen.hideNotify();
            Phone.screen.hideNotify();
            assertEquals(GameState.PAUSE, state.screenState);
            assertFalse(state.running);
            // FIRE does nothing on the pause screen; only RIGHT_SOFT resumes, back to the title
            // with the loop running.
            Phone.press(state, Phone.FIRE);
            assertEquals(GameState.PAUSE, state.screenState);
            Phone.press(state, Phone.RIGHT_SOFT);
            assertEquals(GameState.TITLE, state.screenState);
            assertTrue(state.running);
        }
    }
}
