/*
 * Wraps Android logging. Debug, info and verbose messages are emitted only when LocalConfig.debug
 * is set, while errors and warnings are always passed through.
 */
package dy.android.at.pighunter.util;

import dy.android.at.pighunter.config.LocalConfig;

public class Log {
	private static final String TAG = "PigHunter";

	public static void d(String message) {
		if (LocalConfig.debug) {
			android.util.Log.d(TAG, message);
		}
	}

	/**
	 * Uses the caller's tag instead of the shared one.
	 */
	public static void d(String tag, String message) {
		if (LocalConfig.debug) {
			android.util.Log.d(tag, message);
		}
	}

	public static void d(String tag, String message, Throwable throwable) {
		if (LocalConfig.debug) {
			android.util.Log.d(tag, message, throwable);
		}
	}

	public static void i(String message) {
		if (LocalConfig.debug) {
			android.util.Log.i(TAG, message);
		}
	}

	public static void v(String message) {
		if (LocalConfig.debug) {
			android.util.Log.v(TAG, message);
		}
	}

	/**
	 * Errors and warnings skip the debug check and are logged whatever the flag says.
	 */
	public static void e(String message) {
		android.util.Log.e(TAG, message);
	}

	public static void e(String message, Throwable throwable) {
		android.util.Log.e(TAG, message, throwable);
	}

	public static void w(String message) {
		android.util.Log.w(TAG, message);
	}

	public static void w(String message, Throwable throwable) {
		android.util.Log.w(TAG, message, throwable);
	}
}
