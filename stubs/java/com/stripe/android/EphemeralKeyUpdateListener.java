// Stand-in for Stripe Android's EphemeralKeyUpdateListener (billing library, not served): receives the ephemeral key
// JSON the app's backend returns.
package com.stripe.android;

public interface EphemeralKeyUpdateListener {
    void onKeyUpdate(String stripeResponseJson);
    void onKeyUpdateFailure(int responseCode, String message);
}
