/*
 * Runs the game loop on its own thread and draws every screen of the game onto a fixed 176x220
 * canvas. The constructor creates the GameState with this screen as its listener and starts the
 * thread. Each pass of run ticks the state, repaints, waits for the paint to finish and sleeps for
 * the rest of the frame. paint passes the canvas Graphics to the shared graphics and
 * directGraphics fields and calls state.draw; every draw helper here writes through those two
 * fields, and renderBackground points them at the offscreen buffer instead. Several drawing
 * methods also advance animation phases stored in fields or in arrays owned by the state, so a
 * paint is not free of side effects. Key presses and releases go straight to the state.
 */
import app.game.ActionListener;
import app.game.GameState;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements ActionListener, Runnable {
    /**
     * Game model built in the constructor with this screen passed in. Every screen reads its
     * images, indices and counters from here, and both key handlers forward to it.
     */
    GameState state;
    GameMIDlet midlet;
    /**
     * Target frame period in milliseconds, copied from state.frameMillis. run sleeps away whatever
     * part of it the tick and paint did not use.
     */
    public int frameDelay;
    public int screenWidth;
    public int screenHeight;
    /**
     * Vertical origin added to world y values when drawing. The constructor sets it to groundY +
     * 12, but drawBattleFrame overwrites it with groundY + shakeY on every battle frame.
     */
    public int hudY;
    /**
     * Colour of highlighted text and button labels; dimColor is used for menu entries that are not
     * selected or not available.
     */
    int textColor = 16766976;
    int dimColor = 10180608;
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Pixel pitch between wrapped text rows. drawDialog spaces rows lineHeight + 1 apart, and
     * drawCenteredText sizes its backing band from it.
     */
    int lineHeight = 17;
    int cellSize = 16;
    /**
     * Set by stop. run checks it once per frame, so the loop ends after the frame in progress and
     * then destroys the MIDlet.
     */
    private boolean stopped;
    long frameStart;
    long frameEnd;
    /**
     * Animation counters. Index 0 drives the intro logo and the versus strip, and index 9 drives
     * the curtains. setCounters swaps in the caller's array, so later changes the caller makes to
     * that array show up here without another call.
     */
    int[] counters = new int[20];
    Graphics graphics;
    DirectGraphics directGraphics;
    /**
     * Vertical shake added to the curtains: the top curtain moves up by it and the bottom curtain
     * moves down by it.
     */
    int shakeOffset = 0;
    /**
     * Title menu labels indexed by state.menuIndex. Only the selected label is drawn at any time.
     */
    String[] menuItems = {"Новая игра", "Продолжить", "Помощь", "Настройки", "О игре", "Рекорды", "Поступление скоро", "Выход"};
    boolean cursorBlink;
    /**
     * Two-letter rank suffixes for high-score rows 1 to 5. drawHighScores turns each letter into a
     * glyph index by subtracting 'A', so 'S' becomes 18.
     */
    char[][] ordinalSuffixes = {{'S', 'T'}, {'N', 'D'}, {'R', 'D'}, {'T', 'H'}, {'T', 'H'}};
    /**
     * Cycles 0..4 once per high-score frame. The new record is hidden at phases 3 and 4, so it
     * shows for 3 frames out of every 5.
     */
    int blinkPhase = 0;
    Image logoImage;
    boolean blinkFlag;
    /**
     * Output of wrapText: up to 100 rows, of which lineCount are filled. drawDialog reads them on
     * later frames without wrapping again.
     */
    String[] lines;
    int lineCount;
    /**
     * Camera x taken from state.cameraX at the start of each battle frame. It is subtracted from
     * world x to get screen x.
     */
    int scrollX;
    int pendingFrames;
    int topMargin = 12;
    /**
     * Scroll offset of the conveyor strip in drawParallax. It grows by 4 each frame and wraps to 0
     * near the image width.
     */
    int scrollPhase = 0;
    GameState.Actor hero;
    /**
     * Phase 0..3 of the active pillar's marker animation, advanced once per drawPillars call.
     */
    int animPhase;
    /**
     * Alternates between 0 and 1 each time an intact crate is drawn, so its lid sits 27 or 28
     * pixels up and appears to bob. A single value serves all crates.
     */
    byte blinkToggle = 0;
    int frameIndex;
    /**
     * Portrait selector for dialog commands, indexed [level][area][line]. Value 0 picks
     * portraits[7], 6 picks portraits[6], any other positive n picks portraits[n-1], and a
     * negative value draws no portrait.
     */
    byte[][][] speakerTypes = {{{0, 1, 0, 0, 0}, new byte[0], {3, 0, 0}}, {{0, 0}, new byte[0], {4, 0, 0, 0, 4}}, {{0, 0}, new byte[0], {0, 5, 0, 0, 0}}, {{0}, {0, 0}}, {{0}, {0}, {-1}}, {{0, 0}, {0}, {0}}, {{0}, {0}, {6, 6, 0}}};
    /**
     * Horizontal scroll 0..32 of the menu background tiles, advanced once per drawBackgroundTiles
     * call.
     */
    int bgOffset;
    /**
     * Number of rows that drawWrappedText produced on its most recent call.
     */
    int lastLine;
    /**
     * Step 0..6 of the colour pulse on the repair preview bar.
     */
    int pulseStep;
    /**
     * Toggled on each bet-screen frame. Reels spinning at high speed are drawn only when it is
     * true, so they flicker.
     */
    boolean flip;
    /**
     * Per-reel y of the rolling symbol strip. It is reset to 165 while a reel is fast and then
     * moves up by the reel speed as the reel slows.
     */
    int[] rowY = new int[3];

    /**
     * Fixes the screen size at 176x220 and takes the frame period from the state. Field
     * initialisers have already run by this point, so the thread started on the last line sees
     * every field set.
     */
    public GameScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        this.state = new GameState(this);
        this.screenWidth = 176;
        this.screenHeight = 220;
        // Provisional HUD origin of 12 pixels below the ground line. The first battle frame
        // replaces it.
        this.hudY = state.groundY;
        this.hudY += 12;
        this.frameDelay = state.frameMillis;
        startThread();
    }

    /**
     * Fixed-step frame loop. For example, with frameDelay 50 and a tick plus paint taking 30 ms,
     * it sleeps 20 ms; a frame taking 60 ms gets no sleep, and lost time is not made up later. Any
     * exception ends the loop, and the MIDlet is destroyed either way.
     */
    public void run() {
        try {
            while (!stopped) {
                frameStart = now();
                state.tick();
                repaint();
                // Blocks until paint has run, so frameEnd covers the drawing time as well as the
                // tick.
                serviceRepaints();
                frameEnd = now();
                if (frameEnd - frameStart < frameDelay) {
                    Thread.sleep(frameDelay - (frameEnd - frameStart));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after stop or after an exception; this ends the application.
        midlet.destroyApp(true);
    }

    /**
     * Entry point for each repaint. The state decides which screen to draw through this screen's
     * helpers.
     */
    public void paint(Graphics canvasGraphics) {
        // Both handles are refreshed on every paint because renderBackground points them at the
        // offscreen buffer; until the next paint, every draw helper writes into that buffer instead
        // of the screen.
        graphics = canvasGraphics;
        directGraphics = DirectUtils.getDirectGraphics(canvasGraphics);
        state.draw();
    }

    /**
     * Draws the two curtain halves for kind 1 or 2; kind 0 or below draws nothing. With c =
     * counters[9], kind 2 closes them: the top half goes from -81 at c = 0 to 0 at c = 9 as -81 +
     * c², and the bottom half goes from 90 past the screen bottom to the bottom edge as 90 -
     * c(c+1). Any other kind opens them, moving each half away from the screen by about c² pixels.
     */
    void drawCurtains(byte kind) {
        if (kind > 0) {
            int leftY;
            int rightY;
            if (kind == 2) {
                leftY = 0 - shakeOffset;
                rightY = screenHeight + shakeOffset;
                // Closing motion: at c = 3 the top half is at -72 and the bottom half is 78 below
                // the screen bottom, both shifted by shakeOffset.
                if (counters[9] < 10) {
                    leftY = -81 + counters[9] * counters[9] - shakeOffset;
                    rightY = screenHeight + 90 - counters[9] * (counters[9] + 1) + shakeOffset;
                } else if (counters[9] < 16 && counters[9] % 2 == 0) {
                    // For c 10..15, even values lift both halves by one pixel, giving a brief
                    // rattle after they meet; from 16 on they rest closed.
                    leftY = -1 - shakeOffset;
                    rightY = screenHeight - 1 + shakeOffset;
                }
            } else {
                // Opening motion: at c = 4 the top half is 16 pixels up and the bottom half is 20
                // pixels below its closed position.
                leftY = 0 - counters[9] * counters[9] - shakeOffset;
                rightY = screenHeight + counters[9] * (counters[9] + 1) + shakeOffset;
            }
            graphics.drawImage(state.curtainImages[0], 0, leftY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(state.curtainImages[1], 0, rightY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Draws the image mirrored left to right through the Nokia DirectGraphics handle. This and the
     * six helpers below write to whatever directGraphics currently targets, which is the offscreen
     * buffer after renderBackground until the next paint.
     */
    void drawImageFlipX(Image image, int x, int y, int anchor) {
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.FLIP_HORIZONTAL);
    }

    void drawImageRot90(Image image, int x, int y, int anchor) {
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.ROTATE_90);
    }

    void drawImageRot180(Image image, int x, int y, int anchor) {
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.ROTATE_180);
    }

    void drawImageRot270(Image image, int x, int y, int anchor) {
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.ROTATE_270);
    }

    void drawImageMirror(Image image, int x, int y, int anchor) {
        // Combines a horizontal flip with a 90 degree rotation in a single call.
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
    }

    void drawImageMirrorY(Image image, int x, int y, int anchor) {
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.FLIP_VERTICAL);
    }

    void drawImageFlipXY(Image image, int x, int y, int anchor) {
        // Combines a horizontal flip with a 270 degree rotation in a single call.
        directGraphics.drawImage(image, x, y, anchor, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
    }

    /**
     * Forwards the raw key code; the state interprets it according to the current screen.
     */
    public void keyPressed(int keyCode) {
        state.onKeyPressed(keyCode);
    }

    /**
     * The released key code is not passed on; the state receives only the fact that a key was
     * released.
     */
    public void keyReleased(int keyCode) {
        state.onKeyReleased();
    }

    /**
     * Animates the intro logo from counters[0]. Each rects row is {srcX, srcY, w, h, dx, dy}: the
     * clip is set to a w by h box at origin + (dx, dy), and the sheet is drawn offset by -srcX,
     * -srcY so only that piece shows. An offset of -500 moves a piece off screen. The array is
     * rebuilt on every call, so the += below applies only once per frame.
     */
    public void drawTitleIntro() {
        // With the 176x220 screen, originX is 29 and originY is 86, centring a 118 by 35 logo area
        // raised 6 pixels.
        int[][] rects = {{0, 15, 85, 13, 16, 0}, {92, 0, 16, 14, 16, 0}, {0, 0, 89, 15, 14, 0}, {0, 28, 118, 10, 0, 70}};
        int originX = (screenWidth - 118) / 2;
        int originY = (screenHeight - 35) / 2 - 6;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The logo image is loaded on first use. If loading fails the exception is swallowed and
        // the field stays null.
        if (null == state.introLogo) {
            try {
                state.introLogo = Image.createImage("/cwa.png");
            } catch (Exception e) {
            }
        }
        for (int index = 0; index < rects.length; index++) {
            // Piece 1 slides right while counters[0] is between 19 and 32: dx = 16 + (c - 18) * 5,
            // so c = 20 gives 26. Outside that range it is hidden.
            if (index == 1) {
                if (counters[0] > 18 && counters[0] < 33) {
                    rects[index][4] += (counters[0] - 18) * 5;
                } else {
                    rects[index][4] = -500;
                }
            } else if (index == 3) {
                // Piece 3 drops into place: c = 41 gives dy = 25 + 36 * 3 = 133, c = 44 gives 25 +
                // 9 * 3 = 52, and from 45 on it stays at 25. Before 41 it is hidden.
                if (counters[0] >= 45) {
                    rects[index][5] = 25;
                } else if (counters[0] > 40 && counters[0] < 47) {
                    rects[index][5] = 25 + (7 - (counters[0] - 40)) * (7 - (counters[0] - 40)) * 3;
                } else {
                    rects[index][5] = -500;
                }
            }
            graphics.setClip(originX + rects[index][4], originY + rects[index][5], rects[index][2], rects[index][3]);
            graphics.drawImage(state.introLogo, originX - rects[index][0] + rects[index][4], originY - rects[index][1] + rects[index][5], Graphics.TOP | Graphics.LEFT);
            // Piece 0 is fully covered by a fill in the current colour before c = 5. For c = 5..12
            // the fill shrinks by one pixel from top and bottom per step (height 13 - 2(c - 5)),
            // uncovering the piece from the middle out.
            if (index == 0) {
                if (counters[0] < 5) {
                    graphics.fillRect(originX + rects[index][4], originY + rects[index][5], rects[index][2], rects[index][3]);
                } else if (counters[0] >= 5 && counters[0] < 13) {
                    graphics.fillRect(originX + rects[index][4], originY + rects[index][5] + (counters[0] - 5), rects[index][2], rects[index][3] - (counters[0] - 5) * 2);
                }
            } else if (index == 12) {
                if (counters[0] < 15) {
                    graphics.setColor(0 + 1114112 * (15 - counters[0]));
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
            } else if (index == 3) {
                // Before the closing wipe the clip is reset, so the bars cover the whole screen
                // rather than the last piece's box.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Closing wipe: two bars grow inward from the left and right edges, each 176 * (c
                // - 60) / 16 wide, so c = 64 gives 44 pixels per side and c = 69 gives 99.
                if (counters[0] > 60 && counters[0] < 69) {
                    graphics.fillRect(0, 0, screenWidth * (counters[0] - 60) / 16, screenHeight);
                    graphics.fillRect(screenWidth - screenWidth * (counters[0] - 60) / 16, 0, screenWidth * (counters[0] - 60) / 16, screenHeight);
                } else if (counters[0] == 69) {
                    graphics.fillRect(0, 0, screenWidth * (counters[0] - 60) / 16, screenHeight);
                    graphics.fillRect(screenWidth - screenWidth * (counters[0] - 60) / 16, 0, screenWidth * (counters[0] - 60) / 16, screenHeight);
                }
            }
        }
    }

    public void setImages(Image[] images, int count) {
    }

    public void drawLoadingBar() {
        graphics.setColor(11321295);
        graphics.drawString(new StringBuffer().append("Загрузка").append(state.loadPercent).append("%").toString(), screenWidth / 2, 177, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawImage(state.loadingBarImage, 48, 179, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(1179392);
        graphics.drawLine(50, 181, 50 + state.loadPercent * 76 / 100, 181);
    }

    /**
     * Label for the left soft key, centred at x = 19 and 3 pixels above the bottom edge.
     * drawCloseButton places the right soft-key label the same way, centred 22 pixels in from the
     * right edge.
     */
    void drawOkButton(String s) {
        graphics.setColor(textColor);
        graphics.drawString(s, 19, screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
    }

    void drawCloseButton(String s) {
        graphics.setColor(textColor);
        graphics.drawString(s, screenWidth - 22, screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Two help pages chosen by state.helpPage, with rotated arrow images for paging and the page
     * number drawn from the digit strip under them.
     */
    void drawHelpScreen() {
        drawBackgroundTiles();
        graphics.setColor(textColor);
        graphics.drawImage(state.uiImages[0], screenWidth >> 1, 20 + topMargin, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("Помощь", screenWidth >> 1, 39 + topMargin, Graphics.BOTTOM | Graphics.HCENTER);
        drawImageRot270(state.uiImages[5], screenWidth / 2 - 16, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        drawImageRot90(state.uiImages[5], screenWidth / 2 + 10, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        String s = null;
        if (state.helpPage == 0) {
            s = "Робот-киборг,желает обрести спокойствие в железной душе героя. Он ждал освобождения с мыслью мщения.";
        } else if (state.helpPage == 1) {
            s = "2 вверх 8 вниз 4 влево 6 вправо|5 атака 1 убить|Двойной щелчок 4/6 чтобы бросать (после получения инструмента)|7 использовать оружие ";
        }
        drawWrappedText(s, 2, 54 + topMargin, screenWidth - 4, 75, textColor);
        // Page numbers start at 1 on screen, so page 0 shows digit 1.
        drawCounterIcon((byte) (state.helpPage + 1), screenWidth >> 1, screenHeight - 11);
        drawCloseButton("Закрыть");
    }

    /**
     * Draws four volume bars of rising height. Bar i is 8 pixels wide and i * 10 tall, with its
     * bottom 60 pixels above the screen bottom.
     */
    void drawSettingsScreen() {
        drawBackgroundTiles();
        graphics.drawImage(state.uiImages[0], screenWidth >> 1, 32, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(textColor);
        graphics.drawString("Настройки", screenWidth >> 1, 50, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("Звук", screenWidth >> 1, 81, Graphics.BOTTOM | Graphics.HCENTER);
        // Bar x is screenWidth / 6 * (i + 1) - 4, so with 176 / 6 = 29 the bars sit at 54, 83, 112
        // and 141. A bar is filled when i is at or below state.volume, so volume 0 leaves all four
        // empty.
        for (int i = 1; i < 5; i++) {
            graphics.drawRect(screenWidth / 6 * (i + 1) - 4, screenHeight - 60 - i * 10, 8, i * 10);
            if (i <= state.volume) {
                graphics.fillRect(screenWidth / 6 * (i + 1) - 4, screenHeight - 60 - i * 10, 8, i * 10);
            }
            graphics.drawImage(state.uiImages[10], screenWidth / 6 - 4, screenHeight - 65, Graphics.HCENTER | Graphics.VCENTER);
        }
        // At volume 0 a circle with two crossing lines is drawn over the speaker icon.
        if (state.volume == 0) {
            graphics.setColor(16711680);
            graphics.drawArc(screenWidth / 6 - 4 - 8, screenHeight - 65 - 8, 16, 16, 0, 360);
            graphics.drawLine(screenWidth / 6 - 4 - 6, screenHeight - 65 - 6, screenWidth / 6 - 4 + 5, screenHeight - 65 + 6);
            graphics.drawLine(screenWidth / 6 - 4 - 5, screenHeight - 65 - 6, screenWidth / 6 - 4 + 6, screenHeight - 65 + 6);
        }
        drawOkButton("OK");
    }

    /**
     * Pause menu of five fixed entries spaced 24 pixels apart from y = 61, with the entry at
     * state.pauseMenuIndex in the highlight colour.
     */
    void drawGameMenu() {
        drawBackgroundTiles();
        String[] items = {"Продолжить", "Усиление рук", "Помощь", "Настройки", "Меню"};
        for (int i = 0; i < 5; i++) {
            if (state.pauseMenuIndex == i) {
                graphics.setColor(textColor);
            } else {
                graphics.setColor(dimColor);
            }
            graphics.drawString(items[i], screenWidth >> 1, 61 + 24 * i, Graphics.BOTTOM | Graphics.HCENTER);
        }
        drawOkButton("OK");
        drawCloseButton("Закрыть");
    }

    void drawPauseScreen() {
        drawBackgroundTiles();
        graphics.drawImage(state.uiImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(textColor);
        graphics.drawString("Пауза", screenWidth >> 1, (screenHeight >> 1) - 3, Graphics.BOTTOM | Graphics.HCENTER);
        drawCloseButton("Назад");
    }

    void drawAboutScreen() {
        drawBackgroundTiles();
        graphics.setColor(textColor);
        graphics.drawString("Продукт ACME", screenWidth >> 1, 37, Graphics.BOTTOM | Graphics.HCENTER);
        drawImageRot270(state.uiImages[5], screenWidth / 2 - 16, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        drawImageRot90(state.uiImages[5], screenWidth / 2 + 10, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        if (state.aboutPage == 0) {
            drawWrappedText("Darkknight! Человеческий принц, теперь мертвый рыцарь! Почему он пал и стал злом! Уже вышедшая игра от ACME и моём переводе. Спрашивайте ссылку по асе", 2, 42, screenWidth, screenHeight, textColor);
        } else if (state.aboutPage == 1) {
            drawWrappedText("\"War Craft II\". Игроки могут свободно выбрать пять способностей. Многочисленные конкуренты, мощный босс, загадочные загадки темноты ждут вас!", 2, 42, screenWidth, screenHeight, textColor);
        } else if (state.aboutPage == 2) {
            graphics.drawImage(state.aboutImage, screenWidth / 2, screenHeight / 2 + 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawCounterIcon((byte) (state.aboutPage + 1), screenWidth >> 1, screenHeight - 11);
        drawCloseButton("Закрыть");
    }

    /**
     * Title menu: background art with a rotated arrow above and a normal arrow below the current
     * entry.
     */
    public void drawTitleMenu() {
        graphics.drawImage(state.titleImage, 0, -6, Graphics.TOP | Graphics.LEFT);
        drawImageRot180(state.uiImages[5], 118, 56, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(state.uiImages[5], 118, 80, Graphics.TOP | Graphics.LEFT);
        // The label is drawn twice, one pixel apart vertically, in two colours; the second copy
        // lies on top and the first shows as a shadow edge.
        graphics.setColor(255);
        graphics.drawString(menuItems[state.menuIndex], 123, 61, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16777215);
        graphics.drawString(menuItems[state.menuIndex], 123, 62, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawMusicPrompt() {
        drawBackgroundTiles();
        graphics.setColor(textColor);
        graphics.drawString("музыка будет?", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        drawOkButton("Да");
        drawCloseButton("Нет");
    }

    /**
     * Score entry screen: six-digit score, three name glyphs 10 pixels apart, and a cursor under
     * the letter at state.nameCursor.
     */
    public void drawVictoryScreen() {
        drawBackgroundTiles();
        graphics.setColor(textColor);
        graphics.drawString("Победа!", screenWidth / 2, 55 + topMargin, Graphics.TOP | Graphics.HCENTER);
        drawNumber(state.score, 6, screenWidth / 2 - 22, 90 + topMargin, 0);
        graphics.drawString("Введите имя", screenWidth / 2, 100 + topMargin, Graphics.TOP | Graphics.HCENTER);
        drawGlyph(state.nameLetters[0], screenWidth / 2 - 10, 130 + topMargin, Graphics.TOP | Graphics.HCENTER);
        drawGlyph(state.nameLetters[1], screenWidth / 2, 130 + topMargin, Graphics.TOP | Graphics.HCENTER);
        drawGlyph(state.nameLetters[2], screenWidth / 2 + 10, 130 + topMargin, Graphics.TOP | Graphics.HCENTER);
        // Toggled on every call, so the cursor underline appears on alternate frames. Its x is
        // screenWidth / 2 - 14 + nameCursor * 10, so cursor 0 spans 74 to 82.
        cursorBlink = !cursorBlink;
        if (cursorBlink) {
            graphics.setColor(textColor);
            graphics.drawLine(screenWidth / 2 - 14 + state.nameCursor * 10, 142 + topMargin, screenWidth / 2 - 14 + state.nameCursor * 10 + 8, 142 + topMargin);
        }
        drawOkButton("OK");
    }

    /**
     * Lists five records, each with rank number, rank suffix, up to three name glyphs and a
     * six-digit score. The initials come from record slot 9 + i and the score from slot 4 + i.
     */
    public void drawHighScores() {
        drawBackgroundTiles();
        graphics.setColor(textColor);
        graphics.drawString("Рекорды", screenWidth / 2, 50 + topMargin, Graphics.BOTTOM | Graphics.HCENTER);
        // Advanced once per call before the rows are drawn, so all five rows in a frame share the
        // same blink phase.
        if (blinkPhase < 4) {
            blinkPhase++;
        } else {
            blinkPhase = 0;
        }
        for (int i = 0; i < 5; i++) {
            int visible = 1;
            // the freshly entered record blinks
            if (i == state.newRecordIndex) {
                if (blinkPhase < 3) {
                    visible = 1;
                } else {
                    visible = 0;
                }
            }
            if (visible != 0) {
                int lineY = 82 + 16 * i + topMargin;
                drawCounterIcon((byte) (i + 1), 24, lineY + 9);
                // The rank's suffix (ST, ND, RD, TH) is stored as letters and converted to glyph
                // index with 'A' = 0.
                drawGlyph((byte) (ordinalSuffixes[i][0] - 'A'), 33, lineY, Graphics.TOP | Graphics.LEFT);
                drawGlyph((byte) (ordinalSuffixes[i][1] - 'A'), 39, lineY, Graphics.TOP | Graphics.LEFT);
                // Glyph code 26 marks an empty initial and is skipped. Each following initial is
                // placed after the widths of the earlier ones, as measured by glyphWidth.
                if (state.readRecordBytes(9 + i)[0] != 26) {
                    drawGlyph(state.readRecordBytes(9 + i)[0], 63, lineY, Graphics.TOP | Graphics.LEFT);
                }
                if (state.readRecordBytes(9 + i)[1] != 26) {
                    drawGlyph(state.readRecordBytes(9 + i)[1], 63 + glyphWidth(i, 0), lineY, Graphics.TOP | Graphics.LEFT);
                }
                if (state.readRecordBytes(9 + i)[2] != 26) {
                    drawGlyph(state.readRecordBytes(9 + i)[2], 63 + glyphWidth(i, 0) + glyphWidth(i, 1), lineY, Graphics.TOP | Graphics.LEFT);
                }
                drawNumber(state.readRecordInt(4 + i), 6, 99, lineY + 9, 0);
            }
        }
        drawCloseButton("Закрыть");
    }

    /**
     * Advance in pixels after an initial. An empty slot (code 26) counts as 6, and a letter counts
     * as its image width plus a one-pixel gap.
     */
    int glyphWidth(int row, int slot) {
        if (state.readRecordBytes(9 + row)[slot] == 26) {
            return 6;
        }
        return state.letterImages[state.readRecordBytes(9 + row)[slot]].getWidth() + 1;
    }

    public void drawGameCompleteScreen() {
        drawBackgroundTiles();
        graphics.setColor(textColor);
        graphics.drawString("Победа!", screenWidth / 2, screenHeight / 2 - 23, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("Продолжить игру", screenWidth / 2, screenHeight / 2 - 3, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("использовать ваши", screenWidth / 2, screenHeight / 2 + 17, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("способности!", screenWidth / 2, screenHeight / 2 + 37, Graphics.BOTTOM | Graphics.HCENTER);
        drawCloseButton("Закрыть");
    }

    /**
     * Credits screen: three text rows above a logo strip cut from the intro sheet and two rows
     * below it. The whole screen is filled with 0 after the tiles are drawn, so only the text and
     * logo remain visible.
     */
    public void drawCreditsScreen() {
        drawBackgroundTiles();
        graphics.setColor(textColor);
        int lineGap = 16;
        String title = "MetalSlayer";
        String version = "1.0";
        int[] logoRect = {0, 15, 85, 13};
        if (null == logoImage) {
            try {
                logoImage = Image.createImage("/cwa.png");
            } catch (Exception e) {
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16776960);
        // Rows above the logo are stacked 18 pixels apart (lineGap + 2) upward from a base of 220
        // / 2 - 13 / 2 - 8 = 96, giving bottoms at 60, 78 and 96.
        graphics.drawString(title, screenWidth / 2, screenHeight / 2 - logoRect[3] / 2 - 8 - 2 * (lineGap + 2), Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString(new StringBuffer().append("Версия: ").append(version).toString(), screenWidth / 2, screenHeight / 2 - logoRect[3] / 2 - 8 - 1 * (lineGap + 2), Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("Производитель ACME", screenWidth / 2, screenHeight / 2 - logoRect[3] / 2 - 8 - 0 * (lineGap + 2), Graphics.BOTTOM | Graphics.HCENTER);
        // Clip and offset cut the 85 by 13 region at (0, 15) of the sheet, the same piece as row 0
        // of the intro, and centre it at y = 108. The clip is reset straight after so later text
        // is not cut off.
        graphics.setClip(screenWidth / 2 - logoRect[2] / 2, screenHeight / 2 - logoRect[3] / 2 + 4, logoRect[2], logoRect[3]);
        graphics.drawImage(logoImage, screenWidth / 2 - logoRect[2] / 2 - logoRect[0], screenHeight / 2 - logoRect[3] / 2 - logoRect[1] + 4, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString("Перевод @translator", screenWidth / 2, screenHeight / 2 + logoRect[3] / 2 + 16 + 0 * (lineGap + 2), Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("Ася: 000000000", screenWidth / 2, screenHeight / 2 + logoRect[3] / 2 + 16 + 1 * (lineGap + 2), Graphics.TOP | Graphics.HCENTER);
        drawCloseButton("Закрыть");
    }

    /**
     * Public entry points that draw the matching screen; this one and the four below each make a
     * single call.
     */
    public void showHelpScreen() {
        drawHelpScreen();
    }

    public void showSettingsScreen() {
        drawSettingsScreen();
    }

    public void showGameMenu() {
        drawGameMenu();
    }

    public void showPauseScreen() {
        drawPauseScreen();
    }

    public void showAboutScreen() {
        drawAboutScreen();
    }

    /**
     * Upgrade screen for the three purchasable arms. Arm i uses state.armLevels[i + 1]; a negative
     * level means the arm is not owned and only a dim placeholder is shown.
     */
    public void drawWeaponScreen() {
        drawBackgroundTiles();
        graphics.setColor(textColor);
        graphics.drawString("Настоящее указывается", 18, 15 + topMargin, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("использование рук", 18, 29 + topMargin, Graphics.TOP | Graphics.LEFT);
        // Available upgrade points, two digits, at the top right.
        drawNumber(state.upgradePoints, 2, 147, 42 + topMargin, 0);
        String[] weaponNames = {" Рука робота ", "Сабельная рука", "Пламенная рука"};
        for (int i = 0; i < 3; i++) {
            if (state.armLevels[i + 1] >= 0) {
                if (state.upgradeIndex == i) {
                    graphics.setColor(textColor);
                    byte level = state.armLevels[i + 1];
                    // Arm i has i + 2 upgrade slots. While the arm is selected and not maxed, an
                    // arrow marks the next slot at x = 88 + level * 22, so level 1 puts it at 110.
                    if (level < i + 2) {
                        graphics.drawImage(state.uiImages[5], 88 + level * 22, 57 + topMargin + 39 * i, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    graphics.setColor(dimColor);
                }
                // Slots below the current level get the filled image; the rest get the empty one.
                // The rows are 39 pixels apart here and 40 pixels apart for the names.
                for (int slot = 0; slot < i + 2; slot++) {
                    if (slot < state.armLevels[i + 1]) {
                        graphics.drawImage(state.uiImages[9], 83 + slot * 22, 66 + topMargin + 39 * i, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(state.uiImages[4], 83 + slot * 22, 66 + topMargin + 39 * i, Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphics.drawString(weaponNames[i], 8, 62 + topMargin + i * 40, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(dimColor);
                graphics.drawString("Не приобретенно", 8, 63 + topMargin + i * 40, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawOkButton("Добав");
        drawCloseButton("Закрыть");
    }

    /**
     * Arm selection for combat over all four arms, including index 0. Entries with a negative
     * level are shown dim as not owned, and the entry at state.armIndex is highlighted.
     */
    public void drawArmChoiceScreen() {
        drawBackgroundTiles();
        graphics.setColor(textColor);
        graphics.drawString("Рука выбора", screenWidth / 2, 46, Graphics.TOP | Graphics.HCENTER);
        String[] handNames = {"Разбитая рука", " Рука робота ", "Сабельная рука", "Пламенная рука"};
        for (int i = 0; i < 4; i++) {
            if (state.armLevels[i] >= 0) {
                if (state.armIndex == i) {
                    graphics.setColor(textColor);
                } else {
                    graphics.setColor(dimColor);
                }
                graphics.drawString(handNames[i], screenWidth >> 1, topMargin + 85 + 24 * i, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                graphics.setColor(dimColor);
                graphics.drawString("Не приобретенно", screenWidth >> 1, topMargin + 85 + 24 * i, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        drawOkButton("OK");
        drawCloseButton("Закрыть");
    }

    /**
     * Versus intro drawn over a battle frame. The top area is blacked out down to screenHeight / 2
     * + 20 = 130, and a 46 pixel band is clipped out for the animation that counters[0] steps.
     */
    public void drawBattleView() {
        drawBattleFrame();
        graphics.setColor(0);
        // Copies state.hero into the shared hero field, which drawRepairScreen also reads.
        graphics.fillRect(0, 0, screenWidth, screenHeight / 2 + 20);
        hero = state.hero;
        graphics.setClip(0, 34 + topMargin, screenWidth, 46);
        // 176 / 19 + 1 = 10 copies of the 19 pixel backdrop tile fill the band with no gap at the
        // right edge.
        for (int i = 0; i < screenWidth / 19 + 1; i++) {
            graphics.drawImage(state.versusImages[0], i * 19, 34 + topMargin, Graphics.TOP | Graphics.LEFT);
        }
        // Type 1: the banner slides in from the left edge, x = (c - 1) * 30 for c = 1..4, ending
        // at screenWidth - 86 = 90.
        if (hero.type == 1) {
            if (counters[0] < 5) {
                graphics.drawImage(state.versusImages[4], (counters[0] - 1) * ((screenWidth - 86) / 3), topMargin + 34, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(state.versusImages[4], screenWidth - 86, topMargin + 34, Graphics.TOP | Graphics.LEFT);
                // From c = 5 the portrait rises 15 pixels per frame (40, 25, 10 below its rest
                // position for c = 5, 6, 7) and settles 5 pixels above the band top.
                if (counters[0] < 8) {
                    graphics.drawImage(state.versusImages[1], 0, topMargin + 34 + 40 - (counters[0] - 5) * 15, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(state.versusImages[1], 0, topMargin + 34 - 5, Graphics.TOP | Graphics.LEFT);
                }
                // At c = 8 the band is filled with a flash over everything drawn in it.
                if (counters[0] == 8) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 34 + topMargin, screenWidth, 46);
                }
            }
        } else if (hero.type == 2) {
            // Types 2 and 3 mirror type 1: the banner slides from x = 90 to 0, and the portrait at
            // x = 86 rises by 16 or 10 pixels per frame before settling.
            if (counters[0] < 5) {
                graphics.drawImage(state.versusImages[4], screenWidth - 86 - (counters[0] - 1) * ((screenWidth - 86) / 3), topMargin + 34, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(state.versusImages[4], 0, topMargin + 34, Graphics.TOP | Graphics.LEFT);
                if (counters[0] < 8) {
                    graphics.drawImage(state.versusImages[2], 86, topMargin + 34 + 48 - (counters[0] - 5) * 16, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(state.versusImages[2], 86, topMargin + 34 - 11, Graphics.TOP | Graphics.LEFT);
                }
                if (counters[0] == 8) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 34 + topMargin, screenWidth, 46);
                }
            }
        } else if (hero.type == 3) {
            if (counters[0] < 5) {
                graphics.drawImage(state.versusImages[4], screenWidth - 86 - (counters[0] - 1) * ((screenWidth - 86) / 3), topMargin + 34, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(state.versusImages[4], 0, topMargin + 34, Graphics.TOP | Graphics.LEFT);
                if (counters[0] < 8) {
                    graphics.drawImage(state.versusImages[3], 86, topMargin + 34 + 36 - (counters[0] - 5) * 10, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(state.versusImages[3], 86, topMargin + 34 + 6, Graphics.TOP | Graphics.LEFT);
                }
                if (counters[0] == 8) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 34 + topMargin, screenWidth, 46);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Level name card. Both string tables are indexed by state.level, so it must be 0..6, and the
     * curtains are drawn on top in state.curtainMode.
     */
    public void drawLevelTitle() {
        drawBackgroundTiles();
        String[] levelNumbers = {"1", "2", "3", "4", "5", "6", "7"};
        String[] levelNames = {"Освобождение", "Раздражение", "Забастовка", "Сбор", "Предшествие", "Борьба", "Месть"};
        graphics.setColor(textColor);
        graphics.drawString(new StringBuffer().append("Уровень").append(levelNumbers[state.level]).toString(), screenWidth / 2, topMargin + 53, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(levelNames[state.level], screenWidth / 2, 86 + topMargin, Graphics.TOP | Graphics.HCENTER);
        drawCurtains(state.curtainMode);
    }

    /**
     * Area name card indexed [level][area]. Level 3 lists only two areas, so area 2 is out of
     * range there.
     */
    public void drawAreaTitle() {
        drawBackgroundTiles();
        String[][] areaNames = {{"Тюрьма", "Тюремная прихожия", "Выход"}, {"За тюрьмой", "Тюремные ярды", "Тюремный выход"}, {"Центр города", "За казино", "Подземное казино"}, {"Взлетная полоса", "Фартук"}, {"Кабины", "Середина кабины", "Контрольная кабина"}, {"Внешний дом Васи", "Хол Василия", "Лестницас"}, {"Подземная тюрьма", "Магазин оружия", "Магазин оружия"}};
        graphics.setColor(textColor);
        graphics.drawString(areaNames[state.level][state.area], screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        drawCurtains(state.curtainMode);
    }

    /**
     * Both curtain halves at their fully closed positions, still offset by shakeOffset.
     */
    public void drawClosedCurtains() {
        graphics.drawImage(state.curtainImages[0], 0, -shakeOffset, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(state.curtainImages[1], 0, screenHeight + shakeOffset, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void showIntroStory() {
        drawDialog("В будущем мир- это 2 королевства.Я заключен в тюрьму солдатом из второго королевства. Я робот. Часть тела повреждена. когда я выберусь из тюрьмы я восполню свой долг. Выпущу месть на робота заковавшего меня туда. Время пришло...");
    }

    public void showEndingStory() {
        drawDialog("Наконец Василий уничтожен Налетом после того как я возвращался для продолжения борьбы со своим Королевством. после нападения люди проверяли его принадлежность, они обнаружили смазанный образ человека---Василия.");
    }

    /**
     * Scrolling story text. Rows start at y = 190 and move up by state.textScroll, inside a clip
     * that keeps the bottom 15 pixels free for the prompt.
     */
    void drawDialog(String s) {
        drawBackgroundTiles();
        graphics.setClip(0, 0, screenWidth, screenHeight - 15);
        graphics.setColor(textColor);
        // The text is wrapped only while textScroll is 0, so wrapping happens once and later
        // frames reuse lines.
        if (state.textScroll == 0) {
            wrapText(s, screenWidth - 10);
        }
        for (int i = 0; i < lineCount; i++) {
            graphics.drawString(lines[i], screenWidth / 2, i * (lineHeight + 1) - state.textScroll + 190, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Scrolling stops once the rows plus three extra rows have passed. For example, 10 rows
        // with lineHeight 17 stop at 221, and after that textFinished makes the continue icon
        // blink on alternate frames.
        if (state.textScroll < (lineCount + 3) * lineHeight) {
            state.textScroll += state.scrollSpeed;
        } else {
            state.textFinished = true;
        }
        if (state.textFinished) {
            if (blinkFlag) {
                drawCounterIcon((byte) 5, screenWidth / 2 - 4, screenHeight - 10);
            }
            blinkFlag = !blinkFlag;
        } else {
            // The rotated arrow is anchored BOTTOM|RIGHT, so it sits just left of centre, mirroring
            // the BOTTOM|LEFT arrow drawn next.
            drawImageRot180(state.uiImages[5], screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(state.uiImages[5], screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Greedy word wrap into lines using font widths. Characters build up a word; a space commits
     * the word to the line and adds its width.
     */
    void wrapText(String s, int maxWidth) {
        // A fresh 100-row array on every call. Any exception, such as running past row 100, stops
        // the wrap, and the rows gathered so far are kept.
        lines = new String[100];
        String line = "";
        String word = "";
        int lineWidth = 0;
        int lastSpace = 0;
        int lineIndex = 0;
        try {
            for (int idx = 0; idx < s.length(); idx++) {
                char ch = s.charAt(idx);
                if (ch == ' ') {
                    line = new StringBuffer().append(line).append(word).append(" ").toString();
                    lineWidth += font.stringWidth(new StringBuffer().append(word).append(" ").toString());
                    lastSpace = idx;
                    word = "";
                } else if (ch == '|') {
                    line = new StringBuffer().append(line).append(word).append(" ").toString();
                    lastSpace = idx;
                    word = "";
                    lineIndex++;
                    lineWidth = 0;
                } else if (idx == s.length() - 1) {
                    word = new StringBuffer().append(word).append(ch).toString();
                    line = new StringBuffer().append(line).append(word).toString();
                    lines[lineIndex] = line;
                    lineIndex++;
                } else if (lineWidth + font.stringWidth(new StringBuffer().append(word).append(" ").toString()) >= maxWidth) {
                    lines[lineIndex] = line;
                    line = "";
                    lineIndex++;
                    lineWidth = 0;
                    idx = lastSpace;
                    word = "";
                } else {
                    word = new StringBuffer().append(word).append(ch).toString();
                }
            }
        } catch (Exception e) {
        }
        // Rows stored so far become lineCount, which drawDialog uses for both drawing and its
        // scroll limit.
        lineCount = lineIndex;
        System.out.println(new StringBuffer().append(" l == ").append(lineIndex).toString());
    }

    public void drawContinueScreen() {
        drawBackgroundTiles();
        graphics.setColor(textColor);
        graphics.drawString("Продолжим?", screenWidth >> 1, (screenHeight >> 1) - 23, Graphics.BOTTOM | Graphics.HCENTER);
        drawOkButton("Конечно");
        drawCloseButton("Неа");
    }

    /**
     * One battle frame, drawn back to front: background, pillars, entities, then HUD. The camera
     * and HUD origin are taken fresh first so every layer shares them.
     */
    public void drawBattleFrame() {
        scrollX = state.cameraX;
        hudY = state.groundY + state.shakeY;
        drawBattleBackground();
        drawPillars();
        drawEntities();
        drawHud();
    }

    public void showRepairScreen() {
        drawRepairScreen();
    }

    public void showBetScreen() {
        drawBetContent();
    }

    /**
     * Scenery plus an optional impact flash. While flashCounter is below 20, two of every three
     * frames (counter % 3 of 0 or 1) are covered with a flash fill.
     */
    void drawBattleBackground() {
        drawParallax();
        drawGround();
        if (state.flashCounter < 20) {
            if (state.flashCounter % 3 < 2) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            state.flashCounter++;
            // Each flash frame also sleeps three frame periods inside paint. Twenty flash frames
            // therefore slow the game noticeably, and run adds no sleep of its own after such a
            // frame.
            try {
                Thread.sleep(state.frameMillis * 3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pre-renders the static scenery for the current level and area into state.backgroundBuffer.
     * Both graphics handles stay pointed at the buffer until the next paint resets them, so any
     * helper called in between draws into the buffer.
     */
    public void renderBackground(int[][][][][] table) {
        Graphics offscreen = state.backgroundBuffer.getGraphics();
        graphics = offscreen;
        directGraphics = DirectUtils.getDirectGraphics(offscreen);
        // layers[i] pairs with tile image i. layers[i][0][0] selects how the layer is laid out,
        // and the last entry of layers is skipped by the loop.
        int[][][] layers = table[state.level][state.area];
        Image[] tiles = state.backgroundTiles;
        for (int i = 0; i < layers.length - 1; i++) {
            // Tile widths are kept in a byte, so this layout relies on tiles narrower than 128
            // pixels.
            byte tileWidth = (byte) tiles[i].getWidth();
            switch (layers[i][0][0]) {
                // Mode 0: one row of tiles from layers[i][1] across three screen widths. For a 33
                // pixel tile that is 528 / 33 + 1 = 17 copies.
                case 0:
                    for (int tile = 0; tile < screenWidth * 3 / tileWidth + 1; tile++) {
                        offscreen.drawImage(tiles[i], layers[i][1][0] + tileWidth * tile, layers[i][1][1], Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                // Mode 2: each entry {x, y, t} places one tile with transform t: 0 plain, 1
                // mirrored left to right, 2 mirrored top to bottom, 3 rotated 180 degrees. Other
                // values draw nothing.
                case 2:
                    for (int j = 1; j < layers[i].length; j++) {
                        switch (layers[i][j][2]) {
                            case 0:
                                offscreen.drawImage(tiles[i], layers[i][j][0], layers[i][j][1], Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                                drawImageFlipX(tiles[i], layers[i][j][0], layers[i][j][1], Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                                drawImageMirrorY(tiles[i], layers[i][j][0], layers[i][j][1], Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                                drawImageRot180(tiles[i], layers[i][j][0], layers[i][j][1], Graphics.TOP | Graphics.LEFT);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Mode 4: each entry {x, y, n} draws a horizontal run of n tiles.
                case 4:
                    for (int j = 1; j < layers[i].length; j++) {
                        for (int k = 0; k < layers[i][j][2]; k++) {
                            offscreen.drawImage(tiles[i], layers[i][j][0] + k * tileWidth, layers[i][j][1], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the pre-rendered scenery scrolled by the camera, then the level-specific props over
     * it.
     */
    void drawParallax() {
        graphics.drawImage(state.backgroundBuffer, -scrollX, topMargin + state.shakeY, Graphics.TOP | Graphics.LEFT);
        if (state.level == 6 && state.area > 0) {
            graphics.drawImage(state.propImages[0], 90 - scrollX, hudY + topMargin - 15, Graphics.BOTTOM | Graphics.LEFT);
        }
        // A conveyor is enabled when conveyor[0] is positive, and conveyor[1] is its world x. Its
        // strip is clipped to a 38 by 49 window and moves 4 pixels per frame.
        if (state.conveyor[0] > 0) {
            if (scrollPhase < state.propImages[20].getWidth() - 4) {
                scrollPhase += 4;
            } else {
                scrollPhase = 0;
            }
            graphics.setClip(state.conveyor[1] - scrollX, 79 + topMargin + state.shakeY, 38, 49);
            // Two copies one image width apart fill the window while the first slides left, so the
            // scroll wraps without a gap.
            graphics.drawImage(state.propImages[20], state.conveyor[1] - scrollX - scrollPhase, 79 + topMargin + state.shakeY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(state.propImages[20], state.conveyor[1] - scrollX - scrollPhase + state.propImages[20].getWidth(), 79 + topMargin + state.shakeY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.drawRect(state.conveyor[1] - scrollX, 79 + topMargin + state.shakeY, 38, 49);
        }
        // When the lights are off in level 6, areas after the first, a 64 by 81 block is blacked
        // out over the prop drawn above.
        if (state.lightsOff && state.level == 6 && state.area > 0) {
            graphics.setColor(0);
            graphics.fillRect(90 - scrollX, hudY + topMargin - 81 - 15, 64, 81);
        }
    }

    /**
     * Ground tiles repeat with the camera. The first tile starts at -scrollX % width, so scrollX
     * 70 with 32 pixel tiles starts at -6, and two extra tiles cover the partial ones at each
     * edge.
     */
    void drawGround() {
        int tileWidth = state.groundTiles[state.groundTileIndex].getWidth();
        for (int i = 0; i < screenWidth / tileWidth + 2; i++) {
            graphics.drawImage(state.groundTiles[state.groundTileIndex], -scrollX % tileWidth + i * tileWidth, screenHeight - 64 + state.shakeY, Graphics.TOP | Graphics.LEFT);
        }
        if (state.level == 5 && state.area == 2) {
            graphics.drawImage(state.groundTiles[6], 33 - scrollX, 161 + topMargin / 2 + state.shakeY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(state.groundTiles[6], 302 - scrollX, 161 + topMargin / 2 + state.shakeY, Graphics.TOP | Graphics.LEFT);
        }
        int doorFrame;
        // Doors use frame 10 while doorCounter is below 4 and frame 11 after that.
        if (state.doorCounter < 4) {
            doorFrame = 10;
        } else {
            doorFrame = 11;
        }
        // Door entries from index 1 are drawn here as ground props. Entry 0 is drawn in
        // drawEntities so it layers by depth.
        for (int j = 1; j < state.doors.length; j++) {
            graphics.drawImage(state.propImages[doorFrame], state.doors[j][0] - scrollX, state.doors[j][1] + hudY, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Painter's pass by depth. For each depth from 0 to maxDepth it draws crates, machines, the
     * main door, enemies and their projectiles, the hero, debris, shards and the thrown item that
     * sit at that depth, so higher depths cover lower ones.
     */
    void drawEntities() {
        hero = state.hero;
        for (int i = 0; i <= state.maxDepth; i++) {
            for (int j = 0; j < state.crates.length; j++) {
                if (state.crates[j][1] == i) {
                    drawCrate(j);
                }
            }
            for (int j = 0; j < state.machines.length; j++) {
                if (state.machines[j][1] == i) {
                    drawMachine(j);
                }
            }
            // While doorCounter is below 4, odd counts shift the main door one pixel left, making
            // it shudder.
            if (state.doors.length > 0) {
                int offsetX;
                if (state.doorCounter < 4) {
                    if (state.doorCounter % 2 == 0) {
                        offsetX = 0;
                    } else {
                        offsetX = -1;
                    }
                } else {
                    offsetX = 0;
                }
                if (i == state.doors[0][1]) {
                    graphics.drawImage(state.propImages[9], state.doors[0][0] - scrollX + offsetX, state.doors[0][1] + hudY, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            for (int j = 0; j < state.enemies.length; j++) {
                if (state.enemies[j].depth == i) {
                    drawUnit(state.enemies[j], state.enemies[j].spriteSet);
                }
                // A projectile carries its own depth in slot 7. It faces by projectileFacing and
                // uses the owner's sprite set, with slot 0 as the frame and slots 1 and 2 as its
                // position.
                if (state.enemies[j].hasProjectile && state.enemies[j].projectile[7] == i) {
                    if (state.enemies[j].projectileFacing) {
                        graphics.drawImage(state.actorFrames[state.enemies[j].spriteSet][state.enemies[j].projectile[0]], state.enemies[j].projectile[1] - scrollX, state.enemies[j].projectile[2] + hudY, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        drawImageFlipX(state.actorFrames[state.enemies[j].spriteSet][state.enemies[j].projectile[0]], state.enemies[j].projectile[1] - scrollX, state.enemies[j].projectile[2] + hudY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
            if (hero.depth == i) {
                // while hurt the hero blinks
                if (state.hurtTimer < 60 && state.hurtTimer % 2 == 0 && state.hurtTimer > 16 || state.hurtTimer >= 60 || state.hurtTimer <= 16) {
                    drawUnit(hero, (byte) 0);
                }
                // After a level-up a badge rises one pixel per frame above the hero for 9 frames,
                // counted by levelUpTimer.
                if (state.levelUpTimer < 9) {
                    drawCounterIcon((byte) 1, hero.x - 8, hero.y - 43 - state.levelUpTimer + hudY);
                    drawGlyph((byte) 20, hero.x - 3, hero.y - 52 - state.levelUpTimer + hudY, Graphics.TOP | Graphics.LEFT);
                    drawGlyph((byte) 15, hero.x + 3, hero.y - 52 - state.levelUpTimer + hudY, Graphics.TOP | Graphics.LEFT);
                    state.levelUpTimer++;
                }
            }
            for (int j = 0; j < state.debris.length; j++) {
                // Negative debris depths are clamped to 0 so they still match the first pass.
                if (state.debris[j][3] < 0) {
                    state.debris[j][3] = 0;
                }
                // Types -1 and up are visible and map to debrisImages[type+1]. A type of -2 or
                // lower hides the piece.
                if (state.debris[j][2] > -2 && state.debris[j][3] == i) {
                    graphics.drawImage(state.debrisImages[state.debris[j][2] + 1], state.debris[j][0] - scrollX, state.debris[j][1] + hudY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // shards[0] is the depth; after it come triples of image, x and y.
            if (state.shards != null && state.shards[0] == i) {
                for (int j = 1; j < state.shards.length; j += 3) {
                    graphics.drawImage(state.debrisImages[state.shards[j + 0]], state.shards[j + 1] - scrollX, state.shards[j + 2] + hudY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // thrownItem[0] == 1 marks it as active, and slot 2 is compared against the depth and
            // also used as its y.
            if (state.thrownItem[0] == 1 && state.thrownItem[2] == i) {
                graphics.drawImage(state.actorFrames[3][7], state.thrownItem[1] - scrollX, state.thrownItem[2] + hudY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Pillars, each row {x, type, frame}. Types 0 to 3 pick a prop image, and a type above 30
     * plays a debris burst. The rows belong to state.pillars, so changes made here persist.
     */
    void drawPillars() {
        int[][] effects = state.pillars;
        if (animPhase < 3) {
            animPhase++;
        } else {
            animPhase = 0;
        }
        // Burst frames: each inner triple is {debris image, dx, height above hudY}. There are 9
        // frames, stepped once per draw.
        byte[][][] spriteOffsets = {{{1, -18, 12}, {1, 0, 40}, {8, -13, 29}, {0, 12, 16}}, {{1, 13, 8}, {0, -17, 8}, {1, -15, 24}, {0, 9, 32}, {2, -10, 46}, {2, 19, 24}}, {{1, -23, 14}, {0, -8, 18}, {2, -16, 31}, {1, 10, 33}, {0, -8, 43}, {2, 16, 11}}, {{1, -2, 14}, {0, -10, 28}, {0, -5, 19}, {0, 4, 27}}, {{0, 4, 8}, {0, -14, 32}, {1, -4, 21}, {0, 9, 31}, {0, -19, 16}}, {{1, -8, 5}, {1, 25, 13}, {1, 11, 38}, {1, -18, 37}, {1, 13, 18}, {1, -4, 20}, {0, 6, 6}}, {{1, -8, 8}, {1, -33, 10}, {1, 5, 25}, {1, 19, 5}, {1, -10, 37}, {1, 17, 47}, {1, -32, 42}, {0, -9, 20}, {0, -22, 12}}, {{1, -34, 44}, {1, 29, 35}, {0, -4, 12}, {2, -36, 10}, {2, 23, 5}, {2, 12, 59}}, {{2, -42, 52}, {2, 5, 67}, {2, 38, 75}, {0, -30, 16}, {5, 21, 18}, {5, -21, 64}}};
        for (int i = 0; i < effects.length; i++) {
            int offsetX;
            // Types 20 and 21 mark a fresh hit. They are drawn one pixel right and reduced to 0 or
            // 1 in the shared array, so the jolt lasts a single frame.
            if (effects[i][1] != 20 && effects[i][1] != 21) {
                offsetX = 0;
            } else {
                offsetX = 1;
                effects[i][1] -= 20;
            }
            switch (effects[i][1]) {
                case 0:
                case 20:
                    graphics.drawImage(state.propImages[3], effects[i][0] - scrollX + offsetX, hudY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 1:
                case 21:
                    graphics.drawImage(state.propImages[1], effects[i][0] - scrollX + offsetX, hudY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 2:
                    graphics.drawImage(state.propImages[8], effects[i][0] - scrollX, hudY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case 3:
                    graphics.drawImage(state.propImages[14], effects[i][0] - scrollX, hudY, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                default:
                    break;
            }
            // The active pillar's marker cycles through four phases: plain, flanked by mirrored
            // side images, and raised one pixel for phases 2 and 3.
            if (i == state.activePillar) {
                if (animPhase == 0) {
                    graphics.drawImage(state.propImages[12], effects[i][0] - scrollX, hudY - 54, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (animPhase == 1) {
                    graphics.drawImage(state.propImages[12], effects[i][0] - scrollX, hudY - 54, Graphics.BOTTOM | Graphics.HCENTER);
                    drawImageFlipX(state.propImages[13], effects[i][0] - scrollX - 10, hudY - 54, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawImage(state.propImages[13], effects[i][0] - scrollX + 10, hudY - 54, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    graphics.drawImage(state.propImages[12], effects[i][0] - scrollX, hudY - 55, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            // After the last burst frame the type is reduced by 38. frame[2] keeps counting on
            // every draw, including the one that ends the burst.
            if (effects[i][1] > 30) {
                if (effects[i][2] < spriteOffsets.length) {
                    for (int j = 0; j < spriteOffsets[effects[i][2]].length; j++) {
                        graphics.drawImage(state.debrisImages[spriteOffsets[effects[i][2]][j][0]], effects[i][0] - scrollX + spriteOffsets[effects[i][2]][j][1], hudY - spriteOffsets[effects[i][2]][j][2], Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    effects[i][1] -= 38;
                }
                effects[i][2]++;
            }
        }
    }

    /**
     * Crate rows are {x, depth, frame, state}, and slot 1 is also its y. A positive state is
     * intact; 0 plays a break animation, which ends at -1.
     */
    void drawCrate(int index) {
        int offsetX = 0;
        // State 4 marks a hit: the crate is nudged one pixel for this frame and set back to 1.
        if (state.crates[index][3] > 0) {
            if (state.crates[index][3] == 4) {
                offsetX = 1;
                state.crates[index][3] = 1;
            }
            if (blinkToggle == 0) {
                graphics.drawImage(state.propImages[19], state.crates[index][0] - scrollX + offsetX, state.crates[index][1] + hudY - 27, Graphics.BOTTOM | Graphics.HCENTER);
                blinkToggle = 1;
            } else {
                graphics.drawImage(state.propImages[19], state.crates[index][0] - scrollX + offsetX, state.crates[index][1] + hudY - 28, Graphics.BOTTOM | Graphics.HCENTER);
                blinkToggle = 0;
            }
            graphics.drawImage(state.propImages[6], state.crates[index][0] - scrollX + offsetX, state.crates[index][1] + hudY, Graphics.BOTTOM | Graphics.HCENTER);
            // For every crate whose timer is below 15, the image is also drawn at its
            // cratePositions entry. This runs once for each intact crate drawn.
            for (int j = 0; j < state.crates.length; j++) {
                if (state.crateTimers[j] < 15) {
                    graphics.drawImage(state.propImages[19], state.cratePositions[j][0] - scrollX, state.cratePositions[j][1] + hudY - 27, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
        // Break frames as triples {debris image, dx, height}; after frame 3 the crate is set to -1
        // and no longer drawn.
        byte[][][] spriteOffsets = {{{2, -1, 24}}, {{0, -1, 24}, {2, 2, 10}}, {{1, -1, 24}, {0, 2, 10}}, {{1, 2, 10}}};
        if (state.crates[index][3] == 0) {
            if (state.crates[index][2] < spriteOffsets.length) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                for (int j = 0; j < spriteOffsets[state.crates[index][2]].length; j++) {
                    graphics.drawImage(state.debrisImages[spriteOffsets[state.crates[index][2]][j][0]], state.crates[index][0] - scrollX + spriteOffsets[state.crates[index][2]][j][1], state.crates[index][1] - spriteOffsets[state.crates[index][2]][j][2] + hudY, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                state.crates[index][3] = -1;
            }
            state.crates[index][2]++;
        }
    }

    /**
     * Machine rows use slot 0 as x, slot 1 as depth and base y, slot 2 as the frame, slot 3 as the
     * state and slot 5 as a lift subtracted from y. Each state value picks a drawing rule below.
     */
    void drawMachine(int index) {
        int offsetX = 0;
        int screenX = state.machines[index][0] - scrollX;
        // The base y minus the lift, in screen space.
        int screenY = state.machines[index][1] - state.machines[index][5] + hudY;
        int[][] machines = state.machines;
        // States 0 and 1 are intact. State 1 gives a one-frame one-pixel nudge and then returns to
        // 0.
        if (machines[index][3] == 0 || machines[index][3] == 1) {
            if (machines[index][3] == 1) {
                offsetX = 1;
                machines[index][3] = 0;
            }
            graphics.drawImage(state.propImages[7], screenX + offsetX, screenY + 5, Graphics.BOTTOM | Graphics.HCENTER);
        }
        byte[][][] spriteOffsets = {{{0, -10, 14}, {0, 10, 53}}, {{1, -10, 14}, {1, 10, 53}, {0, 9, 19}, {0, -9, 38}}, {{2, -10, 14}, {2, 10, 53}, {1, 9, 19}, {1, -9, 38}}, {{0, -9, 16}, {1, 12, 32}, {2, 9, 19}, {2, -9, 38}}, {{1, 1, 33}, {0, -8, 10}, {2, 11, 15}, {2, -10, 37}}, {{2, 12, 38}, {2, -8, 20}, {5, 4, 43}, {5, 1, 26}}};
        // State 2 draws the wreck with a six-frame debris burst, then moves to state 4, which
        // keeps only the wreck.
        if (machines[index][3] == 2) {
            if (machines[index][2] < spriteOffsets.length) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(state.propImages[18], screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
                for (int part = 0; part < spriteOffsets[machines[index][2]].length; part++) {
                    graphics.drawImage(state.debrisImages[spriteOffsets[machines[index][2]][part][0]], machines[index][0] - scrollX + spriteOffsets[machines[index][2]][part][1], machines[index][1] - spriteOffsets[machines[index][2]][part][2] + hudY, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                machines[index][3] = 4;
            }
            machines[index][2]++;
        }
        if (machines[index][3] == 4) {
            graphics.drawImage(state.propImages[18], screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // States 5 and 7 draw a steady image, while state 8 draws it on even frames only, so it
        // blinks.
        if (machines[index][3] == 5 || machines[index][3] == 7) {
            if (machines[index][4] == 1) {
                graphics.drawImage(state.propImages[21], screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                graphics.drawImage(state.propImages[21], screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if (machines[index][3] == 8 && machines[index][2] % 2 == 0) {
            if (machines[index][4] == 1) {
                graphics.drawImage(state.propImages[21], screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                graphics.drawImage(state.propImages[21], screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // State 6 cycles four images by frame % 4 and centres them vertically instead of standing
        // them on the base.
        if (machines[index][3] == 6) {
            switch (machines[index][2] % 4) {
                case 0:
                    if (machines[index][4] == 1) {
                        graphics.drawImage(state.propImages[18], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        drawImageFlipX(state.propImages[18], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 1:
                    if (machines[index][4] == 1) {
                        graphics.drawImage(state.propImages[21], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.drawImage(state.propImages[21], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 2:
                    if (machines[index][4] == 1) {
                        graphics.drawImage(state.propImages[18], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.drawImage(state.propImages[18], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 3:
                    if (machines[index][4] == 1) {
                        graphics.drawImage(state.propImages[21], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.drawImage(state.propImages[21], screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one actor using sprite set kind. Action -127 hides it; frame -2 draws only a shadow; a
     * frame of 0 or more draws the shadow, sprite, optional action overlay and attached parts.
     */
    void drawUnit(GameState.Actor actor, byte kind) {
        // Row per actor type. Entry 3 picks the shadow image for frame -2, and entry [frame] picks
        // the shadow for a drawn frame.
        byte[][] unitFrames = {{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 0, 0}, {2, 1, 1, 1, 1, 1, 1}, {2, 1, 2, 2, 1, 2}, {2, 1, 1, 1, 0, 1, 1, 1, 1}, {2, 1, 2, 2, 1, 2}, {2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}};
        if (actor.action != -127 && actor.frame == -2) {
            graphics.drawImage(state.shadowImages[unitFrames[actor.type][3]], actor.x - scrollX, actor.depth + hudY, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (actor.action != -127 && actor.frame > -1) {
            // Sprites stand on actor.y: the top is y minus the frame height, plus hudY.
            int top = actor.y - state.actorFrames[kind][actor.frame].getHeight() + hudY;
            int x;
            int drawX;
            // Set 0 uses actor.x as is, with no camera offset; other sets subtract scrollX.
            // frameOffsets shifts the sprite left when facing right and right when facing left.
            if (kind == 0) {
                x = actor.facingRight ? actor.x - GameState.frameOffsets[actor.type][actor.frame] : actor.x + GameState.frameOffsets[actor.type][actor.frame];
                drawX = actor.x;
            } else {
                x = actor.facingRight ? actor.x - scrollX - GameState.frameOffsets[actor.type][actor.frame] : actor.x - scrollX + GameState.frameOffsets[actor.type][actor.frame];
                drawX = actor.x - scrollX;
            }
            graphics.drawImage(state.shadowImages[unitFrames[actor.type][actor.frame]], drawX, actor.depth + hudY, Graphics.HCENTER | Graphics.VCENTER);
            if (actor.frame > -1) {
                try {
                    if (actor.facingRight) {
                        graphics.drawImage(state.actorFrames[kind][actor.frame], x, top, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Mirrored sprites are anchored by their right edge at x, so the flip
                        // stays on the same side of the actor.
                        drawImageFlipX(state.actorFrames[kind][actor.frame], x, top, Graphics.TOP | Graphics.RIGHT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Action 11 on types below 4 adds an overlay frame chosen by effectFrame, made of
            // triples {debris image, dx, height} around actor.x. An effectFrame of 5 or more draws
            // no overlay.
            if (actor.action == 11 && actor.type < 4) {
                byte[][] overlayFrames = {{0, -9, 3, 0, 9, 3}, {1, 20, 11, 1, -20, 11, 0, -7, 3, 0, 7, 3}, {1, 20, 2, 1, -20, 2, 0, -7, 3, 0, 7, 3}, {1, -9, 1, 1, 9, 1, 1, -30, 9, 1, 30, 9, 0, -20, 3, 0, 20, 3}, {0, -10, 6, 0, 10, 6, 1, -30, 2, 1, 30, 2}};
                if (actor.effectFrame < overlayFrames.length) {
                    for (int j = 0; j < overlayFrames[actor.effectFrame].length; j += 3) {
                        graphics.drawImage(state.debrisImages[overlayFrames[actor.effectFrame][j]], actor.x + overlayFrames[actor.effectFrame][j + 1], actor.y + hudY - overlayFrames[actor.effectFrame][j + 2], Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
            if (actor.parts == null) {
                return;
            }
            // each part is a triple: image index (negative picks a debris image), x and y offsets
            for (int j = 0; j < actor.parts.length / 3; j++) {
                Image image;
                // A positive part index picks a sprite from the same set; zero or negative picks
                // debrisImages[-index]. The x offset is mirrored when facing left.
                if (actor.parts[j * 3] > 0) {
                    image = state.actorFrames[kind][actor.parts[j * 3]];
                } else {
                    image = state.debrisImages[-actor.parts[j * 3]];
                }
                if (actor.facingRight) {
                    graphics.drawImage(image, x + actor.parts[j * 3 + 1], top + actor.parts[j * 3 + 2], Graphics.TOP | Graphics.LEFT);
                } else {
                    drawImageFlipX(image, x - actor.parts[j * 3 + 1], top + actor.parts[j * 3 + 2], Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * Status and enemy bars first, then the overlay for the current script command
     * state.script[level][area][scriptStep]; cmd[0] selects the kind and cmd[1] is its argument.
     */
    void drawHud() {
        drawBattleStatus();
        // The enemy bar stays up for 28 frames after enemyBarTimer is reset, and targetEnemy picks
        // the enemy shown.
        if (state.enemyBarTimer < 28) {
            drawEnemyHealth(state.targetEnemy);
            state.enemyBarTimer++;
        }
        byte[] cmd = state.script[state.level][state.area][state.scriptStep];
        switch (cmd[0]) {
            case 2:
                drawCurtains(cmd[1]);
                break;
            // Case 3 shows a side arrow only when arrowTimer % 4 is 3, one frame in four, on the
            // right mirrored or on the left.
            case 3:
                if (state.arrowTimer % 4 > 2) {
                    if (state.arrowRight) {
                        drawImageFlipX(state.propImages[2], screenWidth - 25, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    } else {
                        graphics.drawImage(state.propImages[2], 25, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                break;
            // Case 5: a tip chosen by cmd[1] (0 to 2) on a black top band 70 pixels tall.
            case 5:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 70);
                if (cmd[1] == 0) {
                    drawWrappedText("7 обслуживание робота. Вы можете его перезарядить.", 0, 0, screenWidth, 40, textColor);
                } else if (cmd[1] == 1) {
                    drawWrappedText("Вы можете выиграть деньги", 0, 0, screenWidth, 40, textColor);
                } else if (cmd[1] == 2) {
                    drawWrappedText("Каменная колонна может быть разрушена с помощью руки робота!", 0, 0, screenWidth, 40, textColor);
                }
                // The prompt is drawn four times, one pixel up, down, right and left, in the
                // outline colour, then once in textColor on top, giving outlined text. Cases 7 and
                // 9 repeat this.
                graphics.setColor(-16777216);
                graphics.drawString("пропустить 5", screenWidth / 2 - 4, screenHeight - 11, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(-16777216);
                graphics.drawString("пропустить 5", screenWidth / 2 - 4, screenHeight - 9, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(-16777216);
                graphics.drawString("пропустить 5", screenWidth / 2 - 3, screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(-16777216);
                graphics.drawString("пропустить 5", screenWidth / 2 - 5, screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(textColor);
                graphics.drawString("пропустить 5", screenWidth / 2 - 4, screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            // Case 7: a dialog line chosen by cmd[1] through getLevelText, with a portrait picked
            // by speakerTypes, on a black band 105 pixels tall.
            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 105);
                byte speakerType = speakerTypes[state.level][state.area][cmd[1]];
                if (speakerType == 0) {
                    graphics.drawImage(state.portraits[7], 3, 2, Graphics.TOP | Graphics.LEFT);
                } else if (speakerType == 6) {
                    graphics.drawImage(state.portraits[6], 3, 2, Graphics.TOP | Graphics.LEFT);
                } else if (speakerType > 0) {
                    graphics.drawImage(state.portraits[speakerType - 1], 3, 2, Graphics.TOP | Graphics.LEFT);
                }
                drawWrappedText(getLevelText(cmd[1]), 20, 3, screenWidth - 20, 70, textColor);
                graphics.setColor(-16777216);
                graphics.drawString("пропустить 5", screenWidth / 2 - 4, screenHeight - 11, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(-16777216);
                graphics.drawString("пропустить 5", screenWidth / 2 - 4, screenHeight - 9, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(-16777216);
                graphics.drawString("пропустить 5", screenWidth / 2 - 3, screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(-16777216);
                graphics.drawString("пропустить 5", screenWidth / 2 - 5, screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(textColor);
                graphics.drawString("пропустить 5", screenWidth / 2 - 4, screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            // Case 9: shop prompt for arm cmd[1] (1 to 3). An owned arm shows the upgrade text;
            // otherwise the buy text, plus a key hint for arm 1.
            case 9:
                String[] weaponNames = {" Рука робота ", "Сабельная рука", "Пламенная рука"};
                if (state.armLevels[cmd[1]] > -1) {
                    drawCenteredText("Приобретение улучшений", screenWidth / 2, screenHeight / 2 - 20);
                } else {
                    drawCenteredText(new StringBuffer().append("Купить ").append(weaponNames[cmd[1] - 1]).append("!").toString(), screenWidth / 2, screenHeight / 2 - 22);
                    if (cmd[1] - 1 == 0) {
                        drawCenteredText("нажми 3", screenWidth / 2, screenHeight / 2 + 1);
                    }
                }
                graphics.setColor(-16777216);
                graphics.drawString("пропустить 5", screenWidth / 2 - 4, screenHeight - 11, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(-16777216);
                graphics.drawString("пропустить 5", screenWidth / 2 - 4, screenHeight - 9, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(-16777216);
                graphics.drawString("пропустить 5", screenWidth / 2 - 3, screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(-16777216);
                graphics.drawString("пропустить 5", screenWidth / 2 - 5, screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(textColor);
                graphics.drawString("пропустить 5", screenWidth / 2 - 4, screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            // Case 52: countdown from 180 seconds. At 50 ms frames, 1500 elapsed frames is 75 s,
            // leaving 105, shown as 1 and two-digit 45.
            case 52:
                int remaining = 180 - state.elapsedFrames * state.frameMillis / 1000;
                graphics.drawImage(state.uiImages[8], 108, 36 + topMargin, Graphics.TOP | Graphics.LEFT);
                drawSmallDigitIcon((byte) (remaining / 60), 112, 40 + topMargin);
                drawNumber(remaining % 60, 2, 124, 40 + topMargin, 1);
                // The colon between minutes and seconds is shown on even seconds only.
                if (remaining % 2 == 0) {
                    graphics.drawImage(state.colonImage, 121, 42 + topMargin, Graphics.TOP | Graphics.LEFT);
                }
                break;
            // Case 53: control hints by cmd[1]. Hint 6 takes two rows (entries 6 and 7), and hints
            // above 4 add a second line about HP.
            case 53:
                String[] hints = {"4 влево", "6 вправо", "2 вверх", "8 вниз", "5 атака", "1 спец. атака", "Двойное нажатие", "кнопки атака"};
                graphics.setColor(textColor);
                if (cmd[1] == 6) {
                    drawCenteredText(hints[6], screenWidth / 2, screenHeight / 2 - 45);
                    drawCenteredText(hints[7], screenWidth / 2, screenHeight / 2 - 20);
                } else {
                    drawCenteredText(hints[cmd[1]], screenWidth / 2, screenHeight / 2 - 20);
                }
                if (cmd[1] > 4) {
                    drawCenteredText("понижает уровень HP.", screenWidth / 2, screenHeight / 2 + 5);
                }
                break;
        }
    }

    /**
     * Draws text on a full-width black band from y - lineHeight - 5 to y + 5, with the text bottom
     * at y; with lineHeight 17 that is y - 22 to y + 5.
     */
    void drawCenteredText(String s, int x, int y) {
        graphics.setColor(0);
        graphics.fillRect(0, y - lineHeight - 5, screenWidth, lineHeight + 10);
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Player bar 106 pixels wide at full health. The shown value climbs one point per frame toward
     * the real health and drops to it at once, so healing fills gradually and damage shows
     * immediately.
     */
    void drawHealthBar() {
        graphics.setColor(11075841);
        graphics.fillRect(56, 5, 110, 13);
        if (state.shownHealth < state.hero.health) {
            state.shownHealth++;
        } else {
            state.shownHealth = state.hero.health;
        }
        graphics.setClip(58, 8, 106, 7);
        graphics.setColor(16580352);
        // Fill width is shownHealth * 106 / maxHealth for the hero's type; 50 of 100 gives 53
        // pixels.
        graphics.fillRect(58, 8, state.shownHealth * 106 / state.maxHealth[state.hero.type], 6);
        graphics.setColor(15840512);
        graphics.drawLine(58, 14, 57 + state.shownHealth * 106 / state.maxHealth[state.hero.type], 14);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(state.hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Enemy bar 79 pixels wide at full health, with the same scaling as the player bar. Health at
     * 0 or below adds a cross over the portrait.
     */
    void drawEnemyHealth(int index) {
        graphics.setColor(11075841);
        graphics.fillRect(25, screenHeight - 16, 79, 7);
        graphics.setColor(16580352);
        graphics.fillRect(25, screenHeight - 16, state.enemies[index].health * 79 / state.maxHealth[state.enemies[index].type], 6);
        graphics.setColor(15840512);
        graphics.drawLine(24, screenHeight - 10, 24 + state.enemies[index].health * 79 / state.maxHealth[state.enemies[index].type], screenHeight - 10);
        byte kind = state.enemies[index].type;
        graphics.drawImage(state.enemyHudImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        // Portraits are indexed by enemy type minus 5, so this relies on enemy types of 5 or more.
        graphics.drawImage(state.portraits[kind - 5], 4, screenHeight - 19, Graphics.TOP | Graphics.LEFT);
        if (state.enemies[index].health <= 0) {
            graphics.setColor(16711680);
            graphics.drawLine(3, screenHeight - 19, 16, (screenHeight - 19) + 15);
            graphics.drawLine(16, screenHeight - 19, 3, (screenHeight - 19) + 15);
            graphics.drawLine(4, screenHeight - 19, 17, (screenHeight - 19) + 15);
            graphics.drawLine(17, screenHeight - 19, 4, (screenHeight - 19) + 15);
        }
    }

    /**
     * Each text table here and below is indexed [area][line] for one level. Some levels have an
     * empty middle area.
     */
    String getPrisonText(int index) {
        return (new String[][]{{":система интеллекта восстанавливается. Энерго выход нормальный. Тест перемещения", ":Подтверждение уголовщины. Солдатское нападение. Опасный уровень. Уничтожение", ":подтвердите целевое желание атаковать. Уничтожение начинается", ":Рука серьезно повреждена. Не достаточно выхода для атаки. Другие части тела - OK", ":Подтвердите задачу освобождения"}, new String[0], {":Цель подтверждена. Высокий уровень уязвимости.", ":энерго цель подтверждена.  Чрезвычайно опасный. Уровень Безопасности 1 активен", ":Завершена миссия освобождения."}})[state.area][index];
    }

    String getPrisonYardText(int index) {
        return (new String[][]{{":сломалась магнитная область экрана. Запустите глобальную систему. координаты...", ":Подтвердите координату. Задача: поиск инфо о Василии. Действие начинается"}, new String[0], {":незаконно. Уничтожение", ":Подтвердите цель с намерением атаки. Destroy. Пип", ":новое устройство ускорения... Установка... Акселератор аэрозоля установлен. Функциональное испытание начинается.", ":прогоны части- хорошо. Функционирует испытание", ":ух..."}})[state.area][index];
    }

    String getCityText(int index) {
        return (new String[][]{{":поиск данных, информация о Васе... Целевой ковбой робота. Подтвердите данные в целевой базе данных", ":Целевое позиционирование начинается. Подтвердите координату"}, new String[0], {":Нацельте робота. Уничтожьте его тело. Держите устройство памяти данных. Действие начинается.", ":Опасность приближается. Приготовьтесь чтобы уничтожить цель.", ":Данные загружены. Передача данных начинается. Ища данные о Васе...", ":сбор информации. Глобальное позиционирование начинается. Подтвердите координату", ":Вася, я сломаю тебя на части!"}})[state.area][index];
    }

    String getAirfieldText(int index) {
        return (new String[][]{{":Подтвердите координаты аэропорта. Приготовьтесь. Налет начинается"}, {":Обнаружение опасностей! Имеется 3 мин. Очистите препятствия", ":Чистка закончена"}})[state.area][index];
    }

    String getCabinText(int index) {
        return (new String[][]{{":Задача посадки закончена. Приготовьтесь входа в кабину"}, {":Лет кабины закончен. Приготовьтесь чтобы управлять ей."}, {"Тревога! Управление!"}})[state.area][index];
    }

    String getHouseText(int index) {
        return (new String[][]{{":у вас есть акселератор.", ":подтвердите позицию Василия. Поиск. Действие начинается"}, {":Позиция Васи. Задача остается"}, {":цель перемещается. Замените координату. Задача остается"}})[state.area][index];
    }

    String getDungeonText(int index) {
        return (new String[][]{{":Близко к цели. Задача остается"}, {":Мощное энерго отражение. Самый высокий уровень опасности!"}, {":Солдатское нападение. Ищим информацию...опасно Высокий уровень! Уровень 1", ":система атаки активизирована. Максимальный выход для атаки. Уничтожение начинается.", ":Цель Василий появляется. Подтвердите задачу... Уничтожение начинается"}})[state.area][index];
    }

    /**
     * Picks the text table by state.level; a level outside 0..6 returns null.
     */
    String getLevelText(int index) {
        String s = null;
        switch (state.level) {
            case 0:
                s = getPrisonText(index);
                break;
            case 1:
                s = getPrisonYardText(index);
                break;
            case 2:
                s = getCityText(index);
                break;
            case 3:
                s = getAirfieldText(index);
                break;
            case 4:
                s = getCabinText(index);
                break;
            case 5:
                s = getHouseText(index);
                break;
            case 6:
                s = getDungeonText(index);
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Fills the screen with scrolling 33 by 51 tiles. Starting one tile left of the edge plus
     * bgOffset keeps the left edge covered throughout the 0..32 cycle.
     */
    void drawBackgroundTiles() {
        int tileHeight = 51;
        int tileWidth = 33;
        if (bgOffset < tileWidth - 1) {
            bgOffset++;
        } else {
            bgOffset = 0;
        }
        // 176 / 33 + 2 = 7 columns and 220 / 51 + 1 = 5 rows (255 pixels) cover the screen.
        for (int col = 0; col < screenWidth / tileWidth + 2; col++) {
            for (int row = 0; row < screenHeight / tileHeight + 1; row++) {
                graphics.drawImage(state.uiImages[7], -tileWidth + bgOffset + col * tileWidth, row * tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws wrapped text by character width, breaking at the last space or '|'. The row limit is
     * screenWidth - x - 5, so x = 2 wraps at 169; the width, height and maxChars values do not
     * affect the layout.
     */
    void drawWrappedText(String s, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        int lineStart = 0;
        int lastBreak = 0;
        int lineWidth = 1;
        int maxChars = 32;
        int lineNo = 0;
        for (int idx = 0; idx < s.length(); idx++) {
            char ch = s.charAt(idx);
            // lastBreak remembers the latest space or '|' so an overflow can break there.
            if (ch == ' ' || ch == '|') {
                lastBreak = idx;
            }
            // On overflow or a forced break, the text from lineStart up to lastBreak is drawn. idx
            // rewinds to the break, and the next row starts just after it.
            if (lineWidth > screenWidth - x - 5 || ch == '|') {
                graphics.drawSubstring(s, lineStart, lastBreak - lineStart, x, y + lineNo * lineHeight, Graphics.TOP | Graphics.LEFT);
                System.out.println(new StringBuffer().append("offset = ").append(lineStart).append("  len=").append(lastBreak - lineStart).append("  c_count").append(lineWidth).append("line = ").append(lineNo).toString());
                lineNo++;
                lineWidth = 0;
                idx = lastBreak;
                lineStart = lastBreak + 1;
            }
            // On the last character the remaining tail is drawn as a final row, unless the text
            // ends exactly on a break.
            if (lastBreak != s.length() - 1 && idx == s.length() - 1) {
                graphics.drawSubstring(s, lineStart, s.length() - lineStart, x, y + lineNo * lineHeight, Graphics.TOP | Graphics.LEFT);
                lineNo++;
            }
            if (idx == s.length() - 1) {
                lastLine = lineNo;
            }
            // Width builds up after the checks, so each character's width counts from the next
            // pass.
            lineWidth += font.charWidth(ch);
        }
    }

    /**
     * Draws one 8 by 8 digit from the digit strip. The clip opens a window ending at y and centred
     * on x, and each unit of count moves the strip 8 pixels left to show the next cell.
     */
    void drawCounterIcon(byte count, int x, int y) {
        graphics.setClip(x - 4, y - 8, 8, 8);
        graphics.drawImage(state.digitImage, x + 40 - count * 8 - 4, y, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Small digits are 6 by 9 cells; digit d is shown by shifting the strip d * 6 pixels left
     * inside the clip.
     */
    void drawSmallDigitIcon(byte digit, int x, int y) {
        graphics.setClip(x, y, 6, 9);
        graphics.drawImage(state.smallDigitImage, x - digit * 6, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws value as a fixed number of digits, least significant digit rightmost, with leading
     * zeros. The digit at pos is value % 10^(pos+1) / 10^pos, so 4071 in six digits reads 004071,
     * and higher digits beyond the count are dropped.
     */
    void drawNumber(int value, int digits, int x, int y, int mode) {
        for (int pos = 0; pos < digits; pos++) {
            if (mode == 0) {
                // Mode 0 uses 8 pixel digits on a 9 pixel pitch; other modes use small digits on a
                // 7 pixel pitch.
                drawCounterIcon((byte) (value % powerOfTen(pos + 1) / powerOfTen(pos)), x + (digits - pos - 1) * 9, y);
            } else {
                drawSmallDigitIcon((byte) (value % powerOfTen(pos + 1) / powerOfTen(pos)), x + (digits - pos - 1) * 7, y);
            }
        }
    }

    /**
     * 10 to the power exponent by repeated multiplication. An int holds results only up to
     * exponent 9.
     */
    int powerOfTen(int exponent) {
        int result = 1;
        for (int k = 0; k < exponent; k++) {
            result *= 10;
        }
        return result;
    }

    /**
     * Glyph 26 is the blank code used by name slots and draws nothing.
     */
    void drawGlyph(byte glyph, int x, int y, int anchor) {
        if (glyph != 26) {
            graphics.drawImage(state.letterImages[glyph], x, y, anchor);
        }
    }

    /**
     * Repair offer. With 1000 money or more it shows the cost (repairLevel + 1) * 1000 and a
     * pulsing preview of the health a repair would restore.
     */
    void drawRepairScreen() {
        if (pulseStep < 6) {
            pulseStep++;
        } else {
            pulseStep = 0;
        }
        drawBackgroundTiles();
        drawImageRot180(state.uiImages[5], screenWidth / 2, 105 + topMargin, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(state.uiImages[5], screenWidth / 2, 135 + topMargin, Graphics.TOP | Graphics.HCENTER);
        drawBattleStatus();
        // Below 1000 money a different image is shown and no cost or preview is drawn.
        if (state.money < 1000) {
            graphics.drawImage(state.uiImages[6], screenWidth / 2, 113 + topMargin, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawImage(state.uiImages[2], screenWidth / 2, 113 + topMargin, Graphics.TOP | Graphics.HCENTER);
            drawNumber((state.repairLevel + 1) * 1000, 4, 75, 127 + topMargin, 0);
            // Preview fill is current health plus (repairLevel + 1) fifths of max health, capped
            // at max. With max 100 and repairLevel 1 it adds 40. It reads the hero field as last
            // assigned by drawEntities or drawBattleView.
            int fill = hero.health + state.maxHealth[0] * (state.repairLevel + 1) / 5;
            if (fill > state.maxHealth[0]) {
                fill = state.maxHealth[0];
            }
            // Seven colour steps rise and fall over the pulseStep cycle.
            if (pulseStep == 0) {
                graphics.setColor(12999169);
            } else if (pulseStep == 1) {
                graphics.setColor(14458368);
            } else if (pulseStep == 2) {
                graphics.setColor(16580352);
            } else if (pulseStep == 3) {
                graphics.setColor(16580352);
            } else if (pulseStep == 4) {
                graphics.setColor(14458368);
            } else if (pulseStep == 5) {
                graphics.setColor(12999169);
            } else if (pulseStep == 6) {
                graphics.setColor(11075841);
            }
            graphics.fillRect(58, 8, fill * 106 / state.maxHealth[0], 6);
            graphics.setColor(16580352);
            graphics.fillRect(58, 8, state.shownHealth * 106 / state.maxHealth[0], 6);
            graphics.setColor(15840512);
            graphics.drawLine(58, 14, 57 + state.shownHealth * 106 / state.maxHealth[0], 14);
            graphics.drawImage(state.hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawNumber(state.lives, 2, 61, 34, 0);
        }
        graphics.setColor(textColor);
        graphics.drawString("Стоимость починки?", screenWidth / 2, 76 + topMargin, Graphics.TOP | Graphics.HCENTER);
        drawOkButton("OK");
        drawCloseButton("Уход");
    }

    /**
     * Shared status strip: health bar, six-digit money and two-digit lives.
     */
    void drawBattleStatus() {
        drawHealthBar();
        drawNumber(state.money, 6, 93, 31, 0);
        drawNumber(state.lives, 2, 61, 34, 0);
    }

    /**
     * Slot-machine bet screen: bet amount, three reels in a 29 pixel clipped band, and a result
     * indicator.
     */
    void drawBetContent() {
        drawBackgroundTiles();
        drawBattleStatus();
        drawImageRot180(state.uiImages[5], screenWidth / 2, 77 + topMargin, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(state.uiImages[5], screenWidth / 2, 107 + topMargin, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(textColor);
        graphics.drawString("Ставка", screenWidth / 2, 49 + topMargin, Graphics.TOP | Graphics.HCENTER);
        if (state.money < 1000) {
            graphics.drawImage(state.uiImages[6], screenWidth / 2, 85 + topMargin, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawImage(state.uiImages[2], screenWidth / 2, 85 + topMargin, Graphics.TOP | Graphics.HCENTER);
            // Every bet but the last uses four digits; the last uses five digits and starts 9
            // pixels further left.
            if (state.betIndex < state.betCount - 1) {
                drawNumber(state.bets[state.betIndex], 4, 78, 99 + topMargin, 0);
            } else {
                drawNumber(state.bets[state.betIndex], 5, 69, 99 + topMargin, 0);
            }
        }
        flip = !flip;
        graphics.setClip(0, 132 + topMargin, screenWidth, 29);
        for (int i = 0; i < 3; i++) {
            // Speed above 12: a random one of two blur images, drawn only on frames where flip is
            // true, with the strip position reset to 165.
            if (state.reelSpeeds[i] > 12) {
                int frame = 5 - Math.abs(state.nextRandom() % 2);
                if (flip) {
                    graphics.drawImage(state.propImages[frame], 43 + i * 44, 146 + topMargin, Graphics.VCENTER | Graphics.HCENTER);
                }
                rowY[i] = 165;
            } else {
                // Speed 1..12: the strip moves up by the speed each frame and shows three symbols
                // 30 pixels apart, from reelSymbols[i + j * 3].
                if (state.reelSpeeds[i] > 0) {
                    rowY[i] -= state.reelSpeeds[i];
                    for (int j = 2; j >= 0; j--) {
                        graphics.drawImage(state.propImages[5 - state.reelSymbols[i + j * 3]], 43 + i * 44, rowY[i] + (2 - j) * 30 + topMargin, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    continue;
                }
                // Speed 0: the reel is stopped and shows its result symbol reelSymbols[i] at the
                // centre line.
                graphics.drawImage(state.propImages[5 - state.reelSymbols[i]], 43 + i * 44, 146 + topMargin, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawTripleIcon(15);
        // For 20 frames after resultBlink is reset, the win or lose icons flash on even frames
        // over the base icons.
        if (state.resultBlink < 20) {
            if (state.resultBlink % 2 == 0) {
                if (state.won) {
                    drawTripleIcon(17);
                } else {
                    drawTripleIcon(16);
                }
            }
            state.resultBlink++;
        }
        drawOkButton("OK");
        drawCloseButton("Уход");
    }

    /**
     * Three copies of an icon 44 pixels apart, matching the reel spacing.
     */
    void drawTripleIcon(int frame) {
        graphics.drawImage(state.propImages[frame], 24, 128 + topMargin, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(state.propImages[frame], 68, 128 + topMargin, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(state.propImages[frame], 112, 128 + topMargin, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Keeps the caller's array itself, so changes the caller makes to it are seen on the next
     * frame.
     */
    public void setCounters(int[] counters) {
        this.counters = counters;
    }

    /**
     * Resets the clip first so the black fill covers the whole screen.
     */
    public void clearScreen() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Only sets the flag; run finishes its current frame before leaving the loop.
     */
    public void stop() {
        stopped = true;
    }

    public void pauseGame() {
        state.pauseGame();
    }

    protected long now() {
        return System.currentTimeMillis();
    }

    /**
     * When the canvas is hidden, the game is halted and suspended, and the screen switches to
     * state 9.
     */
    public void hideNotify() {
        state.running = false;
        state.suspend();
        // The screen is remembered only if it is not already 9, so a second hide cannot overwrite
        // the saved screen with 9.
        if (state.screenState != 9) {
            state.previousScreenState = state.screenState;
        }
        state.screenState = 9;
    }

    public void showNotify() {
    }
}
