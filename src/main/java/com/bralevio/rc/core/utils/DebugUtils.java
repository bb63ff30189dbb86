/*
 * Turns an AudioManager focus-change code into its constant name for log lines; any other value
 * prints with its number, for example "UNKNOWN(99)".
 */
package com.bralevio.rc.core.utils;

import android.media.AudioManager;

public class DebugUtils {

	public static String audioFocusChangeToString(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN: return "AUDIOFOCUS_GAIN";
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT: return "AUDIOFOCUS_GAIN_TRANSIENT";
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK: return "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE: return "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
		case AudioManager.AUDIOFOCUS_LOSS: return "AUDIOFOCUS_LOSS";
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: return "AUDIOFOCUS_LOSS_TRANSIENT";
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
		default: return "UNKNOWN(" + focusChange + ")";
		}
	}
}
