/*
 * Broadcast receiver that WiFiDirectActivity creates and registers in onResume for Wi-Fi P2P
 * actions; its onReceive does nothing with received intents.
 */
package dy.android.at.pighunter.network.connection.wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WiFiDirect extends BroadcastReceiver {
	private WiFiDirectActivity mParent = null;

	public WiFiDirect(WiFiDirectActivity activity) {
		this.mParent = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
