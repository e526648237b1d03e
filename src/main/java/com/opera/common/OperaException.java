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

    /**
     * Any non-zero code throws, and the exception carries that code.
     */
    public static void throwIfNativeError(int errorCode, String errorMessage) throws OperaException$Native {
        if (errorCode != 0) {
            throw new OperaException$Native(errorMessage, errorCode);
        }
    }

    /**
     * A false status throws with code -1, since there is no native code to report.
     */
    public static void throwIfNativeErrorBool(boolean operationStatus, String errorMessage) throws OperaException$Native {
        if (operationStatus == false) {
            throw new OperaException$Native(errorMessage, -1);
        }
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
