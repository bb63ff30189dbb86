/*
 * Static helper that builds and posts status-bar notifications. init stores the icon and the
 * launch intent and must run before the other methods, since every notification uses that icon and
 * a PendingIntent for that intent. Playback uses ID 17 with texts from StreamingService. Purchase
 * notifications all share ID 27, so a done notification replaces a pending one and
 * cancelPurchaseNotification removes whichever is shown.
 */
package com.bralevio.rc.core.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.streaming.StreamingService;

public class Notifier {
	public static final int PLAYING_NOTIFICATION_ID = 17;
	public static final int PUSH_NOTIFICATION_ID_BASE = 100;
	public static final int BILLING_NOTIFICATION_ID = 27;

	private static int iconResource;
	private static int iconViewIdInLayout;
	private static int iconSrcIdInLayout;
	private static int textViewIdInLayout;
	private static int layoutId;

	private static Intent intent;

	public static void init(int $iconResource, int $layoutId, int $iconViewIdInLayout, int $iconSrcIdInLayout, int $textViewIdInLayout, Intent $intent) {
		iconResource = $iconResource;
		layoutId = $layoutId;
		iconViewIdInLayout = $iconViewIdInLayout;
		iconSrcIdInLayout = $iconSrcIdInLayout;
		textViewIdInLayout = $textViewIdInLayout;
		intent = $intent;
		// This changes the caller's intent in place. SINGLE_TOP reuses an existing top instance of
		// the target activity instead of stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	public static Notification createPlayingNotification() {
		Context context;
		String notificationText;
		String notificationTicker;
		PendingIntent contentIntent;
		
		context = AppletApplication.getInstance().getApplicationContext();

		// The short text serves as the title and the long text as the body.
		notificationTicker = StreamingService.getInstance().getNotificationShortText();
		notificationText = StreamingService.getInstance().getNotificationLongText();
				
		// With request code 0 and no flags for the same intent, the system hands back a matching
		// existing PendingIntent rather than making a new one.
		contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(iconResource)
				.setContentTitle(notificationTicker)
				.setContentText(notificationText)
				.setContentIntent(contentIntent);
		return mBuilder.build();
	}

	public static void showPlayingNotification() {
		Context $context = AppletApplication.getInstance().getApplicationContext();
		NotificationManager $notificationManager = getNotificationManager($context);
		final Notification notification = createPlayingNotification();
		// Ongoing stops the user from dismissing the playback notification. The flag is set on the
		// built Notification, after the builder has run.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		$notificationManager.notify(PLAYING_NOTIFICATION_ID, notification);
	}

	public static void showPurchasePendingNotification(Context $context) {
		final NotificationManager $notificationManager = getNotificationManager($context);	

		final PendingIntent $contentIntent = PendingIntent.getActivity($context, 0, intent, 0);

	final Notification $notification = new NotificationCompat.Builder($context).setSmallIcon(iconResource).setTicker(Localization.getString("LABEL_PURCHASE_INPROGRESS"))
			.setContentTitle(Localization.getString("PRODUCT_NAME")).setContentText(Localization.getString("LABEL_PURCHASE_INPROGRESS")).setContentIntent($contentIntent).build();
        // The pending notification stays until showPurchaseDoneNotification replaces it under the
        // same ID or cancelPurchaseNotification removes it.
        $notification.flags |= Notification.FLAG_ONGOING_EVENT;

		$notificationManager.notify(BILLING_NOTIFICATION_ID, $notification);
	}

	public static void showPurchaseDoneNotification(Context $context, boolean is_success) {
		final NotificationManager $notificationManager = getNotificationManager($context);

		final String $text = Localization.getString(is_success ? "LABEL_PURCHASE_SUCCEEDED" : "LABEL_PURCHASE_FAILED") + ".";

		final PendingIntent $contentIntent = PendingIntent.getActivity($context, 0, intent, 0);

		final Notification $notification = new NotificationCompat.Builder($context).setSmallIcon(iconResource).setTicker($text)
				.setContentTitle("Demo_Station").setContentText($text).setContentIntent($contentIntent).build();
		// Auto-cancel removes the result when the user taps it, unlike the ongoing pending
		// notification it replaces.
		$notification.flags |= Notification.FLAG_AUTO_CANCEL;

		$notificationManager.notify(BILLING_NOTIFICATION_ID, $notification);
	}

	public static void cancelPurchaseNotification(Context $context) {
		final NotificationManager $notificationManager = getNotificationManager($context);

		$notificationManager.cancel(BILLING_NOTIFICATION_ID);
	}

	private static NotificationManager getNotificationManager(Context $context) {
		return (NotificationManager) $context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
