package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture loaded from the game's resources and cut into framesX x framesY equal frames,
 * numbered row by row. Anchors follow the game's own convention: 16 top, 32 bottom, 4 left,
 * 8 right, 2 horizontal centre, 1 vertical centre.
 */
class Image2 {

    Image _image;
    int _frameW, _frameH, _framesX;

    Image2(String path, int framesX, int framesY, boolean unused) {
        try {
            _image = Image.createImage(path);
        } catch (Exception e) {
            // A missing picture leaves an empty 1x1 image, so that the game goes on.
            _image = Image.createImage(1, 1);
        }
        _framesX = framesX;
        // Integer division: a 50-pixel-wide sheet cut into 4 gives 12-pixel frames, and its last 2
        // columns never show.
        _frameW = _image.getWidth() / framesX;
        _frameH = _image.getHeight() / framesY;
    }

    void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(_image, anchorX(x, _image.getWidth(), anchor), anchorY(y, _image.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
    }

    void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
        int left = anchorX(x, _frameW, anchor);
        int top = anchorY(y, _frameH, anchor);
        // clipRect only narrows the current clip, so the caller's clip is saved here and restored
        // after the frame is drawn.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(left, top, _frameW, _frameH);
        // Frame 3 with framesX 2 is column 1, row 1, so the sheet is shifted one frame left and
        // one frame up.
        g.drawImage(_image, left - (frame % _framesX) * _frameW, top - (frame / _framesX) * _frameH, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    static int anchorX(int x, int w, int anchor) {
        // The centre bit wins when both 2 and 8 are set.
        if ((anchor & 2) != 0) {
            return x - w / 2;
        } else if ((anchor & 8) != 0) {
            return x - w;
        }
        return x;
    }

    static int anchorY(int y, int h, int anchor) {
        if ((anchor & 1) != 0) {
            return y - h / 2;
        } else if ((anchor & 32) != 0) {
            return y - h;
        }
        return y;
    }
}
