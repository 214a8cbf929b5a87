/*
 * Canvas base that enters full-screen mode on construction and always reports a fixed 116 by 64
 * size.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    @Override
    public int getWidth() {
        return 116;
    }

    @Override
    public int getHeight() {
        return 320 / 5;
    }

    protected FullCn() {
        setFullScreenMode(true);
    }
}
