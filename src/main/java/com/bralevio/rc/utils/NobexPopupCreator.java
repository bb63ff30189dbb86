/*
 * Builds and fills in the app's popup dialogs from one shared layout. onCreateDialog creates each
 * dialog from R.layout.popup. Only for the sleep-timer id does it also wire an OK button that
 * checks the picked duration and stores it in User. onPrepareDialog expects a dialog made that
 * way, since it looks up the layout's views, and fills it from a Popup. It removes buttons added
 * earlier (except on the sleep timer), adds one button per command, and picks the dismiss control
 * and title background. It also shows only the views that belong to the given id. createButton is
 * the shared path for every added button and sizes it from dp resources.
 */
package com.bralevio.rc.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bralevio.rc.R;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupCommand;
import com.bralevio.rc.core.utils.popup.PopupCreator;
import com.bralevio.rc.core.utils.popup.PopupManager;

import java.util.ArrayList;
import java.util.List;

public class NobexPopupCreator implements PopupCreator {
	@Override
	public Dialog onCreateDialog(final Activity activity, int id) {
		// Every id gets the same layout; the differences between popups are made later in
		// onPrepareDialog by showing or hiding views.
		final Dialog dialog = new Dialog(activity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.popup);
		// Sleep timer dialog
		if (id == PopupManager.SLEEP_TIMER_POPUP_ID) {
			final ViewGroup buttonsLayout = (ViewGroup)dialog.findViewById(R.id.popup_buttons_layout);
			final TextView timerMessage = (TextView)dialog.findViewById(R.id.popup_sleep_timer_message);
			final TimePicker timePicker = (TimePicker)dialog.findViewById(R.id.popup_sleep_timer_time);
			timePicker.setIs24HourView(true);

			//Init hours and mins data
			final int minutes = User.getInstance().getAutoSleepTimeInMinutes();
			// The stored total is split for the picker; for example, 95 minutes shows as hour 1,
			// minute 35.
			timePicker.setCurrentHour(minutes / 60);
			timePicker.setCurrentMinute(minutes % 60);

			// This button is created once here, not in onPrepareDialog, which is why the
			// button-removal loop there skips the sleep-timer id.
			final Button button = createButton(activity, "::BUTTON_OK", buttonsLayout);

			button.setOnClickListener(new OnClickListener() {
				@Override
				//OK button is clicked
				public void onClick(View v) {
					// Focus is cleared before reading, so a value still being typed into a picker
					// field is taken in first.
					timePicker.clearFocus();

					// A zero duration leaves the dialog open and shows a message instead of
					// saving.
					if ((timePicker.getCurrentHour() == 0) && (timePicker.getCurrentMinute() == 0)) {
						//Positive duration is required
						timerMessage.setText(Localization.getString("LABEL_POSITIVE_DURATION"));
					} else {
						//Save settings

						//Hide help message
						timerMessage.setText(" ");

						//Compute time in minutes
						int minutes = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();

						//Store in settings
						User.getInstance().setAutoSleepTimeInMinutes(minutes);

						//Close dialog
						dialog.dismiss();
					}
				}
			});
		}

		return dialog;
	}

	@Override
	public void onPrepareDialog(final Activity activity, int id, final Dialog dialog, Popup popup) {
		final View title = dialog.findViewById(R.id.popup_title_layout);
		final TextView text = (TextView)dialog.findViewById(R.id.popup_message);
		text.setText(popup.message);

		final ViewGroup buttonsLayout = (ViewGroup)dialog.findViewById(R.id.popup_buttons_layout);
		// Buttons from an earlier preparation of the same dialog are removed so commands are not
		// added twice. Only Button children go; other views in the layout stay.
		if (id != PopupManager.SLEEP_TIMER_POPUP_ID) {
			final List<View> delViews = new ArrayList<View>();
			for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
				final View v = buttonsLayout.getChildAt(i);
				if (v instanceof Button)
					delViews.add(v);
			}

			// Buttons are collected first and removed afterwards, because removing while indexing
			// would shift later children down and skip some of them.
			for (final View v : delViews)
				buttonsLayout.removeView(v);
		}
		// With null commands no buttons are added, which leaves the buttons area empty except on
		// the sleep timer.
		if (popup.commands != null) {
			for (final PopupCommand command : popup.commands) {
				Button b;
				// The constant is compared first, so a null action type falls through to the
				// warning branch without an exception.
				if ("url".equals(command.getActionType())) {
					b = createButton(activity, command.getCaption(), buttonsLayout);
					b.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Any exception from parsing the value or starting the activity is
								// ignored, so the click then does nothing.
								final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(command.getActionValue()));
								activity.startActivity(browserIntent);
							} catch (Exception e) {
							}
						}
					});
				} else if ("runnable".equals(command.getActionType())) {
					b = createButton(activity, command.getCaption(), buttonsLayout);
					b.setOnClickListener(command.getOnClickListener());
				} else if ("dismiss".equals(command.getActionType())) {
					// A dismiss command always gets the fixed close caption; its own caption is
					// not used.
					b = createButton(activity, "::BUTTON_CLOSE", buttonsLayout);
					b.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				} else Logger.logW("PM: Unknown action type: " + command.getActionType());
			}
		}
		final View titleDismissButton = dialog.findViewById(R.id.popup_title_dismiss);
		final View bodyDismissButton = dialog.findViewById(R.id.popup_body_dismiss);
		final View realDismissButton;
		// Without a title, the title bar is hidden, the body uses its no-title background and the
		// dismiss control inside the body is used. With a title, the one in the title bar is used.
		if (popup.title == null) {
			dialog.findViewById(R.id.popup_title_layout).setVisibility(View.GONE);
			dialog.findViewById(R.id.popup_body_layout).setBackgroundResource(R.drawable.popup_body_no_title_bg);
			titleDismissButton.setVisibility(View.GONE);
			realDismissButton = bodyDismissButton;
		} else {
			title.setVisibility(View.VISIBLE);
			((TextView)dialog.findViewById(R.id.popup_title)).setText(popup.title);
			bodyDismissButton.setVisibility(View.GONE);
			realDismissButton = titleDismissButton;
			dialog.findViewById(R.id.popup_body_layout).setBackgroundResource(R.drawable.popup_body_with_title_bg);
		}
		// showDismissButton only decides the visibility of whichever dismiss control was chosen
		// above.
		if (popup.showDismissButton) {
			realDismissButton.setVisibility(View.VISIBLE);
			realDismissButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} else realDismissButton.setVisibility(View.GONE);
		final TextView linkTextView = (TextView)dialog.findViewById(R.id.popup_link_textview);
		// A null or empty link makes the view INVISIBLE rather than GONE, so it still keeps its
		// space.
		if ((popup.link != null) && (popup.link.length() > 0)) {
			linkTextView.setText(popup.link);
			linkTextView.setVisibility(View.VISIBLE);
		} else linkTextView.setVisibility(View.INVISIBLE);
		// The checkbox is made visible only for this id; it is never hidden here for other ids.
		if (id == PopupManager.CARRIER_ACCEPTABLE_POPUP_ID) {
			final CheckBox carrierAcceptableDontShowAgainCheckBox = getCarrierAcceptableDontShowAgainCheckBox(dialog);
			carrierAcceptableDontShowAgainCheckBox.setVisibility(View.VISIBLE);
		}
		// The layout is shared, so the logo is shown only for the about id and the timer views
		// only for the sleep-timer id.
		dialog.findViewById(R.id.popup_logo).setVisibility(id == PopupManager.ABOUT_POPUP_ID ? View.VISIBLE : View.GONE);
		dialog.findViewById(R.id.popup_sleep_timer_time).setVisibility(id == PopupManager.SLEEP_TIMER_POPUP_ID ? View.VISIBLE : View.GONE);
		dialog.findViewById(R.id.popup_sleep_timer_message).setVisibility(id == PopupManager.SLEEP_TIMER_POPUP_ID ? View.VISIBLE : View.GONE);
		// Runs after every text and button has been set, so that it covers them all.
		Localization.localize(dialog.findViewById(R.id.popup_layout));
	}

	private Button createButton(final Activity activity, String caption, final ViewGroup buttonsLayout) {
		final Button b = (Button)activity.getLayoutInflater().inflate(R.layout.popup_button, null);
		b.setText(caption);
		// The view is added before its params are read, because inflating with a null root leaves
		// no layout params; addView gives it the parent's default params.
		buttonsLayout.addView(b);
		// Get margins from resources (dp) convert them to pixels and update margins

		final MarginLayoutParams lp = (MarginLayoutParams)b.getLayoutParams();
		// Resource values are in dp; for example, 100 at density 1.5 becomes 150 px. The int cast
		// truncates any fraction.
		lp.width = (int)NobexUtils.dpToPx(NobexUtils.getResInteger(R.integer.popup_button_width));
		lp.height = (int)NobexUtils.dpToPx(NobexUtils.getResInteger(R.integer.popup_button_height));
		lp.leftMargin = (int)NobexUtils.dpToPx(NobexUtils.getResInteger(R.integer.popup_button_margin));
		lp.rightMargin = lp.leftMargin;
		b.requestLayout();
		return b;
	}

	@Override
	public CheckBox getCarrierAcceptableDontShowAgainCheckBox(Dialog dialog) {
		return (CheckBox)dialog.findViewById(R.id.popup_carrier_acceptable_popup_dont_show_again);
	}
}
