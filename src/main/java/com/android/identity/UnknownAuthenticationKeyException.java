package com.android.identity;

/** Raised when a credential has no matching authentication key */
public class UnknownAuthenticationKeyException extends IdentityCredentialException {

    public UnknownAuthenticationKeyException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, preserving its stack trace.
     */
    public UnknownAuthenticationKeyException(String message, Throwable cause) {
        super(message, cause);
    }

}
