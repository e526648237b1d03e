package com.opera.core;

/**
 * Empty. View ids are read from the other package's R.
 */
public final class R$id
{
}
