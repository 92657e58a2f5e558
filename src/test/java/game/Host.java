package game;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts game_2 in MicroEmulator with no window, as the host does, and drives the canvas's keys. */
class Host {

    /**
     * Key codes the host sends for the arrows, fire and soft keys. Digit keys are passed as the
     * characters '0' to '9'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT1 = -6, SOFT2 = -7;

    static {
        try {
            // The host keeps its settings and file record stores under user.home.
            System.setProperty("user.home", Files.createTempDirectory("host").toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the MIDlet with record stores in memory or in files ("memory" or "file"). */
    static GameScreen start(String rms) throws Exception {
        // sLang is static and outlives a MIDlet in the same JVM; a language test changes it.
        game_2.sLang = "en";
        // With the system class loader, the test and the MIDlet share one game_2 class and its
        // sLang.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "game.game_2"});
        waitFor(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m instanceof game_2 && Display.getDisplay(m).getCurrent() instanceof GameScreen;
        });
        return (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Starts the MIDlet, cuts the splash screens short and waits for the main menu. */
    static GameScreen startAtMenu(String rms) throws Exception {
        GameScreen s = start(rms);
        // Moving the start time back 5 seconds ends the splash screens, which last at least that
        // long.
        s._begin -= 5000;
        waitFor(() -> s._mainState == GameScreen.S_MENU && s._menuState == GameScreen.M_MAIN);
        return s;
    }

    /** From the main menu, "play", then waits for the game to run. */
    static GameScreen play(GameScreen s) {
        press(s, OK);
        waitFor(() -> s._mainState == GameScreen.S_GAME && s._gameState == GameScreen.G_PLAYING);
        return s;
    }

    static void press(GameScreen s, int key) {
        s.keyPressed(key);
        // Two ticks between press and release let the game loop see the key held.
        ticks(s, 2);
        s.keyReleased(key);
        ticks(s, 2);
    }

    static void ticks(GameScreen s, int n) {
        // _cptMain counts game loop ticks; this waits for n more of them.
        int end = s._cptMain + n;
        waitFor(() -> s._cptMain >= end);
    }

    /** A falling pastille near the top of the hit zone, or -1. */
    static int pastilleInZone(GameScreen s) {
        for (int i = 0; i < GameScreen.NB_PASTILLE; i++) {
            Pastille p = s._past[i];
            // Only the top 8 pixels are accepted, so the pastille is still in the zone after the
            // ticks a key press takes.
            if (p._state == GameScreen.MOVE && p._posY >= GameScreen.ZONE_TOP && p._posY <= GameScreen.ZONE_TOP + 8) {
                return i;
            }
        }
        return -1;
    }

    /** Ends the MIDlet if a test left it running, and waits for the host to let it go. */
    static void stop(GameScreen s) {
        MIDlet m = s.midlet;
        // The context is null once the MIDlet has ended; S_EXIT makes the game loop leave.
        if (MIDletBridge.getMIDletContext(m) != null) {
            s._mainState = GameScreen.S_EXIT;
            waitFor(() -> MIDletBridge.getMIDletContext(m) == null);
        }
    }

    static void waitFor(BooleanSupplier done) {
        // After 20 seconds the test fails instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
