/*
 * Drives the menus by key presses on a running MIDlet: the help, credits and scores pages, the
 * music and language options, name entry after a high score, and the record store that exit writes
 * and the next start reads. Each Host.press waits two ticks after press and after release, so
 * assertions see the result.
 */
package game;

import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MenuTest {

    GameScreen s;

    @After
    public void stop() {
        Host.stop(s);
    }

    /**
     * Steps the cursor down to item, then confirms it.
     */
    void select(int item) {
        while (s._curs != item) {
            Host.press(s, Host.DOWN);
        }
        Host.press(s, Host.OK);
    }

    // "exit" ends the game loop, so no tick follows the key
    void exit() {
        while (s._curs != 5) {
            Host.press(s, Host.DOWN);
        }
        s.keyPressed(Host.OK);
        // Waits until the host no longer holds a context for the MIDlet, which shows that it has
        // ended.
        Host.waitFor(() -> MIDletBridge.getMIDletContext(s.midlet) == null);
    }

    byte[] record() throws Exception {
        // Passing false creates no store, so this throws if the game never saved; only record 1 is
        // read.
        RecordStore r = RecordStore.openRecordStore("KawaiRecord", false);
        byte[] b = r.getRecord(1);
        r.closeRecordStore();
        return b;
    }

    @Test
    public void helpCreditsAndScoresPagesReturnToTheMenu() throws Exception {
        s = Host.startAtMenu("memory");
        select(1);
        assertEquals(GameScreen.M_HELP, s._menuState);
        // Each OK turns one help page, from 1 to 3; the fourth OK leaves help.
        for (int page = 1; page <= 3; page++) {
            Host.press(s, Host.OK);
            assertEquals(page, s._help);
        }
        Host.press(s, Host.OK);
        assertEquals(GameScreen.M_MAIN, s._menuState);
        select(1);
        Host.press(s, Host.SOFT2);
        assertEquals(GameScreen.M_MAIN, s._menuState);
        select(4);
        assertEquals(GameScreen.M_CREDITS, s._menuState);
        Host.press(s, Host.OK);
        assertEquals(1, s._credit);
        Host.press(s, Host.OK);
        assertEquals(GameScreen.M_MAIN, s._menuState);
        select(2);
        assertEquals(GameScreen.M_SCORES, s._menuState);
        Host.press(s, Host.SOFT2);
        assertEquals(GameScreen.M_MAIN, s._menuState);
    }

    @Test
    public void optionsToggleMusicAndPickALanguageForEveryText() throws Exception {
        s = Host.startAtMenu("memory");
        select(3);
        // OK on the first options item toggles music, setting _isMusic to 1.
        Host.press(s, Host.OK);
        assertEquals(1, s._isMusic);
        Host.press(s, Host.DOWN);
        Host.press(s, Host.OK);
        assertEquals(GameScreen.M_LANGUAGE, s._menuState);
        Host.press(s, Host.RIGHT);
        // MIDP digit key codes equal their characters, so '8' is KEY_NUM8.
        Host.press(s, '8');
        assertEquals(4, s._language);
        Host.press(s, Host.OK);
        // String 0 now comes from /lang/it.txt; Host.start sets sLang back to "en" for the next
        // test.
        assertEquals("it", game_2.sLang);
        assertEquals(GameScreen.M_MAIN, s._menuState);
        assertEquals("Gioca", s.mu.getString(0));
    }

    @Test
    public void aHighScoreEntersANameThatIsSavedInTheAscendingTable() throws Exception {
        s = Host.play(Host.startAtMenu("memory"));
        s._score = 120;
        // SOFT1 pauses, and DOWN then OK in the pause menu quits; a score of 120 leads to name
        // entry.
        Host.press(s, Host.SOFT1);
        Host.press(s, Host.DOWN);
        Host.press(s, Host.OK);
        Host.waitFor(() -> s._menuState == GameScreen.M_ENTER_SCORE);
        // DOWN on the first letter and UP on the second, each confirmed, then OK on the third,
        // give the name bza saved at byte 23.
        Host.press(s, Host.DOWN);
        Host.press(s, Host.OK);
        Host.press(s, Host.UP);
        Host.press(s, Host.OK);
        Host.press(s, Host.OK);
        assertEquals(GameScreen.M_SCORES, s._menuState);
        // 120 goes second, keeping the table ascending.
        assertArrayEquals(new int[] {100, 120, 150, 200, 250}, s._highScores);
        byte[] b = record();
        assertArrayEquals(new byte[] {0, 1, 2, 0}, new byte[] {b[4], b[5], b[6], b[7]});
        assertEquals("bza", new String(b, 23, 3, "US-ASCII"));
    }

    @Test
    public void exitSavesTheRecordsAndEndsTheMidletCleanly() throws Exception {
        s = Host.startAtMenu("memory");
        select(3);
        Host.press(s, Host.OK);
        Host.press(s, Host.SOFT2);
        List<Throwable> errors = new Vector<>();
        // Collects every throwable that MicroEmulator logs during exit; the list must stay empty.
        LoggerAppender appender = event -> {
            if (event.getThrowable() != null) {
                errors.add(event.getThrowable());
            }
        };
        Logger.addAppender(appender);
        exit();
        Logger.removeAppender(appender);
        assertEquals("[]", errors.toString());
        assertNull(s.mu);
        // The options toggle set _isMusic to 1, and byte 35 of the saved record is expected to be
        // 1.
        assertEquals(1, record()[35]);
    }

    @Test
    public void recordsAreReadBackAtTheNextStart() throws Exception {
        // File record stores live under the temporary user.home that Host sets, so they outlast
        // the restart below.
        s = Host.startAtMenu("file");
        s._highScores[4] = 999;
        s._names[12] = 'k';
        s._isMusic = 1;
        exit();
        // The values are checked before the menu appears, so they are read back at startup.
        s = Host.start("file");
        assertEquals(999, s._highScores[4]);
        assertEquals('k', s._names[12]);
        assertEquals(1, s._isMusic);
    }
}
