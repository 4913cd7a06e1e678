package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a plain MIDP 2.0
 * Canvas switched to full-screen mode, so the game owns all 96x65 pixels.
 */
public abstract class FullCanvas extends Canvas
{

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
