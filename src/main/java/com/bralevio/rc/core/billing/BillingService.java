/*
 * An Android service that binds to the platform billing service and carries each purchase through
 * REQUESTED, PURCHASE_PENDING and PURCHASE_CONFIRMED in a single state field. A purchase request
 * sets REQUESTED and launches the returned purchase intent. Results come back as intents to
 * handleCommand: response codes advance the state, notifications lead to purchase information
 * requests, and state-change data is verified, reported to the server and confirmed. Listeners are
 * called synchronously, in the order they were added. billingSupported stays false until the
 * connection callback checks support, so any purchase requested before then fails immediately.
 */
package com.bralevio.rc.core.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.billing.Consts.ResponseCode;
import com.bralevio.rc.core.billing.Security.VerifiedPurchase;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.server.ReportInAppPurchasingServerRequest;
import com.bralevio.rc.core.server.SynchronousServerRequestWrapper;
import com.bralevio.rc.core.ui.Notifier;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class BillingService extends Service implements BillingHandler, ServiceConnection {

    /**
     * Set by every constructor, so it refers to the most recently created object; stop clears it.
     */
    private static BillingService instance;

    /**
     * The report loops iterate this list directly, so listeners must not add or remove themselves
     * from inside a callback.
     */
    private List<BillingListener> listeners;

    /**
     * Null until onServiceConnected runs; getPurchaseInformation checks for null and skips its
     * request in that case.
     */
    private IMarketBillingService mService;

    /**
     * Null before the first purchase request; checkResponseCode then matches none of its branches.
     */
    private State state;

    private boolean bindSucceeded;

    private boolean billingSupported;
    
    public BillingService() {
    	billingSupported = false;
    	listeners = new ArrayList<BillingListener>();
        instance = this;
    }
    
    /**
     * Returns the last constructed instance, or builds one through the constructor when none
     * exists or stop has cleared it.
     */
    public static BillingService getInstance() {
        if (instance == null) {
            synchronized (BillingService.class) {
                if (instance == null) {
                	instance = new BillingService(); 
                }
            }
        }
        return instance;
    }

    public void addBillingListener(BillingListener l) {
        listeners.add(l);
    }

    public void removeBillingListener(BillingListener l) {
        listeners.remove(l);
    }

    public boolean isBillingSupported() {
        // Reads the flag of the static instance, so it returns false after stop, whichever object
        // it is called on.
        return instance!=null?instance.billingSupported:false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses client binding; the service receives work through start intents
        // and is reached through getInstance.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // The result only says whether the bind was started; the binder arrives later,
            // asynchronously, in onServiceConnected.
            bindSucceeded = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND"), this, Context.BIND_AUTO_CREATE);
            if (bindSucceeded) {
                Logger.logV("BS: Service bind successful.");
            } else {
                Logger.logE("BS: Could not bind to the MarketBillingService..");
            }
        } catch (SecurityException e) {
            Logger.logE("BS: Security exception.", e);
        }
    }

    public static void stop() {
        if (instance!=null) {
            // The static is cleared before unbinding, so getInstance no longer returns the service
            // that is stopping.
            BillingService bs = instance;
            instance = null;
            bs.unbindService(bs);
            bs.stopSelf();
        }
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.logV("BS: " + name.flattenToString() + " service connected.");
        mService = IMarketBillingService.Stub.asInterface(service);

        this.billingSupported = checkBillingSupported();
    }

    public void onServiceDisconnected(ComponentName name) {
        Logger.logV("BS: " + name.flattenToString() + " service disconnected.");
    }

    private boolean checkBillingSupported() {
        try {
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            Bundle response = mService.sendBillingRequest(request);
            int responseCode = response.getInt("RESPONSE_CODE");
            // The response code is compared with enum ordinals, so ResponseCode constants must be
            // declared in the order of the numeric codes.
            if (responseCode != ResponseCode.RESULT_OK.ordinal()) {
                Logger.logE( "BS: Billing is not supported: " + ResponseCode.values()[responseCode]);
            } else {
                return true;
            }
        } catch (RemoteException e) {
            Logger.logE("BS: Billing is not supported, probably because the android market app is not up to date.", e);
        }

        return false;
    }


    public void requestPurchase(String socialUrl) {
        // The SKU query parameter becomes the product id; for example, a URL ending "?SKU=abc"
        // requests "abc".
        String productId = Utils.getURLParam(socialUrl, "SKU");
		privateRequestPurchase(productId);
	}
    
    public void requestPurchase(org.w3c.dom.Element inAppPurchaseElement) {
        String productId = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "SKU");
    	
    	privateRequestPurchase(productId);
    }

	private void privateRequestPurchase(String productId) {
		// The state is set before the support check, so a request that fails still leaves the
		// state at REQUESTED.
		state = State.REQUESTED;

        if (!billingSupported) {
            Logger.logE("Billing is not supported!");

            reportOnPurchaseFailed(ResponseCode.RESULT_SERVICE_UNAVAILABLE);

            return;
        }

        try {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", productId);
            Logger.logE("Service: AMBS -> REQUEST_PURCHASE");
            Bundle response = mService.sendBillingRequest(request);
            PendingIntent pendingIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
            if (pendingIntent == null) {
                Logger.logE("BS: Error with requestPurchase.");

                reportOnPurchaseFailed(ResponseCode.RESULT_ERROR);

                return;
            } else {
                // The pending intent opens the purchase screen through the application; the
                // outcome arrives later as a RESPONSE_CODE intent.
                PendingIntent pi = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
                Intent intent = new Intent();
            	AppletApplication.getInstance().startIntentSender(pi.getIntentSender(), intent, 0, 0, 0);
            }
        } catch (Exception e) {
            Logger.logE("Failed requesting purchase.", e);

            // Any exception while sending the request or launching the intent reaches listeners as
            // RESULT_ERROR.
            reportOnPurchaseFailed(ResponseCode.RESULT_ERROR);
        }
	}
    
    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent is ignored, and every failure is logged rather than rethrown.
        if (intent != null) {
            try {
                handleCommand(intent, startId);
            } catch (Throwable t) {
                Logger.logE("BS: onStart failed.", t);
            }
        }
    }

    /**
     * Handle a command delivered to this service by an intent.
     *
     * @param intent
     *            the intent containing a command
     * @param startId
     *            the start id associated with the intent
     */
    public void handleCommand(Intent intent, int startId) {
        try {
            String action = intent.getAction();
            if (action == null) {
            } else if ("com.bralevio.rc.GET_PURCHASE_INFORMATION".equals(action)) {
                String notifyId = intent.getStringExtra("notification_id");
                getPurchaseInformation(startId, new String[] {
                    notifyId
                });
            } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
                String signedData = intent.getStringExtra("inapp_signed_data");
                String signature = intent.getStringExtra("inapp_signature");
                purchaseStateChanged(startId, signedData, signature);
            } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
                // A missing response_code defaults to RESULT_ERROR's ordinal, so an intent without
                // one is treated as a failure.
                long requestId = intent.getLongExtra("request_id", -1);
                int responseCodeIndex = intent.getIntExtra("response_code",
                        ResponseCode.RESULT_ERROR.ordinal());
                ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);
                checkResponseCode(requestId, responseCode);
            }
        } catch (RemoteException re) {
            Logger.logE("Failed handling message.", re);
        }
    }

    /**
     * Check the response code in a ResponseCode intent from Market and advance
     * the purchase state, notifying listeners accordingly.
     *
     * @param requestId
     *            the requestId associated with the request
     * @param responseCode
     *            the responseCode to verify
     */
    private void checkResponseCode(long requestId, ResponseCode responseCode) {
        Logger.logE("Service: checkResponseCode: " + requestId + "," + responseCode);
        // REQUESTED plus OK moves to PURCHASE_PENDING with a notification and a pending callback,
        // while REQUESTED plus failure reports it and keeps the state. PURCHASE_PENDING plus OK
        // moves to PURCHASE_CONFIRMED, while PURCHASE_PENDING plus failure shows a failure
        // notification and reports RESULT_ERROR.
        boolean succeeded = responseCode == ResponseCode.RESULT_OK;

        if (state == State.REQUESTED) {
            if (succeeded) {
                state = State.PURCHASE_PENDING;

                Notifier.showPurchasePendingNotification(this);

                reportOnPurchasePending();
            } else {
                reportOnPurchaseFailed(responseCode);
                Logger.logE("Service: User didn't attamp to buy, response code is "+responseCode+".");
            }
        } else if (state == State.PURCHASE_PENDING) {
            if (succeeded) {
                state = State.PURCHASE_CONFIRMED;
            } else {
                Notifier.showPurchaseDoneNotification(this, false);

                reportOnPurchaseFailed(ResponseCode.RESULT_ERROR);
            }
        } else if (state == State.PURCHASE_CONFIRMED) {
        	
        }
    }

    /**
     * All three report methods call listeners on the caller's thread, in the order they were
     * added.
     */
    private void reportOnPurchasePending() {
        for (BillingListener l : listeners) {
            l.onPurchasePending();
        }
    }

    private void reportOnPurchaseDone() {
        for (BillingListener l : listeners) {
            l.onPurchaseDone();
        }
    }

    private void reportOnPurchaseFailed(ResponseCode responseCode) {
        for (BillingListener l : listeners) {
            l.onPurchaseFailed(responseCode);
        }
    }

    /**
     * Confirm that we've received some notifications.
     *
     * @param notifyIds
     *            the identifiers of the notification(s) we received
     */
    private void confirmNotifications(int startId, String[] notifyIds) throws RemoteException {
        // startId is accepted but not used here.
        Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", notifyIds);
        Logger.logE("Service: AMBS -> CONFIRM_NOTIFICATIONS");
        Bundle response = mService.sendBillingRequest(request);
        logResponseCode("confirmNotifications", response);
    }

    /**
     * Request the purchase information for the given notification IDs.
     *
     * @param startId
     *            the startId for this command
     * @param notifyIds
     *            the identifiers of the notification(s) we received
     * @throws RemoteException
     */
    private void getPurchaseInformation(int startId, String[] notifyIds) throws RemoteException {
        Logger.logE("Service: got IN_APP_NOTIFY: " + Arrays.toString(notifyIds));
    	if (mService == null) {
            Logger.logW("Service is not connected, ignoring.");
    	} else {
	        // A fresh nonce goes with the request; the purchase details arrive later as a
	        // PURCHASE_STATE_CHANGED intent.
	        long nonce = Security.generateNonce();
	
	        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
	        request.putLong("NONCE", nonce);
	        request.putStringArray("NOTIFY_IDS", notifyIds);
	
	        Logger.logE("Service: AMBS -> GET_PURCHASE_INFORMATION");
	        Bundle response = mService.sendBillingRequest(request);
	
	        long requestId = response.getLong("REQUEST_ID");
	        Logger.logE("Service: GET_PURCHASE_INFORMATION returned request-id: " + requestId);
	        logResponseCode("getPurchaseInformation", response);
    	}
    }

    /**
     * This is called when we receive a PURCHASE_STATE_CHANGED intent from the
     * Market.
     *
     * @param startId
     *            the startId for this message
     * @param signedData
     *            the signed purchase data
     * @param signature
     *            the signature of the purchase data
     * @throws RemoteException
     */
    private void purchaseStateChanged(int startId, String signedData, String signature) throws RemoteException {
    	boolean succeeded = true;
    	Logger.logE("Service: purchaseStateChanged");
    	
        // A null result means verification failed: the user sees a failure notification and
        // listeners get RESULT_ERROR.
        ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
        Logger.logE("Service: purchases= "+purchases);
        
        if (purchases == null) {
            Notifier.showPurchaseDoneNotification(this, false);
            reportOnPurchaseFailed(ResponseCode.RESULT_ERROR);
        } else {
            ArrayList<String> notifyList = new ArrayList<String>();

            boolean somePurchased = false;
            boolean someFailed = false;

            // Entries without a notificationId are skipped. PURCHASED entries are reported to the
            // server synchronously, and a report that fails leaves that entry's notification
            // unconfirmed. Entries in any other state are confirmed without a report.
            for (VerifiedPurchase vp : purchases) {
                if (vp.notificationId != null) {
                    Logger.logI("BS: purchaseStateChanged: " + vp.orderId + " -> " + vp.purchaseState);

                    if (vp.purchaseState == Consts.PurchaseState.PURCHASED) {
                        somePurchased = true;

                        // Report this order
                        SynchronousServerRequestWrapper ssrw = new SynchronousServerRequestWrapper(
        						new ReportInAppPurchasingServerRequest(vp.orderId), true);

                        // A null result from the wrapper counts as a failed server report.
                        if (ssrw.call()==null) {
                        	Logger.logE("BS: ReportInAppPurchasingServerRequest failed for orderId: "+vp.orderId);
                        
                        	someFailed = true;
                        	
                        	continue;
                        }
                    }

                    notifyList.add(vp.notificationId);
                }
            }

            if (!notifyList.isEmpty()) {
                String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
                confirmNotifications(startId, notifyIds);
            }

            // Listeners hear nothing unless at least one entry was PURCHASED. For example, with
            // two purchases where one report fails, the other is still confirmed, but the user
            // sees a failure and listeners get RESULT_ERROR.
            if (somePurchased) {
                Notifier.showPurchaseDoneNotification(this, someFailed?false:succeeded);

                if (!someFailed) {
                    reportOnPurchaseDone();
                } else {
                    reportOnPurchaseFailed(ResponseCode.RESULT_ERROR);
                }
            }
        }
    }

    /**
     * Every request carries the method name, API version 1, and this app's package name.
     */
    private Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", getPackageName());
        return request;
    }

    /**
     * Resolve the response code from Market; the result is not logged.
     *
     * @param method
     *            the string name of the method sending the request
     * @param response
     *            the response bundle received from Market
     */
    private void logResponseCode(String method, Bundle response) {
        ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
    }

    /**
     * Advanced only by privateRequestPurchase and checkResponseCode.
     */
    private static enum State {
        REQUESTED, PURCHASE_PENDING, PURCHASE_CONFIRMED
    }

}
