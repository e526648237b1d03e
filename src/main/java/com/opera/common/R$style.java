package com.opera.common;

/**
 * Holds no style resource identifiers.
 */
public final class R$style {
}
