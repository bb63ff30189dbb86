/*
 * Declares an empty public class with no members.
 */
package com.bralevio.rc.core.billing;

public class BillingServiceHandler {

}
