/*
 * Plays the running game by key presses and by setting its state directly, then waits on the
 * game's own ticks for the outcome: a hit, losing, the mega combo, level changes and the wrap
 * after level eleven, the pause menu, and music that follows _isMusic.
 */
package game;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlayTest {

    GameScreen s;

    @After
    public void stop() {
        Host.stop(s);
    }

    int musicState() {
        return s.mu._players[0].getState();
    }

    @Test
    public void theMatchingDigitInTheZoneExplodesThePastille() throws Exception {
        s = Host.play(Host.startAtMenu("memory"));
        // A pastille within eight pixels below ZONE_TOP is in the hit zone, so pressing its digit
        // scores.
        Host.waitFor(() -> Host.pastilleInZone(s) >= 0);
        Pastille p = s._past[Host.pastilleInZone(s)];
        // Digit keys report their character codes, so '0' + value is that digit's key.
        Host.press(s, '0' + p._value);
        assertTrue(p._state == GameScreen.XPLODE1 || p._state == GameScreen.DEAD);
        assertEquals(s._scorePlus[0], s._score);
        assertEquals(GameScreen.JAUGE_DIFF, s._jauge);
        assertTrue(s._anim >= GameScreen.DANCE_1 && s._anim <= GameScreen.DANCE_4);
    }

    @Test
    public void fifteenMissesEndTheGameAndOkReturnsToTheMenu() throws Exception {
        s = Host.play(Host.startAtMenu("memory"));
        // The next miss makes 15, which the test expects to end the game.
        s._nbMissed = 14;
        Host.waitFor(() -> s._gameState == GameScreen.G_LOSE);
        assertEquals(15, s._nbMissed);
        Host.press(s, Host.OK);
        Host.waitFor(() -> s._mainState == GameScreen.S_MENU);
        assertEquals(GameScreen.M_MAIN, s._menuState);
        // Leaving for the menu frees the music slot.
        assertNull(s.mu._players[0]);
    }

    @Test
    public void megaComboClearsThePastillesForDoublePointsThenPlayGoesOn() throws Exception {
        s = Host.play(Host.startAtMenu("memory"));
        // Ten short of JAUGE_MAX, the gauge is expected to let the 0 key start the mega combo.
        s._jauge = GameScreen.JAUGE_MAX - 10;
        // Waits until a pastille falls, so the combo has at least one to clear.
        Host.waitFor(() -> s._past[0]._state == GameScreen.MOVE);
        Host.press(s, '0');
        assertEquals(GameScreen.G_MEGA_COMBO, s._gameState);
        int cleared = 0;
        for (int i = 0; i < GameScreen.NB_PASTILLE; i++) {
            assertTrue(s._past[i]._state != GameScreen.MOVE);
            if (s._past[i]._state == GameScreen.XPLODE1) {
                cleared++;
            }
        }
        assertTrue(cleared > 0);
        // Each cleared pastille scores twice _scorePlus[0]; three cleared give 6 × _scorePlus[0].
        assertEquals(cleared * 2 * s._scorePlus[0], s._score);
        assertEquals(0, s._jauge);
        Host.waitFor(() -> s._gameState == GameScreen.G_PLAYING);
        assertEquals(GameScreen.DANCE_BASE, s._anim);
    }

    @Test
    public void fourHundredPointsChangeLevelWithItsSpeedAndMusic() throws Exception {
        s = Host.play(Host.startAtMenu("memory"));
        // Kept to see that the level change loads a new background object.
        Image2 oldBackground = s._img[GameScreen.BG];
        s._score = GameScreen.SCORE_MAX;
        Host.waitFor(() -> s._gameState == GameScreen.G_CHANGE_LEVEL);
        Host.waitFor(() -> s._gameState == GameScreen.G_PLAYING);
        assertEquals(1, s._level);
        assertTrue(s._img[GameScreen.BG] != oldBackground);
        assertEquals(Player.STARTED, musicState());
        Host.waitFor(() -> s._past[0]._state == GameScreen.MOVE);
        assertEquals(s._levelSpeed[1], s._past[0]._speed);
    }

    @Test
    public void afterLevelElevenPlayGoesOnAtLevelZeroWithTheScoreKept() throws Exception {
        s = Host.play(Host.startAtMenu("memory"));
        // Waiting for level 6 first makes sure the later level 0 follows the wrap after 11, not
        // the start.
        s._score = GameScreen.SCORE_MAX * 12;
        Host.waitFor(() -> s._level == 6);
        Host.waitFor(() -> s._level == 11);
        Host.waitFor(() -> s._level == 0 && s._gameState == GameScreen.G_PLAYING);
        // Three more ticks with the score still high must not start another level change.
        Host.ticks(s, 3);
        assertEquals(GameScreen.G_PLAYING, s._gameState);
        assertEquals(0, s._cptLevel);
        assertEquals(GameScreen.SCORE_MAX * 12, s._score);
    }

    @Test
    public void pauseResumesTogglesMusicAndQuitsToTheHighScoreEntry() throws Exception {
        s = Host.play(Host.startAtMenu("memory"));
        assertEquals(Player.STARTED, musicState());
        // Pausing stops the level music, leaving it PREFETCHED.
        Host.press(s, Host.SOFT1);
        assertEquals(GameScreen.G_PAUSE, s._gameState);
        assertEquals(Player.PREFETCHED, musicState());
        // In the pause menu UP then OK toggles _isMusic, and DOWN then OK resumes with the music
        // still stopped.
        Host.press(s, Host.UP);
        Host.press(s, Host.OK);
        assertEquals(1, s._isMusic);
        Host.press(s, Host.DOWN);
        Host.press(s, Host.OK);
        assertEquals(GameScreen.G_PLAYING, s._gameState);
        assertEquals(Player.PREFETCHED, musicState());
        Host.press(s, Host.SOFT1);
        // A score of 60 is expected to reach name entry after quitting.
        s._score = 60;
        Host.press(s, Host.DOWN);
        Host.press(s, Host.OK);
        Host.waitFor(() -> s._mainState == GameScreen.S_MENU);
        assertEquals(GameScreen.M_ENTER_SCORE, s._menuState);
    }

    @Test
    public void levelMusicPlaysOnlyWhileMusicIsOn() throws Exception {
        s = Host.startAtMenu("memory");
        // Three UP presses wrap the cursor from 0 through 5 and 4 to 3, the options item; OK opens
        // it and OK again sets _isMusic to 1.
        Host.press(s, Host.UP);
        Host.press(s, Host.UP);
        Host.press(s, Host.UP);
        Host.press(s, Host.OK);
        Host.press(s, Host.OK);
        assertEquals(1, s._isMusic);
        Host.press(s, Host.SOFT2);
        Host.play(s);
        assertEquals(Player.PREFETCHED, musicState());
    }
}
