/*
 * Callbacks raised as a purchase becomes pending, completes, or fails.
 */
package com.bralevio.rc.core.billing;

public interface BillingListener {

    public void onPurchasePending();

    public void onPurchaseDone();

    public void onPurchaseFailed(Consts.ResponseCode responseCode);

}
