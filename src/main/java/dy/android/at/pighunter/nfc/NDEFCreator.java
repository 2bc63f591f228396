/*
 * Builds the NDEF messages exchanged over NFC, each holding one record typed by a shared base MIME
 * string plus a suffix.
 */
package dy.android.at.pighunter.nfc;

import android.bluetooth.BluetoothAdapter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;

public class NDEFCreator {
	private static final String mimeType="application/dy.android.at.pighunter.nfc";
	
	public static NdefRecord createMimeRecord(String mimeType, byte[] payload) {
		// The type goes in as ASCII bytes, with an empty record id.
		byte[] mimeBytes=mimeType.getBytes(Charset.forName("US-ASCII"));
		return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
	}
	
	public static NdefMessage createWifiDirectMessage() {
		return null;
	}
	
	public static NdefMessage createBluetoothMessage() {
		BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
		// Null when there is no Bluetooth adapter, it is off, or it gives no address; otherwise
		// the payload is the address text in the default charset, typed base + ".bt".
		if (adapter!=null && adapter.isEnabled()) {
			String mac=adapter.getAddress();
			if (mac!=null) {
				return new NdefMessage(new NdefRecord[] {
					createMimeRecord(mimeType+".bt", mac.getBytes())
				});
			}
		}
		return null;
	}
	
	public static NdefMessage createTestMessage() {
		String test="This is a test!";
		return new NdefMessage(new NdefRecord[] {
			createMimeRecord(mimeType+".wifi_direct", test.getBytes())
		});
	}
}
