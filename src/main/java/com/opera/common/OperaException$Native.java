package com.opera.common;

public class OperaException$Native extends OperaException {

        private int errorCode = 0;

        public OperaException$Native(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        /**
         * Puts the code before the message; code 5 with message "x" gives "Native Error (5) x".
         */
        @Override
        public final String getErrorMessage() {
            return "Native Error (" + this.errorCode + ") " + getMessage();
        }
    }
