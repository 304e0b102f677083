// Stand-in for Stripe Android's PaymentSessionData (billing stand-in, not served): no payment method can be entered in
// the stand-in, so a session is never ready to charge (always unpaid).
package com.stripe.android;

public class PaymentSessionData {
    public boolean isPaymentReadyToCharge() {
        return false;
    }
}
