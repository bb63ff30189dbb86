/*
 * Billing constants: the response codes with an int lookup that tolerates unknown codes, and the
 * purchase states.
 */
package com.bralevio.rc.core.billing;

/**
 * Market billing values. Response codes travel as ordinals, so the order is the Market's.
 */
public class Consts {

    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * An index out of range counts as RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            // Example: 3 gives RESULT_BILLING_UNAVAILABLE, while -1 or 7 (one past RESULT_ERROR)
            // give RESULT_ERROR instead of throwing.
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED
    }
}
