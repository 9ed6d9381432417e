package app.game;

import javax.microedition.lcdui.Image;

/**
 * These are callbacks for GameScreen-driven game logic; implementers must supply every method,
 * even as an empty body.
 */
public interface ActionListener {
    public void onResize();
    public void onLoad();
    public void onShow();
    public void onTick();
    public void render();
    public void update();
    /**
     * The table has five nested levels; callers must pass an array of that exact depth.
     */
    public void setTable(int[][][][][] table);
    public void setKeys(int[] keys);
    /**
     * The images are handed over together with a level number, so image sets can differ per level.
     */
    public void setImages(Image[] images, int level);
    public void reset();
    public void pause();
    public void resume();
    public void onPulse();
    public void onMusic();
    public void clear();
    public void save();
    public void load();
    public void onPending();
    public void onSelect();
    public void onFlip();
    public void start2();
    public void onBlink();
    public void init();
    public void stop();
    public void hide();
    public void show();
    public void onScroll();
    public void onFrameStart();
    public void onMenu();
    public void drawTitleIntro();
}
