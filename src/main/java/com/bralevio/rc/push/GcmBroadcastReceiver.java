/*
 * Reroutes the push broadcast, with its extras, to GcmIntentService, tags it as a MESSAGE action,
 * and starts the service under a wake lock that is held until the service completes the intent.
 */
package com.bralevio.rc.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Takes GCM's RECEIVE broadcast and hands it, as a MESSAGE, to GcmIntentService under a wake lock
 * that the service releases when done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		intent.setComponent(new ComponentName(context, GcmIntentService.class));
		intent.putExtra("NOBEX_ACTION", "MESSAGE");
		startWakefulService(context, intent);
	}
}
