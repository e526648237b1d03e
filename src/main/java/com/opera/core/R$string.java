package com.opera.core;

/**
 * Holds no members, so there are no string resources here.
 */
public final class R$string
{
}
