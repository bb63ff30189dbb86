/*
 * Receives broadcasts and logs any whose action is not AudioManager's becoming-noisy action; the
 * noisy broadcast itself gets no handling. Any Throwable, including one from a null action, is
 * logged and not rethrown.
 */
package com.bralevio.rc.core.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralevio.rc.core.global.Logger;

public class NoisyIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		try
		{
			if (! intent.getAction().equals (android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				Logger.logE("Got unknown intent: " + intent.getAction() );
			}
		}
		catch (Throwable t)
		{
			Logger.logE("NIR: Failed.", t);
		}
	}
}
