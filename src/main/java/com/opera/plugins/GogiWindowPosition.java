package com.opera.plugins;

/**
 * Value holder; the constructor stores its six arguments unchanged, in field order.
 */
public class GogiWindowPosition {
    public long gogiWindow;
    public long breamWindow;
    public int offsetX;
    public int offsetY;
    public int breamZoom;
    public int gogiZoom;
    public GogiWindowPosition(long gw, long bw, int X, int Y, int b, int g)
    {
        gogiWindow = gw;
        breamWindow = bw;
        offsetX = X;
        offsetY = Y;
        breamZoom = b;
        gogiZoom = g;
    }
}
