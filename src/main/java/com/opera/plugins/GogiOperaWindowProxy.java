/*
 * Passes six zeros to GogiWindowPosition and starts hidden, with an empty untyped plugin list that
 * callers fill and toggle.
 */
package com.opera.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * One gogi window as the plugin manager sees it: its last position and zoom, whether it is shown,
 * and the plugins it holds.
 */
class GogiOperaWindowProxy extends GogiWindowPosition {
    public boolean visible = false;
    public List plugins = new ArrayList();

    GogiOperaWindowProxy() {
        super(0, 0, 0, 0, 0, 0);
    }
}
