/*
 * A contract for in-app purchasing: listener registration, a support check, and purchase requests
 * made by URL or by XML element.
 */
package com.bralevio.rc.core.billing;

import org.w3c.dom.Element;

public interface BillingHandler {

    public void addBillingListener(BillingListener l);

    public void removeBillingListener(BillingListener l);

    public boolean isBillingSupported();

    public void requestPurchase(String socialUrl);

    public void requestPurchase(Element inAppPurchaseElement);

}
