/*
 * Checks the start: splash screens for at least five seconds, then the main menu, whose cursor the
 * keys move.
 */
package game;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

    GameScreen s;

    @After
    public void stop() {
        Host.stop(s);
    }

    @Test
    public void splashScreensThenMainMenuWhoseCursorMoves() throws Exception {
        s = Host.start("memory");
        assertEquals(GameScreen.S_INTRO, s._mainState);
        Host.waitFor(() -> s._mainState == GameScreen.S_MENU);
        assertTrue(System.currentTimeMillis() - s._begin >= 5000);
        assertEquals(GameScreen.M_MAIN, s._menuState);
        Host.press(s, Host.DOWN);
        assertEquals(1, s._curs);
        // The 2 key moves the cursor up, and UP from item 0 wraps to item 5.
        Host.press(s, '2');
        assertEquals(0, s._curs);
        Host.press(s, Host.UP);
        assertEquals(5, s._curs);
    }
}
