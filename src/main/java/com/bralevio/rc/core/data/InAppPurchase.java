/*
 * Wraps one purchase described by an XML element, whose message and URL children are read into
 * fields at construction. purchase works on a new thread. If billing is unsupported, it shows the
 * alternative message, with an optional button that opens the alternative URL, or else opens that
 * URL in a browser. If billing is supported, it shows a blocking pre-message popup whose OK
 * command calls onClick. onClick registers this object as billing listener, requests the purchase
 * with the original element and closes the popup. The result callbacks unregister and then show
 * the post message, or the error message or URL; a user cancellation shows nothing.
 */
package com.bralevio.rc.core.data;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.bralevio.rc.core.billing.BillingHandler;
import com.bralevio.rc.core.billing.BillingListener;
import com.bralevio.rc.core.billing.BillingService;
import com.bralevio.rc.core.billing.Consts;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupCommand;
import com.bralevio.rc.core.utils.popup.PopupManager;

import org.w3c.dom.Element;

/**
 * This class represents a single In-App Purchase.
 * Once the purchase() method is invoked, the configured messages are shown, and the purchase is executed.
 */
public class InAppPurchase implements View.OnClickListener, BillingListener{

    /**
     * Kept whole because requestPurchase receives the element itself, not the parsed fields.
     */
    private Element inAppPurchaseElement;
    private String _preMessage;
    private String _postMessage;
    private String _altMessage;
    private String _errMessage;
    private String _altUrl;
    private String _errUrl;
    private String _id;
    private String _name;
    private String _metadata;
    private String _appName;
    private BillingHandler billingHandler;

    public InAppPurchase(Element inAppPurchaseElement) {
        this.inAppPurchaseElement = inAppPurchaseElement;
        // Later checks use TextUtils.isEmpty, which treats a null and an empty value the same, so
        // an absent child and an empty one both count as not configured.
        _preMessage = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "PreMessage");
        _postMessage = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "PostMessage");
        _altMessage = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "AltMessage");
        _errMessage = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "ErrMessage");
        _altUrl = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "AltUrl");
        _errUrl = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "ErrUrl");
        _id = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "ID");
        _name = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "Name");
        _metadata = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "Metadata");
        _appName = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "AppName");
        // Every instance gets the same BillingService singleton as its handler.
        billingHandler = createBillingHandler();
    }

    public static BillingHandler createBillingHandler() {
        return BillingService.getInstance();
    }

    public static  boolean isBillingSupported() {
        return BillingService.getInstance().isBillingSupported();
    }

    /** Shows the configured messages and starts the purchase, or the alternative when billing is not supported */
    public void purchase() {
        // The work runs on a new thread, so the caller returns at once, including when the
        // blocking popup below is opened.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!billingHandler.isBillingSupported()) {
                    // A configured alternative message takes precedence over opening the
                    // alternative URL directly.
                    if (!TextUtils.isEmpty(_altMessage)) {
                        Popup popup = new Popup();
                        popup.id = PopupManager.IN_APP_POPUP_ID;
                        popup.message = _altMessage;
                        if (!TextUtils.isEmpty(_altUrl)) {
                            popup.commands = new PopupCommand[2];
                            // The OK command opens the alternative URL after
                            // Utils.appendParmsToUrl adds its parameters; the second command only
                            // dismisses.
                            popup.commands[0] = new PopupCommand("::BUTTON_OK", "url", Utils.appendParmsToUrl(_altUrl), null);
                            popup.commands[1] = PopupCommand.DISMISS_COMMAND;
                        } else {
                            popup.commands = PopupCommand.ONLY_DISMISS_COMMAND_ARRAY;
                        }
                        PopupManager.getInstance().openPopup(popup);
                    } else if (!TextUtils.isEmpty(_altUrl)) {
                        //open the url in browser if the alt message not defined
                        if (PopupManager.getInstance().getCurrentActivity() != null) {
                            try {
                                // The literal action string is the standard Android view action;
                                // any failure to start the activity, such as no app to handle the
                                // URL, is swallowed.
                                Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(_altUrl));
                                PopupManager.getInstance().getCurrentActivity().startActivity(browserIntent);
                            } catch (Exception e) {
                                // no browser for opening this alternate url
                            }
                        }
                    }
                } else {

                    if (!TextUtils.isEmpty(_preMessage)) {
                        Popup popup = new Popup();
                        popup.id = PopupManager.IN_APP_POPUP_ID;
                        popup.message = _preMessage;
                        popup.commands = new PopupCommand[2];
                        // Passes this instance as the command's handler, which is how the OK
                        // button reaches onClick and starts the purchase.
                        popup.commands[0] = new PopupCommand("::BUTTON_OK", "runnable", null, InAppPurchase.this);
                        popup.commands[1] = PopupCommand.DISMISS_COMMAND;

                        PopupManager.getInstance().openBlockingPopup(popup);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        //in this case we wait for the user to answer the pre message popup with OK
        //therefore dismiss the popup
        billingHandler.addBillingListener(this);
        // The listener is registered before the request, so a result delivered during
        // requestPurchase is not missed.
        billingHandler.requestPurchase(inAppPurchaseElement);
        PopupManager.getInstance().closePopup(PopupManager.IN_APP_POPUP_ID);
    }

    @Override
    public void onPurchasePending() {

    }

    @Override
    public void onPurchaseDone() {
        // Both result callbacks unregister, so this instance handles only one outcome per onClick.
        billingHandler.removeBillingListener(this);
        if (!TextUtils.isEmpty(_postMessage)){
            Popup popup = new Popup();
            popup.id = PopupManager.IN_APP_POPUP_ID;
            popup.message = _postMessage;

            // No commands are set on the post-message popup.
            PopupManager.getInstance().openPopup(popup);
        }
    }

    @Override
    public void onPurchaseFailed(Consts.ResponseCode responseCode) {
        billingHandler.removeBillingListener(this);
        // A user cancellation ends here silently; every other response code goes on to the error
        // message or error URL.
        if (responseCode != Consts.ResponseCode.RESULT_USER_CANCELED) {
            //user did not cancel the purchase
            //check if an error message is defined

            if (!TextUtils.isEmpty(_errMessage)) {
                Popup popup = new Popup();
                popup.id = PopupManager.IN_APP_POPUP_ID;
                popup.message = _errMessage;
                if (!TextUtils.isEmpty(_errUrl)) {
                    // With an error URL, the single OK command opens it with parameters appended
                    // by Utils.appendParmsToUrl.
                    popup.commands = new PopupCommand[1];
                    popup.commands[0] = new PopupCommand("::BUTTON_OK", "url", Utils.appendParmsToUrl(_errUrl), null);
                }

                PopupManager.getInstance().openPopup(popup);
            } else if (!TextUtils.isEmpty(_errUrl) && PopupManager.getInstance().getCurrentActivity() != null) {
                //open the error url in browser if the error message not defined
                try {
                    Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(_errUrl));
                    PopupManager.getInstance().getCurrentActivity().startActivity(browserIntent);
                } catch (Exception e) {
                    // no browser for opening this error url
                }
            }
        }
    }
}
