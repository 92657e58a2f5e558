package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: it shows the game's canvas, which runs its own loop.
 */
public class game_2 extends MIDlet {

    // Language of the texts that MultiOutPut loads; the language screen changes it.
    static String sLang = "en";
    GameScreen _screen;

    // startApp runs again when the host resumes the MIDlet, so the canvas is made only once.
    protected void startApp() {
        if (_screen == null) {
            _screen = new GameScreen(this);
        }
        // The canvas is set current on every start, so it is shown again after a resume.
        Display.getDisplay(this).setCurrent(_screen);
    }

    protected void pauseApp() {
    }

    // GameScreen calls this directly when it leaves, so it declares no checked exception.
    protected void destroyApp(boolean unconditional) {
        // This tells the host that the MIDlet has ended.
        notifyDestroyed();
    }
}
