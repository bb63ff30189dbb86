/*
 * Exposes a native decoding library as static methods that pass Java byte arrays with explicit
 * lengths across JNI. jniInit loads the library and calls init, and the plain Java wrappers either
 * pad the input with zeros or log a call and its return code.
 */
package com.bralevio.rc.lib;

import android.util.Log;

import java.util.Arrays;

public class Native {

	static public native int init();

	static public native int find_and_begin(int codec_id);

	static public native int free();

	static public native int enquire(int data[]);

	static public native int input_length_used();

	static public native int decode(
		byte[] input_buffer, int m_in, byte[] output_buffer, int m_out);

	static public native int decode_wma(
		byte[] input_buffer, int m_in, byte[] output_buffer, int m_out);

	static public native int begin_wma(byte[] header, int length);

	static public native int decode_wma_more(
		byte[] input_buffer, int m_in, byte[] output_buffer, int m_out);

	static public int decode2(
		byte[] input_buffer, int m_in, byte[] output_buffer, int m_out)
	{
		// Zeroes the array from m_in to its end, so bytes past the valid length reach the decoder
		// as zeros; an m_in larger than the array length makes fill throw.
		Arrays.fill(input_buffer, m_in, input_buffer.length, (byte)0);
		return decode(input_buffer, m_in, output_buffer, m_out);
	}

	public static int find_and_begin_with_log(int codec_id) {
		int rc;

		Log.v("JNI", "find_and_begin");
		rc = find_and_begin(codec_id);
		Log.v("JNI", "find_and_begin returned " + rc);

		return rc;
	}

	public static int free_with_log() {
		int rc;

		Log.v("JNI", "free");
		rc = free();
		Log.v("JNI", "free returned " + rc);

		return rc;
	}

	static public void jniInit() {
		System.loadLibrary("nobexjni");
		init();
	}

}
