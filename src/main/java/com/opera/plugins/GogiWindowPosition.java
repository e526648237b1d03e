/*
 * Plain value holder pairing two window handles with a pixel offset and two zoom values; every
 * field is public and set once by the constructor.
 */
package com.opera.plugins;

public class GogiWindowPosition {
    public long gogiWindow;
    public long breamWindow;
    public int offsetX;
    public int offsetY;
    public int breamZoom;
    public int gogiZoom;
    public GogiWindowPosition(long gogiWindow, long breamWindow, int offsetX, int offsetY, int breamZoom, int gogiZoom)
    {
        this.gogiWindow = gogiWindow;
        this.breamWindow = breamWindow;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.breamZoom = breamZoom;
        this.gogiZoom = gogiZoom;
    }
}
