// Stand-in for the Market billing service interface, which no registry serves: billing is unavailable.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    /** Answers every request RESULT_BILLING_UNAVAILABLE (3); a test may bind a subclass that answers otherwise. */
    class Stub extends Binder implements IMarketBillingService {
        public static IMarketBillingService asInterface(IBinder service) {
            // Null or remote binders give a local Stub here; generated AIDL code returns null or a
            // proxy.
            return service instanceof Stub ? (Stub) service : new Stub();
        }

        public Bundle sendBillingRequest(Bundle request) throws RemoteException {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 3);
            return response;
        }
    }
}
