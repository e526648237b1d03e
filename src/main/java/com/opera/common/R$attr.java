package com.opera.common;

/**
 * Holds no attribute resource identifiers.
 */
public final class R$attr {
}
