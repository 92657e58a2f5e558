package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's text and music. The strings of language game_2.sLang are read from /lang/<sLang>.txt
 * (UTF-8, line n is string n) and drawn in the device's monospaced font; the music plays through
 * JSR-135 players, one for each slot.
 */
class MultiOutPut {

    int _screenW, _screenH;
    int iCharSizeX;
    Font _font;
    String[] _strings;
    Player[] _players;

    // nbMusic is the number of music slots; the last argument is not used.
    MultiOutPut(int screenW, int screenH, int nbMusic, int unused) {
        _screenW = screenW;
        _screenH = screenH;
        _font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // One character's width is measured with 'm'. In a monospaced font every character shares
        // it.
        iCharSizeX = _font.charWidth('m');
        _players = new Player[nbMusic];
        Vector lines = new Vector();
        try {
            // A missing file gives a null stream, so read() throws and ends in the catch below;
            // every string then reads as "".
            InputStream is = getClass().getResourceAsStream("/lang/" + game_2.sLang + ".txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;
            // The whole file is read before decoding, so a multi-byte UTF-8 character is never
            // split.
            while ((c = is.read()) != -1) {
                bytes.write(c);
            }
            is.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            int end;
            while ((end = text.indexOf('\n', start)) != -1) {
                // trim also drops the '\r' of a CRLF line end.
                lines.addElement(text.substring(start, end).trim());
                start = end + 1;
            }
            // A last line with no newline is kept, and a final newline adds no empty string.
            if (start < text.length()) {
                lines.addElement(text.substring(start).trim());
            }
        } catch (Exception e) {
        }
        _strings = new String[lines.size()];
        lines.copyInto(_strings);
    }

    String getString(int index) {
        // An index out of range gives "" instead of throwing.
        return (index >= 0 && index < _strings.length) ? _strings[index] : "";
    }

    int getStrTradLength(int index) {
        return getString(index).length();
    }

    /**
     * Draws string index. A negative x or y counts from the right or bottom edge; with anchor 2
     * (horizontal centre) x is an offset from the screen's middle.
     */
    void print(Graphics g, int x, int y, int index, int anchor) {
        // With a width of 176, x 0 becomes 88. A negative x here is left of the middle, not
        // counted from the right edge.
        if ((anchor & 2) != 0) {
            x += _screenW / 2;
        } else if (x < 0) {
            x += _screenW;
        }
        // With a height of 208, y -2 becomes 206; with anchor 32 the text's bottom sits there.
        if (y < 0) {
            y += _screenH;
        }
        String s = getString(index);
        print(g, Image2.anchorX(x, _font.stringWidth(s), anchor), Image2.anchorY(y, _font.getHeight(), anchor), s);
    }

    // Draws s with its top-left corner at (x, y)
    void print(Graphics g, int x, int y, String s) {
        g.setFont(_font);
        g.setColor(0x000000);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void printValue(Graphics g, int x, int y, int value) {
        print(g, x, y, Integer.toString(value));
    }

    /**
     * Loads a MIDI (isMidi) or wave file into a music slot; loop makes it play on until stopped.
     * A media failure leaves the slot empty and the game silent.
     */
    void loadMidiWaveFile(String path, boolean isMidi, boolean loop, int slot) {
        try {
            Player p = Manager.createPlayer(getClass().getResourceAsStream(path), isMidi ? "audio/midi" : "audio/x-wav");
            // Realizing and prefetching now means start() does not wait for loading; the player is
            // left PREFETCHED.
            p.realize();
            p.prefetch();
            if (loop) {
                // A loop count of -1 makes the player repeat until it is stopped.
                p.setLoopCount(-1);
            }
            // A failure before this line leaves the slot as it was.
            _players[slot] = p;
        } catch (Exception e) {
        }
    }

    void startMusic(int slot) {
        try {
            // An empty slot does nothing. A slot out of range throws, and the catch takes it.
            if (_players[slot] != null) {
                _players[slot].start();
            }
        } catch (Exception e) {
        }
    }

    void stopMusic(int slot) {
        try {
            if (_players[slot] != null) {
                // stop() returns the player to PREFETCHED, so a later start() goes on from there.
                _players[slot].stop();
            }
        } catch (Exception e) {
        }
    }

    void freeMusic() {
        for (int i = 0; i < _players.length; i++) {
            if (_players[i] != null) {
                _players[i].close();
                // A freed slot stays empty until it is loaded again, so start and stop do nothing
                // on it.
                _players[i] = null;
            }
        }
    }
}
