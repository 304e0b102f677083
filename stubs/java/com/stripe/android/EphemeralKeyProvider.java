// Stand-in for Stripe Android's EphemeralKeyProvider (billing library, not served): the app's key source for CustomerSession.
package com.stripe.android;

public interface EphemeralKeyProvider {
    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
