package com.android.identity;

/** Base class of the checked failures of this package. */
public class IdentityCredentialException extends Exception {

    public IdentityCredentialException(String message) {
        super(message);
    }

    public IdentityCredentialException(String message, Throwable cause) {
        super(message, cause);
    }
}
