/*
 * Plays the level scripts of the running game through the Phone helpers: the first area's
 * dialogue, hint and wave steps, the moves from area to area and from level to level up to the
 * ending, shops, the repair robot, the slot machine, the prop-breaking timer, the record table
 * after the ending, and the shape of the script table itself. Each test holds the GameState lock
 * so the game loop waits. It places the game with Phone.battle or by setting fields, then drives
 * it with press and tick and checks scriptStep, screenState and the fields each feature changes.
 * Phone.start(false) reuses a running game, so each test sets the fields it relies on instead of
 * assuming them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameState;
import org.junit.Test;

public class LevelsAndShopsTest {

    /**
     * Checks that '5' moves the script exactly one step on from the step the caller expects, so a
     * test also fails when it has drifted to another step before the skip.
     */
    static void skip(GameState state, int step) {
        assertEquals(step, state.scriptStep);
        Phone.press(state, '5');
        assertEquals(step + 1, state.scriptStep);
    }

    @Test
    public void theFirstAreaRunsCurtainsDialoguesHintsAndWaves() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            // Level 0, area 0, step 0; after 17 ticks the script has reached step 1 on its own,
            // where the skip is accepted.
            Phone.battle(state, 0, 0, 0);
            Phone.tick(state, 17);
            skip(state, 1);
            // From step 2, these direction presses followed by a release bring the script to step
            // 6, as the next skip asserts.
            Phone.press(state, Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN);
            state.onKeyReleased();
            skip(state, 6);
            // One tick at step 7 brings in a wave of two enemies and moves on to step 8, which
            // waits for FIRE.
            Phone.tick(state, 1);
            assertEquals(2, state.enemies.length);
            assertEquals(8, state.scriptStep);
            Phone.press(state, Phone.FIRE);
            Phone.tick(state, 1);
            assertEquals(9, state.scriptStep);
            // Zeroing every enemy's health ends the wave, and ten ticks later the script has
            // reached step 10.
            for (GameState.Actor enemy : state.enemies) {
                enemy.health = 0;
            }
            Phone.tick(state, 10);
            skip(state, 10);
            Phone.tick(state, 1);
            assertEquals(12, state.scriptStep);
            // At step 12, the '1' key and ten ticks lead to a point where each FIRE press advances
            // the script by one, 12 to 13 to 14.
            Phone.press(state, '1');
            Phone.tick(state, 10);
            Phone.press(state, Phone.FIRE);
            assertEquals(13, state.scriptStep);
            Phone.press(state, Phone.FIRE);
            assertEquals(14, state.scriptStep);
        }
    }

    @Test
    public void areasLeadToTheNextAreaTheNextLevelAndAfterTheLastToTheEnding() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            // From step 19 of area 0, one tick shows the area title and 50 more start the battle
            // in area 1.
            Phone.battle(state, 0, 0, 19);
            Phone.tick(state, 1);
            assertEquals(GameState.AREA_TITLE, state.screenState);
            Phone.tick(state, 50);
            assertEquals(GameState.BATTLE, state.screenState);
            assertEquals(1, state.area);
            // Putting area 2 at its last script step and ticking ends the level: the level title
            // follows, and after 110 ticks the battle runs in level 1, area 0.
            state.area = 2;
            state.scriptStep = state.script[0][2].length - 1;
            Phone.tick(state, 1);
            assertEquals(GameState.LEVEL_TITLE, state.screenState);
            Phone.tick(state, 110);
            assertEquals(GameState.BATTLE, state.screenState);
            assertEquals(1, state.level);
            assertEquals(0, state.area);
            // The last step of level 6, area 2, in the seventh and last level, leads to the ending
            // instead of another level title.
            Phone.battle(state, 6, 2, state.script[6][2].length - 1);
            Phone.tick(state, 1);
            assertEquals(GameState.ENDING, state.screenState);
        }
    }

    @Test
    public void aShopSellsItsArmThenUpgradePointsToWhoCanPay() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            // Level 1 area 0, step 2 sells arm 1 for 3000 and then points for 2000.
            Phone.battle(state, 1, 0, 2);
            // 2999 is one below the arm's price, so '3' buys nothing: armLevels[1] stays -1,
            // unowned, and money is unchanged.
            state.money = 2999;
            Phone.press(state, '3');
            assertEquals(-1, state.armLevels[1]);
            assertEquals(2999, state.money);
            // 5000 covers both items, 3000 + 2000: the first '3' sets the arm's level to 0, and
            // the second buys one upgrade point and leaves 0.
            state.money = 5000;
            Phone.press(state, '3');
            assertEquals(0, state.armLevels[1]);
            Phone.press(state, '3');
            assertEquals(1, state.upgradePoints);
            assertEquals(0, state.money);
            // Buying does not move the script; '5' still leaves step 2.
            skip(state, 2);
        }
    }

    @Test
    public void theRepairRobotHealsForItsPrice() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            // Level 1 area 1, step 4 shows the repair robot's message.
            Phone.battle(state, 1, 1, 4);
            // With 2500, one heal costs 2000 and raises health from 10 to 50, leaving 500.
            state.hero.health = 10;
            state.money = 2500;
            Phone.press(state, '7', Phone.UP, Phone.FIRE);
            assertEquals(GameState.REPAIR, state.screenState);
            assertEquals(50, state.hero.health);
            assertEquals(500, state.money);
            // A second FIRE with only 500 left changes nothing.
            Phone.press(state, Phone.FIRE);
            assertEquals(500, state.money);
            Phone.press(state, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
            assertEquals(4, state.repairLevel);
            // RIGHT_SOFT leaves the repair screen for the battle, still at step 4.
            Phone.press(state, Phone.RIGHT_SOFT);
            assertEquals(GameState.BATTLE, state.screenState);
            skip(state, 4);
        }
    }

    @Test
    public void theSlotMachinePaysThreeTimesTheBetForThreeEqualSymbols() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            // Level 2 area 1, step 1 shows the slot machine's message.
            Phone.battle(state, 2, 1, 1);
            Phone.press(state, '7', Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
            assertEquals(GameState.SLOT, state.screenState);
            assertEquals(0, state.betIndex);
            // With 500, below the bet, FIRE does not spin: the third reel stays at speed 0 and no
            // money is taken.
            state.money = 500;
            Phone.press(state, Phone.FIRE);
            assertEquals(0, state.reelSpeeds[2]);
            assertEquals(500, state.money);
            boolean[] seen = new boolean[2];
            // Spins until both a loss and a win have been seen, at most 60 times. Each spin starts
            // from 1000 and loses it all as the bet, and after 30 ticks it pays 3000, three times
            // the bet, only when all three symbols match.
            for (int spin = 0; spin < 60 && !(seen[0] && seen[1]); spin++) {
                state.money = 1000;
                Phone.press(state, Phone.FIRE);
                assertEquals(0, state.money);
                Phone.tick(state, 30);
                boolean equal = state.reelSymbols[0] == state.reelSymbols[1] && state.reelSymbols[1] == state.reelSymbols[2];
                assertEquals(equal, state.won);
                assertEquals(equal ? 3000 : 0, state.money);
                // The result blink has finished within the 30 ticks.
                assertEquals(0, state.resultBlink);
                seen[equal ? 1 : 0] = true;
            }
            assertTrue(seen[0] && seen[1]);
            Phone.press(state, Phone.RIGHT_SOFT);
            assertEquals(GameState.BATTLE, state.screenState);
        }
    }

    @Test
    public void theTimerEndsWhenThePropsAreBrokenAndTakesALifeWhenItRunsOut() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            // Level 3 area 1, step 2 gives 180 seconds to break every prop.
            Phone.battle(state, 3, 1, 2);
            // With one life to spare and two frames before the limit, the first tick reaches 3599
            // and the second runs the time out, setting hero health to 0.
            state.lives = 2;
            state.elapsedFrames = 3598;
            Phone.tick(state, 1);
            assertEquals(3599, state.elapsedFrames);
            Phone.tick(state, 1);
            assertEquals(0, state.hero.health);
            // 25 ticks later the run-out has cost a life, 2 down to 1.
            Phone.tick(state, 25);
            assertEquals(1, state.lives);
            // Setting the fourth entry of every crate to -1 and of every machine to 4 counts all
            // props as broken, so the next tick moves the script past step 2.
            for (int[] crate : state.crates) {
                crate[3] = -1;
            }
            for (int[] machine : state.machines) {
                machine[3] = 4;
            }
            Phone.tick(state, 1);
            assertEquals(3, state.scriptStep);
        }
    }

    @Test
    public void theEndingLeadsThroughNameEntryIntoTheRecordsAtTheScoresRank() throws Exception {
        GameState state = Phone.start(true);
        synchronized (state) {
            // Worked ranks: 300 enters first at 0; 100 goes below it at 1; 200 lands between them
            // at 1; 50 falls behind 300, 200 and 100 at 3; 400 takes 0; 20 is below all five kept
            // scores, so it gets -1 and is not stored.
            int[] scores = {300, 100, 200, 50, 400, 20};
            int[] ranks = {0, 1, 1, 3, 0, -1};
            for (int i = 0; i < scores.length; i++) {
                state.screenState = GameState.ENDING;
                state.score = scores[i];
                // From the ending, UP and '5' lead to the completion screen.
                Phone.press(state, Phone.UP, '5');
                assertEquals(GameState.COMPLETE, state.screenState);
                // RIGHT_SOFT starts name entry; these letter keys and the closing FIRE store the
                // entry and open the records.
                Phone.press(state, Phone.RIGHT_SOFT, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.FIRE);
                assertEquals(GameState.RECORDS, state.screenState);
                assertEquals(ranks[i], state.newRecordIndex);
            }
            // The records keep five scores, highest first, at record entries 4 to 8.
            int[] expected = {400, 300, 200, 100, 50};
            for (int i = 0; i < 5; i++) {
                assertEquals(expected[i], state.readRecordInt(4 + i));
            }
            // Entry 9 holds the top name's three letter codes, which are the same for every run
            // since each run uses the same keys.
            assertArrayEquals(new byte[]{1, 25, 1}, state.readRecordBytes(9));
        }
    }

    @Test
    public void everyDialogueLineIsSpokenOnceInOrderAndEveryDrawnKindAppears() throws Exception {
        GameState state = Phone.start(false);
        // Each step is added as ",kind:value" so that the later contains check matches a whole
        // kind, such as "2:1" but not inside "12:1".
        String kinds = "";
        for (int level = 0; level < 7; level++) {
            // speakerTypes gives one list per area of each level, with one entry per dialogue
            // line.
            assertEquals(Phone.screen.speakerTypes[level].length, state.script[level].length);
            for (int area = 0; area < state.script[level].length; area++) {
                byte[][] steps = state.script[level][area];
                int line = 0;
                for (byte[] step : steps) {
                    if (step[0] == 7) {
                        assertEquals(line++, step[1]);
                    }
                    kinds += "," + step[0] + ":" + step[1];
                }
                assertEquals(Phone.screen.speakerTypes[level][area].length, line);
                // Every area's script ends with a kind 6 step.
                assertEquals(6, steps[steps.length - 1][0]);
            }
        }
        // Each of these kind:value pairs must occur in some step; the assertion message names any
        // that is missing.
        String[] drawn = {"2:1", "2:2", "3:1", "5:0", "5:1", "5:2", "9:1", "9:2", "9:3", "52:0", "53:0", "53:1", "53:2", "53:3", "53:4", "53:5", "53:6"};
        for (String kind : drawn) {
            assertTrue(kind, kinds.contains("," + kind));
        }
    }
}
