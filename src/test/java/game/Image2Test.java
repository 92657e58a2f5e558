/*
 * Draws a sheet of 2x2 frames onto a 20x20 mutable image, which starts white, and reads pixels
 * back to check frame choice, anchors and the clip.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Image2Test {

    GameScreen s;
    Image screen;

    @After
    public void stop() {
        Host.stop(s);
    }

    /**
     * Drops the alpha byte so that white reads as 0xffffff.
     */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // frames.png is a 4x4 sheet of 2x2 frames: 0 red, 1 green, 2 blue, 3 black
    @Test
    public void framesAnchorsAndTheCallersClip() throws Exception {
        s = Host.start("memory");
        screen = Image.createImage(20, 20);
        Graphics g = screen.getGraphics();
        Image2 sheet = new Image2("/frames.png", 2, 2, true);

        // With anchor 16|4 the frame's corner is (10,10); frame 3 sits at column 1, row 1, so the
        // clip keeps only black there.
        sheet.drawFrame(g, 10, 10, 3, 16 | 4);
        assertEquals(0x000000, pixel(10, 10));
        assertEquals(0x000000, pixel(11, 11));
        assertEquals(0xffffff, pixel(12, 10));
        assertEquals(0xffffff, pixel(10, 12));

        // Anchor 32|2 moves the corner to (3,2), where green frame 1 lands.
        sheet.drawFrame(g, 4, 4, 1, 32 | 2);
        assertEquals(0x00ff00, pixel(3, 2));
        assertEquals(0x00ff00, pixel(4, 3));
        assertEquals(0xffffff, pixel(5, 3));

        sheet.draw(g, 16, 16, 1 | 2);
        assertEquals(0xff0000, pixel(14, 14));
        assertEquals(0x000000, pixel(17, 17));

        // Anchor 8 puts the frame at x -3, fully off the image.
        sheet.drawFrame(g, -1, 18, 2, 16 | 8);
        assertEquals(0xffffff, pixel(0, 18));

        // The frame's clip is cut to the caller's 7x7 clip, which is then restored.
        g.setClip(0, 0, 7, 7);
        sheet.drawFrame(g, 6, 6, 2, 16 | 4);
        assertEquals(0x0000ff, pixel(6, 6));
        assertEquals(0xffffff, pixel(7, 7));
        assertEquals(7, g.getClipWidth());
        assertEquals(7, g.getClipHeight());
    }
}
