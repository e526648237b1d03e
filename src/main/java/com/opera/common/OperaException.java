/*
 * Checked exception for platform failures, with a Native subclass that carries a numeric error
 * code from native calls. The two static helpers turn native status results into Native
 * exceptions. getErrorMessage gives the text shown to callers, and Native prefixes that text with
 * its code.
 */
package com.opera.common;

/**
 * Base class for Opera platform exceptions.
 */
public class OperaException extends Exception {

    public OperaException() {
    }

    public OperaException(Throwable e) {
        super(e);
    }

    public OperaException(String msg) {
        super(msg);
    }

    public static void throwIfNativeError(int errorCode, String errorMessage) throws Native {
        if (errorCode != 0) {
            throw new Native(errorMessage, errorCode);
        }
    }

    /**
     * A false status has no code of its own, so -1 is used.
     */
    public static void throwIfNativeErrorBool(boolean operationStatus, String errorMessage) throws Native {
        if (operationStatus == false) {
            throw new Native(errorMessage, -1);
        }
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public static class Native extends OperaException {

        private int errorCode = 0;

        public Native(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        @Override
        public final String getErrorMessage() {
            // Example: code 5 with message "open failed" gives "Native Error (5) open failed".
            return "Native Error (" + this.errorCode + ") " + getMessage();
        }
    }
}
