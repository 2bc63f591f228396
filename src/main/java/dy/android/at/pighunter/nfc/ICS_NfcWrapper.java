/*
 * Supplies an NDEF message on demand whenever an NFC push is attempted on API 14 and later,
 * preferring a Wi-Fi Direct message over one carrying the Bluetooth address. onCreate must run
 * before onResume, because it fetches the adapter; onResume registers the callback only while NFC
 * is on, and onPause clears it.
 */
package dy.android.at.pighunter.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcAdapter.CreateNdefMessageCallback;
import android.nfc.NfcEvent;

import dy.android.at.pighunter.network.connection.bluetooth.BluetoothNfcConnectActivity;

@TargetApi(14)
public class ICS_NfcWrapper implements NfcWrapper {
	private Activity mActivity;
	private NfcAdapter mAdapter;
	
	private final CreateNdefMessageCallback mCallback=new CreateNdefMessageCallback() {
		public NdefMessage createNdefMessage(NfcEvent event) {
			NdefMessage msg=NDEFCreator.createWifiDirectMessage();
			// Building the Bluetooth fallback also opens the connect screen, so a push attempt
			// moves this device there; if neither message exists, null goes back and nothing is
			// pushed.
			if (msg==null) {
				msg=NDEFCreator.createBluetoothMessage();
				if (msg!=null) {
					Intent intent=new Intent();
					intent.setClass(mActivity, BluetoothNfcConnectActivity.class);
					mActivity.startActivity(intent);
				}
			}
			return msg;
		}
	};
	
	public ICS_NfcWrapper(Activity activity) {
		mActivity=activity;
	}

	public void onCreate() {
		mAdapter=NfcAdapter.getDefaultAdapter(mActivity);
	}

	public void onResume() {
		if (mAdapter!=null && mAdapter.isEnabled())
			mAdapter.setNdefPushMessageCallback(mCallback, mActivity);
	}

	public void onPause() {
		if (mAdapter!=null)
			mAdapter.setNdefPushMessageCallback(null, mActivity);
	}

	public void onDestroy() {
		mAdapter=null;
		mActivity=null;
	}

	public boolean isActive() {
		return mAdapter!=null && mAdapter.isEnabled() && 
			(	NDEFCreator.createBluetoothMessage()!=null ||
				NDEFCreator.createWifiDirectMessage()!=null );
	}
}
