/*
 * Concatenates the given parts with no separator and logs the result once, at info level, under
 * the tag.
 */
package df.util.android;

import android.util.Log;

public class LogUtil {

	/**
	 * Logs the parts joined into one info line.
	 */
	public static void i(String tag, String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (String s : parts) {
			sb.append(s);
		}
		Log.i(tag, sb.toString());
	}
}
