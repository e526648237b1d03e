package com.opera.bream;

public final class R {
    /**
     * Empty class that declares no resource ids for this package.
     */
    public static final class attr {}

    /**
     * Empty class that declares no resource ids for this package.
     */
    public static final class drawable {}

    /**
     * Empty; widget code reads ids from com.opera.browser_demo_orient_and_device.R.
     */
    public static final class id {}

    /**
     * Empty; widget code reads layouts from com.opera.browser_demo_orient_and_device.R.
     */
    public static final class layout {}

    /**
     * Empty class that declares no resource ids for this package.
     */
    public static final class string {}

    /**
     * Empty class that declares no resource ids for this package.
     */
    public static final class style {}

    /**
     * Empty class that declares no resource ids for this package.
     */
    public static final class xml {}
}
