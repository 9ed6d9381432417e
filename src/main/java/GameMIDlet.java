/*
 * Creates a full-screen GameScreen tied to this MIDlet and shows it during construction, so the
 * start and pause hooks do nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    GameScreen screen = new GameScreen(this);

    public GameMIDlet() {
        screen.setFullScreenMode(true);
        Display display = Display.getDisplay(this);
        display.setCurrent(screen);
    }

    public void startApp() {}
    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {
        // Pauses the game before telling the platform the MIDlet is gone.
        screen.pauseGame();
        notifyDestroyed();
    }
}
