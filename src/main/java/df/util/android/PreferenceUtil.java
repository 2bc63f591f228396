/*
 * Stores and reads boolean records in private shared preferences (mode 0). Saves always go to the
 * default file and are committed synchronously, while reads name their file.
 */
package df.util.android;

import android.content.Context;

public class PreferenceUtil {
	// The file a record goes to when no file name is given; the pay screens read their records
	// from it.
	private static final String DEFAULT_FILE = "dy.game.inform710";

	public static void saveRecord(Context context, String key, boolean value) {
		context.getSharedPreferences(DEFAULT_FILE, 0).edit().putBoolean(key, value).commit();
	}

	public static boolean readRecord(Context context, String file, String key, boolean defValue) {
		return context.getSharedPreferences(file, 0).getBoolean(key, defValue);
	}
}
