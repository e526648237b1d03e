package com.opera.core;

/**
 * Empty. Layouts are inflated from the other package's R.
 */
public final class R$layout
{
}
