package com.opera.common;

/**
 * Holds no view id resource identifiers.
 */
public final class R$id {
}
