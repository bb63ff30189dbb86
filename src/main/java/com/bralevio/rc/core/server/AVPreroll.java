/*
 * Holds one preroll ad: its duration in seconds, audio URL and type, image size and URL, click URL
 * and iframe URL. The constructor turns the duration text into seconds once, and the getters only
 * return the stored values.
 */
package com.bralevio.rc.core.server;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AVPreroll {
	private int _duration;
	private String _audioURL;
	private String _audioType;
	private int _width;
	private int _height;
	private String _imageURL;
	private String _clickURL;
	private String _iframeURL;

	public AVPreroll(String duration, String audioType, String audioURL, int width, int height, String imageURL,
			String clickURL, String iframeURL) {
		try {
			// Adding "+0000" makes the time parse as UTC, so getTime() gives milliseconds since
			// midnight, which is the duration; for example "00:00:30" gives 30000 ms and so 30
			// seconds.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ssZ");
            // NB: duration - HH:mm:ss
			Date d = sdf.parse(duration + "+0000");
			long l = d.getTime();
			_duration = (int) (l / 1000);
			Log.d("AV", "AVPreoll duration = " + duration + " date=" + d + " time=" + l + " _duration=" + _duration);
		} catch (Exception e) {
			// Any parse failure falls back to 15 seconds, including a null duration, which becomes
			// the text "null+0000".
			_duration = 15;
		}
		_audioURL = audioURL;
		_audioType = audioType;
		_width = width;
		_height = height;
		_imageURL = imageURL;
		_clickURL = clickURL;
		_iframeURL = iframeURL;
	}

	public int getDuration() {
		return _duration;
	}

	public String getAudioURL() {
		return _audioURL;
	}

	public String getAudioType() {
		return _audioType;
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	public String getImageURL() {
		return _imageURL;
	}

	public String getClickURL() {
		return _clickURL;
	}

	public String getIFrameURL() {
		return _iframeURL;
	}

	@Override
	public String toString() {
		return "[D:" + _duration + "; A:" + _audioURL + "; I:" + _imageURL + "; U:" + _iframeURL + "]";
	}
}
