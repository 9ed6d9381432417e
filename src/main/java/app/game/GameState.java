/*
 * Runs a side-scrolling fighting game as one state machine, where screenState chooses what tick
 * advances and which ActionListener call draw makes. onKeyPressed turns raw key codes into small
 * action numbers through the TransitionTable row in ROWS, so each screen's switch reads only those
 * numbers. Startup loads assets one step per tick; each level then loads its tiles and saves
 * progress before its areas play. In battle, each tick moves the hero, then the enemies, then the
 * props, and finally runs one step of the level's byte script, which spawns waves, waits on
 * conditions and ends the area. Volume, saved progress and the high scores live in a RecordStore
 * under fixed record ids 1 to 13. The tick and key methods are synchronized on the instance, so a
 * key press never lands halfway through a frame.
 */
package app.game;

import app.table.TransitionTable;

import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The whole game logic: screens, battle, levels, scripts and records. GameScreen runs tick() and
 * draw() once a frame and hands keys to onKeyPressed; every drawing goes back through the
 * ActionListener.
 */
public class GameState {
    /**
     * Screen ids also index ROWS, so they must stay 0 to 23 in this order, and ROWS must keep 24
     * entries.
     */
    public static final int LOGO = 0;
    public static final int LOADING = 1;
    public static final int MUSIC = 2;
    public static final int TITLE = 3;
    public static final int HELP = 4;
    public static final int SETTINGS = 5;
    public static final int CREDITS = 6;
    public static final int SOON = 7;
    public static final int RECORDS = 8;
    public static final int PAUSE = 9;
    public static final int INTRO = 10;
    public static final int LEVEL_TITLE = 11;
    public static final int AREA_TITLE = 12;
    public static final int BATTLE = 13;
    public static final int CUT_IN = 14;
    public static final int GAME_MENU = 15;
    public static final int UPGRADES = 16;
    public static final int ARM_CHOICE = 17;
    public static final int REPAIR = 18;
    public static final int SLOT = 19;
    public static final int CONTINUE = 20;
    public static final int ENDING = 21;
    public static final int COMPLETE = 22;
    public static final int NAME = 23;
    // The TransitionTable row each screen reads its keys from; -1 takes no keys.
    static final int[] ROWS = {-1, -1, 6, 0, 1, 10, 8, 9, 2, 14, 15, -1, -1, 3, -1, 7, 17, 18, 4, 5, 11, 16, 13, 12};

    // Frames per actor type: types 0..3 are the hero's arms, 5..11 the enemies.
    static final int[] FRAMES = {11, 12, 16, 10, 8, 6, 8, 7, 6, 9, 6, 13};
    /**
     * Holds one offset per actor type and frame, sized from FRAMES and set to 12 for every frame
     * by the static block below.
     */
    public static final int[][] frameOffsets = new int[12][];
    /**
     * AREAS gives the number of areas in each level, and FIRST_AREA is its running sum, which
     * turns a level and area into a PROPS row. For example, level 3, area 1 reads PROPS[9 + 1].
     */
    static final int[] AREAS = {3, 3, 3, 2, 3, 3, 3};
    static final int[] FIRST_AREA = {0, 3, 6, 9, 11, 14, 17};
    /**
     * loadGame has eleven steps, cases 0 to 9 plus the default, so loadPercent reaches 100 on the
     * eleventh call.
     */
    static final int LOAD_STEPS = 11;
    /**
     * addScore grants a life whenever the score crosses a multiple of this value.
     */
    static final int SCORE_PER_LIFE = 5000;
    // Hero and enemy actions; each one's frames stay below the smallest frame count of its side.
    static final int STAND = 0;
    static final int WALK = 1;
    static final int ATTACK = 3;
    static final int HURT = 4;
    static final int DEAD = 5;
    /**
     * SPECIAL and HIDDEN are action values only, never frame numbers; updateHero and updateEnemy
     * choose the frames themselves.
     */
    static final int SPECIAL = 11;
    static final int HIDDEN = -127;
    // Script kinds of the game's own, beside the ones GameScreen draws.
    static final int WAVE = 1;
    static final int CLEAR = 4;
    static final int END = 6;

    static {
        // Fills frameOffsets once when the class loads, before any instance exists.
        for (int type = 0; type < 12; type++) {
            frameOffsets[type] = new int[FRAMES[type]];
            for (int frame = 0; frame < FRAMES[type]; frame++) {
                frameOffsets[type][frame] = 12;
            }
        }
    }

    // Per area, in level order: {ground tile, width, conveyor x}, then props {kind, x, depth}:
    // kind 0 crate, 1 machine, 2 pillar, 3 main door, 4 door frame {4, x, y}.
    static final int[][][] PROPS = {
        {{0, 352, 0}, {0, 150, 8}, {0, 180, 30}, {1, 290, 4}},
        {{0, 440, 0}, {3, 250, 2}, {4, 228, 3}, {0, 380, 20}},
        {{0, 352, 0}, {1, 120, 3}, {0, 300, 25}},
        {{1, 352, 0}, {0, 110, 20}, {0, 260, 12}},
        {{1, 440, 0}, {2, 140, 0}, {2, 300, 0}, {0, 220, 30}},
        {{1, 352, 0}, {1, 250, 5}, {3, 160, 2}, {4, 138, 3}},
        {{2, 352, 0}, {0, 130, 10}, {1, 280, 3}},
        {{2, 440, 0}, {0, 200, 25}, {2, 330, 0}},
        {{2, 352, 0}, {3, 200, 2}, {4, 178, 3}},
        {{3, 528, 0}, {0, 160, 18}, {0, 400, 28}},
        {{3, 440, 0}, {0, 100, 10}, {0, 180, 32}, {1, 260, 4}, {0, 360, 20}, {1, 400, 6}},
        {{4, 352, 200}, {0, 120, 24}},
        {{4, 440, 150}, {1, 320, 5}},
        {{4, 352, 240}, {3, 260, 2}, {4, 238, 3}},
        {{5, 352, 0}, {0, 150, 14}, {2, 280, 0}},
        {{5, 440, 0}, {1, 200, 4}, {0, 330, 22}},
        {{5, 352, 0}, {0, 250, 30}},
        {{0, 440, 0}, {3, 180, 2}, {4, 158, 3}, {0, 320, 16}},
        {{0, 352, 0}, {0, 250, 28}},
        {{0, 352, 0}, {1, 270, 4}}
    };

    // Enemy waves per level and area; types 10 and 11 are the bosses.
    static final byte[][][][] WAVES = {
        {{{5, 5}, {5, 6, 5}}, {{5, 7}, {6, 7, 5}}, {{5, 6}, {10}}},
        {{{6, 5, 7}}, {{6, 6}, {7, 5, 7}}, {{6, 7, 8}, {10, 6}}},
        {{{7, 8, 6}}, {{8, 8}, {7, 9}}, {{8, 9}, {9, 7}, {10, 8}}},
        {{{8, 9, 9}}, {{11}}},
        {{{9, 8, 7}}, {{9, 9, 6}}, {{11, 9}}},
        {{{9, 7, 8, 6}}, {{9, 9, 8}}, {{11, 9, 9}}},
        {{{9, 8, 9, 7}}, {{9, 9, 9}}, {{11, 9, 8}}}
    };

    // Per level and area, the steps {kind, arg}: 1 wave, 2 curtains, 3 arrow to the exit, 4 wait
    // until the enemies fall, 5 message, 6 end of the area, 7 dialogue line, 9 shop, 52 timer, 53
    // hint. Dialogue lines follow GameScreen's text tables in order.
    public byte[][][][] script = {
        {{{2, 1}, {7, 0}, {53, 0}, {53, 1}, {53, 2}, {53, 3}, {7, 1}, {1, 0}, {53, 4}, {4, 0}, {7, 2}, {1, 1}, {53, 5}, {53, 6}, {4, 0}, {7, 3}, {7, 4}, {3, 1}, {2, 2}, {6, 0}},
         {{2, 1}, {1, 0}, {4, 0}, {1, 1}, {4, 0}, {3, 1}, {2, 2}, {6, 0}},
         {{2, 1}, {7, 0}, {1, 0}, {4, 0}, {7, 1}, {1, 1}, {4, 0}, {7, 2}, {2, 2}, {6, 0}}},
        {{{2, 1}, {7, 0}, {9, 1}, {7, 1}, {1, 0}, {4, 0}, {3, 1}, {2, 2}, {6, 0}},
         {{2, 1}, {5, 2}, {1, 0}, {4, 0}, {5, 0}, {1, 1}, {4, 0}, {3, 1}, {2, 2}, {6, 0}},
         {{2, 1}, {7, 0}, {1, 0}, {4, 0}, {7, 1}, {7, 2}, {7, 3}, {1, 1}, {4, 0}, {7, 4}, {2, 2}, {6, 0}}},
        {{{2, 1}, {7, 0}, {1, 0}, {4, 0}, {7, 1}, {3, 1}, {2, 2}, {6, 0}},
         {{2, 1}, {5, 1}, {1, 0}, {4, 0}, {5, 0}, {1, 1}, {4, 0}, {3, 1}, {2, 2}, {6, 0}},
         {{2, 1}, {7, 0}, {1, 0}, {4, 0}, {7, 1}, {5, 1}, {7, 2}, {1, 1}, {4, 0}, {7, 3}, {1, 2}, {4, 0}, {7, 4}, {2, 2}, {6, 0}}},
        {{{2, 1}, {7, 0}, {9, 2}, {1, 0}, {4, 0}, {3, 1}, {2, 2}, {6, 0}},
         {{2, 1}, {7, 0}, {52, 0}, {7, 1}, {1, 0}, {4, 0}, {2, 2}, {6, 0}}},
        {{{2, 1}, {7, 0}, {1, 0}, {4, 0}, {3, 1}, {2, 2}, {6, 0}},
         {{2, 1}, {7, 0}, {1, 0}, {4, 0}, {5, 0}, {3, 1}, {2, 2}, {6, 0}},
         {{2, 1}, {7, 0}, {1, 0}, {4, 0}, {2, 2}, {6, 0}}},
        {{{2, 1}, {7, 0}, {9, 3}, {7, 1}, {1, 0}, {4, 0}, {3, 1}, {2, 2}, {6, 0}},
         {{2, 1}, {7, 0}, {1, 0}, {4, 0}, {5, 1}, {3, 1}, {2, 2}, {6, 0}},
         {{2, 1}, {7, 0}, {1, 0}, {4, 0}, {2, 2}, {6, 0}}},
        {{{2, 1}, {7, 0}, {1, 0}, {4, 0}, {3, 1}, {2, 2}, {6, 0}},
         {{2, 1}, {7, 0}, {1, 0}, {4, 0}, {9, 1}, {3, 1}, {2, 2}, {6, 0}},
         {{2, 1}, {7, 0}, {7, 1}, {1, 0}, {4, 0}, {7, 2}, {2, 2}, {6, 0}}}
    };
    /**
     * Filled in the constructor and indexed as [level][area][layer][entry]; it is also handed
     * whole to listener.renderBackground.
     */
    public int[][][][][] table = new int[7][][][][];

    ActionListener listener;
    /**
     * Converts ticks to seconds for the timed script step. At 50 ms, 180 seconds comes to 3600
     * ticks.
     */
    public int frameMillis = 50;
    public int groundY = 160;
    /**
     * The hero's depth is clamped to 0 through this value while walking.
     */
    public int maxDepth = 40;
    /**
     * Shared with the listener through setCounters. Slot 0 is a per-screen frame counter and slot
     * 9 a curtain or script-step counter; go clears both.
     */
    public int[] counters = new int[20];
    /**
     * Set false only by the pause key, which makes tick do nothing until a key on PAUSE resumes.
     */
    public boolean running = true;
    public int screenState = LOGO;
    /**
     * PAUSE resumes to previousScreenState. HELP and SETTINGS leave to returnScreen, which is
     * either TITLE or GAME_MENU depending on where they were opened.
     */
    public int previousScreenState;
    int returnScreen;
    Random random = new Random();
    RecordStore store;
    /**
     * Stays null when creating the MIDI player fails; every call on it sits inside a try block.
     */
    Player player;

    // Menus and pages.
    public int loadPercent;
    /**
     * Both loaders share this step counter. levelLoad chooses loadLevel over loadGame, and it is
     * set when a level title ends.
     */
    int loadStep;
    boolean levelLoad;
    public int menuIndex;
    public int helpPage;
    public int aboutPage;
    /**
     * Ranges from 0 to 4, where 0 means muted; playMusic scales it by 25 to a 0 to 100 level.
     */
    public int volume = 3;
    public int pauseMenuIndex;
    public int upgradeIndex;
    public int armIndex;
    public int repairLevel;
    public int scrollSpeed = 1;
    public int textScroll;
    public boolean textFinished;
    /**
     * Set each tick on the title screens: 1 while the curtains open, 0 while they hold, and 2
     * while they close.
     */
    public byte curtainMode;
    int titleTimer;
    /**
     * Each entry is a letter index from 0 to 25, stepped with wrap-around on the NAME screen.
     */
    public byte[] nameLetters = new byte[3];
    public int nameCursor;
    /**
     * This is the rank of the record just entered, for the listener to highlight, or -1 when there
     * is none.
     */
    public int newRecordIndex = -1;

    // Progress.
    public byte level;
    public byte area;
    public int lives;
    public int money;
    public int score;
    /**
     * Indexed by arm. A value of -1 means the arm is not owned; otherwise it is that arm's upgrade
     * level. Arm 0 starts owned at level 0.
     */
    public byte[] armLevels = {0, -1, -1, -1};
    public int upgradePoints;
    /**
     * Indexed by actor type: 0 to 3 are the hero's arms, of which only index 0 is read for the
     * hero, and 5 to 11 are the enemies.
     */
    public int[] maxHealth = {100, 100, 100, 100, 1, 20, 30, 30, 40, 50, 150, 250};

    // The battle.
    public Actor hero = new Actor();
    /**
     * Each wave makes the array longer, and dead enemies stay in it; enterArea empties it.
     */
    public Actor[] enemies = new Actor[0];
    /**
     * This is the world x of the left edge of a 176-pixel view. The hero's x is relative to the
     * screen, and heroX adds the camera to give world x.
     */
    public int cameraX;
    int areaWidth;
    public int scriptStep;
    public int shownHealth;
    /**
     * The counter climbs to 60 after each hit. Below 60, hurtHero ignores every hit that is not
     * forced.
     */
    public int hurtTimer = 60;
    public int levelUpTimer = 9;
    public int flashCounter = 20;
    /**
     * A jolt that battle shrinks while flipping its sign: 4, -3, 2, -1, 0.
     */
    public int shakeY;
    public int targetEnemy;
    public int enemyBarTimer = 28;
    public int elapsedFrames;
    public int arrowTimer;
    public boolean arrowRight;
    public boolean lightsOff;
    /**
     * Set when an enemy of sprite set 3 dies. It lets a double tap of left or right throw
     * thrownItem.
     */
    boolean hasTool;
    /**
     * heldAction is the move key held until release. lastAction and lastActionTick count a repeat
     * of the same action within 6 ticks as a double press.
     */
    int heldAction = -1;
    int lastAction = -1;
    int lastActionTick;
    int ticks;
    /**
     * Holds {active flag, world x, depth, x step per tick}.
     */
    public int[] thrownItem = new int[4];
    /**
     * Each crate is {x, depth, hits, state}, with state 1 standing, 4 just struck and 0 broken.
     * crateTimers counts to 15 while cratePositions drifts the struck crate.
     */
    public int[][] crates = new int[0][];
    public int[] crateTimers = new int[0];
    public int[][] cratePositions = new int[0][];
    /**
     * Each machine is {x, depth, hits, state, ...}, with state 0 intact, 1 damaged and 2 broken.
     */
    public int[][] machines = new int[0][];
    /**
     * Each pillar is {x, jolt, timer}. Only a jolt of 0 or 1 can still be struck.
     */
    public int[][] pillars = new int[0][];
    /**
     * Index of the last strikeable pillar within 30 pixels of the hero while his depth is under
     * 10, or -1; updateHero recomputes it each tick.
     */
    public int activePillar = -1;
    /**
     * Holds both main doors and door frames as {x, depth}; spawnWave uses only the first entry.
     */
    public int[][] doors = new int[0][];
    public int doorCounter;
    /**
     * Holds {1 when the area has a conveyor, else 0, conveyor x}.
     */
    public int[] conveyor = new int[2];
    /**
     * Four spark slots of {x, y, state, depth}. A state of -3 marks a free slot, which spark
     * claims and updateField frees.
     */
    public int[][] debris = {{0, 0, -3, 0}, {0, 0, -3, 0}, {0, 0, -3, 0}, {0, 0, -3, 0}};
    /**
     * Set when a machine breaks. It holds the machine's depth, then three triples {id, x, y} that
     * updateField moves, and it returns to null after 13 ticks.
     */
    public int[] shards;
    int shardTimer;
    public int groundTileIndex;

    // The slot machine.
    public int[] bets = {1000, 2000, 5000, 10000};
    public int betCount = 4;
    public int betIndex;
    /**
     * Starting speeds of 20, 24 and 28 make the reels stop in order. Each symbol is 0 or 1, and
     * only the first three decide a win.
     */
    public int[] reelSpeeds = new int[3];
    public int[] reelSymbols = new int[9];
    boolean spinning;
    public boolean won;
    /**
     * Set to 20 when a spin starts and to 0 when its result is known.
     */
    public int resultBlink = 20;

    // Images, loaded on the loading screen.
    public Image introLogo;
    public Image loadingBarImage;
    public Image titleImage;
    public Image aboutImage;
    public Image hudImage;
    public Image enemyHudImage;
    public Image digitImage;
    public Image smallDigitImage;
    public Image colonImage;
    public Image backgroundBuffer;
    public Image[] uiImages;
    public Image[] letterImages;
    public Image[] curtainImages;
    public Image[] propImages;
    public Image[] debrisImages;
    public Image[] shadowImages;
    public Image[] portraits;
    public Image[] versusImages;
    public Image[] groundTiles;
    public Image[] backgroundTiles = new Image[3];
    /**
     * Slot 0 holds the frames of the hero's current arm, and slots 1 to 7 hold enemy sprite sets.
     * heroFrames keeps all four arms so that a change of arm can swap slot 0.
     */
    public Image[][] actorFrames = new Image[8][];
    Image[][] heroFrames = new Image[4][];

    /**
     * Fields shared by the hero and the enemies. type indexes FRAMES and maxHealth, and spriteSet
     * indexes actorFrames. An enemy's x is in world space, while the hero's x is on screen. Index
     * 7 of projectile holds the shot's depth.
     */
    public static class Actor {
        public int x;
        public int y;
        public int depth;
        public byte type;
        public byte spriteSet;
        public int health;
        public int action;
        public int frame;
        public int timer;
        public int effectFrame;
        public boolean facingRight = true;
        public boolean hasProjectile;
        public boolean projectileFacing;
        public int[] projectile = new int[8];
        public byte[] parts;
    }

    /**
     * Passes the counters to the listener, then builds a four-layer table for every level and
     * area.
     */
    public GameState(ActionListener listener) {
        this.listener = listener;
        listener.setCounters(counters);
        for (int level = 0; level < 7; level++) {
            table[level] = new int[AREAS[level]][][][];
            for (int area = 0; area < AREAS[level]; area++) {
                // n is the area's row across all levels. For level 2, area 1, n is 6 + 1 = 7, so
                // the panels sit at x 96, 246, 302 and 460.
                int n = FIRST_AREA[level] + area;
                // Layer 0 repeats a wall tile, layer 1 places panels, layer 2 runs a floor edge;
                // the last layer holds the area's own data and is never drawn.
                table[level][area] = new int[][][]{
                    {{0}, {0, 0}},
                    {{2}, {40 + 8 * n, 40, 0}, {190 + 8 * n, 40, 1}, {330 - 4 * n, 40, 2}, {460, 40, 3}},
                    {{4}, {0, 128, 33}, {24 * (n % 5), 8, 6}},
                    PROPS[n]};
            }
        }
    }

    /**
     * Returns the index of the first key group in the row that contains keyCode; that index is the
     * action number each screen switches on. Returns -1 when no group holds the key, and the
     * screen then ignores the press.
     */
    static int lookUp(int row, int keyCode) {
        byte[][] groups = TransitionTable.table[row];
        for (int group = 0; group < groups.length; group++) {
            for (int k = 0; k < groups[group].length; k++) {
                if (groups[group][k] == keyCode) {
                    return group;
                }
            }
        }
        return -1;
    }

    // The value held within 0..max.
    static int clamp(int value, int max) {
        // When max is below 0, the result is 0.
        return Math.max(0, Math.min(max, value));
    }

    /**
     * The result may be negative, so callers take Math.abs of the remainder.
     */
    public int nextRandom() {
        return random.nextInt();
    }

    /**
     * Loads "/name.png" from the jar and turns any failure into a RuntimeException that carries
     * the name.
     */
    Image image(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            throw new RuntimeException(name);
        }
    }

    /**
     * Loads prefix0 through prefix(count - 1); for example, images("u", 11) loads u0 to u10.
     */
    Image[] images(String prefix, int count) {
        Image[] result = new Image[count];
        for (int i = 0; i < count; i++) {
            result[i] = image(prefix + i);
        }
        return result;
    }

    // Cuts a strip into count frames of equal width.
    Image[] frames(String name, int count) {
        Image strip = image(name);
        Image[] result = new Image[count];
        // Integer division drops any leftover pixels: a strip 262 wide cut into 26 frames gives
        // frames 10 wide.
        int width = strip.getWidth() / count;
        for (int i = 0; i < count; i++) {
            result[i] = Image.createImage(strip, i * width, 0, width, strip.getHeight(), 0);
        }
        return result;
    }

    /**
     * Every screen change that should restart its timers goes through here. The pause key and the
     * end of CUT_IN set screenState directly instead, so the counters survive.
     */
    void go(int screen) {
        screenState = screen;
        counters[0] = 0;
        counters[9] = 0;
        titleTimer = 0;
    }

    // ---------------------------------------------------------------- frame

    public synchronized void tick() {
        if (!running) {
            return;
        }
        ticks++;
        switch (screenState) {
            case LOGO:
                // After 70 logo frames, loads the bar image before entering LOADING, because the
                // loading screen draws it.
                if (++counters[0] > 70) {
                    loadingBarImage = image("bar");
                    go(LOADING);
                }
                break;
            case LOADING:
                if (levelLoad) {
                    loadLevel();
                } else {
                    loadGame();
                }
                break;
            case LEVEL_TITLE:
            case AREA_TITLE:
                // The curtains open (mode 1), the title stays a while, then they close (mode 2).
                titleTimer++;
                // titleTimer 1 to 11 opens the curtains, 12 to 31 holds, and 32 to 48 closes;
                // counters[9] counts 0 to 16 within the closing phase.
                curtainMode = (byte) (titleTimer < 12 ? 1 : titleTimer < 32 ? 0 : 2);
                counters[9] = titleTimer < 12 ? titleTimer : titleTimer - 32;
                if (titleTimer > 48) {
                    // A level title goes through LOADING for the tiles, which then leads to
                    // AREA_TITLE. An area title lays out the area and enters battle.
                    if (screenState == LEVEL_TITLE) {
                        levelLoad = true;
                        loadStep = 0;
                        loadPercent = 0;
                        go(LOADING);
                    } else {
                        enterArea();
                        go(BATTLE);
                    }
                }
                break;
            case BATTLE:
                battle();
                break;
            case CUT_IN:
                // ARM_CHOICE starts counters[0] at 1, so the cut-in lasts 12 ticks.
                if (++counters[0] > 12) {
                    screenState = BATTLE;
                }
                break;
            case SLOT:
                spin();
                break;
            default:
                break;
        }
    }

    /**
     * Not synchronized, unlike tick; it only chooses which listener call draws the current screen.
     */
    public void draw() {
        switch (screenState) {
            case LOGO:
                listener.drawTitleIntro();
                break;
            case LOADING:
                if (levelLoad) {
                    listener.drawClosedCurtains();
                } else {
                    listener.clearScreen();
                }
                listener.drawLoadingBar();
                break;
            case MUSIC:
                listener.drawMusicPrompt();
                break;
            case TITLE:
                listener.drawTitleMenu();
                break;
            case HELP:
                listener.showHelpScreen();
                break;
            case SETTINGS:
                listener.showSettingsScreen();
                break;
            case CREDITS:
                listener.drawCreditsScreen();
                break;
            case SOON:
                listener.showAboutScreen();
                break;
            case RECORDS:
                listener.drawHighScores();
                break;
            case PAUSE:
                listener.showPauseScreen();
                break;
            case INTRO:
                listener.showIntroStory();
                break;
            case LEVEL_TITLE:
                listener.drawLevelTitle();
                break;
            case AREA_TITLE:
                listener.drawAreaTitle();
                break;
            case BATTLE:
                listener.drawBattleFrame();
                break;
            case CUT_IN:
                listener.drawBattleView();
                break;
            case GAME_MENU:
                listener.showGameMenu();
                break;
            case UPGRADES:
                listener.drawWeaponScreen();
                break;
            case ARM_CHOICE:
                listener.drawArmChoiceScreen();
                break;
            case REPAIR:
                listener.showRepairScreen();
                break;
            case SLOT:
                listener.showBetScreen();
                break;
            case CONTINUE:
                listener.drawContinueScreen();
                break;
            case ENDING:
                listener.showEndingStory();
                break;
            case COMPLETE:
                listener.drawGameCompleteScreen();
                break;
            case NAME:
                listener.drawVictoryScreen();
                break;
            default:
                break;
        }
    }

    // One group of images a tick, so the bar fills while the game starts.
    void loadGame() {
        switch (loadStep) {
            case 0:
                openStore();
                uiImages = images("u", 11);
                break;
            case 1:
                digitImage = image("digits");
                smallDigitImage = image("small");
                colonImage = image("colon");
                letterImages = frames("letters", 26);
                break;
            case 2:
                hudImage = image("hud");
                enemyHudImage = image("ehud");
                titleImage = image("title");
                aboutImage = image("about");
                break;
            case 3:
                curtainImages = images("c", 2);
                break;
            case 4:
                propImages = images("p", 22);
                break;
            case 5:
                debrisImages = frames("debris", 9);
                shadowImages = images("s", 3);
                break;
            case 6:
                portraits = frames("portraits", 8);
                versusImages = images("v", 5);
                break;
            case 7:
                for (int type = 0; type < 4; type++) {
                    // Cuts each arm's strip into that arm's FRAMES count.
                    heroFrames[type] = frames("h" + type, FRAMES[type]);
                }
                // Gives actor slot 0 the bare-handed frames until an arm is chosen.
                actorFrames[0] = heroFrames[0];
                break;
            case 8:
                // Sprite set s belongs to enemy type s+4; set 3 also holds the tool, frame 7.
                for (int set = 1; set < 8; set++) {
                    actorFrames[set] = frames("e" + set, set == 3 ? 8 : FRAMES[set + 4]);
                }
                break;
            case 9:
                groundTiles = images("g", 7);
                break;
            default:
                // The last step builds a buffer as wide as the widest area in PROPS, 528. It sets
                // the MIDI player to loop without end and realizes it. On failure it leaves the
                // player null and goes on, then asks about music.
                backgroundBuffer = Image.createImage(528, 144);
                try {
                    player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
                    player.setLoopCount(-1);
                    player.realize();
                } catch (Exception e) {
                    player = null;
                }
                go(MUSIC);
                break;
        }
        loadStep++;
        // For example, after step 4, loadStep is 5 and the bar shows 5 * 100 / 11 = 45 percent.
        loadPercent = loadStep * 100 / LOAD_STEPS;
    }

    // Before a level: its scenery tiles, one layer a tick, then the progress is saved.
    void loadLevel() {
        if (loadStep < 3) {
            // Cuts each of t0 to t2 into seven frames, one per level, and keeps the current
            // level's frame.
            backgroundTiles[loadStep] = frames("t" + loadStep, 7)[level];
        } else {
            saveProgress();
            go(AREA_TITLE);
        }
        loadStep++;
        // The bar reads 25, 50, 75 and then 100 percent, at which point progress is already saved.
        loadPercent = loadStep * 100 / 4;
    }

    // ---------------------------------------------------------------- keys

    public synchronized void onKeyPressed(int keyCode) {
        int row = ROWS[screenState];
        // Screens with row -1, such as LOGO, LOADING, the titles and CUT_IN, ignore every key.
        if (row < 0) {
            return;
        }
        int action = lookUp(row, keyCode);
        if (action < 0) {
            return;
        }
        switch (screenState) {
            case MUSIC:
                // Action 0 turns sound on at volume 2 when the stored volume is 0. Action 1 mutes.
                // Any other action keeps the volume read from record 1.
                if (action == 0 && volume == 0) {
                    volume = 2;
                } else if (action == 1) {
                    volume = 0;
                }
                playMusic();
                go(TITLE);
                break;
            case TITLE:
                if (action == 0) {
                    // Adding 7 modulo 8 steps back one item without going negative, so the cursor
                    // wraps through all eight items.
                    menuIndex = (menuIndex + 7) % 8;
                } else if (action == 1) {
                    menuIndex = (menuIndex + 1) % 8;
                } else if (action == 2) {
                    chooseTitleItem();
                }
                break;
            case HELP:
                if (action == 2) {
                    go(returnScreen);
                } else {
                    // Actions 0 and 1 select a help page directly.
                    helpPage = action;
                }
                break;
            case SETTINGS:
                if (action == 2) {
                    // Persists the volume only when leaving, in the one-byte record 1.
                    writeRecord(1, new byte[]{(byte) volume});
                    go(returnScreen);
                } else {
                    volume = clamp(volume + (action == 0 ? -1 : 1), 4);
                    playMusic();
                }
                break;
            case SOON:
                if (action == 2) {
                    go(TITLE);
                } else {
                    aboutPage = clamp(aboutPage + (action == 0 ? -1 : 1), 2);
                }
                break;
            case CREDITS:
            case RECORDS:
                go(TITLE);
                break;
            case PAUSE:
                // Any mapped key resumes the saved screen, clears the pause and restarts the
                // music.
                screenState = previousScreenState;
                running = true;
                playMusic();
                break;
            case INTRO:
            case ENDING:
                if (action == 0) {
                    scrollSpeed = Math.min(4, scrollSpeed + 1);
                } else if (action == 1) {
                    scrollSpeed = Math.max(1, scrollSpeed - 1);
                } else if (screenState == INTRO) {
                    go(LEVEL_TITLE);
                } else {
                    go(COMPLETE);
                }
                break;
            case BATTLE:
                battleKey(action);
                break;
            case GAME_MENU:
                if (action < 2) {
                    // Five items wrap around. Action 3, or confirming item 0, goes back to battle;
                    // any other item opens its screen and remembers GAME_MENU as the way back.
                    pauseMenuIndex = (pauseMenuIndex + (action == 0 ? 4 : 1)) % 5;
                } else if (action == 3 || pauseMenuIndex == 0) {
                    go(BATTLE);
                } else {
                    returnScreen = GAME_MENU;
                    go(new int[]{BATTLE, UPGRADES, HELP, SETTINGS, TITLE}[pauseMenuIndex]);
                    if (screenState == UPGRADES) {
                        // upgradeIndex i stands for arm i + 1. With armLevels {0, -1, 2, -1},
                        // nextOwned returns 2 and the index is 1. With no arm above 0 owned, it
                        // returns 0 and the index is -1, which blocks every purchase.
                        upgradeIndex = nextOwned(0, 1, 1) - 1;
                    }
                }
                break;
            case UPGRADES:
                if (action < 2) {
                    upgradeIndex = nextOwned(upgradeIndex + 1, action == 0 ? -1 : 1, 1) - 1;
                } else if (action == 3) {
                    go(GAME_MENU);
                } else if (upgradeIndex >= 0 && upgradePoints > 0 && armLevels[upgradeIndex + 1] < upgradeIndex + 2) {
                    armLevels[upgradeIndex + 1]++;
                    upgradePoints--;
                }
                break;
            case ARM_CHOICE:
                if (action < 2) {
                    // With low set to 0, bare hands are included in the cycle.
                    armIndex = nextOwned(armIndex, action == 0 ? -1 : 1, 0);
                } else if (action == 3) {
                    go(BATTLE);
                } else {
                    hero.type = (byte) armIndex;
                    actorFrames[0] = heroFrames[armIndex];
                    // go clears counters[0], so the cut-in counter is set to 1 after it.
                    go(armIndex > 0 ? CUT_IN : BATTLE);
                    counters[0] = 1;
                }
                break;
            case REPAIR:
                if (action == 0) {
                    go(BATTLE);
                } else if (action < 3) {
                    // Actions 1 and 2 change the repair level, from 0 to 4. Confirming costs
                    // (level + 1) * 1000 and heals (level + 1) fifths of full health, capped at
                    // full; level 2 costs 3000 and heals 60 of 100.
                    repairLevel = clamp(repairLevel + (action == 1 ? 1 : -1), 4);
                } else if (money >= (repairLevel + 1) * 1000) {
                    money -= (repairLevel + 1) * 1000;
                    hero.health = Math.min(maxHealth[0], hero.health + maxHealth[0] * (repairLevel + 1) / 5);
                }
                break;
            case SLOT:
                if (action == 0) {
                    go(BATTLE);
                } else if (spinning) {
                    break;
                } else if (action < 3) {
                    betIndex = clamp(betIndex + (action == 1 ? 1 : -1), betCount - 1);
                } else if (money >= bets[betIndex]) {
                    money -= bets[betIndex];
                    for (int i = 0; i < 9; i++) {
                        // Each symbol is 0 or 1, because Math.abs of a remainder by 2 drops the
                        // sign.
                        reelSymbols[i] = Math.abs(nextRandom() % 2);
                    }
                    for (int i = 0; i < 3; i++) {
                        reelSpeeds[i] = 20 + 4 * i;
                    }
                    spinning = true;
                    resultBlink = 20;
                }
                break;
            case CONTINUE:
                if (action == 0) {
                    // Restores three lives and full health, then replays the current area; level
                    // and area are not changed.
                    lives = 3;
                    hero.health = maxHealth[0];
                    go(AREA_TITLE);
                } else {
                    go(TITLE);
                }
                break;
            case COMPLETE:
                // Any key on the completion screen starts name entry with all three letters at
                // index 0.
                nameLetters = new byte[3];
                nameCursor = 0;
                go(NAME);
                break;
            case NAME:
                if (action < 2) {
                    // Adding 1 or 25 modulo 26 moves one letter forward or back with wrap-around,
                    // so 0 with action 1 becomes 25.
                    nameLetters[nameCursor] = (byte) ((nameLetters[nameCursor] + (action == 0 ? 1 : 25)) % 26);
                } else if (action < 4) {
                    nameCursor = clamp(nameCursor + (action == 2 ? -1 : 1), 2);
                } else {
                    // Saves the final score under the entered name, then shows the table with the
                    // new rank marked.
                    enterRecord(score, nameLetters);
                    go(RECORDS);
                }
                break;
            default:
                break;
        }
    }

    public synchronized void onKeyReleased() {
        // Any release ends movement, whatever key was held.
        heldAction = -1;
    }

    void chooseTitleItem() {
        returnScreen = TITLE;
        switch (menuIndex) {
            case 0:
                newGame();
                break;
            case 1:
                // With nothing saved this stays a new game.
                newGame();
                // Record 2 starts as zeros, and its first byte becomes 1 only after saveProgress.
                // Record 3 holds money at offset 0 and score at offset 4.
                byte[] saved = readRecordBytes(2);
                if (saved[0] == 1) {
                    level = saved[1];
                    lives = saved[2];
                    System.arraycopy(saved, 3, armLevels, 0, 4);
                    upgradePoints = saved[7];
                    money = readRecordInt(3);
                    score = getInt(readRecordBytes(3), 4);
                    go(LEVEL_TITLE);
                }
                break;
            case 2:
                helpPage = 0;
                go(HELP);
                break;
            case 3:
                go(SETTINGS);
                break;
            case 4:
                go(CREDITS);
                break;
            case 5:
                newRecordIndex = -1;
                go(RECORDS);
                break;
            case 6:
                aboutPage = 0;
                go(SOON);
                break;
            default:
                // Item 7, and any index past 6, asks the listener to stop.
                listener.stop();
                break;
        }
    }

    void newGame() {
        level = 0;
        area = 0;
        lives = 3;
        money = 0;
        score = 0;
        armLevels = new byte[]{0, -1, -1, -1};
        upgradePoints = 0;
        hasTool = false;
        hero.type = 0;
        armIndex = 0;
        // Relies on heroFrames having been loaded during startup step 7, before the title appears.
        actorFrames[0] = heroFrames[0];
        hero.health = maxHealth[0];
        textScroll = 0;
        textFinished = false;
        go(INTRO);
    }

    // The next owned arm after from, going by step through arms low..3; from itself when none.
    int nextOwned(int from, int step, int low) {
        // Tries at most four moves, wrapping past 3 to low and below low to 3. For example, from 3
        // with step 1 and low 1, it tries arm 1 first.
        int arm = from;
        for (int i = 0; i < 4; i++) {
            arm += step;
            if (arm > 3) {
                arm = low;
            } else if (arm < low) {
                arm = 3;
            }
            if (armLevels[arm] >= 0) {
                return arm;
            }
        }
        return from;
    }

    // ---------------------------------------------------------------- music

    void playMusic() {
        try {
            if (volume > 0) {
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume * 25);
                player.start();
            } else {
                player.stop();
            }
        } catch (Exception e) {
            // No sound device: the game goes on silent.
        }
    }

    public void suspend() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public void pauseGame() {
        suspend();
    }

    // ---------------------------------------------------------------- records

    void openStore() {
        try {
            // A new store receives 13 records in order, so their ids run from 1 to 13. Record 1 is
            // the volume, 2 the progress flags, 3 money and score, 4 to 8 five zero scores, and 9
            // to 13 five names of letter index 26.
            store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[]{3}, 0, 1);
                store.addRecord(new byte[8], 0, 8);
                store.addRecord(new byte[8], 0, 8);
                for (int i = 0; i < 5; i++) {
                    store.addRecord(new byte[4], 0, 4);
                }
                for (int i = 0; i < 5; i++) {
                    store.addRecord(new byte[]{26, 26, 26}, 0, 3);
                }
            }
            // Any failure is only printed. The store may then stay unopened, and later reads or
            // writes throw RuntimeException.
            volume = readRecordBytes(1)[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] readRecordBytes(int id) {
        try {
            return store.getRecord(id);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public int readRecordInt(int id) {
        return getInt(readRecordBytes(id), 0);
    }

    void writeRecord(int id, byte[] data) {
        try {
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static int getInt(byte[] data, int offset) {
        // Reads four bytes as a big-endian int; masking each byte with 255 keeps bytes from
        // extending their sign.
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    static byte[] putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Writes big-endian, so 5000 becomes 0, 0, 19, 136. Returning the array lets calls
            // chain, as saveProgress does.
            data[offset + i] = (byte) (value >> (24 - 8 * i));
        }
        return data;
    }

    void saveProgress() {
        // Byte 0 marks the save as present. Lives and upgrade points are cut down to one byte
        // each.
        writeRecord(2, new byte[]{1, level, (byte) lives, armLevels[0], armLevels[1], armLevels[2], armLevels[3], (byte) upgradePoints});
        writeRecord(3, putInt(putInt(new byte[8], 0, money), 4, score));
    }

    // Inserts the score at its rank among records 4..8, names 9..13, and marks it to blink.
    void enterRecord(int value, byte[] name) {
        newRecordIndex = -1;
        // Compares with a strict greater-than, so a tie ranks below the older score. Shifting from
        // the bottom up drops rank 4. Entering at rank 1 copies 7 to 8, 6 to 7 and 5 to 6, then
        // writes rank 1 to record 5.
        for (int rank = 0; rank < 5; rank++) {
            if (value > readRecordInt(4 + rank)) {
                for (int i = 4; i > rank; i--) {
                    writeRecord(4 + i, readRecordBytes(3 + i));
                    writeRecord(9 + i, readRecordBytes(8 + i));
                }
                writeRecord(4 + rank, putInt(new byte[4], 0, value));
                writeRecord(9 + rank, name);
                newRecordIndex = rank;
                return;
            }
        }
    }

    // ---------------------------------------------------------------- areas

    // Lays out the current area from its table: props, doors, conveyor and the hero at the left.
    void enterArea() {
        // Layer 3 is the area's PROPS row. Row 0 gives the ground, the width and the conveyor;
        // every later row is a prop.
        int[][] data = table[level][area][3];
        enemyBarTimer = 28;
        enemies = new Actor[0];
        scriptStep = 0;
        groundTileIndex = data[0][0];
        areaWidth = data[0][1];
        conveyor = new int[]{data[0][2] > 0 ? 1 : 0, data[0][2]};
        int[] count = new int[5];
        // The first pass only counts props by kind so that each array can be sized exactly before
        // the second pass fills it.
        for (int i = 1; i < data.length; i++) {
            count[data[i][0]]++;
        }
        crates = new int[count[0]][];
        crateTimers = new int[count[0]];
        cratePositions = new int[count[0]][2];
        machines = new int[count[1]][];
        pillars = new int[count[2]][];
        doors = new int[count[3] + count[4]][];
        count = new int[5];
        for (int i = 1; i < data.length; i++) {
            int x = data[i][1];
            int z = data[i][2];
            switch (data[i][0]) {
                case 0:
                    crateTimers[count[0]] = 15;
                    crates[count[0]++] = new int[]{x, z, 0, 1};
                    break;
                case 1:
                    machines[count[1]++] = new int[]{x, z, 0, 0, 1, 0};
                    break;
                case 2:
                    // The index increments before the right side is evaluated, so the first pillar
                    // starts with jolt 1 and the second with jolt 0.
                    pillars[count[2]++] = new int[]{x, count[2] % 2, 0};
                    break;
                default:
                    // Kinds 3 and 4 both go into doors through the one count[3] index, which
                    // matches the size count[3] + count[4].
                    doors[count[3]++] = new int[]{x, z};
                    break;
            }
        }
        doorCounter = 0;
        cameraX = 0;
        // Health carries over between areas; only the position, pose and effects reset here.
        hero.x = 30;
        hero.depth = 20;
        hero.y = 20;
        hero.action = STAND;
        hero.frame = 0;
        hero.facingRight = true;
        shownHealth = hero.health;
        thrownItem[0] = 0;
        shards = null;
        for (int i = 0; i < debris.length; i++) {
            debris[i][2] = -3;
        }
        // Starts the script at step 0 with fresh step timers, then has the listener prerender the
        // background.
        nextStep(0);
        listener.renderBackground(table);
    }

    void nextStep(int step) {
        // Clears counters[9] and elapsedFrames so that every step's wait starts from zero.
        scriptStep = step;
        counters[9] = 0;
        elapsedFrames = 0;
    }

    void endArea() {
        // Moves on to the next area, or to the next level after the last area, or to the ending
        // after level 6, the last of seven.
        if (area + 1 < AREAS[level]) {
            area++;
            scriptStep = 0;
            go(AREA_TITLE);
        } else if (level < 6) {
            scriptStep = 0;
            area = 0;
            level++;
            go(LEVEL_TITLE);
        } else {
            textScroll = 0;
            textFinished = false;
            go(ENDING);
        }
    }

    int heroX() {
        return cameraX + hero.x;
    }

    int alive() {
        int count = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].health > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Crates count as standing in state 1 or 4, and machines until they break. Pillars count as
     * standing at jolt 0, 1, 20 or 21; any jolt of 40 or more counts as broken.
     */
    boolean propsStanding() {
        for (int i = 0; i < crates.length; i++) {
            if (crates[i][3] > 0) {
                return true;
            }
        }
        for (int i = 0; i < machines.length; i++) {
            if (machines[i][3] < 2) {
                return true;
            }
        }
        for (int i = 0; i < pillars.length; i++) {
            if (pillars[i][1] < 30 && pillars[i][1] % 20 < 2) {
                return true;
            }
        }
        return false;
    }

    // Enemies come in from both sides off screen, or out of the area's door.
    void spawnWave(byte[] types) {
        // New enemies are appended after the existing ones, so the indexes of earlier enemies,
        // including targetEnemy, keep their meaning.
        Actor[] grown = new Actor[enemies.length + types.length];
        System.arraycopy(enemies, 0, grown, 0, enemies.length);
        for (int i = 0; i < types.length; i++) {
            Actor enemy = new Actor();
            enemy.type = types[i];
            // Enemy type t uses sprite set t - 4, so type 5 uses set 1 and type 11 uses set 7.
            enemy.spriteSet = (byte) (types[i] - 4);
            enemy.health = maxHealth[types[i]];
            if (doors.length > 0) {
                // Door entrants are staggered 12 pixels in x and 6 in depth.
                enemy.x = doors[0][0] + i * 12;
                enemy.depth = doors[0][1] + 4 + i * 6;
            } else {
                // Even indexes enter 196 or more pixels right of the camera and odd ones 20 or
                // more pixels left, clamped into the area. With the camera at 0, enemy 1 lands at
                // x 0. Depths run 5, 18, 31, 9.
                enemy.x = clamp(i % 2 == 0 ? cameraX + 196 + i * 10 : cameraX - 20 - i * 10, areaWidth);
                enemy.depth = 5 + i * 13 % 35;
            }
            enemy.y = enemy.depth;
            grown[enemies.length + i] = enemy;
        }
        enemies = grown;
        doorCounter = 0;
    }

    // ---------------------------------------------------------------- battle

    void battle() {
        if (shakeY != 0) {
            shakeY = shakeY > 0 ? 1 - shakeY : -shakeY - 1;
        }
        if (hurtTimer < 60) {
            hurtTimer++;
        }
        // doorCounter climbs to 4 while enemies live and resets once all have fallen.
        if (doorCounter < 4 && alive() > 0) {
            doorCounter++;
        } else if (alive() == 0) {
            doorCounter = 0;
        }
        arrowTimer++;
        // On the last level, every area after the first goes dark while enemies live.
        lightsOff = level == 6 && area > 0 && alive() > 0;
        updateHero();
        for (int i = 0; i < enemies.length; i++) {
            updateEnemy(enemies[i]);
        }
        updateField();
        // The hero's update can move to CONTINUE, so the script runs only while the battle is
        // still the current screen.
        if (screenState == BATTLE) {
            runScript();
        }
    }

    void runScript() {
        // Kinds without a case here, such as messages, dialogue, shops and hints, wait for
        // battleKey or hintDone to advance them.
        byte[] cmd = script[level][area][scriptStep];
        switch (cmd[0]) {
            case WAVE:
                spawnWave(WAVES[level][area][cmd[1]]);
                nextStep(scriptStep + 1);
                break;
            case 2:
                // The curtain step advances on its 17th tick.
                if (++counters[9] > 16) {
                    nextStep(scriptStep + 1);
                }
                break;
            case 3:
                arrowRight = cmd[1] == 1;
                // Waits until the hero's world x is within 24 pixels of the edge the arrow points
                // to.
                if (arrowRight ? heroX() >= areaWidth - 24 : heroX() <= 24) {
                    nextStep(scriptStep + 1);
                }
                break;
            case CLEAR:
                if (alive() == 0) {
                    nextStep(scriptStep + 1);
                }
                break;
            case END:
                endArea();
                break;
            case 52:
                // 180 seconds to break every prop; when they run out the hero falls.
                if (!propsStanding()) {
                    nextStep(scriptStep + 1);
                } else if (++elapsedFrames * frameMillis / 1000 >= 180) {
                    elapsedFrames = 0;
                    hurtHero(hero.health, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advances the script only when the current step is the hint waiting for this particular
     * input.
     */
    void hintDone(int hint) {
        byte[] cmd = script[level][area][scriptStep];
        if (cmd[0] == 53 && cmd[1] == hint) {
            nextStep(scriptStep + 1);
        }
    }

    void battleKey(int action) {
        byte[] cmd = script[level][area][scriptStep];
        // The double-press check and its bookkeeping run before the death check, so presses during
        // death still update lastAction and lastActionTick.
        boolean twice = action == lastAction && ticks - lastActionTick < 6;
        lastAction = action;
        lastActionTick = ticks;
        if (hero.action == DEAD) {
            return;
        }
        switch (action) {
            case 0:
                // Message, dialogue and shop steps use the attack key to advance instead of
                // attacking.
                if (cmd[0] == 5 || cmd[0] == 7 || cmd[0] == 9) {
                    // A press that skips a step does not count toward a double press.
                    lastAction = -1;
                    nextStep(scriptStep + 1);
                } else if (twice) {
                    special();
                    hintDone(6);
                } else if (hero.action != SPECIAL) {
                    hero.action = ATTACK;
                    hero.timer = 0;
                    hintDone(4);
                }
                break;
            case 1:
                // At a message step, argument 0 opens the repair screen and argument 1 the slot
                // machine; otherwise the key opens the arm choice.
                if (cmd[0] == 5 && cmd[1] < 2) {
                    repairLevel = 0;
                    go(cmd[1] == 0 ? REPAIR : SLOT);
                } else {
                    armIndex = hero.type;
                    go(ARM_CHOICE);
                }
                break;
            case 2:
            case 3:
                if (twice && hasTool && thrownItem[0] == 0) {
                    // A double tap in either direction throws the tool from the hero's spot at 6
                    // pixels a tick, but only when no throw is already in flight.
                    thrownItem = new int[]{1, heroX(), hero.depth, action == 3 ? 6 : -6};
                }
                heldAction = action;
                // Actions 2 to 5 are left, right, up and down, and they complete hints 0 to 3.
                hintDone(action - 2);
                break;
            case 4:
            case 5:
                heldAction = action;
                hintDone(action - 2);
                break;
            case 6:
                special();
                hintDone(5);
                break;
            case 7:
                previousScreenState = BATTLE;
                running = false;
                suspend();
                // Pausing sets the screen directly, so counters[0] and counters[9] survive the
                // pause.
                screenState = PAUSE;
                break;
            case 8:
                pauseMenuIndex = 0;
                go(GAME_MENU);
                break;
            default:
                // Any higher action buys the script's arm, but only during a shop step.
                if (cmd[0] == 9) {
                    buy(cmd[1]);
                }
                break;
        }
    }

    // An arm costs 3000 times its number; an owned arm sells upgrade points at 2000.
    void buy(int arm) {
        // Arm 2 costs 6000 to buy and then 2000 per upgrade point.
        int price = armLevels[arm] < 0 ? 3000 * arm : 2000;
        if (money >= price) {
            money -= price;
            if (armLevels[arm] < 0) {
                armLevels[arm] = 0;
            } else {
                upgradePoints++;
            }
        }
    }

    void special() {
        // The special costs 10 health and needs more than 10, so it can never kill the hero.
        if (hero.health > 10) {
            hero.health -= 10;
            hero.action = SPECIAL;
            hero.timer = 0;
        }
    }

    // Damage grows with the arm and with its upgrade level.
    int damage() {
        // An arm 2 at upgrade level 1 deals 6 + 8 + 3 = 17.
        return 6 + hero.type * 4 + armLevels[hero.type] * 3;
    }

    void updateHero() {
        // Hurt, attack, special and dead return early, so the hero cannot move until the action
        // ends.
        hero.timer++;
        switch (hero.action) {
            case DEAD:
                hero.frame = 7;
                if (hero.timer > 20) {
                    // After about 20 ticks dead, either a life is used or the game shows the
                    // continue screen.
                    loseLife();
                }
                return;
            case HURT:
                hero.frame = 6;
                if (hero.timer > 6) {
                    hero.action = STAND;
                }
                return;
            case ATTACK:
                // Frame 4 shows on timer 1 to 3 and frame 5 from timer 4 on. The blow lands once,
                // on timer 3, within 34 pixels in front.
                hero.frame = 4 + hero.timer / 4;
                if (hero.timer == 3) {
                    strike(false, 34, damage());
                }
                if (hero.timer > 6) {
                    hero.action = STAND;
                }
                return;
            case SPECIAL:
                hero.frame = 8 + hero.timer % 2;
                hero.effectFrame = hero.timer / 2;
                if (hero.timer == 2) {
                    // Lands once, on timer 2, and strikes all around within 56 pixels for double
                    // damage.
                    strike(true, 56, damage() * 2);
                }
                if (hero.timer > 9) {
                    hero.action = STAND;
                }
                return;
            default:
                break;
        }
        if (heldAction < 0) {
            hero.action = STAND;
            hero.frame = 0;
        } else {
            int dx = heldAction == 2 ? -4 : heldAction == 3 ? 4 : 0;
            int dz = heldAction == 4 ? -2 : heldAction == 5 ? 2 : 0;
            if (dx != 0) {
                hero.facingRight = dx > 0;
            }
            // World x is held 8 pixels inside the area. The camera then centres the hero at 88 of
            // the 176-pixel view, within 0 to areaWidth - 176. With a width of 352 and x at 300,
            // the camera is at 176 and hero.x is 124.
            int x = Math.max(8, Math.min(areaWidth - 8, heroX() + dx));
            cameraX = clamp(x - 88, areaWidth - 176);
            hero.x = x - cameraX;
            hero.depth = clamp(hero.depth + dz, maxDepth);
            hero.y = hero.depth;
            hero.action = WALK;
            // Walking alternates frames 1 and 2 every 3 ticks.
            hero.frame = 1 + hero.timer / 3 % 2;
        }
        activePillar = -1;
        for (int i = 0; i < pillars.length; i++) {
            if (pillars[i][1] < 2 && Math.abs(pillars[i][0] - heroX()) < 30 && hero.depth < 10) {
                activePillar = i;
            }
        }
    }

    boolean inReach(int x, int depth, boolean around, int reach) {
        int dx = x - heroX();
        // The comparisons bind before ==, so the last term asks whether the target is on the side
        // the hero faces.
        return Math.abs(dx) <= reach && Math.abs(depth - hero.depth) <= 8 && (around || dx >= 0 == hero.facingRight);
    }

    // Hits every enemy and prop in reach: in front, or all around for the special attack.
    void strike(boolean around, int reach, int damage) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].health > 0 && inReach(enemies[i].x, enemies[i].depth, around, reach)) {
                hitEnemy(i, damage);
            }
        }
        for (int i = 0; i < crates.length; i++) {
            if (crates[i][3] > 0 && inReach(crates[i][0], crates[i][1], around, reach)) {
                crateTimers[i] = 0;
                cratePositions[i][0] = crates[i][0];
                cratePositions[i][1] = crates[i][1];
                // Each hit sets state 4 and restarts the drift; the third hit breaks the crate and
                // pays 500.
                crates[i][3] = 4;
                if (++crates[i][2] > 2) {
                    crates[i][2] = 0;
                    crates[i][3] = 0;
                    money += 500;
                }
            }
        }
        for (int i = 0; i < machines.length; i++) {
            if (machines[i][3] < 2 && inReach(machines[i][0], machines[i][1], around, reach)) {
                machines[i][3] = 1;
                // The third hit breaks the machine, pays 1000, shakes the screen and throws three
                // shards.
                if (++machines[i][2] > 2) {
                    machines[i][2] = 0;
                    machines[i][3] = 2;
                    money += 1000;
                    shakeY = 4;
                    shards = new int[]{machines[i][1], 0, machines[i][0], -20, 1, machines[i][0], -30, 2, machines[i][0], -40};
                    shardTimer = 0;
                }
                spark(machines[i][0], machines[i][1]);
            }
        }
        for (int i = 0; i < pillars.length; i++) {
            // Pillars check only x distance and depth, not the direction the hero faces.
            if (pillars[i][1] < 2 && Math.abs(pillars[i][0] - heroX()) <= reach && hero.depth < 10) {
                // Only the robot arm breaks a pillar; any other arm just jolts it.
                pillars[i][1] += hero.type == 1 ? 40 : 20;
                pillars[i][2] = 0;
            }
        }
    }

    void spark(int x, int depth) {
        // Claims the first free slot, starting 30 pixels above the given depth; with all four
        // slots busy, no spark appears.
        for (int i = 0; i < debris.length; i++) {
            if (debris[i][2] == -3) {
                debris[i] = new int[]{x, depth - 30, 0, depth};
                return;
            }
        }
    }

    void hitEnemy(int index, int damage) {
        Actor enemy = enemies[index];
        enemy.health -= damage;
        targetEnemy = index;
        enemyBarTimer = 0;
        spark(enemy.x, enemy.depth);
        enemy.timer = 0;
        if (enemy.health > 0) {
            enemy.action = HURT;
            // A surviving enemy is knocked 6 pixels the way the hero faces.
            enemy.x += hero.facingRight ? 6 : -6;
            return;
        }
        enemy.action = DEAD;
        // Rewards scale with the type above 4: type 5 pays 200 money and 100 points, and type 10
        // pays 1200 and 600.
        money += 200 * (enemy.type - 4);
        addScore(100 * (enemy.type - 4));
        if (enemy.type >= 10) {
            flashCounter = 0;
        }
        if (enemy.spriteSet == 3) {
            hasTool = true;
        }
    }

    void addScore(int points) {
        // Compares multiples before and after: going from 4900 to 5100 crosses 5000 and grants one
        // life.
        if ((score + points) / SCORE_PER_LIFE > score / SCORE_PER_LIFE) {
            lives++;
            levelUpTimer = 0;
        }
        score += points;
    }

    void hurtHero(int damage, boolean always) {
        // The operators group as (still protected and not forced) or dead. A forced hit ignores
        // protection, but nothing hurts a dead hero.
        if (hurtTimer < 60 && !always || hero.action == DEAD) {
            return;
        }
        hero.health -= damage;
        hurtTimer = 0;
        hero.timer = 0;
        hero.action = HURT;
        if (hero.health <= 0) {
            hero.health = 0;
            hero.action = DEAD;
        }
    }

    void loseLife() {
        // The hero revives in place with full health and 60 ticks of protection. With no lives
        // left, the game goes to the continue screen.
        if (lives > 0) {
            lives--;
            hero.health = maxHealth[0];
            hero.action = STAND;
            hurtTimer = 0;
        } else {
            go(CONTINUE);
        }
    }

    void updateEnemy(Actor enemy) {
        enemy.timer++;
        if (enemy.hasProjectile) {
            int[] shot = enemy.projectile;
            // Shots fly 5 pixels a tick. They hit within 8 pixels in x and 4 in depth for an
            // unforced 6, and vanish 20 pixels past either side of the view.
            shot[1] += enemy.projectileFacing ? 5 : -5;
            if (Math.abs(shot[1] - heroX()) < 8 && Math.abs(shot[7] - hero.depth) <= 4) {
                hurtHero(6, false);
                enemy.hasProjectile = false;
            } else if (shot[1] < cameraX - 20 || shot[1] > cameraX + 196) {
                enemy.hasProjectile = false;
            }
        }
        switch (enemy.action) {
            case HIDDEN:
                return;
            case DEAD:
                enemy.frame = 5;
                if (enemy.timer > 20) {
                    enemy.action = HIDDEN;
                }
                return;
            case HURT:
                enemy.frame = 4;
                if (enemy.timer > 6) {
                    enemy.action = STAND;
                }
                return;
            case ATTACK:
                enemy.frame = 3;
                // The blow lands only on timer 4, within 28 pixels in x and 6 in depth; bosses
                // deal 14 and other enemies 8.
                if (enemy.timer == 4 && Math.abs(enemy.x - heroX()) < 28 && Math.abs(enemy.depth - hero.depth) <= 6) {
                    hurtHero(enemy.type >= 10 ? 14 : 8, false);
                }
                if (enemy.timer > 12) {
                    enemy.action = STAND;
                    enemy.timer = 0;
                }
                return;
            default:
                break;
        }
        // Enemies first close in x to within 22 pixels, then line up within 3 in depth, and attack
        // once their timer passes 10.
        int dx = heroX() - enemy.x;
        int dz = hero.depth - enemy.depth;
        enemy.facingRight = dx > 0;
        enemy.frame = 1 + enemy.timer / 4 % 2;
        if (hero.action == DEAD) {
            enemy.frame = 0;
        } else if (FRAMES[enemy.type] > 6 && !enemy.hasProjectile && Math.abs(dz) <= 3 && Math.abs(dx) > 60 && enemy.timer % 30 == 0) {
            // Types with more than six frames shoot, their last frame flying.
            enemy.projectile = new int[]{FRAMES[enemy.type] - 1, enemy.x, enemy.depth - 20, 0, 0, 0, 0, enemy.depth};
            enemy.projectileFacing = enemy.facingRight;
            enemy.hasProjectile = true;
        } else if (Math.abs(dx) > 22) {
            enemy.x += dx > 0 ? 2 : -2;
        } else if (Math.abs(dz) > 3) {
            enemy.depth += dz > 0 ? 1 : -1;
            enemy.y = enemy.depth;
        } else if (enemy.timer > 10) {
            enemy.action = ATTACK;
            enemy.timer = 0;
        } else {
            enemy.frame = 0;
        }
    }

    void updateField() {
        for (int i = 0; i < crates.length; i++) {
            // A struck crate drifts 3 pixels right and 3 up per tick for 15 ticks.
            if (crateTimers[i] < 15) {
                crateTimers[i]++;
                cratePositions[i][0] += 3;
                cratePositions[i][1] -= 3;
            }
        }
        for (int i = 0; i < debris.length; i++) {
            // A spark rises 2 pixels a tick from 30 to 50 above its depth, which frees the slot
            // after 11 ticks.
            if (debris[i][2] != -3 && (debris[i][1] -= 2) < debris[i][3] - 50) {
                debris[i][2] = -3;
            }
        }
        if (shards != null) {
            for (int j = 1; j < shards.length; j += 3) {
                // The first and third shards drift left, the second right, and all three rise 2
                // pixels a tick.
                shards[j + 1] += j % 2 == 0 ? 3 : -3;
                shards[j + 2] -= 2;
            }
            if (++shardTimer > 12) {
                shards = null;
            }
        }
        if (thrownItem[0] == 1) {
            thrownItem[1] += thrownItem[3];
            for (int i = 0; i < enemies.length; i++) {
                // The throw ends on the first living enemy within 10 pixels in x and 6 in depth,
                // dealing 20, or when it leaves the view.
                if (thrownItem[0] == 1 && enemies[i].health > 0 && Math.abs(enemies[i].x - thrownItem[1]) < 10 && Math.abs(enemies[i].depth - thrownItem[2]) <= 6) {
                    hitEnemy(i, 20);
                    thrownItem[0] = 0;
                }
            }
            if (thrownItem[1] < cameraX || thrownItem[1] > cameraX + 176) {
                thrownItem[0] = 0;
            }
        }
    }

    // ---------------------------------------------------------------- slot machine

    // Each reel slows by one a tick; when the last stops, three equal symbols pay three times the bet.
    void spin() {
        if (!spinning) {
            return;
        }
        // A reel at speed 0 is not counted. The result is decided on the first tick where no reel
        // turned, tick 29 after speeds of 20, 24 and 28.
        boolean turning = false;
        for (int i = 0; i < 3; i++) {
            if (reelSpeeds[i] > 0) {
                reelSpeeds[i]--;
                turning = true;
            }
        }
        if (!turning) {
            spinning = false;
            won = reelSymbols[0] == reelSymbols[1] && reelSymbols[1] == reelSymbols[2];
            if (won) {
                // A win returns three times the stake, which has already been taken, so the net
                // gain is twice the bet.
                money += bets[betIndex] * 3;
            }
            resultBlink = 0;
        }
    }
}
