package com.opera.core;

public final class R
{
    /**
     * Empty. VideoPlayer takes its resource ids from another package's R.
     */
    public static final class attr
    {
    }

    /**
     * Holds no members. The drawables used come from elsewhere.
     */
    public static final class drawable
    {
    }

    /**
     * Empty. View ids are read from the other package's R.
     */
    public static final class id
    {
    }

    /**
     * Empty. Layouts are inflated from the other package's R.
     */
    public static final class layout
    {
    }

    /**
     * Holds no members, so there are no string resources here.
     */
    public static final class string
    {
    }

    /**
     * Empty class with no style identifiers in this package.
     */
    public static final class style
    {
    }

    /**
     * Empty class with no xml resource identifiers in this package.
     */
    public static final class xml
    {
    }
}
