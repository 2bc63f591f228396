/*
 * Lifecycle hooks an activity forwards to a version-specific NFC helper, plus a usability check.
 */
package dy.android.at.pighunter.nfc;

public interface NfcWrapper {
	public void onCreate();
	public void onResume();
	public void onPause();
	public void onDestroy();
	public boolean isActive();
}
