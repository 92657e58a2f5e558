/*
 * Drives one Pastille by hand: the state and speed New_Pastille gives it, the keypad column of
 * each digit, the fall, a miss past ZONE_BOTTOM and the frame counts of both explosions.
 */
package game;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PastilleTest {

    GameScreen s;

    @After
    public void stop() {
        Host.stop(s);
    }

    // The game is paused, so only these calls move the pastille.
    @Test
    public void fallMissExplosionAndFade() throws Exception {
        s = Host.play(Host.startAtMenu("memory"));
        Host.press(s, Host.SOFT1);
        // With every slot dead, New_Pastille is expected to use slot 0.
        for (int i = 0; i < GameScreen.NB_PASTILLE; i++) {
            s._past[i]._state = GameScreen.DEAD;
        }
        s.New_Pastille();
        Pastille p = s._past[0];
        assertEquals(GameScreen.INIT, p._state);
        assertEquals(s._levelSpeed[0], p._speed);

        int[] columnX = new int[10];
        for (byte value = 1; value <= 9; value++) {
            p._state = GameScreen.INIT;
            p._value = value;
            p.Update();
            columnX[value] = p._posX;
            // _posX is 101 plus 25 per column, so 101, 126 or 151, and 151 + 24 is 175.
            assertTrue(p._posX >= 100 && p._posX + 24 <= 176);
        }
        assertEquals(columnX[1], columnX[7]);
        assertEquals(columnX[2], columnX[8]);
        assertEquals(columnX[3], columnX[6]);
        assertTrue(columnX[1] < columnX[5] && columnX[5] < columnX[9]);

        assertEquals(GameScreen.MOVE, p._state);
        int y = p._posY;
        p.Update();
        assertEquals(y + p._speed, p._posY);

        // This step lands exactly on ZONE_BOTTOM, which is not past it, so the pastille still
        // moves; the next step misses.
        p._posY = GameScreen.ZONE_BOTTOM - p._speed;
        p.Update();
        assertEquals(GameScreen.MOVE, p._state);
        // A nonzero _cptStumble shows that the miss resets it.
        s._cptStumble = 4;
        p.Update();
        assertEquals(1, s._nbMissed);
        assertTrue(s._stumble);
        assertEquals(0, s._cptStumble);
        assertEquals(GameScreen.XPLODE2, p._state);
        // The seventh Update brings the count to NB_XPLODE2 and kills the pastille.
        for (int frame = 0; frame < 7; frame++) {
            assertEquals(frame, p._cptXplode);
            p.Update();
        }
        assertEquals(GameScreen.DEAD, p._state);

        p._state = GameScreen.XPLODE1;
        p._cptXplode = 0;
        for (int frame = 1; frame < 6; frame++) {
            p.Update();
            assertEquals(frame, p._cptXplode);
        }
        p.Update();
        assertEquals(GameScreen.DEAD, p._state);
    }
}
