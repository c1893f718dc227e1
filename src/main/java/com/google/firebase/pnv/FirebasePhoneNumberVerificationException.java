/*
 * Pairs a FirebaseException with a numeric error code and guarantees a non-null cause.
 */
package com.google.firebase.pnv;

import com.google.firebase.FirebaseException;

public final class FirebasePhoneNumberVerificationException extends FirebaseException {
    public static final Companion Companion = new Companion(0);
    private final int errorCode;

    public FirebasePhoneNumberVerificationException(int errorCode, String message, Throwable cause) {
        // With a null cause, a Throwable carrying FirebasePnvStatusCodes' message for the code
        // becomes the cause; for example, code 55502 gets that code's status text.
        super(message, cause == null ? new Throwable(FirebasePnvStatusCodes.INSTANCE.getMessage(errorCode)) : cause);
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    public static final class Companion {
        public Companion(int i) {
            this();
        }

        private Companion() {
        }
    }
}
