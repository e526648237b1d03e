package com.opera.core;

/**
 * Holds no members. The drawables used come from elsewhere.
 */
public final class R$drawable
{
}
