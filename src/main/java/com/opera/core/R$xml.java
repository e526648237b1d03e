package com.opera.core;

/**
 * Empty class with no xml resource identifiers in this package.
 */
public final class R$xml
{
}
