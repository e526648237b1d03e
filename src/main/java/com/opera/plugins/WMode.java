package com.opera.plugins;

/**
 * Four window modes; their declaration order fixes ordinals 0 to 3.
 */
enum WMode {
    NO_FLASH, WINDOW, OPAQUE, TRANSPARENT,
}
