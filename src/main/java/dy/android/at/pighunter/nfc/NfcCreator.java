/*
 * Picks the NFC wrapper for the running platform: the callback-based one on API 14 and later,
 * otherwise null.
 */
package dy.android.at.pighunter.nfc;

import android.app.Activity;
import android.os.Build;

public class NfcCreator {
	public static boolean isSupported() {
		return false;
	}
	
	public static NfcWrapper createWrapper(Activity activity) {
		if (Build.VERSION.SDK_INT!=10 && Build.VERSION.SDK_INT>=14)
			return new ICS_NfcWrapper(activity);
		return null;
	}
}
