package com.opera.core;

/**
 * Empty. VideoPlayer takes its resource ids from another package's R.
 */
public final class R$attr
{
}
