package com.opera.common;

/**
 * Holds no xml resource identifiers.
 */
public final class R$xml {
}
