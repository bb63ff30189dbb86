/*
 * Runs the app's settings pane. It binds the auto-play, Wi-Fi-only and push checkboxes, the
 * sleep-timer switch, the email field, the upgrade purchase row and the sign-out row to the User,
 * PushManager, AutoSleepManager, billing and RdioManager singletons. initUI finds the views, wires
 * their listeners and registers for push state. resumeUI copies the stored state into the widgets
 * and starts the sleep-timer refresh. onPause detaches listeners and sets _paused, and onDestroy
 * drops the views. Email changes are asynchronous: updateEmail locks the field, and the User
 * callbacks funnel through onUpdateEmailReply, which posts the result back onto the views.
 */
package com.bralevio.rc;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.billing.BillingHandler;
import com.bralevio.rc.core.billing.BillingListener;
import com.bralevio.rc.core.billing.Consts;
import com.bralevio.rc.core.data.InAppPurchase;
import com.bralevio.rc.core.global.CBCAnalytics;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.utils.AutoSleepManager;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupManager;
import com.bralevio.rc.core.utils.popup.TopButtonsManager;
import com.bralevio.rc.push.PushManager;
import com.bralevio.rc.rdio.RdioManager;
import com.bralevio.rc.utils.NobexUtils;
import com.bralevio.rc.utils.SwitchButton;

/**
 * Acts as its own listener for email results, billing results, the sleep switch and push
 * registration state. The push listener is added in initUI and removed in onDestroy. The billing
 * listener is removed in onPause and in both purchase-result callbacks.
 */
public class OptionsPane extends LargePane implements User.EmailAddressChangeListener, BillingListener, SwitchButton.Listener, PushManager.OnRegStateChangeListener {

    private TextView _upgradeText;
    /**
     * True from the moment updateEmail sends a request until onUpdateEmailReply runs. While it is
     * true, resumeUI leaves the disabled box and button alone, so the stored address does not
     * overwrite the pending input.
     */
    private boolean _updatingEmail;
    /**
     * The address last known to be stored. It is set in resumeUI and on a successful change, and
     * updateEmail compares the trimmed input against it to skip unchanged requests.
     */
    private String _currentEmailAddress;
    /**
     * Status text kept across pauses so resumeUI can show it again. onUpdateEmailReply turns an
     * empty reply into a single space, and onDrawerClosed resets it to one.
     */
    private String _emailMessage = " ";
    private TextView _sleepTimerTime;
    private Button _sleepTimerSetButton;
    private SwitchButton _sleepTimerSwitch;
    private CheckBox _autoPlay;
    private CheckBox _wifiOnly;
    private CheckBox _pushAllowed;
    private TextView _pushStatus;
    private TextView _customerId;
    private EditText _emailBox;
    private TextView _emailMsgView;
    private Button _emailButton;
    private View _upgradeSeparator;
    private ViewGroup _upgradeLayout;
    private Button _upgradeButton;
    private View _rdioSignoutSeparator;
    private ViewGroup _rdioSignoutLayout;
    private Button _rdioSignoutButton;
    private Button _rdioTestButton;
    /**
     * Starts true, so updateSleepTimer and onUpdateEmailReply touch nothing before resumeUI first
     * runs. resumeUI sets it false and onPause sets it true again.
     */
    private boolean _paused = true;
    /**
     * Non-null only while a purchase started by upgrade is in flight. It is cleared by onPause,
     * onPurchaseDone and onPurchaseFailed.
     */
    private BillingHandler billingHandler;

    @Override
    protected int getLayoutResource() {
        return R.layout.options;
    }

    @Override
    public void onPause() {

        // Detaches from a pending purchase so its result does not reach a paused pane. If removal
        // throws a NullPointerException, it is logged and billingHandler keeps its value.
        if (billingHandler != null) {
            try {
                billingHandler.removeBillingListener(this);
                billingHandler = null;
            } catch (NullPointerException npe) {
                Logger.logE("NPE", npe);
            }
        }

        // Undoes the carrier listener that resumeUI installs on every resume.
        User.getInstance().removeCarrierAcceptableForStreamingListener();

        // Resets the switch, which resumeUI enables again.
        _sleepTimerSwitch.disableAndReset();

        // Once this is true, the 500 ms refresh loop in updateSleepTimer stops at its next tick.
        _paused = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (_emailBox != null) {
            destroyEmailField();
        }
        // Pairs with initUI, so the manager keeps no destroyed pane.
        PushManager.getInstance().removeRegStateChangeListener(this);
        // onRegStateChanged and the runnable posted by hideUpgrade check these fields for null, so
        // clearing them makes late callbacks do nothing.
        _autoPlay = null;
        _wifiOnly = null;
        _pushAllowed = null;
        _pushStatus = null;
        _customerId = null;
        _emailBox = null;
        _emailMsgView = null;
        _emailButton = null;
        _upgradeSeparator = null;
        _upgradeLayout = null;
        _upgradeButton = null;
        _upgradeText = null;
        _rdioSignoutSeparator = null;
        _rdioSignoutLayout = null;
        _rdioSignoutButton = null;
        _rdioTestButton = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The settings view is reported only on non-tablet builds.
        if (!NobexUtils.isTabletVersion()) {
            CBCAnalytics.INSTANCE.report("Settings");
        }
    }

    @Override
    protected void initUI() {
        _swipeEnabled = false;
        _autoPlay = (CheckBox) getView().findViewById(R.id.options_auto_play);
        _wifiOnly = (CheckBox) getView().findViewById(R.id.options_wifi_only);
        _pushAllowed = (CheckBox) getView().findViewById(R.id.options_push_allowed);
        _pushStatus = (TextView) getView().findViewById(R.id.options_push_status);
        _customerId = (TextView) getView().findViewById(R.id.options_customer_id);
        _emailBox = (EditText) getView().findViewById(R.id.options_email_box);
        _emailMsgView = (TextView) getView().findViewById(R.id.options_email_message);
        _emailButton = (Button) getView().findViewById(R.id.options_email_button);
        _upgradeSeparator = getView().findViewById(R.id.options_upgrade_seperator);
        _upgradeLayout = (ViewGroup) getView().findViewById(R.id.options_upgrade_layout);
        _upgradeButton = (Button) getView().findViewById(R.id.options_upgrade_button);
        _upgradeText = (TextView) getView().findViewById(R.id.options_upgrade_text);
        _rdioSignoutSeparator = getView().findViewById(R.id.options_rdiosignout_seperator);
        _rdioSignoutLayout = (ViewGroup) getView().findViewById(R.id.options_rdiosignout_layout);
        _rdioSignoutButton = (Button) getView().findViewById(R.id.options_rdiosignout_button);
        _rdioTestButton = (Button) getView().findViewById(R.id.options_rdiotest_button);

        _sleepTimerTime = (TextView) getView().findViewById(R.id.options_sleep_timer_time);
        // Opens the timer popup only when no sleep timer is running. Dismissing the popup
        // refreshes the row so the chosen duration shows.
        final View.OnClickListener sleepTimeListener = new View.OnClickListener() {
            public void onClick(View v) {
                AutoSleepManager autoSleepManager = StreamingService.getInstance().getAutoSleepManager();
                if (!autoSleepManager.isSet()) {
                    Popup p = new Popup();
                    p.id = PopupManager.SLEEP_TIMER_POPUP_ID;
                    p.title = "::MENU_TIMED_PLAY";
                    p.message = "::LABEL_STOPPLAYINGAFTER";
                    p.onDismissListener = new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            updateSleepTimer();
                        }
                    };
                    PopupManager.getInstance().openPopup(p);
                }
            }
        };
        _sleepTimerSetButton = (Button) getView().findViewById(R.id.options_sleep_timer_set_button);
        _sleepTimerSetButton.setOnClickListener(sleepTimeListener);
        // Starts disabled; updateSleepTimer enables it only while no timer is set.
        _sleepTimerSetButton.setEnabled(false);

        _sleepTimerSwitch = (SwitchButton) getView().findViewById(R.id.options_sleep_timer_switch_button);
        _sleepTimerSwitch.setTexts("::LABEL_ON", "::LABEL_OFF");
        // Option 0 is the "on" text and option 1 is "off". onSwitchButtonChange and
        // updateSleepTimer use the same mapping.
        _sleepTimerSwitch.jumpToOption(1);
        _sleepTimerSwitch.listener = this;

        _customerId.setText("Support ID: " + User.getInstance().getClientID());

        _autoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onAutoPlayChange(isChecked);
            }
        });

        _wifiOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onWifiModeChange(isChecked);
            }
        });

        _pushAllowed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onPushAllowedChange(isChecked);
            }
        });

        // The push checkbox and its status are shown only when push is both available and enabled;
        // otherwise both are GONE.
        int pushVisibility;
        if (PushManager.getInstance().isPushAvailable() && User.isPushEnabled()) {
            pushVisibility = View.VISIBLE;
        } else {
            pushVisibility = View.GONE;
        }
        _pushAllowed.setVisibility(pushVisibility);
        _pushStatus.setVisibility(pushVisibility);


        Logger.logD("OP: social-status=" + User.getInstance().getSocialStatus() + ",isBillingSupported=" + InAppPurchase.isBillingSupported());
        // The upgrade row appears only with a positive social status, billing support and an
        // upgrade button present in the layout. In any other case the row is hidden.
        if (User.getInstance().getSocialStatus() > 0 && InAppPurchase.isBillingSupported() && _upgradeButton != null) {
            _upgradeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    upgrade();
                }
            });
            _upgradeText.setText(User.getInstance().getSocialMenuItemText());
            _upgradeButton.setEnabled(true);
            _upgradeText.setEnabled(true);
            _upgradeSeparator.setVisibility(View.VISIBLE);
            _upgradeLayout.setVisibility(View.VISIBLE);
        } else {
            hideUpgrade();
        }

        // With email registration turned off, the section and divider are hidden (each may be
        // absent, hence the null checks), and initEmailField is never called.
        if (AppletApplication.getInstance().getAppletCustomization().noEmailRegistration) {
            // Hide Email registration utils.
            View view = getView().findViewById(R.id.options_email);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            view = getView().findViewById(R.id.options_email_divider);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            _emailMsgView.setVisibility(View.GONE);

        } else {
            initEmailField();
        }

        initTopButtons();

        // Paired with the removal in onDestroy.
        PushManager.getInstance().addRegStateChangeListener(this);

        super.initUI();
    }

    /**
     * Shows the sign-out row and wires its button only while RdioManager reports a signed-in user;
     * otherwise the row is GONE. The test button is optional in the layout.
     */
    private void rdioUpdateViews() {
        RdioManager rm = RdioManager.getInstance();
        if (rm.isUserSignedIn()) {
            _rdioSignoutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rdioSignout();
                }
            });
            _rdioSignoutSeparator.setVisibility(View.VISIBLE);
            _rdioSignoutLayout.setVisibility(View.VISIBLE);
            if (_rdioTestButton != null) {
                _rdioTestButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rdioTest();
                    }
                });
            }
        } else {
            _rdioSignoutSeparator.setVisibility(View.GONE);
            _rdioSignoutLayout.setVisibility(View.GONE);
        }
    }

    private void rdioSignout() {
        RdioManager rm = RdioManager.getInstance();
        // Refreshing right after sign-out hides the row at once.
        rm.signOut();

        rdioUpdateViews();
    }

    private void rdioTest() {
    }

    private void initTopButtons() {
        ImageButton helpButton = (ImageButton) getView().findViewById(R.id.options_button_help);
        ImageButton aboutButton = (ImageButton) getView().findViewById(R.id.options_button_about);
        // Both buttons are wired only when the help button exists. The about button is then used
        // without a check, so any layout with the help button must also contain it.
        if (helpButton != null) {
            // Any non-null appletId swaps in the generic about icon.
            if (AppletApplication.getInstance().getAppletCustomization().appletId != null)
                aboutButton.setImageResource(R.drawable.options_generic_button_about);
            helpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CBCAnalytics.INSTANCE.report("Help");
                    TopButtonsManager.showHelp(getActivity());
                }
            });
            aboutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    CBCAnalytics.INSTANCE.report("About");

                    // Only one fixed applet id opens CBCAboutActivity. A null or different id uses
                    // the shared about screen.
                    if (AppletApplication.getInstance().getAppletCustomization().appletId != null)
                        if (AppletApplication.getInstance().getAppletCustomization().appletId.equals("CBCRADIO")) {
                            Intent cbcIntent = new Intent(AppletApplication.getInstance().getApplicationContext(), CBCAboutActivity.class);
                            startActivity(cbcIntent);
                        } else
                            TopButtonsManager.showAbout();
                    else
                        TopButtonsManager.showAbout();
                }
            });
        }
    }

    /**
     * Updates the sleep timer layout .
     */
    private void updateSleepTimer() {
        // Does nothing while the pane is paused or not shown, which is also what ends the refresh
        // loop below.
        if (!_paused && isPaneShown()) {
            AutoSleepManager autoSleepManager = StreamingService.getInstance().getAutoSleepManager();
            if (!autoSleepManager.isSet()) {
                _sleepTimerSwitch.setSelectedOption(1);
                // With no timer, shows the configured duration: 30 minutes becomes 1800 seconds
                // and "00:30:00".
                _sleepTimerTime.setText(secondsToString(User.getInstance().getAutoSleepTimeInMinutes() * 60));
                _sleepTimerSetButton.setEnabled(true);
            } else {
                _sleepTimerSwitch.setSelectedOption(0);
                // Remaining milliseconds are divided down to seconds: 90 500 ms left gives 90 s
                // and "00:01:30". A sleep time already past gives a negative count and "00:00:00".
                _sleepTimerTime.setText(secondsToString((int) ((autoSleepManager.getSleepTime() - System.currentTimeMillis()) / 1000)));
                _sleepTimerSetButton.setEnabled(false);
                // Refresh the remaining time shortly
                _sleepTimerSwitch.postDelayed(new Runnable() {
                    public void run() {
                        updateSleepTimer();
                    }
                }, 500);
            }
        }
    }

    public void onSwitchButtonChange(SwitchButton button, int option) {
        AutoSleepManager autoSleepManager = StreamingService.getInstance().getAutoSleepManager();
        // Option 0 starts a timer for the user's configured minutes only if none is running.
        // Option 1 cancels only a running timer, so choosing the current option again changes
        // nothing.
        if (option == 0 && !autoSleepManager.isSet()) {
            autoSleepManager.setAutoSleepIn(User.getInstance().getAutoSleepTimeInMinutes());
        } else if (option == 1 && autoSleepManager.isSet()) {
            autoSleepManager.cancelAutoSleep();
        }
        // The refresh also starts the countdown loop when a timer was just set.
        updateSleepTimer();
    }

    /**
     * Zero or negative input yields "00:00:00". For example, 3725 gives h=1, m=2, sec=5, which
     * becomes "01:02:05".
     */
    private String secondsToString(int seconds) {
        String s;
        if (seconds <= 0) {
            s = "00:00:00";
        } else {
            int h = (seconds / 3600) % 60;
            int m = (seconds / 60) % 60;
            int sec = seconds % 60;
            s = toTwoDigits(h) + ":" + toTwoDigits(m) + ":" + toTwoDigits(sec);
        }
        return s;
    }

    private String toTwoDigits(int n) {
        // Pads single digits: 7 gives "07", and 12 stays "12".
        return (n >= 10) ? Integer.toString(n) : ("0" + n);
    }

    private void upgrade() {
        if (_upgradeButton != null) {
            // Disabling the row blocks a second purchase while this one is pending.
            // onPurchaseFailed enables it again, and onPurchaseDone hides it.
            _upgradeText.setEnabled(false);
            _upgradeButton.setEnabled(false);
            // A new handler is made for every purchase, with this pane as its listener, buying the
            // item at the user's social URL.
            billingHandler = InAppPurchase.createBillingHandler();
            billingHandler.addBillingListener(this);
            billingHandler.requestPurchase(User.getInstance().getSocialUrl());
        }
    }

    public void onPurchasePending() {
        // Do nothing
    }

    public void onPurchaseDone() {
        billingHandler.removeBillingListener(this);
        billingHandler = null;
        // After a completed purchase the row is hidden for good.
        hideUpgrade();
    }

    private void hideUpgrade() {
        if (_upgradeSeparator != null || _upgradeLayout != null) {
            // post runs the visibility change on the layout's UI thread, so this works from the
            // billing callbacks as well as from initUI. The check inside repeats because onDestroy
            // may null the fields before the runnable runs.
            _upgradeLayout.post(new Runnable() {
                public void run() {
                    if (_upgradeSeparator != null || _upgradeLayout != null) {
                        if (_upgradeSeparator != null) {
                            _upgradeSeparator.setVisibility(View.GONE);
                        }
                        _upgradeLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public void onPurchaseFailed(Consts.ResponseCode responseCode) {
        billingHandler.removeBillingListener(this);
        billingHandler = null;
        // The response code is not inspected; any failure re-enables the row on the UI thread and
        // shows the localized failure toast.
        if (_upgradeButton != null) {
            _upgradeButton.post(new Runnable() {
                @Override
                public void run() {
                    _upgradeText.setEnabled(true);
                    _upgradeButton.setEnabled(true);
                    Toast.makeText(getActivity().getApplicationContext(), Localization.getString("LABEL_PURCHASE_FAILED"), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void resumeUI() {
        // Cleared first so that updateSleepTimer, called below, actually runs.
        _paused = false;
        // If the stored value differs, setChecked fires the listener wired in initUI, which writes
        // that same value back to User.
        _autoPlay.setChecked(User.getInstance().shouldAutoStart());
        // Wi-Fi-only is shown as the inverse of the carrier-acceptable setting.
        _wifiOnly.setChecked(!User.getInstance().isCarrierAcceptableForStreaming());
        _pushAllowed.setChecked(User.isPushAllowed());
        _pushStatus.setText(PushManager.getInstance().getUserRegState());

        if (!AppletApplication.getInstance().getAppletCustomization().noEmailRegistration) {
            // Reloads the stored address and the last message only when no change is pending;
            // otherwise the typed text and locked state stay as they are.
            if (!_updatingEmail) {
                _currentEmailAddress = User.getInstance().getEmailAddress();
                _emailBox.setText(_currentEmailAddress);
                _emailMsgView.setText(_emailMessage);
                _emailButton.setEnabled(true);
                _emailBox.setEnabled(true);
            }
            // If the box had focus, losing it hides the keyboard through onEmailFocusChange.
            _emailBox.clearFocus();
        }
        updateSleepTimer();
        User.getInstance().setCarrierAcceptableForStreamingListener(new User.CarrierAcceptableForStreamingListener() {
            public void onCarrierAcceptableForStreamingChanged(boolean newValue) {
                // Re-reads User rather than newValue, and posts so the checkbox is changed on its
                // UI thread.
                _wifiOnly.post(new Runnable() {
                    public void run() {
                        _wifiOnly.setChecked(!User.getInstance().isCarrierAcceptableForStreaming());
                    }
                });
            }
        });
        // Re-enables the switch that onPause reset.
        _sleepTimerSwitch.setEnabled(true);
        rdioUpdateViews();
        super.resumeUI();
    }

    @Override
    public void onDrawerOpened() {
        // Opening the drawer refreshes the timer row and the Wi-Fi checkbox from current state.
        updateSleepTimer();
        _wifiOnly.setChecked(!User.getInstance().isCarrierAcceptableForStreaming());
        super.onDrawerOpened();
    }

    @Override
    public void onDrawerClosed() {
        super.onDrawerClosed();
        // Closing the drawer clears any email status message.
        _emailMessage = " ";
        _emailMsgView.setText(_emailMessage);

    }

    private void initEmailField() {
        _emailBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME Done action sends the address; other editor actions return false
                // and fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateEmail();
                    handled = true;
                }
                return handled;
            }
        });
        _emailBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                onEmailFocusChange(hasFocus);
            }
        });
        _emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateEmail();
            }
        });
    }

    private void destroyEmailField() {
        _emailBox.setOnEditorActionListener(null);
        _emailBox.setOnFocusChangeListener(null);
        _emailButton.setOnClickListener(null);
    }

    private void onEmailFocusChange(boolean hasFocus) {
        if (!hasFocus) {
            NobexUtils.hideKeyboard(_emailBox);
        }
    }

    private void updateEmail() {
        // Hide keyboard
        NobexUtils.hideKeyboard(_emailBox);
        // Trims the input and writes the trimmed text back. onEmailChanged later reads the box as
        // the new current address.
        String newEmailAddress = _emailBox.getText().toString().trim();
        _emailBox.setText(newEmailAddress);
        // An unchanged address sends no request and only clears the message.
        if (newEmailAddress.equals(_currentEmailAddress)) {
            _emailMsgView.setText("");
        } else {
            _emailButton.setEnabled(false);
            _emailBox.setEnabled(false);
            _emailMessage = Localization.getString("LABEL_UPDATING_ADDRESS");
            _emailMsgView.setText(_emailMessage);
            _updatingEmail = true;
            // Locks the field until a reply arrives through onEmailChanged or onEmailFailed, both
            // of which end in onUpdateEmailReply.
            User.getInstance().requestEmailAddressChange(newEmailAddress, this);
        }
    }

    private void onUpdateEmailReply(String message) {
        // Stored even while paused, so resumeUI shows the reply and re-enables the field, because
        // _updatingEmail is false by then.
        _emailMessage = message;
        if (_emailMessage.length() == 0) {
            _emailMessage = " ";
        }
        _updatingEmail = false;
        if (!_paused) {
            // Posted so the view changes run on the box's UI thread.
            _emailBox.post(new Runnable() {
                public void run() {
                    _emailButton.setEnabled(true);
                    _emailBox.setEnabled(true);
                    _emailMsgView.setText(_emailMessage);
                }
            });
        }
    }

    private void onAutoPlayChange(boolean value) {
        // Reads the checkbox itself rather than the parameter; both hold the same state.
        User.getInstance().setAutoStart(_autoPlay.isChecked());
    }

    private void onWifiModeChange(boolean value) {
        User.getInstance().setCarrierAcceptableForStreaming(!_wifiOnly.isChecked());
    }

    private void onPushAllowedChange(boolean value) {
        // Persists the choice before registering or unregistering. The new status text arrives
        // later through onRegStateChanged.
        User.setPushAllowed(_pushAllowed.isChecked());
        if (_pushAllowed.isChecked()) {
            PushManager.getInstance().register();
        } else {
            PushManager.getInstance().unregister();
        }
    }

    public boolean onBackPressed() {
        // Back is always consumed and asks for the pane to be hidden.
        requestToHidePane();
        return true;
    }

    public void onMenuPressed() {
        requestToShowPane();
    }

    public void onEmailChanged() {
        // The box still holds the trimmed text that updateEmail wrote, because it stays disabled
        // until the reply arrives.
        _currentEmailAddress = _emailBox.getText().toString().trim();
        onUpdateEmailReply("Email successfully changed.");
    }

    public void onEmailFailed(String localizedErrorMessage) {
        onUpdateEmailReply(localizedErrorMessage);
    }

    public void onRegStateChanged() {
        // _pushStatus is null after onDestroy, so a late state change is ignored.
        if (_pushStatus != null) {
            _pushStatus.setText(PushManager.getInstance().getUserRegState());
        }
    }

}
