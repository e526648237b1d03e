package com.opera.common;

public final class R {
    /**
     * Holds no attribute resource identifiers.
     */
    public static final class attr {
    }

    /**
     * Holds no drawable resource identifiers.
     */
    public static final class drawable {
    }

    /**
     * Holds no view id resource identifiers.
     */
    public static final class id {
    }

    /**
     * Holds no layout resource identifiers.
     */
    public static final class layout {
    }

    /**
     * Holds no string resource identifiers.
     */
    public static final class string {
    }

    /**
     * Holds no style resource identifiers.
     */
    public static final class style {
    }

    /**
     * Holds no xml resource identifiers.
     */
    public static final class xml {
    }
}
