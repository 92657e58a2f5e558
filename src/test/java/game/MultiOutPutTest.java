/*
 * Checks MultiOutPut alone: string lookup, where print puts ink on a white 176x208 image for
 * edge-relative and centred positions, a second language, and the player states of one music slot.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MultiOutPutTest {

    GameScreen s;

    @After
    public void stop() {
        game_2.sLang = "en";
        Host.stop(s);
    }

    // Left, top, right and bottom of what was drawn on the white screen
    int[] inked(Image screen) {
        int[] rgb = new int[176 * 208];
        screen.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        // Starts as an inverted box, so a blank image gives left greater than right.
        int[] box = {176, 208, -1, -1};
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0xffffff) {
                // Pixel i lies at column i % 176 and row i / 176.
                box[0] = Math.min(box[0], i % 176);
                box[1] = Math.min(box[1], i / 176);
                box[2] = Math.max(box[2], i % 176);
                box[3] = Math.max(box[3], i / 176);
            }
        }
        return box;
    }

    int[] printed(MultiOutPut mu, int x, int y, int index, int anchor) {
        Image screen = Image.createImage(176, 208);
        mu.print(screen.getGraphics(), x, y, index, anchor);
        return inked(screen);
    }

    @Test
    public void edgesCentringAndASecondLanguage() throws Exception {
        s = Host.start("memory");
        MultiOutPut mu = new MultiOutPut(176, 208, 1, 1);
        assertEquals("OK", mu.getString(39));
        assertEquals(2, mu.getStrTradLength(39));

        // y -2 becomes 206 and anchor 32 lifts the text by the font height, so ink ends at or
        // above row 206; glyph bearings allow a few pixels.
        int[] left = printed(mu, 2, -2, 39, 32 | 4);
        assertTrue(left[0] >= 2 && left[0] <= 4);
        assertTrue(left[3] <= 206 && left[3] >= 200);
        // x -2 becomes 174 and anchor 8 subtracts the string width, so ink ends at or left of
        // column 174.
        int[] right = printed(mu, -2, -2, 9, 32 | 8);
        assertTrue(right[2] <= 174 && right[2] >= 170);
        // Anchor 2 adds 88 and then subtracts half the width, so left plus right is near 176; y
        // stays the top edge.
        int[] centred = printed(mu, 0, 110, 6, 2);
        assertTrue(Math.abs(centred[0] + centred[2] - 176) <= 4);
        assertTrue(centred[1] >= 110 && centred[1] <= 116);

        game_2.sLang = "de";
        mu = new MultiOutPut(176, 208, 1, 1);
        // UTF-8 decoding makes ü one char, so the length is 6.
        assertEquals("Zurück", mu.getString(9));
        assertEquals(6, mu.getStrTradLength(9));
    }

    @Test
    public void musicSlotLoadStartStopAndFree() throws Exception {
        s = Host.start("memory");
        MultiOutPut mu = new MultiOutPut(176, 208, 1, 1);
        // An empty slot is skipped, so these calls do nothing.
        mu.startMusic(0);
        mu.stopMusic(0);
        mu.loadMidiWaveFile("/level/0.mid", true, true, 0);
        Player p = mu._players[0];
        // realize and prefetch leave the player PREFETCHED, and stop returns it there from
        // STARTED.
        assertEquals(Player.PREFETCHED, p.getState());
        mu.startMusic(0);
        assertEquals(Player.STARTED, p.getState());
        mu.stopMusic(0);
        assertEquals(Player.PREFETCHED, p.getState());
        mu.freeMusic();
        assertNull(mu._players[0]);
        assertEquals(Player.CLOSED, p.getState());
    }
}
