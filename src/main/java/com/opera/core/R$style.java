package com.opera.core;

/**
 * Empty class with no style identifiers in this package.
 */
public final class R$style
{
}
