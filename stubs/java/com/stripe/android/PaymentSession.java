// Stand-in for Stripe Android's PaymentSession (billing stand-in, not served): fetches the customer's ephemeral key
// through the CustomerSession's provider (the app's backend), then answers the payment method selection with data
// that is never ready to charge: the billing stand-in always answers unpaid.
package com.stripe.android;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSession {
    private PaymentSessionListener listener;
    private boolean keyReceived;
    private boolean selectionRequested;

    public PaymentSession(Activity activity) {
    }

    public boolean init(final PaymentSessionListener listener) {
        this.listener = listener;
        listener.onCommunicatingStateChanged(true);
        CustomerSession.getInstance().createEphemeralKey(new EphemeralKeyUpdateListener() {
            @Override
            public void onKeyUpdate(String stripeResponseJson) {
                listener.onCommunicatingStateChanged(false);
                try {
                    new JSONObject(stripeResponseJson).getString("secret");
                } catch (JSONException e) {
                    listener.onError(0, "Invalid ephemeral key: " + e.getMessage());
                    return;
                }
                keyReceived = true;
                if (selectionRequested) reportSelection();
            }

            @Override
            public void onKeyUpdateFailure(int responseCode, String message) {
                listener.onCommunicatingStateChanged(false);
                listener.onError(responseCode, message);
            }
        });
        return true;
    }

    public void presentPaymentMethodSelection() {
        selectionRequested = true;
        if (keyReceived) reportSelection();
    }

    private void reportSelection() {
        selectionRequested = false;
        listener.onPaymentSessionDataChanged(new PaymentSessionData());
    }

    public interface PaymentSessionListener {
        void onCommunicatingStateChanged(boolean isCommunicating);
        void onError(int errorCode, String errorMessage);
        void onPaymentSessionDataChanged(PaymentSessionData data);
    }
}
