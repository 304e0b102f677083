package com.calveno.server;

/**
 * Three outcomes: verified, failed with an error, or unknown. Each one hands back the caller's
 * token.
 */
public interface AddressVerificationListener {

    /**
     * On verified.
     * @param token the token
     */
    void onVerified(Object token);

    /**
     * On verification failed.
     * @param token the token
     * @param error the error
     */
    void onVerificationFailed(Object token, Throwable error);

    /**
     * On verification unknown.
     * @param token the token
     */
    void onVerificationUnknown(Object token);
}
