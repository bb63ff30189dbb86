/*
 * Handles intents on the IntentService worker thread. A REGISTER action starts push registration
 * when the user allows it, and a MESSAGE action turns a GCM data message into a system
 * notification. Payloads are JSON with msgID, title, text and an optional topicID, and the last
 * shown msgID is kept in User so that an immediate duplicate is dropped.
 */
package com.bralevio.rc.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bralevio.rc.R;
import com.bralevio.rc.SplashActivity;
import com.bralevio.rc.core.global.User;

import org.json.JSONObject;

public class GcmIntentService extends IntentService
{
	private static String LOGTAG = "PM";

	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(LOGTAG,"GcmIntentService onHandleIntent");
		if(intent!=null)
		{
			String nobexAction = intent.getStringExtra("NOBEX_ACTION");
			Log.d(LOGTAG, "GcmIntentService onHandleIntent: nobexAction=" + nobexAction);
			if(nobexAction.equals("REGISTER"))
			{
				if(User.isPushEnabled() && User.isPushAllowed())
				{
					PushManager.getInstance().register();
				}
			}
			else if(nobexAction.equals("MESSAGE"))
			{
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
				String messageType = gcm.getMessageType(intent);
				Log.d(LOGTAG,"GcmIntentService onHandleIntent: messageType="+messageType);
				// Other GCM message types, such as deleted or send-error notices, are ignored.
				if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					String content = null;
					Bundle extras = intent.getExtras();
					Log.d(LOGTAG,"GcmIntentService onHandleIntent: extras="+extras);
					// The payload is read from the message key and falls back to default; with no
					// extras, content stays null and nothing is shown.
					if(!extras.isEmpty())
					{
						content = extras.getString("message");
						if(content==null)
						{
							content = extras.getString("default");
						}
					}
					Log.d(LOGTAG,"Content: "+content);
					if(content!=null)
					{
						handleContent(content);
					}
				}
			}
		}

		// Runs after a null intent, an unknown action or a handled message alike, so the wake lock
		// held for the intent is released on each of those paths.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void handleContent(String content)
	{
		PushManager pm = PushManager.getInstance();
		boolean enabled = User.isPushEnabled();
		boolean isRegistered = pm.isRegistered();
		Log.d(LOGTAG,"enabled="+enabled+" registered="+isRegistered);
		if(enabled && isRegistered)
		{
			try
			{
				JSONObject obj = new JSONObject(content);
				String msgID = obj.getString("msgID");
				String topicID = obj.optString("topicID");
				String shortText = obj.getString("title");
				String longText = obj.getString("text");

				String lastMsgID = User.getPushLastReceivedMsgID();

				// Only the single most recent ID is remembered, so a repeat is suppressed only
				// when no other message arrived in between.
				if (!lastMsgID.equals(msgID)) {
					// Messages with a topicID share one notification ID per topic, so a newer
					// message replaces the older one on screen; otherwise each msgID gets its own
					// ID. For example, a hash of -123456789 gives abs 123456789, and 123456789 %
					// 100000000 = 23456789.
					int hash = TextUtils.isEmpty(topicID) ? msgID.hashCode() : topicID.hashCode();
					int notificationID = Math.abs(hash) % 100000000;
					Log.d(LOGTAG,"notificationID="+notificationID);
					showPushNotification(shortText, longText, notificationID);
					User.setPushLastReceivedMsgID(msgID);
				} else {
					Log.d(LOGTAG,"Message repeat of: "+lastMsgID);
				}
			}
			catch(Exception ex)
			{
				Log.d(LOGTAG,"EX: "+ex);
			}
		}
		else
		{
			Log.d(LOGTAG,"User is null");
		}
	}

	public void showPushNotification(String contentTitle, String contentText, int notificationID) {
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = createPushNotification(contentTitle, contentText);
		notificationManager.notify(100+notificationID, notification);
	}


	public Notification createPushNotification(String contentTitle, String contentText)
	{
		Intent activityIntent = new Intent(this, SplashActivity.class);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent internalPendingIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);

		NotificationCompat.Builder n  = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.status_icon)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(internalPendingIntent);

		return n.build();
	}
}
