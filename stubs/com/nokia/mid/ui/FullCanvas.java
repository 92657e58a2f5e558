// Stand-in for the phone's Nokia UI API, which no registry serves: a plain MIDP 2.0 Canvas that
// takes the whole screen. The host (MicroEmulator) sends the key codes that the game reads.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
