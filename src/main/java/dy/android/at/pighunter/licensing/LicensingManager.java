/*
 * Keeps one shared instance that starts a licence check on a new thread for each call. The boolean
 * result goes to whichever callback is registered when the answer arrives. The callback is read
 * and written under the instance lock, so it can be swapped or cleared from another thread while a
 * check runs.
 */
package dy.android.at.pighunter.licensing;

import android.content.Context;

/**
 * Asks the licence server whether this install is licensed and tells the registered callback.
 */
public class LicensingManager {

	public interface Callback {
		void onLicenseRetrieved(boolean hasLicense);
	}

	private static LicensingManager sInstance;

	private Callback mCallback;

	public static synchronized LicensingManager getInstance() {
		if (sInstance == null)
			sInstance = new LicensingManager();
		return sInstance;
	}

	public synchronized void setCallback(Callback callback) {
		mCallback = callback;
	}

	private synchronized Callback getCallback() {
		return mCallback;
	}

	/**
	 * The server is asked off the UI thread; the callback hears the answer on that thread.
	 */
	public void checkLicense(Context context) {
		final String packageName = context.getPackageName();
		new Thread() {
			public void run() {
				boolean hasLicense = LicenseServer.isLicensed(packageName);
				// Read after the check rather than before it, so a callback set or cleared in the
				// meantime is the one used; with none set, the result is dropped.
				Callback callback = getCallback();
				if (callback != null)
					callback.onLicenseRetrieved(hasLicense);
			}
		}.start();
	}
}
