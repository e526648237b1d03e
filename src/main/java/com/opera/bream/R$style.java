package com.opera.bream;

/**
 * Empty class that declares no resource ids for this package.
 */
public final class R$style {}
