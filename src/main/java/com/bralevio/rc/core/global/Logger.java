/*
 * Static logging front end that sends every message to Crashlytics under one shared tag. init
 * stores that tag, and each logV/logD/logI/logW/logE overload passes it with the matching
 * android.util.Log level to one of two private log methods. The Throwable overloads add the stack
 * trace to the message. contextString is a separate helper that formats a class, method and extra
 * text into a small JSON-shaped string.
 */
package com.bralevio.rc.core.global;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Wrapper for Crashlytics logging.
 * 
 */
public class Logger {
	/**
	 * Shared by all log calls; it stays null until init is called, so init should run before
	 * anything is logged.
	 */
	private static String logTag;

	public static String getLogTag() {
		return logTag;
	}

	public static void init(String logTag) {
		Logger.logTag = logTag;
	}

	public static void logV(String msg) {
		log(Log.VERBOSE, logTag, msg);
	}

	public static void logV(String msg, Throwable tr) {
		log(Log.VERBOSE, logTag, msg, tr);
	}

	public static void logD(String msg) {
		log(Log.DEBUG, logTag, msg);
	}

	public static void logD(String msg, Throwable tr) {
		log(Log.DEBUG, logTag, msg, tr);
	}

	public static void logI(String msg) {
		log(Log.INFO, logTag, msg);
	}

	public static void logI(String msg, Throwable tr) {
		log(Log.INFO, logTag, msg, tr);
	}

	public static void logW(String msg) {
		log(Log.WARN, logTag, msg);
	}

	public static void logW(String msg, Throwable tr) {
		log(Log.WARN, logTag, msg, tr);
	}

	public static void logE(String msg) {
		log(Log.ERROR, logTag, msg);
	}

	public static void logE(String msg, Throwable tr) {
		log(Log.ERROR, logTag, msg, tr);
	}

	/**
	 * Puts the full stack trace from Log.getStackTraceString on a new line after the message, so
	 * it is sent as one Crashlytics log entry.
	 */
	private static void log(int level, String tag, String message, Throwable tr) {
		Crashlytics.log(level, tag, message + '\n' + Log.getStackTraceString(tr));
	}

	private static void log(int level, String tag, String message) {
		Crashlytics.log(level, tag, message);
	}

	/**
	 * For example, ("Foo", "bar", "x") gives {"context":
	 * {"class":"Foo","method":"bar","extra":"x"}}.
	 */
	public static String contextString(String className, String methodName, String additionalContext) {
		return String.format("{\"context\": {\"class\":\"%s\",\"method\":\"%s\",\"extra\":\"%s\"}}", className,
				methodName, additionalContext);
	}

}
