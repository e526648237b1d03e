package com.opera.common;

/**
 * Holds no drawable resource identifiers.
 */
public final class R$drawable {
}
