/*
 * Holds one shared SecureRandom for request nonces and the record type that a verified purchase
 * would fill.
 */
package com.bralevio.rc.core.billing;

import com.bralevio.rc.core.global.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Nonces for Market requests and verification of the purchase data Market signs.
 */
public class Security {

    /**
     * Created once, so every nonce comes from the same generator.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Fields of one verified purchase; never filled here, since verifyPurchase returns no list.
     */
    public static class VerifiedPurchase {
        public Consts.PurchaseState purchaseState;
        public String notificationId;
        public String orderId;
    }

    public static long generateNonce() {
        // Any long value, negative or zero included.
        return RANDOM.nextLong();
    }

    /**
     * Checking the signature needs the app's Market public key, and the app has none, so no
     * purchase is ever verified: this always gives null, which the caller treats as a failure.
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        Logger.logW("Security: no public key, purchase not verified.");
        return null;
    }
}
