package com.opera.common;

/**
 * Holds no string resource identifiers.
 */
public final class R$string {
}
