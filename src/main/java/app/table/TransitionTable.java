/*
 * Holds key-code constants and a per-state table of key groups. Negative codes are device
 * navigation and soft keys, and positive ones are MIDP digit key codes, so the group {-1, 50}
 * fires on either UP or the 2 key.
 */
package app.table;

public class TransitionTable {
    public static final byte MENU = -6;
    public static final byte SELECT = -7;
    public static final byte FIRE_ALT = -5;
    /**
     * In the table, UP, DOWN, LEFT and RIGHT pair with digits 2, 8, 4 and 6, which are codes 50,
     * 56, 52 and 54.
     */
    public static final byte UP = -1;
    public static final byte DOWN = -2;
    public static final byte LEFT = -3;
    public static final byte RIGHT = -4;
    /**
     * BACK, ESCAPE, OK and DELETE reuse the values of MENU and SELECT, so comparing key values
     * cannot tell these pairs apart.
     */
    public static final byte BACK = -6;
    public static final byte OK = -7;
    public static final byte DELETE = -7;
    public static final byte ESCAPE = -6;
    public static final byte PAUSE = -11;
    public static final byte NONE = -8;
    public static final int ROW_A = 100;
    public static final int ROW_B = 176;
    public static final int ROW_C = 220;
    public static final int ROW_D = 156;

    // One row per state; each group lists the key codes that trigger the same action
    public static final byte table[][][] = {

        {{-1, 50}, {-2, 56}, {-6, 53, -5}, {-7, -11}},
        {{-3, 52}, {-4, 54}, {-7, -11}},
        {{-7, -11}},
        {{53, -5}, {55}, {52, -3}, {54, -4}, {-1, 50}, {-2, 56}, {49}, {-7}, {-6}, {51}},
        {{-7, -11},  {-1, 50}, {-2, 56}, {-6, 53, -5}},
        {{-7, -11},  {-1, 50}, {-2, 56}, {-6, 53, -5}},
        {{-6}, {-7, -11}},
        {{-1, 50}, {-2, 56}, {-6, 53, -5}, {-7, -11}},
        {{-7, -11}},
        {{-3, 52}, {-4, 54}, {-7, -11}},
        {{-3, 52}, {-4, 54}, {-6, 53, -5}},
        {{-6}, {-7, -11}},
        {{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {-6, 53, -5}},
        {{-7, -11}},
        {{-7, -11}},
        {{-1, 50}, {-2, 56}, {53, -5}},
        {{-1, 50}, {-2, 56}, {53, -5}},
        {{-1, 50}, {-2, 56}, {-6, 53, -5}, {-7, -11}},
        {{-1, 50}, {-2, 56}, {-6, 53, -5}, {-7, -11}},
    };
}
