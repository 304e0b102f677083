/*
 * Shows the monthly price and, on each Subscribe tap, opens Stripe's payment-method selection for
 * the current user. The tap first sets up the customer session with BCSEphemeralKeyProvider. It
 * then builds a new PaymentSession whose listener drives the progress bar and the status line.
 */
package com.calveno;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calveno.util.BCSEphemeralKeyProvider;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionData;

/**
 * Subscription checkout. The Stripe customer is this user (BCSEphemeralKeyProvider sends user_id to
 * url.setupstripe). A completed payment shows up as a subscription in the database, which the
 * scanner tab watches; this screen only reports a payment that was not completed.
 */
public final class StripeCheckoutActivity extends Activity {
    static final String TAG = "StripeCheckout";
    /**
     * Replaced on each tap, so only the latest session is referenced.
     */
    PaymentSession paymentSession;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.stripe_checkout_layout);

        final ProgressBar progress = findViewById(R.id.progressCheckout);
        final TextView tvStatus = findViewById(R.id.tvStatus);
        TextView tvPlan = findViewById(R.id.tvPlan);
        // The price is shown as the price_per_month preference holds it, with no formatting.
        tvPlan.setText("BCS ID Scanner monthly plan: $" + BCS_App.getPreferences(Constants.price_per_month) + " per month");

        findViewById(R.id.buttonSubscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the message left by an earlier attempt.
                tvStatus.setText("");
                // The customer session must exist before the PaymentSession is built, because the
                // payment session reads it.
                CustomerSession.initCustomerSession(StripeCheckoutActivity.this, new BCSEphemeralKeyProvider());
                paymentSession = new PaymentSession(StripeCheckoutActivity.this);
                paymentSession.init(new PaymentSession.PaymentSessionListener() {
                    @Override
                    public void onCommunicatingStateChanged(boolean isCommunicating) {
                        progress.setVisibility(isCommunicating ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        tvStatus.setText("Payment error: " + errorMessage);
                    }

                    @Override
                    public void onPaymentSessionDataChanged(PaymentSessionData data) {
                        // Only the not-ready case is reported. A session that is ready to charge
                        // leaves the status line empty.
                        if (!data.isPaymentReadyToCharge()) {
                            tvStatus.setText("The payment was not completed.");
                        }
                    }
                });
                // Opens Stripe's own screen to pick or add a card. The outcome comes back through
                // the listener above.
                paymentSession.presentPaymentMethodSelection();
            }
        });
    }
}
