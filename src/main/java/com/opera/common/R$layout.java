package com.opera.common;

/**
 * Holds no layout resource identifiers.
 */
public final class R$layout {
}
