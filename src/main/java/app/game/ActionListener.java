/*
 * Defines the callbacks that game logic uses to ask its host to draw each screen, menu, title and
 * story page. It also hands over loaded images and counter values, renders background data and
 * requests a stop.
 */
package app.game;

import javax.microedition.lcdui.Image;

public interface ActionListener {
    public void showHelpScreen();
    public void drawLoadingBar();
    public void drawCreditsScreen();
    public void drawBattleFrame();
    public void showAboutScreen();
    public void drawContinueScreen();
    /**
     * Takes a five-level nested int array, whose layout is decided by the caller.
     */
    public void renderBackground(int[][][][][] table);
    public void setCounters(int[] counters);
    /**
     * Receives an image array together with the level number it belongs to.
     */
    public void setImages(Image[] images, int level);
    public void drawArmChoiceScreen();
    public void drawTitleMenu();
    public void drawGameCompleteScreen();
    public void showSettingsScreen();
    public void drawMusicPrompt();
    public void drawLevelTitle();
    public void drawVictoryScreen();
    public void showRepairScreen();
    public void drawAreaTitle();
    public void drawWeaponScreen();
    public void showBetScreen();
    public void drawClosedCurtains();
    public void drawHighScores();
    public void showIntroStory();
    public void stop();
    public void showPauseScreen();
    public void clearScreen();
    public void showEndingStory();
    public void drawBattleView();
    public void showGameMenu();
    public void drawTitleIntro();
}
