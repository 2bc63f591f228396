/*
 * Offers the device's Bluetooth address as an NDEF push while the host activity is resumed, using
 * the older foreground push calls, and withdraws it on pause; the adapter is fetched once, at
 * construction.
 */
package dy.android.at.pighunter.nfc;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;

public class GB_NfcWrapper implements NfcWrapper {
	private Activity mActivity;
	private NfcAdapter mAdapter;
	
	public GB_NfcWrapper(Activity activity) {
		mActivity=activity;
		mAdapter=NfcAdapter.getDefaultAdapter(mActivity);
	}

	public void onCreate() {}

	public void onResume() {
		if (mAdapter!=null) {
			NdefMessage msg=NDEFCreator.createBluetoothMessage();
			if (msg!=null)
				mAdapter.enableForegroundNdefPush(mActivity, msg);
		}
	}

	public void onPause() {
		if (mAdapter!=null) {
			mAdapter.disableForegroundNdefPush(mActivity);
		}
	}

	public void onDestroy() {
		mAdapter=null;
		mActivity=null;
	}

	public boolean isActive() {
		return mAdapter!=null && mAdapter.isEnabled();
	}
}
