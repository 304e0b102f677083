// Stand-in for Stripe Android's CustomerSession (billing stand-in, not served): holds the app's EphemeralKeyProvider and
// asks it for a key when a PaymentSession starts.
package com.stripe.android;

import android.content.Context;

public class CustomerSession {
    static final String API_VERSION = "2020-03-02";
    private static CustomerSession instance;
    private final EphemeralKeyProvider keyProvider;

    private CustomerSession(EphemeralKeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }

    public static void initCustomerSession(Context context, EphemeralKeyProvider keyProvider) {
        instance = new CustomerSession(keyProvider);
    }

    public static CustomerSession getInstance() {
        if (instance == null) throw new IllegalStateException("Attempted to get instance of CustomerSession without initialization.");
        return instance;
    }

    void createEphemeralKey(EphemeralKeyUpdateListener listener) {
        keyProvider.createEphemeralKey(API_VERSION, listener);
    }
}
