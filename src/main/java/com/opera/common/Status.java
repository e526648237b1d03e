package com.opera.common;

/**
 * Status and return value helpers
 */
public class Status {
    /**
     * Negative statuses are errors; zero and positive values count as success.
     */
    static public boolean isError(int status) {
        return status < 0;
    }

    static public boolean isSuccess(int status) {
        return status >= 0;
    }
}
