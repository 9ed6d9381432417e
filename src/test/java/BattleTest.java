/*
 * Drives the game's battle screen with simulated key presses and frame ticks, then checks
 * movement, hits, damage, pillars, crates, machines, lives, continue, menus and score bonuses.
 * Each test starts a GameState through the Phone helper and enters a battle at a level, area and
 * script step. It then overwrites fields such as enemies, hero position or arm levels before
 * pressing keys and ticking. Every test holds the state's monitor for its whole body while it sets
 * fields, presses keys, ticks and asserts. The enemy, placeHero and attack helpers build the
 * scenes that most tests share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.game.GameState;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class BattleTest {
    // Level 0 area 0, the step whose arrow waits for the hero at the exit.
    static final int ARROW_STEP = 17;

    /**
     * Builds an enemy of the given type at its maxHealth, with sprite set type minus 4, so type 5
     * uses set 1 and type 7 uses set 3, which the thrown-tool test relies on.
     */
    static GameState.Actor enemy(GameState state, int type, int dx, int depth) {
        GameState.Actor enemy = new GameState.Actor();
        enemy.type = (byte) type;
        enemy.spriteSet = (byte) (type - 4);
        enemy.health = state.maxHealth[type];
        // The hero's world position is cameraX plus hero.x, as the walking test also computes it;
        // with cameraX 0 and hero.x 100, dx 20 puts the enemy at 120.
        enemy.x = state.cameraX + state.hero.x + dx;
        enemy.depth = depth;
        enemy.y = depth;
        return enemy;
    }

    /**
     * Sets y equal to depth, the same way enemy does, and faces the hero right so that positive dx
     * means in front.
     */
    static void placeHero(GameState state, int cameraX, int x, int depth) {
        state.cameraX = cameraX;
        state.hero.x = x;
        state.hero.depth = depth;
        state.hero.y = depth;
        state.hero.facingRight = true;
    }

    /**
     * Eight ticks after fire are enough in these tests for the swing's hit to land; the machine
     * test presses fire a third time separately with only three ticks.
     */
    static void attack(GameState state) {
        Phone.press(state, Phone.FIRE);
        Phone.tick(state, 8);
    }

    @Test
    public void heroWalksWhileHeldAndTheCameraScrollsToTheExit() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            Phone.battle(state, 0, 0, ARROW_STEP);
            assertEquals(GameState.BATTLE, state.screenState);
            // Twenty ticks of holding right leave the hero at screen x 88 with the camera already
            // scrolled past 0.
            Phone.press(state, Phone.RIGHT);
            Phone.tick(state, 20);
            assertTrue(state.cameraX > 0);
            assertEquals(88, state.hero.x);
            state.onKeyReleased();
            Phone.tick(state, 1);
            // Records the world x so the next checks show that pressing up changes only depth and
            // not position.
            int x = state.hero.x + state.cameraX;
            Phone.press(state, Phone.UP);
            Phone.tick(state, 30);
            assertEquals(0, state.hero.depth);
            assertEquals(x, state.hero.x + state.cameraX);
            Phone.press(state, Phone.RIGHT);
            // Loops until the script leaves the arrow step, capped at 80 ticks so a stuck script
            // fails the assertion instead of looping forever; the camera ends at 176, the width of
            // the image painted elsewhere in this class.
            for (int i = 0; i < 80 && state.scriptStep == ARROW_STEP; i++) {
                state.tick();
            }
            assertEquals(ARROW_STEP + 1, state.scriptStep);
            assertEquals(176, state.cameraX);
        }
    }

    @Test
    public void attackKillsTheEnemyInFrontForMoneyAndScore() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            Phone.battle(state, 0, 0, ARROW_STEP);
            // A type 5 enemy 20 pixels ahead on the hero's lane with 1 health dies to one attack,
            // paying 200 money and 100 score.
            state.enemies = new GameState.Actor[]{enemy(state, 5, 20, state.hero.depth)};
            state.enemies[0].health = 1;
            attack(state);
            assertTrue(state.enemies[0].health <= 0);
            assertEquals(0, state.targetEnemy);
            assertEquals(200, state.money);
            assertEquals(100, state.score);
            // After 25 more ticks the dead enemy's action must be -127.
            Phone.tick(state, 25);
            assertEquals(-127, state.enemies[0].action);
        }
    }

    @Test
    public void attackMissesWhatIsBehindTooDeepOrOutOfReach() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            Phone.battle(state, 0, 0, ARROW_STEP);
            placeHero(state, 0, 100, 20);
            // Four type 9 enemies at full health 50: 20 pixels behind, 20 ahead but 12 deeper, 40
            // ahead on the same lane, and 30 ahead only 6 deeper. Only the last is hit, so reach
            // lies between 30 and 40 pixels and a depth gap of 6 is tolerated where 12 is not.
            state.enemies = new GameState.Actor[]{enemy(state, 9, -20, 20), enemy(state, 9, 20, 32), enemy(state, 9, 40, 20), enemy(state, 9, 30, 26)};
            attack(state);
            assertEquals(50, state.enemies[0].health);
            assertEquals(50, state.enemies[1].health);
            assertEquals(50, state.enemies[2].health);
            assertTrue(state.enemies[3].health < 50);
        }
    }

    @Test
    public void damageGrowsWithTheArmAndItsLevel() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            Phone.battle(state, 0, 0, ARROW_STEP);
            // The hero type selects which armLevels entry is set, and the three runs compare arm 0
            // at level 0, arm 2 at level 0 and arm 2 at level 2. Each run uses a fresh type 11
            // enemy whose full health the subtraction takes as 250.
            state.armLevels = new byte[]{0, 0, 0, -1};
            int[] lost = new int[3];
            int[][] arms = {{0, 0}, {2, 0}, {2, 2}};
            for (int i = 0; i < 3; i++) {
                state.hero.type = (byte) arms[i][0];
                state.armLevels[arms[i][0]] = (byte) arms[i][1];
                state.enemies = new GameState.Actor[]{enemy(state, 11, 20, state.hero.depth)};
                attack(state);
                lost[i] = 250 - state.enemies[0].health;
            }
            assertTrue(lost[0] > 0 && lost[1] > lost[0] && lost[2] > lost[1]);
        }
    }

    @Test
    public void onlyTheRobotArmBreaksPillars() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            // Level 1 area 1 has pillars at x 140 and 300; step 8 is its arrow.
            Phone.battle(state, 1, 1, 8);
            // One tick with the hero at x 120, 20 short of the pillar at 140, makes that pillar
            // active.
            state.armLevels[1] = 0;
            placeHero(state, 0, 120, 0);
            Phone.tick(state, 1);
            assertEquals(0, state.activePillar);
            attack(state);
            // Integer division keeps only the band of twenties, so any value from 20 to 39 passes;
            // the default arm's hit must stay below the 40 that the robot arm reaches.
            assertEquals(20, state.pillars[0][1] / 20 * 20);
            state.hero.type = 1;
            // Camera 176 plus screen x 104 puts the hero at world 280, 20 short of the pillar at
            // 300, the same gap as for the first pillar.
            placeHero(state, 176, 104, 0);
            attack(state);
            assertTrue(state.pillars[1][1] >= 40);
        }
    }

    @Test
    public void aHitTakesHealthThenALifeThenLeadsToContinue() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            Phone.battle(state, 0, 0, ARROW_STEP);
            state.lives = 1;
            state.hero.health = 50;
            state.enemies = new GameState.Actor[]{enemy(state, 5, 10, state.hero.depth)};
            // A timer of 11 makes this enemy strike within six ticks; the hit costs 8 health, from
            // 50 to 42, and leaves hurtTimer below 60.
            state.enemies[0].timer = 11;
            Phone.tick(state, 6);
            assertEquals(42, state.hero.health);
            assertTrue(state.hurtTimer < 60);
            // While blinking no further hit lands.
            Phone.tick(state, 20);
            assertEquals(42, state.hero.health);
            // Two rounds at 5 health, each re-arming the enemy by resetting its action and timer
            // and setting hurtTimer to 60. The first round costs the only life and refills health
            // to 100; the second, with no lives left, ends on the continue screen.
            for (int life = 0; life >= -1; life--) {
                state.hero.health = 5;
                state.hurtTimer = 60;
                state.enemies[0].action = 0;
                state.enemies[0].timer = 11;
                Phone.tick(state, 30);
                if (life == 0) {
                    assertEquals(0, state.lives);
                    assertEquals(100, state.hero.health);
                }
            }
            assertEquals(GameState.CONTINUE, state.screenState);
        }
    }

    @Test
    public void continueYesPlaysTheAreaAgainWithFreshLivesAndNoGoesToTheTitle() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            // The battle is entered at step 5, but choosing yes restarts area 1 from script step 0
            // with 3 lives after 50 ticks.
            Phone.battle(state, 0, 1, 5);
            state.lives = 0;
            state.screenState = GameState.CONTINUE;
            Phone.press(state, Phone.LEFT_SOFT);
            Phone.tick(state, 50);
            assertEquals(GameState.BATTLE, state.screenState);
            assertEquals(3, state.lives);
            assertEquals(1, state.area);
            assertEquals(0, state.scriptStep);
            state.screenState = GameState.CONTINUE;
            // Right soft leads to the title immediately, with no tick needed.
            Phone.press(state, Phone.RIGHT_SOFT);
            assertEquals(GameState.TITLE, state.screenState);
        }
    }

    @Test
    public void aCrateBreaksOnTheThirdHitForMoney() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            Phone.battle(state, 0, 0, ARROW_STEP);
            // Three attacks from screen x 130 on lane 8: the first leaves crates[0][3] above 0 and
            // its timer below 15, and the third empties it and pays 500.
            placeHero(state, 0, 130, 8);
            attack(state);
            assertTrue(state.crates[0][3] > 0);
            assertTrue(state.crateTimers[0] < 15);
            attack(state);
            attack(state);
            assertEquals(0, state.crates[0][3]);
            assertEquals(500, state.money);
        }
    }

    @Test
    public void aDebrisPieceOfTypeMinusTwoIsHiddenAndTheFrameStillDraws() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            Phone.battle(state, 0, 0, ARROW_STEP);
            // A debris entry holds four ints, and the third is its type; the test asserts only
            // that painting a frame with type -2 returns without an exception.
            state.debris[0] = new int[]{100, 40, -2, state.hero.depth};
            Phone.screen.paint(Image.createImage(176, 220).getGraphics());
        }
    }

    @Test
    public void aMachineExplodesOnTheThirdHitAndShakesTheScreen() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            Phone.battle(state, 0, 0, ARROW_STEP);
            // The hero stands at world x 270 (176 + 94) on lane 4; two attacks leave
            // machines[0][3] below 2.
            placeHero(state, 176, 94, 4);
            attack(state);
            attack(state);
            assertTrue(state.machines[0][3] < 2);
            // Three ticks after the third fire are enough to reach state 2, set shakeY, create
            // shards and pay 1000.
            Phone.press(state, Phone.FIRE);
            Phone.tick(state, 3);
            assertEquals(2, state.machines[0][3]);
            assertNotEquals(0, state.shakeY);
            assertNotNull(state.shards);
            assertEquals(1000, state.money);
        }
    }

    @Test
    public void theToolIsThrownOnlyAfterASpriteSetThreeEnemyFalls() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            Phone.battle(state, 0, 0, ARROW_STEP);
            // Double right then release throws nothing while no sprite-set-three enemy has fallen,
            // so thrownItem[0] stays 0.
            Phone.press(state, Phone.RIGHT, Phone.RIGHT);
            state.onKeyReleased();
            assertEquals(0, state.thrownItem[0]);
            placeHero(state, 0, 60, 20);
            // The type 7 enemy (sprite set 3) dies to one attack; the type 5 enemy 90 pixels ahead
            // is later killed by the thrown tool within 20 ticks, after which thrownItem[0]
            // returns to 0.
            state.enemies = new GameState.Actor[]{enemy(state, 7, 20, 20), enemy(state, 5, 90, 20)};
            state.enemies[0].health = 1;
            attack(state);
            Phone.press(state, Phone.RIGHT, Phone.RIGHT);
            state.onKeyReleased();
            assertEquals(1, state.thrownItem[0]);
            Phone.tick(state, 20);
            assertEquals(0, state.thrownItem[0]);
            assertEquals(0, state.enemies[1].health);
        }
    }

    @Test
    public void theSpecialAttackCostsHealthAndHitsAllAround() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            Phone.battle(state, 0, 0, ARROW_STEP);
            placeHero(state, 0, 100, 20);
            state.enemies = new GameState.Actor[]{enemy(state, 9, -40, 20), enemy(state, 9, 40, 20)};
            // Key '1' costs 10 health at once, and three ticks later the enemies 40 pixels behind
            // and 40 ahead are both hurt.
            Phone.press(state, '1');
            assertEquals(90, state.hero.health);
            Phone.tick(state, 3);
            assertTrue(state.enemies[0].health < 50 && state.enemies[1].health < 50);
            Phone.tick(state, 10);
            // Fire twice gives action 11 and costs another 10 health, down to 80.
            Phone.press(state, Phone.FIRE, Phone.FIRE);
            assertEquals(11, state.hero.action);
            assertEquals(80, state.hero.health);
            Phone.tick(state, 10);
            state.hero.health = 10;
            // At exactly 10 health the move is refused and health stays at 10.
            Phone.press(state, '1');
            assertEquals(10, state.hero.health);
        }
    }

    @Test
    public void everyScreenReachedFromTheBattleLeadsBack() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            Phone.battle(state, 0, 0, ARROW_STEP);
            // Arm 2 at level 0 with one point lets the upgrade screen, at index 1, raise
            // armLevels[2] to 1 and spend the point.
            state.armLevels[2] = 0;
            state.upgradePoints = 1;
            Phone.press(state, Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
            assertEquals(GameState.UPGRADES, state.screenState);
            assertEquals(1, state.upgradeIndex);
            Phone.press(state, Phone.FIRE, Phone.FIRE);
            assertEquals(1, state.armLevels[2]);
            assertEquals(0, state.upgradePoints);
            Phone.press(state, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
            assertEquals(GameState.HELP, state.screenState);
            Phone.press(state, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
            assertEquals(GameState.SETTINGS, state.screenState);
            Phone.press(state, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            assertEquals(GameState.BATTLE, state.screenState);
            // '7' opens the arm choice, down moves it to index 2, and confirming plays a cut-in
            // for 12 ticks before returning with hero type 2, whose actorFrames[0] holds 16
            // frames.
            Phone.press(state, '7', Phone.DOWN);
            assertEquals(GameState.ARM_CHOICE, state.screenState);
            assertEquals(2, state.armIndex);
            Phone.press(state, Phone.FIRE);
            assertEquals(GameState.CUT_IN, state.screenState);
            Phone.tick(state, 12);
            assertEquals(GameState.BATTLE, state.screenState);
            assertEquals(2, state.hero.type);
            assertEquals(16, state.actorFrames[0].length);
            Phone.press(state, Phone.RIGHT_SOFT);
            assertEquals(GameState.PAUSE, state.screenState);
            Phone.press(state, Phone.RIGHT_SOFT);
            assertEquals(GameState.BATTLE, state.screenState);
            Phone.press(state, Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
            assertEquals(GameState.TITLE, state.screenState);
        }
    }

    @Test
    public void framesStayBelowEachTypesFrameCount() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            Phone.battle(state, 0, 0, ARROW_STEP);
            // Each of the four arms at level 0 faces one enemy of each type from 5 to 11, spaced
            // 30 pixels apart on lanes 19 to 25.
            state.armLevels = new byte[]{0, 0, 0, 0};
            for (int arm = 0; arm < 4; arm++) {
                state.hero.type = (byte) arm;
                state.hero.health = 100;
                placeHero(state, 0, 60, 20);
                state.enemies = new GameState.Actor[7];
                for (int type = 5; type < 12; type++) {
                    state.enemies[type - 5] = enemy(state, type, 30 + 30 * (type - 5), 14 + type);
                }
                // Three hundred ticks cycle five inputs and force hurtTimer through 0 to 59 five
                // times. After every tick each frame index must stay below its type's frameOffsets
                // length, and any live projectile frame must stay below its sprite set's
                // actorFrames length.
                for (int t = 0; t < 300; t++) {
                    Phone.press(state, new int[]{Phone.FIRE, '1', Phone.RIGHT, Phone.DOWN, Phone.FIRE}[t % 5]);
                    state.tick();
                    state.hurtTimer = t % 60;
                    assertTrue(state.hero.frame < GameState.frameOffsets[arm].length);
                    for (GameState.Actor enemy : state.enemies) {
                        assertTrue(enemy.frame < GameState.frameOffsets[enemy.type].length);
                        assertTrue(!enemy.hasProjectile || enemy.projectile[0] < state.actorFrames[enemy.spriteSet].length);
                    }
                }
            }
        }
    }

    @Test
    public void crossingEachScoreStepAddsALifeWithItsBadge() throws Exception {
        GameState state = Phone.start(false);
        synchronized (state) {
            Phone.battle(state, 0, 0, ARROW_STEP);
            // Score 4950 plus 100 for the first kill crosses 5000, adding a fourth life, and
            // afterwards levelUpTimer reads 0.
            state.score = 4950;
            state.enemies = new GameState.Actor[]{enemy(state, 5, 20, state.hero.depth), enemy(state, 5, 20, state.hero.depth)};
            state.enemies[0].health = 1;
            attack(state);
            assertEquals(4, state.lives);
            assertEquals(0, state.levelUpTimer);
            state.levelUpTimer = 9;
            state.enemies[1].health = 1;
            // The second kill takes the score to 5100 without crossing another step, so lives stay
            // at 4 and the timer set to 9 is left alone.
            attack(state);
            assertEquals(4, state.lives);
            assertEquals(9, state.levelUpTimer);
        }
    }
}
