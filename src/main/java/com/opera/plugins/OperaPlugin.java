/*
 * Holds one plugin's geometry and state: layout code reads the public position, size and flag
 * fields, getBounds turns position and size into a rectangle, and computePluginSize derives a
 * clamped size from the original one.
 */
package com.opera.plugins;

import android.graphics.Rect;

import com.opera.common.Log;

class OperaPlugin {
    public long pluginId = 0;
    public int originalX = 0;
    public int originalY = 0;
    private int clampedWidth = 0;
    private int clampedHeight = 0;
    public int originalWidth = 0;
    public int originalHeight = 0;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public int fixedWidth = 0;
    public int fixedHeight = 0;
    public int scaleFactor = 0;
    public boolean isVisible = false;
    public boolean needsLayout = false;
    public boolean isPaused = false;
    public boolean needsFixedSize = false;
    public boolean isFullscreen = false;
    public GogiOperaWindowProxy gogiWindowProxy = null;
    public OperaPluginSurfacesManager.ChildView childView = null;

    /**
     * Right and bottom are exclusive, so x=10 with width=20 gives left 10 and right 30.
     */
    public final Rect getBounds() {
        return new Rect(x, y, x + width, y + height);
    }

    /**
     * Stores the percentage times 16, so 100 becomes 1600.
     */
    public final void setScaleFactor(int percent) {
        scaleFactor = percent * 16;
    }

    /**
     * Clamps the original size of the plugin to at most 2048 pixels per side and
     * about one megapixel in area, keeping the aspect ratio, and logs any change.
     */
    public final void computePluginSize() {
        clampedWidth = originalWidth;
        clampedHeight = originalHeight;

        // clamp the sizes
        if ((clampedWidth > 2048) || (clampedHeight > 2048)) {
            // The longer side becomes 2048 and the other keeps the ratio; 4000x1000 gives
            // 2048x512, whose area of 1048576 then passes the next check unchanged.
            if (clampedWidth > clampedHeight) {
                clampedHeight = (clampedHeight * 2048) / clampedWidth;
                clampedWidth = 2048;
            } else {
                clampedWidth = (clampedWidth * 2048) / clampedHeight;
                clampedHeight = 2048;
            }
        }
        // Both sides are at most 2048 here, so the int product cannot overflow; 3000x3000 clamps
        // first to 2048x2048, then the square root of 2048*1048576/2048 gives 1024x1024.
        if (clampedWidth * clampedHeight > (1024.f * 1024.f)) {
            int tmpWidth = clampedWidth;
            int tmpHeight = clampedHeight;
            // Neither divisor below can be zero, because their product exceeds one million.
            if (clampedWidth > clampedHeight) {
                clampedWidth = (int) (Math.sqrt(tmpWidth * 1024.f * 1024.f / tmpHeight));
                clampedHeight = (clampedWidth * tmpHeight) / tmpWidth;
            } else {
                clampedHeight = (int) (Math.sqrt(tmpHeight * 1024.f * 1024.f / tmpWidth));
                clampedWidth = (clampedHeight * tmpWidth) / tmpHeight;
            }
        }
        // Log stuff
        if (clampedWidth != originalWidth || clampedHeight != originalHeight) {
            Log.d("PluginManager", String.format(
                    "[tid=%d] computePluginSize: size changed from (%d, %d) to (%d, %d)",
                    Thread.currentThread().getId(), originalWidth, originalHeight, clampedWidth, clampedHeight));
        }
    }
}
